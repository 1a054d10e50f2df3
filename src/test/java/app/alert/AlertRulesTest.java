/*
 * Tests four separate rules through the app's real classes under Robolectric. Alert repeats are
 * scheduled as alarms and replayed by MailAlertManager, notification ids rotate over the number
 * kept, MessageSplitter cuts text into numbered parts, and MailAppService deducts a weekly usage
 * allowance when created. setUp restarts the app through AlertSoundTest.startApp so alert
 * singletons from earlier tests are dropped, and queries the alert table once so the provider
 * exists before rows are inserted. Each test writes its own preferences and reads results back
 * from shadows of the alarm, notification and service objects.
 */
package app.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import app.alerts.provider.AlertUris;
import app.backup.ActivityIntents;
import app.backup.AppConstants;

import com.pelvofen.mailapplib.service.mail.MailAppService;
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter;

import notifications.NotificationIdAllocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules under the new-mail alert: its repeats and modes (MailAlertManager), the ids of the
 * tray notifications, the "[n/m]" parts of a long text and the weekly usage count-down.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertRulesTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = AlertSoundTest.startApp();
        app.getContentResolver().query(AlertUris.getAlertTableUri(), null, null, null, null).close();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void aRepeatingAlertPlaysAgainUntilItsCountIsDone() throws Exception {
        // Every sound reports a five-second length, so a started alert is still playing when
        // checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // Lets the repeats be set as exact alarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ContentValues values = new ContentValues();
        values.put("soundFile", "content://media/external/audio/media/7");
        values.put("soundType", 64);
        // Repeat on, two times, 60000 ms (one minute) apart.
        values.put("repeat", 1);
        values.put("repeatCount", 2);
        values.put("repeatInterval", 60000);
        values.put("ttsOn", 0);
        // Read back as a full row, so columns the table fills by default are present too.
        ContentValues alert = row(app.getContentResolver().insert(AlertUris.getAlertTableUri(), values));
        MailAlertManager repeats = MailAlertManager.getInstance(app);

        // Showing the notification plays the alert once and schedules the first repeat.
        ActivityIntents.showNotification(app, 1, alert, "Ann", "Lunch", null);
        assertTrue(repeats.hasRepeats());
        for (int repeat = 1; repeat <= 2; repeat++) {
            // the repeat is an alarm for MailAppServiceStarter, which has the service replay it
            Intent alarm = nextAlarm();
            assertEquals(AppConstants.ACTION_REPEAT_NOTIFICATION, alarm.getAction());
            assertEquals(MailAppServiceStarter.class.getName(), alarm.getComponent().getClassName());
            // Stops the sound and sets alert_every_message, so the replay is not held back as the
            // same sound within ten seconds.
            AlertSoundManager.Companion.getInstance(app).stopAndClear();
            prefs.edit().putBoolean("alert_every_message", true).commit();
            // Replays from the alarm's extras and, while repeats remain, schedules the next one.
            repeats.repeatFromAlarm(alarm.getExtras());
            assertTrue(AlertSoundManager.Companion.getInstance(app).isPlaying(true));
        }
        // two repeats were asked for: no third one
        assertFalse(repeats.hasRepeats());
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        // A new notification starts a fresh count, which clearRepeats cancels.
        ActivityIntents.showNotification(app, 2, alert, "Ann", "Lunch", null);
        assertTrue(repeats.hasRepeats());
        repeats.clearRepeats();
        assertFalse(repeats.hasRepeats());
    }

    @Test
    public void notificationIdsRotateOverTheNumberKept() {
        NotificationIdAllocator ids = new NotificationIdAllocator(app);
        // one notification kept (the first run's setting): always the same id
        prefs.edit().putInt("number_of_notifications", 1).commit();
        assertEquals(8192, ids.nextId());
        assertEquals(8192, ids.nextId());
        // three kept: three ids in turn
        prefs.edit().putInt("number_of_notifications", 3).commit();
        // Rotation goes on from the last id given: 8193 and 8194, then back to 8192.
        assertEquals(Arrays.asList(8193, 8194, 8192, 8193), Arrays.asList(ids.nextId(), ids.nextId(), ids.nextId(), ids.nextId()));
    }

    @Test
    public void theSplitterCutsAtSpacesNumbersThePartsAndDropsTheRest() {
        // Parts of 18 characters, at most 3 per text, in reading order, each annotated with its
        // number.
        prefs.edit().putInt("notification_size", 18).putInt("max_notifications", 3)
                .putBoolean("notification_reverse", false).putBoolean("notification_annotate", true).commit();
        // 10 characters a part once the "[n/m]" room is kept
        MessageSplitter splitter = new MessageSplitter(app);
        // Empty text gives no parts, not one empty part.
        assertEquals(new ArrayList<>(), splitter.split(""));
        assertEquals(Arrays.asList("short\n[1/1]"), splitter.split("short"));
        // One two three would be 13 characters, past the 10 allowed, so the cut falls at the space
        // before three.
        assertEquals(Arrays.asList("one two\n[1/2]", "three four\n[2/2]"), splitter.split("one two three four"));
        // a word longer than a part is cut without losing a character
        assertEquals(Arrays.asList("abcdefghij\n[1/2]", "klm\n[2/2]"), splitter.split("abcdefghijklm"));
        // at most max_notifications parts: the rest is dropped
        assertEquals(3, splitter.split("aaaa bbbb cccc dddd eeee ffff gggg").size());

        // reversed, the numbers follow the order given back
        prefs.edit().putBoolean("notification_reverse", true).commit();
        // A new splitter is built after the change; the parts come back last first, numbered in
        // that order.
        assertEquals(Arrays.asList("three four\n[1/2]", "one two\n[2/2]"), new MessageSplitter(app).split("one two three four"));
    }

    @Test
    public void theUsageTankCountsDownWeeklyAndWarnsOnceWhenLow() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Eight days back, so more than a week has passed since the last deduction.
        long eightDaysAgo = System.currentTimeMillis() - 8 * 24 * 3600 * 1000L;
        prefs.edit().putInt("doze_amount", 21).putLong("doze_time", eightDaysAgo).commit();

        // the service's start takes a week's use (20 with one account) off the tank
        Robolectric.buildService(MailAppService.class).create();
        // 21 minus 20 leaves 1, and the low level raises warning notification 1064.
        assertEquals(1, prefs.getInt("doze_amount", 0));
        assertNotNull(shadowOf(nm).getNotification(1064));

        // within the week nothing more is taken and the warning is not given again
        nm.cancel(1064);
        Robolectric.buildService(MailAppService.class).create();
        assertEquals(1, prefs.getInt("doze_amount", 0));
        assertNull(shadowOf(nm).getNotification(1064));

        // an empty tank stops the service
        prefs.edit().putLong("doze_time", eightDaysAgo).commit();
        MailAppService service = Robolectric.buildService(MailAppService.class).create().get();
        assertEquals(0, prefs.getInt("doze_amount", -1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private Intent nextAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        // The PendingIntent of the earliest scheduled alarm; the test fails if none is set.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private ContentValues row(Uri uri) {
        // Looks the row up by the id at the end of its insert URI, so the values include the
        // table's defaults.
        try (Cursor c = app.getContentResolver().query(AlertUris.getAlertTableUri(), null, "_id=?",
                new String[]{uri.getLastPathSegment()}, null)) {
            c.moveToFirst();
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, values);
            return values;
        }
    }
}
