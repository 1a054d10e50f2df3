package app.alert

import android.content.Context
import android.content.SharedPreferences
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import app.alerts.provider.AlertUris
import app.prefs.PrefsProvider

/**
 * The active alert profile (pref "active_profile_id"). Listeners hear onChanged when another
 * profile is selected or the profile table changes, and onReset when the active profile no longer
 * exists (BackupManager's import clears the profiles and sets the id to -1).
 */
class ProfileStore(context: Context) {

    interface Listener {
        fun onChanged()

        fun onReset()
    }

    private val context: Context = context.applicationContext
    private val prefs: SharedPreferences = PrefsProvider.getPreferences(this.context)
    private val listeners = ArrayList<Listener>()
    private var observing = false

    /** The id and name of the profile last loaded. */
    var profileId: Int = -1
        private set
    var profileName: String? = null
        private set

    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == KEY_ACTIVE_PROFILE) {
            notifyChanged()
        }
    }

    private val tableObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            notifyChanged()
        }
    }

    @Synchronized
    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
        if (!observing) {
            prefs.registerOnSharedPreferenceChangeListener(prefsListener)
            context.contentResolver.registerContentObserver(AlertUris.getProfileTableUri(), true, tableObserver)
            observing = true
        }
    }

    /** Drops the listeners and stops watching. */
    @Synchronized
    fun release() {
        listeners.clear()
        if (observing) {
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
            context.contentResolver.unregisterContentObserver(tableObserver)
            observing = false
        }
    }

    /** Reads the profile with the given id, or the active one when id is null. */
    fun load(id: String?) {
        val wanted = id ?: prefs.getInt(KEY_ACTIVE_PROFILE, 1).toString()
        context.contentResolver.query(AlertUris.getProfileTableUri(), arrayOf("_id", "name"), "_id=?",
            arrayOf(wanted), null)?.use { c ->
            if (c.moveToFirst()) {
                profileId = c.getInt(0)
                profileName = c.getString(1)
            }
        }
    }

    /** Makes the profile the active one. */
    fun select(id: Int) {
        prefs.edit().putInt(KEY_ACTIVE_PROFILE, id).apply()
        load(id.toString())
    }

    private fun notifyChanged() {
        val active = prefs.getInt(KEY_ACTIVE_PROFILE, 1)
        val exists = context.contentResolver.query(AlertUris.getProfileTableUri(), arrayOf("_id"), "_id=?",
            arrayOf(active.toString()), null)?.use { it.count > 0 } ?: false
        val current = synchronized(this) { ArrayList(listeners) }
        for (listener in current) {
            if (exists) listener.onChanged() else listener.onReset()
        }
    }

    companion object {
        private const val KEY_ACTIVE_PROFILE = "active_profile_id"
    }
}
