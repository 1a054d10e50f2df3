package app.alert

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.DatabaseUtils
import android.os.Bundle
import android.os.SystemClock
import app.alerts.provider.AlertUris
import app.backup.AppConstants
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter
import logging.Logger

/**
 * The repeats of alerts: an alert row with repeat=1 plays again every repeatInterval ms,
 * repeatCount times (-1 endless). Each repeat is an alarm that MailAppServiceStarter receives as
 * ACTION_REPEAT_NOTIFICATION and hands to MailAppService, which calls repeatFromAlarm with the
 * alarm's extras (EXTRA_ALERT_ID, EXTRA_SOURCE, EXTRA_REPEAT_NUMBER).
 */
class MailAlertManager private constructor(context: Context) {

    private val context: Context = context.applicationContext

    /** Alert id to the extras of its next repeat. */
    private val repeats = LinkedHashMap<Int, Bundle>()

    /** Counts the clearRepeats calls, so a repeat that was playing meanwhile does not schedule again. */
    private var clearCount = 0

    @Synchronized
    fun hasRepeats(): Boolean = repeats.isNotEmpty()

    /** hasRepeats for callers that must not fail (the service's idle check, screens). */
    fun hasRepeatsSafe(): Boolean {
        return try {
            hasRepeats()
        } catch (e: Exception) {
            Logger.error(TAG, "repeat check failed: " + e.message)
            false
        }
    }

    /** Cancels every pending repeat. */
    @Synchronized
    fun clearRepeats() {
        for ((alertId, data) in repeats) {
            val pending = createPendingIntent(alertId, data)
            alarmManager().cancel(pending)
            pending.cancel()
        }
        repeats.clear()
        clearCount++
    }

    /**
     * After an alert row played for new mail: with repeat on and a repeatInterval in ms, the first
     * repeat is scheduled (repeatCount times in all, -1 endless). source is the alert's text.
     */
    fun startRepeats(alert: ContentValues, source: String?) {
        val alertId = alert.getAsInteger("_id") ?: return
        val interval = alert.getAsLong("repeatInterval") ?: 0L
        if (alert.getAsInteger("repeat") != 1 || interval <= 0 || alert.getAsInteger("repeatCount") == 0) {
            return
        }
        val data = Bundle()
        data.putInt(EXTRA_ALERT_ID, alertId)
        data.putString(EXTRA_SOURCE, source)
        data.putInt(EXTRA_REPEAT_NUMBER, 0)
        synchronized(this) {
            repeats[alertId] = data
            scheduleRepeat(alertId, data, interval)
        }
    }

    /** Plays the alert of a repeat alarm again and schedules the next repeat, if any is left. */
    fun repeatFromAlarm(data: Bundle) {
        val alertId = data.getInt(EXTRA_ALERT_ID, -1)
        if (alertId < 0) {
            Logger.warn(TAG, "repeat alarm without an alert id")
            return
        }
        val cleared = synchronized(this) { clearCount }
        val alert = queryAlert(alertId)
        if (alert == null || alert.getAsInteger("repeat") != 1) {
            // the alert was deleted or its repeat switched off meanwhile
            synchronized(this) { repeats.remove(alertId) }
            return
        }
        val source = data.getString(EXTRA_SOURCE)
        val vibration = AlertUris.ValueParser.INSTANCE.getAlertValues(context, alert.getAsString("vibrateId") ?: "1")
        AlertSoundManager.getInstance(context).playDatabaseAlert(alert, vibration, source)

        val done = data.getInt(EXTRA_REPEAT_NUMBER, 0) + 1
        val count = alert.getAsInteger("repeatCount") ?: 0
        val interval = alert.getAsLong("repeatInterval") ?: 0L
        synchronized(this) {
            if (cleared == clearCount && interval > 0 && (count == -1 || done < count)) {
                val next = Bundle(data)
                next.putInt(EXTRA_REPEAT_NUMBER, done)
                repeats[alertId] = next
                scheduleRepeat(alertId, next, interval)
            } else {
                repeats.remove(alertId)
            }
        }
    }

    private fun scheduleRepeat(alertId: Int, data: Bundle, interval: Long) {
        val at = SystemClock.elapsedRealtime() + interval
        try {
            alarmManager().setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, createPendingIntent(alertId, data))
        } catch (e: SecurityException) {
            // exact alarms not allowed for the app (Android 12+ setting)
            Logger.error(TAG, "Cannot schedule the repeat of alert $alertId: " + e.message)
            repeats.remove(alertId)
        }
    }

    private fun createPendingIntent(alertId: Int, data: Bundle): PendingIntent {
        val intent = Intent(AppConstants.ACTION_REPEAT_NOTIFICATION)
        intent.setClass(context, MailAppServiceStarter::class.java)
        intent.putExtras(data)
        return PendingIntent.getBroadcast(context, alertId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun alarmManager() = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun queryAlert(alertId: Int): ContentValues? {
        val c = context.contentResolver.query(AlertUris.getAlertTableUri(), null, "_id=?",
            arrayOf(alertId.toString()), null) ?: return null
        c.use {
            if (!c.moveToFirst()) {
                return null
            }
            val values = ContentValues()
            DatabaseUtils.cursorRowToContentValues(c, values)
            return values
        }
    }

    companion object {
        private val TAG = MailAlertManager::class.java.name

        const val EXTRA_ALERT_ID = "alert_id"
        const val EXTRA_SOURCE = "source"
        const val EXTRA_REPEAT_NUMBER = "repeat_number"

        private var instance: MailAlertManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MailAlertManager {
            return instance ?: MailAlertManager(context).also { instance = it }
        }

        /**
         * The alert mode that a notification or watch command picks (CommandReceiver: 1 and 5):
         * the alert profile with that _id becomes the active one, so the next scans fire its
         * alerts, and the repeats of the alerts that fired before stop. A mode that names no
         * profile changes nothing.
         */
        @JvmStatic
        fun applyMode(context: Context, mode: Int) {
            if (AlertUris.ProfileStore.getProfileName(context, mode.toString()) == null) {
                Logger.warn(TAG, "no alert profile for mode $mode")
                return
            }
            ProfileStore(context).select(mode)
            getInstance(context).clearRepeats()
        }
    }
}
