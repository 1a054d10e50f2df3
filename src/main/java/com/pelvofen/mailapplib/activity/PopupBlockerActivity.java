/*
 * Opens PopupBlockerFragment in the frame layout with an up arrow, forwarding the intent extras as
 * its arguments.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.main.BaseActivity;
import app.settings.PopupBlockerFragment;

import com.pelvofen.mailapplib.R;

public final class PopupBlockerActivity extends BaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_frame);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Read on every creation but used only when the fragment is built below.
        Bundle extras = this.getIntent().getExtras();
        // On recreation the fragment manager restores the earlier fragment, so a new one is added
        // only on first launch.
        if (savedInstanceState == null) {
            Fragment fragment = new PopupBlockerFragment();
            fragment.setArguments(extras);
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frg_container, fragment);
            transaction.commit();
        }

    }
}
