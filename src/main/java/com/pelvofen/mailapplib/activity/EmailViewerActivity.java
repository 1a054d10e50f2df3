/*
 * Shows SimpleEmailViewerFragment in the frame layout, passing the intent extras as its arguments.
 * The up arrow appears only when the caller sets the boolean extra "display_home_as_up_enabled" to
 * true; otherwise the action bar is left as the base class set it.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.main.BaseActivity;
import app.settings.SimpleEmailViewerFragment;

import com.pelvofen.mailapplib.R;

public final class EmailViewerActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_frame);
        ActionBar actionBar = this.getSupportActionBar();
        // Both the fragment setup and the up-arrow check sit inside this first-creation branch;
        // with saved state the fragment manager restores the fragment instead.
        if (savedInstanceState == null) {
            Fragment fragment = new SimpleEmailViewerFragment();
            Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                fragment.setArguments(extras);
                // A missing key, or a value that is not a boolean, reads as false and leaves the
                // up arrow off.
                boolean homeAsUp = extras.getBoolean("display_home_as_up_enabled", false);
                if (homeAsUp) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }

            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frg_container, fragment);
            transaction.commit();
        }

    }
}
