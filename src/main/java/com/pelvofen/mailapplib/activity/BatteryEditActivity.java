/*
 * Hosts a BatteryEditFragment in the activity_frame layout and passes it the launching intent's
 * extras. It adds the fragment only on a fresh start, because the fragment manager restores it
 * after recreation. The activity keeps no reference to the fragment and adds it without a tag.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.R;

import app.main.BaseActivity;
import app.settings.BatteryEditFragment;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BatteryEditActivity extends BaseActivity {
    /**
     * A single static instance of the empty nested Companion class, made when the class loads;
     * this file never reads it.
     */
    public static final Companion Companion = new Companion((DefaultConstructorMarker)null);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_frame);
        ActionBar actionBar = this.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            Bundle b = this.getIntent().getExtras();
            BatteryEditFragment frag = new BatteryEditFragment();
            frag.setArguments(b);
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Intrinsics.checkNotNullExpressionValue(fragmentTransaction, "fragmentManager.beginTransaction()");
            fragmentTransaction.add(R.id.frg_container, (Fragment)frag);
            fragmentTransaction.commit();
        }

    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Delegates to the private constructor and ignores its marker, which the field above
         * passes as null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
