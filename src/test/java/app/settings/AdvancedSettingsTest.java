/*
 * Robolectric tests drive the advanced settings screen and the environment service. The first test
 * taps each row, answers the interval and audio-stream dialogs, and checks the stored preferences
 * or the Wi-Fi settings launch. It then destroys the activity and builds a new one, and checks
 * that each row's preview and checkbox are read back from the same preferences. The second test
 * counts AlarmManager alarms across two service lifecycles, then turns the service off from the
 * screen and delivers the resulting shutdown intent by hand. Rows are located by view id through
 * `find`, which other test classes in the package also call.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import app.backup.AppConstants;
import app.prefs.PrefsProvider;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.AdvancedActivity;
import com.pelvofen.mailapplib.service.mail.MailAppEnvService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import java.util.concurrent.TimeUnit;

/** AdvancedActivity (SettingsFragment2): each row writes its preference and shows it again on reopening. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest {

    /**
     * Runs before each test on the shared application, so every activity built in either test
     * starts with the flag already set.
     */
    @Before
    public void behindTheLicenceGate() {
        // The licence gate exempts a debug build; only test code marks the build as one.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /**
     * Looks the fragment up by its tag, so it only works after `setup()` has attached it; an
     * unknown tag yields null and the first use of the result fails.
     */
    private static ListFragment fragmentOf(AdvancedActivity activity) {
        return (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("AdvancedFragment");
    }

    /**
     * Only rows that inflate a `txt_preview` view can be read this way; any other row throws when
     * its text is read.
     */
    private static String preview(View row) {
        return ((TextView) row.findViewById(R.id.txt_preview)).getText().toString();
    }

    @Test
    public void rowsWriteTheirPreferencesAndShowThemAfterReopening() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PrefsProvider.getPreferences(app);
        // `setup()` runs create, start and resume, so the fragment and its list exist before the
        // first tap.
        ActivityController<AdvancedActivity> controller = Robolectric.buildActivity(AdvancedActivity.class).setup();
        AdvancedActivity activity = controller.get();
        ListFragment advanced = fragmentOf(activity);

        View env = SettingsRowsTest.tap(advanced, R.id.enable_environment_service);
        // The default `true` means a missing key would fail the check, so the assertion proves the
        // tap stored `false`.
        assertFalse(prefs.getBoolean("enable_environment_service", true));
        assertFalse(((CompoundButton) env.findViewById(R.id.chk)).isChecked());
        // This row is tapped once here and once more on the reopened screen; only the value after
        // the second tap is checked.
        SettingsRowsTest.tap(advanced, R.id.alert_during_phone_call);

        // Idle retry: the interval picker's first row is one minute.
        SettingsRowsTest.tap(advanced, R.id.idle_check_interval);
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("idle_retry_dialog");
        ListView intervals = picker.getView().findViewById(R.id.lst);
        // `getView` builds a fresh row for position 0; that row, position 0 and id 0 are passed as
        // if the user had clicked it.
        intervals.performItemClick(intervals.getAdapter().getView(0, null, intervals), 0, 0);
        // Drains the main looper so the click's posted work, including the preference write,
        // finishes before the value is read.
        ShadowLooper.idleMainLooper();
        // 60000 ms is the one-minute first row; the default 0 cannot pass, so a value must have
        // been stored.
        assertEquals(60000, prefs.getInt("idle_retry", 0));

        SettingsRowsTest.tap(advanced, R.id.audio_stream);
        // This dialog is tagged with a class-name string, unlike the short tag used for the
        // interval picker.
        DialogFragment streams = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("app.dialog.AudioStreamDialog");
        streams.getView().findViewById(R.id.btn_music).performClick();
        ShadowLooper.idleMainLooper();
        // `STREAM_MUSIC` differs from the default 0 passed here, so the check fails unless the
        // button's choice was stored.
        assertEquals(AudioManager.STREAM_MUSIC, prefs.getInt("audio_stream", 0));

        SettingsRowsTest.tap(advanced, R.id.wifi_sleep_policy);
        // No preference is checked for this row; the test only checks that the next recorded start
        // is the system Wi-Fi settings action.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getAction());

        // Reopened, the screen shows what was chosen.
        controller.pause().stop().destroy();
        AdvancedActivity again = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
        ListFragment reopened = fragmentOf(again);
        SettingsRowsTest.tap(reopened, R.id.alert_during_phone_call);
        assertFalse(prefs.getBoolean("alert_during_phone_call", true));
        View retry = find(reopened, R.id.idle_check_interval);
        // The preview renders the stored 60000 ms as one minute.
        assertEquals("1 min", preview(retry));
        // Compared against the string resource rather than a literal, so the check holds in any
        // locale the resources provide.
        assertEquals(again.getString(R.string.music), preview(find(reopened, R.id.audio_stream)));
        assertFalse(((CompoundButton) find(reopened, R.id.enable_environment_service).findViewById(R.id.chk)).isChecked());
    }

    @Test
    public void theEnvironmentServiceKeepsOneHeartbeatAndDropsItWhenTurnedOff() {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow records every alarm set through this AlarmManager, which lets the test count
        // heartbeats.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // created again, as after a restart: still one heartbeat
        Robolectric.buildService(MailAppEnvService.class).create().destroy();
        // Advances the main looper's clock one minute and runs whatever work falls due in that
        // time.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        ServiceController<MailAppEnvService> env = Robolectric.buildService(MailAppEnvService.class).create();
        // Exactly one alarm after two creations means the second create does not add a duplicate
        // heartbeat.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // turned off in the settings: the service leaves the foreground for good and its heartbeat goes
        AdvancedActivity activity = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
        // Clears the services started while the activity was set up, so the next lookup returns
        // the one started by the tap.
        shadowOf(app).clearStartedServices();
        SettingsRowsTest.tap(fragmentOf(activity), R.id.enable_environment_service);
        ShadowLooper.idleMainLooper();
        Intent shutdown = shadowOf(app).getNextStartedService();
        assertEquals(AppConstants.ACTION_SHUTDOWN_ENV, shutdown.getAction());
        // Robolectric does not run started services itself, so the shutdown intent is handed to
        // the live controller as start id 1.
        env.withIntent(shutdown).startCommand(0, 1);
        assertTrue(shadowOf(env.get()).isForegroundStopped());
        env.destroy();
        // Zero alarms after destroy shows the heartbeat alarm was cancelled and not just left to
        // expire.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    /**
     * Builds every adapter row afresh with a null convert view and returns the first whose id
     * matches, so the view is detached and not the one on screen. A missing row fails with an
     * AssertionError naming the id, rather than a null pointer later on.
     */
    static View find(ListFragment fragment, int rowId) {
        ListView list = fragment.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.getId() == rowId) return row;
        }
        throw new AssertionError("no row " + rowId);
    }
}
