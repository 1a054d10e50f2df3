/*
 * Checks which alert a new message sets off by reading the repeat alarm that the alert path
 * schedules. setUp starts the app, gives every media source a length and the notification stream a
 * volume of 5, allows exact alarms and turns the SMS preference on. Each test inserts alerts
 * through the provider with alert, then delivers a message: a mail through a local IMAP server, or
 * an SMS straight to SmsReceiver. repeatAlarmAlertId then reports whose id the scheduled repeat
 * alarm carries, or -1 when no alert fired.
 */
package app.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import app.account.scan.MailScanTest;
import app.alerts.provider.AlertUris;
import app.backup.ActivityIntents;
import app.backup.AppConstants;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The alert that a new message fires (AlertManager's hand-off): the first of its message type, in
 * fire order, whose triggers the message matches; none, and the message only reaches the tray.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertTriggersTest {
    private Application app;
    /**
     * Shadow of the system AlarmManager; repeatAlarmAlertId searches the alarms scheduled on it.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = AlertSoundTest.startApp();
        // The query only touches the alert table before any insert, so its cursor is closed at
        // once.
        app.getContentResolver().query(AlertUris.getAlertTableUri(), null, null, null, null).close();
        // Every source reports a 5000 ms duration, so a sound can be prepared and played under
        // Robolectric, whose media player needs media info for each source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // With exact alarms allowed, the shadow accepts the exact repeat alarm that the assertions
        // look for.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // the SMS option of the settings, and the first run's usage allowance
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sms", true).putInt("doze_amount", 20).commit();
    }

    @Test
    public void aMailFiresTheFirstAlertWhoseTriggersItMatches() throws Exception {
        // the profile's default alert (the settings' sound) stands outside the fire order
        AlertUris.AlertRules.createDefaultAlert(app, 1, 0);
        // Message type 0, fire order 1, trigger mode 0 and one trigger of kind 3 on "invoice". It
        // comes first in fire order, but the mail below has no "invoice" in it.
        alert("Invoice mails", 0, 1, 0, 3, "invoice");
        // Fire order 2, with a kind-2 trigger on the address the mail below is sent from.
        String mum = alert("Mails from Mum", 0, 2, 0, 2, "mum@family.test");
        GreenMail greenMail = MailScanTest.imapServer();
        try {
            GreenMailUser user = greenMail.setUser("me@example.org", "me", "secret");
            MailScanTest.deliver(user, "mum@family.test", "Dinner on Sunday", "Roast at one.");
            MailScanTest.insertAccount(app, 300000);
            ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
            ActivityIntents.checkAccounts(app);
            // Robolectric only records started services, so the ACTION_CHECK_MAIL start that the
            // check asked for is run here by hand.
            MailScanTest.startTheServiceTheStarterAsksFor(app, AppConstants.ACTION_CHECK_MAIL);
            // The scan runs off the main thread. The loop idles the main looper and sleeps in 100
            // ms steps until a repeat alarm appears or 30 s pass.
            long end = System.currentTimeMillis() + 30000;
            while (repeatAlarmAlertId() == -1 && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
            }
            // The id is compared as a string because alert returns the provider's last path
            // segment.
            assertEquals(mum, String.valueOf(repeatAlarmAlertId()));
        } finally {
            // Stopping in finally frees the server's port even when the assertion fails.
            greenMail.stop();
        }
    }

    @Test
    public void anSmsMatchingNoAlertOnlyReachesTheTrayAndOneFromMumFiresHers() {
        // trigger_mode 1: both the sender and the text must match
        alert("Invoices from the office", 1, 1, 1, 7, "+15550001111", 8, "invoice");
        // Fire order 2 with a text trigger. Neither SMS below contains "invoice", so neither this
        // alert nor the first one (which needs the office number and that text) can fire.
        alert("Invoice texts", 1, 2, 0, 8, "invoice");
        // Fire order 3, with a kind-7 trigger on Mum's number only.
        String mum = alert("Texts from Mum", 1, 3, 0, 7, "+15550009999");

        // as MailAppService hands each SMS on
        new SmsReceiver().handleMessage(app, "+15550001111", "Hello there");
        // The unmatched SMS still posts exactly one tray notification, but no sound plays and no
        // repeat alarm is scheduled.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertFalse(AlertSoundManager.Companion.getInstance(app).isPlaying(true));
        assertEquals(-1, repeatAlarmAlertId());

        new SmsReceiver().handleMessage(app, "+15550009999", "See you at six");
        // Fire orders 1 and 2 fail on "invoice", and the sender matches the third alert, so the
        // repeat alarm carries its id.
        assertEquals(mum, String.valueOf(repeatAlarmAlertId()));
    }

    /**
     * An alert with the columns the alert editor writes and its triggers (kind, value, kind,
     * value...); returns its _id.
     */
    private String alert(String name, int messageType, int fireOrder, int mode, Object... triggers) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("enabled", 1);
        // Repeat is on, once, after 60000 ms; the repeat alarm this schedules is what
        // repeatAlarmAlertId finds.
        values.put("repeat", 1);
        values.put("repeatCount", 1);
        values.put("repeatInterval", 60000);
        // Triggers come in kind/value pairs, so the count is half the arguments: four arguments
        // give 2 triggers.
        values.put("trigger_count", triggers.length / 2);
        values.put("trigger_mode", mode);
        values.put("profile_id", 1);
        values.put("messageType", messageType);
        values.put("type", 0);
        values.put("fireOrder", fireOrder);
        values.put("displayName", AppConstants.DEFAULT_SOUND_NAME);
        values.put("soundType", AppConstants.DEFAULT_SOUND_TYPE);
        values.put("soundFile", AppConstants.DEFAULT_SOUND_PATH);
        // The returned URI ends in the new row's _id, which links the triggers below and is the
        // result.
        String id = app.getContentResolver().insert(AlertUris.getAlertTableUri(), values).getLastPathSegment();
        for (int i = 0; i < triggers.length; i += 2) {
            ContentValues trigger = new ContentValues();
            trigger.put("alert_id", id);
            // The casts hold the pair order: an Integer kind first, then a String value, else
            // ClassCastException.
            trigger.put("triggerType", (Integer) triggers[i]);
            trigger.put("triggerValue", (String) triggers[i + 1]);
            // Triggers are numbered from 1 in argument order: the pairs at indexes 0 and 2 get 1
            // and 2.
            trigger.put("fireOrder", i / 2 + 1);
            app.getContentResolver().insert(AlertUris.getTriggerTableUri(), trigger);
        }
        return id;
    }

    /** The alert whose repeat a new message started (its repeat alarm), or -1. */
    private int repeatAlarmAlertId() {
        // The first alarm whose saved intent has the repeat action decides; any other alarms are
        // passed over.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            if (AppConstants.ACTION_REPEAT_NOTIFICATION.equals(fired.getAction())) {
                return fired.getIntExtra(MailAlertManager.EXTRA_ALERT_ID, -1);
            }
        }
        return -1;
    }
}
