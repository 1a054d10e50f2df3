/*
 * Loads the URL from the "url" extra into a web view, uses the optional "subtitle" extra as the
 * action bar title, and closes on the up arrow.
 */
package com.pelvofen.mailapplib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.pelvofen.mailapplib.R;

import app.main.BaseActivity;

public final class WebActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		ActionBar actionBar = getSupportActionBar();
		assert actionBar != null;
		actionBar.setDisplayHomeAsUpEnabled(true);

		WebView webView = findViewById(R.id.wbv);
		Intent intent = getIntent();
		// Without a subtitle extra, the action bar title is left as it is.
		if (intent.hasExtra("subtitle")) {
			actionBar.setTitle(intent.getStringExtra("subtitle"));
		}
		String url = intent.getStringExtra("url");
		assert url != null;
		webView.loadUrl(url);
	}

	private void closeActivity() {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				closeActivity();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
