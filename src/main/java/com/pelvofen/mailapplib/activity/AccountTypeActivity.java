/*
 * Shows the activity_account_type layout with the up button enabled and does nothing more;
 * checkNotNull throws if there is no support action bar.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.pelvofen.mailapplib.R;

import app.main.BaseActivity;

import kotlin.jvm.internal.Intrinsics;

public final class AccountTypeActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_account_type);
        ActionBar actionBar = this.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
