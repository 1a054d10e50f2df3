package app.backup

import android.content.Context
import android.preference.PreferenceManager

/** The intents and checks that screens, services and the provider share. */
class ActivityIntents {
    companion object {
        /** A database left by an older install whose account types need remapping. */
        @JvmStatic
        fun isObsoleteDb(context: Context?): Boolean =
            context != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("obsolete_db", false)

        @JvmStatic
        fun isObsoleteDbRepaired(context: Context?): Boolean =
            context != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("obsolete_db_repaired", false)
    }
}
