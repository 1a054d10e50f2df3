package com.pelnozo.emailspamfilter.activity;

import internal.Intrinsics;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.alerts.AlertsFragment;
import app.main.BaseActivity;

import com.pelvofen.mailapplib.R$layout;
import com.pelnozo.emailspamfilter.R$id;
import com.pelnozo.emailspamfilter.R$string;

/**
 * Hosts AlertsFragment inside the shared frame layout and shows it under the blacklist title.
 */
public final class BlacklistActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R$layout.activity_frame);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.s(true);

        // Only on first creation. On recreation the fragment manager restores the existing
        // fragment, so adding again would stack a duplicate.
        if (savedInstanceState == null) {
            if (actionBar != null) {
                actionBar.w(R$string.blacklist);
            }

            // Extras may be null; they are handed to the fragment as they are.
            Bundle arguments = getIntent().getExtras();

            final Fragment fragment = new AlertsFragment();
            fragment.D1(arguments);

            FragmentManager fragmentManager = this.getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Intrinsics.checkNotNullExpressionValue(fragmentTransaction, "fragmentManager.beginTransaction()");

            // The container id must exist in activity_frame, or the fragment has nowhere to
            // attach.
            fragmentTransaction.b(R$id.frg_container, fragment);
            fragmentTransaction.h();
        }

    }
}
