/*
 * Tracks cellular and wifi traffic totals in the default preferences and raises data alerts stored
 * in a content provider when cellular use passes a megabyte amount or a share of the plan limit.
 * updateTrafficAsync starts a thread that runs updateTrafficStats. That method first lets
 * checkPlanReset clear the totals once per plan period, then adds the traffic counted since the
 * stored counter bases, stores the current counters as the new bases, and scans the untriggered
 * alerts with the new cellular total. A fired alert is marked triggered so it fires only once per
 * period; resetUsage clears that mark on every alert. The scanning and resetting flags keep one
 * background run of each kind at a time, and the synchronized methods share the INSTANCE lock.
 */
package app.alert;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.TrafficStats;
import android.util.Log;

import app.alerts.provider.AlertUris;
import app.alerts.provider.AlertUris.ValueParser;
import app.backup.ActivityIntents;
import logging.Logger;
import app.prefs.PrefsProvider;
import notifications.AlertSender;

import com.pelvofen.mailapplib.R;

import java.util.Arrays;
import java.util.Calendar;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

public final class DataUsageMonitor {

    public static final DataUsageMonitor INSTANCE = new DataUsageMonitor();
    private static final String TAG = DataUsageMonitor.class.getName();
    /**
     * Set by updateTrafficAsync before its thread starts and cleared in updateTrafficTask's
     * finally block.
     */
    private static volatile boolean scanning;
    /**
     * Set by resetUsageAsync and cleared in runResetUsage's finally block.
     */
    private static volatile boolean resetting;

    private DataUsageMonitor() {
    }

    /**
     * Checks each untriggered alert row against usedBytes, the cellular total; a row that fires is
     * notified and marked triggered so later scans skip it.
     */
    private final void scanDataAlerts(Context context, long usedBytes) {
        ContentValues updateValues;

        SharedPreferences defaultPrefs = PrefsProvider.getDefaultPrefs(context);
        ContentResolver contentResolver = context.getContentResolver();
        AlertSoundManager notifier = AlertSoundManager.Companion.getInstance(context);

        try {
            Cursor cursor = contentResolver.query(AlertUris.INSTANCE.getDataAlertTableUri(), null, "triggered=0", null, null);

            try {
                while (cursor != null && cursor.moveToNext()) {
                    String alertId = cursor.getString(cursor.getColumnIndex("_id"));
                    int alertType = cursor.getInt(cursor.getColumnIndex("triggerType"));
                    int triggerLevel = cursor.getInt(cursor.getColumnIndex("triggerLevel"));
                    int enabled = cursor.getInt(cursor.getColumnIndex("enabled"));

                    // Disabled rows, and rows whose threshold is not yet reached, are left
                    // untriggered for later scans.
                    if (enabled == 1 && INSTANCE.shouldAlert(context, alertType, triggerLevel, usedBytes)) {
                        // With the global switch off, the row is not marked triggered, so it can
                        // still fire after the switch is turned back on.
                        if (defaultPrefs.getBoolean("alerts_enabled", true)) {
                            ActivityIntents.Companion companion = ActivityIntents.Companion;
                            companion.dismissOldNotifications(context);
                            // When set, the tray, popup and sound are skipped, but accessory
                            // alerts are still sent.
                            boolean masterSwitch = defaultPrefs.getBoolean("master_switch", false);
                            boolean overrideNotifications = cursor.getInt(cursor
                                    .getColumnIndex("overrideNotifications")) == 1;
                            boolean showSystemTray = cursor.getInt(cursor.getColumnIndex("showSystemTray")) == 1;
                            if (companion.shouldShowSystemTray(context, overrideNotifications, showSystemTray)) {
                                if (!masterSwitch) {
                                    INSTANCE.showUsageNotification(context, alertType, triggerLevel);
                                }
                            }

                            String alertText = buildAlertText(context, alertType, triggerLevel);
                            boolean shouldShowPopup = companion.shouldShowPopup(context, overrideNotifications,
                                    cursor.getInt(cursor.getColumnIndex("showPopup")) == 1);
                            if (shouldShowPopup) {
                                if (!masterSwitch) {
                                    companion.showPopupAlert(context, -1, context.getString(R.string
                                            .data_notification_title), "", alertText, "", 0, "", 3);
                                }
                            }

                            boolean shouldShowAccessory = companion.shouldShowAccessory(context, overrideNotifications
                                    , cursor.getInt(cursor.getColumnIndex("showAccessory")) == 1);
                            if (shouldShowAccessory) {
                                AlertSender alertSender = AlertSender.INSTANCE;
                                alertSender.sendPebbleAlert(context, context.getString(R.string
                                        .data_notification_title), alertText);
                                alertSender.sendSonyAlert(context, context.getString(R.string
                                        .data_notification_title), alertText);
                                alertSender.sendLiveViewAlert(context, context.getString(R.string
                                        .data_notification_title), alertText);
                                int vibrate = defaultPrefs.getInt("vibrate", 500);
                                int pause = defaultPrefs.getInt("pause", 500);
                                int cycles = defaultPrefs.getInt("cycles", 3);
                                alertSender.sendMetaWatchAlert(context, context.getString(R.string
                                        .data_notification_title), alertText, vibrate, pause, cycles);
                                alertSender.sendMotoActvAlert(context, context.getString(R.string
                                        .data_notification_title), alertText);
                                alertSender.sendToqAlert(context, "-1", context.getString(R.string
                                        .data_notification_title), "", alertText);
                            }

                            // The row copy goes to the sound manager; the same object is then
                            // cleared and reused for the triggered update.
                            updateValues = new ContentValues();
                            DatabaseUtils.cursorRowToContentValues(cursor, updateValues);
                            if (!masterSwitch) {
                                String vibrateId = cursor.getString(cursor.getColumnIndex("vibrateId"));
                                // Fails here if the row's vibrateId is null, which ends the whole
                                // scan through the outer catch.
                                Intrinsics.checkNotNullExpressionValue(vibrateId,"vibrateId");
                                ContentValues vValues = ValueParser.INSTANCE.getAlertValues(context, vibrateId);
                                notifier.playDataAlert(updateValues, vValues, alertText);
                            }
                            updateValues.clear();
                            updateValues.put("triggered", 1);
                            String[] updateArgs = new String[]{alertId};
                            int rowsUpdated = contentResolver.update(AlertUris.INSTANCE.getDataAlertTableUri(),
                                    updateValues, "_id=?", updateArgs);
                            // Anything but exactly one updated row is logged; the alert may then
                            // fire again on the next scan.
                            if (rowsUpdated != 1) {
                                Logger.logError(TAG, "update error: " + updateValues);
                            }
                        } else {
                            Logger.logWarning(TAG, "network data alert: ALERTS_ENABLED: false");
                        }
                    }
                }
                Unit unit= Unit.INSTANCE;
            } catch (Throwable th2) {
                try {
                    throw th2;
                } catch (Throwable closeTh) {
                    CloseableKt.closeFinally(cursor,th2);
                    throw closeTh;
                }
            }
            // Normal path: the cursor is closed once the loop has ended.
            CloseableKt.closeFinally(cursor, null);

        } catch (Exception exception) {
            Logger.logError(TAG, "Exception during data scan: " + exception.getMessage());
        }
    }

    // Adds the traffic counted since the stored bases to the cellular and wifi totals.
    private final synchronized void updateTrafficStats(Context context) {
        // A due plan reset runs first so that the totals and bases read below already reflect it.
        checkPlanReset(context);

        long totalRx = TrafficStats.getTotalRxBytes();
        long totalTx = TrafficStats.getTotalTxBytes();
        // -1 is the TrafficStats value for an unsupported counter; without the totals nothing can
        // be measured, so no totals change and no alerts are scanned.
        if (totalRx == -1L || totalTx == -1L) {
            Logger.logWarning(TAG, "Device does not support traffic statistics");
            return;
        }

        long mobileRx = TrafficStats.getMobileRxBytes();
        long mobileTx = TrafficStats.getMobileTxBytes();
        // Without cellular counters the cellular delta is zero, so all new traffic is counted as
        // wifi.
        if (mobileRx == -1L || mobileTx == -1L) {
            Logger.logWarning(TAG, "Device does not support cellular traffic statistics");
            mobileRx = 0L;
            mobileTx = 0L;
        }

        SharedPreferences defaultPrefs = PrefsProvider.getDefaultPrefs(context);
        long totalBase = defaultPrefs.getLong("traffic_stats_total_base", 0L);
        long mobileBase = defaultPrefs.getLong("traffic_stats_mobile_base", 0L);
        long totalTransmitBase = defaultPrefs.getLong("traffic_stats_total_transmit_base", 0L);
        long mobileTransmitBase = defaultPrefs.getLong("traffic_stats_mobile_transmit_base", 0L);

        // A base larger than its counter is treated as 0, so the whole current counter counts as
        // new traffic.
        long adjustedTotalBase = correctBase(context, totalBase, totalRx, "traffic_stats_total_base");
        long adjustedMobileBase = correctBase(context, mobileBase, mobileRx, "traffic_stats_mobile_base");
        long adjustedTransmitBase = correctBase(context, totalTransmitBase, totalTx, "traffic_stats_total_transmit_base");
        long mobideTransmitBase = correctBase(context, mobileTransmitBase, mobileTx, "traffic_stats_mobile_transmit_base");
        // Example: receive counter 1,500 over base 1,000 and send 300 over 200 give a total delta
        // of 600; mobile receive 600 over 400 and send 150 over 100 give a cellular delta of 250,
        // so 250 is added to cellular and 350 to wifi.
        long cellularUsage = (mobileRx - adjustedMobileBase) + (mobileTx - mobideTransmitBase);
        // Despite its name, this is the running cellular total; it is the amount checked against
        // the alerts.
        long totalUsage = cellularUsage + defaultPrefs.getLong("cellular_usage", 0L);
        long wifiUsage = defaultPrefs.getLong("wifi_usage", 0L) + ((totalRx - adjustedTotalBase) + (totalTx - adjustedTransmitBase)) - cellularUsage;


        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putLong("cellular_usage", totalUsage);
        editor.putLong("wifi_usage", wifiUsage);
        // Storing the current counters as bases means the next run counts only the traffic that
        // follows.
        editor.putLong("traffic_stats_total_base", totalRx);
        editor.putLong("traffic_stats_mobile_base", mobileRx);
        editor.putLong("traffic_stats_total_transmit_base", totalTx);
        editor.putLong("traffic_stats_mobile_transmit_base", mobileTx);
        editor.apply();

        // Scanning runs on the updating thread after the preference write has been queued.
        scanDataAlerts(context, totalUsage);
    }

    /**
     * Fills the megabyte template with the alert's threshold value.
     */
    private final String megabyteText(Context context, int value) {
        String format = context.getString(R.string.cellular_notification_mb_ticker_text);
        Intrinsics.checkNotNullExpressionValue(format,"context.getString(R.stri\u2026ification_mb_ticker_text)");
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Object[] objArr = new Object[]{value};
        String string = String.format(format, Arrays.copyOf(objArr,objArr.length));
        Intrinsics.checkNotNullExpressionValue(string,"format(format, *args)");
        return string;
    }

    /**
     * Passes "%" as a second argument so the template can place a literal percent sign after the
     * number.
     */
    private final String percentText(Context context, int value) {
        String string = context.getString(R.string.cellular_notification_percent_ticker_text);
        Intrinsics.checkNotNullExpressionValue(string,"context.getString(R.stri\u2026tion_percent_ticker_text)");
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Object[] objArr = new Object[]{value,"%"};
        String string2 = String.format(string, Arrays.copyOf(objArr,objArr.length));
        Intrinsics.checkNotNullExpressionValue(string2, "format(format, *args)");
        return string2;
    }

    /**
     * Trigger type 1 means a megabyte threshold; any other type is read as a percentage of the
     * plan limit.
     */
    private final String buildAlertText(Context context, int triggerType, int value) {
        if (triggerType == 1) {
            return megabyteText(context, value);
        }
        return percentText(context, value);
    }

    private final boolean exceedsMegabytes(int tL, long l) {
        // The cast to long keeps large thresholds from overflowing: 3000 MB is 3,145,728,000
        // bytes, which is beyond the int range.
        return (l >= (((long) tL) * 1_048_576L));
    }

    /**
     * Compares usage with a share of the cellular_data_limit preference, which is stored in
     * megabytes.
     */
    private final boolean exceedsPercent(Context context, int tL, long l) {
        SharedPreferences defaultPrefs = PrefsProvider.getDefaultPrefs(context);
        long base = defaultPrefs.getInt("cellular_data_limit",0) * 1_048_576L;

        // With no limit set, percentage alerts never fire, and the division below is never reached
        // with a zero base.
        if (base == 0L) {
            return false;
        }
        // The share is cut to an int before the comparison: 749 MB of 1000 MB is 74.9%, which
        // becomes 74, so a 75% alert waits.
        return (((int) (l/((double) base) * 100.0))>=tL);
    }

    /**
     * Uses Calendar fields 2 = MONTH, 1 = YEAR, 5 = DAY_OF_MONTH. Tells whether the stored reset
     * time falls in the current month, or when checkCurrent is false, in the month before (of the
     * year before in January).
     */
    private final boolean isInResetPeriod(Context context, boolean checkCurrent) {
        // A stored time of 0 lands in a month long past, so both checks fail and checkPlanReset
        // resets on its first run.
        long restTime = PrefsProvider.getDefaultPrefs(context).getLong("plan_rests_on_day_time",0L);

        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(restTime);
        int resetMonth = calendar.get(2);
        int year = calendar.get(1);

        if (checkCurrent) {
            Calendar currentCalendar = Calendar.getInstance();
            Calendar calendar2 = currentCalendar;

            int currentMonth = calendar2.get(2);
            int currentYear = calendar2.get(1);

            if (currentMonth == resetMonth && currentYear == year) {
                return true;

            }
        } else {
           Calendar currentCalendar = Calendar.getInstance();
            currentCalendar.add(2, -1);

            Calendar calendar3 = currentCalendar;
            int previousYear = calendar3.get(1);

            if (calendar3.get(2) == resetMonth && previousYear == year) {
                return true;
            }
        }
        return false;
    }

    private final boolean shouldAlert(Context context, int triggerType, int value, long usedBytes) {
        if (triggerType == 1) {
            return exceedsMegabytes(value, usedBytes);
        }
        return exceedsPercent(context, value, usedBytes);
    }

    /**
     * If today is on or after the reset day, the period began this month and the stored reset time
     * must fall in this month. Otherwise it began last month, and the time must fall in that
     * month. With reset day 15, a stamp from February 15 keeps usage on March 10 but is reset on
     * March 16. The default day of 0 makes every date count as on or after it.
     */
    private final void checkPlanReset(Context context) {
        int resetDay = PrefsProvider.getDefaultPrefs(context).getInt("plan_rests_on_day", 0);

        if (Calendar.getInstance().get(5) >= resetDay) {
            if (!isInResetPeriod(context, true)) {
                INSTANCE.resetUsage(context, true);
                Logger.logInfo(TAG, "Network statistics reset");
            }
        } else if (!isInResetPeriod(context, false)) {
            INSTANCE.resetUsage(context, false);
            Logger.logInfo(TAG, "Network statistics reset");

        }
    }
    /**
     * Clears both totals, stamps the reset time, captures the current counters as new bases and
     * re-arms every data alert. Holding the INSTANCE lock makes it wait for a running traffic
     * update, and the call from checkPlanReset inside updateTrafficStats re-enters that lock.
     */
    private final synchronized void resetUsage(Context context, boolean isCurrentPeriod) {
        SharedPreferences defaultPrefs = PrefsProvider.getDefaultPrefs(context);
        Calendar calendar = Calendar.getInstance();
        SharedPreferences.Editor editor = defaultPrefs.edit();

        editor.putLong("wifi_usage", 0L);
        editor.putLong("cellular_usage", 0L);
        if (isCurrentPeriod) {
            editor.putLong("plan_rests_on_day_time", calendar.getTimeInMillis());
        } else {
            // A reset for the earlier period is stamped one month back, so isInResetPeriod with
            // checkCurrent false finds it in the previous month.
            calendar.add(2, -1);
            editor.putLong("plan_rests_on_day_time", calendar.getTimeInMillis());
        }
        long rxBytes = TrafficStats.getTotalRxBytes();
        long mobileRx = TrafficStats.getMobileRxBytes();
        long txBytes = TrafficStats.getTotalTxBytes();
        long mobileTx = TrafficStats.getMobileTxBytes();
        // Unsupported counters, which read as negative, are stored as 0 bases, and correctBase
        // keeps such bases valid later.
        if (mobileRx < 0) {
            mobileRx = 0L;
        }

        if (txBytes < 0) {
            txBytes = 0L;
        }

        if (mobileTx < 0) {
            mobileTx = 0L;
        }

        editor.putLong("traffic_stats_total_base", rxBytes < 0 ? 0L : rxBytes);
        editor.putLong("traffic_stats_mobile_base", mobileRx);
        editor.putLong("traffic_stats_total_transmit_base", txBytes);
        editor.putLong("traffic_stats_mobile_transmit_base", mobileTx);
        editor.apply();

        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("triggered", 0);
        // With a null selection, every data alert row is set back to untriggered so each can fire
        // again in the new period.
        int numUpdated = cr.update(AlertUris.INSTANCE.getDataAlertTableUri(), values, null, null);

        if (numUpdated == 0) {
            Log.i(TAG, "No data plan");
        } else {
            Logger.logInfo(TAG, "data plan reset");
        }
    }

    public final void onStart() {
    }

    // Resets a stored counter base that is larger than the current counter.
    private final long correctBase(Context context, long base, long total, String preferenceName) {
        long adjustedBase = base;

        if (base > total) {
            Logger.logWarning(TAG, "Warning network base statistics not correct");
            SharedPreferences.Editor editor = PrefsProvider.getDefaultPrefs(context).edit();
            adjustedBase = 0L;
            editor.putLong(preferenceName, 0L);
            editor.apply();
        }
        return adjustedBase;
    }

    public final boolean isScanning() {
        return scanning;
    }

    /**
     * Returns at once while a scan is running; otherwise it starts a new thread, which clears the
     * flag when it ends.
     */
    public final void updateTrafficAsync(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (scanning) {
            return;
        }
        scanning= true;
        Runnable scanTask = () -> {
            updateTrafficTask(context);
        };
        (new Thread(scanTask)).start();
    }


    private final void showUsageNotification(Context context, int triggerType, int value) {
        String text = buildAlertText(context, triggerType, value);
        String string = context.getString(R.string.data_notification_title);
        Intrinsics.checkNotNullExpressionValue(string, "context.getString(R.stri\u2026.data_notification_title)");

        ActivityIntents.Companion.showNotification(context, 128, text,string,text);
    }

    /**
     * The flag is set before the thread starts, so a second call made in the meantime returns
     * without starting another reset.
     */
    public static final void resetUsageAsync(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (resetting) {
            return;
        }
        Runnable resetTask = () -> runResetUsage(context);
        resetting= true;
        (new Thread(resetTask)).start();
    }

    private static final void runResetUsage(Context context) {
        Intrinsics.checkNotNullParameter(context,"$context");
        try {
           // Passes false, so the reset time is stamped one month back.
           INSTANCE.resetUsage(context,false);
        } finally {
            resetting = false;
        }
    }

    private static final void updateTrafficTask(Context context) {
        Intrinsics.checkNotNullParameter(context,"$context");
        try {
            INSTANCE.updateTrafficStats(context);
        } finally {
            // Cleared even when the update throws, so later calls can start a new scan.
            scanning = false;
        }
    }
}
