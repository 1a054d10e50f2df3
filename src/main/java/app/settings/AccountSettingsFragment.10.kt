package app.settings

import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture
import android.accounts.AuthenticatorException
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.B_2
import androidx.fragment.app.d_2
import androidx.loader.app.LoaderManager
import com.pelvofen.mailapplib.R

import java.util.ArrayList
import java.util.List

import app.adapter.RowAdapter
import app.dialog.AppPickerDialog
import app.dialog.FolderPickerDialog
import app.dialog.TextDialog
import logging.Logger

class AccountSettingsFragment : B_2(), LoaderManager.LoaderCallbacks<Cursor> {

    // Always hands a freshly built row to the base adapter and returns that row.
    private inner class CheckableListAdapter(context: Context, list: List<*>?) : RowAdapter<Any?>(context, list, 1) {
        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
            val row = this@AccountSettingsFragment.newPasswordRow()
            // The recycled view argument is never reused. The base adapter fills the new row, and
            // the row built here is returned rather than the base result.
            super.getView(i, row, viewGroup)
            return row
        }
    }

    // Always hands a freshly built row to the base adapter and returns that row.
    private inner class FolderListAdapter(context: Context) : RowAdapter<Any?>(context, ArrayList<Any?>(), 1) {
        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
            val row = this@AccountSettingsFragment.createSecondaryClientView()
            super.getView(i, row, viewGroup)
            return row
        }
    }

    private inner class SmtpPortListener : TextDialog.TextListener {
        override fun onTextConfirmed(dialog: d_2?, str: String?) {
            // The model is marked dirty and the preview updated only if the text changed.
            // TextUtils.equals treats two nulls as equal, so confirming null over null changes
            // nothing.
            if (!TextUtils.equals(str, this@AccountSettingsFragment.accountModel!!.username)) {
                this@AccountSettingsFragment.accountModel!!.isDirty = true
                this@AccountSettingsFragment.accountModel!!.username = str
                val findViewById = this@AccountSettingsFragment.formBuilder!!.findRow(R.id.smtp_port)
                val textView = if (findViewById != null) findViewById.findViewById<TextView>(R.id.txt_preview) else null
                textView?.text = this@AccountSettingsFragment.accountModel!!.username
            }
            // W1 is called and dialogFragment is cleared whether or not the text changed.
            dialog?.W1()
            this@AccountSettingsFragment.dialogFragment = null
        }

        override fun onCancelled(dialog: d_2?) {
            dialog?.W1()
            this@AccountSettingsFragment.dialogFragment = null
        }
    }

    private inner class SmtpHostListener : TextDialog.TextListener {
        override fun onTextConfirmed(dialog: d_2?, str: String?) {
            if (!TextUtils.equals(str, this@AccountSettingsFragment.accountModel!!.password)) {
                this@AccountSettingsFragment.accountModel!!.isDirty = true
                this@AccountSettingsFragment.accountModel!!.password = str
                val findViewById = this@AccountSettingsFragment.formBuilder!!.findRow(R.id.smtp_host)
                val textView = if (findViewById != null) findViewById.findViewById<TextView>(R.id.txt_preview) else null
                textView?.text = this@AccountSettingsFragment.accountModel!!.password
            }
            dialog?.W1()
            this@AccountSettingsFragment.dialogFragment = null
        }

        override fun onCancelled(dialog: d_2?) {
            dialog?.W1()
            this@AccountSettingsFragment.dialogFragment = null
        }
    }

    private inner class SpamFolderListener : FolderPickerDialog.FolderPickerListener {
        override fun onFolderChosen(dialog: d_2?, i: Int, str: String?) {
            if (!TextUtils.equals(str, this@AccountSettingsFragment.accountModel!!.outgoingServer)) {
                this@AccountSettingsFragment.accountModel!!.isDirty = true
                // incomingPort takes the picked index only when the folder name differs. Picking a
                // new index with the same name leaves incomingPort unchanged.
                this@AccountSettingsFragment.accountModel!!.incomingPort = i
                this@AccountSettingsFragment.accountModel!!.outgoingServer = str
                val findViewById = this@AccountSettingsFragment.formBuilder!!.findRow(R.id.spam_folder)
                val textView = if (findViewById != null) findViewById.findViewById<TextView>(R.id.txt_preview) else null
                textView?.text = this@AccountSettingsFragment.accountModel!!.outgoingServer
            }
            dialog?.W1()
            this@AccountSettingsFragment.dialogFragment = null
        }

        override fun onCancelled(dialog: d_2?) {
            dialog?.W1()
            this@AccountSettingsFragment.dialogFragment = null
        }
    }

    private inner class ServiceUrlListener : TextDialog.TextListener {
        override fun onTextConfirmed(dialog: d_2?, str: String?) {
            if (!TextUtils.equals(str, this@AccountSettingsFragment.accountModel!!.signature)) {
                this@AccountSettingsFragment.accountModel!!.isDirty = true
                this@AccountSettingsFragment.accountModel!!.signature = str
                val findViewById = this@AccountSettingsFragment.formBuilder!!.findRow(R.id.service_url)
                val textView = findViewById?.findViewById<TextView>(R.id.txt_preview)
                textView?.text = this@AccountSettingsFragment.accountModel!!.signature
            }
            dialog?.W1()
            this@AccountSettingsFragment.dialogFragment = null
        }

        override fun onCancelled(dialog: d_2?) {
            // This acts on the stored dialogFragment, not the dialog argument, so dialogFragment
            // must be non-null when a cancel arrives.
            this@AccountSettingsFragment.dialogFragment!!.W1()
            this@AccountSettingsFragment.dialogFragment = null
        }
    }

    private inner class UserNameListener : TextDialog.TextListener {
        override fun onTextConfirmed(dialog: d_2?, str: String?) {
            if (!TextUtils.equals(str, this@AccountSettingsFragment.accountModel!!.inboxFolder)) {
                this@AccountSettingsFragment.accountModel!!.isDirty = true
                this@AccountSettingsFragment.accountModel!!.inboxFolder = str
                // emailAddress takes accountTitle only when it is empty and the confirmed text
                // differs from the stored value.
                if (TextUtils.isEmpty(this@AccountSettingsFragment.accountModel!!.emailAddress)) {
                    this@AccountSettingsFragment.accountModel!!.emailAddress = this@AccountSettingsFragment.accountTitle
                }
                val findViewById = this@AccountSettingsFragment.formBuilder!!.findRow(R.id.user_name)
                val textView = if (findViewById != null) findViewById.findViewById<TextView>(R.id.txt_preview) else null
                textView?.text = this@AccountSettingsFragment.accountModel!!.inboxFolder
            }
            // A failure in W1 is caught here so that dialogFragment is still cleared.
            try {
                dialog?.W1()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            this@AccountSettingsFragment.dialogFragment = null
        }

        override fun onCancelled(dialog: d_2?) {
            dialog?.W1()
            this@AccountSettingsFragment.dialogFragment = null
        }
    }

    private inner class PasswordListener : TextDialog.TextListener {
        override fun onTextConfirmed(dialog: d_2?, str: String?) {
            if (!TextUtils.equals(str, this@AccountSettingsFragment.accountModel!!.sendHost)) {
                this@AccountSettingsFragment.accountModel!!.isDirty = true
                this@AccountSettingsFragment.accountModel!!.sendHost = str
                // The preview shows getLabel of the value, not the raw text.
                val textView = this@AccountSettingsFragment.passwordView?.findViewById<TextView>(R.id.txt_preview)
                textView?.text = this@AccountSettingsFragment.getLabel(this@AccountSettingsFragment.accountModel!!.sendHost)
            }
            if (dialog != null) {
                dialog.W1()
            }
            this@AccountSettingsFragment.dialogFragment = null
        }

        override fun onCancelled(dialog: d_2?) {
            // Unlike the other listeners, this does nothing unless dialogFragment is set and a2()
            // returns true. Otherwise dialogFragment stays set.
            if (this@AccountSettingsFragment.dialogFragment != null && this@AccountSettingsFragment.dialogFragment!!.a2()) {
                this@AccountSettingsFragment.dialogFragment!!.W1()
                this@AccountSettingsFragment.dialogFragment = null
            }
        }
    }

    private inner class IncomingFieldListener : AppPickerDialog.Listener {
        override fun onAppSelected(dialog: d_2?, str: String?) {
            if (!TextUtils.equals(str, this@AccountSettingsFragment.accountModel!!.replyTo)) {
                this@AccountSettingsFragment.accountModel!!.isDirty = true
                this@AccountSettingsFragment.accountModel!!.replyTo = str
                val textView = this@AccountSettingsFragment.contentView?.findViewById<TextView>(R.id.txt_preview)
                // The preview shows getDisplayName of the chosen value, not the raw string.
                textView?.text = this@AccountSettingsFragment.getDisplayName(this@AccountSettingsFragment.accountModel!!.replyTo)
            }
            // This requires dialogFragment to be non-null, because the stored fragment is used
            // rather than the dialog argument.
            this@AccountSettingsFragment.dialogFragment!!.W1()
            this@AccountSettingsFragment.dialogFragment = null
        }

        override fun onCancel(dialog: d_2?) {
            this@AccountSettingsFragment.dialogFragment!!.W1()
            this@AccountSettingsFragment.dialogFragment = null
        }
    }

    /**
     * Runs when the token request finishes. The progress dialog is cleared first, in its own try,
     * so a failure there never stops the token from being handled, and it is cleared even when the
     * request failed.
     */
    private inner class AuthTokenCallback : AccountManagerCallback<Bundle> {
        override fun run(accountManagerFuture: AccountManagerFuture<Bundle?>) {
            try {
                this@AccountSettingsFragment.progressDialog!!.dismiss()
                this@AccountSettingsFragment.progressDialog = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                // getResult throws when the request failed or was cancelled. An
                // AuthenticatorException gets the OAuth check below; any other exception is only
                // logged, and the pending action does not run.
                val bundle = accountManagerFuture.getResult()
                if (bundle == null) {
                    Log.e(logTag, "Critical error: Access cannot retrieve access token, bundle null")
                } else if (TextUtils.isEmpty(bundle.getString("authtoken"))) {
                    Log.e(logTag, "Critical error: Access cannot retrieve access token, bundle empty")
                } else {
                    Log.i(logTag, "Login token successfully acquired: doing operation")
                    val pendingAction = this@AccountSettingsFragment.pendingAction
                    if (pendingAction == null) {
                        Log.e(logTag, "Error unrecognised token op")
                    } else when (pendingAction) {
                        PendingAction.NONE -> Log.e(logTag, "Error bad token op")
                        PendingAction.SAVE -> this@AccountSettingsFragment.refreshAccount()
                        PendingAction.CHECK_CONN -> this@AccountSettingsFragment.setAccountEnabledState(false)
                        PendingAction.CHECK_CONN_SAVE -> this@AccountSettingsFragment.setAccountEnabledState(true)
                    }
                }
            } catch (e2: AuthenticatorException) {
                val message = e2.message
                Logger.warn(logTag, "Warning: $message")
                // The alert is shown only when protocol is 1 and the message contains "oauth" in
                // any letter case. Every other authenticator failure is only logged.
                if (this@AccountSettingsFragment.accountModel!!.protocol == 1 && !TextUtils.isEmpty(message)) {
                    val lowerCase = message!!.lowercase()
                    if (lowerCase.contains("oauth")) {
                        Logger.warn(logTag, "Password-less authentication using OAuth2 while supported in the app no longer functions because Google disabled it on the server.")
                        this@AccountSettingsFragment.showAlertDialog("OAuth2 Disabled", "Password-less authentication using OAuth2 while supported in the app no longer functions because Google have recently disabled it for many legacy apps.\n\nWe have been invited by Google to rejoin the OAuth2 programme and are hoping for an eventual successful application.\n\nPlease see the '?' icon on the 'Check Connection' row for GMail connection options.")
                    }
                }
            } catch (e3: Exception) {
                Logger.warn(logTag, "Warning: " + e3.message)
            }
        }
    }

    // Operation to run once an auth token has been acquired.
    private enum class PendingAction {
        /**
         * When the token arrives, NONE is logged as an error and no operation runs.
         */
        NONE,
        SAVE,
        CHECK_CONN,
        CHECK_CONN_SAVE
    }
}
