/*
 * Builds a settings screen as a ListView of row Views added to a FolderBinding adapter, where each
 * row carries a resource id that onListItemClick dispatches on to a toggle or navigation method.
 * Most toggles read the row's CompoundButton, write the inverted value to the shared prefs held in
 * the companion object, then set the checkbox to match, while a PrefsChangeListener copies some
 * keys back into their rows when they change. onCreate loads prefs and creates the adapter, and
 * onActivityCreated then builds the rows once and starts a CursorLoader whose account count fills
 * the accounts row preview. Dialog fragments share one dialogFragment slot, and most AlertDialogs
 * that are kept share the dialog slot; dismissDialogs clears both before another dialog opens.
 */
package app.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.adapter.RowAdapter
import app.alerts.provider.AlertUris
import app.alerts.provider.AlertUris.WearableDevices
import app.alerts.provider.DayLabels
import app.backup.ActivityIntents
import app.backup.ActivityIntents.RowViews
import app.backup.AppConstants
import app.backup.BillingManager
import app.backup.Features
import app.dialog.AppPickerDialog
import app.dialog.NoticeActionDialog
import app.dialog.ScheduleDialog
import app.adapter.FolderBinding
import logging.Logger
import app.prefs.PrefsProvider
import app.util.Toaster
import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.activity.AccountActivity
import com.pelvofen.mailapplib.activity.AdvancedActivity
import com.pelvofen.mailapplib.activity.BatteryActivity
import com.pelvofen.mailapplib.activity.ConfigureAccessoriesActivity
import com.pelvofen.mailapplib.activity.ConfigureNotificationsActivity
import com.pelvofen.mailapplib.activity.DataActivity
import com.pelvofen.mailapplib.activity.LogActivity
import com.pelvofen.mailapplib.activity.OldSmartwatchesActivity
import com.pelvofen.mailapplib.activity.TransferActivity
import com.pelvofen.mailapplib.activity.WebActivity
import java.util.Locale
import java.util.Vector

/**
 * Open so that subclasses can override the protected open add* hooks and change which rows appear;
 * it also serves as the LoaderCallbacks for the account count query started in onActivityCreated.
 */
open class SettingsFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    
    /**
     * Created in onCreate; every add* method appends to it, and handlers later use findViewByRowId
     * on it to reach rows they did not keep in a field.
     */
    @JvmField
    protected var listAdapter: FolderBinding? = null
    
    private var actionBar: ActionBar? = null
    /**
     * Guards addPreferenceRows so rows are appended only once per fragment instance; the adapter
     * outlives the view, so a second onActivityCreated would otherwise append every row again.
     */
    @JvmField
    protected var loaded = false
    /**
     * Set by onCreateOptionsMenu when the action bar is not known yet; onActivityCreated applies
     * the title once it has the bar and then clears the flag.
     */
    private var titlePending = false
    /**
     * Holds the last AlertDialog that should close with dismissDialogs; only the SMS warnings and
     * the popup warnings are stored here, and the other dialogs shown by this class are not
     * tracked.
     */
    private var dialog: AlertDialog? = null
    
    /**
     * Kept in a field so the same instance that was registered can be passed to unregister in
     * onDestroyView.
     */
    private var prefsListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    
    /**
     * Single slot for whichever DialogFragment is open (notice action, schedule or app picker);
     * each open path calls dismissDialogs first, so the slot tracks at most one.
     */
    @JvmField
    protected var dialogFragment: DialogFragment? = null
    
    /**
     * Row fields below are filled by their add*Row methods; the handlers dereference them with !!,
     * so a handler must not run before its row has been built, including when a subclass override
     * leaves that row out.
     */
    private var noticeActionRow: View? = null
    private var smsRow: View? = null
    private var enableWatchAppRow: View? = null
    private var wearOnlyRow: View? = null
    private var doNotDisturbRow: View? = null
    private var wakeupScreenRow: View? = null
    private var emailAccountsRow: View? = null
    private var alertsEnabledRow: View? = null
    private var alertEveryMessageRow: View? = null
    private var popupNotificationsRow: View? = null
    private var systemTrayRow: View? = null
    
    /**
     * Only created when Features.cardsEnabled is set, which is why toggleAlertsEnabled reaches it
     * through ?.
     */
    private var missedMessagesAdapter: MissedMessagesAdapter? = null
    /**
     * Set by setupDndAdapter; updateDoNotDisturbRow and DndTimeListener.onSave dereference it with
     * !!.
     */
    private var dndAdapter: DndTimeAdapter? = null
    
    /**
     * Created once per fragment instance; after recreation openNoticeActionDialogRestore hands
     * these same objects to the restored dialogs.
     */
    private val noticeActionListener = NoticeActionListener()
    private val dndTimeListener = DndTimeListener()
    
    /**
     * Full set requested when SMS is switched on; toggleSms takes the direct path only when every
     * one of the four is already granted.
     */
    private val smsPermissions = arrayOf(
        android.Manifest.permission.RECEIVE_SMS,
        android.Manifest.permission.SEND_SMS,
        android.Manifest.permission.RECEIVE_MMS,
        android.Manifest.permission.READ_CONTACTS
    )
    
    /**
     * After the request result, handleSmsPermissions checks only this single permission to decide
     * between keeping and reverting the SMS setting.
     */
    private val smsPermission = arrayOf(
        android.Manifest.permission.RECEIVE_SMS
    )
    
    /**
     * Also reattached to a restored app picker in openNoticeActionDialogRestore.
     */
    private val smsAppCallback = SmsAppCallback()

    /** The prefs of the companion, for subclasses (Java: getSharedPrefs()); set in onCreate. */
    protected val sharedPrefs: SharedPreferences
        get() = prefs!!
    
    /**
     * prefs lives in the companion, so every instance reads and writes one shared reference,
     * assigned in onCreate; the companion dialog helpers also depend on it having been set.
     */
    companion object {
        protected var prefs: SharedPreferences? = null
            private set
        protected val TAG: String = SettingsFragment::class.java.name
        /**
         * Derived from the class hashCode, so it is the same value within one process run;
         * onCreateLoader and onLoadFinished compare against it to accept only their own loader.
         */
        private val LOADER_ID = SettingsFragment::class.java.hashCode()
        
        /**
         * Below API 23 (M), or with a null context, this returns true without checking anything.
         * Otherwise it stops at the first permission that is not granted: with RECEIVE_SMS granted
         * and SEND_SMS denied it returns false on the second item. An empty vararg also returns
         * true.
         */
        private fun hasPermissions(context: Context?, vararg permissions: String): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
                for (permission in permissions) {
                    val result = ContextCompat.checkSelfPermission(context, permission)
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        return false
                    }
                }
            }
            return true
        }
        
        /**
         * The OK button needs no work of its own because an AlertDialog closes itself after a
         * button click.
         */
        private fun onWarningOkClicked(dialog: DialogInterface, which: Int) {
            // Empty callback
        }
        
        /**
         * The activity must be non-null; the button label is read with activity!!. The dialog is
         * shown here and returned so that the caller can store it in the dialog slot.
         */
        private fun showWarningDialog(activity: Activity?, title: String, message: String): AlertDialog {
            val dialog = AlertDialog.Builder(activity).create()
            dialog.setTitle(title)
            dialog.setMessage(message)
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity!!.getString(android.R.string.ok)) { d, w -> onWarningOkClicked(d, w) }
            dialog.show()
            return dialog
        }
        
        /**
         * Same as showWarningDialog, with an added neutral button whose handler turns this warning
         * off for good.
         */
        private fun showLitePopupDialog(activity: Activity?, title: String, message: String): AlertDialog {
            val dialog = AlertDialog.Builder(activity).create()
            dialog.setTitle(title)
            dialog.setMessage(message)
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity!!.getString(android.R.string.ok)) { d, w -> onLitePopupOkClicked(d, w) }
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(R.string.dont_show_again)) { d, w -> onDontShowAgainClicked(d, w) }
            dialog.show()
            return dialog
        }
        
        private fun onLitePopupOkClicked(dialog: DialogInterface, which: Int) {
            // Empty callback
        }
        
        /**
         * Writes the flag that togglePopupNotifications reads before it shows the lite popup
         * warning; it goes through the companion prefs, so onCreate must already have run.
         */
        private fun onDontShowAgainClicked(dialog: DialogInterface, which: Int) {
            prefs!!.edit().putBoolean("show_popup_lite_warning", false).apply()
        }
    }
    
    /**
     * Finishes toggleSms after the permission request returns. While the request was pending the
     * checkbox stayed unflipped, so a grant flips it here and shows the SMS warning. A denial
     * leaves the checkbox as it was and writes false for "sms".
     */
    private fun handleSmsPermissions() {
        if (hasPermissions(activity, *smsPermission)) {
            toggleSmsChecked()
            dialog = ActivityIntents.showWarning(requireActivity(), getString(R.string.sms_warning_title), getString(R.string.sms_warning_message))
        } else {
            prefs!!.edit().putBoolean("sms", false).apply()
            Toaster.show(activity, getString(R.string.disabled), Toast.LENGTH_SHORT)
        }
    }
    
    /**
     * Both addNoticeActionRow and NoticeActionListener use this mapping, so the initial preview
     * and later updates agree: 1 gives app, 2 gives mail_sms, and 0 (the stored default) or any
     * other value gives none.
     */
    private fun noticeActionLabelRes(action: Int): Int {
        return when (action) {
            1 -> R.string.app
            2 -> R.string.mail_sms
            else -> R.string.none
        }
    }
    
    /**
     * Dialog button handler with no work of its own; the click closes the dialog.
     */
    private fun ignoreClick(dialog: DialogInterface, which: Int) {
        // Empty callback for dialogs
    }
    
    private fun openAdvancedSettings() {
        Toaster.startActivity(requireActivity(), AdvancedActivity::class.java)
    }
    
    /**
     * The explanatory dialog appears only when the option is switched on. It is not stored in the
     * dialog slot, so dismissDialogs does not close it.
     */
    private fun toggleAlertEveryMessage(row: View) {
        val chk = row.findViewById<CompoundButton>(R.id.chk)
        val checked = !chk.isChecked
        prefs!!.edit().putBoolean("alert_every_message", checked).apply()
        chk.isChecked = checked
        if (checked) {
            showAlertEveryMessageDialog()
        }
    }
    
    private fun showAlertEveryMessageDialog(): AlertDialog {
        val dialog = AlertDialog.Builder(activity).create()
        dialog.setTitle(R.string.dialog_title__alert_every_message)
        dialog.setMessage(getString(R.string.dialog_message_alert_every_message))
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok)) { d, w -> ignoreClick(d, w) }
        dialog.show()
        return dialog
    }
    
    /**
     * prev (the old checked state) is passed to updateState. It always equals !checked, which
     * matches the !enabled used when the missed messages adapter is first created. For example,
     * switching alerts off gives prev = true. The application context is used to refresh alerts
     * when they are switched on, or to stop them when switched off.
     */
    private fun toggleAlertsEnabled(row: View) {
        val chk = row.findViewById<CompoundButton>(R.id.chk)
        val prev = chk.isChecked
        val checked = !prev
        prefs!!.edit().putBoolean("alerts_enabled", checked).apply()
        setAlertsEnabledChecked(checked)
        missedMessagesAdapter?.updateState(prev, true)
        val context = requireActivity().applicationContext
        if (checked) {
            ActivityIntents.refreshAlerts(context)
        } else {
            ActivityIntents.stopAlerts(context)
        }
    }
    
    private fun openConfigureNotifications() {
        Toaster.startActivity(requireActivity(), ConfigureNotificationsActivity::class.java)
    }
    
    /**
     * Requires addAlertsEnabledRow to have run; only the checkbox is updated, and the pref is
     * written by the caller.
     */
    private fun setAlertsEnabledChecked(enabled: Boolean) {
        val _alertsEnabledRow = alertsEnabledRow!!
        val chk = _alertsEnabledRow.findViewById<CompoundButton>(R.id.chk)
        chk.isChecked = enabled
    }
    
    private fun openOldSmartwatches() {
        Toaster.startActivity(requireActivity(), OldSmartwatchesActivity::class.java)
    }
    
    /**
     * The intent is captured before finish() so the host activity can be started again with the
     * same intent, which rebuilds the screen under the new setting.
     */
    private fun toggleOpenToHistory(row: View) {
        val chk = row.findViewById<CompoundButton>(R.id.chk)
        val checked = !chk.isChecked
        prefs!!.edit().putBoolean("open_to_history", checked).apply()
        chk.isChecked = checked
        val activityIntent = requireActivity().intent
        requireActivity().finish()
        startActivity(activityIntent)
    }
    
    private fun toggleVibrateOnSilent(row: View) {
        val chk = row.findViewById<CompoundButton>(R.id.chk)
        val checked = !chk.isChecked
        prefs!!.edit().putBoolean("vibrate_on_silent", checked).apply()
        chk.isChecked = checked
    }
    
    /**
     * One toggle writes the same value to both wakeup_screen and remove_screen_lock. The warning
     * appears only when enabling, and it is not kept in the dialog slot.
     */
    private fun toggleWakeupScreen() {
        val chk = wakeupScreenRow!!.findViewById<CompoundButton>(R.id.chk)
        val checked = !chk.isChecked
        if (checked) {
            ActivityIntents.showWarning(requireActivity(), getString(R.string.warning), getString(R.string.wakeup_warning))
        }
        prefs!!.edit().putBoolean("wakeup_screen", checked).apply()
        prefs!!.edit().putBoolean("remove_screen_lock", checked).apply()
        chk.isChecked = checked
    }
    
    private fun toggleShowDisconnects(row: View) {
        val chk = row.findViewById<CompoundButton>(R.id.chk)
        val checked = !chk.isChecked
        prefs!!.edit().putBoolean("show_disconnects", checked).apply()
        chk.isChecked = checked
    }
    
    /**
     * On API 29 and later, enabling shows the display-over-other-apps warning. With LITE_POPUP
     * set, disabling shows the lite popup warning instead, unless it was suppressed;
     * dismissDialogs runs first so the new dialog replaces any tracked one. Each toggle records
     * elapsedRealtime under show_popup_nofications_time. Writing show_popup_nofications also makes
     * PrefsChangeListener set this checkbox from the stored value, so both paths agree.
     */
    private fun togglePopupNotifications(row: View) {
        val chk = row.findViewById<CompoundButton>(R.id.chk)
        val checked = !chk.isChecked
        if (checked && Build.VERSION.SDK_INT >= 29) {
            dialog = showWarningDialog(activity, getString(R.string.warning), getString(R.string.allow_display_over_other_apps))
        }
        
        if (AppConstants.LITE_POPUP && !checked) {
            val showWarning = prefs!!.getBoolean("show_popup_lite_warning", true)
            if (showWarning) {
                dismissDialogs()
                dialog = showLitePopupDialog(activity, getString(R.string.warning), getString(R.string.lite_popup_disabled))
            }
        }
        
        prefs!!.edit().putLong("show_popup_nofications_time", SystemClock.elapsedRealtime()).apply()
        prefs!!.edit().putBoolean("show_popup_nofications", checked).apply()
        chk.isChecked = checked
    }
    
    /**
     * 7 is written unconditionally before the activity opens; the current_accessory branch of
     * PrefsChangeListener then refreshes the personalize cards preview with that device's label.
     */
    private fun openConfigureAccessories() {
        prefs!!.edit().putInt("current_accessory", 7).apply()
        Toaster.startActivity(requireActivity(), ConfigureAccessoriesActivity::class.java)
    }
    
    /**
     * Alerts are refreshed after the write so the new missed-messages choice takes effect at once.
     */
    private fun toggleShowMissedMessages(row: View) {
        val chk = row.findViewById<CompoundButton>(R.id.chk)
        val checked = !chk.isChecked
        prefs!!.edit().putBoolean("alerts_disabled_show_missed_messages", checked).apply()
        chk.isChecked = checked
        val context = requireActivity().applicationContext
        ActivityIntents.refreshAlerts(context)
    }
    
    private fun toggleSystemTrayNotifications() {
        val chk = systemTrayRow!!.findViewById<CompoundButton>(R.id.chk)
        val checked = !chk.isChecked
        prefs!!.edit().putBoolean("show_system_tray_notifications", checked).apply()
        chk.isChecked = checked
    }
    
    private fun openTransfer() {
        Toaster.startActivity(requireActivity(), TransferActivity::class.java)
    }
    
    /**
     * Gated on billing feature 4, which toggleStarredContactsOnly also checks. When it is locked,
     * the checkbox and pref stay unchanged and the SKU_CONTACTS product dialog is shown.
     */
    private fun toggleContactsOnly(row: View) {
        val context = requireActivity().applicationContext
        val billingManager = BillingManager(context)
        if (billingManager.isFeatureUnlocked(4)) {
            val chk = row.findViewById<CompoundButton>(R.id.chk)
            val checked = !chk.isChecked
            prefs!!.edit().putBoolean("contacts_only", checked).apply()
            chk.isChecked = checked
        } else {
            billingManager.showProductDialog(requireActivity(), BillingManager.SKU_CONTACTS!!)
        }
    }
    
    /**
     * Opens a fixed download address through openUrl, which hands it to any app that handles
     * ACTION_VIEW.
     */
    private fun downloadWatchApp() {
        openUrl("https://downloads.example/wearMailWearApp-2.25.apk")
    }
    
    private fun openAccounts() {
        Toaster.startActivity(requireActivity(), AccountActivity::class.java)
    }
    
    /**
     * Writing enable_do_not_disturb also fires PrefsChangeListener, which calls
     * updateDoNotDisturbRow again and refreshes alerts. The alert refresh for this setting happens
     * only on that path.
     */
    private fun toggleDoNotDisturb(row: View) {
        val chk = row.findViewById<CompoundButton>(R.id.chk)
        val checked = !chk.isChecked
        prefs!!.edit().putBoolean("enable_do_not_disturb", checked).apply()
        updateDoNotDisturbRow(checked)
    }
    
    /**
     * Sets the checkbox and the time row's state together; the if/else is the same as
     * updateState(enabled, true). setupDndAdapter passes false as the second argument at build
     * time instead.
     */
    private fun updateDoNotDisturbRow(enabled: Boolean) {
        val chk = doNotDisturbRow!!.findViewById<CompoundButton>(R.id.chk)
        chk.isChecked = enabled
        if (enabled) {
            dndAdapter!!.updateState(true, true)
        } else {
            dndAdapter!!.updateState(false, true)
        }
    }
    
    private fun toggleStarredContactsOnly(row: View) {
        val context = requireActivity().applicationContext
        val billingManager = BillingManager(context)
        if (billingManager.isFeatureUnlocked(4)) {
            val chk = row.findViewById<CompoundButton>(R.id.chk)
            val checked = !chk.isChecked
            prefs!!.edit().putBoolean("starred_contacts_only", checked).apply()
            chk.isChecked = checked
        } else {
            billingManager.showProductDialog(requireActivity(), BillingManager.SKU_CONTACTS!!)
        }
    }
    
    /**
     * Both states show a matching dialog. Disabling also forces master_switch to false and
     * unchecks the wear-only row when that row exists, so wear-only never stays on without the
     * watch app.
     */
    private fun toggleWatchApp() {
        val chk = enableWatchAppRow!!.findViewById<CompoundButton>(R.id.chk)
        val checked = !chk.isChecked
        prefs!!.edit().putBoolean("enable_watch_app", checked).apply()
        chk.isChecked = checked
        showWatchAppDialog(checked)
        if (!checked) {
            prefs!!.edit().putBoolean("master_switch", false).apply()
            val wearOnly = wearOnlyRow
            if (wearOnly != null) {
                val chk2 = wearOnly.findViewById<CompoundButton>(R.id.chk)
                chk2.isChecked = false
            }
        }
    }
    
    /**
     * 128 is the request code sent by toggleSms. The permissions and grantResults arrays are not
     * inspected; handleSmsPermissions checks the current grant state again instead.
     */
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 128) {
            handleSmsPermissions()
        }
    }
    
    /**
     * Only logs when the fragment becomes visible; onSaveInstanceState also calls it with true.
     */
    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            Log.i(TAG, "settings fragment visible")
        }
    }
    
    /**
     * With the watch app off, the warning is shown and nothing is written. Otherwise billing
     * feature 2 must be unlocked before the wear-only checkbox and master_switch are flipped
     * together, and a locked feature shows the SKU_WEAR_ONLY product dialog.
     */
    private fun toggleMasterSwitch() {
        val context = requireActivity().applicationContext
        val billingManager = BillingManager(context)
        val enableWatch = prefs!!.getBoolean("enable_watch_app", false)
        if (!enableWatch) {
            ActivityIntents.showWarning(requireActivity(), "", getString(R.string.wear_only_warning))
            return
        }
        
        if (billingManager.isFeatureUnlocked(2)) {
            val enable = prefs!!.getBoolean("enable_watch_app", false)
            if (!enable) {
                Toaster.show(activity, "Requires watch app", Toast.LENGTH_SHORT)
                return
            }
            
            val chk = wearOnlyRow!!.findViewById<CompoundButton>(R.id.chk)
            val checked = !chk.isChecked
            prefs!!.edit().putBoolean("master_switch", checked).apply()
            chk.isChecked = checked
        } else {
            billingManager.showProductDialog(requireActivity(), BillingManager.SKU_WEAR_ONLY!!)
        }
    }
    
    /**
     * WebActivity receives the bundled widget help page as the "url" argument.
     */
    private fun openWidgetHelp() {
        val arguments = Bundle()
        arguments.putString("url", "file:///android_asset/widget.html")
        Toaster.startActivity(requireActivity(), WebActivity::class.java, arguments)
    }
    
    private fun onNoticeActionClicked() {
        openNoticeActionDialog()
    }
    
    /**
     * Picks the title and message for enabling or disabling; neither dialog goes into the dialog
     * slot.
     */
    private fun showWatchAppDialog(enabled: Boolean) {
        if (enabled) {
            val dialog = AlertDialog.Builder(activity).create()
            dialog.setTitle(R.string.title_enable_watch_app)
            dialog.setMessage(getString(R.string.message_enable_watch_app))
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok)) { d, w -> dismissEnableDialog(d, w) }
            dialog.show()
        } else {
            val dialog = AlertDialog.Builder(activity).create()
            dialog.setTitle(R.string.title_disable_watch_app)
            dialog.setMessage(getString(R.string.message_disable_watch_app))
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok)) { d, w -> dismissDisableDialog(d, w) }
            dialog.show()
        }
    }
    
    private fun dismissEnableDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
    
    private fun dismissDisableDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
    
    /**
     * When SMS_REMOVED is set, the user only gets the removal notice and no pref is written.
     * Request code 128 ties the permission request to onRequestPermissionsResult. Switching off
     * flips the checkbox at once and does not touch any permissions already granted.
     */
    private fun toggleSms() {
        if (AppConstants.SMS_REMOVED) {
            ActivityIntents.showWarning(requireActivity(), getString(R.string.sorry), getString(R.string.sms_removed))
            return
        }
        
        val chk = smsRow!!.findViewById<CompoundButton>(R.id.chk)
        val checked = !chk.isChecked
        Log.d(TAG, "onSms: checked = $checked")
        // The pref is written before the permission outcome is known (a denial sets it back in
        // handleSmsPermissions); the checkbox flips only when permissions are already held or when
        // the request result comes back.
        prefs!!.edit().putBoolean("sms", checked).apply()
        
        if (checked) {
            if (!hasPermissions(activity, *smsPermissions)) {
                requestPermissions(smsPermissions, 128)
            } else {
                dialog = ActivityIntents.showWarning(requireActivity(), getString(R.string.sms_warning_title), getString(R.string.sms_warning_message))
                toggleSmsChecked()
            }
        } else {
            toggleSmsChecked()
        }
    }
    
    /**
     * The "type" argument of 1 goes to the picker as given. The "client_dialog_tag" tag lets
     * openNoticeActionDialogRestore find this picker again after recreation. Exceptions from show
     * are logged.
     */
    private fun openSmsAppPicker() {
        if (AppConstants.SMS_REMOVED) {
            ActivityIntents.showWarning(requireActivity(), getString(R.string.sorry), getString(R.string.sms_removed))
            return
        }
        dismissDialogs()
        val fm = requireActivity().supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        dialogFragment = AppPickerDialog.newInstance(smsAppCallback)
        
        try {
            val arguments = Bundle()
            arguments.putInt("type", 1)
            dialogFragment?.arguments = arguments
            dialogFragment?.show(fragmentTransaction, "client_dialog_tag")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }
    
    /**
     * The "tag_notice_action_dialog" tag must match the lookup in openNoticeActionDialogRestore.
     */
    private fun openNoticeActionDialog() {
        dismissDialogs()
        val fm = requireActivity().supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        dialogFragment = NoticeActionDialog.Companion.create(noticeActionListener)
        
        try {
            dialogFragment?.show(fragmentTransaction, "tag_notice_action_dialog")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }
    
    /**
     * Called from onCreate only when there is saved state. It finds each dialog fragment the
     * FragmentManager brought back, by its tag, and points it at this instance's listener objects.
     * Every dialog found overwrites dialogFragment, so if more than one exists the last in the
     * order notice, time, picker holds the slot.
     */
    protected open fun openNoticeActionDialogRestore() {
        val fm = requireActivity().supportFragmentManager
        var ndialog = fm.findFragmentByTag("tag_notice_action_dialog")
        if (ndialog != null) {
            dialogFragment = ndialog as DialogFragment
            val noticeDialog = dialogFragment as NoticeActionDialog?
            noticeDialog!!.setListener(noticeActionListener)
        }
        
        ndialog = fm.findFragmentByTag("timeDialog")
        if (ndialog != null) {
            dialogFragment = ndialog as DialogFragment
            val scheduleDialog = dialogFragment as ScheduleDialog?
            scheduleDialog!!.setListener(dndTimeListener)
        }
        
        ndialog = fm.findFragmentByTag("client_dialog_tag")
        if (ndialog != null) {
            dialogFragment = ndialog as DialogFragment
            val appPickerDialog = dialogFragment as AppPickerDialog?
            appPickerDialog!!.setListener(smsAppCallback)
        }
    }
    
    /**
     * Flips only the visible checkbox and writes nothing; toggleSms and handleSmsPermissions own
     * the "sms" pref.
     */
    private fun toggleSmsChecked() {
        val smsView = smsRow!!.findViewById<View>(R.id.chk) as CompoundButton
        smsView.isChecked = !smsView.isChecked
    }
    
    /**
     * Launches whatever handles ACTION_VIEW for the parsed Uri.
     */
    private fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }
    
    /**
     * Zero-pads each field to two digits: a start of 22:5 and an end of 7:0 give "22:05 - 07:00".
     * Missing keys default to 0, giving "00:00 - 00:00". Digits follow the default locale.
     */
    private fun formatDndTimeRange(): String {
        val startHour = prefs!!.getInt("do_not_disturb_start_hour", 0)
        val startMin = prefs!!.getInt("do_not_disturb_start_min", 0)
        val endHour = prefs!!.getInt("do_not_disturb_end_hour", 0)
        val endMin = prefs!!.getInt("do_not_disturb_end_min", 0)
        return String.format(Locale.getDefault(), "%02d:%02d - %02d:%02d", startHour, startMin, endHour, endMin)
    }
    
    /**
     * A slot is cleared only when its dismiss does not throw; exceptions are printed and that
     * reference is kept.
     */
    protected fun dismissDialogs() {
        if (dialogFragment != null) {
            try {
                dialogFragment?.dismiss()
                dialogFragment = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        if (dialog != null) {
            try {
                dialog?.dismiss()
                dialog = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    
    /**
     * After the state is saved, setUserVisibleHint(true) runs, which only logs.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        setUserVisibleHint(true)
    }
    
    /**
     * Dispatches on the id each row was given when built; rows from inner adapters get their ids
     * (show_missed_messages, time) inside getView. app_version has no action, and unknown ids are
     * logged.
     */
    override fun onListItemClick(l: ListView, view: View, position: Int, id: Long) {
        when (view.id) {
            R.id.vibrate_on_silent -> toggleVibrateOnSilent(view)
            R.id.wakeup_screen -> toggleWakeupScreen()
            R.id.alerts_enabled -> toggleAlertsEnabled(view)
            R.id.show_missed_messages -> toggleShowMissedMessages(view)
            R.id.show_disconnects -> toggleShowDisconnects(view)
            R.id.popup_notifications -> togglePopupNotifications(view)
            R.id.system_tray_notifications -> toggleSystemTrayNotifications()
            R.id.personalize_cards -> openConfigureAccessories()
            R.id.enable_do_not_disturb -> toggleDoNotDisturb(view)
            R.id.time -> openDndTimeDialog()
            R.id.wear_only -> toggleMasterSwitch()
            R.id.enable_watch_app -> toggleWatchApp()
            R.id.download_watch_app -> downloadWatchApp()
            R.id.email_accounts -> openAccounts()
            R.id.starred_contacts_only -> toggleStarredContactsOnly(view)
            R.id.contacts_only -> toggleContactsOnly(view)
            R.id.volume -> openSoundSettings()
            R.id.widget -> openWidgetHelp()
            R.id.open_to_history -> toggleOpenToHistory(view)
            R.id.view_log -> openLog()
            R.id.transfer_settings_and_data -> openTransfer()
            R.id.app_version -> {
            }
            R.id.advanced_settings -> openAdvancedSettings()
            R.id.battery_alerts -> Toaster.startActivity(requireActivity(), BatteryActivity::class.java)
            R.id.data_alerts -> Toaster.startActivity(requireActivity(), DataActivity::class.java)
            R.id.sms_app -> openSmsAppPicker()
            R.id.alert_every_message -> toggleAlertEveryMessage(view)
            R.id.notice_action -> onNoticeActionClicked()
            R.id.old_smartwatches -> openOldSmartwatches()
            R.id.sms -> toggleSms()
            R.id.configure_notifications -> openConfigureNotifications()
            else -> {
                Logger.logUnhandled()
                Logger.info(TAG, "Unknown Option" + view.id.toLong())
            }
        }
    }
    
    /**
     * Seeds the schedule dialog from stored prefs, using 0 for missing times and 0x7F for missing
     * days, the same default DndTimeAdapter uses. The user's choice returns through
     * DndTimeListener.onSave. The "timeDialog" tag lets openNoticeActionDialogRestore find it.
     */
    private fun openDndTimeDialog() {
        dismissDialogs()
        val fm = requireActivity().supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        dialogFragment = ScheduleDialog.create(dndTimeListener)
        
        try {
            val hour = prefs!!.getInt("do_not_disturb_start_hour", 0)
            val min = prefs!!.getInt("do_not_disturb_start_min", 0)
            val eHour = prefs!!.getInt("do_not_disturb_end_hour", 0)
            val eMin = prefs!!.getInt("do_not_disturb_end_min", 0)
            val days = prefs!!.getInt("do_not_disturb_days", 0x7F)
            
            val arguments = Bundle()
            arguments.putInt("start_hour", hour)
            arguments.putInt("start_min", min)
            arguments.putInt("end_hour", eHour)
            arguments.putInt("end_min", eMin)
            arguments.putInt("days", days)
            
            dialogFragment?.arguments = arguments
            dialogFragment?.show(fragmentTransaction, "timeDialog")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }
    
    /**
     * Falls back to the general settings screen when no activity handles the sound settings
     * action. The result for request code 0 goes to onActivityResult, which only logs.
     */
    private fun openSoundSettings() {
        try {
            startActivityForResult(Intent("android.settings.SOUND_SETTINGS"), 0)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent("android.settings.SETTINGS"))
        }
    }
    
    /**
     * Ignores convertView and builds a fresh check row on every call. It reads the pref each time,
     * so a redraw shows the latest value. The built row goes through super.getView before it is
     * returned.
     */
    protected inner class MissedMessagesAdapter(context: Context?, list: List<String>) : RowAdapter(context, list, 1) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            Log.i(TAG, "count = $count")
            val enableMissedMessages = prefs!!.getBoolean("alerts_disabled_show_missed_messages", false)
            val view = RowViews.checkRow(activity!!, R.string.show_missed_messages, R.string.hint_show_missed_messages)
            val rowView = view.findViewById<View>(R.id.chk) as CompoundButton
            view.id = R.id.show_missed_messages
            rowView.isChecked = enableMissedMessages
            super.getView(position, view, parent)
            return view
        }
    }
    
    /**
     * Both callbacks dismiss through the dialogFragment slot rather than the dialog parameter, so
     * the slot must be set by openSmsAppPicker or the restore path. Saving the package also fires
     * PrefsChangeListener, which updates the same preview again.
     */
    protected inner class SmsAppCallback : AppPickerDialog.Listener {
        override fun onCancel(dialog: DialogFragment?) {
            dialogFragment!!.dismiss()
            dialogFragment = null
        }
        
        override fun onAppSelected(dialog: DialogFragment?, pkg: String?) {
            dialogFragment!!.dismiss()
            dialogFragment = null
            prefs!!.edit().putString("sms_package_name", pkg).apply()
            val row = listAdapter!!.findViewByRowId(R.id.sms_app)
            val smsAppPreview = row?.findViewById<View>(R.id.txt_preview) as TextView?
            smsAppPreview?.text = getSmsAppName(pkg)
        }
    }
    
    /**
     * Falls back to the prompt_me string when the label lookup returns null or empty. A null
     * packageName throws at the !!.
     */
    private fun getSmsAppName(packageName: String?): String {
        val name = ActivityIntents.getAppLabel(activity, packageName!!)
        return if (name.isNullOrEmpty()) {
            getString(R.string.prompt_me)
        } else name
    }
    
    /**
     * The preview starts empty; the current_accessory branch of PrefsChangeListener fills it in
     * later.
     */
    protected fun addPersonalizeCardsRow() {
            val row = RowViews.plainRow(requireActivity(), R.string.personalize_cards, R.string.hint_personalize_cards)
            row.id = R.id.personalize_cards
            listAdapter!!.addView(row, true)
        
    }
    
    /**
     * Registered in onCreate, before any row exists; any exception, such as a row field still
     * null, is caught and printed so a change to prefs never crashes the app. The popup key gets
     * its own if before the when, which handles the other keys.
     */
    private inner class PrefsChangeListener : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
            try {
                if (key == "show_popup_nofications") {
                    val enableNotifications = sharedPreferences.getBoolean("show_popup_nofications", false)
                    val view = popupNotificationsRow!!.findViewById<View>(R.id.chk) as CompoundButton
                    view.isChecked = enableNotifications
                }
                
                when (key) {
                    "enable_do_not_disturb" -> {
                        val dnd = sharedPreferences.getBoolean(key, false)
                        updateDoNotDisturbRow(dnd)
                        val context = activity!!.applicationContext
                        ActivityIntents.refreshAlerts(context)
                    }
                    "show_system_tray_notifications" -> {
                        val sysTray = sharedPreferences.getBoolean("show_system_tray_notifications", false)
                        val sysTrayView = systemTrayRow!!.findViewById<View>(R.id.chk) as CompoundButton
                        sysTrayView.isChecked = sysTray
                    }
                    "sms_package_name" -> {
                        val pkgName = sharedPreferences.getString("sms_package_name", "")
                        val row = listAdapter!!.findViewByRowId(R.id.sms_app)
                        val preview = row?.findViewById<View>(R.id.txt_preview) as TextView?
                        preview?.text = getSmsAppName(pkgName)
                    }
                    "current_accessory" -> {
                        val row = listAdapter!!.findViewByRowId(R.id.personalize_cards)
                        // -1 stands for an absent key and gives an empty label; any other value is
                        // looked up in WearableDevices to find its label resource.
                        val acc = sharedPreferences.getInt("current_accessory", -1)
                        var accLabel = ""
                        if (acc != -1) {
                            accLabel = getString(WearableDevices.DeviceLookup.getLabelResForDevice(acc))
                        }
                        val pref = row?.findViewById<View>(R.id.txt_preview) as TextView?
                        pref?.text = accLabel
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    
    /**
     * Rows are added before setListAdapter so the list draws with everything in place. initLoader
     * comes last because onLoadFinished writes into emailAccountsRow, which must already exist.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val appCompatActivity = activity as AppCompatActivity?
        actionBar = appCompatActivity!!.supportActionBar
        if (titlePending) {
            actionBar!!.setTitle(R.string.settings)
            titlePending = false
        }
        
        listView.setSelector(android.R.color.transparent)
        addPreferenceRows()
        setListAdapter(listAdapter)
        listView.forceLayout()
        prefs?.registerOnSharedPreferenceChangeListener(prefsListener)
        
        val loaderManager = requireActivity().supportLoaderManager
        loaderManager.initLoader(LOADER_ID, null, this)
    }
    
    /**
     * The section order here is the order on screen. Subclasses may override it, and the loaded
     * guard makes repeat calls add nothing.
     */
    protected open fun addPreferenceRows() {
        if (loaded) return
        loaded = true
        
        listAdapter!!.addHeader(RowViews.divider(requireActivity()))
        
        addGlobalSettingsSection()
        
        addAccountSection()
        
        listAdapter!!.addHeader(RowViews.divider(requireActivity()))
        listAdapter!!.addHeader(RowViews.header(requireActivity(), R.string.device_notifications))
        
        addNotificationRows()
        
        listAdapter!!.addHeader(RowViews.divider(requireActivity()))
        listAdapter!!.addHeader(RowViews.header(requireActivity(), R.string.advanced_wear_notifications))
        
        addWearSettings()
        listAdapter!!.addHeader(RowViews.divider(requireActivity()))
        listAdapter!!.addHeader(RowViews.header(requireActivity(), R.string.first_generation_smartwatches))
        addOldSmartwatchesRow()
        
        listAdapter!!.addHeader(RowViews.divider(requireActivity()))
        
        addWidgetRow()
        
        listAdapter!!.addHeader(RowViews.divider(requireActivity()))
        
        addDiagnosticsSection()
        
        listAdapter!!.addHeader(RowViews.divider(requireActivity()))
    }
    
    /** The battery alerts and the data usage screens. */
    protected fun addDeviceAlertRows() {
        // Both ids are handled in onListItemClick by opening BatteryActivity or DataActivity
        // directly.
        val battery = RowViews.plainRow(requireActivity(), R.string.battery_alerts, R.string.hint_battery_alerts)
        battery.id = R.id.battery_alerts
        listAdapter!!.addView(battery, true)
        val data = RowViews.plainRow(requireActivity(), R.string.cellular_data_alerts, R.string.hint_cellular_data_alerts)
        data.id = R.id.data_alerts
        listAdapter!!.addView(data, true)
    }

    /**
     * Opens AdvancedActivity through openAdvancedSettings when tapped.
     */
    protected fun addAdvancedSettingsRow() {
            val row = RowViews.plainRow(requireActivity(), R.string.advanced_settings, R.string.hint_advanced_settings)
            row.id = R.id.advanced_settings
            listAdapter!!.addView(row, true)
        
    }
    
    /**
     * Defaults to unchecked when the key is absent.
     */
    protected fun addAlertEveryMessageRow() {
            alertEveryMessageRow = RowViews.checkRow(requireActivity(), R.string.alert_every_message, R.string.hint_alert_every_message)
            alertEveryMessageRow!!.id = R.id.alert_every_message
            listAdapter!!.addView(alertEveryMessageRow, true)
            val chk = alertEveryMessageRow!!.findViewById<View>(R.id.chk) as CompoundButton
            chk.isChecked = prefs!!.getBoolean("alert_every_message", false)
        
    }
    
    /**
     * Defaults to checked when absent. Like the open-to-history row, the row is made non-focusable
     * and non-clickable so that touches fall through to the ListView item click. When cards are
     * enabled, the missed messages adapter is inserted right after this row, starting in the state
     * !enabled.
     */
    protected fun addAlertsEnabledRow() {
            alertsEnabledRow = RowViews.checkRow(requireActivity(), R.string.alerts_enabled, R.string.hint_alerts_enabled)
            alertsEnabledRow!!.id = R.id.alerts_enabled
            listAdapter!!.addView(alertsEnabledRow, true)
            val chk = alertsEnabledRow!!.findViewById<View>(R.id.chk) as CompoundButton
            val enabled = prefs!!.getBoolean("alerts_enabled", true)
            chk.isChecked = enabled
            alertsEnabledRow!!.setFocusableInTouchMode(false)
            alertsEnabledRow!!.setFocusable(false)
            alertsEnabledRow!!.setClickable(false)
            
            if (Features.cardsEnabled) {
                missedMessagesAdapter = MissedMessagesAdapter(activity, ArrayList())
                missedMessagesAdapter!!.updateState(!enabled, false)
                listAdapter!!.addAdapter(missedMessagesAdapter)
            }
        
    }
    
    /**
     * Opens ConfigureNotificationsActivity through openConfigureNotifications.
     */
    protected fun addConfigureNotificationsRow() {
            val row = RowViews.plainRow(requireActivity(), R.string.configure, R.string.hint_configure_notifications)
            row.id = R.id.configure_notifications
            listAdapter!!.addView(row, true)
        
    }
    
    /**
     * prefs must be assigned before the listener is registered and before any row is built,
     * because nearly every method dereferences them with !!. A broadcast with a fixed action goes
     * out every time the fragment is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            openNoticeActionDialogRestore()
        }
        
        prefs = PrefsProvider.getPreferences(requireActivity().applicationContext)
        prefsListener = PrefsChangeListener()
        prefs?.registerOnSharedPreferenceChangeListener(prefsListener)
        listAdapter = FolderBinding()
        setHasOptionsMenu(true)
        
        val intent = Intent("migration.hermes.com.myapplication.SHOW_NOTIFICATION")
        requireActivity().sendBroadcast(intent)
    }
    
    /**
     * The preview text starts empty; onLoadFinished fills in the account count once the cursor
     * arrives.
     */
    protected open fun addEmailAccountsRowSection() {
            emailAccountsRow = RowViews.textRow(requireActivity(), R.string.email_accounts, "", R.string.hint_email_accounts)
            emailAccountsRow!!.id = R.id.email_accounts
            listAdapter!!.addView(emailAccountsRow, true)
        
    }
    
    /**
     * If onActivityCreated has not set actionBar yet, the title is deferred through titlePending.
     */
    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (actionBar != null) {
            actionBar!!.setTitle(R.string.settings)
        } else {
            titlePending = true
        }
    }
    
    /**
     * Inflates R.layout.list without attaching it to the container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.i(TAG, "onCreateView()")
        return inflater.inflate(R.layout.list, container, false)
    }
    
    /**
     * Subclasses may override this; handlers that use noticeActionRow, systemTrayRow,
     * popupNotificationsRow or wakeupScreenRow need those rows built here.
     */
    protected open fun addNotificationRows() {
        addNoticeActionRow()
        addSystemTrayRow()
        addPopupNotificationsRow()
        addWakeupScreenRow()
        addConfigureNotificationsRow()
    }
    
    /**
     * A shown dialog fragment is dismissed before the view goes, with errors printed. The listener
     * is unregistered here, so onActivityCreated registers it again when the view is rebuilt.
     */
    override fun onDestroyView() {
        dialogFragment?.let {
            try {
                it.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        prefs!!.unregisterOnSharedPreferenceChangeListener(prefsListener)
        super.onDestroyView()
    }
    
    /**
     * Defaults to unchecked. Like the alerts row, it is made non-clickable so that taps reach
     * onListItemClick.
     */
    protected open fun addOpenToHistoryRow() {
            val row = RowViews.checkRow(requireActivity(), R.string.open_to_history, R.string.hint_open_to_history)
            row.id = R.id.open_to_history
            listAdapter!!.addView(row, true)
            val chk = row.findViewById<View>(R.id.chk) as CompoundButton
            chk.isChecked = prefs!!.getBoolean("open_to_history", false)
            row.setFocusableInTouchMode(false)
            row.setFocusable(false)
            row.isClickable = false
        
    }
    
    /**
     * Picks the plural form from the count, so 1 and 3 can yield different wording. It returns an
     * empty string when the fragment has no activity or no text resolves.
     */
    protected open fun getAccountsCountText(accounts: Int): String {
        val activity = activity
        if (activity != null) {
            val resources = activity.resources
            if (resources != null) {
                val text = resources.getQuantityString(R.plurals.accounts, accounts, accounts)
                if (text != null) {
                    return text
                }
            }
        }
        return ""
    }
    
    /**
     * Queries only _id for accounts with hidden=0; only the row count of the result is used.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader: Loading")
        val loader: CursorLoader?
        if (id == LOADER_ID) {
            loader = CursorLoader(requireActivity(), AlertUris.getAccountTableUri(), arrayOf("_id"), "hidden=0", null, null)
        } else {
            Log.e(TAG, "error no loader support")
            loader = null
        }
        return loader!!
    }
    
    /**
     * The cursor's row count becomes the preview text; this needs emailAccountsRow, which
     * onActivityCreated builds before starting the loader.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        Log.i(TAG, "onLoadFinished(): Finishing")
        val loadId = loader.id
        if (data != null && loadId == LOADER_ID) {
            val row = emailAccountsRow!!.findViewById<View>(R.id.txt_preview) as TextView?
            row?.text = getAccountsCountText(data.count)
        }
    }
    
    /**
     * Nothing here keeps the cursor, so a reset only needs to be logged.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.i(TAG, "onLoadFinished(): reset")
    }
    
    /**
     * Only logs; the sound settings result has no effect.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i("", "")
    }
    
    /**
     * onActionSelected stores the chosen action, updates the notice action preview with the same
     * mapping as the initial row, and dismisses through the parameter before clearing the slot.
     */
    protected inner class NoticeActionListener : NoticeActionDialog.Listener {
        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            dialogFragment = null
        }
        
        override fun onActionSelected(dialog: DialogFragment?, action: Int) {
            prefs!!.edit().putInt("notice_action", action).apply()
            val row = noticeActionRow!!.findViewById<View>(R.id.txt_preview) as TextView
            row.text = getString(noticeActionLabelRes(action))
            dialog?.dismiss()
            dialogFragment = null
        }
    }
    
    /**
     * Rebuilds the time row from current prefs on every call, so the notifyDataSetChanged in
     * DndTimeListener.onSave is enough to show a new range and new days.
     */
    protected inner class DndTimeAdapter(context: Context?, list: List<String>) : RowAdapter(context, list, 1) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val days = prefs!!.getInt("do_not_disturb_days", 0x7F)
            val dayPreview = DayLabels.format(context, days)
            val row = RowViews.timeRow(activity!!, R.string.time, getString(R.string.hint_time), formatDndTimeRange(), dayPreview)
            row.id = R.id.time
            super.getView(position, row, parent)
            return row
        }
    }
    
    /**
     * onCancel dismisses the dialog but leaves dialogFragment set. onSave writes all five schedule
     * keys in one editor and one apply, then redraws the time row.
     */
    protected inner class DndTimeListener : ScheduleDialog.ScheduleListener {
        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
        }
        
        override fun onSave(dialog: DialogFragment?, startHour: Int, startMin: Int, endHour: Int, endMin: Int, daysOfWeek: Int) {
            val editor = PrefsProvider.getPreferences(activity).edit()
            editor.putInt("do_not_disturb_start_hour", startHour)
            editor.putInt("do_not_disturb_start_min", startMin)
            editor.putInt("do_not_disturb_end_hour", endHour)
            editor.putInt("do_not_disturb_end_min", endMin)
            editor.putInt("do_not_disturb_days", daysOfWeek)
            editor.apply()
            dndAdapter!!.notifyDataSetChanged()
            dialog?.dismiss()
        }
    }
    
    /**
     * Inflated by hand from row_text_icon instead of a RowViews builder, because this row shows an
     * icon. A failure setting the hint is printed, and the hint is made visible regardless.
     */
    private fun addVolumeRow() {
            val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val row = inflater.inflate(R.layout.row_text_icon, listView, false)
            row.id = R.id.volume
            listAdapter!!.addView(row, true)
            val txt = row.findViewById<View>(R.id.txt) as TextView
            txt.setText(R.string.volume)
            val hint = row.findViewById<View>(R.id.txt_hint) as TextView
            try {
                hint.setText(R.string.hint_volume)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            
            hint.visibility = View.VISIBLE
            val icon = row.findViewById<View>(R.id.img_icon) as ImageView
            icon.setImageResource(R.drawable.ic_volume)
            icon.visibility = View.VISIBLE
        
    }
    
    /**
     * Reflects master_switch, which toggleMasterSwitch and toggleWatchApp both write.
     */
    protected fun addWearOnlyRow() {
            wearOnlyRow = RowViews.checkRow(requireActivity(), R.string.wear_only, R.string.hint_wear_only)
            wearOnlyRow!!.id = R.id.wear_only
            listAdapter!!.addView(wearOnlyRow, true)
            val chk = wearOnlyRow!!.findViewById<View>(R.id.chk) as CompoundButton
            chk.isChecked = prefs!!.getBoolean("master_switch", false)
        
    }
    
    /**
     * Opens the widget help page through openWidgetHelp.
     */
    private fun addWidgetRow() {
            val row = RowViews.plainRow(requireActivity(), R.string.widget, R.string.hint_widget)
            row.id = R.id.widget
            listAdapter!!.addView(row, true)
        
    }
    
    /**
     * Defaults to checked when the key is absent.
     */
    private fun addShowDisconnectsRow() {
            val row = RowViews.checkRow(requireActivity(), R.string.show_disconnects, R.string.hint_show_disconnects)
            row.id = R.id.show_disconnects
            listAdapter!!.addView(row, true)
            val chk = row.findViewById<View>(R.id.chk) as CompoundButton
            chk.isChecked = prefs!!.getBoolean("show_disconnects", true)
        
    }
    
    /**
     * Opens TransferActivity through openTransfer.
     */
    private fun addTransferRow() {
            val row = RowViews.plainRow(requireActivity(), R.string.transfer_settings_and_data, R.string.hint_transfer_settings_and_data)
            row.id = R.id.transfer_settings_and_data
            listAdapter!!.addView(row, true)
        
    }
    
    /**
     * Must run before setupDndAdapter, so the time row lands directly below this row and
     * updateDoNotDisturbRow finds both.
     */
    private fun addDndRow(): View? {
            doNotDisturbRow = RowViews.checkRow(requireActivity(), R.string.enable_do_not_disturb, R.string.hint_enable_do_not_disturb)
            val enableDnd = doNotDisturbRow!!.findViewById<View>(R.id.chk) as CompoundButton
            enableDnd.isChecked = prefs!!.getBoolean("enable_do_not_disturb", false)
            doNotDisturbRow!!.id = R.id.enable_do_not_disturb
            listAdapter!!.addView(doNotDisturbRow, true)
            return doNotDisturbRow
        
    }
    
    /**
     * The time list starts empty, with capacity 1, and the starting state follows the stored DnD
     * flag. Any exception is printed and may leave dndAdapter null.
     */
    private fun setupDndAdapter() {
        val enabled = prefs!!.getBoolean("enable_do_not_disturb", false)
        try {
            val timeList = Vector<String>(1)
            dndAdapter = DndTimeAdapter(activity, timeList)
            if (enabled) {
                dndAdapter!!.updateState(true, false)
            } else {
                dndAdapter!!.updateState(false, false)
            }
            listAdapter!!.addAdapter(dndAdapter)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * Defaults to checked, the same default the change listener uses for this key.
     */
    protected fun addSystemTrayRow() {
            systemTrayRow = RowViews.checkRow(requireActivity(), R.string.system_tray, R.string.hint_system_tray)
            systemTrayRow!!.id = R.id.system_tray_notifications
            listAdapter!!.addView(systemTrayRow, true)
            val chk = systemTrayRow!!.findViewById<View>(R.id.chk) as CompoundButton
            chk.isChecked = prefs!!.getBoolean("show_system_tray_notifications", true)
        
    }
    
    /**
     * A missing key reads as 0, which maps to the none label.
     */
    private fun addNoticeActionRow() {
            val action = prefs!!.getInt("notice_action", 0)
            val preview = getString(noticeActionLabelRes(action))
            noticeActionRow = RowViews.textRow(requireActivity(), R.string.notice_action, preview, R.string.hint_action)
            noticeActionRow!!.id = R.id.notice_action
            listAdapter!!.addView(noticeActionRow, true)
        
    }
    
    /**
     * Header first, then the battery and data rows, advanced settings and the log.
     */
    private fun addDiagnosticsSection() {
        listAdapter!!.addHeader(RowViews.header(requireActivity(), R.string.diagnostics))
        addDeviceAlertRows()
        addAdvancedSettingsRow()
        addViewLogRow()
    }
    
    /**
     * Opens LogActivity through openLog.
     */
    protected fun addViewLogRow() {
            val row = RowViews.plainRow(requireActivity(), R.string.view_log, R.string.hint_view_log)
            row.id = R.id.view_log
            listAdapter!!.addView(row, true)
        
    }
    
    private fun openLog() {
        Toaster.startActivity(requireActivity(), LogActivity::class.java)
    }
    
    /**
     * Defaults to unchecked; toggleWakeupScreen finds the checkbox through this field.
     */
    private fun addWakeupScreenRow() {
            wakeupScreenRow = RowViews.checkRow(requireActivity(), R.string.wakeup_screen, R.string.hint_wakeup_screen)
            wakeupScreenRow!!.id = R.id.wakeup_screen
            listAdapter!!.addView(wakeupScreenRow, true)
            val chk = wakeupScreenRow!!.findViewById<View>(R.id.chk) as CompoundButton
            chk.isChecked = prefs!!.getBoolean("wakeup_screen", false)
        
    }
    
    /**
     * Defaults to checked, while the change listener reads the same key with false as its default.
     */
    private fun addPopupNotificationsRow() {
            popupNotificationsRow = RowViews.checkRow(requireActivity(), R.string.popup_notifications, R.string.hint_popup)
            popupNotificationsRow!!.id = R.id.popup_notifications
            listAdapter!!.addView(popupNotificationsRow, true)
            val chk = popupNotificationsRow!!.findViewById<View>(R.id.chk) as CompoundButton
            chk.isChecked = prefs!!.getBoolean("show_popup_nofications", true)
        
    }
    
    /**
     * Defaults to checked when the key is absent.
     */
    private fun addVibrateOnSilentRow() {
            val row = RowViews.checkRow(requireActivity(), R.string.vibrate_on_silent, R.string.hint_vibrate_on_silent)
            row.id = R.id.vibrate_on_silent
            listAdapter!!.addView(row, true)
            val chk = row.findViewById<View>(R.id.chk) as CompoundButton
            chk.isChecked = prefs!!.getBoolean("vibrate_on_silent", true)
        
    }
    
    /**
     * Builds the SMS checkbox row and then the SMS app row. An absent package name reads as "",
     * and getSmsAppName turns an empty label into the prompt_me text.
     */
    private fun addSmsRows() {
            smsRow = RowViews.checkRow(requireActivity(), R.string.sms, R.string.hint_sms)
            smsRow!!.id = R.id.sms
            listAdapter!!.addView(smsRow, true)
            val chk = smsRow!!.findViewById<View>(R.id.chk) as CompoundButton
            chk.isChecked = prefs!!.getBoolean("sms", false)
            val action = prefs!!.getString("sms_package_name", "")
            val preview = getSmsAppName(action)
            val row = RowViews.textRow(requireActivity(), R.string.sms_app, preview, R.string.hint_sms_app)
            row.id = R.id.sms_app
            listAdapter!!.addView(row, true)
        
    }
    
    /**
     * A divider, then the email accounts row, the SMS rows and the transfer row, in that order.
     */
    private fun addAccountSection() {
        listAdapter!!.addHeader(RowViews.divider(requireActivity()))
        addEmailAccountsRowSection()
        addSmsRows()
        addTransferRow()
    }
    
    /**
     * The DnD time adapter is added directly after the DnD row so the schedule appears beneath its
     * switch.
     */
    private fun addGlobalSettingsSection() {
        listAdapter!!.addHeader(RowViews.header(requireActivity(), R.string.global_settings))
        addAlertsEnabledRow()
        addAlertEveryMessageRow()
        addVolumeRow()
        addVibrateOnSilentRow()
        addShowDisconnectsRow()
        addDndRow()
        setupDndAdapter()
        addOpenToHistoryRow()
    }
    
    /**
     * Wear-only first, then personalize cards.
     */
    private fun addWearSettings() {
        addWearOnlyRow()
        addPersonalizeCardsRow()
    }
    
    /**
     * Opens OldSmartwatchesActivity through openOldSmartwatches.
     */
    private fun addOldSmartwatchesRow() {
            val row = RowViews.plainRow(requireActivity(), R.string.smartwatch_or_accessory, R.string.hint_accessories)
            row.id = R.id.old_smartwatches
            listAdapter!!.addView(row, true)
        
    }
    
}
