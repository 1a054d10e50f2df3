/*
 * Hosts a CannedFragment in the activity_frame layout, following the same steps as
 * AlertOrderActivity. It reads the launching intent's extras; then, on a fresh start only, it
 * creates the fragment with them as arguments and adds it to R.id.frg_container without a tag.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.R;

import app.main.BaseActivity;
import app.settings.CannedFragment;

import kotlin.jvm.internal.Intrinsics;

public final class CannedActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_frame);
        ActionBar actionBar = this.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        Bundle b = this.getIntent().getExtras();
        // Skipped after recreation, when the saved fragment comes back through the fragment
        // manager; adding here as well would put a second fragment in the container.
        if (savedInstanceState == null) {
            CannedFragment frag = new CannedFragment();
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
