/*
 * Hosts DataAlertEditFragment in the frame layout with an up arrow; the intent extras become the
 * fragment's arguments, and no title is set here.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.main.BaseActivity;
import app.settings.DataAlertEditFragment;

import com.pelvofen.mailapplib.R;

public final class DataEditActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_frame);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Runs only on first creation: with saved state present the fragment manager re-creates
        // the fragment itself, so adding it again would leave two in frg_container.
        if (savedInstanceState == null) {
            Bundle extras = this.getIntent().getExtras();
            Fragment fragment = new DataAlertEditFragment();
            fragment.setArguments(extras);
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frg_container, fragment);
            transaction.commit();
        }

    }
}
