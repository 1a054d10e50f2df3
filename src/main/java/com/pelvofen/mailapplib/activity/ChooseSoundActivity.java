/*
 * Hosts a ChooseSoundFragment built from the launching intent's extras and asks it to
 * finishWithResult when the user presses back. The field chooseSoundFragment links the two
 * methods. onCreate fills it, either by creating and adding the fragment under the tag
 * "chooseSoundFragment" on a fresh start or by finding that tag after recreation, and
 * onBackPressed uses it.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.R;

import app.main.BaseActivity;
import app.settings.ChooseSoundFragment;

import kotlin.jvm.internal.Intrinsics;

public final class ChooseSoundActivity extends BaseActivity {
    private ChooseSoundFragment chooseSoundFragment;

    @Override
    public void onBackPressed() {
        // There is no null check here. If the field is null, as when findFragmentByTag finds
        // nothing, checkNotNull throws before super.onBackPressed runs.
        ChooseSoundFragment fragment = this.chooseSoundFragment;
        Intrinsics.checkNotNull(fragment);
        // The fragment's call comes first, so it runs before the inherited back handling in
        // super.onBackPressed.
        fragment.finishWithResult();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_frame);
        ActionBar actionBar = this.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            Bundle b = this.getIntent().getExtras();
            this.chooseSoundFragment = new ChooseSoundFragment();
            ChooseSoundFragment fragment = this.chooseSoundFragment;
            Intrinsics.checkNotNull(fragment);
            fragment.setArguments(b);
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Intrinsics.checkNotNullExpressionValue(fragmentTransaction, "fragmentManager.beginTransaction()");
            fragmentTransaction.add(R.id.frg_container, (Fragment)this.chooseSoundFragment, "chooseSoundFragment");
            fragmentTransaction.commit();
        } else {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
            this.chooseSoundFragment = (ChooseSoundFragment)fragmentManager.findFragmentByTag("chooseSoundFragment");
        }

    }
}
