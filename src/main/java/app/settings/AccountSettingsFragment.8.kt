package app.settings

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.CursorAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.preference.PreferenceManager

import app.adapter.FolderBinding
import app.backup.ActivityIntents
import app.backup.Features
import app.adapter.RowAdapter
import app.provider.MailContract
import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.fragment.AccountFragment

import app.dialog.FolderPickerDialog

import kotlinx.coroutines.Job

class AccountSettingsFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    private var checkableAdapter: CheckableListAdapter? = null
    private var folderListAdapter: FolderListAdapter? = null
    private var contentView: View? = null
    private var folderBinding: FolderBinding? = null
    private var checkboxAdapter: FolderCursorAdapter? = null
    private var wakelockMenuItem: MenuItem? = null
    private var needsFolderUpdate = false
    private var alertDialog: AlertDialog? = null
    private var connJob: Job? = null
    private var isConnChecked = false
    private var mAction: PendingAction? = null
    private var accountModel: AccountConfig? = AccountConfig()
    private val textFieldListener = TextFieldListener()
    private val userNameListener = UserNameListener()
    private val checkIntervalListener = CheckIntervalListener()
    private val idleFolderListener = IdleFolderListener()
    private val spamFolderListener = SpamFolderListener()

    companion object {
        private var preferences: SharedPreferences? = null
        private val TAG = AccountSettingsFragment::class.java.name
        // Derived from a class hash code, so the id stays constant for the life of the process.
        private val LOADER_ID = AccountFragment::class.java.hashCode()
    }

    private inner class FolderListAdapter(context: Context) : RowAdapter(context, ArrayList(), 1) {
        override fun getView(i: Int, view: View?, parent: ViewGroup): View {
            // Always builds a new row and ignores the recycled view, so the superclass fills a
            // fresh row each time.
            val rowView = createRowView()
            super.getView(i, rowView, parent)
            return rowView
        }
    }

    /**
     * Set just before startConnectionCheck to record what the check was started for.
     */
    private enum class PendingAction {
        NONE,
        SAVE,
        CHECK_CONN,
        CHECK_CONN_SAVE
    }

    private fun addSmtpPortRow() {
        // The SMTP port row is added only when type is 7, or when type is 0 and serverType is 1.
        if (accountModel!!.type != 7) {
            if (accountModel!!.type != 0) {
                return
            }
            if (accountModel!!.serverType != 1) {
                return
            }
        }
        val activity = requireActivity()
        val view = ActivityIntents.RowViews.createTextRow(
            activity,
            listView,
            R.string.smtp_port,
            accountModel!!.smtpPort,
            R.string.hint_smtp_port
        )
        view.id = R.id.smtp_port
        folderBinding!!.addView(view, true)
    }

    private fun selectSpamFolder() {
        val accountId = accountModel!!.accountId
        showFolderPicker(accountId, accountModel!!.spamFolderId, spamFolderListener)
    }

    private fun addSpamFolderRow() {
        // The preview starts empty and is filled once the folder load finishes.
        if (accountModel!!.serverType == 1) {
            val view = ActivityIntents.RowViews.createTextRow(
                activity!!,
                listView,
                R.string.spam_folder,
                "",
                R.string.hint_spam_folder
            )
            view.id = R.id.spam_folder
            folderBinding!!.addView(view, true)
        }
    }

    private fun toggleHasPassword() {
        val row = folderBinding!!.findView(R.id.has_password)
        val button: CompoundButton? = row?.findViewById(R.id.chk)
        // A missing row or checkbox counts as unchecked, which leads to validation and a
        // connection check.
        val checked = button != null && button.isChecked
        if (!checked) {
            // Invalid fields leave the model and the checkbox untouched.
            if (!validateFields()) {
                return
            }
            accountModel!!.hasPassword = false
            // Records why the check was started, before the check begins.
            mAction = PendingAction.CHECK_CONN
            startConnectionCheck(requireActivity().applicationContext)
        }
        accountModel!!.isDirty = true
        // This writes back the state that was read, not an inverted one, so the checkbox shown
        // does not change here.
        accountModel!!.hasPassword = checked
        button?.isChecked = checked
        val adapter: RowAdapter? = checkableAdapter
        adapter!!.setEnabled(checked, true)
    }

    private fun addUseTlsRow() {
        if (!MailContract.Accounts.Security.supportsTls(accountModel!!.type, accountModel!!.serverType)) {
            return
        }
        val view = ActivityIntents.RowViews.createCheckRow(
            requireActivity(),
            listView,
            R.string.use_tls,
            R.string.hint_use_tls
        )
        view.id = R.id.use_tls
        val button = view.findViewById<CompoundButton>(R.id.chk)
        // Only 1 counts as enabled, so any other value shows unchecked.
        button.isChecked = accountModel!!.useTls == 1
        folderBinding!!.addView(view, true)
    }

    private fun toggleTls() {
        val row = folderBinding!!.findView(R.id.use_tls)
        val button: CompoundButton? = row?.findViewById(R.id.chk)
        // Inverts the current check state
        val useTls = (if (button != null && button.isChecked) 1 else 0) xor 1
        accountModel!!.isDirty = true
        accountModel!!.useTls = useTls
        button?.isChecked = useTls != 0
    }

    private fun addUserNameRow() {
        val activity = requireActivity()
        val view = ActivityIntents.RowViews.createTextRow(
            activity,
            listView,
            R.string.user_name,
            accountModel!!.userName,
            R.string.hint_user_name
        )
        view.id = R.id.user_name
        folderBinding!!.addView(view, true)
    }

    private fun showUserNameDialog() {
        val title = getString(R.string.user_name)
        showTextDialog(
            "user_name_dialog_tag", title, accountModel!!.userName, null, 0,
            "Tip: Some servers require the domain, for example: 'jane.roe@mail.example", userNameListener
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            finishEditing()
            return true
        }
        if (itemId == R.id.menu_save) {
            val userName = accountModel?.userName
            if (userName != null) {
                ActivityIntents.Accounts.register(requireContext(), userName)
            }
            // A model with no edits is saved as is, while any edit triggers a connection check
            // first, with SAVE recorded as the follow-up.
            if (!accountModel!!.isDirty) {
                saveAccount()
            } else {
                mAction = PendingAction.SAVE
                startConnectionCheck(requireActivity().applicationContext)
            }
            return true
        }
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
            toggleWakelock(item)
            return true
        }
        if (itemId == R.id.menu_clear_state) {
            clearState()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // These options are stored as ints, where 1 means checked.
        menu.findItem(R.id.menu_accept_all_certificates2).isChecked = accountModel!!.acceptAllCertificates == 1
        menu.findItem(R.id.menu_disable_auth_plain).isChecked = accountModel!!.disableAuthPlain == 1
        menu.findItem(R.id.menu_disable_auth_ntlm).isChecked = accountModel!!.disableAuthNtlm == 1
        // The wakelock item is kept so its state can be refreshed outside menu preparation.
        wakelockMenuItem = menu.findItem(R.id.menu_wakelock)
        updateWakelockItem()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveState(outState)
    }

    fun onBackPressed() {
        finishEditing()
    }

    override fun onListItemClick(list: ListView, view: View, i: Int, j: Long) {
        // Rows are identified by the view id assigned when each row was built, not by position.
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
            editDozeCheckInterval()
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
            // Unknown row ids are only logged.
            Log.d(TAG, "onListItemClick: Assertion failed")
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.i(TAG, "onLoadFinished(): reset")
        val adapter: CursorAdapter? = checkboxAdapter
        if (adapter != null) {
            // Drops the adapter's reference before the loader closes the cursor; swapCursor does
            // not close the old one.
            adapter.swapCursor(null)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader: Loading")
        val loader: CursorLoader?
        if (id == LOADER_ID) {
            loader = CursorLoader(
                requireActivity(),
                MailContract.foldersUri(),
                arrayOf("_id", "name", "scanned"),
                "account_id=?",
                arrayOf(accountModel!!.accountId.toString()),
                null
            )
        } else {
            loader = null
        }
        // Any id other than LOADER_ID leaves the loader null, and this throws.
        return loader!!
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val accountName = accountModel?.accountName
        if (accountName != null) {
            ActivityIntents.Accounts.register(requireContext(), accountName)
        }
        val actionBar = (requireActivity() as AppCompatActivity).supportActionBar
        val typeResId = MailContract.Accounts.Types.nameResId(accountModel!!.type)
        // A negative resource id means the type has no display name, and the title is then left
        // unchanged.
        if (typeResId >= 0) {
            val typeName = getString(typeResId)
            if (actionBar != null) {
                actionBar.title = typeName + " " + getString(R.string.account_setup)
            }
        }
        listView.setSelector(android.R.color.transparent)
        // The rows must exist before folderBinding is set as the list adapter.
        buildRows()
        listAdapter = folderBinding
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        Log.i(TAG, "onLoadFinished(): Finishing")
        val adapter: CursorAdapter? = checkboxAdapter
        // The new cursor is swapped in first so that selectDefault works on the freshly loaded
        // folders.
        adapter!!.swapCursor(cursor)
        // An empty folder selection falls back to the adapter's default choice.
        if (accountModel!!.folderSelection.length <= 0) {
            checkboxAdapter!!.selectDefault()
        }
        if (cursor != null) {
            val idleRow = folderBinding!!.findView(R.id.idle_folder)
            if (idleRow != null) {
                if (moveToIdleFolder(cursor, accountModel!!.idleFolderId)) {
                    idleRow.findViewById<TextView>(R.id.txt_preview).text =
                        cursor.getString(cursor.getColumnIndexOrThrow("name"))
                }
            }
            val archiveRow = folderBinding!!.findView(R.id.archive_folder)
            if (Features.hasArchiveFolder) {
                // -1 marks an archive folder that has not been set.
                if (accountModel!!.archiveFolderId != -1) {
                    if (archiveRow != null) {
                        if (moveToArchiveFolder(cursor, accountModel!!.archiveFolderId)) {
                            val preview = archiveRow.findViewById<TextView>(R.id.txt_preview)
                            val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                            preview.text = formatFolderName(name)
                        }
                    }
                } else if (accountModel!!.type == 1) {
                    pickDefaultArchiveFolder(cursor)
                    // The flag is reset straight after saving so the spam branch below does not
                    // save a second time for the same pick.
                    if (needsFolderUpdate) {
                        saveFolders()
                        needsFolderUpdate = false
                    }
                }
            }
        }
        // Unlike the idle and archive rows, this block also runs when the cursor is null, so
        // pickDefaultSpamFolder can receive null.
        if (Features.hasSpamFolder) {
            val spamRow = folderBinding!!.findView(R.id.spam_folder)
            if (accountModel!!.spamFolderId != -1) {
                if (spamRow != null && cursor != null) {
                    if (moveToSpamFolder(cursor, accountModel!!.spamFolderId)) {
                        val preview = spamRow.findViewById<TextView>(R.id.txt_preview)
                        val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                        preview.text = formatFolderName(name)
                    }
                }
            } else if (accountModel!!.type == 1) {
                pickDefaultSpamFolder(cursor)
                if (needsFolderUpdate) {
                    // The archive branch above may already have saved and cleared the flag, so
                    // this saves only if the spam default pick set it again.
                    saveFolders()
                    needsFolderUpdate = false
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            restoreState()
        }
        // preferences is held in the companion object, so it is shared by all instances and
        // reassigned on each create.
        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity().applicationContext)
        val args: Bundle? = arguments
        val emailAddress: String?
        if (args != null) {
            // -1 means no existing account, which selects the new-account path below.
            accountModel!!.accountId = args.getInt("account_id", -1)
            accountModel!!.type = args.getInt("type")
            accountModel!!.serverType = args.getInt("server_type")
            // A missing key gives "", but getString can still return null if the key is present
            // with a null value.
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
            if (accountModel!!.accountId != -1) {
                loadAccount()
            } else {
                initDefaults()
                accountModel!!.isNewAccount = true
                // Second attempt if the first one fails
                if (!prepareNewAccount()) {
                    prepareNewAccount()
                }
                applyEmailAddress(emailAddress)
                accountModel!!.isDirty = true
            }
        } else {
            // When restoring, the parcelled model replaces everything read from the arguments
            // above, and it is null if no "model" entry was saved.
            accountModel = savedInstanceState.getParcelable("model")
        }
        folderBinding = FolderBinding()
        checkboxAdapter = FolderCursorAdapter(activity)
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
        val job = connJob
        // The running connection job is cancelled before a temporary account is deleted and before
        // cleanup.
        if (job != null) {
            if (job.isActive) {
                try {
                    job.cancel()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // A temporary account is removed when the fragment is destroyed.
        if (accountModel!!.isTemporary) {
            deleteAccount()
        }
        cleanup()
        super.onDestroy()
    }

    private inner class CheckoutListener : FolderPickerDialog.FolderCallback {
        override fun onCancelled(dialogFragment: DialogFragment?) {
            dialogFragment?.dismiss()
            dialog = null
        }

        override fun onFolderChosen(dialogFragment: DialogFragment?, i: Int, str: String?) {
            // Folders are compared by name, and TextUtils.equals treats two nulls as equal, so
            // choosing the current folder changes nothing.
            if (!TextUtils.equals(str, accountModel!!.archiveFolderName)) {
                accountModel!!.isDirty = true
                accountModel!!.archiveFolderId = i
                accountModel!!.archiveFolderName = str
                val row = folderBinding!!.findView(R.id.archive_folder)
                val textView: TextView? = row?.findViewById(R.id.txt_preview)
                textView?.text = accountModel!!.archiveFolderName
            }
            // The dialog is dismissed and cleared whether or not the choice changed.
            dialogFragment?.dismiss()
            dialog = null
        }
    }
}
