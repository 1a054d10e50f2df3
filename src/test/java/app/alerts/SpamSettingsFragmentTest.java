/*
 * Tests the settings list that MainActivity shows first. openSettings inserts two accounts and one
 * alert row with vibrateId "3" before the activity is built, so the previews have data to show.
 * The list's adapter items are the row views themselves: row finds one by view id, click performs
 * an item click at its adapter position, and enter drives a row's number dialog. The tests check
 * that every toggle writes its key, that number inputs keep only values in range, the account,
 * sound and vibration previews, and which rows start screens and which offer the purchase instead.
 */
package app.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.alerts.provider.AlertUris;

import com.pelnozo.emailspamfilter.R;
import com.pelnozo.emailspamfilter.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The spam settings, the screen MainActivity opens on, with its toggles, inputs, previews and rows. */
@RunWith(RobolectricTestRunner.class)
public class SpamSettingsFragmentTest {

    private Application app;
    private SharedPreferences prefs;
    private MainActivity activity;
    private ListView list;

    @Before
    public void openSettings() {
        app = SpamScreens.app();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        for (String name : new String[]{"Work", "Home"}) {
            ContentValues account = new ContentValues();
            account.put("description", name);
            app.getContentResolver().insert(AlertUris.getAccountTableUri(), account);
        }
        ContentValues alert = new ContentValues();
        alert.put("type", 1);
        alert.put("messageType", 0);
        alert.put("displayName", "Chime");
        alert.put("vibrateId", "3");
        app.getContentResolver().insert(AlertUris.getAlertTableUri(), alert);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        list = ((SpamSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frg_container)).getListView();
    }

    /**
     * Each adapter item is itself a row view, matched by view id; the failure message names the
     * id's resource entry.
     */
    private View row(int id) {
        ListAdapter adapter = list.getAdapter();
        for (int p = 0; p < adapter.getCount(); p++) {
            Object item = adapter.getItem(p);
            if (item instanceof View && ((View) item).getId() == id) {
                return (View) item;
            }
        }
        throw new AssertionError("no row " + app.getResources().getResourceEntryName(id));
    }

    /**
     * Looks up the adapter position because performItemClick needs it; row(id) throws first when
     * no row has this id.
     */
    private void click(int id) {
        ListAdapter adapter = list.getAdapter();
        for (int p = 0; p < adapter.getCount(); p++) {
            if (adapter.getItem(p) == row(id)) {
                list.performItemClick(row(id), p, p);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
    }

    private String preview(int id) {
        return ((TextView) row(id).findViewById(R.id.txt_preview)).getText().toString();
    }

    /** Opens the row's number dialog, types the text and presses OK. */
    private void enter(int rowId, String tag, String text) {
        // After the click the dialog is found by its tag; the tag doubles as the assertion
        // message.
        click(rowId);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        ((EditText) dialog.getView().findViewById(R.id.edt)).setText(text);
        dialog.getView().findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void everyToggleWritesItsPreference() {
        // rows and keys are parallel arrays: index i pairs a row with the preference it writes.
        int[] rows = {R.id.open_to_history, R.id.auto_move, R.id.block_spam_phrases, R.id.cjk, R.id.cyrillic,
                R.id.arabic, R.id.attachments, R.id.mark_read, R.id.notifications, R.id.alerts_enabled};
        String[] keys = {"open_to_history", "auto_move_spam", "spam_spam_phrases", "spam_block_han",
                "spam_block_cyrillic", "spam_block_arabic", "spam_block_attachments", "move_mark_read",
                "show_system_tray_notifications", "alerts_enabled"};
        for (int i = 0; i < rows.length; i++) {
            CompoundButton box = row(rows[i]).findViewById(R.id.chk);
            // A click must flip the checkbox, and the preference, read with the old state as its
            // default, must equal the new state, so a missing write fails.
            boolean before = box.isChecked();
            click(rows[i]);
            assertNotEquals(keys[i], before, box.isChecked());
            assertEquals(keys[i], box.isChecked(), prefs.getBoolean(keys[i], before));
        }
    }

    @Test
    public void theNumberInputsKeepOnlyValuesInRange() {
        // Zero, values above 100, empty text, text that is not a number and numbers too large for
        // an int all leave the default 90 in place.
        for (String refused : new String[]{"0", "101", "", "abc", "99999999999"}) {
            enter(R.id.confidence, "tag_confidence", refused);
            assertEquals(refused, 90, prefs.getInt("spam_confidence", 90));
        }
        enter(R.id.confidence, "tag_confidence", "75");
        assertEquals(75, prefs.getInt("spam_confidence", 90));
        // The preview shows the stored value with a percent sign.
        assertEquals("75%", preview(R.id.confidence));

        // Sensitivity refuses 0, 1001 and 12345 but accepts 1000, keeping the default of 1 until
        // then.
        for (String refused : new String[]{"0", "1001", "12345"}) {
            enter(R.id.spam_phrase_sensitivity, "tag_sensitivity", refused);
            assertEquals(refused, 1, prefs.getInt("spam_spam_sensitivity", 1));
        }
        enter(R.id.spam_phrase_sensitivity, "tag_sensitivity", "1000");
        assertEquals(1000, prefs.getInt("spam_spam_sensitivity", 1));
        assertEquals("1000", preview(R.id.spam_phrase_sensitivity));
    }

    @Test
    public void previewsShowTheAccountCountAndTheAlertsSoundAndVibration() {
        // The vibrate preview fills in later than the others, so the test waits for it.
        SpamScreens.settle(() -> preview(R.id.vibrate).length() > 0);
        // The two inserted accounts show as "2 accounts", and the sound preview shows the alert's
        // displayName. The vibrate preview is compared with the name of vibrate row 3, matching
        // the alert's vibrateId.
        assertEquals("2 accounts", preview(R.id.email_accounts));
        assertEquals("Chime", preview(R.id.sound));
        try (android.database.Cursor c = app.getContentResolver().query(AlertUris.getVibrateTableUri(),
                new String[]{"name"}, "_id=3", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(c.getString(0), preview(R.id.vibrate));
        }
    }

    @Test
    public void rowsOpenTheirScreensAndThePaidOnesTheProductDialog() {
        // rows and screens are parallel arrays; each click must start an activity whose class name
        // ends with the paired simple name.
        int[] rows = {R.id.whitelist, R.id.blacklist, R.id.transfer_settings_and_data, R.id.advanced_settings,
                R.id.view_log, R.id.email_accounts};
        String[] screens = {"WhitelistActivity", "BlacklistActivity", "TransferActivity", "AdvancedActivity",
                "LogActivity", "AccountActivity"};
        for (int i = 0; i < rows.length; i++) {
            click(rows[i]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertNotNull(screens[i], started);
            assertTrue(started.getComponent().getClassName(), started.getComponent().getClassName().endsWith("." + screens[i]));
        }
        // Billing answers unpaid: with the installed version stored (as the first-run setup does),
        // sound and vibration offer the purchase instead of their screens.
        prefs.edit().putInt("sherlock_version", 1).commit();
        // The previews are waited for again before the paid rows are clicked.
        SpamScreens.settle(() -> preview(R.id.vibrate).length() > 0);
        for (int id : new int[]{R.id.sound, R.id.vibrate}) {
            click(id);
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(offer);
            assertTrue(offer.isShowing());
            offer.dismiss();
            // The offer replaces the screen, so no activity is started.
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
        }
    }
}
