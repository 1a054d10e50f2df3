package app.format

import java.util.Locale

/** Sizes of data as people read them. */
object FileUtils {

    /** A byte count in B, KB, MB or GB (1024 steps), e.g. 5242880 -> "5.0 MB". */
    @JvmStatic
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        var value = bytes / 1024.0
        for (unit in arrayOf("KB", "MB", "GB")) {
            if (value < 1024 || unit == "GB") return String.format(Locale.getDefault(), "%.1f %s", value, unit)
            value /= 1024.0
        }
        return "$bytes B"
    }
}
