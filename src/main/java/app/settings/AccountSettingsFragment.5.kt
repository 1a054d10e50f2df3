package app.settings

import android.app.AlertDialog
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.BaseColumns
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import app.adapter.FolderBinding
import app.alerts.provider.AlertUris
import app.backup.ActivityIntents
import app.backup.BackupManager
import app.backup.FeatureFlags
import app.crypto.Encryptor
import app.dialog.FolderPickerDialog
import app.dialog.IconPickerDialog
import app.util.Toaster
import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.activity.GMailHelpActivity
import javax.mail.Folder

class AccountSettingsFragment :
    ListFragment(),
    LoaderManager.LoaderCallbacks<Cursor> {

    private var account: AccountConfig? = AccountConfig()
    private var connectionChecked = false
    private var binding: FolderBinding? = null


    /**
     * Rows appear in the order they are added here. Separators are added before each optional
     * section so a section that is left out leaves no extra separator.
     */
    private fun buildSettingRows() {
        binding!!.addRow(ActivityIntents.RowViews.separatorRow(activity!!, U1()))
        addAllRows()
        // The check-interval and doze rows are only shown on API 23 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            addCheckIntervalRow()
        }

        // *** show the sending settings
        if (account!!.outgoingPort != 3) {
            binding!!.addRow(ActivityIntents.RowViews.separatorRow(activity!!, U1()))
            binding!!.addRow(ActivityIntents.RowViews.textRow(activity!!, U1(), R.string.send_optional))
            binding!!.addRow(ActivityIntents.RowViews.separatorRow(activity!!, U1()))
            addEmailAddressPreference()
            addSmtpHostPreference()
            addSmtpPortRow()
            addCheckSmtpRow()
            binding!!.addRow(ActivityIntents.RowViews.instructionRow(activity!!, U1(), R.string.send_instructions))
        }

        if (FeatureFlags.showIcons) {
            addIconRow()
        }
        binding!!.addRow(ActivityIntents.RowViews.separatorRow(activity!!, U1()))
        addIdleFolderPreference()
        if (FeatureFlags.showArchiveFolder) {
            binding!!.addRow(ActivityIntents.RowViews.separatorRow(activity!!, U1()))
            addArchiveFolderRow()
        }

        if (FeatureFlags.showSpamFolder) {
            binding!!.addRow(ActivityIntents.RowViews.separatorRow(activity!!, U1()))
            addSpamFolderRow()
        }

        initFolderList()
        // The Gmail tabs row is only added when protocol is 1.
        if (account!!.protocol == 1) {
            binding!!.addRow(ActivityIntents.RowViews.separatorRow(activity!!, U1()))
            addGmailTabsRow()
        }
        addRefreshInstructions()
    }

    private fun addCheckIntervalRow() {
        binding!!.addRow(ActivityIntents.RowViews.textRow(activity!!, U1(), R.string.check_interval))
        addCheckIntervalPreference(true)
        addDozeIntervalRow()
    }

    private fun addArchiveFolderRow() {
        // The archive folder row is only added when outgoingPort is 1, even when the feature flag
        // is on.
        if (account!!.outgoingPort == 1) {
            val view = ActivityIntents.RowViews.folderRow(activity!!, U1(), R.string.archive_folder, "", R.string.hint_archive_folder)
            view.id = R.id.archive_folder
            binding!!.addViewRow(view, true)
        }
    }


    private fun addConnectionCheckRow() {
        val view = ActivityIntents.RowViews.checkConnectionRow(requireActivity(), R.drawable.ic_menu_help,  R.drawable.ic_menu_refresh, R.string.check_connection, getString(R.string.hint_check_connection))
        view.id = R.id.check_connection
        binding!!.addViewRow(view, true)
        val helpButton = view.findViewById<ImageView>(R.id.img_icon)
        // The help button is visible for every protocol. Only the page it opens depends on
        // protocol 1.
        if (account!!.protocol == 1) {
            helpButton.visibility = View.VISIBLE
            val fragment = this
            helpButton.setOnClickListener { view -> openGmailHelp(fragment, view) }
        } else {
            helpButton.visibility = View.VISIBLE
            val fragment = this
            helpButton.setOnClickListener { view -> openGenericHelp(fragment, view) }
        }
    }

    /**
     * Checkable menu items are not toggled by the framework, so the checked state is flipped here
     * and stored as 1 or 0.
     */
    private fun toggleOption(item: MenuItem) {
        item.isChecked = !item.isChecked
        if (item.isChecked) {
            account!!.messageLimit = 1
        } else {
            account!!.messageLimit = 0
        }
    }

    private fun toggleDisableAuthPlain(item: MenuItem) {
        item.isChecked = !item.isChecked
        if (item.isChecked) {
            account!!.syncDays = 1
        } else {
            account!!.syncDays = 0
        }
        // Marks the account as changed so the new value is saved.
        account!!.dirty = true
    }

    /**
     * For each server folder, adds a row when no stored row matches. With a null cursor, every
     * folder is inserted.
     */
    private fun syncFolders(folders: Array<Folder>, cursor: Cursor?) {

        for (folder in folders) {
            val folderName = folder.fullName
            var exists = false
            var hidden = false

            // check if it exists
            if (cursor != null) {
                val nameIndex = cursor.getColumnIndexOrThrow("name")
                // Rewinds before each scan, because the previous folder's scan left the cursor
                // wherever it stopped.
                cursor.moveToPosition(-1)
                while (cursor.moveToNext()) {
                    val name = cursor.getString(nameIndex)
                    // The stored-name match is exact and case-sensitive.
                    if (folderName.compareTo(name) == 0) {
                        exists = true
                        break
                    } else if (folderName.compareTo("INBOX", true) == 0) {
                        exists = true
                        hidden = true
                        break
                    }
                }
            }
            if (!exists) {
                insertFolder(folderName)
            } else if (hidden) {
                // The cursor is still on the row where the scan stopped, so this reads that row's
                // name.
                val index = cursor!!.getColumnIndexOrThrow("name")
                val existingName = cursor.getString(index)
                updateAccountName(existingName, folderName)
                // When the idle folder equals this name ignoring case, it takes the server's
                // spelling of the name.
                if (account!!.idleFolder.equals(folderName, true)) {
                    account!!.idleFolder = folderName
                }
            }
        }
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // A null active network counts as unavailable.
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * Scans the whole cursor from the start. When the id is not found, the cursor is left past the
     * last row.
     */
    private fun containsId(cursor: Cursor, id: Int): Boolean {
        cursor.moveToPosition(-1)
        while (cursor.moveToNext()) {
            if (cursor.getInt(cursor.getColumnIndexOrThrow("_id")) == id) {
                return true
            }
        }
        return false
    }

    /**
     * Inserts the account and moves folder rows from the old id to the new one. Returns false and
     * changes nothing when the provider returns no Uri.
     */
    private fun insertAccount(cr: ContentResolver, values: ContentValues): Boolean {
        // Kept before accountId is overwritten, because the folder update below selects rows by
        // this old id.
        val savedAccountId = account!!.accountId
        val result: Uri? = cr.insert(AlertUris.accountTableUri, values)
        if (result != null) {
            Log.i(TAG, "" + result)
            val accountPath = result.pathSegments

            // update the id, and folder references
            account!!.accountId = accountPath[1].toInt()
            // The same ContentValues is reused for the folder update, so it is cleared and now
            // holds only account_id.
            values.clear()
            values.put("account_id", account!!.accountId)
            cr.update(AlertUris.folderTableUri,
                values,
                "account_id=?",
                arrayOf(savedAccountId.toString())
            )
            return true
        }
        return false
    }

    /**
     * Builds the account row. The three encrypted fields are computed before any column except _id
     * is added. If encryption throws, a toast is shown and the returned values hold only _id.
     */
    private fun buildAccountValues(): ContentValues {
        val values = ContentValues()
        try {
            values.put("_id", account!!.accountId)

            // credentials and address are stored encrypted
            var userName = ""
            if (!TextUtils.isEmpty(account!!.userName)) {
                userName = Encryptor.encrypt(activity?.applicationContext!!, "ENCRYPTION_KEY_PLACEHOLDER", account!!.userName!!)
            }
            var password = ""
            if (!TextUtils.isEmpty(account!!.password)) {
                password = Encryptor.encrypt(activity?.applicationContext!!, "ENCRYPTION_KEY_PLACEHOLDER", account!!.password!!)
            }
            var emailAddress = ""
            if (!TextUtils.isEmpty(account!!.emailAddress)) {
                val appContext = requireActivity().applicationContext
                emailAddress = Encryptor.encrypt(appContext, "ENCRYPTION_KEY_PLACEHOLDER", account!!.emailAddress!!)
            }

            values.put("checkInterval", account!!.checkInterval)
            values.put("serviceUrl", account!!.serviceUrl)
            values.put("clientPackageName", account!!.clientPackageName)
            values.put("secondaryClientPackageName", account!!.secondaryClientPackageName)
            values.put("description", account!!.description)
            values.put("domain", account!!.domain)
            values.put("host", account!!.host)
            values.put("smtp_host", account!!.smtpHost)
            values.put("smtp_port", account!!.smtpPort)
            values.put("userName", userName)
            values.put("password", password)
            values.put("emailAddress", emailAddress)
            values.put("primaryFolderId", account!!.primaryFolderId)
            values.put("primaryFolderName", account!!.idleFolder)
            values.put("archiveFolderId", account!!.archiveFolderId)
            values.put("archiveFolderName", account!!.archiveFolderName)
            values.put("spamFolderId", account!!.spamFolderId)
            values.put("spamFolderName", account!!.outgoingServer)
            values.put("serverType", account!!.outgoingPort)
            values.put("type", account!!.protocol)
            values.put("use_tls", account!!.useTls)
            values.put("accept_all_certs2", account!!.acceptAllCerts)
            values.put("disable_auth_plain", account!!.disableAuthPlain)
            values.put("disable_auth_ntlm", account!!.disableAuthNtlm)
            values.put("wakelock", account!!.wakelock)
            values.put("icon", account!!.icon)
            values.put("use_password", if (account!!.usePassword) 1 else 0)
            values.put("hidden", account!!.useSsl)
        } catch (ex: Exception) {
            Toaster.showToast(activity, getString(R.string.no_encrypt), Toast.LENGTH_SHORT)
        }
        return values
    }

    /**
     * Saves in a fixed order: validate, run the verification check, fill in a missing address,
     * write the row, then refresh and finish. Each early return leaves the activity open with
     * nothing written.
     */
    private fun saveAccount() {
        Log.d(TAG, "handleSave: is called 1043")
        if (!validateAccountSettings()) {
            return
        }

        if (!needsVerification()) {
            showUnverifiedAccountDialog()
            return
        }
        // The address must be filled in before buildAccountValues() runs, so that it is encrypted
        // and stored with the rest.
        if (TextUtils.isEmpty(account!!.emailAddress)) {
            account!!.emailAddress = buildEmailAddress()
        }

        val cr = requireActivity().contentResolver
        if (account!!.useSsl) {
            account!!.useSsl = false
        }
        var result = 0
        val values = buildAccountValues()
        // The id goes in the selection instead. Removing it also keeps it out of the insert
        // fallback, so the provider picks the new row id.
        if (values.containsKey(BaseColumns._ID)) {
            values.remove(BaseColumns._ID)
        }
        result = cr.update(AlertUris.accountTableUri, values, BaseColumns._ID + "=?", arrayOf(account!!.accountId.toString()))
        // Anything other than exactly one updated row, including zero when no row has this id,
        // falls back to inserting a new row.
        if (result != 1) {
            if (!insertAccount(cr, values)) {
                Log.e(TAG, "update failed")
                Toaster.showSaveFailed(requireActivity())
            } else {
                result = 1
            }
        }

        // The post-save steps run only when a row was actually updated or inserted.
        if (result == 1) {
            Toaster.showToast(getActivity(), requireActivity().getString(R.string.saved), Toast.LENGTH_SHORT)
            account!!.dirty = false
            markMessagesScanned()
            val appContext = requireActivity().getApplicationContext()
            ActivityIntents.refreshAccounts(appContext)
            connectionChecked = true
            if (BackupManager.isAutoBackupEnabled(activity)) {
                BackupManager.exportBackup(activity!!, 6)
            }
            account!!.dirty = false
        }

        val fragment = this
        // This runs whether or not the save succeeded, so the activity always closes 150 ms after
        // a save attempt that got past the checks above.
        Handler().postDelayed( { finishAfterSave(fragment) }, 150)
        account!!.dirty = false
    }


    private var dialogFragment: DialogFragment? = null

    private var alertDialog: AlertDialog? = null

    /**
     * Cancels any running job before showing the dialog. The dialog is kept in alertDialog, and
     * each button handler dismisses it and clears that reference.
     */
    private fun showGmailPasswordDialog() {
        cancelJob()
        val builder = AlertDialog.Builder(activity)
        val dialog = builder.create()
        dialog.setTitle(R.string.add_gmail_account)
        dialog.setMessage(getString(R.string.gmail_no_password_explanation))
        var fragment = this
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.close)) { dialogInterface, i -> onGmailDialogCancel(fragment, dialogInterface, i) }
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.help)) { dialogInterface, i -> onGmailHelpClick(fragment, dialogInterface, i) }
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.add_account)) { dialogInterface, i -> onAddAccountClick(fragment, dialogInterface, i) }
        dialog.show()
        alertDialog = dialog
    }

    private fun showPrimaryFolderDialog(accountId: Int, folderId: Int, listener: FolderPickerDialog.FolderPickerListener) {
        this.cancelJob()
        // show() commits this transaction, which can throw once the activity's state has been
        // saved. Any failure is only logged.
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        this.dialogFragment = FolderPickerDialog.newInstance(listener)
        try {
            val args = Bundle()
            args.putInt("account_id", accountId)
            args.putInt("primary_folder_id", folderId)
            // Arguments must be set before show(), because the picker reads them once it is
            // attached.
            dialogFragment?.arguments = args
            dialogFragment?.show(ft, "dialog_folder")
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
        }
    }

    private fun showFolderPicker() {
        this.cancelJob()
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        this.dialogFragment = IconPickerDialog.newInstance(folderListener)
        try {
            if (dialogFragment != null) {
                dialogFragment!!.show(ft, dialogTag)
            }
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
        }
    }

    private val folderListener: IconDialogListener = IconDialogListener()

    private val dialogTag = IconPickerDialog::class.java.getName()

    companion object {
        private val TAG = AccountSettingsFragment::class.java.getName()
        private fun handleOkClick(fragment: AccountSettingsFragment, dialogInterface: DialogInterface, i: Int) {
            fragment.selectSpamFolder()
        }

        private fun checkSpamFolderName(fragment: AccountSettingsFragment, dialogInterface: DialogInterface, i: Int) {
            if (TextUtils.isEmpty(fragment.account!!.outgoingServer)) {


            }
        }

        private fun finishAfterSave(fragment: AccountSettingsFragment) {
            fragment.requireActivity().finish()

        }


        private fun onGmailDialogCancel(fragment: AccountSettingsFragment, dialogInterface: DialogInterface, i: Int) {
            dialogInterface.dismiss()
            fragment.alertDialog = null
        }

        private fun onGmailHelpClick(fragment: AccountSettingsFragment, dialogInterface: DialogInterface, i: Int) {
            dialogInterface.dismiss()
            fragment.alertDialog = null
            Toaster.launchActivity(fragment.requireActivity(), GMailHelpActivity::class.java, null)
        }

        private fun onAddAccountClick(fragment: AccountSettingsFragment, dialogInterface: DialogInterface, i: Int) {
            dialogInterface.dismiss()
            fragment.alertDialog = null
            fragment.startActivity(Intent(Settings.ACTION_ADD_ACCOUNT_SETTINGS))
        }

        private fun openGmailHelp(fragment: AccountSettingsFragment, view: View) {
            fragment.openWebPage("file:///android_asset/gmail_help_2025.html")
        }

        private fun openGenericHelp(fragment: AccountSettingsFragment, view: View) {
            fragment.openWebPage("file:///android_asset/generic_mail_help_2020.html")
        }

    }
}
