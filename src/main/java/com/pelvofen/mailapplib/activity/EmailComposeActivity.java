/*
 * Hosts EmailComposeFragment in the frame layout with an up arrow. When the intent has extras they
 * become the fragment's arguments, and an optional integer "cmd" extra is written to the log; with
 * no extras the fragment starts without arguments.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.settings.EmailComposeFragment;

import com.pelvofen.mailapplib.R;

public final class EmailComposeActivity extends AppCompatActivity {
    public static final Companion companion = new Companion();

    /**
     * The log tag is the fully qualified class name.
     */
    private static final String TAG = EmailComposeActivity.class.getName();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_frame);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Skipped on recreation, because the fragment manager restores the fragment added on first
        // launch.
        if (savedInstanceState == null) {
            Fragment fragment = new EmailComposeFragment();
            Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                fragment.setArguments(extras);
                if (extras.containsKey("cmd")) {
                    // -1 is the value logged when the entry under "cmd" is not an int.
                    int command = extras.getInt("cmd", -1);
                    Log.i(TAG, "Email Compose opened with command: " + command);
                }
            }

            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.frg_container, fragment);
            transaction.commit();
        }

    }

    public static final class Companion {
        private Companion() {
        }
    }
}
