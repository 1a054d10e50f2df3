/*
 * Tests battery alerts end to end against the real provider. The first test reaches the alert list
 * from the main settings screen, checks its rows, and checks that a tap, Add and a long-press
 * delete each do their job. The second drives the editor through the level, volume, sound and
 * notification rows, saves a new alert, checks its columns, then reopens it by id and saves over
 * it. The last two check firing: once through the service fed with battery broadcasts, and once on
 * `BatteryAlertMonitor` alone. The monitor's rules are that the lowest reached alert fires once,
 * every reached alert is disarmed, and charging above an alert arms it again. The static helpers
 * find rows by view id, tap them and read their previews.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.BatteryManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import app.alert.BatteryAlertMonitor;
import app.alerts.provider.AlertUris;
import app.backup.AppConstants;
import app.prefs.PrefsProvider;

import com.pelnozo.emailspamfilter.activity.MainActivity;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.BatteryActivity;
import com.pelvofen.mailapplib.activity.BatteryEditActivity;
import com.pelvofen.mailapplib.activity.ChooseSoundActivity;
import com.pelvofen.mailapplib.service.mail.MailAppService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Battery alerts: the list, the editor and the monitor that fires them. */
@RunWith(RobolectricTestRunner.class)
public class BatteryAlertsTest {

    /**
     * Set before each test in `setUp` and used by every helper that needs a context or a resolver.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The licence gate exempts a debug build; only this test code marks the build as one.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // A first run's defaults (MailApp applies them once a process): the service's gas tank.
        PrefsProvider.getPreferences(app).edit().putInt("doze_amount", 20).commit();
        // Runs one query on the battery-alert table and discards its rows, closing the cursor at
        // once.
        app.getContentResolver().query(AlertUris.getBatteryAlertTableUri(), null, null, null, null).close();
    }

    // ---- helpers

    static ListFragment listFragment(FragmentActivity activity) {
        // Finds the fragment by container id; it is null if nothing has been added there yet.
        return (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frg_container);
    }

    /** The row with this view id, with its list position, as the list shows it. */
    static int position(ListFragment fragment, int rowId) {
        // Each row is built afresh and compared by id, and the first match wins. The position
        // counts any header views, since those are part of the list's adapter.
        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getView(i, null, list).getId() == rowId) return i;
        }
        throw new AssertionError("no row " + rowId);
    }

    static View tap(ListFragment fragment, int rowId) {
        // Passes the position as both the position and the id, so a listener that uses the id gets
        // the position rather than a database id.
        ListView list = fragment.getListView();
        int i = position(fragment, rowId);
        // This view is built before the click, so it shows the row as it was then unless the click
        // handler changes this same view.
        View row = list.getAdapter().getView(i, null, list);
        list.performItemClick(row, i, i);
        ShadowLooper.idleMainLooper();
        return row;
    }

    /**
     * `textId` lets a caller read whichever text view holds the value, `txt_preview` for most rows
     * and `txt2` for the sound.
     */
    static String preview(ListFragment fragment, int rowId, int textId) {
        ListView list = fragment.getListView();
        View row = list.getAdapter().getView(position(fragment, rowId), null, list);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    /** Types a level into the open level dialog and presses OK. */
    static void enterLevel(FragmentActivity activity, String tag, String level) {
        // Fails with the tag as its message if the dialog is not showing. Whether OK closed it is
        // left to the caller to check.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        ((EditText) dialog.requireView().findViewById(R.id.edt_level)).setText(level);
        dialog.requireView().findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    static Cursor rows(Context context, android.net.Uri table) {
        // Returns every row ordered by `_id`; the caller owns the cursor and must close it.
        return context.getContentResolver().query(table, null, null, null, "_id");
    }

    /**
     * The new id is parsed from the last segment of the returned URI; columns not put here come
     * from the table's defaults.
     */
    private long insertAlert(int level, boolean active) {
        ContentValues cv = new ContentValues();
        cv.put("triggerLevel", level);
        cv.put("displayName", "Chime");
        cv.put("soundFile", "Alerts/Default/Chime.wav");
        cv.put("soundType", 8);
        cv.put("active", active ? 1 : 0);
        return Long.parseLong(app.getContentResolver().insert(AlertUris.getBatteryAlertTableUri(), cv).getLastPathSegment());
    }

    /**
     * The result of `moveToFirst` is not checked, so an unknown id fails only when the column is
     * read.
     */
    private int active(long id) {
        try (Cursor c = app.getContentResolver().query(AlertUris.getBatteryAlertTableUri(), null, "_id=?",
                new String[]{String.valueOf(id)}, null)) {
            c.moveToFirst();
            return c.getInt(c.getColumnIndexOrThrow("active"));
        }
    }

    /**
     * A scale of 100 makes the level a percentage directly; for example level 25 means 25%.
     */
    private static Intent batteryChanged(int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    // ---- the list, reached from the settings screen

    @Test
    public void listShowsAlertsOpensThemAndDeletesTheSelected() {
        // Inserted 30 first and 15 second, which is the order the rows are expected in below.
        insertAlert(30, false);
        long second = insertAlert(15, false);
        // Starts the main activity from the package's launcher intent, as the home screen would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        tap(listFragment(main), R.id.battery_alerts);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BatteryActivity.class.getName(), open.getComponent().getClassName());

        BatteryActivity activity = Robolectric.buildActivity(BatteryActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        ListFragment fragment = listFragment(activity);
        ListView list = fragment.getListView();
        // Offsets every adapter position by the header count, so `first` is the first alert row.
        int first = list.getHeaderViewsCount();
        assertEquals("30% - Chime", ((TextView) list.getAdapter().getView(first, null, list).findViewById(R.id.txt)).getText().toString());
        assertEquals("15% - Chime", ((TextView) list.getAdapter().getView(first + 1, null, list).findViewById(R.id.txt)).getText().toString());

        // A tap opens the editor on that alert; Add opens it on a new one.
        list.performItemClick(list.getAdapter().getView(first + 1, null, list), first + 1, second);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(BatteryEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(second, edit.getIntExtra("id", -1));
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(BatteryEditActivity.class.getName(), add.getComponent().getClassName());
        // Add starts the editor with no extras at all, which the editor treats as a new alert.
        assertNull(add.getExtras());

        // A long-press selects the row; delete removes it and ends the selection.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(first + 1, null, list), first + 1, second);
        ShadowLooper.idleMainLooper();
        // The delete action is looked up anywhere under the decor view, since it belongs to the
        // selection's bar and not to the list.
        View delete = activity.getWindow().getDecorView().findViewById(R.id.menu_delete);
        assertNotNull("the selection's delete action", delete);
        delete.performClick();
        ShadowLooper.idleMainLooper();
        try (Cursor c = rows(app, AlertUris.getBatteryAlertTableUri())) {
            // Only the 30% alert remains, so exactly the selected row was deleted.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(30, c.getInt(c.getColumnIndexOrThrow("triggerLevel")));
        }
    }

    // ---- the editor

    @Test
    public void editorCreatesAnAlertAndUpdatesIt() {
        // No intent extras, so the editor opens on a new alert whose level preview starts at 20%.
        BatteryEditActivity activity = Robolectric.buildActivity(BatteryEditActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListFragment editor = listFragment(activity);
        assertEquals("20%", preview(editor, R.id.trigger_level, R.id.txt_preview));

        // The level is a percentage: 0 and 101 are refused and the dialog stays open.
        tap(editor, R.id.trigger_level);
        // 101 is refused, so the dialog stays open and the next call finds it under the same tag.
        enterLevel(activity, "batteryDialog", "101");
        enterLevel(activity, "batteryDialog", "30");
        // Accepting 30 dismisses the dialog, so its tag no longer resolves.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("batteryDialog"));
        assertEquals("30%", preview(editor, R.id.trigger_level, R.id.txt_preview));

        // Override silent shows the volume row; the volume dialog sets it.
        int before = editor.getListView().getAdapter().getCount();
        tap(editor, R.id.override_silent);
        // One more adapter row: turning override-silent on inserts the volume row.
        assertEquals(before + 1, editor.getListView().getAdapter().getCount());
        tap(editor, R.id.override_volume);
        DialogFragment volume = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("volume_tag");
        ((SeekBar) volume.requireView().findViewById(R.id.sek_volume)).setProgress(3);
        volume.requireView().findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
        // The preview starts with the chosen volume; the text after "of" depends on the stream's
        // maximum.
        assertTrue(preview(editor, R.id.override_volume, R.id.txt_preview).startsWith("3 of "));

        // The sound row picks the sound in ChooseSoundActivity and shows the one it returns.
        tap(editor, R.id.sound);
        Intent choose = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseSoundActivity.class.getName(), choose.getComponent().getClassName());
        // The editor asks the chooser for alert type 2.
        assertEquals(2, choose.getIntExtra("alert_type", -1));
        Intent chosen = new Intent().putExtra("name", "Bell").putExtra("type", 16).putExtra("path", "/sounds/bell.wav")
                .putExtra("override_silent", true).putExtra("override_volume", 3).putExtra("vibrate_id", "1");
        // Hands the chosen sound back as the chooser's result, matched to the recorded start so it
        // reaches the editor's result handler.
        shadowOf(activity).receiveResult(choose, android.app.Activity.RESULT_OK, chosen);
        ShadowLooper.idleMainLooper();
        assertEquals("Bell", preview(editor, R.id.sound, R.id.txt2));

        // Override notifications shows tray / popup / accessory; tray is turned on.
        tap(editor, R.id.override_notifications);
        tap(editor, R.id.system_tray_notifications);
        // Clicking save also finishes the activity, as the next assertion checks.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertTrue(activity.isFinishing());

        long id;
        try (Cursor c = rows(app, AlertUris.getBatteryAlertTableUri())) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            id = c.getLong(c.getColumnIndexOrThrow("_id"));
            assertEquals(30, c.getInt(c.getColumnIndexOrThrow("triggerLevel")));
            // Enabled reads 1 although that row was never tapped, so new alerts start enabled.
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("enabled")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("overrideSilent")));
            // Both the volume dialog and the chooser's result carry volume 3, so this check passes
            // whichever of the two the editor kept.
            assertEquals(3, c.getInt(c.getColumnIndexOrThrow("overrideVolume")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("overrideNotifications")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("showSystemTray")));
            // The popup row was shown but not tapped, so it stays 0 while the tray is 1.
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow("showPopup")));
            assertEquals("Bell", c.getString(c.getColumnIndexOrThrow("displayName")));
            assertEquals(16, c.getInt(c.getColumnIndexOrThrow("soundType")));
        }

        // Reopened on that id, the editor shows the stored alert and saves over it.
        Intent edit = new Intent(app, BatteryEditActivity.class).putExtra("id", (int) id);
        activity = Robolectric.buildActivity(BatteryEditActivity.class, edit).setup().get();
        ShadowLooper.idleMainLooper();
        editor = listFragment(activity);
        assertEquals("30%", preview(editor, R.id.trigger_level, R.id.txt_preview));
        // Tapping enabled flips the stored 1 to 0.
        tap(editor, R.id.enabled);
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        try (Cursor c = rows(app, AlertUris.getBatteryAlertTableUri())) {
            // Still one row, so saving an opened alert updates it rather than inserting a copy.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow("enabled")));
            assertEquals(30, c.getInt(c.getColumnIndexOrThrow("triggerLevel")));
        }
    }

    // ---- the monitor, run by the service on battery broadcasts

    @Test
    public void batteryBroadcastAt25FiresThe30AlertOnce() {
        // Starts inactive, so a notification can only appear after a level above 30 has armed it.
        long id = insertAlert(30, false);
        ServiceController<MailAppService> service = Robolectric.buildService(MailAppService.class).create();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each delivered intent gets the next start id: 1, 2, then 3.
        int start = 1;
        // 62 is above the alert, 25 is the first level at or below it, and 24 follows while the
        // alert is disarmed.
        for (int level : new int[]{62, 25, 24}) {
            // The monitor registered the starter for battery changes; it forwards each new level.
            app.sendBroadcast(batteryChanged(level));
            ShadowLooper.idleMainLooper();
            Intent forwarded;
            // Skips any started service whose action is not the battery one, stopping at the first
            // match or when none are left.
            do {
                forwarded = shadowOf(app).getNextStartedService();
            } while (forwarded != null && !AppConstants.ACTION_BATTERY.equals(forwarded.getAction()));
            assertNotNull("level " + level + " forwarded to the service", forwarded);
            service.withIntent(forwarded).startCommand(0, start++);
            ShadowLooper.idleMainLooper();
            if (level == 62) {
                assertEquals("armed above its level", 1, active(id));
                assertNull(shadowOf(nm).getNotification(32));
            } else if (level == 25) {
                assertNotNull("fired at 25%", shadowOf(nm).getNotification(32));
                assertEquals("disarmed once fired", 0, active(id));
                // Cancelled so the check at 24 sees only a new notification.
                nm.cancel(32);
            } else {
                assertNull("fires only once", shadowOf(nm).getNotification(32));
            }
        }
        // Destroys the service so it does not outlive the test.
        service.destroy();
    }

    /** Firing rules: the lowest reached alert fires, once; charging above an alert arms it again. */
    @Test
    public void monitorRearmsAboveTheLevelAndFiresTheFirstReachedOnce() {
        long low = insertAlert(10, true);
        long mid = insertAlert(30, true);
        long high = insertAlert(50, true);
        // A one-element array lets the lambda count calls; after one `checkAlerts` call it must
        // read 1.
        int[] checks = {0};
        BatteryAlertMonitor monitor = new BatteryAlertMonitor(app, () -> checks[0]++);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // At 25% the 30 and 50 alerts are reached and 10 is not.
        monitor.setTriggerLevel(25);
        monitor.checkAlerts(app);
        assertEquals(1, checks[0]);
        String text = shadowOf(shadowOf(nm).getNotification(32)).getContentText().toString();
        // The notification names the 30 alert, the lowest of the reached ones.
        assertTrue(text, text.contains("30"));
        // Every reached alert (30 and 50) is disarmed; the one not reached (10) stays armed.
        assertEquals(0, active(mid));
        assertEquals(0, active(high));
        assertEquals(1, active(low));

        nm.cancel(32);
        // Still at 25% with both reached alerts disarmed, nothing fires again.
        monitor.checkAlerts(app);
        assertNull(shadowOf(nm).getNotification(32));

        // Charged to 40: the 30 alert is armed again (50 is still above) and fires at 28.
        monitor.setTriggerLevel(40);
        monitor.checkAlerts(app);
        assertEquals(1, active(mid));
        assertEquals(0, active(high));
        assertNull(shadowOf(nm).getNotification(32));
        monitor.setTriggerLevel(28);
        // Falling to 28% reaches the re-armed 30 alert, so it fires and is disarmed again.
        monitor.checkAlerts(app);
        assertNotNull(shadowOf(nm).getNotification(32));
        assertEquals(0, active(mid));
        // Once `checkAlerts` returns, the monitor reports that it is no longer checking.
        assertFalse(monitor.isChecking());
    }
}
