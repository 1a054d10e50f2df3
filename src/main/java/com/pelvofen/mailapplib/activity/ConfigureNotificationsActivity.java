/*
 * Shows PopupSettingsFragment inside the account-edit layout under the personalize title,
 * forwarding the intent extras as the fragment's arguments.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.main.BaseActivity;
import app.settings.PopupSettingsFragment;

import com.pelvofen.mailapplib.R;

public final class ConfigureNotificationsActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_account_edit);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.personalize);
        // Only a fresh start adds the fragment; when the activity is recreated with saved state
        // the fragment manager brings back the one added before, which avoids a duplicate.
        if (savedInstanceState == null) {
            Bundle extras = this.getIntent().getExtras();
            Fragment fragment = new PopupSettingsFragment();
            fragment.setArguments(extras);
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Tagged so findFragmentByTag can retrieve this instance.
            transaction.add(R.id.frg_container, fragment, "configureNotificationsFragment");
            transaction.commit();
        }

    }
}
