/*
 * Drives the sound, vibration and speech screens that the spam settings rows open. MailAppService
 * is bound so previews go through its TtsService binder, which isSoundPlaying can then check.
 * Before each test, the setup waits for or forces the first-run preferences, sets the paid flag
 * and a version number, grants phone state and wires the service binder into bindService; the
 * @After method clears the paid flag. Each test opens screens from intents popped off the shadow
 * activities and taps rows by id or label. It then checks the alert row alertRow selects, the
 * vibrate table, a recorder's state or the result intent sent back. settle is the common wait
 * after each step, so loaders and delayed change notifications catch up.
 */
package app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import app.alert.TtsService;
import app.alerts.SpamSettingsFragment;
import app.alerts.provider.AlertUris;
import app.backup.ActivityIntents;
import app.backup.AppConstants;
import app.backup.MailApp;
import app.prefs.PrefsProvider;

import com.pelnozo.emailspamfilter.activity.MainActivity;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.ChooseSoundActivity;
import com.pelvofen.mailapplib.activity.ChooseVibrationActivity;
import com.pelvofen.mailapplib.activity.RecordSoundActivity;
import com.pelvofen.mailapplib.activity.RecordVibrationActivity;
import com.pelvofen.mailapplib.activity.TtsActivity;
import com.pelvofen.mailapplib.service.mail.MailAppService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Choosing and recording sounds, vibration patterns and speech settings, reached from
 * the spam settings screen's Sound and Vibration rows, with MailAppService bound for previews.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundVibrationSpeechTest {

    private Application app;
    /**
     * Interface over the registered service binder; playing() asks it whether a sound is playing.
     */
    private TtsService player;
    /**
     * main and spam are set only by openSpamSettings, so tests that skip that method must not use
     * them.
     */
    private MainActivity main;
    private SpamSettingsFragment spam;

    @Before
    public void bindThePlayer() {
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The sound lists and the import copy run in AsyncTasks; run them in line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every sound handed to the player lasts a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A first run's settings (its usage allowance among them): the app writes them once per
        // process, so later tests run its initializer again.
        for (int i = 0; i < 50 && !PrefsProvider.getPreferences(app).contains("setup"); i++) {
            // Waits up to 50 times 20 ms, about one second, for the application's own first-run
            // writes before running the initializer by hand.
            pause(20);
        }
        // The initializer runs only if the key is still missing, so values the app already wrote
        // are not written again.
        if (!PrefsProvider.getPreferences(app).contains("setup")) {
            ((MailApp) app).new PrefsInitializer(app).run();
        }
        // Paid (set by this test alone), on an install of version 217: sound and vibration open.
        AppConstants.FEATURES_UNLOCKED = true;
        // Uses commit rather than apply, so the value is written before any screen reads it.
        PrefsProvider.getPreferences(app).edit().putInt("sherlock_version", 217).commit();
        // The user has answered the sound screen's phone-state request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The screens bind MailAppService for its player.
        MailAppService service = Robolectric.buildService(MailAppService.class).create().get();
        // The service is created by hand, and its onBind binder is registered, so any bindService
        // from the screens gets this same binder.
        IBinder binder = service.onBind(new Intent(app, MailAppService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MailAppService.class), binder);
        // The test and the screens share this one binder, so both see the same player.
        player = TtsService.Stub.asInterface(binder);
    }

    @After
    public void unpaid() {
        // The flag is static, so it is reset after each test to keep it from carrying into later
        // tests in the same process.
        AppConstants.FEATURES_UNLOCKED = false;
    }

    private void openSpamSettings() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Sets main, and spam just below; the row taps and preview checks use both.
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        settle();
        spam = (SpamSettingsFragment) main.getSupportFragmentManager().findFragmentById(com.pelnozo.emailspamfilter.R.id.frg_container);
    }

    /** Lets the loaders' background queries finish and their results arrive. */
    private static void settle() {
        // Ten rounds, each advancing the looper clock by 100 ms and sleeping 20 ms. That adds up
        // to about one second of looper time, enough to pass two of the provider's delayed
        // notices.
        for (int i = 0; i < 10; i++) {
            // The provider tells observers of a change half a second later.
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            pause(20);
        }
        // A last idle runs anything the final round posted.
        ShadowLooper.idleMainLooper();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The position of the list row that has the id or, with id 0, shows the text; -1 if none. */
    private static int find(ListFragment list, int id, String text) {
        ListView lv = list.getListView();
        ListAdapter adapter = lv.getAdapter();
        // Row views are built anew for each position and compared one by one.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, lv);
            TextView label = row.findViewById(R.id.txt);
            // A non-zero id matches on the row's own id. With id 0, the txt label's text must
            // match, and a row without a txt child is skipped rather than failing.
            if (id != 0 ? row.getId() == id : label != null && text.contentEquals(label.getText())) {
                return i;
            }
        }
        return -1;
    }

    private static View row(ListFragment list, int id, String text) {
        int position = find(list, id, text);
        // Fails with the id, or the text when the id is 0, if nothing matched.
        assertTrue("no row " + (id != 0 ? id : text), position >= 0);
        return list.getListView().getAdapter().getView(position, null, list.getListView());
    }

    private static void tap(ListFragment list, int id, String text) {
        int position = find(list, id, text);
        ListView lv = list.getListView();
        // The position from find is used both to build the row and to fetch the item id for the
        // click.
        lv.performItemClick(row(list, id, text), position, lv.getAdapter().getItemId(position));
        settle();
    }

    private static void longPress(ListFragment list, String text) {
        int position = find(list, 0, text);
        // Passes the position as the id as well, unlike tap, which passes the adapter's item id.
        list.getListView().getOnItemLongClickListener().onItemLongClick(list.getListView(), row(list, 0, text), position, position);
    }

    /** Runs an item of the multi-select action bar the list started. */
    private static void actionItem(Fragment list, int itemId) throws Exception {
        // Read from the fragment's own runtime class, so the private actionMode must be declared
        // there.
        java.lang.reflect.Field field = list.getClass().getDeclaredField("actionMode");
        field.setAccessible(true);
        // performIdentifierAction returns false if the menu holds no such item, which fails the
        // assert.
        assertTrue(((ActionMode) field.get(list)).getMenu().performIdentifierAction(itemId, 0));
        settle();
    }

    private static String preview(View row) {
        return ((TextView) row.findViewById(R.id.txt_preview)).getText().toString();
    }

    private Cursor alertRow() {
        // Selects the first alert row with type=1 and messageType=0, the row these tests read back
        // after each choice. The returned cursor stays open for the caller.
        Cursor c = app.getContentResolver().query(AlertUris.getAlertTableUri(), null, "type=1 AND messageType=0", null, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    private static String text(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static int number(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    private void setAlertColumns(ContentValues values) {
        // Updates that one row by its _id and expects exactly one row changed. It then settles so
        // the change reaches the open screens.
        assertEquals(1, app.getContentResolver().update(AlertUris.getAlertTableUri(), values, "_id=?",
                new String[]{text(alertRow(), "_id")}));
        settle();
    }

    private static <T extends FragmentActivity> T open(Class<T> type, Intent started) {
        assertNotNull(started);
        // Checks that the intent targets the expected class before building it, so a wrong tap
        // fails here.
        assertEquals(type.getName(), started.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, started).setup().get();
        settle();
        return activity;
    }

    private ChooseSoundActivity openSoundPicker() {
        tap(spam, R.id.sound, null);
        // Taps the Sound row and opens whatever main started; openSpamSettings must have run
        // first.
        return open(ChooseSoundActivity.class, shadowOf(main).getNextStartedActivity());
    }

    private static ListFragment sounds(ChooseSoundActivity activity) {
        return (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("chooseSoundFragment");
    }

    private static ListFragment vibrations(ChooseVibrationActivity activity) {
        return (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("chooseVibrationFragment");
    }

    private boolean playing() {
        try {
            return player.isSoundPlaying();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Writes 64 zero bytes so the file exists and is not empty. The player's length comes from the
     * media info provider set before each test, not from these bytes.
     */
    private static File file(File dir, String name) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[64]);
        }
        return f;
    }

    @Test
    public void aSoundPickedFromTheSoundRowIsPlayedSavedAndShownAndTheSpeechTextStays() throws Exception {
        openSpamSettings();
        // Created in the user sounds folder before the picker opens, so the picker lists it by
        // name.
        File bell = file(new File(ActivityIntents.StorageHelper.userSoundsDir(app)), "Bell.wav");
        ContentValues speech = new ContentValues();
        speech.put("ttsBefore", "New mail");
        speech.put("ttsReadSender", 0);
        speech.put("ttsReadBody", 1);
        speech.put("ttsPreBody", "It says");
        speech.put("ttsBodyN", 256);
        // The speech columns are set first, so the later checks can show that picking a sound
        // leaves them as they were.
        setAlertColumns(speech);

        ListFragment list = sounds(openSoundPicker());
        // The built-in entries must be listed alongside user files.
        assertTrue(find(list, 0, "Silent") >= 0 && find(list, 0, "Text to speech") >= 0);
        tap(list, 0, "Bell.wav");
        // The tap is expected to start a preview through the bound player.
        assertTrue(playing());

        Cursor row = alertRow();
        assertEquals("Bell.wav", text(row, "displayName"));
        assertEquals(bell.getAbsolutePath(), text(row, "soundFile"));
        // A picked user file is expected to store soundType 16, with its path and its shown name.
        assertEquals(16, number(row, "soundType"));
        // The speech columns the sound screen writes back are the row's own.
        assertEquals("New mail", text(row, "ttsBefore"));
        assertEquals(0, number(row, "ttsReadSender"));
        assertEquals(1, number(row, "ttsReadBody"));
        assertEquals("It says", text(row, "ttsPreBody"));
        assertEquals(256, number(row, "ttsBodyN"));
        // The spam screen's Sound row must now preview the file's name.
        assertEquals("Bell.wav", preview(row(spam, R.id.sound, null)));
    }

    @Test
    public void thePickedSoundGoesBackWithTheCallersOverrideSettings() {
        // As the battery alert editor opens it: a new alert (no id), override silent at volume 5.
        Bundle extras = new Bundle();
        extras.putString("id", "");
        extras.putInt("alert_type", 2);
        extras.putString("name", "Chime");
        extras.putInt("type", 8);
        extras.putBoolean("override_silent", true);
        extras.putInt("override_volume", 5);
        extras.putBoolean("offer_override_silent", true);
        extras.putString("vibrate_id", "3");
        extras.putInt("vibrate_on_sound", 1);
        // Started directly with extras rather than through a row, so no settings screen is needed.
        ChooseSoundActivity activity = open(ChooseSoundActivity.class,
                new Intent(app, ChooseSoundActivity.class).putExtras(extras));
        tap(sounds(activity), 0, "Silent");
        // The back press sends the result checked below.
        activity.onBackPressed();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Silent comes back with type 2 in place of the 8 passed in, while the override and
        // vibration extras return exactly as given.
        assertEquals(2, result.getIntExtra("type", -1));
        assertEquals("Silent", result.getStringExtra("name"));
        assertTrue(result.getBooleanExtra("override_silent", false));
        assertEquals(5, result.getIntExtra("override_volume", 0));
        assertEquals("3", result.getStringExtra("vibrate_id"));
        assertEquals(1, result.getIntExtra("vibrate_on_sound", 0));
    }

    @Test
    public void anImportedSoundIsACopyAndDeletingItLeavesTheOriginal() throws Exception {
        openSpamSettings();
        // Write permission is granted so the import can copy into the user sounds folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The source sits in the cache folder, outside the sounds folder, so the copy and the
        // original are separate files.
        File original = file(app.getCacheDir(), "Ring_tone.mp3");
        ChooseSoundActivity activity = openSoundPicker();
        ListFragment list = sounds(activity);
        tap(list, 0, "Add my own");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // Feeds the chooser's answer back as a file URI; settle then lets the copy task and the
        // list reload run.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(original)));
        settle();

        File copy = new File(ActivityIntents.StorageHelper.userSoundsDir(app), "Ring_tone.mp3");
        assertTrue(copy.exists());
        // The list is expected to show the imported file as Ring tone, without the extension and
        // with a space for the underscore.
        tap(list, 0, "Ring tone");
        assertEquals(copy.getAbsolutePath(), text(alertRow(), "soundFile"));

        // Choosing Silent first means the sound about to be deleted is no longer the alert's
        // choice.
        tap(list, 0, "Silent");
        longPress(list, "Ring tone");
        actionItem(list, R.id.menu_delete);
        assertFalse(copy.exists());
        // Only the copy goes; the original in the cache folder remains.
        assertTrue(original.exists());
        assertEquals(-1, find(list, 0, "Ring tone"));
    }

    @Test
    public void aRecordedSoundIsSavedUnderItsNameAndChosen() throws Exception {
        openSpamSettings();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChooseSoundActivity chooser = openSoundPicker();
        tap(sounds(chooser), 0, "Record my own");
        Intent started = shadowOf(chooser).getNextStartedActivity();
        RecordSoundActivity recorder = open(RecordSoundActivity.class, started);

        // The first click starts recording, the second stops it, and play then previews through
        // the bound player.
        recorder.findViewById(R.id.img_record).performClick();
        recorder.findViewById(R.id.img_record).performClick();
        recorder.findViewById(R.id.img_play).performClick();
        assertTrue(playing());
        ((EditText) recorder.findViewById(R.id.edt_recording_name)).setText("Doorbell");
        // clickMenuItem returns false if no handler took the item.
        assertTrue(shadowOf(recorder).clickMenuItem(R.id.menu_save));

        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        Intent result = shadowOf(recorder).getResultIntent();
        // Expected under the typed name, with no extension added.
        File saved = new File(ActivityIntents.StorageHelper.userSoundsDir(app), "Doorbell");
        assertEquals("Doorbell", result.getStringExtra("display_name"));
        assertEquals(saved.getAbsolutePath(), result.getStringExtra("path"));
        assertTrue(saved.exists());

        // Passes the recorder's result back to the chooser by hand, which then lists the new
        // sound.
        shadowOf(chooser).receiveResult(started, Activity.RESULT_OK, result);
        settle();
        tap(sounds(chooser), 0, "Doorbell");
        assertEquals("Doorbell", text(alertRow(), "displayName"));
        assertEquals(saved.getAbsolutePath(), text(alertRow(), "soundFile"));
    }

    @Test
    public void aRecordingStillRunningEndsWhenSavedAndWhenTheScreenCloses() throws Exception {
        // This test opens the recorder directly, without the settings screen.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent started = new Intent(app, RecordSoundActivity.class);

        RecordSoundActivity saving = open(RecordSoundActivity.class, started);
        saving.findViewById(R.id.img_record).performClick();
        // Read from the activity's private field once recording has started, so the recorder
        // instance exists.
        MediaRecorder recorder = recorderOf(saving);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        ((EditText) saving.findViewById(R.id.edt_recording_name)).setText("Doorbell");
        assertTrue(shadowOf(saving).clickMenuItem(R.id.menu_save));
        // Saving while still recording must leave the recorder released.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());

        // A second activity from the same intent; pause, stop and destroy take it through closing
        // while it is still recording.
        ActivityController<RecordSoundActivity> closing = Robolectric.buildActivity(RecordSoundActivity.class, started).setup();
        closing.get().findViewById(R.id.img_record).performClick();
        recorder = recorderOf(closing.get());
        closing.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    private static MediaRecorder recorderOf(RecordSoundActivity activity) throws Exception {
        Field field = RecordSoundActivity.class.getDeclaredField("recorder");
        field.setAccessible(true);
        return (MediaRecorder) field.get(activity);
    }

    @Test
    public void aVibrationPickedFromTheVibrationRowIsPlayedSavedAndShown() {
        openSpamSettings();
        // Tapping the Vibrate row starts the vibration chooser on main.
        tap(spam, R.id.vibrate, null);
        ChooseVibrationActivity activity = open(ChooseVibrationActivity.class, shadowOf(main).getNextStartedActivity());
        ListFragment list = vibrations(activity);
        // All twelve built-in patterns must be listed.
        for (String seeded : new String[]{"Very Short", "Short", "Medium", "Long", "Very Long", "Short Short",
                "Medium Medium", "Long Long", "Very Long Very Long", "Short Medium", "Short Medium Long",
                "Short Medium Long Very Long"}) {
            assertTrue(seeded, find(list, 0, seeded) >= 0);
        }
        tap(list, 0, "Long Long");
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // Long Long is expected to play as a 0 ms delay, 1000 ms on, 500 ms off and 1000 ms on; an
        // Android vibration pattern starts with the delay before the first pulse.
        assertArrayEquals(new long[]{0, 1000, 500, 1000}, shadowOf(vibrator).getPattern());

        Cursor row = alertRow();
        // Choosing a vibration sets vibrateOnSound to 1 and points vibrateId at the chosen
        // pattern's row.
        assertEquals(1, number(row, "vibrateOnSound"));
        try (Cursor pattern = app.getContentResolver().query(AlertUris.getVibrateTableUri(), new String[]{"name"},
                "_id=?", new String[]{text(row, "vibrateId")}, null)) {
            assertTrue(pattern.moveToFirst());
            assertEquals("Long Long", pattern.getString(0));
        }
        // Back returns to the settings screen; after settle, its Vibrate row shows the new name.
        activity.onBackPressed();
        settle();
        assertEquals("Long Long", preview(row(spam, R.id.vibrate, null)));
    }

    private static void press(View button, long millis) {
        // Sends a down event, waits in real time, then sends an up event; both events carry event
        // time 0.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        pause(millis);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void aRecordedVibrationIsSavedAndEditedInPlace() throws Exception {
        openSpamSettings();
        tap(spam, R.id.vibrate, null);
        ChooseVibrationActivity chooser = open(ChooseVibrationActivity.class, shadowOf(main).getNextStartedActivity());
        ListFragment list = vibrations(chooser);
        tap(list, R.id.record_my_own, null);
        RecordVibrationActivity recorder = open(RecordVibrationActivity.class, shadowOf(chooser).getNextStartedActivity());

        // Two presses: a vibration and a pause, in seconds.
        press(recorder.findViewById(R.id.img_record), 300);
        press(recorder.findViewById(R.id.img_record), 200);
        EditText pattern = recorder.findViewById(R.id.edt_vibration_pattern);
        assertTrue(pattern.getText().toString(), pattern.getText().toString().matches("\\d+\\.\\d+, \\d+\\.\\d+"));
        // Replaced with fixed values so playback can be checked exactly: 0.5 and 0.25 seconds
        // become 500 and 250 ms after a leading 0 delay.
        pattern.setText("0.5, 0.25");
        recorder.findViewById(R.id.img_play).performClick();
        assertArrayEquals(new long[]{0, 500, 250}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
        ((EditText) recorder.findViewById(R.id.edt_recording_name)).setText("Knock");
        assertTrue(shadowOf(recorder).clickMenuItem(R.id.menu_save));
        // Saving finishes the recorder, and settle lets the chooser's list reload so Knock can be
        // found.
        assertTrue(recorder.isFinishing());
        settle();

        // Edited from the list, the pattern shows as recorded and saves back unchanged, in place.
        longPress(list, "Knock");
        // Edit on the selected row opens the recorder again with that pattern.
        actionItem(list, R.id.menu_edit);
        RecordVibrationActivity editor = open(RecordVibrationActivity.class, shadowOf(chooser).getNextStartedActivity());
        // The stored 500 and 250 ms show again as seconds.
        assertEquals("0.5, 0.25", ((EditText) editor.findViewById(R.id.edt_vibration_pattern)).getText().toString());
        assertTrue(shadowOf(editor).clickMenuItem(R.id.menu_save));
        try (Cursor custom = app.getContentResolver().query(AlertUris.getVibrateTableUri(), new String[]{"name", "pattern"},
                "user_created=1", null, null)) {
            // One user-created row after two saves shows the edit updated the row in place rather
            // than adding one; the pattern is stored as 0,500,250.
            assertEquals(1, custom.getCount());
            assertTrue(custom.moveToFirst());
            assertEquals("Knock", custom.getString(0));
            assertEquals("0,500,250", custom.getString(1));
        }
    }

    @Test
    public void eachSpeechSettingIsSavedAndTheRestOfTheRowStays() {
        openSpamSettings();
        ContentValues speech = new ContentValues();
        // Seeds speed, pauses, pitch and lead-in text, so the checks below show that changing
        // pitch leaves the others unchanged.
        speech.put("ttsSpeed", 2);
        speech.put("ttsPauses", 1);
        speech.put("ttsPitch", -1);
        speech.put("ttsBefore", "New mail");
        setAlertColumns(speech);
        ChooseSoundActivity chooser = openSoundPicker();
        tap(sounds(chooser), 0, "Configure text to speech");
        TtsActivity activity = open(TtsActivity.class, shadowOf(chooser).getNextStartedActivity());

        View speed = activity.findViewById(R.id.speed);
        // The stored speed 2 must show the very fast label.
        assertEquals(activity.getString(R.string.speed_very_fast), preview(speed));
        activity.findViewById(R.id.pitch).performClick();
        settle();
        // Clicking the pitch row is expected to show a dialog fragment tagged tag_pitch.
        DialogFragment pitch = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_pitch");
        pitch.requireView().findViewById(R.id.btn_high).performClick();
        settle();
        assertEquals(activity.getString(R.string.pitch_high), preview(activity.findViewById(R.id.pitch)));

        Cursor row = alertRow();
        // High pitch is expected to store 1 in place of the seeded -1.
        assertEquals(1, number(row, "ttsPitch"));
        assertEquals(2, number(row, "ttsSpeed"));
        assertEquals(1, number(row, "ttsPauses"));
        assertEquals("New mail", text(row, "ttsBefore"));

        // The sample is spoken through the bound player.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_preview));
        settle();
        // The preview created a TextToSpeech engine; its init callback is fired by hand so that
        // speaking can go ahead.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        String spoken = engine.getLastSpokenText();
        // The spoken text must begin with the stored lead-in text.
        assertTrue(spoken, spoken.startsWith("New mail"));
    }
}
