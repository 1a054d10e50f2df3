package app.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import app.alerts.provider.AlertUris;
import app.backup.ActivityIntents;

import com.pelvofen.mailapplib.service.mail.MailAppService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;

/**
 * The sound, speech and vibration of an alert (AlertSoundManager), reached as the app reaches it:
 * through the TtsService binder that MailAppService returns from onBind, and through the new-mail
 * hand-off (ActivityIntents.showNotification) for an alert row.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertSoundTest {
    private static final String SOUND = "content://media/external/audio/media/7";

    private Application app;
    private AudioManager audio;

    @Before
    public void setUp() throws Exception {
        app = startApp();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        app.getContentResolver().query(AlertUris.getAlertTableUri(), null, null, null, null).close();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    }

    /**
     * The app as the alert tests start it: a debug build (only this test code marks it as one, which
     * the licence gate exempts), its first-run settings written (off the main thread by MailApp's
     * initTask, so that they don't land in the middle of a test), and fresh alert singletons (they
     * keep the context of the test that made them).
     */
    static Application startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Field initTask = app.backup.MailApp.class.getDeclaredField("initTask");
        initTask.setAccessible(true);
        java.util.concurrent.Future<?> task = (java.util.concurrent.Future<?>) initTask.get(null);
        if (task != null) {
            task.get(10, java.util.concurrent.TimeUnit.SECONDS);
        }
        reset(AlertSoundManager.class);
        reset(MailAlertManager.class);
        return app;
    }

    private static void reset(Class<?> singleton) throws Exception {
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void theServiceBinderPlaysAndStopsASound() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("doze_amount", 20).commit();
        MailAppService service = Robolectric.buildService(MailAppService.class).create().get();
        TtsService tts = TtsService.Stub.asInterface(service.onBind(new Intent(app, MailAppService.class)));
        assertNotNull(tts);

        assertTrue(tts.playSound(SOUND, 64, false, AudioManager.STREAM_NOTIFICATION));
        assertTrue(tts.isSoundPlaying());
        tts.stop();
        assertFalse(tts.isSoundPlaying());
    }

    @Test
    public void aNewMailAlertSoundsVibratesAndSpeaks() throws Exception {
        ContentValues alert = alertRow(64, 0);
        alert.put("ttsOn", 1);
        ActivityIntents.showNotification(app, 1, alert, "Ann Smith", "Lunch", "See you at noon");

        assertTrue(AlertSoundManager.Companion.getInstance(app).isPlaying(true));
        assertTrue(vibrator().isVibrating());
        // the speech follows the sound: it is spoken once the sound completes
        AlertSoundManager.Companion.getInstance(app).stopAndClear();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Ann Smith. Lunch", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void quietRulesHoldTheSoundBack() throws Exception {
        ContentValues alert = alertRow(64, 0);

        // ringer on vibrate: no sound, but the alert vibrates
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertPlays(alert, false, true);
        // ...unless the alert overrides silent
        assertPlays(alertRow(64, 1), true, true);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        // the device's do-not-disturb
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        // it vibrates only with "vibrate on silent"
        pref("vibrate_on_silent", true);
        assertPlays(alert, false, true);
        pref("vibrate_on_silent", false);
        assertPlays(alert, false, false);
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);

        // a silent ringer holds the vibration back too
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertPlays(alert, false, false);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        // in a phone call nothing plays, unless the settings allow alerts during calls
        audio.setMode(AudioManager.MODE_IN_CALL);
        assertPlays(alert, false, false);
        pref("alert_during_phone_call", true);
        assertPlays(alert, true, true);
        audio.setMode(AudioManager.MODE_NORMAL);
        pref("alert_during_phone_call", false);

        // the app's own do-not-disturb time holds back an alert that does not override it
        pref("enable_do_not_disturb", true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("do_not_disturb_start_hour", 0)
                .putInt("do_not_disturb_end_hour", 24).commit();
        alert.put("overrideDowntime", 0);
        assertPlays(alert, false, false);
        alert.put("overrideDowntime", 1);
        assertPlays(alert, true, true);
    }

    @Test
    public void theSameSoundWaitsTenSecondsBeforeItPlaysAgain() throws Exception {
        ContentValues alert = alertRow(64, 0);
        AlertSoundManager.Companion.getInstance(app).playDatabaseAlert(alert, vibration(), "first");
        AlertSoundManager.Companion.getInstance(app).stopAndClear();
        AlertSoundManager.Companion.getInstance(app).playDatabaseAlert(alert, vibration(), "again");
        assertFalse(AlertSoundManager.Companion.getInstance(app).isPlaying(true));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("alert_every_message", true).commit();
        AlertSoundManager.Companion.getInstance(app).playDatabaseAlert(alert, vibration(), "again");
        assertTrue(AlertSoundManager.Companion.getInstance(app).isPlaying(true));
    }

    /** Hands a new mail with this alert on, and checks the sound and the vibration; then stops. */
    private void assertPlays(ContentValues alert, boolean sound, boolean vibrates) throws Exception {
        reset(AlertSoundManager.class);
        ((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
        ActivityIntents.showNotification(app, 1, alert, "Ann", "Lunch", null);
        AlertSoundManager manager = AlertSoundManager.Companion.getInstance(app);
        assertEquals(sound, manager.isPlaying(true));
        assertEquals(vibrates, vibrator().isVibrating());
        manager.stopAndClear();
        manager.close();
    }

    private org.robolectric.shadows.ShadowVibrator vibrator() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    private ContentValues vibration() {
        return AlertUris.ValueParser.INSTANCE.getAlertValues(app, "1");
    }

    /** A new alert row of the table (with its defaults), playing SOUND of this type. */
    private ContentValues alertRow(int soundType, int overrideSilent) {
        ContentValues values = new ContentValues();
        values.put("name", "Test");
        values.put("soundFile", SOUND);
        values.put("soundType", soundType);
        values.put("overrideSilent", overrideSilent);
        values.put("overrideVolume", 5);
        values.put("displayName", "Chime");
        Uri uri = app.getContentResolver().insert(AlertUris.getAlertTableUri(), values);
        try (Cursor c = app.getContentResolver().query(AlertUris.getAlertTableUri(), null, "_id=?",
                new String[]{uri.getLastPathSegment()}, null)) {
            c.moveToFirst();
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, row);
            return row;
        }
    }

    private void pref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }
}
