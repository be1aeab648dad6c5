package com.zenvizo.xtreamproiptv.ndplayer.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Local media: the video and audio files of the device's shared storage.
 */
public class MainActivity extends AppCompatActivity {
}
