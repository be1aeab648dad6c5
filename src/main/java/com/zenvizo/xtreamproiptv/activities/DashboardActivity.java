/*
 * Shows the dashboard layout and puts the profile menu fragment in its navigation drawer;
 * closeDrawer lets that menu shut the drawer after a choice.
 */
package com.zenvizo.xtreamproiptv.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.profile.fragments.ProfileFragment;

/**
 * The app's start: a drawer that holds the profile menu.
 */
public class DashboardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.sketch.playerprime.R.layout.activity_dashboard);
        // After recreation the FragmentManager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(com.sketch.playerprime.R.id.nav_drawer, ProfileFragment.companion.newInstance())
                    .commit();
        }
    }

    /**
     * Closes the drawer that opens from the start edge, the left in left-to-right layouts.
     */
    public void closeDrawer() {
        ((DrawerLayout) findViewById(com.sketch.playerprime.R.id.drawer_layout)).closeDrawer(GravityCompat.START);
    }
}
