/*
 * Displays the FAQ page from AppConstants.faqUrl in a WebView under the faq title, and finishes
 * when the up arrow is pressed.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import app.backup.AppConstants;
import app.main.BaseActivity;

import com.pelvofen.mailapplib.R;

public final class FaqActivity extends BaseActivity {


    private final void close() {
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_release_notes);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(this.getString(R.string.faq));
        // The cast that follows requires the wbv view in activity_release_notes to be a WebView.
        View view = this.findViewById(R.id.wbv);
        ((WebView)view).loadUrl(AppConstants.faqUrl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only finishes this activity; every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            this.close();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
