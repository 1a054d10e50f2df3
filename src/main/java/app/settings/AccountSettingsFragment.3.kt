package app.settings

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import app.backup.ActivityIntents
import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.mail.MailHelper
import app.adapter.RowAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import ews.EwsDriver
import app.adapter.FolderBinding

/**
 * Receives Cursor loader callbacks; the connection check runs from a coroutine tracked in
 * connectionJob.
 */
class AccountSettingsFragment : Fragment(),
    LoaderManager.LoaderCallbacks<Cursor> {

    companion object {
        private val TAG = AccountSettingsFragment::class.java.name
    }

    private var binding: FolderBinding? = null
    private var account: AccountConfig? = AccountConfig()
    private var connectionJob: Job? = null
    private var progressDialog: ProgressDialog? = null
    private var menuItem: MenuItem? = null
    private var connectionVerified = false

    /**
     * Rows are bound by RowAdapter; the 0x1 flag is passed through unchanged.
     */
    private inner class FolderListAdapter(context: Context)
        : RowAdapter(context, ArrayList(), 0x1) {

        /**
         * A fresh secondary view is built for every row, so convertView is never reused;
         * super.getView binds data into the new view.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = createSecondaryClientView()
            super.getView(position, view, parent)
            return view
        }
    }

    /**
     * Verifies the EWS endpoint for the current account and reports success or failure in a
     * dialog. When shouldSave is true, the account is saved only after a verified connection.
     */
    private suspend fun runConnectionCheck(shouldSave: Boolean) {
        var dialog: ProgressDialog? = null
        var verified = false
        var connectFailed = false
        var discoveryAttempted = false
        var errorMessage: String? = null
        // Cancels any earlier check before starting a new one.
        cancelJob()
        if (dialog != null) {
            try {
                dialog!!.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        dialog = ProgressDialog(activity)
        dialog!!.setTitle(R.string.ews_connecting_title)
        dialog!!.setMessage(requireActivity().getString(R.string.ews_connecting_message))
        dialog!!.show()

        withContext(Dispatchers.IO) {
            // Auto-discover EWS URL if not already set
            if (TextUtils.isEmpty(account!!.signature)) {
                discoveryAttempted = true
                val discovered = account!!.emailAddress?.let { email ->
                    EwsDriver.discoverUrl(
                        email,
                        account!!.domain,
                        account!!.inboxFolder,
                        account!!.sendHost,
                        account!!.checkInterval == 1
                    )
                }
                // If discovery yields nothing, the URL built from the email address is used
                // instead. The driver's last error is kept for the failure message and then
                // cleared, so it cannot leak into a later check.
                if (TextUtils.isEmpty(discovered)) {
                    Log.d(TAG, "Auto-discover failed.  Using default EWS URL.")
                    account!!.signature = account!!.emailAddress?.let { EwsDriver.buildEwsUrl(it) }
                    errorMessage = EwsDriver.lastError()
                    EwsDriver.clearError()
                } else {
                    account!!.signature = discovered
                    // Only a discovered URL marks the account dirty; the fallback URL does not.
                    account!!.setDirty(true)
                }
            }

            if (!TextUtils.isEmpty(account!!.signature)) {
                val helperProps = MailHelper.MailHelperProperties()
                // host, inboxFolder, sendHost, domain and signature must all be non-null here, or
                // the constructor arguments throw NullPointerException.
                val helper = MailHelper(
                    account!!.host!!,
                    account!!.inboxFolder!!,
                    account!!.sendHost!!,
                    account!!.domain!!,
                    account!!.signature!!
                )
                try {
                    helper.open(
                        requireActivity().applicationContext,
                        0x3,
                        false,
                        helperProps
                    )
                    // A reachable helper that reports the driver unavailable sets connectFailed.
                    // An exception leaves both flags false, which selects the generic failure
                    // text.
                    if (helper.ewsDriver!!.isAvailable) {
                        verified = true
                    } else {
                        connectFailed = true
                        errorMessage = EwsDriver.lastError()
                        EwsDriver.clearError()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // Dialogs must be shown on the main thread, not from the IO block.
                    try {
                        // Reports the result on the main thread
                        withContext(Dispatchers.Main) {
                            try {
                                dialog!!.dismiss()
                                dialog = null
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // No result dialog is shown once the activity is finishing.
                            if (requireActivity().isFinishing) return@withContext
                            if (verified) {
                                showResourceDialog(R.string.check_connection_success_title, R.string.check_connection_success_message)
                                connectionVerified = true
                                if (!TextUtils.isEmpty(account!!.signature)) {
                                    val txt = binding?.findView(R.id.service_url)?.findViewById<TextView>(R.id.txt_preview)
                                    txt?.text = account!!.signature
                                }
                                if (shouldSave) {
                                    saveAccount()
                                }
                            } else {
                                var serverError = ""
                                // The server error is appended after a blank line, and only when
                                // the driver reported one.
                                if (!TextUtils.isEmpty(errorMessage)) {
                                    serverError = String.format(getString(R.string.ews_server_error), errorMessage)
                                }
                                // The discovery-specific text is used only when discovery ran and
                                // the server then proved unavailable.
                                if (connectFailed && discoveryAttempted) {
                                    val failMessage = getString(R.string.check_connection_discovery_ok_fail_message)
                                    val displayMessage = if (!TextUtils.isEmpty(serverError)) failMessage + "\n\n" + serverError else failMessage
                                    showMessageDialog(getString(R.string.check_connection_fail_title), displayMessage)
                                } else {
                                    val failMessage = getString(R.string.check_connection_fail_message)
                                    val displayMessage = if (!TextUtils.isEmpty(serverError)) failMessage + "\n\n" + serverError else failMessage
                                    showMessageDialog(getString(R.string.check_connection_fail_title), displayMessage)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Cleared in finally, so a new check can start even after a failure.
                    connectionJob = null
                    // The helper is closed whether the check succeeded or threw.
                    try { helper.close(false) } catch (e: Exception) { e.printStackTrace() }
                }
            }
        }

        try {
            try {
                dialog!!.dismiss()
                dialog = null
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val activity = requireActivity()
            if (activity.isFinishing) return

            if (verified) {
                showResourceDialog(R.string.check_connection_success_title, R.string.check_connection_success_message)
                connectionVerified = true
                if (!TextUtils.isEmpty(account!!.signature)) {
                    val txt = binding?.findView(R.id.service_url)?.findViewById<TextView>(R.id.txt_preview)
                    txt?.text = account!!.signature
                }
                if (shouldSave) {
                    saveAccount()
                }
            } else {
                var serverError = ""
                if (!TextUtils.isEmpty(errorMessage)) {
                    serverError = String.format(getString(R.string.ews_server_error), errorMessage)
                }
                if (connectFailed && discoveryAttempted) {
                    val failMessage = getString(R.string.check_connection_discovery_ok_fail_message)
                    val displayMessage = if (!TextUtils.isEmpty(serverError)) failMessage + "\n\n" + serverError else failMessage
                    showMessageDialog(getString(R.string.check_connection_fail_title), displayMessage)
                } else {
                    val failMessage = getString(R.string.check_connection_fail_message)
                    val displayMessage = if (!TextUtils.isEmpty(serverError)) failMessage + "\n\n" + serverError else failMessage
                    showMessageDialog(getString(R.string.check_connection_fail_title), displayMessage)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        connectionJob = null
    }

    private fun updateMenuItem() {
        // The checked state is derived from messageLimit and idleInterval only.
        menuItem?.isChecked = ActivityIntents.isMenuChecked(account!!.messageLimit, account!!.idleInterval)
    }

    /*
     * Requests an oauth2 access token for the matching Google account from Android AccountManager.
     */
    private fun getOAuth2AccessToken(context: Context): String {
        Log.d(TAG, "getOAuth2AccessToken: imap connection is calling this function")
        // With no network, an error dialog is shown and no token is requested.
        if (!isNetworkAvailable()) {
            ActivityIntents.showErrorDialog(activity!!,
                getString(R.string.warning),
                getString(R.string.no_internet)
            )
            return ""
        }

        progressDialog = ProgressDialog(activity)
        progressDialog!!.setTitle(R.string.acquiring_access_token)
        progressDialog!!.setMessage(requireActivity().getString(R.string.acquiring_access_token))
        progressDialog!!.show()

        val am = AccountManager.get(context)
        var newAccount: Account? = null
        // Without GET_ACCOUNTS permission, no token request is made.
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            val accounts = am.getAccountsByType("com.google")
            for (option in accounts) {
                if (!TextUtils.isEmpty(option.name) && option.name.contains(account!!.inboxFolder!!)) {
                    newAccount = option
                    break
                }
            }

            try {
                am.getAuthToken(newAccount, "oauth2:https://mail.google.com/", null, activity, AuthTokenCallback(), null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return ""
    }

    /*
     * Returns the text after the first '/' to show as a preview.
     */
    private fun formatPreview(url: String): String {
        var retVal = url
        val periodIdx = retVal.indexOf("/")
        if (periodIdx > 0) {
            retVal = retVal.substring(periodIdx + 1)
        }
        return  retVal
    }

    /*
     * Returns one '*' for every character of the password.
     */
    private fun maskPassword(password: String?): String? {
        if (TextUtils.isEmpty(password)) return ""

        val sb = StringBuilder()
        password?.let {
            for (i in 0 until it.length) {
                sb.append("*")
            }
        }
        return  sb.toString()
    }

}
