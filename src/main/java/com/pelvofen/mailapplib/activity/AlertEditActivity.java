/*
 * Hosts an AlertEditFragment, built with the launching intent's extras as arguments, inside the
 * activity_account_edit layout that AccountEditActivity also uses. Unlike that activity, it keeps
 * no field for the fragment and adds no back-button handling. The tag "alertEditFragment" is the
 * only handle for finding the fragment later.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.R;

import app.main.BaseActivity;
import app.settings.AlertEditFragment;

import kotlin.jvm.internal.Intrinsics;

public final class AlertEditActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses activity_account_edit, so the add call below needs R.id.frg_container in that
        // layout.
        this.setContentView(R.layout.activity_account_edit);
        ActionBar actionBar = this.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Adding only when there is no saved state keeps the restored fragment from being joined
        // by a second copy after recreation.
        if (savedInstanceState == null) {
            Bundle b = this.getIntent().getExtras();
            AlertEditFragment alertFragment = new AlertEditFragment();
            ((Fragment)alertFragment).setArguments(b);
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Intrinsics.checkNotNullExpressionValue(fragmentTransaction, "fragmentManager.beginTransaction()");
            fragmentTransaction.add(R.id.frg_container, (Fragment)alertFragment, "alertEditFragment");
            fragmentTransaction.commit();
        }

    }
}
