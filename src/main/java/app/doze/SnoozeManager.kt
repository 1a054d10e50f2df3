package app.doze

import android.content.Context
import app.prefs.PrefsProvider

/**
 * The alert snooze. CommandReceiver's snooze command stores in pref "snooze" the time (ms) until
 * which alerts are held back, or 0 for none.
 */
object SnoozeManager {

    @JvmStatic
    fun isSnoozed(context: Context): Boolean {
        return PrefsProvider.getPreferences(context).getLong("snooze", 0L) > System.currentTimeMillis()
    }
}
