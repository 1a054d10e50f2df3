/*
 * Raises battery alerts stored in a content provider table when the battery level drops to an
 * alert's trigger level. startMonitoring reads the current level into triggerLevel from the sticky
 * battery intent and registers a receiver. checkAlerts then runs one check unless another is
 * already underway. Each check re-arms alerts set below the present level, queries the active ones
 * in ascending trigger order, and notifies for the first one reached through tray, popup,
 * accessory and sound channels. It then disarms the active alerts at or above the level, and the
 * callback hears of the end of every check.
 */
package app.alert;

import kotlin.jvm.internal.DefaultConstructorMarker;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import app.alerts.provider.AlertUris;
import app.alerts.provider.AlertUris.ValueParser;
import app.backup.ActivityIntents;
import app.battery.BatteryStatusReader;
import app.prefs.PrefsProvider;
import notifications.AlertSender;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

public final class BatteryAlertMonitor {

    public static final Companion Companion = new Companion(null);
    private static final String TAG;
    private static final String[] projection;
    private final SharedPreferences preferences;
    private final ContentResolver contentResolver;
    /**
     * Reused by the arm and disarm updates; each clears it first so only the "active" column is
     * written.
     */
    private final ContentValues values;
    private final AlertSoundManager notifier;
    private final BatteryCallback listener;
    /**
     * Volatile so that checkAlerts on another thread sees a check in progress; runCheck sets it
     * and its finally block clears it.
     */
    private volatile boolean checking;
    /**
     * Holds the current battery level, not a single alert's threshold; it comes from
     * startMonitoring or setTriggerLevel and is compared against each row's triggerLevel column.
     */
    private int triggerLevel;
    private Intent batteryIntent;
    private MailAppServiceStarter receiver;

    /**
     * Keeps the default preferences, the content resolver and the shared sound manager for the
     * life of the monitor; no monitoring starts until startMonitoring is called.
     */
    public BatteryAlertMonitor(Context context, BatteryCallback batteryListener) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(batteryListener, "batteryListener");

        SharedPreferences defaultPrefs = PrefsProvider.getDefaultPrefs(context);
        Intrinsics.checkNotNullExpressionValue(defaultPrefs, "getDefaultSharedPreferences(context)");
        preferences = defaultPrefs;
        ContentResolver contentResolver = context.getContentResolver();
        Intrinsics.checkNotNullExpressionValue(contentResolver, "context.contentResolver");
        this.contentResolver = contentResolver;
        this.values = new ContentValues();
        this.notifier = AlertSoundManager.Companion.getInstance(context);
        this.listener = batteryListener;
    }

    // Disarms active alerts whose trigger level is at or above the current battery level.
    private final void deactivateTriggeredAlerts() {
        values.clear();
        values.put("active", 0);
        // Runs only after notifyAlerts reports a reached alert, so the alert stays quiet until the
        // level rises again. With level 15 and an alert at 20, the row is set inactive; once the
        // level is 25, activateAlerts re-arms it because 20 < 25.
        contentResolver.update(AlertUris.INSTANCE.getBatteryAlertTableUri(), values, "triggerLevel>=? AND active=1", new String[]{String.valueOf(triggerLevel)});
    }

    /**
     * Gates the check on the global switch and do-not-disturb, then re-arms, queries, notifies and
     * disarms in that order.
     */
    private final void runCheck(Context context) {
        Cursor query = null;

        try {
            checking = true;
            if (!preferences.getBoolean("alerts_enabled", true)) {
                Log.i(TAG, "stopping check -- alerts not enabled");
                return;
            }
            if (ActivityIntents.Companion.isDoNotDisturb(preferences)) {
                Log.i(TAG, "stopping check -- do not disturb set");
                checking = false;
                return;
            }
            // Re-arming runs before the query so the active flags match the current level.
            activateAlerts();
            query = queryActiveAlerts();
            // A null cursor or an empty result ends the check with nothing sent.
            if (query != null && query.getCount() > 0) {
                if (notifyAlerts(context, query)) {
                    deactivateTriggeredAlerts();
                }
            }
        } finally {
            if (query != null) {
                query.close();
            }
            checking = false;
            listener.onChecked();

        }
    }

    // Re-arms alerts whose trigger level is below the current battery level.
    private final void activateAlerts() {
        values.clear();
        values.put("active", 1);
        AlertUris.initUris();

        try {
            // With level 40, an inactive alert at 30 matches (30 < 40) and becomes active; an
            // alert at 50 stays as it is.
            int numUpdated = contentResolver.update(AlertUris.INSTANCE.getBatteryAlertTableUri(), values, "triggerLevel<? AND active!=1", new String[]{String.valueOf(triggerLevel)});
            Log.i(TAG, "Num battery alerts updated to active: " + numUpdated);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private final Cursor queryActiveAlerts() {
        // The ascending sort lets hasReachedLevel stop at the lowest trigger level that the
        // battery has fallen to; a null projection returns every column.
        return contentResolver.query(AlertUris.INSTANCE.getBatteryAlertTableUri(), BatteryAlertMonitor.projection, "active=1", null, "triggerLevel ASC");
    }

    /**
     * Walks the rows from the start and stops on the first whose trigger level is at or above the
     * battery level, leaving the cursor on it. With level 15 and rows 10, 20 and 30, row 10 is
     * skipped (15 > 10) and the walk stops on row 20.
     */
    private final boolean hasReachedLevel(Cursor cursor) {
        // Rewinds so that a cursor moved by earlier reads is scanned from its first row.
        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {
            int dbTriggerLevel = cursor.getInt(cursor.getColumnIndex("triggerLevel"));
            if (triggerLevel > dbTriggerLevel) {
                continue;
            }
            return true;
        }
        return false;
    }

    private final void showTickerNotification(Context context, int tL) {
        // The appended "%%" becomes one literal "%" after formatting, so the ticker text ends with
        // a percent sign that alertText in notifyAlerts lacks.
        String format = context.getString(R.string.battery_notification_ticker_text) + "%%";
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        String tickerMessage = String.format(format, Arrays.copyOf(new Object[]{tL}, 1));
        Intrinsics.checkNotNullExpressionValue(tickerMessage, "format(format, *args)");
        String string = context.getString(R.string.battery_notification_title);
        Intrinsics.checkNotNullExpressionValue(string, "context.getString(R.stri\u2026ttery_notification_title)");
        ActivityIntents.Companion.showNotification(context, 32, tickerMessage, string, tickerMessage);
    }

    /**
     * Returns true whenever some active alert has been reached, even if nothing is shown, so
     * runCheck disarms the alerts either way.
     */
    private final boolean notifyAlerts(Context context, Cursor cursor) {
        if (hasReachedLevel(cursor)) {
            // Every column read below comes from the row on which hasReachedLevel left the cursor.
            int dbEnabled = cursor.getInt(cursor.getColumnIndex("enabled"));

            if (preferences.getBoolean("alerts_enabled", true) && dbEnabled == 1) {
                ActivityIntents.Companion companion = ActivityIntents.Companion;
                companion.dismissOldNotifications(context);
                int TL = cursor.getInt(cursor.getColumnIndex("triggerLevel"));
                boolean trueinit = cursor.getInt(cursor.getColumnIndex("overrideNotifications")) == 1;

                // When set, the tray, popup and sound are skipped, but accessory alerts are still
                // sent.
                boolean masterSwitch = preferences.getBoolean("master_switch", false);

                if (companion.shouldShowSystemTray(context, trueinit, cursor.getInt(cursor.getColumnIndex("showSystemTray")) == 1)) {
                    if (!masterSwitch) {
                        showTickerNotification(context, TL);
                    }
                }

                String format = context.getString(R.string.battery_notification_ticker_text);
                Intrinsics.checkNotNullExpressionValue(format, "context.getString(R.stri\u2026notification_ticker_text)");
                StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
                String alertText = String.format(format, Arrays.copyOf(new Object[]{TL}, 1));
                Intrinsics.checkNotNullExpressionValue(alertText, "format(format, *args)");

                if (companion.shouldShowPopup(context, trueinit, cursor.getInt(cursor.getColumnIndex("showPopup")) == 1)) {
                    if (!masterSwitch) {
                        companion.showPopupAlert(context, -1, context.getString(R.string.battery_notification_title), "", alertText, "", 0, "", 2);
                    }
                }

                if (companion.shouldShowAccessory(context, trueinit, cursor.getInt(cursor.getColumnIndex("showAccessory")) == 1)) {
                    AlertSender alertSender = AlertSender.INSTANCE;
                    alertSender.sendPebbleAlert(context, context.getString(R.string.battery_notification_title), alertText);
                    alertSender.sendSonyAlert(context, context.getString(R.string.battery_notification_title), alertText);
                    alertSender.sendLiveViewAlert(context, context.getString(R.string.battery_notification_title), alertText);
                    // Vibration settings for the watch alert default to 500, 500 and 3 when the
                    // preferences hold none.
                    int vibrateLength = preferences.getInt("vibrate", 500);
                    int pauseLength = preferences.getInt("pause", 500);
                    int vibrateCycles = preferences.getInt("cycles", 3);
                    alertSender.sendMetaWatchAlert(context, context.getString(R.string.battery_notification_title), alertText, vibrateLength, pauseLength, vibrateCycles);
                    alertSender.sendMotoActvAlert(context, context.getString(R.string.battery_notification_title), alertText);
                    alertSender.sendToqAlert(context, "-1", context.getString(R.string.battery_notification_title), "", alertText);
                }
                ContentValues cpr = new ContentValues();
                // Copies the whole alert row so the sound manager gets all of its settings.
                DatabaseUtils.cursorRowToContentValues(cursor, cpr);

                if (!masterSwitch) {
                    String vibrateId = cursor.getString(cursor.getColumnIndex("vibrateId"));
                    // Fails here if the row's vibrateId is null, before any sound is played.
                    Intrinsics.checkNotNullExpressionValue(vibrateId, "vibrateId");
                    ContentValues vValues = ValueParser.INSTANCE.getAlertValues(context, vibrateId);
                    notifier.playBatteryAlert(cpr, vValues, alertText);
                }
            } else {
                Log.i(TAG, "ALERTS_ENABLED: false");
            }
            return true;
        }
        return false;
    }

    /**
     * Skips the call while another check is running; otherwise the check runs on the caller's
     * thread.
     */
    public final void checkAlerts(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (checking) {
            return;
        }
        runCheck(context);
    }

    /**
     * Unregisters the receiver that startMonitoring stored, so it relies on that method having run
     * first.
     */
    public final void stopMonitoring(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        context.unregisterReceiver(this.receiver);
    }

    public final boolean isChecking() {
        return checking;
    }

    /**
     * Sets triggerLevel from the last battery broadcast, then registers a new receiver for later
     * battery changes.
     */
    public final void startMonitoring(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // With a null receiver, registerReceiver registers nothing and only returns the last
        // sticky battery intent.
        Intent stickyIntent = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        batteryIntent = stickyIntent;
        int batLevel = BatteryStatusReader.INSTANCE.readLevel(stickyIntent);

        triggerLevel = batLevel;
        IntentFilter intentFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        MailAppServiceStarter mailAppServiceStarter = new MailAppServiceStarter();
        receiver = mailAppServiceStarter;
        context.registerReceiver(mailAppServiceStarter, intentFilter);
    }

    /**
     * Replaces the level that the next check compares with the alerts' trigger levels.
     */
    public final void setTriggerLevel(int i) {
        triggerLevel = i;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

    }

    /**
     * Called once at the end of every runCheck, whether the check returned early, sent alerts or
     * failed.
     */
    public interface BatteryCallback {
        void onChecked();

    }

    static {
        String name = SharedPreferences.OnSharedPreferenceChangeListener.class.getName();
        TAG = name;
        // With a null projection, queryActiveAlerts gets every column of the alert table.
        projection = null;
    }
}
