/*
 * Robolectric tests open LogActivity, find its list fragment by tag and check that lines written
 * through Logger appear in its adapter, then drive the options menu built by menuOf through tap.
 * The first test works through clear, message details, file logging, maximum size, e-mail and
 * delete in that order. The order matters because the e-mail and delete steps act on the file that
 * file logging wrote. The second test checks that a verbose line is dropped at the normal level
 * while a warning shows, and that a debug line shows once the verbose item is on.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import app.prefs.PrefsProvider;
import logging.Logger;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.LogActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** LogActivity (LogFragment over logging.Logger): the live log and its menu. */
@RunWith(RobolectricTestRunner.class)
public class LogScreenTest {

    @Before
    public void behindTheLicenceGate() {
        // The licence gate exempts a debug build; only test code marks the build as one.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /** The screen's options menu as the activity builds it; tap() selects an item of it. */
    static Menu menuOf(FragmentActivity activity) {
        // A fresh menu is built and then prepared, in that order as the framework does, so items
        // carry the state the activity sets in onPreparePanel.
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /**
     * Fails if the item is missing, selects it through the activity so its fragment handles it
     * too, and idles the main looper so the effects are done.
     */
    static void tap(FragmentActivity activity, Menu menu, int itemId) {
        MenuItem item = menu.findItem(itemId);
        assertNotNull(item);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each line's string form ends with the logged message, so whatever precedes the message in a
     * line is ignored.
     */
    private static boolean shows(ListAdapter adapter, String text) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (String.valueOf(adapter.getItem(i)).endsWith(text)) return true;
        }
        return false;
    }

    @Test
    public void showsTheLiveLogAndRunsItsMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage write permission is granted before the screen opens, as the file steps below
        // write the log file.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The log list fragment is found by its tag; its adapter is the live list of lines.
        ListFragment log = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("logFragment");
        ListAdapter lines = log.getListAdapter();

        // Logged after the screen is open; idling the main looper lets the line reach the adapter.
        Logger.info("Test", "a line while the screen is open");
        ShadowLooper.idleMainLooper();
        assertTrue(shows(lines, "a line while the screen is open"));

        Menu menu = menuOf(activity);
        // Clear empties the adapter itself, so the count drops to 0.
        tap(activity, menu, R.id.menu_clear);
        assertEquals(0, lines.getCount());

        tap(activity, menu, R.id.menu_log_msg_details);
        assertTrue(PrefsProvider.getPreferences(app).getBoolean("log_msg_details", false));

        // With file logging on, the next line is written to the file, so its length is above zero.
        tap(activity, menu, R.id.menu_log_to_file);
        assertTrue(PrefsProvider.getPreferences(app).getBoolean("log_file", false));
        Logger.info("Test", "into the file");
        File file = new File(Logger.getLogFileName());
        assertTrue(file.length() > 0);

        // The size dialog is found by tag, given 25 and confirmed; the value is stored as an int.
        tap(activity, menu, R.id.menu_max_file_size);
        DialogFragment size = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("max_file_size_dialog");
        ((EditText) size.getView().findViewById(R.id.edt)).setText("25");
        size.getView().findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(25, PrefsProvider.getPreferences(app).getInt("log_file_max_size", 0));

        // The e-mail carries the log file through the app's FileProvider.
        tap(activity, menu, R.id.menu_email);
        // The e-mail item starts a chooser wrapping the ACTION_SEND intent, carried as its
        // EXTRA_INTENT.
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());

        // Deleting removes the file the earlier steps wrote.
        tap(activity, menu, R.id.menu_delete_log_file);
        assertFalse(file.exists());
    }

    @Test
    public void verboseLinesEnterTheLogOnlyWhileVerboseIsOn() {
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListFragment log = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("logFragment");
        // At the normal level the verbose line is dropped while the warning is listed.
        Logger.verbose("Test", "quiet detail");
        Logger.warn("Test", "a warning");
        ShadowLooper.idleMainLooper();
        assertFalse(shows(log.getListAdapter(), "quiet detail"));
        assertTrue(shows(log.getListAdapter(), "a warning"));

        // The menu is rebuilt for each tap, so the verbose item reflects the current level.
        tap(activity, menuOf(activity), R.id.menu_verbose);
        assertEquals(Logger.LEVEL_VERBOSE, Logger.getLevel(activity));
        Logger.debug("Test", "loud detail");
        ShadowLooper.idleMainLooper();
        assertTrue(shows(log.getListAdapter(), "loud detail"));
        // Turned off again, the level is kept for the next start.
        tap(activity, menuOf(activity), R.id.menu_verbose);
        // The second tap turns verbose off and the level reads normal again.
        assertEquals(Logger.LEVEL_NORMAL, Logger.getLevel(activity));
    }
}
