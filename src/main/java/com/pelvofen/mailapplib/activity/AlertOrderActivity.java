/*
 * Hosts an AlertOrderFragment in the activity_frame layout and passes it the launching intent's
 * extras. The fragment is added without a tag and the activity keeps no reference to it, so
 * nothing here can find it again.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.R;

import app.main.BaseActivity;
import app.settings.AlertOrderFragment;

import kotlin.jvm.internal.Intrinsics;

public final class AlertOrderActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_frame);
        ActionBar actionBar = this.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Extras are read on every creation but used only on a fresh start. getExtras returns null
        // when the intent carries none, and that null becomes the fragment's arguments.
        Bundle b = this.getIntent().getExtras();
        if (savedInstanceState == null) {
            AlertOrderFragment frag = new AlertOrderFragment();
            frag.setArguments(b);
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Intrinsics.checkNotNullExpressionValue(transaction, "fragmentManager.beginTransaction()");
            transaction.add(R.id.frg_container, (Fragment)frag);
            transaction.commit();
        }

    }
}
