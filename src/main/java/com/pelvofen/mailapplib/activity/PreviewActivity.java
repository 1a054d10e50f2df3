/*
 * Shows a bundled page of notification examples in a WebView under the notifications_preview
 * title, and closes on the up arrow.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import app.main.BaseActivity;

import com.pelvofen.mailapplib.R;

public final class PreviewActivity extends BaseActivity {


    private final void close() {
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_preview);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.notifications_preview);
        View view = this.findViewById(R.id.wbv);
        ((WebView)view).loadUrl("file:///android_asset/notification_examples.html");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this activity; other items are handled by the superclass.
        if (item.getItemId() == android.R.id.home) {
            this.close();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
