/*
 * Edits one battery alert row stored behind a content provider URI, either loading an existing row
 * by id or starting a new alert from fixed defaults. Every editable value lives in a single
 * AlertState. loadAlert, setDefaults, restoreState, the sound chooser result and the dialog
 * callbacks write to it; buildUi reads it once to create the list rows, and saveAlert writes it
 * back through the ContentResolver. Rows are assembled in a FolderBinding adapter, and clicks are
 * routed by the view ids assigned while building. Open dialogs are tracked in currentDialog and
 * found again by tag after recreation, so that their callbacks reach the new fragment instance.
 */
package app.settings

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.activity.BatteryActivity
import com.pelvofen.mailapplib.activity.ChooseSoundActivity
import app.adapter.NotificationAdapter
import app.adapter.SilentAdapter
import app.alerts.provider.AlertUris
import app.backup.ActivityIntents
import app.backup.AppConstants
import app.dialog.BatteryLevelDialog
import app.dialog.VolumeDialog
import app.adapter.FolderBinding
import app.prefs.PrefsProvider
import app.util.Toaster
import logging.Logger

@Suppress("unused")
class BatteryEditFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Created only in addOverrideNotificationsRow; the popup, tray, accessory and override click
     * handlers dereference it with !!, so they rely on buildUi having run first.
     */
    private var alertAdapter: NotificationAdapter? = null
    /**
     * Set once buildUi finishes, so a second call adds no duplicate rows to the adapter.
     */
    private var uiBuilt = false
    /**
     * At most one dialog is tracked at a time; each show method dismisses the previous one before
     * replacing this reference.
     */
    private var currentDialog: DialogFragment? = null
    /**
     * Read in onCreate; the "audio_stream" key, defaulting to 5, chooses how the override volume
     * label is formatted.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Stays null until the first loader delivery; onLoadFinished uses that null to build the UI
     * only once.
     */
    private var cursor: Cursor? = null
    private var silentAdapter: SilentAdapter? = null
    private val adapter = FolderBinding()
    private val alertState = AlertState()
    /**
     * Callbacks are held in fields so the same instance can be handed to a dialog that the
     * fragment manager restored after recreation.
     */
    private val levelCallback = LevelCallback()
    private val volumeCallback = VolumeCallback()

    /**
     * Holds the editable alert values. An id of -1 means no stored row yet: saveAlert inserts when
     * id is below 0 and updates the row with that _id otherwise. These field initialisers are what
     * a new alert keeps for anything setDefaults does not set, such as enabled staying true.
     */
    private class AlertState {
        var triggerLevel = 0
        var enabled = true
        var overrideSilent = false
        var overrideVolume = 0
        var soundType = 0
        var soundDisplayName: String? = null
        var soundPath: String? = null
        var vibrateId: String? = null
        var vibrateOnSound = 0
        var overrideNotifications = false
        var showSystemTray = false
        var showPopup = false
        var showAccessory = false
        var id = -1
    }

    /**
     * Dismisses any open dialog, creates a VolumeDialog with the current volume under "volume",
     * and shows it under "volume_tag", the tag restoreState searches for to reattach
     * volumeCallback. If show throws, the error is only logged and currentDialog still refers to
     * the new dialog.
     */
    private fun showVolumeDialog(volume: Int, volumeCallback: VolumeDialog.VolumeCallback) {
        dismissDialog()
        val hfm = requireActivity().supportFragmentManager
        val fragmentTransaction = hfm.beginTransaction()
        currentDialog = VolumeDialog.newInstance(volumeCallback)
        try {
            val arguments = Bundle()
            arguments.putInt("volume", volume)
            currentDialog?.arguments = arguments
            currentDialog?.show(fragmentTransaction, "volume_tag")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Adds the rows in a fixed order with dividers between groups: enabled, then sound and trigger
     * level, then the silent override with its volume adapter, then the notification override with
     * its nested adapter. Each caller assigns the adapter to the list afterwards. A repeated call
     * only logs, because the rows would otherwise be appended a second time.
     */
    private fun buildUi() {
        if (! uiBuilt) {
            addEnabledRow()
            adapter.addHeader(ActivityIntents.RowViews.divider(requireActivity()))
            addSoundRow()
            addTriggerLevelRow()
            adapter.addHeader(ActivityIntents.RowViews.divider(requireActivity()))
            addSilentRow()
            addOverrideNotificationsRow()
            adapter.addHeader(ActivityIntents.RowViews.divider(requireActivity()))
            uiBuilt = true
        } else {
            Log.e(TAG, "build(): Cannot build UI twice")
        }
    }

    /**
     * The row id R.id.enabled is what onListItemClick matches to reach onEnabledClick, and the
     * checkbox starts from the stored flag.
     */
    private fun addEnabledRow() {
        val row = ActivityIntents.RowViews.checkRow(
            requireActivity(),
            R.string.enabled,
            R.string.hint_battery_alert_enabled
        )
        row.id = R.id.enabled
        val chk = row.findViewById<CompoundButton>(R.id.chk)
        chk.isChecked = alertState.enabled
        adapter.addView(row, true)
    }

    /**
     * Adds its own divider first, so the silent rows and the notification rows are separated. The
     * nested NotificationAdapter starts with an empty list and receives the three display flags;
     * its rows carry the popup, tray and accessory ids handled in onListItemClick.
     */
    private fun addOverrideNotificationsRow() {
        adapter.addHeader(ActivityIntents.RowViews.divider(requireActivity()))
        val row = ActivityIntents.RowViews.checkRow(
            requireActivity(), R.string.override_notifications,
            R.string.hint_override
        )
        row.id = R.id.override_notifications
        val chk = row.findViewById<CompoundButton>(R.id.chk)
        chk.isChecked = alertState.overrideNotifications
        adapter.addView(row, true)
        alertAdapter = NotificationAdapter(
            requireActivity(), ArrayList(3),
            alertState.showSystemTray,
            alertState.showPopup,
            alertState.showAccessory
        )
        // Passes false here during the build; the click handler passes true for the same call.
        alertAdapter!!.setOverrideNotifications(alertState.overrideNotifications, false)
        adapter.addAdapter(alertAdapter)
    }

    /**
     * Inflated directly instead of through RowViews so the hint text can be made visible. The
     * checkbox is only set when the override is on, so otherwise it keeps the layout's initial
     * state. The SilentAdapter that follows shows the volume row, labelled from the "audio_stream"
     * preference (default 5) and the stored override volume. prefs!! requires onCreate to have
     * run, and silentAdapter!! requires an attached activity.
     */
    @SuppressLint("InflateParams")
    private fun addSilentRow() {
        val row = requireActivity().layoutInflater.inflate(R.layout.row_checkbox, null)
        row.id = R.id.override_silent
        val tvHint = row.findViewById<TextView>(R.id.txt_hint)
        tvHint.visibility = TextView.VISIBLE
        tvHint.setText(R.string.hint_override_silent)
        val tvText = row.findViewById<TextView>(R.id.txt)
        tvText.setText(R.string.override_silent)
        if (alertState.overrideSilent) {
            row.findViewById<View>(R.id.override_silent)
            val chk = row.findViewById<CompoundButton>(R.id.chk)
            chk.isChecked = true
        }
        silentAdapter = activity?.let { SilentAdapter(it, ArrayList(1)) }
        silentAdapter!!.setOverrideSilent(alertState.overrideSilent, false)
        val audioStream = prefs!!.getInt("audio_stream", 5)
        silentAdapter!!.setVolumeText(
            ActivityIntents.volumeLabel(requireActivity(), audioStream, alertState.overrideVolume)
        )
        adapter.addView(row, true)
        adapter.addAdapter(silentAdapter)
    }

    /**
     * Shows the stored display name next to a fixed icon; onActivityResult later swaps the icon
     * for the chosen sound type and updates the text.
     */
    private fun addSoundRow() {
        val row = ActivityIntents.RowViews.iconRow(
            requireActivity(), R.drawable.ic_list_alert,
            R.string.battery_alert_sound, alertState.soundDisplayName
        )
        row.id = R.id.sound
        adapter.addView(row, true)
    }

    /**
     * The preview text is the level followed by a percent sign, so 20 shows as "20%". onLevelSet
     * rewrites the same preview view after a change.
     */
    private fun addTriggerLevelRow() {
        val row = ActivityIntents.RowViews.textRow(
            requireActivity(),
            R.string.trigger_level,
            alertState.triggerLevel.toString() + "%",
            R.string.hint_battery_alert_trigger_level
        )
        row.id = R.id.trigger_level
        adapter.addView(row, true)
    }

    /**
     * Reads only the first row. A null or empty cursor leaves AlertState unchanged, including the
     * id taken from the arguments. Integer flag columns count as true only when they equal exactly
     * 1, so 0 and any other value read as false.
     */
    private fun loadAlert(cursor: Cursor?) {
        if (cursor != null && cursor.count != 0) {
            cursor.moveToFirst()
            alertState.id = cursor.getInt(cursor.getColumnIndex("_id"))
            val enabled = cursor.getInt(cursor.getColumnIndex("enabled"))
            alertState.enabled = enabled == 1
            alertState.triggerLevel = cursor.getInt(
                cursor.getColumnIndex("triggerLevel")
            )
            var flag = cursor.getInt(
                cursor.getColumnIndex("overrideSilent")
            )
            alertState.overrideSilent = flag == 1
            alertState.overrideVolume = cursor.getInt(
                cursor.getColumnIndex("overrideVolume")
            )
            alertState.soundType = cursor.getInt(
                cursor.getColumnIndex("soundType"))
            alertState.soundDisplayName = cursor.getString(
                cursor.getColumnIndex("displayName")
            )
            alertState.soundPath = cursor.getString(
                cursor.getColumnIndex("soundFile")
            )
            alertState.vibrateId = cursor.getString(
                cursor.getColumnIndex("vibrateId")
            )
            alertState.vibrateOnSound = cursor.getInt(
                cursor.getColumnIndex("vibrateOnSound"))
            flag = cursor.getInt(
                cursor.getColumnIndex("overrideNotifications"))
            alertState.overrideNotifications = flag == 1
            flag = cursor.getInt(cursor.getColumnIndex("showSystemTray"))
            alertState.showSystemTray = flag == 1
            flag = cursor.getInt(cursor.getColumnIndex("showPopup"))
            alertState.showPopup = flag == 1
            flag = cursor.getInt(cursor.getColumnIndex("showAccessory"))
            alertState.showAccessory = flag == 1
        }
    }

    /**
     * Used only for a new alert whose id is -1. It sets neither id nor enabled, so a new alert
     * keeps id -1 and starts enabled. For example, the trigger level starts at 20 and shows as
     * "20%".
     */
    private fun setDefaults() {
        alertState.triggerLevel = 20
        alertState.overrideSilent = false
        alertState.overrideVolume = 4
        alertState.soundType = 8
        alertState.soundDisplayName = AppConstants.DEFAULT_SOUND_NAME
        alertState.soundPath = AppConstants.DEFAULT_SOUND_PATH
        alertState.vibrateId = "1"
        alertState.vibrateOnSound = 1
        alertState.overrideNotifications = false
        alertState.showSystemTray = false
        alertState.showPopup = false
        alertState.showAccessory = false
    }

    /**
     * Exceptions from dismiss are printed and swallowed. currentDialog keeps its reference here;
     * only the dialog callbacks reset it to null.
     */
    private fun dismissDialog() {
        if (currentDialog != null) {
            try {
                currentDialog!!.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun closeActivity() {
        requireActivity().finish()
    }

    /**
     * Writes every AlertState value except id. With a stored id, the update counts as saved only
     * when exactly one row matched "_id=?"; zero or several rows show the error toast. A new alert
     * counts as created when insert returns a URI. The activity finishes in every case, so a
     * failed save still closes the screen after its error toast.
     */
    private fun saveAlert() {
        val cr = requireActivity().contentResolver
        val cv = ContentValues()
        cv.put("enabled", alertState.enabled)
        cv.put("overrideSilent", alertState.overrideSilent)
        cv.put("overrideVolume", alertState.overrideVolume)
        cv.put("displayName", alertState.soundDisplayName)
        cv.put("soundFile", alertState.soundPath)
        cv.put("soundType", alertState.soundType)
        cv.put("triggerLevel", alertState.triggerLevel)
        cv.put("vibrateId", alertState.vibrateId)
        cv.put("vibrateOnSound", alertState.vibrateOnSound)
        cv.put("overrideNotifications", alertState.overrideNotifications)
        cv.put("showSystemTray", alertState.showSystemTray)
        cv.put("showPopup", alertState.showPopup)
        cv.put("showAccessory", alertState.showAccessory)
        if (alertState.id >= 0) {
            val rows = cr.update(
                AlertUris.getBatteryAlertTableUri(), cv,
                "_id=?",
                arrayOf(alertState.id.toString())
            )
            if (rows == 1) {
                Log.i(TAG, "handleSave(): Battery alarm updated")
                Toaster.show(activity, getString(R.string.saved), Toast.LENGTH_SHORT)
            } else {
                Log.e(TAG, "handleSave(): Battery alarm update failed: " + alertState.id)
                Toaster.showError(requireActivity())
            }
        } else {
            val uri = cr.insert(AlertUris.getBatteryAlertTableUri(), cv)
            if (uri != null) {
                Log.i(TAG, "handleSave(): Battery alarm created")
                Toaster.show(activity, getString(R.string.saved), Toast.LENGTH_SHORT)
            } else {
                Log.e(TAG, "handleSave(): Battery alarm create failed: ")
                Toaster.showError(requireActivity())
            }
        }
        requireActivity().finish()
    }

    /**
     * Reads the same keys that saveState writes; enabled comes back from an int where 1 means
     * true. A bundle without "mId" yields 0, not -1. The VolumeDialog is reattached here, and the
     * level dialog is reattached in onActivityCreated, which covers both the restored and the
     * fresh paths.
     */
    private fun restoreState(savedInstanceState: Bundle) {
        alertState.id = savedInstanceState.getInt("mId", 0)
        val enabled = savedInstanceState.getInt("mEnabled", 1)
        alertState.enabled = enabled == 1
        alertState.triggerLevel = savedInstanceState.getInt("mTriggerLevel", 0)
        alertState.overrideSilent = savedInstanceState.getBoolean("mOverrideSilent", false)
        alertState.overrideVolume = savedInstanceState.getInt("mOverrideVolume", 0)
        alertState.soundType = savedInstanceState.getInt("mSoundType", 0)
        alertState.soundDisplayName = savedInstanceState.getString("mSoundDisplayName")
        alertState.soundPath = savedInstanceState.getString("mSoundPath")
        alertState.vibrateId = savedInstanceState.getString("mVibrateId")
        alertState.vibrateOnSound = savedInstanceState.getInt("mVibrateOnSound", 0)
        alertState.overrideNotifications =
            savedInstanceState.getBoolean("mOverrideNotifications", false)
        alertState.showSystemTray =
            savedInstanceState.getBoolean("mSystemTrayNotifications", false)
        alertState.showPopup = savedInstanceState.getBoolean("mPopupNotifications", false)
        alertState.showAccessory = savedInstanceState.getBoolean("mAccessory", false)
        val hfm = requireActivity().supportFragmentManager
        val fragment = hfm.findFragmentByTag("volume_tag")
        if (fragment != null) {
            val dialog = fragment as VolumeDialog
            currentDialog = dialog
            dialog.setListener(volumeCallback)
        }
    }

    /**
     * The click lands on the row, so the new value is the inverse of the checkbox's current state.
     * For example, a checked box yields false. This handler updates the nested adapter and the
     * state; it does not set the checkbox itself.
     */
    private fun onAccessoryClick(view: View) {
        val chk = view.findViewById<CompoundButton>(R.id.chk)
        var isChecked = chk.isChecked
        isChecked = ! isChecked
        alertAdapter!!.setShowAccessory(isChecked)
        alertState.showAccessory = isChecked
    }

    /**
     * Flips the checkbox by hand because the click is delivered for the whole row. A checked box
     * becomes unchecked, and the stored flag follows.
     */
    private fun onEnabledClick(view: View) {
        val chk = view.findViewById<CompoundButton>(R.id.chk)
        var isChecked = chk.isChecked
        isChecked = ! isChecked
        chk.isChecked = isChecked
        alertState.enabled = isChecked
    }

    /**
     * Also sets the checkbox directly, then passes the new value to the nested adapter with true
     * as the second argument, unlike the false used when the row is built.
     */
    private fun onOverrideNotificationsClick(view: View) {
        val chk = view.findViewById<CompoundButton>(R.id.chk)
        var isChecked = chk.isChecked
        isChecked = ! isChecked
        chk.isChecked = isChecked
        alertAdapter!!.setOverrideNotifications(isChecked, true)
        alertState.overrideNotifications = isChecked
    }

    /**
     * Finds the row through the adapter instead of using the clicked view. If the row or its
     * checkbox is missing, the current value counts as false, so the click turns the override on.
     * The silent adapter is updated with true, the same as in the other click handlers.
     */
    private fun onOverrideSilentClick() {
        var chk: CompoundButton? = null
        val row = adapter.findViewByRowId(R.id.override_silent)
        row?.let {
            chk = row.findViewById(R.id.chk)
        }
        var isOverride = false
        if (chk != null) {
            isOverride = chk!!.isChecked
        }
        isOverride = ! isOverride
        alertState.overrideSilent = isOverride
        silentAdapter!!.setOverrideSilent(isOverride, true)
        if (chk != null) {
            chk!!.isChecked = alertState.overrideSilent
        }
    }

    /**
     * Opens the volume dialog prefilled with the stored override volume; the choice comes back
     * through volumeCallback.
     */
    private fun onOverrideVolumeClick() {
        showVolumeDialog(alertState.overrideVolume, volumeCallback)
    }

    /**
     * When LITE_POPUP is set, the popup flag cannot change: a toast is shown and the state is left
     * unchanged.
     */
    private fun onPopupClick(view: View) {
        if (AppConstants.LITE_POPUP) {
            Toaster.show(activity, getString(R.string.cannot_change), Toast.LENGTH_SHORT)
            return
        }
        val chk = view.findViewById<CompoundButton>(R.id.chk)
        var isChecked = chk.isChecked
        isChecked = ! isChecked
        alertAdapter!!.setShowPopup(isChecked)
        alertState.showPopup = isChecked
    }

    private fun onSystemTrayClick(view: View) {
        val chk = view.findViewById<CompoundButton>(R.id.chk)
        var isChecked = chk.isChecked
        isChecked = ! isChecked
        alertAdapter!!.setShowSystemTray(isChecked)
        alertState.showSystemTray = isChecked
    }

    /**
     * The keys must match restoreState exactly. Enabled is written as 1 or 0, while the other
     * flags are stored as booleans.
     */
    private fun saveState(outState: Bundle) {
        outState.putInt("mId", alertState.id)
        outState.putInt("mEnabled", if (alertState.enabled) 1 else 0)
        outState.putInt("mTriggerLevel", alertState.triggerLevel)
        outState.putBoolean("mOverrideSilent", alertState.overrideSilent)
        outState.putInt("mOverrideVolume", alertState.overrideVolume)
        outState.putInt("mSoundType", alertState.soundType)
        outState.putString("mSoundDisplayName", alertState.soundDisplayName)
        outState.putString("mSoundPath", alertState.soundPath)
        outState.putString("mVibrateId", alertState.vibrateId)
        outState.putInt("mVibrateOnSound", alertState.vibrateOnSound)
        outState.putBoolean("mOverrideNotifications", alertState.overrideNotifications)
        outState.putBoolean("mSystemTrayNotifications", alertState.showSystemTray)
        outState.putBoolean("mPopupNotifications", alertState.showPopup)
        outState.putBoolean("mAccessory", alertState.showAccessory)
    }

    /**
     * Passes the current level under "level" and true under "percent". The tag "batteryDialog" is
     * what onActivityCreated looks up to reattach levelCallback after recreation.
     */
    private fun showTriggerLevelDialog() {
        dismissDialog()
        val hfm = requireActivity().supportFragmentManager
        val fragmentTransaction = hfm.beginTransaction()
        currentDialog = BatteryLevelDialog.Companion.create(levelCallback)
        try {
            val arguments = Bundle()
            arguments.putInt("level", alertState.triggerLevel)
            arguments.putBoolean("percent", true)
            currentDialog?.arguments = arguments
            currentDialog?.show(fragmentTransaction, "batteryDialog")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Home closes the screen without saving. menu_save saves, and saveAlert finishes the activity
     * itself.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            closeActivity()
            return true
        }
        if (id == R.id.menu_save) {
            saveAlert()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {}
    /**
     * Open dialogs are dismissed before the alert values are written to the bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        dismissDialog()
        saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onListItemClick(l: ListView, v: View, pos: Int, id: Long) {
        super.onListItemClick(l, v, pos, id)
        // Rows are matched by the view ids set when they were built. Any other id goes to
        // Logger.logUnhandled().
        when (v.id) {
            R.id.enabled -> onEnabledClick(v)
            R.id.override_silent -> onOverrideSilentClick()
            R.id.override_volume -> onOverrideVolumeClick()
            // Starts the sound chooser with request code 2, the only code onActivityResult
            // handles. The extras carry the current sound, silent, volume and vibrate settings, so
            // the chooser opens on the current choice.
            R.id.sound -> {
                val extras = Bundle()
                extras.putString("id", "")
                extras.putInt(
                    "alert_type",
                    2
                )
                extras.putString("name", alertState.soundDisplayName)
                extras.putInt("type", alertState.soundType)
                extras.putString("path", alertState.soundPath)
                extras.putBoolean("override_silent", alertState.overrideSilent)
                extras.putInt("override_volume", alertState.overrideVolume)
                extras.putBoolean("offer_override_silent", true)
                extras.putString("vibrate_id", alertState.vibrateId)
                extras.putInt("vibrate_on_sound", alertState.vibrateOnSound)
                val intent = Intent()
                intent.component =
                    ComponentName(requireActivity(), ChooseSoundActivity::class.java)
                intent.putExtras(extras)
                startActivityForResult(intent, 2)
            }
            R.id.trigger_level -> showTriggerLevelDialog()
            R.id.override_notifications -> onOverrideNotificationsClick(v)
            R.id.popup_notifications -> onPopupClick(v)
            R.id.system_tray_notifications -> onSystemTrayClick(v)
            R.id.accessory -> onAccessoryClick(v)
            else -> Logger.logUnhandled()
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.d(TAG, "onLoaderReset")
    }

    /**
     * Queries the battery alert table for the single row whose _id equals the id held when the
     * loader is created.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader")
        return CursorLoader(
            requireActivity(),
            AlertUris.getBatteryAlertTableUri(),
            null,
            "_id=?",
            arrayOf(alertState.id.toString()),
            null
        )
    }

    /**
     * Takes one of three paths. On a fresh start with a stored id, the loader fetches the row, and
     * the UI and list adapter appear in onLoadFinished. On a fresh start with id -1, the defaults
     * are built at once. After recreation, the bundle is restored and no query runs. The header
     * divider is added as not selectable, and the transparent selector hides the row press
     * highlight.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val actionBar = (requireActivity() as AppCompatActivity).supportActionBar
        actionBar!!.setTitle(R.string.edit_battery_alert)
        listView.setSelector(android.R.color.transparent)
        val headerView = ActivityIntents.RowViews.divider(requireActivity())
        listView.addHeaderView(headerView, null, false)
        if (savedInstanceState == null) {
            if (alertState.id != - 1) {
                val lm = requireActivity().supportLoaderManager
                lm.initLoader(
                    loaderId,
                    null,
                    this
                )
            } else {
                setDefaults()
                buildUi()
                listView.adapter = adapter
            }
        } else {
            restoreState(savedInstanceState)
            buildUi()
            listView.adapter = adapter
        }
        // Reattaches a level dialog that the fragment manager restored, so its result reaches this
        // instance's alertState. The cast assumes that the fragment under this tag is a
        // BatteryLevelDialog.
        val hfm = requireActivity().supportFragmentManager
        val fragment = hfm.findFragmentByTag("batteryDialog")
        if (fragment != null) {
            val dialog = fragment as BatteryLevelDialog
            currentDialog = dialog
            dialog.setListener(levelCallback)
        }
    }

    /**
     * Handles only request 2, from the sound chooser; a null result only logs. Each sound-related
     * field is replaced, and missing extras fall back to the defaults shown, for example type -1
     * and vibrate-on-sound 1. The sound icon and name, the silent checkbox, the silent adapter and
     * the volume label are then refreshed through views found in the adapter, and each lookup is
     * null-safe.
     */
    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2) {
            if (data == null) {
                Log.e(TAG, "data null")
                return
            }
            alertState.overrideSilent = data.getBooleanExtra("override_silent", false)
            alertState.overrideVolume = data.getIntExtra("override_volume", 0)
            alertState.soundType = data.getIntExtra("type", - 1)
            alertState.soundDisplayName = data.getStringExtra("name")
            alertState.soundPath = data.getStringExtra("path")
            alertState.vibrateId = data.getStringExtra("vibrate_id")
            alertState.vibrateOnSound = data.getIntExtra("vibrate_on_sound", 1)
            val iconId = AlertUris.AlertTypeIcons.iconFor(alertState.soundType)
            val row = adapter.findViewByRowId(R.id.sound)
            val imgIcon = row?.findViewById<View>(R.id.img_icon) as ImageView?
            imgIcon?.setImageResource(iconId)
            val txt2 = row?.findViewById<View>(R.id.txt2) as TextView?
            txt2?.text = alertState.soundDisplayName
            val silentRow = adapter.findViewByRowId(R.id.override_silent)
            silentRow?.findViewById<CompoundButton>(R.id.chk)?.isChecked = alertState.overrideSilent
            silentAdapter?.setOverrideSilent(alertState.overrideSilent, true)
            silentAdapter?.setVolumeText(
                ActivityIntents.volumeLabel(
                    requireActivity(), prefs!!.getInt("audio_stream", 5), alertState.overrideVolume
                )
            )
        } else {
            Log.w(TAG, "Unrecognised request code: $requestCode")
        }
    }

    /**
     * Only the first cursor builds the UI from the loaded row. Later deliveries, such as reloads
     * after the content changes, only replace the stored reference, so edits already on screen are
     * not overwritten.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        Log.i(TAG, "onCreateLoader")
        if (this.cursor == null) {
            loadAlert(cursor)
            buildUi()
            listAdapter = adapter
        }
        this.cursor = cursor
    }

    /**
     * The preferences are read before super.onCreate. If arguments exist but have no "id" key,
     * getInt returns 0, so the fragment treats the alert as stored row 0. Without arguments the id
     * stays -1 and a new alert is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        prefs = PrefsProvider.prefs(activity)
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            alertState.id = args.getInt("id")
        }
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_battery_edit, menu)
    }

    /**
     * Inflates the list layout without a parent; ListFragment then finds its list view inside this
     * layout.
     */
    @SuppressLint("InflateParams")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.i(TAG, "onCreateView()")
        return inflater.inflate(R.layout.list, null)
    }

    /**
     * Closes any open dialog before the fragment goes away.
     */
    override fun onDestroy() {
        dismissDialog()
        super.onDestroy()
    }

    /**
     * Receives results from BatteryLevelDialog. It is reattached in onActivityCreated when that
     * dialog survives recreation.
     */
    inner class LevelCallback : BatteryLevelDialog.Listener {
        override fun onCancel(dialog: DialogFragment?) {
            try {
                dialog?.dismiss()
                currentDialog = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Log.i(TAG, "BatteryLevelDialogCallback(): cancelled")
        }

        @SuppressLint("SetTextI18n")
        override fun onLevelSet(dialog: DialogFragment?, level: Int) {
            // Accepts 1 to 100 inclusive. A value such as 0 or 101 only shows a toast, and the
            // dialog stays open.
            if (level < 1 || level > 100) {
                Toaster.show(activity, getString(R.string.battery_level_invalid), Toast.LENGTH_LONG)
            } else {
                Log.i(TAG, "BatteryLevelDialogCallback(): battery level set to: $level")
                alertState.triggerLevel = level
                val s = "$level%"
                val row = adapter.findViewByRowId(R.id.trigger_level)
                val txtPreview = row?.findViewById<View>(R.id.txt_preview) as TextView?
                txtPreview?.text = s
                try {
                    dialog?.dismiss()
                    currentDialog = null
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                Log.i(TAG, "BatteryLevelDialogCallback(): cancelled")
            }
        }
    }

    /**
     * Both paths dismiss the dialog and clear currentDialog. A chosen volume is stored and
     * relabelled using the same "audio_stream" preference, default 5, that addSilentRow uses.
     */
    private inner class VolumeCallback : VolumeDialog.VolumeCallback {
        override fun onCancelled(dialog: DialogFragment) {
            dialog.dismiss()
            currentDialog = null
        }

        override fun onVolumeChosen(dialog: DialogFragment, volume: Int) {
            alertState.overrideVolume = volume
            val type = prefs!!.getInt(
                "audio_stream",
                5
            )
            silentAdapter!!.setVolumeText(
                ActivityIntents.volumeLabel(activity !!, type, volume)
            )
            dialog.dismiss()
            currentDialog = null
        }
    }

    companion object {
        /**
         * The log tag is BatteryActivity's class name, so entries from this fragment appear under
         * that activity's name.
         */
        private val TAG = BatteryActivity::class.java.name
        /**
         * Derived from the class hash code, which stays constant while the process runs, so
         * initLoader reuses the same loader across recreation.
         */
        private val loaderId = BatteryEditFragment::class.java.hashCode()
    }
}
