package app.alert

import android.app.NotificationChannel

/** Creates the notification channels of the app's notices. */
object ChannelBuilder {

    @JvmStatic
    fun create(id: String, name: String, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }
}
