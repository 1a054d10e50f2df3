/*
 * Shows one data-usage alert as a list of rows, lets the user edit it, and writes it to the alerts
 * content provider on save. All editable values live in one AlertSettings holder. Rows are built
 * from it once. Clicks in onListItemClick change it and refresh the matching row. Dialogs and the
 * sound-picking activity report back through callbacks that also write into it. On first creation
 * the alert id from the arguments decides between loading the row through a CursorLoader and
 * filling defaults; after recreation the holder is read back from the saved Bundle. saveAlert then
 * updates by id or inserts, and finishes the activity either way.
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
import app.adapter.AbstractRow
import app.adapter.NotificationAdapter
import app.adapter.SilentAdapter
import app.alerts.provider.AlertUris
import app.alerts.provider.AlertUris.MetawatchKeys
import app.backup.ActivityIntents
import app.backup.ActivityIntents.RowViews
import app.backup.AppConstants
import app.dialog.BatteryLevelDialog
import app.dialog.DataAlertTypeDialog
import app.dialog.VolumeDialog
import app.adapter.FolderBinding
import logging.Logger
import app.prefs.PrefsProvider
import app.util.Toaster
import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.activity.BatteryActivity
import com.pelvofen.mailapplib.activity.ChooseSoundActivity

/**
 * Add/edit Data Alerts
 */
@SuppressLint("CommitTransaction")
class DataAlertEditFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Composite adapter holding every row of the list. buildUi fills it once, and it is then set
     * as the list adapter. Callbacks use findViewByRowId on it to reach a row by its view id and
     * refresh that row's preview text.
     */
    private val adapter: FolderBinding = FolderBinding()
    /**
     * The dialog currently shown, if any. dismissDialog closes it before another dialog opens and
     * when state is saved or the fragment is destroyed. Each callback sets it back to null after
     * dismissing its dialog.
     */
    private var currentDialog: DialogFragment? = null
    /**
     * Cursor from the latest onLoadFinished. While it is null, the next load result is treated as
     * the first one and builds the UI.
     */
    private var cursor: Cursor? = null
    /**
     * Callback instances are held in fields so that the same objects can be attached to dialogs
     * first shown and to dialogs found again by tag after recreation.
     */
    private val levelCallback = BatteryLevelCallback()
    private val typeCallback = AlertTypeCallback()
    private val volumeCallback = VolumeCallback()
    /**
     * Working copy of the alert. Every row takes its initial state from here, every edit writes
     * here, and saveAlert copies it field by field into ContentValues.
     */
    private val alertSettings = AlertSettings()
    /**
     * Set in onCreate. Read for the "audio_stream" key, default 5, when the override volume label
     * is built.
     */
    private var prefs : SharedPreferences? = null

    /**
     * Child rows under the override-silent row. Created in addSilentRow, so toggleOverrideSilent
     * and VolumeCallback need buildUi to have run first.
     */
    private var volumeRow: SilentAdapter? = null
    /**
     * Child rows for system tray, popup and accessory. Created in addNotificationsRows, so the
     * three notification toggles need buildUi to have run first.
     */
    private var notificationToggles: NotificationAdapter? = null

    /**
     * Keeps buildUi from adding the rows to the adapter a second time.
     */
    private var uiBuilt = false


    @Suppress("SpellCheckingInspection")
    private fun toggleSystemTray(v: View) {
        val checkbox = v.findViewById<CompoundButton>(R.id.chk)
        // The new value is the inverse of the checkbox as it stands at click time. This method
        // does not set the checkbox itself; only setShowSystemTray and the stored setting receive
        // the new value.
        val isChecked = !checkbox.isChecked
        // Manually toggle the system tray child rows on or off.
        notificationToggles!!.setShowSystemTray(isChecked)
        alertSettings.systemTrayNotifications = isChecked
    }

    private fun showTriggerLevelDialog() {
        showBatteryLevelDialog()
    }

    /**
     * Called only when the fragment is recreated from a Bundle. Dialogs that survived in the
     * fragment manager are found by the tags used in show(), and each gets this fragment's
     * callback instance. If both tags are found, the alert type dialog is the one left in
     * currentDialog.
     */
    private fun restoreDialogCallbacks() {
        val fm = requireActivity().supportFragmentManager
        var frag = fm.findFragmentByTag("dataDialog")

        if (frag != null) {
            currentDialog = frag as DialogFragment
            (currentDialog as BatteryLevelDialog).setListener(levelCallback)
        }

        frag = fm.findFragmentByTag("dataAlertType")

        if (frag != null) {
            currentDialog = frag as DialogFragment
            (currentDialog as DataAlertTypeDialog).setListener(typeCallback)
        }
    }

    private fun saveState(outState: Bundle) {
        // Every AlertSettings field is written under an "m"-prefixed key, and restoreState reads
        // the same keys back, so a new field must be added to both. enabled is stored as an int, 1
        // or 0, while the other flags are stored as booleans.
        outState.putInt("mEnabled", if (alertSettings.enabled) 1 else 0)
        outState.putInt("mId", alertSettings.alertId)
        outState.putInt("mTriggerLevel", alertSettings.triggerLevel)
        outState.putBoolean("mOverrideSilent", alertSettings.overrideSilent)
        outState.putInt("mOverrideVolume", alertSettings.overrideVolume)
        outState.putInt("mSoundType", alertSettings.soundType)
        outState.putString("mSoundDisplayName", alertSettings.soundDisplayName)
        outState.putString("mSoundPath", alertSettings.soundPath)
        outState.putInt("mType", alertSettings.triggerType)
        outState.putString("mVibrateId", alertSettings.vibrateId)
        outState.putInt("mVibrateOnSound", alertSettings.vibrateOnSound)
        outState.putBoolean("mOverrideNotifications", alertSettings.overrideNotifications)
        outState.putBoolean("mSystemTrayNotifications", alertSettings.systemTrayNotifications)
        outState.putBoolean("mPopupNotifications", alertSettings.popupNotifications)
        outState.putBoolean("mAccessoryNotifications", alertSettings.accessoryNotifications)
    }

    private fun showAlertTypeDialog() {
        // Closing any open dialog first keeps currentDialog pointing at the one visible dialog.
        dismissDialog()
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        currentDialog = DataAlertTypeDialog.Companion.create(typeCallback)
        try {
            val args = Bundle()
            // The current trigger level goes in under "level", the same key the battery level
            // dialog receives.
            args.putInt("level", alertSettings.triggerLevel)
            currentDialog?.arguments = args
            currentDialog?.show(ft, "dataAlertType")
        } catch (e: Exception) {
            // An exception while showing is logged and not rethrown.
            Log.e(TAG, e.toString())
        }

    }

    /**
     * Fire up a dialog to allow the user to choose the alert level.
     */
    private fun showBatteryLevelDialog() {
        dismissDialog()
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        // The dialog opens with the current level. Its title and the "percent" flag depend on
        // triggerType.
        currentDialog = BatteryLevelDialog.Companion.create(levelCallback)
        try {
            val args = Bundle()
            args.putInt("level", alertSettings.triggerLevel)
            val mbUsed: String
            // triggerType 1 gets the trigger_mb_used title and no "percent" argument. Any other
            // type sets "percent" to true and uses the trigger_percent_plan_used title.
            if (alertSettings.triggerType == 1) {
                 mbUsed = getString(R.string.trigger_mb_used)
            } else {
                args.putBoolean("percent", true)
                mbUsed = getString(R.string.trigger_percent_plan_used)
            }
            args.putString("title", mbUsed)
            args.putString("hint", getString(R.string.dialog_hint_data_level))
            currentDialog?.arguments = args
            currentDialog?.show(ft, "dataDialog")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }

    }

    /**
     * Fires up a dialog, which allows the user to choose the override volume.
     * @param volume The initially selected volume
     * *
     * @param callback callback called with volume set.
     */
    private fun showVolumeDialog(volume: Int, callback: VolumeDialog.VolumeCallback) {
        dismissDialog()
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        // The tag "volume_tag" given to show() below is the one restoreState looks up to reattach
        // volumeCallback.
        currentDialog = VolumeDialog.newInstance(callback)
        try {
            val args = Bundle()
            args.putInt("volume", volume)
            currentDialog?.arguments = args
            currentDialog?.show(ft, "volume_tag")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }

    }

    /**
     * Build the UI
     */
    private fun buildUi() {
        // The call order fixes the row order. The list shows enabled, a divider, then sound, alert
        // type and trigger level, another divider, then the silent row with its volume child rows,
        // then the notification rows, which add their own leading divider, and a last divider.
        if (!uiBuilt) {
            addEnabledRow()
            adapter.addHeader(ActivityIntents.RowViews.divider(requireActivity()))
            addSoundRow()
            addAlertTypeRow()
            addTriggerLevelRow()
            adapter.addHeader(ActivityIntents.RowViews.divider(requireActivity()))
            addSilentRow()
            addNotificationsRows()
            adapter.addHeader(ActivityIntents.RowViews.divider(requireActivity()))
            uiBuilt = true
        } else {
            Log.e(TAG, "build(): Cannot build UI twice")
        }
    }


    private fun addAlertTypeRow() {
        val activity = requireActivity()
        // The preview is the label for the current triggerType. AlertTypeCallback.onTypeSelected
        // rewrites this row's txt_preview when the type changes.
        val v = ActivityIntents.RowViews.textRow(activity, R.string.alert_type, MetawatchKeys.DataUsageLabels.getDataUsageLabel(requireContext(), alertSettings.triggerType), R.string.hint_data_alert_type)
        // Row ids are what onListItemClick switches on and what findViewByRowId searches for, so
        // each id must be used by only one row.
        v.id = R.id.alert_type
        adapter.addView(v, true)
    }

    private fun addEnabledRow() {
        val row = RowViews.checkRow(requireActivity(), R.string.enabled, R.string.hint_data_alert_enabled)
        row.id = R.id.enabled
        val checkbox = row.findViewById<CompoundButton>(R.id.chk)
        // The checkbox starts from the stored value. toggleEnabled later flips it directly.
        checkbox.isChecked = alertSettings.enabled
        adapter.addView(row, true)
    }


    @Suppress("SpellCheckingInspection")
    private fun addNotificationsRows() {
        adapter.addHeader(RowViews.divider(requireActivity()))
        val row = RowViews.checkRow(requireActivity(), R.string.override_notifications, R.string.hint_override)
        row.id = R.id.override_notifications
        val checkbox = row.findViewById<CompoundButton>(R.id.chk)
        checkbox.isChecked = alertSettings.overrideNotifications
        adapter.addView(row, true)

        // There are three sub items: system tray, popup and accessory. Their list starts empty
        // with this capacity, and their initial states are passed separately.
        val subItemCount = 3

        val items = ArrayList<AbstractRow>(subItemCount)
        val state1 = alertSettings.systemTrayNotifications
        val state2 = alertSettings.popupNotifications
        val state3 = alertSettings.accessoryNotifications

        notificationToggles = NotificationAdapter(requireActivity(), items, state1, state2, state3)
        // Manually call set override notifications to set the state of the sub items
        notificationToggles!!.setOverrideNotifications(alertSettings.overrideNotifications, false)
        adapter.addAdapter(notificationToggles!!)
    }

    /**
     * Add the override silent row
     */
    @SuppressLint("InflateParams")
    private fun addSilentRow() {

        val inflater = requireActivity().layoutInflater
        // The row is inflated without a parent, which is why InflateParams is suppressed. Its
        // label, hint and id are then filled in by hand.
        val row = inflater.inflate(R.layout.row_checkbox, null)
        row.id = R.id.override_silent
        row.findViewById<TextView>(R.id.txt).setText(R.string.override_silent)
        val hint = row.findViewById<TextView>(R.id.txt_hint)
        hint.visibility = View.VISIBLE
        // The hint view is made visible before its text is set.
        hint.setText(R.string.hint_override_silent)

        if (alertSettings.overrideSilent) {
            row.findViewById<View>(R.id.override_silent)
            row.findViewById<CompoundButton>(R.id.chk).isChecked = true

        }

        val activity = this.activity
        volumeRow = if (activity  != null) {
            // The volume child adapter starts with an empty list of capacity one.
            SilentAdapter(activity, ArrayList(1))
        } else {
            null
        }
        // The child rows start in the stored override-silent state, with false passed here and
        // true when toggled by a click.
        volumeRow!!.setOverrideSilent(alertSettings.overrideSilent, false)

        // The volume label combines the "audio_stream" preference, default 5, with overrideVolume.
        // VolumeCallback.onVolumeChosen builds it the same way, so the two must stay in step.
        val stream = prefs!!.getInt("audio_stream", 5)
        volumeRow!!.setVolumeText(ActivityIntents.volumeLabel(requireActivity(), stream, alertSettings.overrideVolume))

        // The silent row is added before its child adapter, so the volume row appears directly
        // below it.
        adapter.addView(row, true)
        adapter.addAdapter(volumeRow!!)
    }

    private fun addSoundRow() {
        // The label passed to iconRow is replaced on txt1 right after by data_alert_sound. The
        // second text shows soundDisplayName, which onActivityResult later rewrites on txt2.
        val row = RowViews.iconRow(requireActivity(), R.drawable.ic_list_alert, R.string.battery_alert_sound, alertSettings.soundDisplayName)
        row.id = R.id.sound
        val text1 = row.findViewById<TextView>(R.id.txt1)
        text1.setText(R.string.data_alert_sound)
        adapter.addView(row, true)
    }

    private fun addTriggerLevelRow() {
        // With triggerLevel 20 and triggerType 1, format_mb_used is filled with 20. With any other
        // type, format_percent_plan_used is filled with 20 and a literal "%" as its second
        // argument. onTypeSelected and onLevelSet repeat the same branch.
        val triggerLevel : String = if (alertSettings.triggerType == 1) {
             String.format(getString(R.string.format_mb_used), alertSettings.triggerLevel);
        } else {
             String.format(getString(R.string.format_percent_plan_used), alertSettings.triggerLevel, "%");
        }
        val row = RowViews.textRow(requireActivity(), R.string.trigger_level, triggerLevel, R.string.hint_data_alert_trigger_level)
        row.id = R.id.trigger_level
        adapter.addView(row, true)
    }

    /**
     * If there is a single alert, this method loads it for editing.
     * @param data cursor reference
     */
    private fun loadAlertFromCursor(data: Cursor?) {
        // A null or empty cursor changes nothing. alertSettings then keeps its field initializers
        // and the alertId set in onCreate, and setDefaults is not applied.
        if (data == null || data.count == 0) {
        } else {
            // Assume we only care about the first one
            data.moveToFirst()
            // Only the first row is read. Integer flag columns count as true only when they equal
            // 1; any other value gives false.
            alertSettings.enabled = data.getInt(data.getColumnIndex("enabled")) == 1
            alertSettings.alertId = data.getInt(data.getColumnIndex("_id"))
            alertSettings.triggerLevel = data.getInt(data.getColumnIndex("triggerLevel"))
            alertSettings.overrideSilent = data.getInt(data.getColumnIndex("overrideSilent")) == 1
            alertSettings.overrideVolume = data.getInt(data.getColumnIndex("overrideVolume"))
            alertSettings.soundType = data.getInt (data.getColumnIndex("soundType"))
            alertSettings.soundDisplayName =  data.getString(data.getColumnIndex("displayName"))
            alertSettings.soundPath = data.getString(data.getColumnIndex("soundFile"))
            alertSettings.triggerType = data.getInt(data.getColumnIndex("triggerType"))
            alertSettings.vibrateId = data.getString(data.getColumnIndex("vibrateId"))
            alertSettings.vibrateOnSound = data.getInt(data.getColumnIndex("vibrateOnSound"))
            alertSettings.overrideNotifications = data.getInt(data.getColumnIndex("overrideNotifications")) == 1
            alertSettings.systemTrayNotifications = data.getInt(data.getColumnIndex("showSystemTray")) == 1
            alertSettings.popupNotifications = data.getInt(data.getColumnIndex("showPopup")) == 1
            alertSettings.accessoryNotifications = data.getInt(data.getColumnIndex("showAccessory")) == 1
        }
    }

    /**
     * Set the app default state
     */
    private fun setDefaults() {
        // Applied only on first creation of a new alert, where no loader runs. alertId is left
        // untouched, so it keeps marking the alert as new.
        alertSettings.enabled = true
        alertSettings.triggerLevel = 20
        alertSettings.overrideSilent = false
        alertSettings.overrideVolume = 4
        alertSettings.soundType = 8
        alertSettings.soundDisplayName = AppConstants.DEFAULT_SOUND_NAME
        alertSettings.soundPath = AppConstants.DEFAULT_SOUND_PATH
        alertSettings.triggerType = 1
        alertSettings.vibrateId = "1"
        alertSettings.vibrateOnSound = 1
        alertSettings.overrideNotifications = false
        alertSettings.systemTrayNotifications = false
        alertSettings.popupNotifications = false
        alertSettings.accessoryNotifications = false
    }

    /**
     * Dismisses the current dialog
     */
    private fun dismissDialog() {
        if (currentDialog != null) {
            try {
                // An exception from dismiss is printed and swallowed. currentDialog is not cleared
                // here.
                currentDialog!!.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Handle action bar Home button click
     */
    private fun finishActivity() {
        requireActivity().finish()
    }

    /**
     * Save the alert through the ContentProvider
     */
    private fun saveAlert() {
        // Flags are put as booleans here, while loadAlertFromCursor reads the same columns back as
        // ints compared with 1.
        val cr = requireActivity().contentResolver
        val values = ContentValues()
        values.put("enabled", alertSettings.enabled)
        values.put("overrideSilent", alertSettings.overrideSilent)
        values.put("overrideVolume", alertSettings.overrideVolume)
        values.put("displayName", alertSettings.soundDisplayName)
        values.put("soundFile", alertSettings.soundPath)
        values.put("soundType", alertSettings.soundType)
        values.put("triggerLevel", alertSettings.triggerLevel)
        values.put("triggerType", alertSettings.triggerType)
        // triggered is reset to 0 on every save, for an update as well as an insert.
        values.put("triggered", 0)
        values.put("vibrateId", alertSettings.vibrateId)
        values.put("vibrateOnSound", alertSettings.vibrateOnSound)
        values.put("overrideNotifications", alertSettings.overrideNotifications)
        values.put("showSystemTray", alertSettings.systemTrayNotifications)
        values.put("showPopup", alertSettings.popupNotifications)
        values.put("showAccessory", alertSettings.accessoryNotifications)

        // alertId is -1 for a new alert; the same marker decides in onActivityCreated whether the loader runs.
        if (alertSettings.alertId >= 0) {
            // Update mode
            val rows = cr.update(AlertUris.dataAlertTableUri, values, "_id=?", arrayOf(alertSettings.alertId.toString()))
            // Only exactly one updated row counts as success. Zero rows, or more than one, shows
            // the error toast.
            if (rows == 1) {
                Log.i(TAG, "handleSave(): Data alarm updated")
                Toaster.show(activity, getString(R.string.saved), Toast.LENGTH_SHORT)
            } else {
                Log.e(TAG, "handleSave(): Data alarm update failed: " + alertSettings.alertId)
                Toaster.showError(requireActivity())
            }
        } else {
            // Create mode
            val uri = cr.insert(AlertUris.dataAlertTableUri, values)
            // The insert counts as successful when the provider returns a non-null Uri.
            if (uri != null) {
                Log.i(TAG, "handleSave(): Data alarm created")
                Toaster.show(activity, getString(R.string.saved), Toast.LENGTH_SHORT)
            } else {
                Log.e(TAG, "handleSave(): Data alarm create failed: ")
                Toaster.showError(requireActivity())
            }
        }
        // The activity finishes whether the save succeeded or failed.
        requireActivity().finish()
    }

    /**
     * Restore the fragment state
     * @param in data state
     */
    private fun restoreState(`in`: Bundle) {
        // Defaults apply only to missing keys. enabled falls back to 1, which reads as true. The
        // keys read without a default fall back to the Bundle's own 0, false or null.
        alertSettings.enabled = `in`.getInt("mEnabled", 1) == 1
        alertSettings.alertId = `in`.getInt("mId", 0)
        alertSettings.triggerLevel = `in`.getInt("mTriggerLevel", 0)
        alertSettings.overrideSilent = `in`.getBoolean("mOverrideSilent", false)
        alertSettings.overrideVolume = `in`.getInt("mOverrideVolume", 0)
        alertSettings.soundType = `in`.getInt("mSoundType", 0)
        alertSettings.soundDisplayName = `in`.getString("mSoundDisplayName")
        alertSettings.soundPath = `in`.getString("mSoundPath")
        alertSettings.triggerType = `in`.getInt("mType")
        alertSettings.vibrateId = `in`.getString("mVibrateId")
        alertSettings.vibrateOnSound = `in`.getInt("mVibrateOnSound")
        alertSettings.overrideNotifications = `in`.getBoolean("mOverrideNotifications")
        alertSettings.systemTrayNotifications = `in`.getBoolean("mSystemTrayNotifications")
        alertSettings.popupNotifications = `in`.getBoolean("mPopupNotifications")
        alertSettings.accessoryNotifications = `in`.getBoolean("mAccessoryNotifications")

        // Only the volume dialog is reattached here. The level and type dialogs are reattached in
        // restoreDialogCallbacks, which onActivityCreated calls just before this method.
        val fm = requireActivity().supportFragmentManager
        val frag = fm.findFragmentByTag("volume_tag")

        if (frag != null) {
            currentDialog = frag as DialogFragment
            (currentDialog as VolumeDialog).setListener(volumeCallback)
        }
    }

    @Suppress("SpellCheckingInspection")
    private fun toggleAccessory(v: View) {
        val checkbox = v.findViewById<CompoundButton>(R.id.chk)
        val newValue = !checkbox.isChecked
        notificationToggles!!.setShowAccessory(newValue)
        alertSettings.accessoryNotifications = newValue
    }

    private fun onAlertTypeClicked() {
        showAlertTypeDialog()
    }

    /**
     * Toggles the Enabled toggle on/off
     */
    private fun toggleEnabled(v: View) {
        // Unlike the tray, popup and accessory toggles, this method sets the checkbox itself as
        // well as the stored value.
        val checkbox = v.findViewById<CompoundButton>(R.id.chk)
        val enabled = !checkbox.isChecked
        checkbox.isChecked = enabled
        alertSettings.enabled = enabled
    }

    @Suppress("SpellCheckingInspection")
    private fun toggleOverrideNotifications(v: View) {
        val checkbox = v.findViewById<CompoundButton>(R.id.chk)
        val newValue = !checkbox.isChecked
        checkbox.isChecked = newValue
        // Manually toggle the notification child rows on or off.
        notificationToggles!!.setOverrideNotifications(newValue, true)
        alertSettings.overrideNotifications = newValue
    }

    /**
     * Toggle override silent on or off
     */
    @Suppress("SpellCheckingInspection")
    private fun toggleOverrideSilent() {
        // The row is found through the adapter, not through a clicked view. If it is missing, the
        // checkbox is null, counts as unchecked, and the new value becomes true.
        val row = adapter.findViewByRowId(R.id.override_silent)
        val checkbox = row?.findViewById<CompoundButton>(R.id.chk)
        val overrideSilent = !(checkbox?.isChecked ?: false)
        alertSettings.overrideSilent = overrideSilent
        volumeRow!!.setOverrideSilent(overrideSilent, true)

        // The checkbox is set after the child rows are updated, so it matches the stored value.
        checkbox?.isChecked = alertSettings.overrideSilent
    }

    private fun onVolumeClicked() {
        showVolumeDialog(alertSettings.overrideVolume, volumeCallback)
    }

    private fun togglePopup(v: View){
        // When LITE_POPUP is set, a toast appears and neither the popup row nor the stored setting
        // changes.
        if (AppConstants.LITE_POPUP) {
            Toaster.show(activity, getString(R.string.cannot_change), Toast.LENGTH_SHORT)
            return
        }
        val checkbox = v.findViewById<CompoundButton>(R.id.chk)
        val newValue = !checkbox.isChecked
        notificationToggles!!.setShowPopup(newValue)
        alertSettings.popupNotifications = newValue
    }

    private fun chooseSound() {
        // Current sound, vibrate and override settings go to ChooseSoundActivity, with an empty id
        // and alert_type 3. onActivityResult reads the result under the matching key names.
        val args = Bundle()
        args.putString("id", "")
        args.putInt("alert_type", 3)
        args.putString("name", alertSettings.soundDisplayName)
        args.putInt("type", alertSettings.soundType)
        args.putString("path", alertSettings.soundPath)
        args.putBoolean("override_silent", alertSettings.overrideSilent)
        args.putInt("override_volume", alertSettings.overrideVolume)
        args.putBoolean("offer_override_silent", true)
        args.putString("vibrate_id", alertSettings.vibrateId)
        args.putInt("vibrate_on_sound", alertSettings.vibrateOnSound)
        val i = Intent()
        i.component = ComponentName(requireActivity(), ChooseSoundActivity::class.java)
        i.putExtras(args)
        // The result comes back to onActivityResult under REQUEST_CODE.
        startActivityForResult(i, REQUEST_CODE)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        // Home finishes without saving. menu_save calls saveAlert, which finishes the activity
        // itself.
        if (itemId == android.R.id.home) {
            finishActivity()
            return true
        } else if (itemId == R.id.menu_save) {
            saveAlert()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Leaves the menu exactly as onCreateOptionsMenu inflated it.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {

    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Any open dialog is dismissed before the settings are written to the Bundle.
        dismissDialog()
        saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        // Each branch is chosen by the clicked row's view id. Top-level ids are set by the add*Row
        // methods. The volume, system tray, popup and accessory rows must carry their ids from the
        // child adapters for their branches to run.
        when (v.id) {

            R.id.enabled -> toggleEnabled(v)
            R.id.override_silent -> toggleOverrideSilent()
            R.id.override_volume -> onVolumeClicked()
            R.id.sound -> chooseSound()
            R.id.alert_type -> onAlertTypeClicked()
            R.id.trigger_level -> showTriggerLevelDialog()
            R.id.override_notifications -> toggleOverrideNotifications(v)
            R.id.system_tray_notifications -> toggleSystemTray(v)
            R.id.popup_notifications -> togglePopup(v)
            R.id.accessory -> toggleAccessory(v)
            else -> Logger.e() // Unrecognised clicked
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.d(TAG, "onLoaderReset")
    }

    /**
     * Selects the single row whose _id equals alertId. loadAlertFromCursor reads only the first
     * row of the result.
     */
    override fun onCreateLoader(id: Int, bundle: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader")
        return CursorLoader(requireActivity(), AlertUris.dataAlertTableUri, null, "_id=?", arrayOf(alertSettings.alertId.toString()), null)
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        val activity = requireActivity() as AppCompatActivity
        val actionBar = activity.supportActionBar
        // The action bar must exist here, because it is dereferenced without a check.
        actionBar!!.setTitle(R.string.edit_data_alert)
        // Remove the selector
        listView.setSelector(android.R.color.transparent)
        // Add the header row
        listView.addHeaderView(RowViews.divider(requireActivity()), null, false)

        // A null bundle means first creation, where the alertId from the arguments picks edit or
        // new mode. For an existing alert the UI is built later, in onLoadFinished.
        if (bundle == null) {
            // A specific alert id means we are in editing mode
            if (alertSettings.alertId != -1) {
                val loaderManager = requireActivity().supportLoaderManager
                loaderManager.initLoader(LOADER_ID, null, this)
            } else {
                setDefaults()
                buildUi()
                listView.adapter = adapter
            }
        } else {
            // On recreation the dialog callbacks are reattached first, then the values come from
            // the Bundle. No loader runs, so edits made before recreation are kept.
            restoreDialogCallbacks()
            restoreState(bundle)
            buildUi()
            listView.adapter = adapter
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null Intent leaves every setting unchanged. The result code is not checked.
        if (requestCode == REQUEST_CODE) {
            if (data != null) {
                // Missing extras fall back to false, 0, -1, null and 1 respectively.
                alertSettings.overrideSilent = data.getBooleanExtra("override_silent", false)
                alertSettings.overrideVolume = data.getIntExtra("override_volume", 0)
                alertSettings.soundType = data.getIntExtra("type", -1)
                alertSettings.soundDisplayName = data.getStringExtra("name")
                alertSettings.soundPath = data.getStringExtra("path")
                alertSettings.vibrateId = data.getStringExtra("vibrate_id")
                alertSettings.vibrateOnSound = data.getIntExtra("vibrate_on_sound", 1)

                // Only the sound row's icon and preview are refreshed here. The override-silent
                // checkbox and volume label are not rebuilt from the new values.
                val iconResId = AlertUris.AlertTypeIcons.iconFor(alertSettings.soundType)
                val row = adapter.findViewByRowId(R.id.sound)

                val icon = row?.findViewById<ImageView>(R.id.img_icon)

                if (icon != null) {
                    icon.setImageResource(iconResId)
                }
                val preview = row?.findViewById<TextView>(R.id.txt2)
                if (preview != null) {
                    preview.text = alertSettings.soundDisplayName
                }
            } else {
                Log.e(TAG, "data null")
            }
        } else {
            Log.w(TAG, "Unrecognised request code: " + requestCode.toString())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // prefs must be set before buildUi runs in onActivityCreated or onLoadFinished, because
        // addSilentRow dereferences it.
        prefs = PrefsProvider.prefs(activity)
        val args = arguments
        if (args != null) {
            // If the arguments exist but have no "id", getInt returns 0, which is not -1, so the
            // loader runs for _id 0.
            alertSettings.alertId = args.getInt("id")
        }
        // Without this call, onCreateOptionsMenu and the save item would not be used.
        setHasOptionsMenu(true)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        Log.i(TAG, "onCreateLoader")
        // Only the first delivery fills the settings and builds the UI. Later deliveries only
        // replace the stored cursor, so rows and edits are not overwritten.
        if (cursor == null) {
            loadAlertFromCursor(data)
            buildUi()
            listAdapter = adapter
        }
        cursor = data
    }

    override fun onCreateOptionsMenu(menu: Menu, inf: MenuInflater) {
        // The inflated menu supplies the menu_save item handled in onOptionsItemSelected.
        inf.inflate(R.menu.fragment_battery_edit, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {
        Log.i(TAG, "onCreateView()")
        // The layout is inflated without attaching it to the container. ListFragment then uses the
        // list in it for listView.
        return inflater.inflate(R.layout.list, null)
    }

    override fun onDestroy() {
        // Closing the tracked dialog here keeps it from outliving this fragment.
        dismissDialog()
        super.onDestroy()
    }


    /**
     * Plain mutable holder. Its initializers hold until the arguments, the loader, setDefaults,
     * the Bundle or a callback overwrite a field.
     */
    private class AlertSettings {
        internal var enabled : Boolean = true
        /**
         * -1 marks a new alert. onActivityCreated tests it with != -1 and saveAlert with >= 0.
         */
        internal var alertId: Int = -1
        internal var triggerLevel : Int = 0
        internal var overrideSilent : Boolean = false
        internal var overrideVolume : Int = 0
        internal var soundType : Int = 0
        internal var soundDisplayName : String? = null
        internal var soundPath : String? = null
        internal var triggerType : Int = 0
        internal var vibrateId : String? = null
        internal var vibrateOnSound : Int = 0
        internal var overrideNotifications : Boolean = false
        internal var systemTrayNotifications : Boolean = false
        internal var popupNotifications : Boolean = false
        internal var accessoryNotifications : Boolean = false
    }

    //////////////////////////////////////////////////
    // Listeners
    //////////////////////////////////////////////////

    private inner class VolumeCallback : VolumeDialog.VolumeCallback {
        /**
         * Cancelling leaves overrideVolume unchanged and clears the tracked dialog.
         */
        override fun onCancelled(d: DialogFragment) {
            d.dismiss()
            currentDialog = null
        }

        override fun onVolumeChosen(d: DialogFragment, i: Int) {
            // The chosen value is stored first. The label is then rebuilt from the same stream
            // preference as in addSilentRow, which needs the fragment attached because activity is
            // dereferenced.
            alertSettings.overrideVolume = i
            val stream = prefs!!.getInt("audio_stream", 5)
            volumeRow!!.setVolumeText(ActivityIntents.volumeLabel(activity!!, stream, i))

            d.dismiss()
            currentDialog = null
        }


    }

    /**
     * Handles alert type callbacks from the selection dialog
     */
    private inner class AlertTypeCallback : DataAlertTypeDialog.Listener {
        override fun onCancel(d: DialogFragment?) {
            d?.dismiss()
            currentDialog = null
        }

        /**
         * which is stored directly as triggerType. Both previews are refreshed because the level
         * text depends on the type: level 20 switches from the format_mb_used text to the
         * format_percent_plan_used text when the type leaves 1. triggerLevel itself is not
         * changed.
         */
        override fun onTypeSelected(d: DialogFragment?, which: Int) {
            alertSettings.triggerType = which
            val triggerTypeRow = adapter.findViewByRowId(R.id.alert_type)
            val triggerPreview = triggerTypeRow?.findViewById<TextView>(R.id.txt_preview)
            triggerPreview?.text = MetawatchKeys.DataUsageLabels.getDataUsageLabel(requireContext(), which)

            val triggerLevelRow = adapter.findViewByRowId(R.id.trigger_level)
            val levelPreview = triggerLevelRow?.findViewById<TextView>(R.id.txt_preview)
            val text: String
            if (alertSettings.triggerType == 1) {
                text = String.format(getString(R.string.format_mb_used), alertSettings.triggerLevel)
            } else {
                text = String.format(getString(R.string.format_percent_plan_used), alertSettings.triggerLevel, "%")
            }
            levelPreview?.text = text

            d?.dismiss()
            currentDialog = null
        }
    }

    private inner class BatteryLevelCallback : BatteryLevelDialog.Listener {
        override fun onCancel(d: DialogFragment?) {
            try {
                d?.dismiss()
                currentDialog = null
            } catch (e: Exception) {
                e.printStackTrace()
            }

            Log.i(TAG, "BatteryLevelDialogCallback(): cancelled")
        }

        /**
         * The level is stored and its preview reformatted for the current triggerType, using the
         * same branch as addTriggerLevelRow. Dismiss failures are printed and swallowed.
         */
        override fun onLevelSet(d: DialogFragment?, level: Int) {
            Log.i(TAG, "BatteryLevelDialogCallback(): battery level set to: $level")
            alertSettings.triggerLevel = level
            val triggerLevelRow = adapter.findViewByRowId(R.id.trigger_level)
            val levelPreview = triggerLevelRow?.findViewById<TextView>(R.id.txt_preview)
            val str: String
            if (alertSettings.triggerType == 1) {
                str = String.format(getString(R.string.format_mb_used), alertSettings.triggerLevel)
            } else {
                str = String.format(getString(R.string.format_percent_plan_used), alertSettings.triggerLevel, "%")
            }
            levelPreview?.text = str
            try {
                d?.dismiss()
                currentDialog = null
            } catch (e: Exception) {
                e.printStackTrace()
            }

            Log.i(TAG, "BatteryLevelDialogCallback(): cancelled")
        }
    }

    companion object {
        /* Request code to child activity */
        private val REQUEST_CODE = 2
        /**
         * Log lines from this fragment use BatteryActivity's class name as their tag.
         */
        private val TAG = BatteryActivity::class.java.name
        /**
         * The identity hash of the class object stays constant within one process, so initLoader
         * keeps finding the same loader.
         */
        private val LOADER_ID = DataAlertEditFragment::class.java.hashCode()
    }
}
