/*
 * Drives MainActivity's navigation drawer, floating action button and first-run dialog, and checks
 * the screens, intents, broadcasts and preferences each one produces. An account row decides the
 * first-run case: tests that insert one before launching see no prompt, and the test without one
 * sees it. launch builds and idles the activity, select fires a drawer item and returns whatever
 * activity it started, shown reads the container's fragment, and showsText searches the view tree
 * for a label.
 */
package com.pelnozo.emailspamfilter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.alerts.HistoryFragment;
import app.alerts.SpamScreens;
import app.alerts.SpamSettingsFragment;
import app.alerts.StatsFragment;
import app.alerts.provider.AlertUris;
import app.backup.AppConstants;

import com.google.android.material.navigation.NavigationView;
import com.pelnozo.emailspamfilter.R;
import com.pelvofen.mailapplib.activity.AccountTypeActivity;
import com.pelvofen.mailapplib.activity.WebActivity;
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;

/** MainActivity's drawer, its floating button and its first-run prompt. */
@RunWith(RobolectricTestRunner.class)
public class SpamDrawerTest {

    /**
     * Taken from SpamScreens.app() before each test and used for the content resolver,
     * preferences, strings and assets.
     */
    private Application app;

    @Before
    public void behindTheGate() {
        app = SpamScreens.app();
    }

    private MainActivity launch() {
        // Unlike MainActivityTest, no launch intent is passed; Robolectric builds the activity
        // from its class alone.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private void addAccount() {
        ContentValues values = new ContentValues();
        values.put("description", "Work");
        // Only a description is set; these tests need nothing more than that an account row exists
        // before launch.
        app.getContentResolver().insert(AlertUris.getAccountTableUri(), values);
    }

    private Intent select(MainActivity activity, int item) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Calls the listener directly instead of tapping the drawer, so the item only needs to
        // exist in the menu, not to be visible.
        activity.onNavigationItemSelected(drawer.getMenu().findItem(item));
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity removes the intent it returns from Robolectric's queue, so each
        // intent is returned once and null means no activity is waiting.
        return shadowOf(activity).getNextStartedActivity();
    }

    private Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frg_container);
    }

    /**
     * Depth-first search: a TextView matches on its exact text, a ViewGroup tries each child in
     * order and stops at the first match, and any other view gives false.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theDrawerSwitchesScreensAndOpensGuideShareAndSupport() throws Exception {
        addAccount();
        MainActivity activity = launch();
        // With an account set up there is no first-run prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A null intent shows that switching to statistics swaps the fragment in place without
        // starting an activity.
        assertNull(select(activity, R.id.nav_stats));
        assertTrue(shown(activity) instanceof StatsFragment);
        assertNotNull(shown(activity).getView());
        // The intents from these two screen switches are not checked; only the fragment that
        // results is.
        select(activity, R.id.nav_history);
        assertTrue(shown(activity) instanceof HistoryFragment);
        select(activity, R.id.nav_settings);
        assertTrue(shown(activity) instanceof SpamSettingsFragment);

        Intent guide = select(activity, R.id.nav_guide);
        assertEquals(WebActivity.class.getName(), guide.getComponent().getClassName());
        String url = guide.getStringExtra("url");
        assertEquals("file:///android_asset/guide.html", url);
        try (InputStream page = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
            // read() returns -1 for an empty file, so a value above 0 shows the page has at least
            // one byte and that its first byte is not zero.
            assertTrue(page.read() > 0);
        }

        Intent chooser = select(activity, R.id.nav_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent travels inside the chooser as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.pelnozo.emailspamfilter"));

        Intent mail = select(activity, R.id.nav_contact_support);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The scheme-specific part of a mailto URI is the address, so this checks the recipient.
        assertEquals(AppConstants.supportEmail, mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void theFloatingButtonChecksMailNow() {
        addAccount();
        MainActivity activity = launch();
        // Broadcasts sent during launch are cleared so that the lookup below can only find one
        // sent by the click.
        shadowOf(activity.getApplication()).clearBroadcastIntents();
        activity.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        Intent check = SpamScreens.sent(AppConstants.ACTION_CHECK_MAIL);
        // The check-mail broadcast must name MailAppServiceStarter explicitly as its component.
        assertEquals(MailAppServiceStarter.class.getName(), check.getComponent().getClassName());
        // The checking label must appear somewhere in the window once the click has been handled.
        assertTrue(showsText(activity.getWindow().getDecorView(), app.getString(R.string.checking)));
    }

    @Test
    public void theFirstRunOffersTheAccountSetupOnce() {
        MainActivity activity = launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(AccountTypeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The second launch below still has no account, so this stored flag is all that can keep
        // the prompt from showing again.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("setup_accounts_shown", false));

        // reset drops the recorded latest dialog, so the null check that follows can only see a
        // dialog shown by the second launch.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
