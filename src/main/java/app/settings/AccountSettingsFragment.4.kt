package app.settings

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.provider.BaseColumns
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager

import app.alerts.provider.AlertUris
import app.backup.ActivityIntents
import app.backup.AppConstants
import app.dialog.AppPickerDialog
import app.dialog.FolderPickerDialog
import app.dialog.IntervalDialog

import app.adapter.RowAdapter
import app.adapter.FolderBinding

import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.mail.MailHelper

import e3.U_2

import javax.mail.Folder

import java.util.ArrayList
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import logging.Logger
import app.util.Toaster

import org.json.JSONException

class AccountSettingsFragment : ListFragment(),
        LoaderManager.LoaderCallbacks<Any> {
    private var account = AccountConfig()
    private var progressDialog: ProgressDialog? = null
    private var dialogFragment: androidx.fragment.app.DialogFragment? = null
    private var alertDialog: AlertDialog? = null
    private var connectionJob: U_2? = null
    private var connectionVerified = false
    private lateinit var binding: FolderBinding

    private fun countEnabledFlags(): Int {
        var count = 0

        for (name in account.extraJson.keys()) {
            try {
                if (account.extraJson.getInt(name) == 1) {
                    count++
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        return count
    }

    private fun showResourceDialog(titleId: Int, messageId: Int) {
        val title = requireActivity().getString(titleId)
        showMessageDialog(
                title,
                requireActivity().getString(messageId))
    }

    private fun showMessageDialog(title: String, message: String) {
        cancelJob()

        val dialog = AlertDialog.Builder(activity).create()
        dialog.setTitle(title)
        dialog.setMessage(message)
        dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(android.R.string.ok),
            ::ignoreDialogClick
        )
        dialog.show()

        alertDialog = dialog
    }

    private suspend fun checkConnection(save: Boolean) {
        Log.d(TAG, "accountTask: has been called at least")

        cancelJob()

        progressDialog = ProgressDialog(activity)
        progressDialog!!.apply {
            setTitle(R.string.connecting_title)
            setMessage(requireActivity().getString(R.string.connecting_message))
            show()
        }

        val connect = MailHelper(account.host!!,
                account.inboxFolder!!,
                account.sendHost, "",
                "")
        var success = false
        var failure: String? = null
        var folders = arrayOf<Folder>()

        try {
            val properties = MailHelper.MailHelperProperties().apply {
                mUsePassword = account.useTls
                mAcceptAllCertificates2 = account.checkInterval == 1
                mDisableAuthPlain = account.syncDays == 1
                mDisableAuthNtlm = account.pollInterval == 1
            }

            withContext(Dispatchers.IO) {
                app.settings.OpenHelperContinuation(this@AccountSettingsFragment, properties)
            }
            success = true

            if (AlertUris.AccountProvider.EmailServerPresets.isVisible(account.protocol, account.outgoingPort)) {
                folders = withContext(Dispatchers.IO) {
                    app.settings.FolderListContinuation()
                }

                saveFoldersFromResult(this, folders)
            }
        } catch (e: Exception) {
            val cause = e.cause
            failure = if (cause != null) cause.message else e.message
            success = false
            e.printStackTrace()
        }

        try {
            withContext(Dispatchers.IO) {
                app.settings.CloseHelperContinuation()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        connectionJob = null

        try {
            progressDialog!!.dismiss()

            if (!requireActivity().isFinishing) {
                if (success) {
                    showResourceDialog(
                            R.string.check_connection_success_title,
                            R.string.check_connection_success_message)

                    showResultDialog(
                            getString(R.string.check_connection_success_title),
                            getString(R.string.check_connection_success_message))

                    connectionVerified = true

                    if (save) saveAccount()
                } else {
                    if (TextUtils.isEmpty(failure)) {
                        showResourceDialog(
                                R.string.check_connection_fail_title,
                                R.string.check_connection_fail_message)
                    } else {
                        failure!!.let {
                            // this error code gets the less secure apps hint
                            if (it.contains("78754")) {
                                showResourceDialog(
                                        R.string.check_connection_fail_title,
                                        R.string.gmail_less_secure_apps)
                            } else {
                                val hint = appendAppPasswordHint(it)

                                showMessageDialog(requireActivity().getString(
                                        R.string.check_connection_fail_title),
                                        hint)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun buildEmailAddress(): String {
        val inboxAddress = account.inboxFolder
        return (if (!TextUtils.isEmpty(inboxAddress) && inboxAddress!!.contains("@"))
            inboxAddress
        else
            ""
        ).takeIf { !TextUtils.isEmpty(it) || TextUtils.isEmpty(inboxAddress) } ?: when (account.protocol) {
            1 -> "$inboxAddress@gmail.com"
            2 -> "$inboxAddress@aol.com"
            3 -> "$inboxAddress@aim.com"
            4 -> "$inboxAddress@yahoo.com"
            5 -> "$inboxAddress@hotmail.com"
            6 -> "$inboxAddress@icloud.com"
            else -> ""
        }
    }

    private fun toggleAcceptAllCertificates(menuItem: MenuItem) {
        menuItem.isChecked = !menuItem.isChecked

        account.checkInterval = if (menuItem.isChecked)
            1
        else
            0

        account.isDirty = true
    }

    private fun showSpamFolderDialog(
        accountId: Int,
        folderId: Int,
        listener: FolderPickerDialog.FolderPickerListener
    ) {
        cancelJob()

        val manager = requireActivity().supportFragmentManager
        val transaction = manager.beginTransaction()
        dialogFragment = FolderPickerDialog.newInstance(listener)

        try {
            val bundle = Bundle()
            bundle.putInt("account_id", accountId)
            bundle.putInt("primary_folder_id", folderId)
            dialogFragment?.show(transaction, "spam_folder")
            dialogFragment?.arguments = bundle
        } catch (e: Exception) {
            Log.e(TAG, "$e")
        }
    }

    private fun navigateUp() {
        if (account.isDirty) {
            showSaveChangesDialog()
        } else {
            requireActivity().finish()
        }
    }

    private fun showCheckIntervalDialog(type: Int, listener: IntervalDialog.IntervalListener) {
        cancelJob()

        val manager = requireActivity().supportFragmentManager
        val transaction = manager.beginTransaction()

        dialogFragment = IntervalDialog.FACTORY.newInstance(listener)

        try {
            val bundle = Bundle().apply {
                putInt("type", type)
            }

            dialogFragment?.apply {
                arguments = bundle
                show(transaction, "check_interval_dialog_tag")
            }
        } catch (e: Exception) {
            Log.e(TAG, "$e")
        }
    }

    private fun createAccount(): Boolean {
        val values = buildAccountValues().apply {
            remove(BaseColumns._ID)
        }

        val resolver = requireActivity().contentResolver
        var uri = resolver.insert(AlertUris.accountTableUri, values)

        if (uri == null) {
            Log.e(TAG, "insert failed: $values")

            try {
                Thread.sleep(100L)
                Log.e(TAG, "trying again")
                uri = resolver.insert(AlertUris.accountTableUri, values)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        if (uri != null) {
            Log.i(TAG, "$uri")
            val accountId = uri.pathSegments[1].toInt()
            account.accountId = accountId

            // make sure IDLE folder exists in folder table
            values.clear()
            values.put("account_id", account.accountId)
            values.put("name", account.idleFolder)
            values.put("scanned", 1)

            val folderUri = resolver.insert(AlertUris.folderTableUri, values)

            if (folderUri == null) {
                Log.e(TAG, "insert failed: $values")
            } else {
                val index = folderUri.pathSegments[1].toInt()
                account.idleFolderIndex = index
            }
        } else {
            Logger.error(TAG, "critical error uri null")
        }

        return uri != null
    }

    private fun clearAccountState() {
        if (account.outgoingPort == 3) {
            Logger.record(TAG, "user initiated clear EWS account state")
            showAccountSummary()
        } else {
            Logger.record(TAG, "user initiated clear account state")
            showAccountDetails()
        }

        Toaster.show(activity, getString(R.string.cleared), Toast.LENGTH_SHORT)
    }

    private fun showClientDialog(listener: AppPickerDialog.Listener) {
        cancelJob()

        val manager = requireActivity().supportFragmentManager
        val transaction = manager.beginTransaction()

        dialogFragment = AppPickerDialog.newInstance(listener)

        try {
            dialogFragment?.show(transaction, "client_dialog_tag")
        } catch (e: Exception) {
            Log.e(TAG, "$e")
        }
    }

    private fun showSupportEmail() {
        val activity = activity!!
        val row = ActivityIntents.RowViews.createTitleRow(activity, R.string.support_email_address)

        val textView = row.findViewById<TextView>(R.id.txt_title)
        Linkify.addLinks(textView, Linkify.EMAIL_ADDRESSES)
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.gravity = Gravity.CENTER

        binding.addView(row)
    }

    private fun toggleDisableAuthNtlm(item: MenuItem) {
        item.isChecked = !item.isChecked

        account.pollInterval = if (item.isChecked)
            1
        else
            0

        account.isDirty = true
    }

    private fun showResultDialog(title: String, message: String) {
        cancelJob()

        val dialog = AlertDialog.Builder(activity).create()
        dialog.setTitle(title)
        dialog.setMessage(message)
        var buttonLabel = getString(
                android.R.string.ok)
        var listener = DialogInterface.OnClickListener
        { dialog, index -> checkSpamFolderName(this@AccountSettingsFragment, dialog, index) }

        if ((AppConstants.spamFolderEnabled) &&
                (account.outgoingPort == 1)) {
            if (TextUtils.isEmpty(account.outgoingServer)) {
                buttonLabel = getString(R.string.set_spam_folder)
                listener = DialogInterface.OnClickListener
                { dialog, index -> handleOkClick(this@AccountSettingsFragment, dialog, index) }
            }
        }

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, buttonLabel,
            listener
        )
        dialog.show()
        alertDialog = dialog
    }

    private fun insertFolder(name: String) {
        val activity = requireActivity()
        val resolver = activity.contentResolver

        val values = ContentValues().apply {
            put("account_id", account.accountId)
            put("name", name)
            put("scanned", 0)
        }

        if (resolver.insert(AlertUris.folderTableUri, values) == null) {
            Log.e(TAG, "insert failed: $values")
        }
    }

    private fun ignoreDialogClick(di: DialogInterface, i: Int) {
        // don't use the click
    }

    private inner class FolderListAdapter(context: Context) : RowAdapter(context, ArrayList(), 1) {
        override fun getView(position: Int, inView: View?, parent: ViewGroup): View {
            val view = createSecondaryClientView()

            super.getView(position, view, parent)

            return view
        }
    }

    private fun appendAppPasswordHint(what: String): String {
        var result = what

        if (TextUtils.isEmpty(what) || !what.lowercase((Locale.getDefault()))
                        .contains("application-specific password")) {
            return result
        }

        val question = StringBuilder(result)
        question.append("\n\n2 Solutions:\n\n")
        question.append("1. Turn off 2 step authentication in your GMail settings\n")
        question.append("2. Create an app specific password for the app in your GMail settings")

        return question.toString()
    }

    private fun saveFoldersFromResult(activity: AccountSettingsFragment, folders: Array<Folder>) {
        val cursor = activity.requireActivity().contentResolver
                .query(AlertUris.folderTableUri, null, "account_id=?",
                        arrayOf(activity.account.accountId.toString()),
                        "name ASC")

        cursor.use {
            activity.syncFolders(folders, it)
            activity.deleteFoldersMissingOnServer(it, folders)
        }
    }

    companion object {
        private val TAG = AccountSettingsFragment::class.java.name
    }
}
