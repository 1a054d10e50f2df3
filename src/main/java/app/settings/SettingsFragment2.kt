/*
 * Builds and runs a settings screen as a ListFragment: rows made by RowViews are added to a
 * FolderBinding adapter and tagged with view ids, and onListItemClick maps those ids to actions.
 * onCreate loads the preferences and creates the adapter. onActivityCreated then builds the rows
 * from stored values and installs the adapter, so onCreate must run first. Checkbox rows flip
 * their state and write a boolean key, while text rows open an interval or audio stream picker or
 * a system settings screen. Pickers are shown under fixed fragment tags and tracked in
 * currentDialog, and restoreDialogs rebinds them to the same listener objects after recreation.
 */
package app.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.ListFragment
import app.backup.ActivityIntents
import app.backup.ActivityIntents.RowViews
import app.backup.AppConstants
import app.backup.Features
import app.backup.NotificationUtils
import app.dialog.AudioStreamDialog
import app.dialog.CheckIntervalDialog
import app.dialog.WifiSleepDialog
import app.prefs.PrefsProvider
import app.adapter.FolderBinding
import app.util.Toaster
import com.pelvofen.mailapplib.R

/**
 * Each row's view id, set when the row is added, is the only link between a row and its click
 * action.
 */
class SettingsFragment2 : ListFragment() {
    companion object {
        /**
         * Log tag for all Log calls here: the fully qualified class name.
         */
        private val TAG = SettingsFragment2::class.java.name
        /**
         * Fragment tag for the audio stream picker. showAudioStreamDialog shows under it and
         * restoreDialogs searches for it, so both rely on this one value.
         */
        private val audioDialogTag = AudioStreamDialog::class.java.name
        /**
         * Held in the companion object, so one reference is shared by every instance of this
         * class. It is set in onCreate and read with !! by the add...Row and toggle methods, which
         * throw if called before it is set.
         */
        private var prefs: SharedPreferences? = null

    }

    /**
     * Receives every header and row. It is created in onCreate, filled by buildSettingsList, then
     * passed to setListAdapter.
     */
    private var adapter: FolderBinding? = null
    /**
     * Per-instance guard for buildSettingsList. A recreated fragment is a new instance and starts
     * false, so its rows are built again.
     */
    private var built = false
    /**
     * Row views are kept so later callbacks can reach the row's chk checkbox or txt_preview text.
     * Each is null until the method that creates its row runs.
     */
    private var audioStreamView: View? = null
    private var idleTimeoutView: View? = null
    private var idleRetryView: View? = null
    private var audioStreamFollowSilentView: View? = null
    private var attachSoundView: View? = null
    /**
     * The picker last shown or restored. Each listener clears it after dismissing, and each show
     * method dismisses it before opening a new picker.
     */
    private var currentDialog: DialogFragment? = null
    private var wifiSleepView: View? = null
    private var disableDozeView: View? = null
    private var enableWatchAppView: View? = null
    private var ignoreReadEmailsView: View? = null
    /**
     * Stores the chosen interval under idle_retry through PrefsProvider rather than prefs,
     * relabels the row with getIntervalLabel, then dismisses and forgets the dialog. idleRetryView
     * must already be built, or the !! throws.
     */
    private val idleRetryListener = object : CheckIntervalDialog.Listener {
        override fun onIntervalSelected(dialog: DialogFragment?, interval: Int) {
            PrefsProvider.getPreferences(activity).edit().putInt("idle_retry", interval).apply()
            idleRetryView!!.findViewById<TextView>(R.id.txt_preview).text = NotificationUtils.getIntervalLabel(interval)
            dialog?.dismiss()
            currentDialog = null
        }

        // Cancelling stores nothing and leaves the row's preview text as it was.
        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            currentDialog = null
        }
    }

    /**
     * Same flow as idleRetryListener, but for the idle_timeout key. It uses getIntervalLabelText,
     * matching addIdleTimeoutRow, so the row reads the same way before and after a pick.
     */
    private val idleTimeoutListener = object : CheckIntervalDialog.Listener {
        override fun onIntervalSelected(dialog: DialogFragment?, interval: Int) {
            PrefsProvider.getPreferences(activity).edit().putInt("idle_timeout", interval).apply()
            idleTimeoutView!!.findViewById<TextView>(R.id.txt_preview).text = NotificationUtils.getIntervalLabelText(interval)
            dialog?.dismiss()
            currentDialog = null
        }

        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            currentDialog = null
        }
    }

    /**
     * Stores the chosen stream constant under audio_stream and shows its label via
     * audioStreamText, the same mapping addAudioStreamRow uses at build time.
     */
    private val audioStreamListener = object : AudioStreamDialog.Listener {
        override fun onSelected(dialog: DialogFragment?, stream: Int) {
            PrefsProvider.getPreferences(activity).edit().putInt("audio_stream", stream).apply()
            audioStreamView!!.findViewById<TextView>(R.id.txt_preview).text = audioStreamText(stream)
            dialog?.dismiss()
            currentDialog = null
        }

        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            currentDialog = null
        }
    }

    /**
     * An inner class, so it can reach the fragment's activity, wifiSleepView and currentDialog.
     * Its one instance, wifiSleepListener, is what restoreDialogs binds.
     */
    inner class WifiSleepListener : WifiSleepDialog.Listener {
        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            currentDialog = null
        }
        override fun onSelected(dialog: DialogFragment?, value: Int) {
            // Writes the chosen value into the system WIFI_SLEEP_POLICY setting through the
            // activity's content resolver, not into the app's own preferences. activity!! throws
            // if the fragment is detached.
            Settings.System.putInt(activity!!.contentResolver, Settings.System.WIFI_SLEEP_POLICY, value);
            // Values other than 0, 1 or 2 give an empty label, so the preview goes blank.
            var usage = wifiSleepName(value)
            wifiSleepView!!.findViewById<TextView>(R.id.txt_preview).text = usage;
            dialog?.dismiss()
            currentDialog = null
        }
    }

    /**
     * A single instance kept as a field, so a restored dialog and a newly shown one reach the same
     * listener.
     */
    private val wifiSleepListener = WifiSleepListener()

    /**
     * Maps an AudioManager stream constant to its label. For example, STREAM_MUSIC gives
     * R.string.music, while any value not among the seven listed, such as -1, falls back to the
     * notification label, which is also the label for the default stream in addAudioStreamRow.
     */
    private fun audioStreamText(which: Int): String {
        when (which) {
            AudioManager.STREAM_VOICE_CALL -> return getString(R.string.voice_call)
            AudioManager.STREAM_SYSTEM -> return getString(R.string.system)
            AudioManager.STREAM_RING -> return getString(R.string.ring)
            AudioManager.STREAM_MUSIC -> return getString(R.string.music)
            AudioManager.STREAM_ALARM -> return getString(R.string.alarm)
            AudioManager.STREAM_NOTIFICATION -> return getString(R.string.notification)
            AudioManager.STREAM_DTMF -> return getString(R.string.dtmf)
            else -> return getString(R.string.notification)
        }
    }

    // Runs only once, even though onActivityCreated calls it twice.
    private fun buildSettingsList() {
        // A second call returns here, so the adapter does not receive the rows twice.
        if (built) {
            return
        }
        built = true
        // Row order depends on the Features flags. With all of them false the list is: sync
        // header, environment service, idle retry, idle timeout, divider, Wi-Fi sleep, app
        // optimisation, divider.
        if (Features.syncFeatures) {
            adapter!!.addHeader(RowViews.divider(requireActivity()))
        }
        adapter!!.addHeader(RowViews.header(requireActivity(), R.string.sync))
        addEnvironmentServiceRow()
        if (Features.optimizeEngineFeatures) {
            addOptimizeEngineRow()
        }
        if (Features.syncFeatures) {
            addIgnoreReadEmailsRow()
        }
        addIdleRetryRow()
        addIdleTimeoutRow()
        // The audio divider and header appear only with audioFeatures. With phoneCallFeatures on
        // and audioFeatures off, the phone call row sits under the sync header instead.
        if (Features.audioFeatures) {
            adapter!!.addHeader(RowViews.divider(requireActivity()))
            adapter!!.addHeader(RowViews.header(requireActivity(), R.string.audio))
        }
        if (Features.phoneCallFeatures) {
            addAlertDuringPhoneCallRow()
        }
        if (Features.audioFeatures) {
            addAudioStreamRow();
        }

        // Added whatever the flags, before the Wi-Fi sleep and app optimisation rows, which are
        // also unconditional.
        adapter!!.addHeader(RowViews.divider(requireActivity()))

        if (Features.dozeEditorFeatures) {
            adapter!!.addHeader(RowViews.header(requireActivity(), R.string.doze))
        }
        addWifiSleepRow()
        addAppOptimisationRow()
        // The disable doze row is followed by dividers and a plain gcm_trial row. That row gets no
        // id, so a click on it matches nothing in onListItemClick.
        if (Features.advancedDozeFeatures) {
            addDisableDozeRow()
            adapter!!.addHeader(RowViews.divider(requireActivity()))
            adapter!!.addHeader(RowViews.divider(requireActivity()))
            adapter!!.addHeader(RowViews.plainRow(requireActivity(), R.string.gcm_trial, 0))
            adapter!!.addHeader(RowViews.divider(requireActivity()))
        }
        adapter!!.addHeader(RowViews.divider(requireActivity()))
        if (Features.watchAppFeatures) {
            addEnableWatchAppRow()
        }
    }

    /**
     * Check row shown from alert_during_phone_call, false when unset. toggleAlertDuringPhoneCall
     * flips it.
     */
    private fun addAlertDuringPhoneCallRow() {
        var rowView = RowViews.checkRow(requireActivity(), R.string.alert_during_phone_call, R.string.hint_alert_during_phone_call)
        rowView.id = R.id.alert_during_phone_call
        adapter!!.addView(rowView, true)
        val preview = rowView.findViewById<CompoundButton>(R.id.chk);
        preview.isChecked = prefs!!.getBoolean("alert_during_phone_call", false)
        // Turning off focus and clickability on the row leaves taps to the ListView, which then
        // reports them through onListItemClick.
        rowView.isFocusableInTouchMode = false
        rowView.isFocusable = false
        rowView.isClickable = false
    }

    /**
     * A plain row with its hint made visible explicitly. A click opens battery settings through
     * openBatteryOptimisationSettings.
     */
    private fun addAppOptimisationRow() {
        val rowView = RowViews.plainRow(requireActivity(), R.string.app_optimisation, 0);
        rowView.id = R.id.app_optimisation
        var txtHint = rowView.findViewById<TextView>(R.id.txt_hint)
        txtHint.visibility = View.VISIBLE
        txtHint.setText(R.string.hint_app_optimisation);
        adapter!!.addView(rowView, true);
    }

    private fun addAudioStreamRow() {
        // Reads the stored stream, defaulting to STREAM_NOTIFICATION when unset.
        val which = prefs!!.getInt("audio_stream", AudioManager.STREAM_NOTIFICATION)
        audioStreamView = RowViews.textRow(requireActivity(), R.string.audio_stream, audioStreamText(which), R.string.hint_audio_stream)
        audioStreamView!!.id = R.id.audio_stream
        adapter!!.addView(audioStreamView, true)
    }

    /**
     * Check row for disable_doze, false when unset. The view is kept for toggleDisableDoze.
     */
    private fun addDisableDozeRow() {
        disableDozeView = RowViews.checkRow(requireActivity(), R.string.disable_doze, R.string.hint_disable_doze)
        disableDozeView!!.id = R.id.disable_doze
        adapter!!.addView(disableDozeView, true)
        val preview = disableDozeView!!.findViewById<CompoundButton>(R.id.chk);
        preview.isChecked = prefs!!.getBoolean("disable_doze", false)
    }

    /**
     * Check row for enable_watch_app, false when unset. The view is kept for toggleWatchApp.
     */
    private fun addEnableWatchAppRow() {
        enableWatchAppView = RowViews.checkRow(requireActivity(), R.string.enable_watch_app, R.string.hint_enable_watch_app)
        enableWatchAppView!!.id = R.id.enable_watch_app
        adapter!!.addView(enableWatchAppView, true)
        val preview = enableWatchAppView!!.findViewById<CompoundButton>(R.id.chk);
        preview.isChecked = prefs!!.getBoolean("enable_watch_app", false)
    }

    /**
     * Shows checked when enable_environment_service is unset, as do ignore_read_emails and
     * optimize_engine. The other check rows default to unchecked.
     */
    private fun addEnvironmentServiceRow() {
        var rowView = RowViews.checkRow(requireActivity(), R.string.enable_environment_service, R.string.hint_enable_environment_service)
        rowView.id = R.id.enable_environment_service
        adapter!!.addView(rowView, true)
        val preview = rowView.findViewById<CompoundButton>(R.id.chk);
        preview.isChecked = prefs!!.getBoolean("enable_environment_service", true)
    }

    /**
     * Defaults to 300000 when idle_retry is unset. The label comes from getIntervalLabel, the same
     * call idleRetryListener makes after a pick.
     */
    private fun addIdleRetryRow() {
        val value = prefs!!.getInt("idle_retry", 300000)
        idleRetryView = RowViews.textRow(requireActivity(), R.string.idle_retry, NotificationUtils.getIntervalLabel(value), R.string.hint_idle_retry)
        // The id is idle_check_interval, which onListItemClick routes to openIdleRetryPicker.
        idleRetryView!!.id = R.id.idle_check_interval
        adapter!!.addView(idleRetryView, true)
    }

    /**
     * Defaults to 300000 when idle_timeout is unset. It is labelled with getIntervalLabelText,
     * matching idleTimeoutListener.
     */
    private fun addIdleTimeoutRow() {
        val value = prefs!!.getInt("idle_timeout", 300000)
        idleTimeoutView = RowViews.textRow(requireActivity(), R.string.idle_timeout, NotificationUtils.getIntervalLabelText(value), R.string.hint_idle_timeout)
        idleTimeoutView!!.id = R.id.idle_timeout
        adapter!!.addView(idleTimeoutView, true)
    }

    /**
     * Kept in ignoreReadEmailsView for toggleIgnoreReadEmails. It shows checked when the key is
     * unset.
     */
    private fun addIgnoreReadEmailsRow() {
        ignoreReadEmailsView = RowViews.checkRow(requireActivity(), R.string.ignore_read_emails, R.string.hint_ignore_read_emails)
        ignoreReadEmailsView!!.id = R.id.ignore_read_emails
        adapter!!.addView(ignoreReadEmailsView, true)
        val preview = ignoreReadEmailsView!!.findViewById<CompoundButton>(R.id.chk);
        preview.isChecked = prefs!!.getBoolean("ignore_read_emails", true)
    }

    /**
     * Not kept in a field, because toggleOptimizeEngine receives the clicked row instead.
     */
    private fun addOptimizeEngineRow() {
        var view = RowViews.checkRow(requireActivity(), R.string.optimize_engine, R.string.hint_optimize_engine)
        view.id = R.id.optimize_engine
        adapter!!.addView(view, true)
        val preview = view.findViewById<CompoundButton>(R.id.chk);
        preview.isChecked = prefs!!.getBoolean("optimize_engine", true)
    }

    /**
     * Starts with an empty preview, which wifiSleepListener fills after a selection. A click goes
     * to openWifiSleepSettings.
     */
    private fun addWifiSleepRow() {
        wifiSleepView = RowViews.textRow(requireActivity(), R.string.wifi_sleep_policy, "", R.string.hint_wifi_sleep_policy)
        wifiSleepView!!.id = R.id.wifi_sleep_policy
        adapter!!.addView(wifiSleepView, true)
    }

    /**
     * Any exception from dismissing is printed and swallowed, so the calling show method goes on
     * to open the next dialog. currentDialog is not cleared here because the caller overwrites it.
     */
    private fun dismissCurrentDialog() {
        try {
            currentDialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Maps 0, 1 and 2 to their Wi-Fi sleep labels. Any other value returns an empty string.
     */
    private fun wifiSleepName(which: Int): String {
        if (which== 0) {
            return getString(R.string.wifi_sleep_default);
        } else if (which== 1) {
            return getString(R.string.wifi_sleep_never_plugged);
        } else if (which== 2) {
            return getString(R.string.wifi_sleep_never);
        }
        return "";
    }

    /**
     * Used for the home/up action. requireActivity throws if the fragment is detached.
     */
    private fun finishActivity() {
        requireActivity().finish()

    }

    /**
     * Each toggle reads the checkbox, inverts it, and saves with apply, which updates the
     * in-memory preferences at once and writes to disk later. It then shows the new state.
     */
    private fun toggleAlertDuringPhoneCall(v: View) {
        val preview = v.findViewById<CompoundButton>(R.id.chk);
        val newValue = !preview.isChecked
        prefs!!.edit().putBoolean("alert_during_phone_call", newValue).apply()
        preview.isChecked = newValue
    }

    /**
     * On API 23 and up, the instruction toast is shown only while the app is not exempt from
     * battery optimisation. Below that level the toast is skipped.
     */
    private fun openBatteryOptimisationSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val packageName = requireActivity().packageName
            val pm:PowerManager = requireActivity().getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                Toast.makeText(activity, "Open: Menu - Battery Optimization - All Apps - " + AppConstants.APP_NAME + " - OFF", Toast.LENGTH_LONG).show()
            }
        }
        // Opens the power usage summary screen. If starting it throws, the general settings action
        // is started instead.
        try {
            val intent = Intent(Intent.ACTION_POWER_USAGE_SUMMARY)
            requireActivity().startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            requireActivity().startActivity(Intent("android.settings.SETTINGS"))
        }

    }

    /**
     * Opens a fixed download page through Toaster.openUrl.
     */
    private fun openDozeEditorDownload() {
        Toaster.openUrl(requireActivity(), "http://forum.xda-developers.com/attachment.php?attachmentid=3521525&d=1446026464");
    }

    /**
     * Opens a fixed how-to page through Toaster.openUrl.
     */
    private fun openDozeHowTo() {
        Toaster.openUrl(requireActivity(), "http://forum.xda-developers.com/android/apps-games/root-doze-settings-editor-android-t3235130");
    }

    private fun launchDozeEditor() {
        // A MAIN/LAUNCHER intent restricted with setPackage, so only that one package's launcher
        // activity can match.
        val intent = Intent()
        intent.setPackage("com.example.dozesettingseditor")
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        startActivity(intent)
    }

    /**
     * Passes the field listener, the same object restoreDialogs rebinds, so a pick made after
     * recreation reaches the same code.
     */
    private fun openIdleRetryPicker() {
        showIdleRetryDialog(idleRetryListener)
    }

    private fun openIdleTimeoutPicker() {
        showIdleTimeoutDialog(idleTimeoutListener)
    }

    /**
     * Flips attach_sound using the checkbox in attachSoundView. Turning it on also shows an
     * information dialog with the explanation text, while turning it off shows nothing.
     */
    private fun toggleAttachSound() {
        val preview = attachSoundView!!.findViewById<CompoundButton>(R.id.chk);
        val newValue = !preview.isChecked
        prefs!!.edit().putBoolean("attach_sound", newValue).apply()
        preview.isChecked = newValue
        if (newValue) {
            ActivityIntents.showWarning(requireActivity(), getString(R.string.information), getString(R.string.explanation_attach_sound))
        }
    }

    /**
     * Same pattern as openIdleRetryPicker, using audioStreamListener.
     */
    private fun openAudioStreamDialog() {
        showAudioStreamDialog(audioStreamListener)
    }

    /**
     * Flips stream_other_obey_silent_profile using the checkbox in audioStreamFollowSilentView.
     */
    private fun toggleStreamOtherObeySilent() {
        val preview = audioStreamFollowSilentView!!.findViewById<CompoundButton>(R.id.chk);
        val newValue = !preview.isChecked
        prefs!!.edit().putBoolean("stream_other_obey_silent_profile", newValue).apply()
        preview.isChecked = newValue
    }

    /**
     * Tries the Wi-Fi settings screen first, then the wireless settings screen. The sleep policy
     * hint is shown only after one of them starts. If neither activity exists, an unavailable
     * toast is shown instead.
     */
    private fun openWifiSleepSettings() {
        try {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS));
            Toaster.show(activity, getString(R.string.sleep_policy_help), Toast.LENGTH_LONG);
        } catch (e: ActivityNotFoundException) {
            try {
                startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS));
                Toaster.show(activity, getString(R.string.sleep_policy_help), Toast.LENGTH_LONG);
            } catch (e: ActivityNotFoundException) {
                Toaster.show(activity, getString(R.string.unavailable), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Flips disable_doze and the kept checkbox. Nothing is started or stopped here.
     */
    private fun toggleDisableDoze() {
        val preview = disableDozeView!!.findViewById<CompoundButton>(R.id.chk)
        val newValue = !preview.isChecked
        prefs!!.edit().putBoolean("disable_doze", newValue).apply()
        preview.isChecked = newValue
    }

    private fun toggleWatchApp() {
        val preview = enableWatchAppView!!.findViewById<CompoundButton>(R.id.chk)
        val newValue = !preview.isChecked
        prefs!!.edit().putBoolean("enable_watch_app", newValue).apply()
        preview.isChecked = newValue
    }

    /**
     * Besides saving the flag, starts or stops the environment service at once, passing the
     * application context rather than the activity.
     */
    private fun toggleEnvironmentService(v: View) {
        val preview = v.findViewById<CompoundButton>(R.id.chk);
        val newValue = !preview.isChecked
        prefs!!.edit().putBoolean("enable_environment_service", newValue).apply()
        preview.isChecked = newValue
        if (newValue) {
            ActivityIntents.startEnvironmentService(requireActivity().applicationContext)
        } else {
            ActivityIntents.stopEnvironmentService(requireActivity().applicationContext)
        }

    }

    /**
     * Flips ignore_read_emails through the row kept in ignoreReadEmailsView.
     */
    private fun toggleIgnoreReadEmails() {
        val preview = ignoreReadEmailsView!!.findViewById<CompoundButton>(R.id.chk)
        val newValue = !preview.isChecked
        prefs!!.edit().putBoolean("ignore_read_emails", newValue).apply()
        preview.isChecked = newValue
    }

    /**
     * Reads the checkbox from the clicked row v rather than from a stored field.
     */
    private fun toggleOptimizeEngine(v: View) {
        val preview = v.findViewById<CompoundButton>(R.id.chk);
        val newValue = !preview.isChecked
        prefs!!.edit().putBoolean("optimize_engine", newValue).apply()
        preview.isChecked = newValue
    }

    /**
     * The home (up) item finishes the hosting activity. Every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> {
                finishActivity()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only adds a log line when the menu becomes visible.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (menuVisible) {
            Log.i(TAG, "settings fragment visible");
        }
    }

    /**
     * Calls setMenuVisibility(true) after saving state, which here only produces the visibility
     * log line.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        this.setMenuVisibility(true);
    }

    // Re-attaches the listeners of dialogs that survived a recreation.
    private fun restoreDialogs() {
        // Uses the activity's fragment manager, the same one the show methods use, so the tags are
        // found. Each fragment found under a tag must be that dialog type, or the cast throws. If
        // several are found, currentDialog ends as the last one in this order.
        val fragmentManager = requireActivity().supportFragmentManager

        var fragment: Fragment? = fragmentManager.findFragmentByTag("idle_retry_dialog");
        if (fragment != null) {
            val dialog = fragment as CheckIntervalDialog
            currentDialog = dialog
            dialog.setListener(idleRetryListener)
        }

        fragment = fragmentManager.findFragmentByTag("idle_timeout_dialog");
        if (fragment != null) {
            val dialog = fragment as CheckIntervalDialog
            currentDialog = dialog
            dialog.setListener(idleTimeoutListener)
        }
        fragment = fragmentManager.findFragmentByTag(audioDialogTag)
        if (fragment != null) {
            val dialog = fragment as AudioStreamDialog
            currentDialog = dialog
            dialog.setListener(audioStreamListener)
        }
        // The tag looked up here must match the one under which a WifiSleepDialog is shown.
        fragment = fragmentManager.findFragmentByTag("wifiSleep")
        if (fragment != null) {
            val dialog = fragment as WifiSleepDialog
            currentDialog = dialog
            dialog.setListener(wifiSleepListener)
        }
    }

    /**
     * Dismisses the tracked dialog, creates a new one bound to the listener, and shows it under
     * audioDialogTag in a fresh transaction. An exception from show is only logged.
     */
    private fun showAudioStreamDialog(listener: AudioStreamDialog.Listener) {
        dismissCurrentDialog()
        val fm = requireActivity().supportFragmentManager
        val tx = fm.beginTransaction()
        currentDialog = AudioStreamDialog.factory.create(listener)
        currentDialog?.let { dialog->
            try {
                dialog.show(tx, audioDialogTag);
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    /**
     * Same as showAudioStreamDialog, but with a CheckIntervalDialog under idle_retry_dialog, the
     * tag that restoreDialogs binds to idleRetryListener.
     */
    private fun showIdleRetryDialog(listener: CheckIntervalDialog.Listener) {
        dismissCurrentDialog()
        val fm = requireActivity().supportFragmentManager
        val tx = fm.beginTransaction()
        currentDialog = CheckIntervalDialog.create(listener)
        currentDialog?.let { dialog->
            try {
                dialog.show(tx, "idle_retry_dialog");
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    private fun showIdleTimeoutDialog(listener: CheckIntervalDialog.Listener) {
        dismissCurrentDialog()
        // Returns without showing anything when the fragment has no activity, whereas the other
        // show methods throw from requireActivity.
        val fm = this.activity?.supportFragmentManager ?: return
        val tx = fm.beginTransaction()
        currentDialog = CheckIntervalDialog.create(listener)
        currentDialog?.let { dialog->
            try {
                dialog.show(tx, "idle_timeout_dialog");
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    /**
     * Dispatches on the id the add...Row methods gave the clicked row. An id not listed, including
     * a row with no id, does nothing.
     */
    override fun onListItemClick(parent: ListView, v: View, position: Int, id: Long) {
        when(v.id) {
            R.id.optimize_engine -> toggleOptimizeEngine(v)
            R.id.enable_environment_service -> toggleEnvironmentService(v)
            R.id.ignore_read_emails -> toggleIgnoreReadEmails()
            R.id.idle_check_interval -> openIdleRetryPicker()
            R.id.idle_timeout -> openIdleTimeoutPicker()
            R.id.alert_during_phone_call -> toggleAlertDuringPhoneCall(v)
            R.id.audio_stream -> openAudioStreamDialog()
            R.id.audio_stream_follow_silent -> toggleStreamOtherObeySilent()
            R.id.attach_sound -> toggleAttachSound()
            R.id.wifi_sleep_policy -> openWifiSleepSettings()
            R.id.howto_configure_doze -> openDozeHowTo()
            R.id.download_doze_editor_app -> openDozeEditorDownload()
            R.id.doze_editor -> launchDozeEditor()
            R.id.app_optimisation -> openBatteryOptimisationSettings()
            R.id.disable_doze -> toggleDisableDoze()
            R.id.enable_watch_app -> toggleWatchApp()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both !! operators require the host to be an AppCompatActivity with a support action bar.
        val actionBar = (activity as AppCompatActivity?)!!.supportActionBar
        actionBar!!.setTitle(R.string.advanced_settings)
        // A transparent selector hides the list's press highlight.
        listView.setSelector(android.R.color.transparent)
        // Rows are built before setListAdapter, so the list receives the adapter already filled.
        // The second call below returns at once because built is true.
        buildSettingsList()
        setListAdapter(adapter)
        listView.forceLayout()
        buildSettingsList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // The listeners are initialized when the instance is created, so dialogs can be
            // re-bound before prefs and the adapter are set up. None of them uses the adapter, and
            // they fetch preferences through PrefsProvider rather than prefs.
            restoreDialogs()
        }
        // Set here, before onActivityCreated, where buildSettingsList reads it through the
        // add...Row methods.
        prefs = PrefsProvider.getPreferences(requireActivity().applicationContext)
        // A new adapter for each new instance, matching that instance's built flag starting false.
        adapter = FolderBinding()
        setHasOptionsMenu(true)
    }

    /**
     * Supplies the view that listView and setListAdapter work on. ListFragment expects this layout
     * to contain a ListView with android.R.id.list.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.i(TAG, "onCreateView()")
        return inflater.inflate(R.layout.list, container, false)
    }


}
