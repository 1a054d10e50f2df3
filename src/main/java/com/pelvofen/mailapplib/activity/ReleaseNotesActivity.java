/*
 * Shows the release notes from a bundled HTML asset in a web view, with the installed version name
 * added to the action bar title.
 */
package com.pelvofen.mailapplib.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.pelvofen.mailapplib.R;

import app.main.BaseActivity;

public final class ReleaseNotesActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_release_notes);

		ActionBar actionBar = getSupportActionBar();
		assert actionBar != null;
		actionBar.setDisplayHomeAsUpEnabled(true);

		PackageManager manager = getPackageManager();
		try {
			// Flag 0 asks only for basic package info, which includes versionName; if the lookup
			// fails, the title is left unchanged.
			PackageInfo info = manager.getPackageInfo(
				this.getPackageName(), 0);
			actionBar.setTitle(getString(R.string.release_notes)
				+ " : " + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		WebView webView = findViewById(R.id.wbv);
		webView.loadUrl("file:///android_asset/release_notes.html");
	}

	private void closeActivity() {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up arrow just finishes, returning to the screen that started this one.
				closeActivity();
				return true;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
