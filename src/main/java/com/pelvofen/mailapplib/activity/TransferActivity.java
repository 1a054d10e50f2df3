/*
 * Hosts a TransferFragment in a frame layout and hands it this activity's intent extras as its
 * arguments.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.R;

import app.settings.TransferFragment;

import app.main.BaseActivity;

public final class TransferActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frame);

		Bundle extras = getIntent().getExtras();

		ActionBar actionBar = getSupportActionBar();
		assert actionBar != null;
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Adds the fragment only on first creation; after recreation the fragment manager restores
		// it, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			TransferFragment fragment = new TransferFragment();
			fragment.setArguments(extras);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction tx = fragmentManager.beginTransaction();
			tx.add(R.id.frg_container, fragment, "transferFragment");
			tx.commit();
		}
	}
}
