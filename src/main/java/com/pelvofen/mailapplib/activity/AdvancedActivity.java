/*
 * Hosts a SettingsFragment2 in the activity_frame layout and hands it the launching intent's
 * extras as arguments. The fragment is added under the tag "AdvancedFragment" only on a fresh
 * start. After recreation the fragment manager restores it, and the activity keeps no reference to
 * it.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.R;

import app.main.BaseActivity;
import app.settings.SettingsFragment2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AdvancedActivity extends BaseActivity {
    /**
     * A single static instance of the empty Companion class, made when the class loads; nothing in
     * this file reads it.
     */
    public static final AdvancedActivity.Companion companion = new AdvancedActivity.Companion((DefaultConstructorMarker)null);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_frame);
        ActionBar actionBar = this.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            Bundle b = this.getIntent().getExtras();
            SettingsFragment2 settingsFragment2 = new SettingsFragment2();
            ((Fragment)settingsFragment2).setArguments(b);
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Intrinsics.checkNotNullExpressionValue(fragmentTransaction, "fragmentManager.beginTransaction()");
            fragmentTransaction.add(R.id.frg_container, (Fragment)settingsFragment2, "AdvancedFragment");
            fragmentTransaction.commit();
        }

    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Only delegates to the private constructor. The marker argument is ignored and is passed
         * as null in the field above.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
