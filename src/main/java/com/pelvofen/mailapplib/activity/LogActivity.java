/*
 * Hosts LogFragment, tagged "logFragment", in the frame layout with an up arrow, turning off
 * BaseActivity's license check before the base setup runs.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.main.BaseActivity;
import app.settings.LogFragment;

import com.pelvofen.mailapplib.R;

public final class LogActivity extends BaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Placed before super.onCreate so the flag is already false while BaseActivity.onCreate
        // runs; moving it below would set it only after that call had finished.
        this.setLicenseCheck(false);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_frame);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // First creation only; on recreation the fragment manager restores the tagged fragment.
        if (savedInstanceState == null) {
            Fragment fragment = new LogFragment();
            fragment.setArguments(this.getIntent().getExtras());
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frg_container, fragment, "logFragment");
            transaction.commit();
        }

    }
}
