/*
 * Hosts an AccountSettingsFragment built from the launching intent's extras and routes the back
 * button to it. The field accountFragment holds that fragment and is the link between the two
 * methods. onCreate sets it, either by creating and adding the fragment on a fresh start or, after
 * recreation, by finding the restored one through the tag "accountFragment". onBackPressed then
 * reads it.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.R;

import app.main.BaseActivity;
import app.settings.AccountSettingsFragment;

import kotlin.jvm.internal.Intrinsics;

public final class AccountEditActivity extends BaseActivity {
    /**
     * Null until onCreate runs, and still null after recreation if no fragment carries the tag.
     */
    private AccountSettingsFragment accountFragment;

    @Override
    public void onBackPressed() {
        // Back is only passed on to the fragment. super.onBackPressed is never called here, so
        // when the field is null a back press does nothing at all.
        if (this.accountFragment != null) {
            AccountSettingsFragment fragment = this.accountFragment;
            Intrinsics.checkNotNull(fragment);
            fragment.onBackPressed();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_account_edit);
        ActionBar actionBar = this.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            Bundle b = this.getIntent().getExtras();
            this.accountFragment = new AccountSettingsFragment();
            AccountSettingsFragment fragment = this.accountFragment;
            Intrinsics.checkNotNull(fragment);
            fragment.setArguments(b);
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Intrinsics.checkNotNullExpressionValue(fragmentTransaction, "fragmentManager.beginTransaction()");
            fragmentTransaction.add(R.id.frg_container, (Fragment)this.accountFragment, "accountFragment");
            fragmentTransaction.commit();
        } else {
            // On recreation the fragment manager has already restored the fragment, so adding
            // another would stack a duplicate. Looking it up by the same tag used in add re-links
            // the field instead.
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
            this.accountFragment = (AccountSettingsFragment)fragmentManager.findFragmentByTag("accountFragment");
        }

    }
}
