/*
 * Shows the activity_legal layout under an action bar with the up arrow enabled. All of the
 * screen's content comes from that layout, with no fragment or data loading here.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import app.main.BaseActivity;

import com.pelvofen.mailapplib.R;

public final class LegalActivity extends BaseActivity {
    public static final Companion companion = new Companion();
    private static final String TAG = LegalActivity.class.getName();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_legal);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
