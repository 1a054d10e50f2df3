/*
 * Shows the activity_account layout with the action bar's up button enabled; it adds no fragment
 * and keeps no state of its own.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.pelvofen.mailapplib.R;

import app.main.BaseActivity;

import kotlin.jvm.internal.Intrinsics;

public final class AccountActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_account);
        ActionBar actionBar = this.getSupportActionBar();
        // checkNotNull throws if getSupportActionBar returned null, so this screen needs an action
        // bar.
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
