/*
 * Opens DataUsageFragment in the plain frame layout with an up arrow and the battery_alerts title,
 * passing the intent extras to it as arguments.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.main.BaseActivity;
import app.settings.DataUsageFragment;

import com.pelvofen.mailapplib.R;

public final class DataActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_frame);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.battery_alerts);
        // Guarded so the fragment is created once; on recreation with saved state the fragment
        // manager restores it rather than a second one being added.
        if (savedInstanceState == null) {
            Bundle extras = this.getIntent().getExtras();
            Fragment fragment = new DataUsageFragment();
            fragment.setArguments(extras);
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Added without a tag, so it can only be found by container id.
            transaction.add(R.id.frg_container, fragment);
            transaction.commit();
        }

    }
}
