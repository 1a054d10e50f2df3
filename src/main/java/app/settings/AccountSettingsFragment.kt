package app.settings

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.B_2
import androidx.loader.app.LoaderManager
import app.adapter.RowAdapter
import app.alerts.provider.AlertUris
import app.backup.ActivityIntents
import app.backup.NotificationUtils
import app.adapter.FolderBinding
import crypto.Crypto
import app.dialog.AppPickerDialog
import app.dialog.FolderPickerDialog
import app.dialog.IconPickerDialog
import app.dialog.IntervalDialog
import app.dialog.TextDialog
import app.util.Toaster
import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.activity.WebActivity
import com.pelvofen.mailapplib.fragment.AccountFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * Settings screen for a mail account.
 */
class AccountSettingsFragment : B_2(), LoaderManager.LoaderCallbacks<Cursor> {

    private var checkboxAdapter: CheckableListAdapter? = null
    private var emptyAdapter: FolderListAdapter? = null
    private var progressDialog: ProgressDialog? = null
    private var iconView: View? = null
    private var contentView: View? = null
    private var binding: FolderBinding? = null
    private var cursorAdapter: FolderCursorAdapter? = null
    private var saveMenuItem: MenuItem? = null
    private var connectionChecked = false
    private var dialogFragment: androidx.fragment.app.d_2? = null
    private var alertDialog: AlertDialog? = null
    private var connectionJob: Job? = null
    private var connectionVerified = false
    private var pendingAction: PendingAction? = null
    private var headerView: View? = null
    private val coroutineScope: CoroutineScope = CoroutineScope(e3.F_2.c())
    private var account: AccountConfig? = AccountConfig()
    private val descriptionListener: DescriptionListener = DescriptionListener()
    private val domainListener: DomainListener = DomainListener()
    private val emailListener: EmailAddressListener = EmailAddressListener()
    private val hostDialogListener: HostListener = HostListener()
    private val smtpHostListener: SmtpHostListener = SmtpHostListener()
    private val smtpPortListener: SmtpPortListener = SmtpPortListener()
    private val userNameCallback: UserNameListener = UserNameListener()
    private val passwordListener: PasswordListener = PasswordListener()
    private val checkIntervalListener: CheckIntervalListener = CheckIntervalListener()
    private val serviceUrlListener: ServiceUrlListener = ServiceUrlListener()
    private val clientListener: ClientListener = ClientListener()
    private val secondaryClientListener: IncomingFieldListener = IncomingFieldListener()
    private val dialogFolderListener: DialogFolderListener = DialogFolderListener()
    private val archiveFolderListener: ArchiveFolderListener = ArchiveFolderListener()
    private val secondaryFolderCallback: SpamFolderListener = SpamFolderListener()
    private val folderListener: IconDialogListener = IconDialogListener()

    private enum class PendingAction {
        NONE,
        SAVE,
        CHECK_CONN,
        CHECK_CONN_SAVE
    }

    companion object {
        private val TAG: String = AccountSettingsFragment::class.java.name
        /**
         * The hashCode of a class object is an identity hash, so this id is fixed only within one
         * process run and must not be persisted. It is keyed on AccountFragment, not on this
         * class.
         */
        private val FOLDER_LOADER_ID: Int = AccountFragment::class.java.hashCode()
        private val dialogTag: String = "tag_icon"
        private var preferences: SharedPreferences? = null
    }

    /**
     * Only a passing validation starts network work. When outgoingPort is 3 the account check runs
     * directly; otherwise outgoing SMTP is verified first. The save flag is passed through so the
     * check can continue into a save.
     */
    private fun startCheckOrSave(save: Boolean) {
        if (!validateAccountSettings()) {
            showResourceDialog(R.string.account_no_check_title, R.string.account_no_check_title)
        } else if (account!!.outgoingPort == 3) {
            connectionJob = coroutineScope.launch {
                checkAccountConnection(save)
            }
        } else {
            connectionJob = coroutineScope.launch {
                verifyOutgoingSmtp(save)
            }
        }
    }

    private fun openWebPage(url: String) {
        val bundle = Bundle()
        bundle.putString("url", url)
        Toaster.startActivityWith(requireActivity(), WebActivity::class.java, bundle)
    }

    /**
     * Clears stored alert state for this account, keyed by its id as a string.
     */
    private fun showAccountDetails() {
        val context = requireContext()
        val accountId = account!!.accountId.toString()
        AlertUris.AccountStateCleaner.clearAccountState(context, accountId)
    }

    /**
     * The address must be non-null or the !! throws. A null or empty resolved name falls back to
     * the prompt_me string.
     */
    private fun resolveDisplayName(address: String?): String {
        val resolved = ActivityIntents.resolveName(activity, address!!)
        return if (TextUtils.isEmpty(resolved)) getString(R.string.prompt_me) else resolved!!
    }

    /**
     * Clears stored EWS state for this account, keyed by its id as a string.
     */
    private fun showAccountSummary() {
        val context = requireContext()
        val accountId = account!!.accountId.toString()
        AlertUris.EwsStateCleaner.clearEwsState(context, accountId)
    }

    /**
     * The fragment manager restores dialogs after recreation without their listeners, so each one
     * is found by its tag and rewired here. The tags must match the ones used when the dialogs
     * were shown. A tag used by a different dialog type makes the cast throw ClassCastException.
     * If several dialogs are present, dialogFragment ends up as the last one found in this order.
     */
    private fun attachDialogListeners() {
        val fm = requireActivity().supportFragmentManager
        fm.findFragmentByTag(dialogTag)?.let {
            dialogFragment = it as androidx.fragment.app.d_2
            (it as IconPickerDialog).setListener(folderListener)
        }
        fm.findFragmentByTag("description_dialog_tag")?.let {
            dialogFragment = it as androidx.fragment.app.d_2
            (it as TextDialog).setListener(descriptionListener)
        }
        fm.findFragmentByTag("domain_dialog_tag")?.let {
            dialogFragment = it as androidx.fragment.app.d_2
            (it as TextDialog).setListener(domainListener)
        }
        fm.findFragmentByTag("host_dialog_tag")?.let {
            dialogFragment = it as androidx.fragment.app.d_2
            (it as TextDialog).setListener(hostDialogListener)
        }
        fm.findFragmentByTag("smtp_host_dialog_tag")?.let {
            dialogFragment = it as androidx.fragment.app.d_2
            (it as TextDialog).setListener(smtpHostListener)
        }
        fm.findFragmentByTag("smtp_port_dialog_tag")?.let {
            dialogFragment = it as androidx.fragment.app.d_2
            (it as TextDialog).setListener(smtpPortListener)
        }
        fm.findFragmentByTag("email_address_dialog_tag")?.let {
            dialogFragment = it as androidx.fragment.app.d_2
            (it as TextDialog).setListener(emailListener)
        }
        fm.findFragmentByTag("user_name_dialog_tag")?.let {
            dialogFragment = it as androidx.fragment.app.d_2
            (it as TextDialog).setListener(userNameCallback)
        }
        fm.findFragmentByTag("password_dialog_tag")?.let {
            dialogFragment = it as androidx.fragment.app.d_2
            (it as TextDialog).setListener(passwordListener)
        }
        fm.findFragmentByTag("check_interval_dialog_tag")?.let {
            dialogFragment = it as androidx.fragment.app.d_2
            (it as IntervalDialog).setListener(checkIntervalListener)
        }
        fm.findFragmentByTag("service_url_dialog_tag")?.let {
            dialogFragment = it as androidx.fragment.app.d_2
            (it as TextDialog).setListener(serviceUrlListener)
        }
        fm.findFragmentByTag("client_dialog_tag")?.let {
            dialogFragment = it as androidx.fragment.app.d_2
            (it as AppPickerDialog).setListener(clientListener)
        }
        fm.findFragmentByTag("dialog_folder")?.let {
            dialogFragment = it as androidx.fragment.app.d_2
            (it as FolderPickerDialog).setListener(dialogFolderListener)
        }
        fm.findFragmentByTag("archive_folder")?.let {
            dialogFragment = it as androidx.fragment.app.d_2
            (it as FolderPickerDialog).setListener(archiveFolderListener)
        }
        fm.findFragmentByTag("spam_folder")?.let {
            dialogFragment = it as androidx.fragment.app.d_2
            (it as FolderPickerDialog).setListener(secondaryFolderCallback)
        }
    }

    /**
     * Fills the existing account from the row whose _id is account.accountId. A null or empty
     * cursor is only logged, and the account keeps its previous values. Several columns are read
     * into fields with different names, so this mapping must stay paired with the code that writes
     * these columns.
     */
    private fun loadAccountFromDatabase() {
        var cursor: Cursor? = null
        try {
            cursor = requireActivity().contentResolver.query(
                AlertUris.accountTableUri, null, "_id=?",
                arrayOf(account!!.accountId.toString()), null)
            if (cursor == null || cursor.count == 0) {
                Log.e(TAG, "error cursor empty")
            } else {
                cursor.moveToFirst()
                account!!.idleInterval = cursor.getInt(cursor
                    .getColumnIndexOrThrow("checkInterval"))
                account!!.signature = cursor.getString(cursor
                    .getColumnIndexOrThrow("serviceUrl"))
                account!!.clientPackageName = cursor.getString(cursor
                    .getColumnIndexOrThrow("clientPackageName"))
                account!!.replyTo = cursor.getString(cursor
                    .getColumnIndexOrThrow("secondaryClientPackageName"))
                account!!.description = cursor.getString(cursor
                    .getColumnIndexOrThrow("description"))
                account!!.domain = cursor.getString(cursor
                    .getColumnIndexOrThrow("domain"))
                account!!.host = cursor.getString(cursor
                    .getColumnIndexOrThrow("host"))
                account!!.password = cursor.getString(cursor
                    .getColumnIndexOrThrow("smtp_host"))
                account!!.username = cursor.getString(cursor
                    .getColumnIndexOrThrow("smtp_port"))
                account!!.idleFolderIndex = cursor.getInt(cursor
                    .getColumnIndexOrThrow("primaryFolderId"))
                account!!.idleFolder = cursor.getString(cursor
                    .getColumnIndexOrThrow("primaryFolderName"))
                account!!.maxFolders = cursor.getInt(cursor
                    .getColumnIndexOrThrow("archiveFolderId"))
                account!!.accountName = cursor.getString(cursor
                    .getColumnIndexOrThrow("archiveFolderName"))
                account!!.incomingPort = cursor.getInt(cursor
                    .getColumnIndexOrThrow("spamFolderId"))
                account!!.outgoingServer = cursor.getString(cursor
                    .getColumnIndexOrThrow("spamFolderName"))

                val userName = cursor.getString(cursor
                    .getColumnIndexOrThrow("userName"))
                val password = cursor.getString(cursor
                    .getColumnIndexOrThrow("password"))
                // Starts as "" so that a failed read below leaves the value empty and the decrypt
                // step skips it.
                var encryptedEmail: String? = ""

                // getColumnIndexOrThrow throws if the column is absent. The failure is logged
                // instead of aborting the load.
                try {
                    encryptedEmail = cursor.getString(cursor
                        .getColumnIndexOrThrow("emailAddress"))
                } catch (e: Exception) {
                    Log.e(TAG, "email address corrupt?")
                    e.printStackTrace()
                }

                // Stored credentials are encrypted; decrypt them before use.
                try {
                    // Null or empty values are not decrypted, so the matching fields keep whatever
                    // they held before.
                    if (!TextUtils.isEmpty(userName)) {
                        account!!.inboxFolder = Crypto.decrypt(requireActivity()
                            .applicationContext,
                            "CREDENTIALS_KEY_PLACEHOLDER", userName)
                    }
                    if (!TextUtils.isEmpty(password)) {
                        account!!.sendHost = Crypto.decrypt(requireActivity()
                            .applicationContext,
                            "CREDENTIALS_KEY_PLACEHOLDER", password)
                    }
                    if (!TextUtils.isEmpty(encryptedEmail)) {
                        account!!.emailAddress = Crypto.decrypt(requireActivity()
                            .applicationContext,
                            "CREDENTIALS_KEY_PLACEHOLDER", encryptedEmail!!)
                    }
                } catch (e: Exception) {
                    // finish() does not leave this method. The remaining columns below are still
                    // read into the account.
                    Toaster.showError(requireActivity())
                    requireActivity().finish()
                }

                account!!.outgoingPort = cursor.getInt(cursor
                    .getColumnIndexOrThrow("serverType"))
                account!!.protocol = cursor.getInt(cursor
                    .getColumnIndexOrThrow("type"))
                account!!.maxItems = cursor.getInt(cursor
                    .getColumnIndexOrThrow("use_tls"))
                account!!.checkInterval = cursor.getInt(cursor
                    .getColumnIndexOrThrow("accept_all_certs2"))
                account!!.syncDays = cursor.getInt(cursor
                    .getColumnIndexOrThrow("disable_auth_plain"))
                account!!.pollInterval = cursor.getInt(cursor
                    .getColumnIndexOrThrow("disable_auth_ntlm"))
                account!!.messageLimit = cursor.getInt(cursor
                    .getColumnIndexOrThrow("wakelock"))
                account!!.maxAttachmentSize = cursor.getInt(cursor
                    .getColumnIndexOrThrow("icon"))
                // Only a stored value of exactly 1 counts as true. 0, 2 or -1 all give false.
                account!!.useTls = cursor.getInt(cursor
                    .getColumnIndexOrThrow("use_password")) == 1
            }
        } finally {
            // Runs on both paths, including when a column lookup throws.
            cursor?.close()
        }
    }

    /**
     * Each key in extraJson is a folder row _id and its value is the scanned count for that row.
     * For example, {"7": 3} writes scanned = 3 to row 7. Non-integer values are skipped. A row
     * that matches nothing is only logged, not retried.
     */
    private fun markMessagesScanned() {
        val keys = account!!.extraJson.keys()
        val resolver = requireActivity().contentResolver
        val values = ContentValues()
        while (keys.hasNext()) {
            val id = keys.next()
            val whereArgs = arrayOf(id)
            val scanned = try {
                account!!.extraJson.getInt(id)
            } catch (e: JSONException) {
                e.printStackTrace()
                continue
            }
            // A single ContentValues is reused across rows, so it must be cleared before each
            // update.
            values.clear()
            values.put("_id", id)
            values.put("scanned", scanned)
            val count = resolver.update(AlertUris.folderTableUri, values, "_id=?", whereArgs)
            if (count <= 0) {
                Log.w(TAG, "update failed: $values")
            }
        }
    }

    /**
     * convertView is ignored and a fresh row is built on every call, so rows are never recycled.
     * The superclass then binds the item into the new row.
     */
    private inner class CheckableListAdapter(context: Context, data: List<*>) :
        RowAdapter(context, data, 1) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = newPasswordRow()
            super.getView(position, view, parent)
            return view
        }
    }

    /**
     * Starts with an empty list. Every row uses the secondary-client view instead of a recycled
     * one.
     */
    private inner class FolderListAdapter(context: Context) :
        RowAdapter(context, ArrayList<Any>(), 1) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = createSecondaryClientView()
            super.getView(position, view, parent)
            return view
        }
    }

    /**
     * The chosen index goes into maxAttachmentSize, which is the field loaded from the "icon"
     * column, and it also selects the header image. headerView and dialogFragment must both be set
     * when this fires, or the !! throws. The reference is cleared after dismissing so a later
     * dialog does not reuse it.
     */
    inner class IconDialogListener : IconPickerDialog.IconSelectionListener {
        override fun onIconSelected(dialog: androidx.fragment.app.d_2?, which: Int) {
            account!!.maxAttachmentSize = which
            val icon = NotificationUtils.getIconResource(which)
            headerView!!.findViewById<ImageView>(R.id.img_icon).setImageResource(icon)
            dialogFragment!!.W1()
            dialogFragment = null
        }
    }
}
