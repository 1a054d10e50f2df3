/*
 * Hosts AccessorySettingsFragment2 in the frame layout with an up arrow, giving it the intent
 * extras as arguments. The fragment is added only on first creation and carries the tag
 * "AdvancedFragment".
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.main.BaseActivity;
import app.settings.AccessorySettingsFragment2;

import com.pelvofen.mailapplib.R;

public final class OldSmartwatchesActivity extends BaseActivity {
    public static final Companion companion = new Companion();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_frame);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // With saved state present, the fragment manager re-attaches the earlier fragment, so this
        // branch is skipped to avoid a duplicate.
        if (savedInstanceState == null) {
            Bundle extras = this.getIntent().getExtras();
            Fragment fragment = new AccessorySettingsFragment2();
            fragment.setArguments(extras);
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Lookups with findFragmentByTag must use this exact tag string.
            transaction.add(R.id.frg_container, fragment, "AdvancedFragment");
            transaction.commit();
        }

    }

    public static final class Companion {
        private Companion() {
        }
    }
}
