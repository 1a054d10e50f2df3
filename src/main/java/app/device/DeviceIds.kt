package app.device

import android.content.Context
import app.prefs.PrefsProvider
import java.util.UUID

/**
 * The id of this install, shown to support (e.g. in the log e-mail): a random UUID made on first
 * use and kept in pref "device_uuid".
 */
object DeviceIds {
    private const val PREF_DEVICE_UUID = "device_uuid"

    @JvmStatic
    @Synchronized
    fun deviceId(context: Context): String {
        val prefs = PrefsProvider.getPreferences(context)
        var id = prefs.getString(PREF_DEVICE_UUID, null)
        if (id.isNullOrEmpty()) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(PREF_DEVICE_UUID, id).apply()
        }
        return id
    }
}
