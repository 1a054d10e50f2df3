package app.battery

import android.content.Intent
import android.os.BatteryManager

/** Reads the battery charge from an ACTION_BATTERY_CHANGED intent. */
object BatteryStatusReader {

    /** The charge in percent (0-100), or -1 when the intent is null or carries no level. */
    @JvmStatic
    fun readLevel(intent: Intent?): Int {
        if (intent == null) {
            return -1
        }
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        if (level < 0 || scale <= 0) {
            return -1
        }
        return level * 100 / scale
    }
}
