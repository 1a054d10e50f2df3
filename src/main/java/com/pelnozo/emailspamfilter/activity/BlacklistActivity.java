/*
 * Shows one AlertsFragment inside the activity_frame layout, with an up button and a blacklist
 * subtitle on the action bar. The extras of the launching intent are handed unchanged to the
 * fragment as its arguments.
 */
package com.pelnozo.emailspamfilter.activity;

import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.alerts.AlertsFragment;
import app.main.BaseActivity;

import com.pelnozo.emailspamfilter.R;

public final class BlacklistActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_frame);

        ActionBar actionBar = getSupportActionBar();
        // The action bar can be absent depending on the theme, so it is only configured when
        // present.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setSubtitle(R.string.blacklist);
        }

        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores the existing fragment, and adding again would stack a second copy in
        // frg_container.
        if (savedInstanceState == null) {

            Bundle arguments = getIntent().getExtras();

            final Fragment fragment = new AlertsFragment();
            fragment.setArguments(arguments);

            FragmentManager fragmentManager = this.getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Intrinsics.checkNotNullExpressionValue(fragmentTransaction, "fragmentManager.beginTransaction()");

            fragmentTransaction.add(R.id.frg_container, fragment);
            fragmentTransaction.commit();
        }

    }
}
