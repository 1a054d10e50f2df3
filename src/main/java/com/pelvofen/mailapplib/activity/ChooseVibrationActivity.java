/*
 * Hosts a ChooseVibrationFragment built from the launching intent's extras and titles the action
 * bar with R.string.choose_vibration. On back, it asks the fragment to returnResult before the
 * inherited back handling. The field chooseVibrationFragment is filled in onCreate, either by
 * creating and adding the fragment under the tag "chooseVibrationFragment" on a fresh start or by
 * finding that tag after recreation.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.R;

import app.main.BaseActivity;
import app.settings.ChooseVibrationFragment;

import kotlin.jvm.internal.Intrinsics;

public final class ChooseVibrationActivity extends BaseActivity {
    private ChooseVibrationFragment chooseVibrationFragment;

    @Override
    public void onBackPressed() {
        // A null field skips only the fragment call. super.onBackPressed still runs, so back keeps
        // its inherited effect even when the fragment could not be found.
        if (this.chooseVibrationFragment != null) {
            ChooseVibrationFragment fragment = this.chooseVibrationFragment;
            Intrinsics.checkNotNull(fragment);
            fragment.returnResult();
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_frame);
        ActionBar actionBar = this.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Set outside the saved-state check, so the title is applied on every creation, including
        // after recreation.
        actionBar.setTitle(R.string.choose_vibration);
        if (savedInstanceState == null) {
            Bundle b = this.getIntent().getExtras();
            this.chooseVibrationFragment = new ChooseVibrationFragment();
            ChooseVibrationFragment fragment = this.chooseVibrationFragment;
            Intrinsics.checkNotNull(fragment);
            fragment.setArguments(b);
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Intrinsics.checkNotNullExpressionValue(fragmentTransaction, "fragmentManager.beginTransaction()");
            fragmentTransaction.add(R.id.frg_container, (Fragment)this.chooseVibrationFragment, "chooseVibrationFragment");
            fragmentTransaction.commit();
        } else {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
            // The tag must match the one used in add above; otherwise the lookup returns null and
            // back stops calling returnResult.
            this.chooseVibrationFragment = (ChooseVibrationFragment)fragmentManager.findFragmentByTag("chooseVibrationFragment");
        }

    }
}
