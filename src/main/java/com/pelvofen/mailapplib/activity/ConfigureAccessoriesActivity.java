/*
 * Hosts AccessorySettingsFragment full-screen in the account-edit layout, with the up arrow
 * enabled in the action bar. The launching intent's extras are handed on unchanged as the
 * fragment's arguments, and the fragment is added only when the activity is first created.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.main.BaseActivity;
import app.settings.AccessorySettingsFragment;

import com.pelvofen.mailapplib.R;

public final class ConfigureAccessoriesActivity extends BaseActivity {
    public static final Companion companion = new Companion();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_account_edit);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // On recreation savedInstanceState is non-null and the fragment manager re-attaches the
        // fragment added earlier, so adding it here again would stack a second copy in
        // frg_container.
        if (savedInstanceState == null) {
            Bundle extras = this.getIntent().getExtras();
            Fragment fragment = new AccessorySettingsFragment();
            fragment.setArguments(extras);
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The tag lets this instance be looked up later with findFragmentByTag.
            transaction.add(R.id.frg_container, fragment, "configureAccessoriesFragment");
            transaction.commit();
        }

    }

    public static final class Companion {
        private Companion() {
        }
    }
}
