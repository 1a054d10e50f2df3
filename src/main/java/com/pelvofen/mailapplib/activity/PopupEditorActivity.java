/*
 * Hosts PopupEditorFragment in the frame layout with an up arrow; the intent extras, which may be
 * null, are passed straight through as the fragment's arguments.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.main.BaseActivity;
import app.settings.PopupEditorFragment;

import com.pelvofen.mailapplib.R;

public final class PopupEditorActivity extends BaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_frame);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Skipped when restoring from saved state, since the fragment manager re-attaches the
        // previous fragment and adding again would duplicate it.
        if (savedInstanceState == null) {
            Fragment fragment = new PopupEditorFragment();
            fragment.setArguments(this.getIntent().getExtras());
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frg_container, fragment);
            transaction.commit();
        }

    }
}
