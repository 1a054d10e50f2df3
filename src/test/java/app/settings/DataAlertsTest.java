/*
 * Robolectric tests drive the data-usage screen, the alert editor and the traffic monitor against
 * the real alert content provider and the shared preferences. setUp seeds the preferences and
 * touches the data-alert table. Each test then inserts alert rows through insertAlert and reads
 * their fired flag back with triggered. Monitor tests set fake counters through traffic, then call
 * update, which runs one asynchronous pass and waits for it. Screen tests reuse
 * BatteryAlertsTest's helpers to find the list fragment, tap rows and read previews, and
 * textDialog types into a named input dialog and reports whether it stayed open.
 */
package app.settings;

import static app.settings.BatteryAlertsTest.enterLevel;
import static app.settings.BatteryAlertsTest.listFragment;
import static app.settings.BatteryAlertsTest.position;
import static app.settings.BatteryAlertsTest.preview;
import static app.settings.BatteryAlertsTest.rows;
import static app.settings.BatteryAlertsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import app.alert.AlertSoundManager;
import app.alert.DataUsageMonitor;
import app.alerts.provider.AlertUris;
import app.prefs.PrefsProvider;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.DataActivity;
import com.pelvofen.mailapplib.activity.DataEditActivity;
import com.pelvofen.mailapplib.service.mail.MailAppService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTrafficStats;

/** Data usage and data alerts: the usage screen, the editor and the monitor. */
@RunWith(RobolectricTestRunner.class)
public class DataAlertsTest {

    /**
     * Bytes in one MB (2^20); usage preferences are stored in bytes, so 6 MB of use reads back as
     * 6L * MB = 6291456.
     */
    private static final int MB = 1048576;

    /**
     * Both are set afresh in setUp before each test.
     */
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Marks the application debuggable before any activity or service starts, the same flag
        // LogScreenTest sets for the licence gate.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The same preference store the screens and the monitor read, so values written here are
        // what they see.
        prefs = PrefsProvider.getPreferences(app);
        // A first run's defaults (MailApp applies them once a process): the service's gas tank.
        prefs.edit().putInt("doze_amount", 20).commit();
        // A throwaway query reaches the data-alert provider before any insert; its rows are not
        // needed, so the cursor is closed at once.
        app.getContentResolver().query(AlertUris.getDataAlertTableUri(), null, null, null, null).close();
        // The service creates the sound manager before it measures traffic.
        AlertSoundManager.Companion.getInstance(app);
    }

    /**
     * Inserts one alert with a fixed sound and name and returns its row id, parsed from the last
     * segment of the inserted URI. Type 1 is a level in MB and type 2 a percentage of the plan, as
     * the editor and firing tests show.
     */
    private long insertAlert(int level, int type) {
        ContentValues cv = new ContentValues();
        cv.put("triggerLevel", level);
        cv.put("triggerType", type);
        cv.put("displayName", "Chime");
        cv.put("soundFile", "Alerts/Default/Chime.wav");
        cv.put("soundType", 8);
        cv.put("vibrateId", "1");
        return Long.parseLong(app.getContentResolver().insert(AlertUris.getDataAlertTableUri(), cv).getLastPathSegment());
    }

    /**
     * Reads the row's triggered flag: 1 once the alert has fired, 0 while it is armed. The cursor
     * is closed by the try block; moveToFirst is not checked, so an unknown id fails in getInt.
     */
    private int triggered(long id) {
        try (Cursor c = app.getContentResolver().query(AlertUris.getDataAlertTableUri(), null, "_id=?",
                new String[]{String.valueOf(id)}, null)) {
            c.moveToFirst();
            return c.getInt(c.getColumnIndexOrThrow("triggered"));
        }
    }

    /** Sets the device's traffic counters since boot: all of it cellular, in MB. */
    private static void traffic(int cellularMb) {
        // Mobile and total counters get the same value, so the monitor sees all traffic as
        // cellular; transmit counters are zero, so the total is just the received bytes
        // (traffic(106) gives 111149056).
        ShadowTrafficStats.setMobileRxBytes(cellularMb * MB);
        ShadowTrafficStats.setTotalRxBytes(cellularMb * MB);
        ShadowTrafficStats.setMobileTxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);
    }

    /**
     * Starts one monitor pass and polls isScanning every 10 ms, at most 500 times (about 5 s). It
     * then idles the main looper so anything the pass posted there has run before the test
     * asserts.
     */
    private static void update(Context context) throws InterruptedException {
        DataUsageMonitor.INSTANCE.updateTrafficAsync(context);
        for (int i = 0; i < 500 && DataUsageMonitor.INSTANCE.isScanning(); i++) Thread.sleep(10);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Looks the dialog up by tag, types text and presses OK, then looks the tag up again. A null
     * result means the input was accepted and the dialog dismissed; a non-null one means it was
     * refused and is still shown.
     */
    private DialogFragment textDialog(DataActivity activity, String tag, String text) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        ((EditText) dialog.requireView().findViewById(R.id.edt)).setText(text);
        dialog.requireView().findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    // ---- the usage screen

    @Test
    public void usageScreenSetsLimitAndPlanDayListsAlertsAndResets() throws Exception {
        long alert = insertAlert(5, 1);
        // Usage is seeded in bytes; the screen shows it in MB with one decimal, hence "250.0 MB"
        // and "3.0 MB".
        prefs.edit().putLong("cellular_usage", 250L * MB).putLong("wifi_usage", 3L * MB).commit();
        DataActivity activity = Robolectric.buildActivity(DataActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListFragment usage = listFragment(activity);
        ListView list = usage.getListView();
        // Alert rows follow the list's header views, so the first alert sits at the header count.
        int first = list.getHeaderViewsCount();
        View alertRow = list.getAdapter().getView(first, null, list);
        assertEquals("5 MB - Chime", ((TextView) alertRow.findViewById(R.id.txt)).getText().toString());
        assertEquals("3.0 MB", preview(usage, R.id.wifi_usage, R.id.txt_preview));
        assertEquals("250.0 MB", preview(usage, R.id.cellular_usage, R.id.txt_preview));

        tap(usage, R.id.cellular_data_limit);
        assertNull(textDialog(activity, "cellularDataLimit", "500"));
        assertEquals(500, prefs.getInt("cellular_data_limit", 0));
        assertEquals("500 MB", preview(usage, R.id.cellular_data_limit, R.id.txt_preview));
        // 250 MB used of the 500 MB limit just set gives the 50% shown for plan use.
        assertEquals("50%", preview(usage, R.id.plan_use, R.id.txt_preview));
        tap(usage, R.id.plan_resets_on_day);
        // Day 32 is outside a month and keeps the dialog open; 15 is accepted and stored.
        assertNotNull("day 32 refused", textDialog(activity, "playResetsOnDay", "32"));
        assertNull(textDialog(activity, "playResetsOnDay", "15"));
        assertEquals(15, prefs.getInt("plan_rests_on_day", 0));

        // Clicking the alert row opens the editor with the alert's id as an int extra.
        list.performItemClick(alertRow, first, alert);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(DataEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(alert, edit.getIntExtra("id", -1));

        // Reset: usage back to zero, every alert armed again.
        ContentValues fired = new ContentValues();
        fired.put("triggered", 1);
        // A null selection marks every alert row fired, so the reset below must be seen re-arming
        // it.
        app.getContentResolver().update(AlertUris.getDataAlertTableUri(), fired, null, null);
        tap(usage, R.id.reset_data_usage);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reset completes asynchronously; the loop idles the main looper and waits 10 ms at a
        // time, up to 500 times, until cellular usage reads zero.
        for (int i = 0; i < 500 && prefs.getLong("cellular_usage", 0) != 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(0, prefs.getLong("cellular_usage", -1));
        assertEquals(0, triggered(alert));

        // A long-press selects the alert; delete removes it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(first, null, list), first, alert);
        // Lets the selection's menu appear in the window, so menu_delete can be found and clicked.
        ShadowLooper.idleMainLooper();
        activity.getWindow().getDecorView().findViewById(R.id.menu_delete).performClick();
        ShadowLooper.idleMainLooper();
        try (Cursor c = rows(app, AlertUris.getDataAlertTableUri())) {
            assertEquals(0, c.getCount());
        }
    }

    /** The sure slips: an empty or non-numeric limit, and a long-press on a settings row. */
    @Test
    public void badLimitInputIsRefusedAndLongPressOnASettingsRowIsIgnored() {
        DataActivity activity = Robolectric.buildActivity(DataActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListFragment usage = listFragment(activity);
        tap(usage, R.id.cellular_data_limit);
        // An empty string, letters, and a number beyond Integer.MAX_VALUE (2147483647); each must
        // leave the dialog open.
        for (String bad : new String[]{"", "abc", "99999999999"}) {
            assertNotNull("'" + bad + "' refused, the dialog stays open", textDialog(activity, "cellularDataLimit", bad));
        }
        // The -1 default coming back shows no bad input was ever written.
        assertEquals(-1, prefs.getInt("cellular_data_limit", -1));

        ListView list = usage.getListView();
        // The settings row's list position is used as both position and id for the long-press.
        int i = position(usage, R.id.cellular_data_limit);
        // The long-press is consumed (true) on a settings row, yet no delete menu appears.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i));
        ShadowLooper.idleMainLooper();
        assertNull(activity.getWindow().getDecorView().findViewById(R.id.menu_delete));
    }

    // ---- the editor

    @Test
    public void editorSavesA5MbAlertAndRearmsItOnEdit() {
        // Started without an id extra, the editor creates a new alert on save.
        DataEditActivity activity = Robolectric.buildActivity(DataEditActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListFragment editor = listFragment(activity);
        tap(editor, R.id.trigger_level);
        enterLevel(activity, "dataDialog", "5");
        assertEquals("5 MB used", preview(editor, R.id.trigger_level, R.id.txt_preview));
        // Saving inserts the row with type 1 (MB) and triggered 0, as the cursor checks below
        // confirm.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        long id;
        try (Cursor c = rows(app, AlertUris.getDataAlertTableUri())) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            id = c.getLong(c.getColumnIndexOrThrow("_id"));
            assertEquals(5, c.getInt(c.getColumnIndexOrThrow("triggerLevel")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("triggerType")));
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow("triggered")));
        }

        // A fired alert, edited to a percentage of the plan, is saved armed again.
        ContentValues fired = new ContentValues();
        fired.put("triggered", 1);
        app.getContentResolver().update(AlertUris.getDataAlertTableUri(), fired, null, null);
        // Reopens the editor on the saved row; the id extra is passed as an int.
        activity = Robolectric.buildActivity(DataEditActivity.class,
                new Intent(app, DataEditActivity.class).putExtra("id", (int) id)).setup().get();
        ShadowLooper.idleMainLooper();
        editor = listFragment(activity);
        tap(editor, R.id.alert_type);
        DialogFragment type = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dataAlertType");
        // The percent button switches the alert to type 2, and the preview changes from "5 MB
        // used" to "5% of plan used".
        type.requireView().findViewById(R.id.btn_percent).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("5% of plan used", preview(editor, R.id.trigger_level, R.id.txt_preview));
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        try (Cursor c = rows(app, AlertUris.getDataAlertTableUri())) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(2, c.getInt(c.getColumnIndexOrThrow("triggerType")));
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow("triggered")));
        }
    }

    // ---- the monitor, run by the service

    @Test
    public void trafficPast5MbFiresTheAlertOncePerPeriod() throws Exception {
        long id = insertAlert(5, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only created here; startCommand below triggers the first measurement.
        ServiceController<MailAppService> service = Robolectric.buildService(MailAppService.class).create();
        traffic(100);
        service.startCommand(0, 1);
        // Waits as update does, for at most 500 polls of 10 ms, but without idling the main
        // looper.
        for (int i = 0; i < 500 && DataUsageMonitor.INSTANCE.isScanning(); i++) Thread.sleep(10);
        // The first measurement starts the period: the counters so far are not this period's.
        assertEquals(0, prefs.getLong("cellular_usage", -1));
        assertEquals(0, triggered(id));

        // 104 - 100 = 4 MB used this period, below the 5 MB level, so notification 128 is not
        // posted.
        traffic(104);
        update(app);
        assertNull(shadowOf(nm).getNotification(128));
        // 106 - 100 = 6 MB passes 5 MB: usage is stored as 6L * MB, the notification is posted and
        // the row is flagged fired.
        traffic(106);
        update(app);
        assertEquals(6L * MB, prefs.getLong("cellular_usage", -1));
        assertNotNull("fired past 5 MB", shadowOf(nm).getNotification(128));
        assertEquals(1, triggered(id));
        // Cancelled so a notification found after the next pass could only have been posted again.
        nm.cancel(128);
        // 10 MB is still past the level, but the row stays flagged, so nothing fires twice in the
        // period.
        traffic(110);
        update(app);
        assertNull("once per period", shadowOf(nm).getNotification(128));

        // A new plan period (the last reset stamped a year ago) zeroes the usage and re-arms.
        prefs.edit().putLong("plan_rests_on_day_time", System.currentTimeMillis() - 365L * 24 * 3600 * 1000).commit();
        // One more MB, measured after the reset stamp was moved back a year.
        traffic(111);
        update(app);
        assertEquals(0, prefs.getLong("cellular_usage", -1));
        assertEquals(0, triggered(id));
        service.destroy();
    }

    /** Firing rule: a percentage alert compares the usage with the cellular limit (MB). */
    @Test
    public void percentAlertFiresAtItsShareOfTheLimit() throws Exception {
        // 50% of the 100 MB limit set below is a threshold of 50 MB.
        long half = insertAlert(50, 2);
        prefs.edit().putInt("cellular_data_limit", 100).commit();
        traffic(0);
        // A zero reading first, so the readings of 49 and 50 below are counted from zero.
        update(app);
        // 49 MB is under the 50 MB share and leaves the alert armed; 50 MB equals it and fires, so
        // reaching the share is enough.
        traffic(49);
        update(app);
        assertEquals(0, triggered(half));
        traffic(50);
        update(app);
        assertEquals(1, triggered(half));
        // Without a limit a percentage alert never fires.
        long other = insertAlert(1, 2);
        // With the limit at 0 there is no share to reach, so even 90 MB leaves the 1% alert armed.
        prefs.edit().putInt("cellular_data_limit", 0).commit();
        traffic(90);
        update(app);
        assertEquals(0, triggered(other));
    }
}
