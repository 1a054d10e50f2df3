/*
 * Hosts TtsSettingsFragment under the text-to-speech title, with the intent extras as its
 * arguments. The fragment gets to set the result when the user presses back.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.R;

import app.settings.TtsSettingsFragment;

import app.main.BaseActivity;

public final class TtsActivity extends BaseActivity {
	/**
	 * Set on first creation, and looked up from the fragment manager after recreation.
	 */
	private TtsSettingsFragment ttsFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frame);

		ActionBar actionBar = getSupportActionBar();
		assert actionBar != null;
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.text_to_speech);

		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			ttsFragment = new TtsSettingsFragment();
			ttsFragment.setArguments(extras);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction tx = fragmentManager.beginTransaction();
			tx.add(R.id.frg_container, ttsFragment);
			tx.commit();
		} else {
			ttsFragment = (TtsSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.frg_container);
		}
	}

	@Override
	public void onBackPressed() {
		if (ttsFragment != null) {
			// The fragment acts before super, so its result is in place before the default back
			// handling finishes the activity.
			ttsFragment.setResultAndFinish();
		}
		super.onBackPressed();
	}
}
