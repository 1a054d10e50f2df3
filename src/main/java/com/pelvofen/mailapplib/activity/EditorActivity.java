/*
 * Lets the user edit rich text in a RichEditText and hands it back to the caller as HTML. onCreate
 * loads the "text" extra through ActivityIntents.fromHtml and keeps the "id" extra; the save menu
 * item converts the editor content with ActivityIntents.toHtml and returns both under the same
 * keys with RESULT_OK. The up arrow only finishes, so the caller then receives RESULT_CANCELED.
 */
package com.pelvofen.mailapplib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.backup.ActivityIntents;

import com.commonsware.cwac.richedit.RichEditText;
import com.pelvofen.mailapplib.R;

public final class EditorActivity extends AppCompatActivity {
    /**
     * Copied from the "id" extra and echoed back on save so the caller can match the result to the
     * entry it opened; stays null if no such extra was given.
     */
    private String entryId;

    private RichEditText richEditor;

    private final void close() {
        this.finish();
    }

    private final void saveAndReturn() {
        Intent intent = new Intent();
        RichEditText richEditText = this.richEditor;
        // The HTML goes out under "text", the same key onCreate reads, so the returned value can
        // be fed straight back into this activity.
        intent.putExtra("text", ActivityIntents.toHtml(richEditText.getText()));
        intent.putExtra("id", this.entryId);
        // Activity.RESULT_OK
        this.setResult(-1, intent);
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window.FEATURE_ACTION_BAR
        this.requestWindowFeature(8);
        this.setContentView(R.layout.editor);
        this.richEditor = (RichEditText) findViewById(R.id.editor);
        RichEditText editor = this.richEditor;
        if (editor != null) {
            editor.enableActionModes(true);
        }

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            String text;
            if (extras.containsKey("text")) {
                text = extras.getString("text");
            } else {
                // A missing "text" key yields an empty editor; a key present with a null value
                // leaves the editor as inflated, through the null check below.
                text = "";
            }

            if (text != null) {
                RichEditText textView = this.richEditor;
                if (textView != null) {
                    textView.setText(ActivityIntents.fromHtml(text));
                }
            }

            if (extras.containsKey("id")) {
                this.entryId = extras.getString("id");
            }
        }

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(this.getString(R.string.editor));
        // WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        this.getWindow().setSoftInputMode(4);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        super.onCreateOptionsMenu(menu);
        menuInflater.inflate(R.menu.activity_editor, menu);
        // Returning true makes the inflated menu, including its save item, appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            this.close();
            return true;
        } else if (itemId == R.id.menu_save) {
            this.saveAndReturn();
            return true;
        } else {
            // Anything other than up and save falls through to the default handling.
            return super.onOptionsItemSelected(item);
        }
    }
}
