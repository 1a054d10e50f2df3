/*
 * Launches MainActivity the way the launcher does, then checks which fragment fills the container
 * and which items the navigation drawer holds. The @Before method marks the application debuggable
 * before any launch, so each test gets past the licence gate. The second test writes a preference
 * before launching because the activity reads it while starting.
 */
package com.pelnozo.emailspamfilter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import app.alerts.HistoryFragment;
import app.alerts.SpamSettingsFragment;

import com.google.android.material.navigation.NavigationView;
import com.pelnozo.emailspamfilter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void behindTheGate() {
        app = RuntimeEnvironment.getApplication();
        // The licence gate exempts a debug build; only this test code marks the build as one.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    private MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checking the launcher's component first makes a change of launcher in the manifest fail
        // here rather than as a confusing failure later.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() runs create, start, resume and visible; idling the main looper afterwards lets
        // work posted during those steps finish before the caller inspects the activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void launcherOpensOnTheSpamSettingsWithItsDrawer() {
        MainActivity activity = launch();
        // An activity that is not finishing shows the gate let it stay open.
        assertFalse(activity.isFinishing());
        // The application's onCreate ran: it turns alerts on.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("alerts_enabled", false));
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frg_container);
        assertTrue(shown instanceof SpamSettingsFragment);
        assertNotNull(shown.getView());
        assertNotNull(activity.getSupportActionBar());
        // Only that each drawer item exists is checked, not its order, title or icon.
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertNotNull(drawer.findItem(R.id.nav_settings));
        assertNotNull(drawer.findItem(R.id.nav_stats));
        assertNotNull(drawer.findItem(R.id.nav_history));
        assertNotNull(drawer.findItem(R.id.nav_guide));
        assertNotNull(drawer.findItem(R.id.nav_share));
        assertNotNull(drawer.findItem(R.id.nav_contact_support));
    }

    @Test
    public void opensOnTheHistoryWhenThePreferenceSaysSo() {
        // commit() writes synchronously, so the value is stored before launch reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("open_to_history", true).commit();
        MainActivity activity = launch();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frg_container);
        assertTrue(shown instanceof HistoryFragment);
        assertNotNull(shown.getView());
    }
}
