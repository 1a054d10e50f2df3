package app.doze

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import app.alert.ApiCompat
import app.alert.ChannelBuilder
import app.backup.AppConstants
import com.pelvofen.mailapplib.R

class DozeReminder(private val mContext: Context) {
    companion object NotificationFactory {
        fun buildNotification(context: Context): Notification {
            val api = ApiCompat
            api.init()
            val channel = ChannelBuilder.create(
                AppConstants.NOTIFICATION_CHANNEL_ID,
                AppConstants.NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_MIN
            )
            channel.setSound(null, null)
            channel.setShowBadge(false)
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET)
            val manager = context.getSystemService("notification") as NotificationManager
            manager.createNotificationChannel(channel)
            return NotificationCompat.Builder(context, AppConstants.NOTIFICATION_CHANNEL_ID)
                .setContentTitle("Gas Low")
                .setContentText("Gas tank needs to be filled up")
                .setDefaults(0)
                .setPriority(-2)
                .setVisibility(-1)
                .setSmallIcon(R.drawable.ic_launcher_small_icon)
                .build()
        }
    }

    private val preferences = PreferenceManager.getDefaultSharedPreferences(mContext)

    fun reduceDozeAmount(value: Int) {
        var doze = preferences.getInt("doze_amount", 0)
        // A zero or missing amount is left as it is and its time is not refreshed. Otherwise the
        // amount is reduced and clamped at 0.
        if (doze > 0) {
            doze -= value
            if (doze < 0) doze = 0
            val editor = preferences.edit()
            editor.putInt("doze_amount", doze)
            editor.putLong("doze_time", System.currentTimeMillis())
            editor.apply()
        }
    }

    val dozeAmount: Int
        get() = preferences.getInt("doze_amount", 0)

    fun isDozeExpired(): Boolean {
        val lastUsageTime = preferences.getLong("doze_time", 0L)
        // The first call only stamps the current time and reports not expired, so the week starts
        // counting from here.
        if (lastUsageTime == 0L) {
            preferences.edit().putLong("doze_time", System.currentTimeMillis()).apply()
            return false
        }
        // A stored time of 0 means never stamped. The window is 7 days, 604,800,000 ms, measured
        // from the last reduction or the first check.
        return System.currentTimeMillis() - lastUsageTime > 7 * 24 * 60 * 60 * 1000L
    }

    fun shouldWarnUser(): Boolean {
        // A missing amount reads as 1 here, unlike the other getters.
        val doze = preferences.getInt("doze_amount", 1)
        // The warning is given once: postDozeNotification sets doze_warn_user.
        return if (doze == 1) {
            !preferences.getBoolean("doze_warn_user", false)
        } else false
    }

    fun postDozeNotification() {
        val manager = mContext.getSystemService("notification") as NotificationManager
        // A fixed id makes each post replace the previous notification.
        manager.notify(1064, buildNotification(mContext))
        val editor = preferences.edit()
        editor.putBoolean("doze_warn_user", true)
        editor.apply()
    }
}
