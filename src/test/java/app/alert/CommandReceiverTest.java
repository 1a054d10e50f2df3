/*
 * Drives the commands that a new-mail notification and a watch send, and checks their effect on
 * one notification row and on the default preferences. setUp stores a row and shows it with
 * summaries off, so it is posted under 8192. Tests either fire the notification's own
 * PendingIntents or broadcast a command id through send, idling the main looper so CommandReceiver
 * runs before the checks. column reads a field of that same row back.
 */
package app.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import app.alerts.provider.AlertUris;
import app.backup.ActivityIntents;

import com.pelnozo.emailspamfilter.activity.MainActivity;
import com.pelvofen.mailapplib.activity.ReplyActivity;
import com.pelvofen.mailapplib.receiver.CommandReceiver;

import commands.PendingIntentActions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The commands of a new-mail notification and of the watches: each broadcast to CommandReceiver
 * changes the notification row or the preference it names.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandReceiverTest {
    private Application app;
    private SharedPreferences prefs;
    private NotificationManager nm;
    /**
     * _id of the row from setUp; every command names it as notification_info_id.
     */
    private int row;

    @Before
    public void setUp() throws Exception {
        app = AlertSoundTest.startApp();
        app.getContentResolver().query(AlertUris.getNotificationTableUri(), null, null, null, null).close();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // One notification at a time, no summary, and status command slots 0, 9 and 8; slot three,
        // 8, is the quick reply that the first test presses.
        prefs.edit().putInt("number_of_notifications", 1).putBoolean("notification_summary", false)
                .putInt("status_command1", 0).putInt("status_command2", 9).putInt("status_command3", 8).commit();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        row = NewMailAlertTest.insertRow(app, "ann@example.com", "Lunch");
        ActivityIntents.showNotification(app, row, null, "ann@example.com", "Lunch", null);
    }

    @Test
    public void theNotificationsOwnCommandsActOnIt() throws Exception {
        // With summaries off, the single notification sits under 8192, as NewMailAlertTest shows.
        Notification n = shadowOf(nm).getNotification(8192);
        assertNotNull(n);
        // quick reply (button 3) opens the reply screen for the row and removes the notification
        n.actions[2].actionIntent.send();
        // send only queues the broadcast; idling the looper delivers it before the checks.
        ShadowLooper.idleMainLooper();
        Intent reply = shadowOf(app).getNextStartedActivity();
        assertEquals(ReplyActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals(row, reply.getIntExtra("notification_info_id", -1));
        assertNull(shadowOf(nm).getNotification(8192));
        // The row stays in the provider, marked cancelled rather than removed.
        assertEquals(1, (int) column("cancelled"));

        // a tap opens the message (the account's mail app)
        n.contentIntent.send();
        ShadowLooper.idleMainLooper();
        // Only that some activity started is checked.
        assertNotNull(shadowOf(app).getNextStartedActivity());

        // swiping it away ends the alert
        prefs.edit().putInt("message_notification_info_id", row).commit();
        n.deleteIntent.send();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.contains("message_notification_info_id"));
    }

    @Test
    public void rowCommandsChangeTheRow() throws Exception {
        // Command 2 is expected to set markDeleted on the row.
        send(2);
        assertEquals(1, (int) column("markDeleted"));

        // a background operation, with its toast
        send(5);
        // The work runs off the main thread and reports with a toast. The loop waits up to 10 s,
        // sleeping 50 ms and idling the looper so the result posted back runs.
        long end = System.currentTimeMillis() + 10000;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, (int) column("highPriority"));
        assertEquals(app.getString(com.pelvofen.mailapplib.R.string.success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingCommandsChangeThePreferences() {
        // snooze for 15 minutes, and again to end it
        long before = System.currentTimeMillis();
        // Command 12 sets snooze 900000 ms (15 minutes) ahead. The bounds use the clock before and
        // after the send: before = 1000 allows 901000 upward.
        send(12);
        long snooze = prefs.getLong("snooze", 0);
        assertTrue(snooze >= before + 900000 && snooze <= System.currentTimeMillis() + 900000);
        // The same command again clears snooze to 0.
        send(12);
        assertEquals(0, prefs.getLong("snooze", -1));

        // alerts off and on
        prefs.edit().putBoolean("alerts_enabled", true).commit();
        // Command 17 flips alerts_enabled, true to false and then back.
        send(17);
        assertFalse(prefs.getBoolean("alerts_enabled", true));
        send(17);
        assertTrue(prefs.getBoolean("alerts_enabled", false));

        // the modes choose the alert profile; a mode with no profile changes nothing
        prefs.edit().putInt("active_profile_id", 1).commit();
        // With only profile 1 present, command 14 leaves the active profile at 1.
        send(14);
        assertEquals(1, prefs.getInt("active_profile_id", -1));
        // Once four more profiles exist, the test expects command 14 to pick 5 and command 13 to
        // return to 1.
        for (int i = 0; i < 4; i++) {
            ContentValues profile = new ContentValues();
            profile.put("name", "Profile " + i);
            app.getContentResolver().insert(AlertUris.getProfileTableUri(), profile);
        }
        send(14);
        assertEquals(5, prefs.getInt("active_profile_id", -1));
        send(13);
        assertEquals(1, prefs.getInt("active_profile_id", -1));

        // the app's main screen
        send(90);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** A command as a watch or the popup sends it: explicitly to CommandReceiver. */
    private void send(int cmdId) {
        // The action comes from PendingIntentActions for this app, and the explicit component
        // limits delivery to CommandReceiver.
        Intent intent = new Intent(PendingIntentActions.INSTANCE.getCommandAction(app));
        intent.setComponent(new ComponentName(app, CommandReceiver.class));
        // 8192 is the id from setUp; the row ties the command to its notification row.
        intent.putExtra("notification_id", 8192);
        intent.putExtra("notification_info_id", row);
        intent.putExtra("cmd_id", cmdId);
        app.sendBroadcast(intent);
        // Idling runs the receiver before send returns, so callers can assert at once.
        ShadowLooper.idleMainLooper();
    }

    private Integer column(String name) {
        // Reads the named column of this test's row; the row must still exist, since moveToFirst's
        // result is not checked.
        try (Cursor c = app.getContentResolver().query(AlertUris.getNotificationTableUri(), new String[]{name}, "_id=?",
                new String[]{String.valueOf(row)}, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
