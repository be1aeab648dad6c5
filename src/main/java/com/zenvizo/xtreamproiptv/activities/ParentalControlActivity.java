/*
 * Hosts UpdatePasswordFragment as the whole screen, without a layout of its own.
 */
package com.zenvizo.xtreamproiptv.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.profile.fragments.UpdatePasswordFragment;

/**
 * Parental control screen, opened from the profile menu: hosts the form that replaces the parental
 * password.
 */
public class ParentalControlActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a first start; after recreation the restored fragment is kept rather than
        // duplicated.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, UpdatePasswordFragment.companion.newInstance())
                    .commit();
        }
    }
}
