package app.alert

import android.os.Build

/** What the platform offers the notification code. init() reads it from the running device. */
object ApiCompat {

    /** Notification channels (API 26) exist. */
    var hasChannels = false
        private set

    fun init() {
        hasChannels = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }
}
