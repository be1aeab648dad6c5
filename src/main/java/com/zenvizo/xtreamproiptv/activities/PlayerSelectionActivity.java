package com.zenvizo.xtreamproiptv.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened from the profile menu. Its content is not part of this code.
 */
public class PlayerSelectionActivity extends AppCompatActivity {
}
