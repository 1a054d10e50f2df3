/*
 * Creates the app's notification channels and the ongoing monitor notification. The alert
 * channel's ID is a fixed prefix plus a version number kept in preferences. deleteChannel removes
 * the channel under the current ID and then increments that version. A later createChannel
 * therefore builds a fresh channel under the next ID, using the LED preferences read at that
 * moment. The monitor notification registers its own fixed-ID channel each time it is built and,
 * when tapped, broadcasts ACTION_RESTART to MailAppServiceStarter.
 */
package app.alert

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import app.backup.ActivityIntents
import app.backup.AppConstants
import app.prefs.PrefsProvider
import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter

object NotificationHelper {

    /**
     * Builds the silent, minimum-priority notification shown while monitoring for mail.
     */
    @JvmStatic
    fun buildMonitorNotification(context: Context): Notification {
        val channelId = AppConstants.MONITOR_CHANNEL_ID
        val channel = NotificationChannel(
            channelId,
            AppConstants.MONITOR_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_MIN
        )
        channel.setSound(null, null)
        channel.setShowBadge(false)
        channel.setLockscreenVisibility(-1)

        val restartServiceIntent = Intent(context, MailAppServiceStarter::class.java)
        restartServiceIntent.setComponent(ComponentName(context, MailAppServiceStarter::class.java))
        restartServiceIntent.setAction(AppConstants.ACTION_RESTART)
        // Tapping the notification sends this broadcast instead of opening an activity, and
        // FLAG_IMMUTABLE keeps the PendingIntent's receiver from altering the intent.
        val restartServicePendingIntent = PendingIntent.getBroadcast(context, 0, restartServiceIntent, PendingIntent.FLAG_IMMUTABLE)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // On Android 8 and later the channel must exist before a notification using channelId is
        // posted; the builder itself only records the ID.
        notificationManager.createNotificationChannel(channel)

        return NotificationCompat.Builder(context, channelId)
            .setContentTitle("Monitoring for mail")
            .setDefaults(0)
            .setPriority(-2)
            .setVisibility(-1)
            .setContentIntent(restartServicePendingIntent)
            .setSmallIcon(R.drawable.ic_launcher_small_icon)
            .build()
    }

    @JvmStatic
    fun createChannel(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val ledChannel = createLedChannel(context)
        notificationManager.createNotificationChannel(ledChannel)
    }

    @JvmStatic
    fun deleteChannel(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The channel is deleted under its current version, for example the ID ending in _1,
        // before the bump makes channelId return the _2 form.
        notificationManager.deleteNotificationChannel(channelId(context))

        // Increment the version
        bumpChannelVersion(context)
    }

    private fun createLedChannel(context: Context): NotificationChannel {
        val channelId = channelId(context)
        val channel = NotificationChannel(
            channelId,
            AppConstants.ALERT_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        )

        channel.setShowBadge(false)
        channel.setSound(null, null)
        // Lights are set before the channel is registered because the system keeps a channel's
        // light settings once it has created it.
        applyLedSettings(context, channel)

        return channel
    }

    @JvmStatic
    fun channelId(context: Context): String {
        // Note, this is actually a channel version
        val prefs = PrefsProvider.getPreferences(context)
        // Defaults to 1 when the version was never bumped, so a fresh install uses the suffix _1.
        val version = prefs.getInt("notification_channel_version", 1)

        val channelId = AppConstants.ALERT_CHANNEL_ID + "_" + version
        Log.d(ActivityIntents.StorageHelper.logTag(), "Channel Id: " + channelId)
        return channelId
    }

    private fun bumpChannelVersion(context: Context) {
        // Note: this is actually a channel version
        val prefs = PrefsProvider.getPreferences(context)
        val version = prefs.getInt("notification_channel_version", 1)
        // apply writes in the background but updates the in-memory preferences at once, so an
        // immediate channelId call already sees version + 1.
        prefs.edit().putInt("notification_channel_version", version + 1).apply()
    }

    private fun applyLedSettings(context: Context, channel: NotificationChannel) {
        val prefs = PrefsProvider.getPreferences(context)
        val isLedOn = prefs.getBoolean("led", false)

        Log.i("", "Setting channel LED ON to : " + isLedOn)
        channel.enableLights(isLedOn)

        // The colour preference is only read when lights are on; with lights off no colour is set.
        if (isLedOn) {
            val color = prefs.getInt("led_color", -0xffff34)
            Log.i("", "Setting channel LED color: $color")
            channel.setLightColor(color)
        }
    }
}
