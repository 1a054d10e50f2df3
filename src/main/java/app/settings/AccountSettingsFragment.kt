package app.settings

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture
import android.accounts.AuthenticatorException
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcel
import android.os.Parcelable
import android.provider.BaseColumns
import android.provider.Settings
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.CursorAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.preference.PreferenceManager

import app.adapter.FolderBinding
import app.adapter.RowAdapter
import app.alerts.provider.AlertUris
import app.alerts.provider.AlertUris.AccountProvider
import app.backup.ActivityIntents
import app.backup.BackupManager
import app.backup.Features
import app.backup.NotificationUtils
import app.dialog.AppPickerDialog
import app.dialog.FolderPickerDialog
import app.dialog.IconPickerDialog
import app.dialog.IntervalDialog
import app.dialog.TextDialog
import app.util.Toaster
import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.activity.GMailHelpActivity
import com.pelvofen.mailapplib.activity.WebActivity
import com.pelvofen.mailapplib.fragment.AccountFragment
import com.pelvofen.mailapplib.mail.MailHelper
import common.MailSender
import crypto.Crypto
import ews.EwsDriver
import logging.Logger

import java.util.ArrayList
import java.util.Locale
import javax.mail.Folder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/**
 * Settings screen for a mail account.
 */
class AccountSettingsFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set only for protocol 1, by addPasswordPreference; its rows are password rows, and
     * toggleHasPassword passes it the new use-password state.
     */
    private var checkboxAdapter: CheckableListAdapter? = null
    /**
     * Set only when Features.enableClientPicker is on; it carries the secondary client row, and
     * ClientListener tells it whether the chosen package is "Email Viewer".
     */
    private var emptyAdapter: FolderListAdapter? = null
    /**
     * Progress dialog shared by the token request and checkMailConnection; AuthTokenCallback or
     * the check itself dismisses it.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Latest secondary client row built by createSecondaryClientViewRow, kept so
     * IncomingFieldListener can update its preview text.
     */
    private var contentView: View? = null
    /**
     * Holds every header, setting row and sub-adapter in list order and becomes the list adapter;
     * listeners use findViewByRowId on it to find the row whose preview they refresh.
     */
    private var binding: FolderBinding? = null
    /**
     * Shows this account's folder rows from the loader cursor, with checkbox states taken from
     * account.extraJson.
     */
    private var cursorAdapter: FolderCursorAdapter? = null
    /**
     * Holds the menu_wakelock item found in onPrepareOptionsMenu, so updateMenuItem can recompute
     * its check mark later.
     */
    private var saveMenuItem: MenuItem? = null
    private var needsFolderUpdate = false
    private var connectionChecked = false
    /**
     * The one DialogFragment this screen tracks; each show method calls cancelJob first, which
     * dismisses the previous one, and each listener sets this back to null when its dialog closes.
     */
    private var dialogFragment: DialogFragment? = null
    /**
     * The one AlertDialog this screen tracks, replaced in the same way through cancelJob before
     * another dialog is shown.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * The check or verification coroutine in flight; the coroutines clear it when they finish, and
     * onDestroy cancels it if it is still active.
     */
    private var connectionJob: Job? = null
    /**
     * Becomes true after a successful check or when the user chooses to save unverified;
     * needsVerification reads it only while the account row is still hidden (useSsl true).
     */
    private var connectionVerified = false
    /**
     * Read by AuthTokenCallback once a token arrives, to decide whether to save, check, or check
     * and then save.
     */
    private var pendingAction: PendingAction? = null
    private var headerView: View? = null
    private var passwordView: View? = null
    /**
     * Uses the main dispatcher so the coroutines can touch views and dialogs; the network calls
     * inside them switch to Dispatchers.IO with withContext. onDestroy cancels connectionJob, not
     * this scope.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * Nullable, but the code asserts it non-null wherever it is used; onCreate replaces it with
     * the parcelled copy when the fragment is recreated.
     */
    private var account: AccountConfig? = AccountConfig()
    /**
     * One listener instance per dialog kind, held in fields so attachDialogListeners can give
     * these same objects to dialogs the fragment manager restores.
     */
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
    private val archiveFolderListener: CheckoutListener = CheckoutListener()
    private val secondaryFolderCallback: SpamFolderListener = SpamFolderListener()
    private val folderListener: IconDialogListener = IconDialogListener()

    companion object {
        private val TAG: String = AccountSettingsFragment::class.java.name
        // Loader id derived from another class's hash code; onCreateLoader builds a loader only
        // for this id.
        private val FOLDER_LOADER_ID: Int = AccountFragment::class.java.hashCode()
        // Tag of the icon picker, shared by showFolderPicker and attachDialogListeners so that a
        // restored picker can be found again.
        private val dialogTag: String = "tag_icon"
        // Default shared preferences, set in every onCreate; addIconRow reads the fallback icon
        // "not_icon_id" from it.
        private var preferences: SharedPreferences? = null

        // Click handler for the success dialog's button while no spam folder is set (see
        // showResultDialog); it opens the spam folder picker.
        private fun handleOkClick(fragment: AccountSettingsFragment, dialogInterface: DialogInterface, i: Int) {
            fragment.selectSpamFolder()
        }

        private fun checkSpamFolderName(fragment: AccountSettingsFragment, dialogInterface: DialogInterface, i: Int) {
            if (TextUtils.isEmpty(fragment.account!!.outgoingServer)) {


            }
        }

        // saveAccount posts this 150 ms after a successful save to close the host activity.
        private fun finishAfterSave(fragment: AccountSettingsFragment) {
            fragment.requireActivity().finish()

        }


        // Close button of the Gmail password dialog: dismisses it and drops the tracked reference.
        private fun onGmailDialogCancel(fragment: AccountSettingsFragment, dialogInterface: DialogInterface, i: Int) {
            dialogInterface.dismiss()
            fragment.alertDialog = null
        }

        // Help button: dismisses the dialog and opens GMailHelpActivity through
        // Toaster.startActivity with no extras.
        private fun onGmailHelpClick(fragment: AccountSettingsFragment, dialogInterface: DialogInterface, i: Int) {
            dialogInterface.dismiss()
            fragment.alertDialog = null
            Toaster.startActivity(fragment.requireActivity(), GMailHelpActivity::class.java, null)
        }

        // Add-account button: opens the system screen for adding an account, after which canSave
        // can find the new Google account.
        private fun onAddAccountClick(fragment: AccountSettingsFragment, dialogInterface: DialogInterface, i: Int) {
            dialogInterface.dismiss()
            fragment.alertDialog = null
            fragment.startActivity(Intent(Settings.ACTION_ADD_ACCOUNT))
        }

        // Help icon handlers on the check connection row: protocol 1 opens the Gmail help asset
        // page and every other protocol the generic one, both in WebActivity.
        private fun openGmailHelp(fragment: AccountSettingsFragment, view: View) {
            fragment.openWebPage("file:///android_asset/gmail_help_2025.html")
        }

        private fun openGenericHelp(fragment: AccountSettingsFragment, view: View) {
            fragment.openWebPage("file:///android_asset/generic_mail_help_2020.html")
        }
    }

    /**
     * Set just before a connection check to record what the check was started for.
     */
    private enum class PendingAction {
        NONE,
        SAVE,
        /**
         * CHECK_CONN checks without saving, CHECK_CONN_SAVE saves after a successful check, SAVE
         * saves without a check, and NONE is only logged as an error.
         */
        CHECK_CONN,
        CHECK_CONN_SAVE
    }

    /**
     * Adds the SMTP port row when protocol is 7, or when protocol is 0 and outgoingPort (the
     * serverType column) is 1; protocol 0 with serverType 2, for example, returns before any row
     * is made. The preview is account.username, which holds the smtp_port column.
     */
    private fun addSmtpPortRow() {
        if (account!!.protocol != 7) {
            if (account!!.protocol != 0) {
                return
            }
            if (account!!.outgoingPort != 1) {
                return
            }
        }
        val activity = requireActivity()
        val view = ActivityIntents.RowViews.textRow(
            activity,
            R.string.smtp_port,
            account!!.username,
            R.string.hint_smtp_port
        )
        view.id = R.id.smtp_port
        binding!!.addView(view, true)
    }

    /**
     * Opens the folder picker with the current spam folder id, which lives in incomingPort (the
     * spamFolderId column).
     */
    private fun selectSpamFolder() {
        val accountId = account!!.accountId
        showSpamFolderDialog(accountId, account!!.incomingPort, secondaryFolderCallback)
    }

    /**
     * Adds the spam folder row only for serverType 1, with an empty preview that onLoadFinished
     * fills once the folder cursor arrives.
     */
    private fun addSpamFolderRow() {
        if (account!!.outgoingPort == 1) {
            val view = ActivityIntents.RowViews.textRow(
                activity!!,
                R.string.spam_folder,
                "",
                R.string.hint_spam_folder
            )
            view.id = R.id.spam_folder
            binding!!.addView(view, true)
        }
    }

    private fun toggleHasPassword() {
        val row = binding!!.findViewByRowId(R.id.has_password)
        val button: CompoundButton? = row?.findViewById(R.id.chk)
        // The list takes the tap, so checked is the state the tap asks for: the inverse of the box.
        // A missing row or checkbox asks for unchecked, which leads to validation and a
        // connection check.
        val checked = button != null && !button.isChecked
        // Unchecking needs a non-empty user name that matches a Google account on the device; the
        // token request then starts with CHECK_CONN, and the model change below goes ahead while
        // that request runs.
        if (!checked) {
            if (!canSave()) {
                return
            }
            account!!.useTls = false
            pendingAction = PendingAction.CHECK_CONN
            getOAuth2AccessToken(requireActivity().applicationContext)
        }
        account!!.dirty = true
        // This writes the state the tap asks for, so the checkbox shown changes here.
        account!!.useTls = checked
        button?.isChecked = checked
        val adapter: RowAdapter? = checkboxAdapter
        // Hands the new use-password state to the adapter that holds the password row.
        adapter!!.updateState(checked, true)
    }

    /**
     * Adds the TLS checkbox only where the presets say this protocol and serverType support TLS;
     * its state comes from maxItems, which holds the use_tls column as 0 or 1.
     */
    private fun addUseTlsRow() {
        if (!AlertUris.AccountProvider.EmailServerPresets.supportsTls(account!!.protocol, account!!.outgoingPort)) {
            return
        }
        val view = ActivityIntents.RowViews.checkRow(
            requireActivity(),
            R.string.use_tls,
            R.string.hint_use_tls
        )
        view.id = R.id.use_tls
        val button = view.findViewById<CompoundButton>(R.id.chk)
        button.isChecked = account!!.maxItems == 1
        binding!!.addView(view, true)
    }

    /**
     * Tapping the TLS row flips maxItems between 0 and 1 and mirrors the result on the checkbox.
     */
    private fun toggleTls() {
        val row = binding!!.findViewByRowId(R.id.use_tls)
        val button: CompoundButton? = row?.findViewById(R.id.chk)
        // Inverts the current check state
        val useTls = (if (button != null && button.isChecked) 1 else 0) xor 1
        // Trace: a checked box gives 1 xor 1 = 0, while an unchecked or missing one gives 0 xor 1
        // = 1.
        account!!.dirty = true
        account!!.maxItems = useTls
        button?.isChecked = useTls != 0
    }

    /**
     * The preview is inboxFolder, which holds the decrypted userName column.
     */
    private fun addUserNameRow() {
        val activity = requireActivity()
        val view = ActivityIntents.RowViews.textRow(
            activity,
            R.string.user_name,
            account!!.inboxFolder,
            R.string.hint_user_name
        )
        view.id = R.id.user_name
        binding!!.addView(view, true)
    }

    /**
     * Edits inboxFolder, the login user name, with a footer tip; UserNameListener receives the
     * result.
     */
    private fun showUserNameDialog() {
        val title = getString(R.string.user_name)
        showEditDialog(
            "user_name_dialog_tag", title, account!!.inboxFolder, null, 0,
            "Tip: Some servers require the domain, for example: 'jane.roe@mail.example", userNameCallback
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            navigateUp()
            return true
        }
        // Registers the user name through ActivityIntents.Accounts first. An unchanged model saves
        // at once (saveAccount still validates and may ask about verification); a changed one runs
        // checkConnection(true), which saves only after a successful check.
        if (itemId == R.id.menu_save) {
            val userName = account?.inboxFolder
            if (userName != null) {
                ActivityIntents.Accounts.register(requireContext(), userName)
            }
            if (!account!!.dirty) {
                saveAccount()
            } else {
                pendingAction = PendingAction.SAVE
                checkConnection(true)
            }
            return true
        }
        // These four toggles each flip one 0/1 model field and set dirty: accept_all_certs2 in
        // checkInterval, disable_auth_plain in syncDays, disable_auth_ntlm in pollInterval and
        // wakelock in messageLimit.
        if (itemId == R.id.menu_accept_all_certificates2) {
            toggleAcceptAllCertificates(item)
            return true
        }
        if (itemId == R.id.menu_disable_auth_plain) {
            toggleDisableAuthPlain(item)
            return true
        }
        if (itemId == R.id.menu_disable_auth_ntlm) {
            toggleDisableAuthNtlm(item)
            return true
        }
        if (itemId == R.id.menu_wakelock) {
            toggleOption(item)
            return true
        }
        // Clears stored state for this account, using the EWS cleaner for serverType 3 and the
        // general one otherwise.
        if (itemId == R.id.menu_clear_state) {
            clearAccountState()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Check marks come from the same 0/1 fields the toggles write; any value other than 1 shows as
     * unchecked.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.menu_accept_all_certificates2).isChecked = account!!.checkInterval == 1
        menu.findItem(R.id.menu_disable_auth_plain).isChecked = account!!.syncDays == 1
        menu.findItem(R.id.menu_disable_auth_ntlm).isChecked = account!!.pollInterval == 1
        saveMenuItem = menu.findItem(R.id.menu_wakelock)
        updateMenuItem()
    }

    /**
     * The whole model, with unsaved edits and the folder check states in extraJson, goes into the
     * bundle under "model", and onCreate reads it back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveState(outState)
    }

    /**
     * Follows the same path as the home button: asks about unsaved changes when dirty, otherwise
     * closes the activity.
     */
    fun onBackPressed() {
        navigateUp()
    }

    /**
     * Rows are matched by the view id each builder assigned, not by position, because the list
     * mixes headers, rows and sub-adapters. Every folder row has the id R.id.folder and keeps its
     * cursor position in its tag.
     */
    override fun onListItemClick(list: ListView, view: View, i: Int, j: Long) {
        val id: Int = view.id
        if (id == R.id.description) {
            editDescription()
        } else if (id == R.id.domain) {
            editDomain()
        } else if (id == R.id.email_address) {
            editEmailAddress()
        } else if (id == R.id.host) {
            editHost()
        } else if (id == R.id.smtp_host) {
            editSmtpHost()
        } else if (id == R.id.smtp_port) {
            editSmtpPort()
        } else if (id == R.id.user_name) {
            showUserNameDialog()
        } else if (id == R.id.has_password) {
            toggleHasPassword()
        } else if (id == R.id.password) {
            editPassword()
        } else if (id == R.id.use_tls) {
            toggleTls()
        } else if (id == R.id.check_interval) {
            editCheckInterval()
        } else if (id == R.id.doze_check_interval) {
            showDozeIntervalInfo()
        } else if (id == R.id.service_url) {
            editServiceUrl()
        } else if (id == R.id.client_package_name) {
            editClientPackageName()
        } else if (id == R.id.secondary_client_package_name) {
            applyToggleListener()
        } else if (id == R.id.check_connection) {
            checkConnection(false)
        } else if (id == R.id.check_smtp_connection) {
            checkSmtpConnection()
        } else if (id == R.id.idle_folder) {
            editIdleFolder()
        } else if (id == R.id.archive_folder) {
            openAccountFolder()
        } else if (id == R.id.spam_folder) {
            selectSpamFolder()
        } else if (id == R.id.folder) {
            editFolder(view)
        } else if (id == R.id.icon) {
            editIcon()
        } else if (id == R.id.gmail_tabs) {
            editGmailTabs()
        } else {
            Log.d(TAG, "onListItemClick: Assertion failed")
        }
    }

    /**
     * Drops the cursor so the adapter holds none that the loader is about to close.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.i(TAG, "onLoadFinished(): reset")
        val adapter: CursorAdapter? = cursorAdapter
        if (adapter != null) {
            adapter.swapCursor(null)
        }
    }

    /**
     * Queries _id, name and scanned for this account's folders, with no sort order.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader: Loading")
        val loader: CursorLoader?
        if (id == FOLDER_LOADER_ID) {
            loader = CursorLoader(
                requireActivity(),
                AlertUris.getFolderTableUri(),
                arrayOf("_id", "name", "scanned"),
                "account_id=?",
                arrayOf(account!!.accountId.toString()),
                null
            )
        } else {
            loader = null
        }
        // Any id other than FOLDER_LOADER_ID leaves the loader null, and this throws.
        return loader!!
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Registers the description through ActivityIntents.Accounts, then titles the action bar
        // "<type label> <account setup>" when the protocol has a label; a negative resource id
        // means it has none.
        val accountName = account?.description
        if (accountName != null) {
            ActivityIntents.Accounts.register(requireContext(), accountName)
        }
        val actionBar = (requireActivity() as AppCompatActivity).supportActionBar
        val typeResId = AlertUris.AccountProvider.AccountTypeLabels.getLabelRes(account!!.protocol)
        if (typeResId >= 0) {
            val typeName = getString(typeResId)
            if (actionBar != null) {
                actionBar.title = typeName + " " + getString(R.string.account_setup)
            }
        }
        // A transparent selector means tapped rows show no highlight.
        listView.setSelector(android.R.color.transparent)
        // The rows must exist before binding is set as the list adapter.
        buildSettingRows()
        listAdapter = binding
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        Log.i(TAG, "onLoadFinished(): Finishing")
        val adapter: CursorAdapter? = cursorAdapter
        adapter!!.swapCursor(cursor)
        // An empty extraJson means no folder choices have been loaded or made yet, so it is seeded
        // from the table's scanned column; once it is seeded, later reloads keep the user's
        // unsaved checkbox states.
        if (account!!.extraJson.length() <= 0) {
            cursorAdapter!!.cacheScannedState()
        }
        if (cursor != null) {
            val idleRow = binding!!.findViewByRowId(R.id.idle_folder)
            if (idleRow != null) {
                // containsId leaves the cursor on the matching row, so the name read next belongs
                // to that folder id; each later scan moves the cursor again.
                if (containsId(cursor, account!!.idleFolderIndex)) {
                    idleRow.findViewById<TextView>(R.id.txt_preview).text =
                        cursor.getString(cursor.getColumnIndexOrThrow("name"))
                }
            }
            val archiveRow = binding!!.findViewByRowId(R.id.archive_folder)
            // Archive folder: a stored id (maxFolders, not -1) fills the preview when that row
            // exists; with no stored id, a protocol 1 account picks a folder whose name contains
            // "all mail" through bindArchiveFolder.
            if (Features.showArchiveFolder) {
                if (account!!.maxFolders != -1) {
                    if (archiveRow != null) {
                        if (containsId(cursor, account!!.maxFolders)) {
                            val preview = archiveRow.findViewById<TextView>(R.id.txt_preview)
                            val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                            preview.text = formatPreview(name)
                        }
                    }
                } else if (account!!.protocol == 1) {
                    bindArchiveFolder(cursor)
                    if (needsFolderUpdate) {
                        updateFolder()
                        needsFolderUpdate = false
                    }
                }
            }
        }
        // The spam folder follows the same rules, with incomingPort as the stored id and "spam" as
        // the name searched for.
        if (Features.showSpamFolder) {
            val spamRow = binding!!.findViewByRowId(R.id.spam_folder)
            if (account!!.incomingPort != -1) {
                if (spamRow != null && cursor != null) {
                    if (containsId(cursor, account!!.incomingPort)) {
                        val preview = spamRow.findViewById<TextView>(R.id.txt_preview)
                        val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                        preview.text = formatPreview(name)
                    }
                }
            } else if (account!!.protocol == 1) {
                bindSpamFolder(cursor)
                if (needsFolderUpdate) {
                    updateFolder()
                    needsFolderUpdate = false
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored dialogs are reattached before anything else, so their callbacks reach this
        // instance rather than the destroyed one.
        if (savedInstanceState != null) {
            attachDialogListeners()
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity().applicationContext)
        val args: Bundle? = arguments
        val emailAddress: String?
        if (args != null) {
            // A missing account_id gives -1, which marks a new account below; "type" sets protocol
            // and "server_type" sets outgoingPort before the presets are read.
            account!!.accountId = args.getInt("account_id", -1)
            account!!.protocol = args.getInt("type")
            account!!.outgoingPort = args.getInt("server_type")
            if (args.containsKey("email_address")) {
                emailAddress = args.getString("email_address")
            } else {
                emailAddress = ""
            }
        } else {
            Log.e(TAG, "no arguments passed")
            emailAddress = ""
        }
        if (savedInstanceState == null) {
            // A new account gets preset values, is flagged hidden through useSsl and is inserted
            // at once so it has an id for its folder rows; applyEmailName then fills the user name
            // from a passed address, and dirty makes a save go through a check first.
            if (account!!.accountId != -1) {
                loadAccountFromDatabase()
            } else {
                createNewAccount()
                account!!.useSsl = true
                // Second attempt if the first one fails
                if (!createAccount()) {
                    createAccount()
                }
                applyEmailName(emailAddress)
                account!!.dirty = true
            }
        } else {
            // On recreation the parcelled model replaces everything read from the arguments.
            account = savedInstanceState.getParcelable("model")
        }
        // The binding and the folder adapter are created anew in each onCreate; onActivityCreated
        // fills the binding with rows.
        binding = FolderBinding()
        cursorAdapter = FolderCursorAdapter(activity)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_account_edit, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.i(TAG, "onCreateView()")
        return inflater.inflate(R.layout.list, container, false)
    }

    override fun onDestroy() {
        // Cancels a check that is still running, so it does not report to a destroyed fragment.
        val job = connectionJob
        if (job != null) {
            if (job.isActive) {
                try {
                    job.cancel()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // useSsl still true means the row inserted in onCreate was never saved, since saveAccount
        // clears the flag, so that row is deleted here.
        if (account!!.useSsl) {
            deleteFolder()
        }
        cancelJob()
        super.onDestroy()
    }

    /**
     * Archive folder picker listener: a folder with a different name stores its id in maxFolders
     * and its name in accountName (the archiveFolderId and archiveFolderName columns); a pick with
     * the same name changes nothing.
     */
    private inner class CheckoutListener : FolderPickerDialog.FolderPickerListener {
        override fun onCancelled(dialogFragment: DialogFragment) {
            dialogFragment?.dismiss()
            this@AccountSettingsFragment.dialogFragment = null
        }

        override fun onFolderChosen(dialogFragment: DialogFragment, i: Int, str: String?) {
            if (!TextUtils.equals(str, account!!.accountName)) {
                account!!.dirty = true
                account!!.maxFolders = i
                account!!.accountName = str
                val row = binding!!.findViewByRowId(R.id.archive_folder)
                val textView: TextView? = row?.findViewById(R.id.txt_preview)
                textView?.text = account!!.accountName
            }
            dialogFragment?.dismiss()
            this@AccountSettingsFragment.dialogFragment = null
        }
    }

    private fun startCheckOrSave(save: Boolean) {
        // validateAccountSettings may already have shown this same dialog; showMessageDialog
        // dismisses it through cancelJob, so only one remains. serverType 3 takes the EWS check,
        // and every other serverType takes the mail server check.
        if (!validateAccountSettings()) {
            showResourceDialog(R.string.account_no_check_title, R.string.account_incomplete_message)
        } else if (account!!.outgoingPort == 3) {
            connectionJob = coroutineScope.launch {
                runConnectionCheck(save)
            }
        } else {
            connectionJob = coroutineScope.launch {
                checkMailConnection(save)
            }
        }
    }

    /**
     * Opens WebActivity with the page address under "url".
     */
    private fun openWebPage(url: String) {
        val bundle = Bundle()
        bundle.putString("url", url)
        Toaster.startActivity(requireActivity(), WebActivity::class.java, bundle)
    }

    /**
     * Clears stored state for this account id through AccountStateCleaner; clearAccountState uses
     * it for every serverType other than 3.
     */
    private fun showAccountDetails() {
        val context = requireContext()
        val accountId = account!!.accountId.toString()
        AlertUris.AccountStateCleaner.clearAccountState(context, accountId)
    }

    /**
     * Looks up the app label for a package name, and shows the "prompt_me" string when the label
     * is empty; the argument must not be null.
     */
    private fun resolveDisplayName(address: String?): String {
        val resolved = ActivityIntents.getAppLabel(activity, address!!)
        return if (TextUtils.isEmpty(resolved)) getString(R.string.prompt_me) else resolved!!
    }

    /**
     * Clears stored EWS state for this account id; clearAccountState uses it for serverType 3.
     */
    private fun showAccountSummary() {
        val context = requireContext()
        val accountId = account!!.accountId.toString()
        AlertUris.EwsStateCleaner.clearEwsState(context, accountId)
    }

    private fun attachDialogListeners() {
        // Each tag below is the one its show method used, so a restored dialog of that kind gets
        // the matching listener. Each match also becomes dialogFragment, so if several dialogs
        // were open, the last one matched is the one tracked.
        val fm = requireActivity().supportFragmentManager
        fm.findFragmentByTag(dialogTag)?.let {
            dialogFragment = it as DialogFragment
            (it as IconPickerDialog).setListener(folderListener)
        }
        fm.findFragmentByTag("description_dialog_tag")?.let {
            dialogFragment = it as DialogFragment
            (it as TextDialog).setListener(descriptionListener)
        }
        fm.findFragmentByTag("domain_dialog_tag")?.let {
            dialogFragment = it as DialogFragment
            (it as TextDialog).setListener(domainListener)
        }
        fm.findFragmentByTag("host_dialog_tag")?.let {
            dialogFragment = it as DialogFragment
            (it as TextDialog).setListener(hostDialogListener)
        }
        fm.findFragmentByTag("smtp_host_dialog_tag")?.let {
            dialogFragment = it as DialogFragment
            (it as TextDialog).setListener(smtpHostListener)
        }
        fm.findFragmentByTag("smtp_port_dialog_tag")?.let {
            dialogFragment = it as DialogFragment
            (it as TextDialog).setListener(smtpPortListener)
        }
        fm.findFragmentByTag("email_address_dialog_tag")?.let {
            dialogFragment = it as DialogFragment
            (it as TextDialog).setListener(emailListener)
        }
        fm.findFragmentByTag("user_name_dialog_tag")?.let {
            dialogFragment = it as DialogFragment
            (it as TextDialog).setListener(userNameCallback)
        }
        fm.findFragmentByTag("password_dialog_tag")?.let {
            dialogFragment = it as DialogFragment
            (it as TextDialog).setListener(passwordListener)
        }
        fm.findFragmentByTag("check_interval_dialog_tag")?.let {
            dialogFragment = it as DialogFragment
            (it as IntervalDialog).setListener(checkIntervalListener)
        }
        fm.findFragmentByTag("service_url_dialog_tag")?.let {
            dialogFragment = it as DialogFragment
            (it as TextDialog).setListener(serviceUrlListener)
        }
        fm.findFragmentByTag("client_dialog_tag")?.let {
            dialogFragment = it as DialogFragment
            (it as AppPickerDialog).setListener(clientListener)
        }
        fm.findFragmentByTag("dialog_folder")?.let {
            dialogFragment = it as DialogFragment
            (it as FolderPickerDialog).setListener(dialogFolderListener)
        }
        fm.findFragmentByTag("archive_folder")?.let {
            dialogFragment = it as DialogFragment
            (it as FolderPickerDialog).setListener(archiveFolderListener)
        }
        fm.findFragmentByTag("spam_folder")?.let {
            dialogFragment = it as DialogFragment
            (it as FolderPickerDialog).setListener(secondaryFolderCallback)
        }
    }

    private fun loadAccountFromDatabase() {
        // Reads the account row with this id into the model; a null or empty cursor is only logged
        // and leaves the model as it was.
        var cursor: Cursor? = null
        try {
            cursor = requireActivity().contentResolver.query(
                AlertUris.accountTableUri, null, "_id=?",
                arrayOf(account!!.accountId.toString()), null)
            if (cursor == null || cursor.count == 0) {
                Log.e(TAG, "error cursor empty")
            } else {
                cursor.moveToFirst()
                // Model fields do not share the column names: checkInterval fills idleInterval,
                // serviceUrl fills signature, smtp_host fills password, smtp_port fills username,
                // primaryFolderId/Name fill idleFolderIndex/idleFolder, archiveFolderId/Name fill
                // maxFolders/accountName, and spamFolderId/Name fill incomingPort/outgoingServer.
                // buildAccountValues writes them back with the same pairing.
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

                // userName, password and emailAddress are stored encrypted; below they are
                // decrypted into inboxFolder, sendHost and emailAddress.
                val userName = cursor.getString(cursor
                    .getColumnIndexOrThrow("userName"))
                val password = cursor.getString(cursor
                    .getColumnIndexOrThrow("password"))
                var encryptedEmail: String? = ""

                // A row without an emailAddress column throws here; the error is logged and the
                // address stays empty.
                try {
                    encryptedEmail = cursor.getString(cursor
                        .getColumnIndexOrThrow("emailAddress"))
                } catch (e: Exception) {
                    Log.e(TAG, "email address corrupt?")
                    e.printStackTrace()
                }

                // Stored credentials are encrypted; decrypt them before use.
                try {
                    if (!TextUtils.isEmpty(userName)) {
                        account!!.inboxFolder = Crypto.decrypt(requireActivity()
                            .applicationContext,
                            "ENCRYPTION_KEY_PLACEHOLDER", userName)
                    }
                    if (!TextUtils.isEmpty(password)) {
                        account!!.sendHost = Crypto.decrypt(requireActivity()
                            .applicationContext,
                            "ENCRYPTION_KEY_PLACEHOLDER", password)
                    }
                    if (!TextUtils.isEmpty(encryptedEmail)) {
                        account!!.emailAddress = Crypto.decrypt(requireActivity()
                            .applicationContext,
                            "ENCRYPTION_KEY_PLACEHOLDER", encryptedEmail!!)
                    }
                } catch (e: Exception) {
                    // A decryption failure shows an error and finishes the activity, though the
                    // rest of this row is still read.
                    Toaster.showError(requireActivity())
                    requireActivity().finish()
                }

                // serverType and type from the row override the values taken from the arguments.
                account!!.outgoingPort = cursor.getInt(cursor
                    .getColumnIndexOrThrow("serverType"))
                account!!.protocol = cursor.getInt(cursor
                    .getColumnIndexOrThrow("type"))
                // The 0/1 option columns map as follows: use_tls to maxItems, accept_all_certs2 to
                // checkInterval, disable_auth_plain to syncDays, disable_auth_ntlm to pollInterval
                // and wakelock to messageLimit. icon goes to maxAttachmentSize, and use_password
                // becomes useTls.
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
                account!!.useTls = cursor.getInt(cursor
                    .getColumnIndexOrThrow("use_password")) == 1
            }
        } finally {
            cursor?.close()
        }
    }

    /**
     * Writes each folder's scanned flag from extraJson back to the folder table, keyed by folder
     * _id; {"12":1,"15":0}, for example, gives two updates. A value that is not an int is skipped,
     * and an update that hits no row is only logged.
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
     * Ignores convertView and builds a fresh password row on each getView, so passwordView refers
     * to the row last handed to the list.
     */
    private inner class CheckableListAdapter(context: Context?, data: List<*>) :
        RowAdapter(context, data, 1) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = createPasswordView()
            super.getView(position, view, parent)
            return view
        }
    }

    /**
     * Uses the same pattern for the secondary client row, starting from an empty data list.
     */
    private inner class FolderListAdapter(context: Context?) :
        RowAdapter(context, ArrayList<Any>(), 1) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = createSecondaryClientViewRow()
            super.getView(position, view, parent)
            return view
        }
    }

    /**
     * Stores the chosen icon index in maxAttachmentSize (the icon column) and swaps the icon row's
     * image; it dismisses the tracked dialogFragment, not the dialog passed in.
     */
    inner class IconDialogListener : IconPickerDialog.IconSelectionListener {
        override fun onIconSelected(dialog: DialogFragment, which: Int) {
            account!!.maxAttachmentSize = which
            val icon = NotificationUtils.getIconResource(which)
            headerView!!.findViewById<ImageView>(R.id.img_icon).setImageResource(icon)
            dialogFragment!!.dismiss()
            dialogFragment = null
        }
    }

    /**
     * Needs protocol and outgoingPort already set from the arguments, because every preset is
     * looked up by that pair. The password, user name and email address start empty.
     */
    private fun createNewAccount() {
        account!!.let {
            it.idleInterval = AccountProvider.EmailServerPresets.getSyncInterval(it.protocol, it.outgoingPort)
            it.description = String.format(getString(R.string.my_n), getString(AccountProvider.AccountTypeLabels.getLabelRes(it.protocol))
            )
            it.domain = AccountProvider.EmailServerPresets.getPlaceholder(it.protocol, it.outgoingPort)
            it.useSsl = false
            // A new account logs in with a password (the use_password column's default); only a
            // Google account picked on the device starts without one (applyEmailName).
            it.useTls = true
            it.host = AccountProvider.EmailServerPresets.getImapHost(it.protocol, it.outgoingPort)
            it.password = AccountProvider.EmailServerPresets.getSmtpHost(it.protocol, it.outgoingPort)
            it.username = AccountProvider.EmailServerPresets.getSmtpPort(it.protocol, it.outgoingPort)
            it.sendHost = ""
            it.emailAddress = ""
            it.idleFolderIndex = AccountProvider.EmailServerPresets.getDefaultPriority(it.protocol, it.outgoingPort)
            it.idleFolder = AccountProvider.EmailServerPresets.getDefaultFolder(it.protocol, it.outgoingPort)
            it.maxFolders = AccountProvider.EmailServerPresets.getPresetKey(it.protocol, it.outgoingPort)
            it.accountName = AccountProvider.EmailServerPresets.getDisplayName(it.protocol, it.outgoingPort)
            it.incomingPort = AccountProvider.EmailServerPresets.getMaxRetries(it.protocol, it.outgoingPort)
            it.outgoingServer = AccountProvider.EmailServerPresets.getServerLabel(it.protocol, it.outgoingPort)
            it.inboxFolder = ""
            it.maxItems = AccountProvider.EmailServerPresets.getAuthType(it.protocol, it.outgoingPort)
            it.checkInterval = AccountProvider.EmailServerPresets.getProviderId(it.protocol, it.outgoingPort)
            it.syncDays = AccountProvider.EmailServerPresets.getTimeoutMs(it.protocol, it.outgoingPort)
            it.pollInterval = AccountProvider.EmailServerPresets.getImapPort(it.protocol, it.outgoingPort)
            it.messageLimit = AccountProvider.EmailServerPresets.getSentinelA(it.protocol, it.outgoingPort)
            it.maxAttachmentSize = AccountProvider.EmailServerPresets.getSentinelB(it.protocol, it.outgoingPort)
        }
    }

    /**
     * Writes the whole model to the account row with this id; _id is dropped from the values
     * because the where clause already selects the row. A toast with the email address is shown
     * first.
     */
    private fun updateFolder() {
        val resolver = requireActivity().contentResolver
        val contentValues = buildAccountValues()
        if(contentValues.containsKey("_id")) {
            contentValues.remove("_id")
        }
        account?.emailAddress?.let { Toaster.show(requireContext(), it, Toast.LENGTH_SHORT) }
        val accountUri = AlertUris.accountTableUri
        val whereSelection = "_id=?"
        val whereArgs = arrayOf(account!!.accountId.toString())
        resolver.update(accountUri, contentValues, whereSelection, whereArgs)
    }

    /**
     * Deletes the account row with this id; any count other than one row is logged.
     */
    private fun deleteFolder() {
        val resolver = requireActivity().contentResolver
        val accountUri = AlertUris.accountTableUri
        val whereSelection = "_id=?"
        val whereArgs = arrayOf(account!!.accountId.toString())
        val deletedRows = resolver.delete(accountUri, whereSelection, whereArgs)
        if(deletedRows!=1) {
            "delete error${account!!.accountId}".let { Log.e(TAG, it) }
        }
    }

    private fun saveState(outState: Bundle) {
        outState.putParcelable("model",account)
    }

    /**
     * Deletes one folder row by its _id; any count other than one is logged.
     */
    private fun deleteFolderById(folderId: String) {
        val resolver = requireActivity().contentResolver
        val conditionA = "_id"
        val where = "$conditionA=?"
        val currentFolder = arrayOf(folderId)
        val folderUri = AlertUris.folderTableUri
        val deletedRows = resolver.delete(folderUri, where, currentFolder)
        if (deletedRows != 1) {
            val errorMessage = "delete failed: $folderId"
            Log.e(TAG, errorMessage)
        }
    }

    /**
     * Scans every row, so when several names contain "all mail" (compared in lower case), the last
     * one in cursor order wins. dirty is set only when the id or name actually changes, and the
     * preview gets the full folder name.
     */
    private fun bindArchiveFolder(cursor: Cursor) {
        cursor.moveToPosition(-1)
        while (cursor.moveToNext()) {
            val pos = cursor.getColumnIndexOrThrow("_id")
            val id = cursor.getInt(pos)
            val pos2 = cursor.getColumnIndexOrThrow("name")
            val folderName = cursor.getString(pos2)
            val loweredName = folderName.lowercase(Locale.getDefault())
            var groupTitle: TextView? = null
            if(loweredName.contains("all mail")) {
                if(account!!.maxFolders!=id) {
                    account!!.maxFolders = id
                    account!!.dirty = true
                }
                if(TextUtils.isEmpty(account!!.accountName) || account!!.accountName!=folderName) {
                    account!!.accountName = folderName
                    account!!.dirty = true
                }
                val inner = binding!!.findViewByRowId(R.id.archive_folder)
                inner?.let {
                    groupTitle = it.findViewById(R.id.txt_preview) as TextView?
                }
                groupTitle?.text = folderName
            }
        }
    }

    private fun deleteFoldersMissingOnServer(
        cursor: Cursor?,
        remoteFolders: Array<Folder>
    ) {
        if (cursor == null) return

        val col = cursor.getColumnIndexOrThrow("name")
        val idCol = cursor.getColumnIndexOrThrow("_id")
        cursor.moveToPosition(-1)
        // A local row survives when some remote folder has exactly its name (case-sensitive), or
        // when it and a remote folder are both named INBOX in any case. Otherwise the row is
        // deleted by its _id. An empty remoteFolders array deletes every row.
        fLoop@ while (cursor.moveToNext()) {
            val localName = cursor.getString(col)
            // Example: a local "Sent" against a remote "sent" is deleted, while a local "Inbox"
            // against a remote "INBOX" survives.
            for (remote in remoteFolders) {
                val serverName = remote.fullName
                if (localName.compareTo(serverName) == 0 ||
                    (serverName.compareTo("INBOX", ignoreCase = true) == 0 &&
                        localName.compareTo("INBOX", ignoreCase = true) == 0)) {
                    continue@fLoop
                }
            }
            val id = cursor.getString(idCol)
            deleteFolderById(id)
        }
    }

    private fun applyEmailName(emailName: String) {
        // For "user@host" the user name becomes "user", and useTls false turns off password login;
        // an empty address leaves the user name and useTls unchanged.
        account!!.emailAddress = emailName
        if(!TextUtils.isEmpty(account!!.emailAddress)) {
            val addressValue = account!!.emailAddress!!
            val position = addressValue.indexOf('@')
            val demarcated = addressValue.substring(0, position)
            account!!.inboxFolder = demarcated
            account!!.useTls = false
        }
    }

    /**
     * Dismisses the tracked AlertDialog and DialogFragment; each show method calls this first, so
     * at most one of each is open. A dismiss that throws is logged, and that field keeps its
     * reference.
     */
    private fun cancelJob() {
        alertDialog?.let {
            try {
                it.dismiss()
                alertDialog = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        dialogFragment?.let {
            try {
                it.dismiss()
                dialogFragment = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Works like bindArchiveFolder with "spam" as the searched part, but marks the model dirty on
     * every match and trims the preview with formatPreview, so "Parent/Spam" shows as "Spam". The
     * cursor must not be null.
     */
    private fun bindSpamFolder(cursor: Cursor?) {
        cursor!!.moveToPosition(-1)
        while (cursor.moveToNext()) {
            val pos = cursor.getColumnIndexOrThrow("_id")
            val folderId = cursor.getInt(pos)
            val pos2 = cursor.getColumnIndexOrThrow("name")
            val folderName = cursor.getString(pos2)
            var groupTitle: TextView? = null
            val loweredName = folderName.lowercase(Locale.getDefault())
            if(loweredName.contains("spam")) {
                account!!.incomingPort = folderId
                account!!.outgoingServer = folderName
                account!!.dirty = true
                val inner = binding!!.findViewByRowId(R.id.spam_folder)
                inner?.let {
                    groupTitle = it.findViewById(R.id.txt_preview) as TextView?
                }
                val buffer = formatPreview(folderName)
                groupTitle?.text = buffer
            }
        }
    }

    /**
     * EWS check for serverType 3. The result flags are set inside the IO block and read back on
     * the main thread after withContext returns.
     */
    private suspend fun runConnectionCheck(shouldSave: Boolean) {
        var dialog: ProgressDialog? = null
        var verified = false
        var connectFailed = false
        var discoveryAttempted = false
        var errorMessage: String? = null
        // Closes any other tracked dialog before the progress dialog appears.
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

        // With signature (the serviceUrl column) empty, discovery tries the address, domain, user
        // name, password and the accept-all-certificates flag. A found URL is stored and marks the
        // model dirty; otherwise the URL built from the address is used, and the driver's last
        // error is kept for the message.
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
                if (TextUtils.isEmpty(discovered)) {
                    Log.d(TAG, "Auto-discover failed.  Using default EWS URL.")
                    account!!.signature = account!!.emailAddress?.let { EwsDriver.buildEwsUrl(it) }
                    errorMessage = EwsDriver.lastError()
                    EwsDriver.clearError()
                } else {
                    account!!.signature = discovered
                    account!!.dirty = true
                }
            }

            if (!TextUtils.isEmpty(account!!.signature)) {
                // The helper opens with host, user name, password, domain and service URL, and the
                // check counts as verified only when its EWS driver reports available afterwards.
                // An exception leaves both verified and connectFailed false, which leads to the
                // generic failure message.
                val helperProps = MailHelper.MailHelperProperties()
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
                    connectionJob = null
                    // The helper is closed on every path, and an error while closing is only
                    // logged.
                    try { helper.close(false) } catch (e: Exception) { e.printStackTrace() }
                }
            }
        }

        // Reports the result on the main thread: dialogs must be shown there, not from the IO
        // block.
        try {
            try {
                dialog!!.dismiss()
                dialog = null
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val activity = requireActivity()
            // A finishing activity gets no result dialog.
            if (activity.isFinishing) return

            if (verified) {
                showResourceDialog(R.string.check_connection_success_title, R.string.check_connection_success_message)
                connectionVerified = true
                // A discovered or fallback URL is copied into the service URL row's preview.
                if (!TextUtils.isEmpty(account!!.signature)) {
                    val txt = binding?.findViewByRowId(R.id.service_url)?.findViewById<TextView>(R.id.txt_preview)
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
                // Only a discovery attempt followed by a failed connection gets the discovery
                // message; either message gets the server's error text after a blank line when
                // there is one.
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

    /**
     * The check mark is derived from messageLimit and idleInterval through
     * ActivityIntents.isMenuChecked.
     */
    private fun updateMenuItem() {
        saveMenuItem?.isChecked = ActivityIntents.isMenuChecked(account!!.messageLimit, account!!.idleInterval)
    }

    /*
     * Requests an oauth2 access token for the matching Google account from Android AccountManager.
     */
    private fun getOAuth2AccessToken(context: Context): String {
        Log.d(TAG, "getOAuth2AccessToken: imap connection is calling this function")
        // Without a network only a warning appears, so the pending action recorded by the caller
        // is not carried out.
        if (!isNetworkAvailable()) {
            ActivityIntents.showWarning(activity!!,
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
        // Without the GET_ACCOUNTS permission the progress dialog is closed and no request is
        // made. With it, the first Google account whose name contains the user name is chosen, and
        // when none matches the account passed on stays null.
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            val accounts = am.getAccountsByType("com.google")
            for (option in accounts) {
                if (!TextUtils.isEmpty(option.name) && option.name.contains(account!!.inboxFolder!!)) {
                    newAccount = option
                    break
                }
            }

            try {
                // The result arrives later in AuthTokenCallback; a failure thrown by the call
                // itself closes the progress dialog and shows an error.
                am.getAuthToken(newAccount, "oauth2:https://mail.google.com/", null, activity, AuthTokenCallback(), null)
            } catch (e: Exception) {
                e.printStackTrace()
                progressDialog?.dismiss()
                progressDialog = null
                Toaster.showError(requireActivity())
            }
        } else {
            progressDialog?.dismiss()
            progressDialog = null
        }
        return ""
    }

    /*
     * Returns the text after the first '/' to show as a preview.
     */
    private fun formatPreview(url: String): String {
        // Examples: "Parent/Spam" gives "Spam", "a/b/c" gives "b/c", and "/x" keeps its leading
        // slash because an index of 0 is not above 0.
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
        // Example: "abc" gives "***", and null or empty gives "".
        if (TextUtils.isEmpty(password)) return ""

        val sb = StringBuilder()
        password?.let {
            for (i in 0 until it.length) {
                sb.append("*")
            }
        }
        return  sb.toString()
    }

    /**
     * Counts folders whose scanned value in extraJson is 1, skipping values that are not ints;
     * editFolder uses the count to keep at least one folder checked.
     */
    private fun countEnabledFlags(): Int {
        var count = 0

        for (name in account!!.extraJson.keys()) {
            try {
                if (account!!.extraJson.getInt(name) == 1) {
                    count++
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        return count
    }

    /**
     * Resolves both string resources through the activity and shows them with showMessageDialog.
     */
    private fun showResourceDialog(titleId: Int, messageId: Int) {
        val title = requireActivity().getString(titleId)
        showMessageDialog(
                title,
                requireActivity().getString(messageId))
    }

    private fun showMessageDialog(title: String, message: String) {
        // Dismisses any tracked dialog first; the single OK button closes the dialog, and its
        // click does nothing else.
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

    /**
     * Mail server check for every serverType other than 3, with the same progress, result and save
     * flow as the EWS check.
     */
    private suspend fun checkMailConnection(save: Boolean) {
        Log.d(TAG, "accountTask: has been called at least")

        cancelJob()

        progressDialog = ProgressDialog(activity)
        progressDialog!!.apply {
            setTitle(R.string.connecting_title)
            setMessage(requireActivity().getString(R.string.connecting_message))
            show()
        }

        // The helper gets host, user name and password, with an empty domain and service URL.
        val connect = MailHelper(account!!.host!!,
                account!!.inboxFolder!!,
                account!!.sendHost, "",
                "")
        var success = false
        var failure: String? = null
        var folders = arrayOf<Folder>()

        try {
            // Login options come from the model: useTls as password use, and the three 0/1 option
            // fields as flags.
            val properties = MailHelper.MailHelperProperties().apply {
                mUsePassword = account!!.useTls
                mAcceptAllCertificates2 = account!!.checkInterval == 1
                mDisableAuthPlain = account!!.syncDays == 1
                mDisableAuthNtlm = account!!.pollInterval == 1
            }

            withContext(Dispatchers.IO) {
                // Opening runs on the IO dispatcher with serverType and the use_tls flag (maxItems
                // == 1).
                connect.open(requireActivity().applicationContext,
                        account!!.outgoingPort,
                        account!!.maxItems == 1,
                        properties
                )
            }
            success = true

            // Folder sync runs under the same preset condition that shows the folder list. success
            // is already true, but a failure while listing or saving folders lands in the catch
            // and reports the whole check as failed.
            if (AlertUris.AccountProvider.EmailServerPresets.isVisible(account!!.protocol, account!!.outgoingPort)) {
                folders = withContext(Dispatchers.IO) {
                    // Returns the helper's folder list.
                    connect.getFolderList()
                }

                saveFoldersFromResult(this, folders)
            }
        } catch (e: Exception) {
            // The cause's message is used when there is a cause; otherwise the exception's own
            // message is used.
            val cause = e.cause
            failure = if (cause != null) cause.message else e.message
            success = false
            e.printStackTrace()
        }

        try {
            withContext(Dispatchers.IO) {
                connect.close(false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The job reference is dropped before the results are shown.
        connectionJob = null

        try {
            progressDialog!!.dismiss()

            if (!requireActivity().isFinishing) {
                if (success) {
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
                                // Any other failure text is shown as it is, with the app-password
                                // hint appended when the text mentions an application-specific
                                // password.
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

    /**
     * Trace: a user name containing '@' is used as the address, and an empty one gives "". Any
     * other name is joined to the domain listed for its protocol (1 to 6), so "user" with protocol
     * 4 becomes "user@" plus the protocol 4 domain; other protocols give "".
     */
    private fun buildEmailAddress(): String {
        val inboxAddress = account!!.inboxFolder
        return (if (!TextUtils.isEmpty(inboxAddress) && inboxAddress!!.contains("@"))
            inboxAddress
        else
            ""
        ).takeIf { !TextUtils.isEmpty(it) || TextUtils.isEmpty(inboxAddress) } ?: when (account!!.protocol) {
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
        // Android does not toggle a checkable menu item by itself, so the handler flips it and
        // stores 1 or 0 in checkInterval (the accept_all_certs2 column).
        menuItem.isChecked = !menuItem.isChecked

        account!!.checkInterval = if (menuItem.isChecked)
            1
        else
            0

        account!!.dirty = true
    }

    /**
     * Folder picker shared by the spam and archive rows, which are told apart by tag; it receives
     * the account id and the currently chosen folder id under primary_folder_id. A failure to show
     * it is only logged.
     */
    private fun showSpamFolderDialog(
        accountId: Int,
        folderId: Int,
        listener: FolderPickerDialog.FolderPickerListener,
        tag: String = "spam_folder"
    ) {
        cancelJob()

        val manager = requireActivity().supportFragmentManager
        val transaction = manager.beginTransaction()
        dialogFragment = FolderPickerDialog.newInstance(listener)

        try {
            val bundle = Bundle()
            bundle.putInt("account_id", accountId)
            bundle.putInt("primary_folder_id", folderId)
            dialogFragment?.show(transaction, tag)
            dialogFragment?.arguments = bundle
        } catch (e: Exception) {
            Log.e(TAG, "$e")
        }
    }

    private fun navigateUp() {
        // Unsaved changes prompt first; otherwise the activity closes at once.
        if (account!!.dirty) {
            showSaveChangesDialog()
        } else {
            requireActivity().finish()
        }
    }

    /**
     * The interval dialog receives serverType as "type" and reports to the given listener under
     * the check_interval_dialog_tag tag.
     */
    private fun showCheckIntervalDialog(type: Int, listener: IntervalDialog.IntervalListener) {
        cancelJob()

        val manager = requireActivity().supportFragmentManager
        val transaction = manager.beginTransaction()

        dialogFragment = IntervalDialog.create(listener)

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

    /**
     * Inserts the model as a new account row, with _id removed so the provider assigns the id; a
     * null uri is retried once after 100 ms.
     */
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
            // The new id is the second path segment of the returned uri; a path of <table>/7, for
            // example, gives 7.
            val accountId = uri.pathSegments[1].toInt()
            account!!.accountId = accountId

            // make sure IDLE folder exists in folder table
            values.clear()
            values.put("account_id", account!!.accountId)
            values.put("name", account!!.idleFolder)
            values.put("scanned", 1)

            val folderUri = resolver.insert(AlertUris.folderTableUri, values)

            if (folderUri == null) {
                Log.e(TAG, "insert failed: $values")
            } else {
                // The idle folder row is inserted as scanned, and its id becomes idleFolderIndex,
                // so the primary folder refers to a real row from the start.
                val index = folderUri.pathSegments[1].toInt()
                account!!.idleFolderIndex = index
            }
        } else {
            Logger.error(TAG, "critical error uri null")
        }

        // True when an account row was inserted, even if the folder insert failed.
        return uri != null
    }

    private fun clearAccountState() {
        if (account!!.outgoingPort == 3) {
            Logger.record(TAG, "user initiated clear EWS account state")
            showAccountSummary()
        } else {
            Logger.record(TAG, "user initiated clear account state")
            showAccountDetails()
        }

        Toaster.show(activity, getString(R.string.cleared), Toast.LENGTH_SHORT)
    }

    /**
     * App picker shared by the main and secondary client rows; the listener passed in decides
     * which field it writes.
     */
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

    /**
     * Adds a header row whose centered title is linkified for email addresses, with
     * LinkMovementMethod so the link responds to taps.
     */
    private fun showSupportEmail() {
        val activity = activity!!
        val row = ActivityIntents.RowViews.createTitleRow(activity, R.string.support_email_address)

        val textView = row.findViewById<TextView>(R.id.txt_title)
        Linkify.addLinks(textView, Linkify.EMAIL_ADDRESSES)
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.gravity = Gravity.CENTER

        binding!!.addHeader(row)
    }

    /**
     * Stores the NTLM toggle as 1 or 0 in pollInterval (the disable_auth_ntlm column).
     */
    private fun toggleDisableAuthNtlm(item: MenuItem) {
        item.isChecked = !item.isChecked

        account!!.pollInterval = if (item.isChecked)
            1
        else
            0

        account!!.dirty = true
    }

    /**
     * Success dialog. For serverType 1 with the spam row enabled and no spam folder name yet, the
     * OK button becomes "set spam folder" and opens the spam picker through handleOkClick;
     * otherwise checkSpamFolderName handles the click.
     */
    private fun showResultDialog(title: String, message: String) {
        cancelJob()

        val dialog = AlertDialog.Builder(activity).create()
        dialog.setTitle(title)
        dialog.setMessage(message)
        var buttonLabel = getString(
                android.R.string.ok)
        var listener = DialogInterface.OnClickListener { dialog, index ->
            checkSpamFolderName(this@AccountSettingsFragment, dialog, index) }

        if ((Features.showSpamFolder) &&
                (account!!.outgoingPort == 1)) {
            if (TextUtils.isEmpty(account!!.outgoingServer)) {
                buttonLabel = getString(R.string.set_spam_folder)
                listener = DialogInterface.OnClickListener { dialog, index ->
                    handleOkClick(this@AccountSettingsFragment, dialog, index) }
            }
        }

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, buttonLabel,
            listener
        )
        dialog.show()
        alertDialog = dialog
    }

    /**
     * Folders found on the server are stored unscanned (0), so they start unchecked in the list.
     */
    private fun insertFolder(name: String) {
        val activity = requireActivity()
        val resolver = activity.contentResolver

        val values = ContentValues().apply {
            put("account_id", account!!.accountId)
            put("name", name)
            put("scanned", 0)
        }

        if (resolver.insert(AlertUris.folderTableUri, values) == null) {
            Log.e(TAG, "insert failed: $values")
        }
    }

    /**
     * The button's dialog dismisses itself, so the click needs no further action.
     */
    private fun ignoreDialogClick(di: DialogInterface, i: Int) {
        // don't use the click
    }

    /**
     * Example: an error containing "Application-specific password" (matched in lower case) gets
     * the two-solution text appended after a blank line; any other text comes back unchanged.
     */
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

    /**
     * Queries this account's folder rows sorted by name, adds or renames rows for the server's
     * folders, then deletes rows the server no longer lists; use closes the cursor afterwards.
     */
    private fun saveFoldersFromResult(activity: AccountSettingsFragment, folders: Array<Folder>) {
        val cursor = activity.requireActivity().contentResolver
                .query(AlertUris.folderTableUri, null, "account_id=?",
                        arrayOf(activity.account!!.accountId.toString()),
                        "name ASC")

        cursor.use {
            activity.syncFolders(folders, it)
            activity.deleteFoldersMissingOnServer(it, folders)
        }
    }

    /**
     * Rows appear in the order they are added here. The check interval rows need Android M or
     * later, the sending section is skipped for serverType 3, the icon, archive and spam rows
     * depend on Features flags, and the Gmail tabs row is only for protocol 1.
     */
    private fun buildSettingRows() {
        binding!!.addHeader(ActivityIntents.RowViews.divider(activity!!))
        addAllRows()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            addCheckIntervalRow()
        }

        // *** show the sending settings
        if (account!!.outgoingPort != 3) {
            binding!!.addHeader(ActivityIntents.RowViews.divider(activity!!))
            binding!!.addHeader(ActivityIntents.RowViews.header(activity!!, R.string.send_optional))
            binding!!.addHeader(ActivityIntents.RowViews.divider(activity!!))
            addEmailAddressPreference()
            addSmtpHostPreference()
            addSmtpPortRow()
            addCheckSmtpRow()
            binding!!.addHeader(ActivityIntents.RowViews.footer(activity!!, R.string.send_instructions))
        }

        if (Features.showIcons) {
            addIconRow()
        }
        binding!!.addHeader(ActivityIntents.RowViews.divider(activity!!))
        addIdleFolderPreference()
        if (Features.showArchiveFolder) {
            binding!!.addHeader(ActivityIntents.RowViews.divider(activity!!))
            addArchiveFolderRow()
        }

        if (Features.showSpamFolder) {
            binding!!.addHeader(ActivityIntents.RowViews.divider(activity!!))
            addSpamFolderRow()
        }

        initFolderList()
        if (account!!.protocol == 1) {
            binding!!.addHeader(ActivityIntents.RowViews.divider(activity!!))
            addGmailTabsRow()
        }
        addRefreshInstructions()
    }

    /**
     * Adds a header, the normal check interval row and the doze interval row.
     */
    private fun addCheckIntervalRow() {
        binding!!.addHeader(ActivityIntents.RowViews.header(activity!!, R.string.check_interval))
        addCheckIntervalPreference(true)
        addDozeIntervalRow()
    }

    /**
     * Adds the archive row only for serverType 1; onLoadFinished fills its preview.
     */
    private fun addArchiveFolderRow() {
        if (account!!.outgoingPort == 1) {
            val view = ActivityIntents.RowViews.textRow(activity!!, R.string.archive_folder, "", R.string.hint_archive_folder)
            view.id = R.id.archive_folder
            binding!!.addView(view, true)
        }
    }


    /**
     * The help icon is visible for every protocol; only the page it opens differs.
     */
    private fun addConnectionCheckRow() {
        val view = ActivityIntents.RowViews.checkConnectionRow(requireActivity(), R.drawable.ic_menu_help,  R.drawable.ic_menu_refresh, R.string.check_connection, getString(R.string.hint_check_connection))
        view.id = R.id.check_connection
        binding!!.addView(view, true)
        val helpButton = view.findViewById<ImageView>(R.id.img_icon)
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
     * Stores the wakelock toggle as 1 or 0 in messageLimit.
     */
    private fun toggleOption(item: MenuItem) {
        item.isChecked = !item.isChecked
        if (item.isChecked) {
            account!!.messageLimit = 1
        } else {
            account!!.messageLimit = 0
        }
        account!!.dirty = true
    }

    /**
     * Stores the plain-auth toggle as 1 or 0 in syncDays.
     */
    private fun toggleDisableAuthPlain(item: MenuItem) {
        item.isChecked = !item.isChecked
        if (item.isChecked) {
            account!!.syncDays = 1
        } else {
            account!!.syncDays = 0
        }
        account!!.dirty = true
    }

    /**
     * The whole cursor is scanned for each server folder. An exact name match leaves the row
     * alone; an INBOX match in another case renames the stored row to the server's spelling; no
     * match inserts a new unscanned row. Example: a stored "Inbox" and a server "INBOX" rename the
     * row to "INBOX", and an idle folder of "Inbox" becomes "INBOX".
     */
    private fun syncFolders(folders: Array<Folder>, cursor: Cursor?) {

        for (folder in folders) {
            val folderName = folder.fullName
            var exists = false
            var hidden = false

            // check if it exists
            if (cursor != null) {
                val nameIndex = cursor.getColumnIndexOrThrow("name")
                cursor.moveToPosition(-1)
                while (cursor.moveToNext()) {
                    val name = cursor.getString(nameIndex)
                    if (folderName.compareTo(name) == 0) {
                        exists = true
                        break
                    } else if (folderName.compareTo("INBOX", true) == 0 && name.compareTo("INBOX", true) == 0) {
                        exists = true
                        hidden = true
                        break
                    }
                }
            }
            if (!exists) {
                insertFolder(folderName)
            } else if (hidden) {
                // The cursor is still on the row where the scan stopped (the stored inbox, spelt
                // otherwise), so this reads that row's _id and renames the row.
                val index = cursor!!.getColumnIndexOrThrow("_id")
                val existingId = cursor.getString(index)
                updateAccountName(existingId, folderName)
                if (account!!.idleFolder.equals(folderName, true)) {
                    account!!.idleFolder = folderName
                }
            }
        }
    }

    /**
     * True only when there is an active network that reports itself connected.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * Leaves the cursor on the matching row when found, which callers rely on to read its name; on
     * false the cursor is past the last row.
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
     * Fallback for when the update in saveAccount hit no row: inserts the values as a new row and
     * moves folder rows from the old account id to the new one. Example: old id 7 and new row 12,
     * so folders with account_id 7 now have 12. The caller removed _id, so the provider assigns
     * the id.
     */
    private fun insertAccount(cr: ContentResolver, values: ContentValues): Boolean {
        val savedAccountId = account!!.accountId
        val result: Uri? = cr.insert(AlertUris.accountTableUri, values)
        if (result != null) {
            Log.i(TAG, "" + result)
            val accountPath = result.pathSegments

            // update the id, and folder references
            account!!.accountId = accountPath[1].toInt()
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
     * Builds the column values for the account row, including _id. Credentials and the address are
     * encrypted first; if anything throws, a toast appears and the values put so far are returned,
     * which after an encryption failure is only _id.
     */
    private fun buildAccountValues(): ContentValues {
        val values = ContentValues()
        try {
            values.put("_id", account!!.accountId)

            // credentials and address are stored encrypted
            var userName = ""
            if (!TextUtils.isEmpty(account!!.inboxFolder)) {
                userName = Crypto.encrypt(activity?.applicationContext!!, "ENCRYPTION_KEY_PLACEHOLDER", account!!.inboxFolder!!)
            }
            var password = ""
            if (!TextUtils.isEmpty(account!!.sendHost)) {
                password = Crypto.encrypt(activity?.applicationContext!!, "ENCRYPTION_KEY_PLACEHOLDER", account!!.sendHost!!)
            }
            var emailAddress = ""
            if (!TextUtils.isEmpty(account!!.emailAddress)) {
                val appContext = requireActivity().applicationContext
                emailAddress = Crypto.encrypt(appContext, "ENCRYPTION_KEY_PLACEHOLDER", account!!.emailAddress!!)
            }

            values.put("checkInterval", account!!.idleInterval)
            values.put("serviceUrl", account!!.signature)
            values.put("clientPackageName", account!!.clientPackageName)
            values.put("secondaryClientPackageName", account!!.replyTo)
            values.put("description", account!!.description)
            values.put("domain", account!!.domain)
            values.put("host", account!!.host)
            values.put("smtp_host", account!!.password)
            values.put("smtp_port", account!!.username)
            values.put("userName", userName)
            values.put("password", password)
            values.put("emailAddress", emailAddress)
            values.put("primaryFolderId", account!!.idleFolderIndex)
            values.put("primaryFolderName", account!!.idleFolder)
            values.put("archiveFolderId", account!!.maxFolders)
            values.put("archiveFolderName", account!!.accountName)
            values.put("spamFolderId", account!!.incomingPort)
            values.put("spamFolderName", account!!.outgoingServer)
            values.put("serverType", account!!.outgoingPort)
            values.put("type", account!!.protocol)
            values.put("use_tls", account!!.maxItems)
            values.put("accept_all_certs2", account!!.checkInterval)
            values.put("disable_auth_plain", account!!.syncDays)
            values.put("disable_auth_ntlm", account!!.pollInterval)
            values.put("wakelock", account!!.messageLimit)
            values.put("icon", account!!.maxAttachmentSize)
            // hidden is useSsl, which marks a row inserted for a new account and not yet saved.
            values.put("use_password", if (account!!.useTls) 1 else 0)
            values.put("hidden", account!!.useSsl)
        } catch (ex: Exception) {
            Toaster.show(activity, getString(R.string.no_encrypt), Toast.LENGTH_SHORT)
        }
        return values
    }

    /**
     * Writes the model to the account row and, after a successful write, closes the activity.
     */
    private fun saveAccount() {
        Log.d(TAG, "handleSave: is called 1043")
        // A validation failure stops here; any dialog was shown by validateAccountSettings.
        if (!validateAccountSettings()) {
            return
        }

        // A hidden, never-saved account must be verified or confirmed first; the dialog offers
        // saving anyway, cancelling or verifying.
        if (!needsVerification()) {
            showUnverifiedAccountDialog()
            return
        }
        // An empty address is built from the user name.
        if (TextUtils.isEmpty(account!!.emailAddress)) {
            account!!.emailAddress = buildEmailAddress()
        }

        val cr = requireActivity().contentResolver
        // Clearing the hidden flag before the values are built stores the row as visible and keeps
        // onDestroy from deleting it.
        if (account!!.useSsl) {
            account!!.useSsl = false
        }
        var result = 0
        val values = buildAccountValues()
        if (values.containsKey(BaseColumns._ID)) {
            values.remove(BaseColumns._ID)
        }
        // The row is updated by id first, and a result other than one row falls back to
        // insertAccount.
        result = cr.update(AlertUris.accountTableUri, values, BaseColumns._ID + "=?", arrayOf(account!!.accountId.toString()))
        if (result != 1) {
            if (!insertAccount(cr, values)) {
                Log.e(TAG, "update failed")
                Toaster.showError(requireActivity())
            } else {
                result = 1
            }
        }

        if (result == 1) {
            Toaster.show(getActivity(), requireActivity().getString(R.string.saved), Toast.LENGTH_SHORT)
            account!!.dirty = false
            // After a successful write, the folder check states go to the folder table, the
            // accounts are refreshed, and a backup is exported when auto backup is on.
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
        // This runs only when the save succeeded, so the activity closes 150 ms after a
        // successful save.
        if (result == 1) {
            Handler().postDelayed( { finishAfterSave(fragment) }, 150)
        }
    }

    /**
     * Shown when password use is turned off without a matching Google account: close, help or add
     * an account.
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

    /**
     * Folder picker for the idle folder, with the same arguments as the spam picker but set before
     * showing, under the tag "dialog_folder".
     */
    private fun showPrimaryFolderDialog(accountId: Int, folderId: Int, listener: FolderPickerDialog.FolderPickerListener) {
        this.cancelJob()
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        this.dialogFragment = FolderPickerDialog.newInstance(listener)
        try {
            val args = Bundle()
            args.putInt("account_id", accountId)
            args.putInt("primary_folder_id", folderId)
            dialogFragment?.arguments = args
            dialogFragment?.show(ft, "dialog_folder")
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
        }
    }

    /**
     * Shows the icon picker under dialogTag, reporting to folderListener.
     */
    private fun showFolderPicker() {
        this.cancelJob()
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        this.dialogFragment = IconPickerDialog.create(folderListener)
        try {
            if (dialogFragment != null) {
                dialogFragment!!.show(ft, dialogTag)
            }
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
        }
    }

    /**
     * Yes saves, which closes the activity only after a successful save; No closes the activity
     * and drops the changes.
     */
    private fun showSaveChangesDialog() {
        cancelJob()
        val dialog = AlertDialog.Builder(activity).create()
        dialog.setTitle(R.string.save)
        dialog.setMessage(getString(R.string.save_changes))
        dialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            getString(android.R.string.yes),
            DialogInterface.OnClickListener(::onSaveDialogPositive)
        )
        dialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            getString(android.R.string.no),
            DialogInterface.OnClickListener(::onSaveDialogNegative)
        )
        dialog.show()
        alertDialog = dialog
    }

    /**
     * SMTP check row; tapping it runs checkSmtpConnection.
     */
    private fun addCheckSmtpRow() {
        val view: View = ActivityIntents.RowViews.checkRow(
            requireActivity(), R.string.check_smtp_connection, R.string.hint_check_smtp_connection
        )
        view.id = R.id.check_smtp_connection
        binding!!.addView(view, true)
    }

    /**
     * Dismiss errors are logged so the save still runs.
     */
    private fun onSaveDialogPositive(di: DialogInterface, which: Int) {
        try {
            di.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        alertDialog = null
        saveAccount()
    }

    /**
     * An empty client package is stored as "None" before the row is built; the secondary client
     * row is shown only when the client is "Email Viewer".
     */
    private fun addEmailClientRow() {
        if (TextUtils.isEmpty(account!!.clientPackageName)) {
            account!!.clientPackageName = "None"
        }
        val view: View = ActivityIntents.RowViews.textRow(
            requireActivity(),
            R.string.client_package_name,
            resolveDisplayName(account!!.clientPackageName),
            R.string.hint_email_client
        )
        view.id = R.id.client_package_name
        binding!!.addView(view, true)
        if (Features.enableClientPicker) {
            emptyAdapter = FolderListAdapter(activity)
            binding!!.addAdapter(emptyAdapter)
            val showEmpty = !TextUtils.isEmpty(account!!.clientPackageName)
                    && account!!.clientPackageName == "Email Viewer"
            emptyAdapter!!.updateState(showEmpty, false)
        }
    }

    /**
     * Archive folder picker, preselecting maxFolders and reporting to archiveFolderListener.
     */
    private fun openAccountFolder() {
        showSpamFolderDialog(account!!.accountId, account!!.maxFolders, archiveFolderListener, "archive_folder")
    }

    /**
     * Finishes without saving.
     */
    private fun onSaveDialogNegative(di: DialogInterface, which: Int) {
        try {
            di.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        alertDialog = null
        requireActivity().finish()
    }

    private fun addDescriptionRow() {
        val view: View = ActivityIntents.RowViews.textRow(
            requireActivity(),
            R.string.description,
            account!!.description,
            R.string.hint_description
        )
        view.id = R.id.description
        binding!!.addView(view, true)
    }

    private fun checkConnection(save: Boolean) {
        // With a password the check, or check and save, starts at once. Without one (Google
        // sign-in) the pending action is recorded first and a token is fetched before anything
        // else happens.
        if (account!!.useTls) {
            startCheckOrSave(save)
        } else {
            pendingAction = if (save) PendingAction.CHECK_CONN_SAVE else PendingAction.CHECK_CONN
            val context = requireActivity().applicationContext
            getOAuth2AccessToken(context)
        }
    }

    /**
     * Domain row only for protocol 0.
     */
    private fun addDomainRow() {
        if (account!!.protocol == 0) {
            val view: View = ActivityIntents.RowViews.textRow(
                requireActivity(),
                R.string.domain,
                account!!.domain,
                R.string.hint_domain
            )
            view.id = R.id.domain
            binding!!.addView(view, true)
        }
    }

    /**
     * The interval dialog gets serverType as its type.
     */
    private fun editCheckInterval() {
        showCheckIntervalDialog(account!!.outgoingPort, checkIntervalListener)
    }

    /**
     * Shared by every text editor: the dialog reads title, text, hint and type from its arguments,
     * plus footer when one is given, and it is shown under tag, which attachDialogListeners uses
     * after recreation.
     */
    private fun showEditDialog(
        tag: String,
        title: String,
        text: String?,
        hint: String?,
        type: Int,
        footer: String?,
        listener: TextDialog.TextListener
    ) {
        cancelJob()
        val manager: FragmentManager = requireActivity().supportFragmentManager
        val transaction: FragmentTransaction = manager.beginTransaction()
        dialogFragment = TextDialog.FACTORY.newInstance(listener)
        val arguments = Bundle()
        arguments.putString("title", title)
        arguments.putString("text", text)
        arguments.putString("hint", hint)
        arguments.putInt("type", type)
        if (footer != null) {
            arguments.putString("footer", footer)
        }
        dialogFragment?.arguments = arguments
        try {
            dialogFragment?.show(transaction, tag)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Shows a fixed value string; tapping the row shows an explanation through
     * showDozeIntervalInfo.
     */
    private fun addDozeIntervalRow() {
        val fragmentActivity = activity!!
        val value = getString(R.string.value_doze_check_interval)
        val view: View = ActivityIntents.RowViews.textRow(
            fragmentActivity, R.string.doze_check_interval, value, R.string.hint_doze_check_interval
        )
        view.id = R.id.doze_check_interval
        binding!!.addView(view, true)
    }

    /**
     * Requires an email address, an SMTP host (account.password) and an SMTP port
     * (account.username), each with its own message. For serverType 3 nothing is sent after these
     * checks.
     */
    private fun checkSmtpConnection() {
        if (TextUtils.isEmpty(account!!.emailAddress)) {
            showMessageDialog("SMTP Email Address", "Email address must be provided")
            return
        }
        if (TextUtils.isEmpty(account!!.password)) {
            showMessageDialog("SMTP Host", "SMTP host must be provided")
            return
        }
        if (TextUtils.isEmpty(account!!.username)) {
            showMessageDialog("SMTP Port", "SMTP port must be provided")
            return
        }
        if (account!!.outgoingPort != 3) {
            connectionJob = coroutineScope.launch {
                sendVerificationEmail()
            }
        }
    }

    /**
     * Text dialog without a footer.
     */
    private fun showSimpleInputDialog(
        tag: String,
        title: String,
        text: String?,
        hint: String?,
        type: Int,
        listener: TextDialog.TextListener
    ) {
        showEditDialog(tag, title, text, hint, type, null, listener)
    }

    /**
     * Email row for EWS in the account section; addEmailAddressPreference adds the same row id for
     * other server types in the sending section, so there is one email row either way.
     */
    private fun addEmailAddressRow() {
        if (account!!.outgoingPort == 3) {
            val view: View = ActivityIntents.RowViews.textRow(
                requireActivity(),
                R.string.email_address,
                account!!.emailAddress,
                R.string.hint_email_address
            )
            view.id = R.id.email_address
            binding!!.addView(view, true)
        }
    }

    private fun editClientPackageName() {
        showClientDialog(clientListener)
    }

    /**
     * Plain text dialog with no hint and type 0.
     */
    private fun showTitledInputDialog(
        tag: String,
        title: String,
        text: String?,
        listener: TextDialog.TextListener
    ) {
        showSimpleInputDialog(tag, title, text, null, 0, listener)
    }

    /**
     * The folder list and its loader exist only when the presets show folders for this protocol
     * and serverType; without them onLoadFinished is not called.
     */
    private fun initFolderList() {
        if (AlertUris.AccountProvider.EmailServerPresets.isVisible(
                account!!.protocol, account!!.outgoingPort
            )
        ) {
            binding!!.addHeader(
                ActivityIntents.RowViews.header(activity!!, R.string.scan_folders)
            )
            binding!!.addAdapter(cursorAdapter)
            val manager = requireActivity().supportLoaderManager
            manager.initLoader(FOLDER_LOADER_ID, null, this)
        }
    }

    private fun editDescription() {
        val title = getString(R.string.description)
        showTitledInputDialog("description_dialog_tag", title, account!!.description, descriptionListener)
    }

    /**
     * Asks whether to save an account that was not verified: Yes saves anyway, No closes the
     * dialog, and Verify runs a check that saves on success.
     */
    private fun showUnverifiedAccountDialog() {
        cancelJob()
        val dialog = AlertDialog.Builder(activity).create()
        dialog.setTitle(R.string.dialog_account_no_verified_title)
        dialog.setMessage(getString(R.string.dialog_account_no_verified_message))
        dialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            getString(android.R.string.yes),
            DialogInterface.OnClickListener(::onUnverifiedPositive)
        )
        dialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            getString(android.R.string.no),
            DialogInterface.OnClickListener(::onDialogDismissNo)
        )
        dialog.setButton(
            DialogInterface.BUTTON_NEUTRAL,
            getString(R.string.verify),
            DialogInterface.OnClickListener(::onVerifyClicked)
        )
        dialog.show()
        alertDialog = dialog
    }

    private fun addAllRows() {
        addDescriptionRow()
        addHostRow()
        addDomainRow()
        addEmailAddressRow()
        addUserNameRow()
        addPasswordPreference()
        addUseTlsRow()
        addServiceUrlPreference()
        addEmailClientRow()
        // Below Android M a connection check starts while the rows are still being built.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            checkConnection(false)
        }
        addConnectionCheckRow()
        binding!!.addHeader(
            ActivityIntents.RowViews.footer(activity!!, R.string.account_setup_footer)
        )
        showSupportEmail()
        binding!!.addHeader(ActivityIntents.RowViews.divider(activity!!))
    }

    private fun editDomain() {
        val title = getString(R.string.domain)
        showTitledInputDialog("domain_dialog_tag", title, account!!.domain, domainListener)
    }

    /**
     * connectionVerified is set first, so needsVerification lets saveAccount through.
     */
    private fun onUnverifiedPositive(di: DialogInterface, which: Int) {
        connectionVerified = true
        saveAccount()
        try {
            di.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        alertDialog = null
    }

    private fun addGmailTabsRow() {
        val view: View = ActivityIntents.RowViews.plainRow(
            requireActivity(), R.string.gmail_tabs, R.string.hint_gmail_tabs
        )
        view.id = R.id.gmail_tabs
        binding!!.addView(view, true)
    }

    private fun showDozeIntervalInfo() {
        showResourceDialog(R.string.doze_check_interval_title, R.string.doze_check_interval_msg)
    }

    private fun onDialogDismissNo(di: DialogInterface, which: Int) {
        try {
            di.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        alertDialog = null
    }

    /**
     * The row title comes from the presets, and -1 means this protocol and serverType have no host
     * row.
     */
    private fun addHostRow() {
        val hostLabel = AlertUris.AccountProvider.EmailServerPresets
            .getRetryCount(account!!.protocol, account!!.outgoingPort)
        if (hostLabel == -1) {
            return
        }
        val view: View = ActivityIntents.RowViews.textRow(
            requireActivity(), hostLabel, account!!.host, R.string.hint_host
        )
        view.id = R.id.host
        binding!!.addView(view, true)
    }

    private fun editEmailAddress() {
        val title = getString(R.string.email_address)
        showTitledInputDialog("email_address_dialog_tag", title, account!!.emailAddress, emailListener)
    }

    /**
     * Runs a check that saves when it succeeds.
     */
    private fun onVerifyClicked(di: DialogInterface, which: Int) {
        checkConnection(true)
        try {
            di.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        alertDialog = null
    }

    /**
     * Builds the icon row by hand so that its image can be changed later through headerView.
     */
    private fun addIconRow() {
        val inflater = requireActivity().layoutInflater
        this.headerView = inflater.inflate(R.layout.row_text_icon, listView, false)
        val textView: TextView? = headerView?.findViewById(R.id.txt)
        textView?.setText(R.string.icon)
        var icon = account!!.maxAttachmentSize
        // -1 means no icon was chosen for this account, so the "not_icon_id" preference (default
        // 0) picks the image.
        if (account!!.maxAttachmentSize == -1) {
            icon = preferences!!.getInt("not_icon_id", 0)
        }
        val resId = NotificationUtils.getIconResource(icon)
        val imageView: ImageView? = headerView?.findViewById(R.id.img_icon)
        imageView?.setImageResource(resId)
        imageView?.setBackgroundResource(R.drawable.bg_image)
        imageView?.visibility = View.VISIBLE
        headerView?.id = R.id.icon
        val hintView: TextView? = headerView?.findViewById(R.id.txt_hint)
        hintView?.visibility = View.VISIBLE
        hintView?.setText(R.string.hint_icon)
        binding!!.addView(headerView, true)
    }

    private fun editFolder(view: View) {
        // dirty is set even when the change is refused below.
        account!!.dirty = true
        val checkbox = view.findViewById<CompoundButton>(R.id.chk)
        // newState is 1 when the box was unchecked and 0 when it was checked. Example: with two
        // folders checked, unchecking one passes (count 2), but unchecking the other afterwards
        // shows the dialog (count 1).
        val newState = if (!checkbox.isChecked) 1 else 0
        val cursor = cursorAdapter!!.cursor
        // At least one folder has to stay selected
        if (newState == 0 && countEnabledFlags() == 1) {
            showResourceDialog(R.string.dialog_no_folder_select_title, R.string.dialog_no_folder_select_message)
            return
        }
        checkbox.setChecked(newState != 0)
        // The tag holds the row's cursor position, set in bindView, which leads to the folder _id.
        val position = view.tag as Int
        cursor.moveToPosition(position)
        val idString = cursor.getString(cursor.getColumnIndexOrThrow("_id"))
        try {
            // The choice stays in extraJson until a save writes it with markMessagesScanned.
            account!!.extraJson.put(idString, newState)
            cursorAdapter!!.notifyDataSetChanged()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Shows a progress dialog and sends a verification email with the SMTP settings
     * on a background dispatcher. On success the connection is marked as verified;
     * on failure an error dialog is shown.
     */
    private suspend fun sendVerificationEmail() {
        cancelJob()
        val dialog =
            ProgressDialog(activity).apply {
                setTitle(R.string.connecting_title)
                setMessage(requireActivity().getString(R.string.connecting_message))
                if (!isShowing) {
                    show()
                }
            }
        val success =
            try {
                withContext(Dispatchers.IO) {
                    // Arguments in order: protocol, SMTP host (password), SMTP port (username),
                    // the TLS flag, user name, password (sendHost), the email address twice, then
                    // subject and message.
                    MailSender.sendVerification(
                        requireActivity().applicationContext,
                        account!!.protocol,
                        account!!.password!!,
                        account!!.username!!,
                        account!!.maxItems == 1,
                        account!!.inboxFolder!!,
                        account!!.sendHost,
                        account!!.emailAddress,
                        account!!.emailAddress!!,
                        getString(R.string.verification_subject),
                        getString(R.string.verification_message),
                    )
                }
                true
            } catch (e: Exception) {
                Logger.r(TAG, "Error sending SMTP verification email: ${e.message}")
                e.printStackTrace()
                false
            }
        // The job reference is dropped before the result is shown.
        connectionJob = null
        try {
            dialog.dismiss()
            if (requireActivity().isFinishing) {
                return
            }
            if (success) {
                showResourceDialog(R.string.check_smtp_connection_success_title, R.string.check_smtp_connection_success_message)
                connectionVerified = true
            } else {
                val message = getString(R.string.check_smtp_connection_fail_message)
                val error: String? = null
                val text = if (!TextUtils.isEmpty(error)) message + "\n\n" + error else message
                showMessageDialog(
                    requireActivity().getString(R.string.check_connection_fail_title),
                    text,
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Adds the idle folder row only for serverType 1; onLoadFinished fills its preview.
     */
    private fun addIdleFolderPreference() {
        if (account!!.outgoingPort == 1) {
            binding!!.addView(
                ActivityIntents.RowViews.textRow(
                    activity!!,
                    R.string.idle_folder,
                    "",
                    R.string.hint_idle_folder,
                ).apply {
                    id = R.id.idle_folder
                },
                true,
            )
        }
    }

    /** Shows the Gmail tabs help page. */
    private fun editGmailTabs() {
        openWebPage("file:///android_asset/gmail_tabs_help_2020.html")
    }

    /**
     * Assigns a folder row to this account, renames it and marks it as not scanned.
     *
     * @param folderId  the string ID of the folder row
     * @param newName   the new name to set
     */
    private fun updateAccountName(
        folderId: String?,
        newName: String?,
    ) {
        val cr: ContentResolver = requireActivity().contentResolver
        val initialValues = ContentValues()
        initialValues.put("account_id", account!!.accountId)
        initialValues.put("name", newName)
        initialValues.put("scanned", 0)
        if (cr.update(
                AlertUris.getFolderTableUri(),
                initialValues,
                "_id=?",
                arrayOf(folderId),
            ) <= 0
        ) {
            Log.e(TAG, "insert failed: $initialValues")
        }
    }

    /**
     * Adds the refresh footer only for serverType 1.
     */
    private fun addRefreshInstructions() {
        if (account!!.outgoingPort == 1) {
            binding!!.addHeader(ActivityIntents.RowViews.divider(requireActivity()))
            binding!!.addHeader(
                ActivityIntents.RowViews.footer(activity!!, R.string.refresh_instructions),
            )
            binding!!.addHeader(ActivityIntents.RowViews.divider(activity!!))
        }
    }

    /**
     * Opens the host name editor dialog.
     * The title names the IMAP or POP3 host only when the protocol is 7; otherwise it is empty.
     */
    private fun editHost() {
        val title: String =
            if (account!!.protocol == 7) {
                if (account!!.outgoingPort == 1) {
                    getString(R.string.imap_host)
                } else {
                    getString(R.string.pop3_host)
                }
            } else {
                ""
            }
        showTitledInputDialog("host_dialog_tag", title, account!!.host, hostDialogListener)
    }

    /**
     * Validates that all required account fields have been filled in.
     * Returns false if any are missing, showing a warning for most of them.
     */
    private fun validateAccountSettings(): Boolean {
        if (account!!.outgoingPort == 3) {
            if (TextUtils.isEmpty(account!!.emailAddress)) {
                showResourceDialog(
                    R.string.account_incomplete_title,
                    R.string.account_incomplete_message,
                )
                return false
            }
        } else if (TextUtils.isEmpty(account!!.host)) {
            showResourceDialog(
                R.string.account_incomplete_title,
                R.string.account_incomplete_message,
            )
            return false
        }
        if (TextUtils.isEmpty(account!!.description)) {
            return false
        }
        if (TextUtils.isEmpty(account!!.inboxFolder)) {
            showResourceDialog(
                R.string.account_incomplete_title,
                R.string.account_incomplete_message,
            )
            return false
        }
        // The password is required only for password login, when useTls is true.
        if (TextUtils.isEmpty(account!!.sendHost)) {
            if (account!!.useTls) {
                showResourceDialog(
                    R.string.account_incomplete_title,
                    R.string.account_incomplete_message,
                )
                return false
            }
        }
        return true
    }

    /**
     * Email row in the sending section for every serverType other than 3.
     */
    private fun addEmailAddressPreference() {
        if (account!!.outgoingPort != 3) {
            binding!!.addView(
                ActivityIntents.RowViews.textRow(
                    requireActivity(),
                    R.string.email_address,
                    account!!.emailAddress,
                    R.string.hint_email_address,
                ).apply {
                    id = R.id.email_address
                },
                true,
            )
        }
    }

    private fun editIcon() {
        showFolderPicker()
    }

    /**
     * Requires a non-empty username that matches a Google account on the device.
     * Otherwise shows a warning or the Gmail password dialog and returns false.
     */
    private fun canSave(): Boolean {
        if (TextUtils.isEmpty(account!!.inboxFolder)) {
            ActivityIntents.showWarning(
                activity!!,
                getString(R.string.warning),
                getString(R.string.has_password_off_no_username),
            )
            return false
        }
        val accounts =
            AccountManager
                .get(activity)
                .getAccountsByType("com.google")
        for (acct in accounts) {
            val name = acct.name
            // A user name that is only part of an account name also counts as a match.
            if (name.contains(account!!.inboxFolder!!)) {
                return true
            }
        }
        showGmailPasswordDialog()
        return false
    }

    /**
     * With idle true the row uses the "normal" check interval label and hint; the preview is the
     * label for idleInterval.
     */
    private fun addCheckIntervalPreference(idle: Boolean = false) {
        binding!!.addView(
            ActivityIntents.RowViews.textRow(
                    activity!!,
                    if (idle) R.string.normal_check_interval else R.string.check_interval,
                    AlertUris.AccountProvider.SyncIntervals.getIntervalLabel(requireContext(), account!!.idleInterval),
                    if (idle) R.string.hint_normal_check_interval else R.string.hint_check_interval,
                ).apply {
                    id = R.id.check_interval
                },
            true,
        )
    }

    /** Opens the folder dialog for this account. */
    private fun editIdleFolder() {
        showPrimaryFolderDialog(
            account!!.accountId,
            account!!.idleFolderIndex,
            dialogFolderListener
        )
    }

    /**
     * When useSsl is false, as for an account loaded from the table, saving may go ahead; a hidden
     * new account may go ahead only after a successful check or the user's confirmation.
     */
    private fun needsVerification(): Boolean =
        if (!account!!.useSsl) {
            true
        } else {
            connectionVerified
        }

    /**
     * Adds the "Use Password" checkbox together with an adapter showing the password row,
     * or the password row alone.
     */
    private fun addPasswordPreference() {
        // Protocol 1 gets a use-password checkbox bound to useTls, plus the password row in
        // checkboxAdapter, which is told whether password use is on; other protocols get the
        // password row directly.
        if (account!!.protocol == 1) {
            binding!!.addView(
                ActivityIntents.RowViews.checkRow(
                        requireActivity(),
                        R.string.use_password,
                        R.string.hint_use_password,
                    ).apply {
                        id = R.id.has_password
                        findViewById<CompoundButton>(R.id.chk).apply {
                            isChecked = account!!.useTls
                        }
                    },
                true,
            )
            val checkables: ArrayList<Any?> =
                ArrayList<Any?>()
            checkboxAdapter = CheckableListAdapter(activity, checkables)
            binding!!.addAdapter(checkboxAdapter)
            checkboxAdapter!!.updateState(account!!.useTls, false)
        } else {
            binding!!.addView(
                createPasswordView(),
                true,
            )
        }
    }

    /**
     * The editor opens empty with a hint, so the stored password is not shown; type 1 is passed to
     * the text dialog.
     */
    private fun editPassword() {
        val title = getString(R.string.password)
        showSimpleInputDialog(
            "password_dialog_tag",
            title,
            "",
            getString(R.string.password),
            1,
            passwordListener,
        )
    }

    /**
     * The preview shows one asterisk per character of sendHost.
     */
    private fun createPasswordView(): View {
        val view =
            ActivityIntents.RowViews.textRow(
                    activity!!,
                    R.string.password,
                    maskPassword(account!!.sendHost),
                    R.string.hint_password,
                ).apply {
                    id = R.id.password
                }
        passwordView = view
        return view
    }

    /**
     * Opens the app picker for the secondary client row, reporting to secondaryClientListener.
     */
    private fun applyToggleListener() {
        showClientDialog(secondaryClientListener)
    }

    /**
     * Creates the secondary email client row showing the display name.
     * Lazily assigns the default package name if not already set.
     */
    private fun createSecondaryClientViewRow(): View {
        if (TextUtils.isEmpty(account!!.replyTo)) {
            account!!.replyTo = "None"
        }
        contentView =
            ActivityIntents.RowViews.textRow(
                activity!!,
                R.string.secondary_client_package_name,
                resolveDisplayName(account!!.replyTo),
                R.string.hint_secondary_email_client,
            )
        contentView!!.id = R.id.secondary_client_package_name
        return contentView!!
    }

    /**
     * The service URL is stored in signature.
     */
    private fun editServiceUrl() {
        val title = getString(R.string.service_url)
        showTitledInputDialog("service_url_dialog_tag", title, account!!.signature, serviceUrlListener)
    }

    /**
     * Adds this row for EWS only; an empty URL shows the auto_discover label, and
     * runConnectionCheck tries discovery in that case.
     */
    private fun addServiceUrlPreference() {
        if (account!!.outgoingPort == 3) {
            account!!.signature.let { serviceUrl ->
                val displayName =
                    if (TextUtils.isEmpty(serviceUrl)) getString(R.string.auto_discover) else serviceUrl
                binding!!.addView(
                    ActivityIntents.RowViews.textRow(
                        requireActivity(),
                        R.string.service_url,
                        displayName,
                        R.string.hint_service_url,
                    ).apply {
                        id = R.id.service_url
                    },
                    true,
                )
            }
        }
    }

    private fun editSmtpHost() {
        val title = getString(R.string.smtp_host)
        showTitledInputDialog(
            "smtp_host_dialog_tag",
            title,
            account!!.password,
            smtpHostListener,
        )
    }

    /**
     * Adds the SMTP host row.
     * Shown when the protocol is 7, or when it is 0 and the idle folder index is 1.
     */
    private fun addSmtpHostPreference() {
        // Going by the checks below, protocol 7 always gets the row, protocol 0 gets it only with
        // serverType 1, and protocol 4, for example, returns at once. The preview is
        // account.password, which holds the smtp_host column.
        if (account!!.protocol != 7) {
            if (account!!.protocol != 0) {
                return
            }
            if (account!!.outgoingPort != 1) {
                return
            }
        }
        binding!!.addView(
            ActivityIntents.RowViews.textRow(
                requireActivity(),
                R.string.smtp_host,
                account!!.password,
                R.string.hint_smtp_host,
            ).apply {
                id = R.id.smtp_host
            },
            true,
        )
    }

    /**
     * The title is empty unless protocol is 7.
     */
    private fun editSmtpPort() {
        val title = if (account!!.protocol == 7) getString(R.string.smtp_port) else ""
        showTitledInputDialog(
            "smtp_port_dialog_tag",
            title,
            account!!.username,
            smtpPortListener,
        )
    }

    /**
     * Parcelable model of one account; the Parcel constructor must read the fields in exactly the
     * order writeToParcel writes them, or every later field gets the wrong value.
     */
    class AccountConfig : Parcelable {
        var accountId: Int = 0
        var description: String? = null
        var domain: String? = null
        var host: String? = null
        var password: String? = null
        var username: String? = null
        var emailAddress: String? = null
        var inboxFolder: String? = null
        var sendHost: String? = null
        var idleInterval: Int = 0
        var signature: String? = null
        var clientPackageName: String? = null
        var replyTo: String? = null
        var idleFolderIndex: Int = 0
        var idleFolder: String? = null
        var maxFolders: Int = 0
        var accountName: String? = null
        var incomingPort: Int = 0
        var outgoingServer: String? = null
        var outgoingPort: Int = 0
        var protocol: Int = 0
        var maxItems: Int = 0
        var checkInterval: Int = 0
        var syncDays: Int = 0
        var pollInterval: Int = 0
        var messageLimit: Int = 0
        var maxAttachmentSize: Int = 0
        var useSsl: Boolean = false
        var useTls: Boolean = false
        /**
         * Keys are folder _id strings and values are 0 or 1 for scanned; only the parcel
         * constructor replaces the object.
         */
        var extraJson: JSONObject = JSONObject()
            private set
        var dirty: Boolean = false
        constructor() {}
        constructor(src: Parcel) {
            accountId = src.readInt()
            description = src.readString()
            domain = src.readString()
            host = src.readString()
            password = src.readString()
            username = src.readString()
            emailAddress = src.readString()
            inboxFolder = src.readString()
            sendHost = src.readString()
            idleInterval = src.readInt()
            signature = src.readString()
            clientPackageName = src.readString()
            replyTo = src.readString()
            idleFolderIndex = src.readInt()
            idleFolder = src.readString()
            maxFolders = src.readInt()
            accountName = src.readString()
            incomingPort = src.readInt()
            outgoingServer = src.readString()
            outgoingPort = src.readInt()
            protocol = src.readInt()
            maxItems = src.readInt()
            checkInterval = src.readInt()
            syncDays = src.readInt()
            pollInterval = src.readInt()
            messageLimit = src.readInt()
            maxAttachmentSize = src.readInt()
            useSsl = src.readInt() == 1
            useTls = src.readInt() == 1
            try {
                // Text that is not valid JSON leaves the empty object.
                extraJson = JSONObject(src.readString())
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            dirty = src.readInt() == 1
        }
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(accountId)
            dest.writeString(description)
            dest.writeString(domain)
            dest.writeString(host)
            dest.writeString(password)
            dest.writeString(username)
            dest.writeString(emailAddress)
            dest.writeString(inboxFolder)
            dest.writeString(sendHost)
            dest.writeInt(idleInterval)
            dest.writeString(signature)
            dest.writeString(clientPackageName)
            dest.writeString(replyTo)
            dest.writeInt(idleFolderIndex)
            dest.writeString(idleFolder)
            dest.writeInt(maxFolders)
            dest.writeString(accountName)
            dest.writeInt(incomingPort)
            dest.writeString(outgoingServer)
            dest.writeInt(outgoingPort)
            dest.writeInt(protocol)
            dest.writeInt(maxItems)
            dest.writeInt(checkInterval)
            dest.writeInt(syncDays)
            dest.writeInt(pollInterval)
            dest.writeInt(messageLimit)
            dest.writeInt(maxAttachmentSize)
            dest.writeInt(if (useSsl) 1 else 0)
            dest.writeInt(if (useTls) 1 else 0)
            dest.writeString(extraJson.toString())
            dest.writeInt(if (dirty) 1 else 0)
        }
        override fun describeContents(): Int {
            return 0
        }

        companion object {
            /**
             * JvmField makes CREATOR a static field, which is where Android looks for it when
             * reading the parcel.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<AccountConfig> = object : Parcelable.Creator<AccountConfig> {
                override fun createFromParcel(parcel: Parcel): AccountConfig {
                    return AccountConfig(parcel)
                }

                override fun newArray(size: Int): Array<AccountConfig?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    private inner class CheckIntervalListener : IntervalDialog.IntervalListener {
        /**
         * Only a different interval marks the model dirty and updates the menu check, the row
         * preview and the warnings; the dialog closes either way.
         */
        override fun onIntervalChosen(dialog: DialogFragment, interval: Int) {
            if (interval != account!!.idleInterval) {
                account!!.dirty = true
                account!!.idleInterval = interval
                this@AccountSettingsFragment.updateMenuItem()
                val displayValue = AlertUris.AccountProvider.SyncIntervals.getIntervalLabel(requireContext(), interval)
                val row = binding!!.findViewByRowId(R.id.check_interval)
                row?.findViewById<TextView?>(R.id.txt_preview)?.setText(displayValue)
                checkIdleWarning()
            }
            if (dialog != null) {
                dialog.dismiss()
            }
            this@AccountSettingsFragment.dialogFragment = null
        }

        private fun checkIdleWarning() {
            // On Android O and later an interval of -1 shows the IMAP idle warning and returns, so
            // the protocol 4 warning is reached only below O.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (account!!.idleInterval == -1) {
                    this@AccountSettingsFragment.showResourceDialog(R.string.warning, R.string.imap_idle_warning)
                    return
                }
            }
            // protocol 4 gets its own warning when the interval is -1
            if (account!!.protocol == 4 && account!!.idleInterval == -1) {
                this@AccountSettingsFragment.showResourceDialog(R.string.warning, R.string.yahoo_idle_warning)
            }
        }

        /**
         * Confirming closes the dialog without changing the model.
         */
        override fun onConfirmed(dialog: DialogFragment) {
            if (dialog != null) {
                dialog.dismiss()
            }
            this@AccountSettingsFragment.dialogFragment = null
        }
    }

    /**
     * Client picker listener: a different package is stored in clientPackageName and shown by its
     * app label, and the secondary row appears only for "Email Viewer". It dismisses the tracked
     * dialogFragment.
     */
    private inner class ClientListener : AppPickerDialog.Listener {
        override fun onAppSelected(dialog: DialogFragment?, packageName: String?) {
            if (! TextUtils.equals(packageName, account!!.clientPackageName)) {
                account!!.dirty = true
                account!!.clientPackageName = packageName
                val row = if (binding != null) binding!!.findViewByRowId(R.id.client_package_name) else null
                row?.findViewById<TextView?>(R.id.txt_preview)?.setText(resolveDisplayName(account!!.clientPackageName))
            }
            val showSig = (! TextUtils.isEmpty(packageName)
            && packageName == "Email Viewer")
            if (emptyAdapter != null) {
                emptyAdapter!!.updateState(showSig, true)
            }
            dialogFragment!!.dismiss()
            dialogFragment = null
        }

        override fun onCancel(dialog: DialogFragment?) {
            dialogFragment!!.dismiss()
            dialogFragment = null
        }
    }

    /**
     * Description editor: changed text is stored and previewed; either way the dialog closes, and
     * dismiss errors are logged.
     */
    private inner class DescriptionListener : TextDialog.TextListener {
        override fun onTextConfirmed(dialog: DialogFragment?, text: String?) {
            if (! TextUtils.equals(text, account!!.description)) {
                account!!.dirty = true
                account!!.description = text
                val row : View? = binding!!.findViewByRowId(R.id.description)
                row?.findViewById<TextView?>(R.id.txt_preview)?.setText(account!!.description)
            }
            try {
                dialog?.dismiss()
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
            dialogFragment = null
        }

        override fun onCancelled(dialog: DialogFragment?) {
            try {
                dialog?.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            dialogFragment = null
        }
    }

    /**
     * Idle folder picker: a different folder name stores its id in idleFolderIndex and its path in
     * idleFolder.
     */
    private inner class DialogFolderListener : FolderPickerDialog.FolderPickerListener {
        override fun onFolderChosen(dialog: DialogFragment, index: Int, path: String?) {
            if (! TextUtils.equals(path, account!!.idleFolder)) {
                account!!.dirty = true
                account!!.idleFolderIndex = index
                account!!.idleFolder = path
                val row : View? = binding!!.findViewByRowId(R.id.idle_folder)
                row?.findViewById<TextView?>(R.id.txt_preview)?.setText(account!!.idleFolder)
            }
            dialog?.dismiss()
            dialogFragment = null
        }

        override fun onCancelled(dialog: DialogFragment) {
            dialog?.dismiss()
            dialogFragment = null
        }
    }

    /**
     * Domain editor: changed text is stored in domain and previewed, and dismiss errors are
     * logged.
     */
    private inner class DomainListener : TextDialog.TextListener {
        override fun onTextConfirmed(dialog: DialogFragment?, text: String?) {
            if (! TextUtils.equals(text, account!!.domain)) {
                account!!.dirty = true
                account!!.domain = text
                val row : View? = binding!!.findViewByRowId(R.id.domain)
                row?.findViewById<TextView?>(R.id.txt_preview)?.setText(account!!.domain)
            }
            try {
                dialog?.dismiss()
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
            dialogFragment = null
        }

        override fun onCancelled(dialog: DialogFragment?) {
            try {
                dialog?.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            dialogFragment = null
        }
    }

    /**
     * Email address editor: changed text is stored in emailAddress and previewed.
     */
    private inner class EmailAddressListener : TextDialog.TextListener {
        override fun onTextConfirmed(dialog: DialogFragment?, text: String?) {
            if (! TextUtils.equals(text, account!!.emailAddress)) {
                account!!.dirty = true
                account!!.emailAddress = text
                val row : View? = binding!!.findViewByRowId(R.id.email_address)
                row?.findViewById<TextView?>(R.id.txt_preview)?.setText(account!!.emailAddress)
            }
            dialog?.dismiss()
            dialogFragment = null
        }

        override fun onCancelled(dialog: DialogFragment?) {
            dialog?.dismiss()
            dialogFragment = null
        }
    }

    /**
     * Host editor: changed text is stored in host and previewed.
     */
    private inner class HostListener : TextDialog.TextListener {
        override fun onTextConfirmed(dialog: DialogFragment?, text: String?) {
            if (! TextUtils.equals(text, account!!.host)) {
                account!!.dirty = true
                account!!.host = text
                val row: View? = binding!!.findViewByRowId(R.id.host)
                row?.findViewById<TextView?>(R.id.txt_preview)?.setText(account!!.host)
            }
            dialog?.dismiss()
            this@AccountSettingsFragment.dialogFragment = null
        }

        override fun onCancelled(dialog: DialogFragment?) {
            dialog?.dismiss()
            this@AccountSettingsFragment.dialogFragment = null
        }
    }

    /**
     * Binds folder rows as checkboxes. The check state comes from extraJson, not from the cursor's
     * scanned column, so unsaved taps survive reloads, and a folder missing from extraJson shows
     * as unchecked.
     */
    inner class FolderCursorAdapter(context: Context?) : android.widget.CursorAdapter(context, null, 0) {
        private val inflater: LayoutInflater
        init {
            inflater = LayoutInflater.from(context)
        }

        /**
         * Copies each row's scanned flag into the account's JSON, keyed by the row id.
         */
        fun cacheScannedState() {
            // Called from onLoadFinished only while extraJson is empty.
            val cursor = this.cursor
            cursor.moveToPosition(-1)
            while (cursor.moveToNext()) {
                val id =
                    cursor.getString(cursor.getColumnIndexOrThrow("_id"))
                val scanned = cursor.getInt(cursor.getColumnIndexOrThrow("scanned"))
                try {
                    account!!.extraJson.put(id, scanned)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }

        override fun newView(context: Context, c: Cursor, parent: ViewGroup): View {
            return inflater.inflate(R.layout.row_checkbox, parent, false)
        }

        override fun bindView(row: View, context: Context, c: Cursor) {
            val name = c.getString(c.getColumnIndexOrThrow("name"))
            (row.findViewById<TextView?>(R.id.txt)).setText(name)
            val rowId = c.getString(c.getColumnIndexOrThrow("_id"))
            var scanned = 0
            try {
                scanned = account!!.extraJson.getInt(rowId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            (row.findViewById<CompoundButton>(R.id.chk)).setChecked(scanned == 1)
            // The position in the tag lets editFolder find the row, and the shared id sends taps
            // to editFolder.
            row.tag = Integer.valueOf(c.position)
            row.id = R.id.folder
        }
    }

    /**
     * SMTP port editor; the value lives in account.username.
     */
    private inner class SmtpPortListener : TextDialog.TextListener {
        override fun onTextConfirmed(dialog: DialogFragment?, str: String?) {
            if (!TextUtils.equals(str, this@AccountSettingsFragment.account!!.username)) {
                this@AccountSettingsFragment.account!!.dirty = true
                this@AccountSettingsFragment.account!!.username = str
                val findViewById = this@AccountSettingsFragment.binding!!.findViewByRowId(R.id.smtp_port)
                val textView = if (findViewById != null) findViewById.findViewById<TextView>(R.id.txt_preview) else null
                textView?.text = this@AccountSettingsFragment.account!!.username
            }
            dialog?.dismiss()
            this@AccountSettingsFragment.dialogFragment = null
        }

        override fun onCancelled(dialog: DialogFragment?) {
            dialog?.dismiss()
            this@AccountSettingsFragment.dialogFragment = null
        }
    }

    /**
     * SMTP host editor; the value lives in account.password.
     */
    private inner class SmtpHostListener : TextDialog.TextListener {
        override fun onTextConfirmed(dialog: DialogFragment?, str: String?) {
            if (!TextUtils.equals(str, this@AccountSettingsFragment.account!!.password)) {
                this@AccountSettingsFragment.account!!.dirty = true
                this@AccountSettingsFragment.account!!.password = str
                val findViewById = this@AccountSettingsFragment.binding!!.findViewByRowId(R.id.smtp_host)
                val textView = if (findViewById != null) findViewById.findViewById<TextView>(R.id.txt_preview) else null
                textView?.text = this@AccountSettingsFragment.account!!.password
            }
            dialog?.dismiss()
            this@AccountSettingsFragment.dialogFragment = null
        }

        override fun onCancelled(dialog: DialogFragment?) {
            dialog?.dismiss()
            this@AccountSettingsFragment.dialogFragment = null
        }
    }

    /**
     * Spam folder picker: the id goes to incomingPort and the name to outgoingServer.
     */
    private inner class SpamFolderListener : FolderPickerDialog.FolderPickerListener {
        override fun onFolderChosen(dialog: DialogFragment, i: Int, str: String?) {
            if (!TextUtils.equals(str, this@AccountSettingsFragment.account!!.outgoingServer)) {
                this@AccountSettingsFragment.account!!.dirty = true
                this@AccountSettingsFragment.account!!.incomingPort = i
                this@AccountSettingsFragment.account!!.outgoingServer = str
                val findViewById = this@AccountSettingsFragment.binding!!.findViewByRowId(R.id.spam_folder)
                val textView = if (findViewById != null) findViewById.findViewById<TextView>(R.id.txt_preview) else null
                textView?.text = this@AccountSettingsFragment.account!!.outgoingServer
            }
            dialog?.dismiss()
            this@AccountSettingsFragment.dialogFragment = null
        }

        override fun onCancelled(dialog: DialogFragment) {
            dialog?.dismiss()
            this@AccountSettingsFragment.dialogFragment = null
        }
    }

    /**
     * Service URL editor: the text goes to signature, and cancelling dismisses the tracked dialog.
     */
    private inner class ServiceUrlListener : TextDialog.TextListener {
        override fun onTextConfirmed(dialog: DialogFragment?, str: String?) {
            if (!TextUtils.equals(str, this@AccountSettingsFragment.account!!.signature)) {
                this@AccountSettingsFragment.account!!.dirty = true
                this@AccountSettingsFragment.account!!.signature = str
                val findViewById = this@AccountSettingsFragment.binding!!.findViewByRowId(R.id.service_url)
                val textView = findViewById?.findViewById<TextView>(R.id.txt_preview)
                textView?.text = this@AccountSettingsFragment.account!!.signature
            }
            dialog?.dismiss()
            this@AccountSettingsFragment.dialogFragment = null
        }

        override fun onCancelled(dialog: DialogFragment?) {
            this@AccountSettingsFragment.dialogFragment!!.dismiss()
            this@AccountSettingsFragment.dialogFragment = null
        }
    }

    /**
     * User name editor: a new name fills an empty email address through buildEmailAddress, so
     * "user" with protocol 1 becomes "user@" plus the protocol 1 domain.
     */
    private inner class UserNameListener : TextDialog.TextListener {
        override fun onTextConfirmed(dialog: DialogFragment?, str: String?) {
            if (!TextUtils.equals(str, this@AccountSettingsFragment.account!!.inboxFolder)) {
                this@AccountSettingsFragment.account!!.dirty = true
                this@AccountSettingsFragment.account!!.inboxFolder = str
                if (TextUtils.isEmpty(this@AccountSettingsFragment.account!!.emailAddress)) {
                    this@AccountSettingsFragment.account!!.emailAddress = this@AccountSettingsFragment.buildEmailAddress()
                }
                val findViewById = this@AccountSettingsFragment.binding!!.findViewByRowId(R.id.user_name)
                val textView = if (findViewById != null) findViewById.findViewById<TextView>(R.id.txt_preview) else null
                textView?.text = this@AccountSettingsFragment.account!!.inboxFolder
            }
            try {
                dialog?.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            this@AccountSettingsFragment.dialogFragment = null
        }

        override fun onCancelled(dialog: DialogFragment?) {
            dialog?.dismiss()
            this@AccountSettingsFragment.dialogFragment = null
        }
    }

    /**
     * Password editor: the value is stored in sendHost, and the preview is masked.
     */
    private inner class PasswordListener : TextDialog.TextListener {
        override fun onTextConfirmed(dialog: DialogFragment?, str: String?) {
            if (!TextUtils.equals(str, this@AccountSettingsFragment.account!!.sendHost)) {
                this@AccountSettingsFragment.account!!.dirty = true
                this@AccountSettingsFragment.account!!.sendHost = str
                val textView = this@AccountSettingsFragment.passwordView?.findViewById<TextView>(R.id.txt_preview)
                textView?.text = this@AccountSettingsFragment.maskPassword(this@AccountSettingsFragment.account!!.sendHost)
            }
            if (dialog != null) {
                dialog.dismiss()
            }
            this@AccountSettingsFragment.dialogFragment = null
        }

        override fun onCancelled(dialog: DialogFragment?) {
            // Cancelling dismisses only while the tracked dialog is still added.
            if (this@AccountSettingsFragment.dialogFragment != null && this@AccountSettingsFragment.dialogFragment!!.isAdded) {
                this@AccountSettingsFragment.dialogFragment!!.dismiss()
                this@AccountSettingsFragment.dialogFragment = null
            }
        }
    }

    /**
     * Secondary client picker: the package goes to replyTo, the secondaryClientPackageName column.
     */
    private inner class IncomingFieldListener : AppPickerDialog.Listener {
        override fun onAppSelected(dialog: DialogFragment?, str: String?) {
            if (!TextUtils.equals(str, this@AccountSettingsFragment.account!!.replyTo)) {
                this@AccountSettingsFragment.account!!.dirty = true
                this@AccountSettingsFragment.account!!.replyTo = str
                val textView = this@AccountSettingsFragment.contentView?.findViewById<TextView>(R.id.txt_preview)
                textView?.text = this@AccountSettingsFragment.resolveDisplayName(this@AccountSettingsFragment.account!!.replyTo)
            }
            this@AccountSettingsFragment.dialogFragment!!.dismiss()
            this@AccountSettingsFragment.dialogFragment = null
        }

        override fun onCancel(dialog: DialogFragment?) {
            this@AccountSettingsFragment.dialogFragment!!.dismiss()
            this@AccountSettingsFragment.dialogFragment = null
        }
    }

    /**
     * AccountManager callback; with no handler given it runs on the main thread, so it can show
     * dialogs and start coroutines. The token itself is not kept, and a non-empty "authtoken" only
     * lets the pending action run.
     */
    private inner class AuthTokenCallback : AccountManagerCallback<Bundle> {
        override fun run(accountManagerFuture: AccountManagerFuture<Bundle>) {
            try {
                this@AccountSettingsFragment.progressDialog!!.dismiss()
                this@AccountSettingsFragment.progressDialog = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                val bundle = accountManagerFuture.getResult()
                if (bundle == null) {
                    Log.e(TAG, "Critical error: Access cannot retrieve access token, bundle null")
                } else if (TextUtils.isEmpty(bundle.getString("authtoken"))) {
                    Log.e(TAG, "Critical error: Access cannot retrieve access token, bundle empty")
                } else {
                    Log.i(TAG, "Login token successfully acquired: doing operation")
                    val pendingAction = this@AccountSettingsFragment.pendingAction
                    if (pendingAction == null) {
                        Log.e(TAG, "Error unrecognised token op")
                    } else when (pendingAction) {
                        PendingAction.NONE -> Log.e(TAG, "Error bad token op")
                        PendingAction.SAVE -> this@AccountSettingsFragment.saveAccount()
                        PendingAction.CHECK_CONN -> this@AccountSettingsFragment.startCheckOrSave(false)
                        PendingAction.CHECK_CONN_SAVE -> this@AccountSettingsFragment.startCheckOrSave(true)
                    }
                }
            } catch (e2: AuthenticatorException) {
                val message = e2.message
                Logger.warn(TAG, "Warning: $message")
                if (this@AccountSettingsFragment.account!!.protocol == 1 && !TextUtils.isEmpty(message)) {
                    val lowerCase = message!!.lowercase()
                    if (lowerCase.contains("oauth")) {
                        Logger.warn(TAG, "Password-less authentication using OAuth2 while supported in the app no longer functions because Google disabled it on the server.")
                        this@AccountSettingsFragment.showMessageDialog("OAuth2 Disabled", "Password-less authentication using OAuth2 while supported in the app no longer functions because Google have recently disabled it for many legacy apps.\n\nWe have been invited by Google to rejoin the OAuth2 programme and are hoping for an eventual successful application.\n\nPlease see the '?' icon on the 'Check Connection' row for GMail connection options.")
                    }
                }
            } catch (e3: Exception) {
                Logger.warn(TAG, "Warning: " + e3.message)
            }
        }
    }
}
