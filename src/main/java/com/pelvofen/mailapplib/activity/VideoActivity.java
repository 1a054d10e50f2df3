/*
 * Shows the video layout with an up arrow in the action bar and does nothing more.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.pelvofen.mailapplib.R;

import app.main.BaseActivity;

public final class VideoActivity extends BaseActivity {
	public static final Companion Companion = new Companion();
	private static final String TAG = VideoActivity.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);

		ActionBar actionBar = getSupportActionBar();
		assert actionBar != null;
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * The private constructor makes the static Companion field the only instance; the class has no
	 * members.
	 */
	public static final class Companion {
		private Companion() {}
	}
}
