package com.zenvizo.xtreamproiptv.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Streams of one category, opened with the CategoryModel in the "model" extra. Its content is not part of this code.
 */
public class StreamWithCatActivity extends AppCompatActivity {
}
