/*
 * Hosts a BatteryAlertFragment in the activity_frame layout, passes it the launching intent's
 * extras, and titles the action bar with R.string.battery_alerts. Both steps happen only when
 * there is no saved state, since the fragment manager restores the fragment itself after
 * recreation.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.R;

import app.main.BaseActivity;
import app.settings.BatteryAlertFragment;

import kotlin.jvm.internal.Intrinsics;

public final class BatteryActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_frame);
        ActionBar actionBar = this.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            // Set inside the fresh-start branch, so a recreated activity does not run this call.
            actionBar.setTitle(R.string.battery_alerts);
            Bundle b = this.getIntent().getExtras();
            BatteryAlertFragment frag = new BatteryAlertFragment();
            frag.setArguments(b);
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Intrinsics.checkNotNullExpressionValue(fragmentTransaction, "fragmentManager.beginTransaction()");
            // No tag is given, so findFragmentByTag cannot reach this fragment; the container ID
            // R.id.frg_container is the only handle left.
            fragmentTransaction.add(R.id.frg_container, (Fragment)frag);
            fragmentTransaction.commit();
        }

    }
}
