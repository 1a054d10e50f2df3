package app.settings

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager

import app.adapter.RowAdapter
import app.alerts.provider.AlertUris
import app.backup.ActivityIntents
import app.backup.FeatureFlags
import app.backup.NotificationUtils
import app.dialog.FolderPickerDialog
import app.dialog.TextDialog
import app.adapter.FolderBinding

import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.fragment.AccountFragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONException

// Account settings screen: adds the settings rows, opens the dialogs for editing them
// and runs the connection check.
class AccountSettingsFragment :
    ListFragment(),
    LoaderManager.LoaderCallbacks<Cursor> {

    companion object {
        private var preferences: SharedPreferences? = null
        private val TAG = AccountSettingsFragment::class.java.name
        /**
         * Identifies the folder loader to the LoaderManager; initLoader with an id that already
         * has a loader reuses that loader instead of starting a new one.
         */
        private val FOLDER_LOADER_ID = AccountFragment::class.java.hashCode()
    }

    private var emptyAdapter: FolderListAdapter? = null
    private var binding: FolderBinding? = null
    private var cursorAdapter: FolderCursorAdapter? = null
    private var dialogFragment: DialogFragment? = null
    private var alertDialog: AlertDialog? = null
    private var connectionJob: Job? = null
    private var connectionVerified: Boolean = false
    private var pendingAction: PendingAction? = null
    private var headerView: View? = null
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    private var account: AccountConfig? = AccountConfig()

    private val descriptionListener = DescriptionListener()
    private val domainListener = DomainListener()
    private val emailListener = EmailAddressListener()
    private val checkIntervalListener = CheckIntervalListener()
    private val clientListener = ClientListener()
    private val archiveFolderListener = ArchiveFolderListener()

    private inner class FolderListAdapter(context: Context?) :
        RowAdapter(context, ArrayList<View?>(), 1) {

        // A new view is built on every call, and convertView is never reused.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = createSecondaryClientView(this@AccountSettingsFragment)
            super.getView(position, view, parent)
            return view
        }
    }

    private enum class PendingAction {
        NONE,
        SAVE,
        CHECK_CONN,
        CHECK_CONN_SAVE
    }

    private fun containsCursorId(cursor: Cursor, id: Int): Boolean {
        // Rewinds to before the first row so the loop covers every row whatever position earlier
        // reads left behind. An empty cursor returns false, and a match leaves the cursor on the
        // matching row.
        cursor.moveToPosition(-1)
        while (cursor.moveToNext()) {
            if (cursor.getInt(cursor.getColumnIndexOrThrow("_id")) == id) {
                return true
            }
        }
        return false
    }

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
        // Kept so each button handler can clear it once the dialog is dismissed.
        alertDialog = dialog
    }

    private fun addCheckSmtpRow() {
        val view: View = ActivityIntents.RowViews.createCheckRow(
            requireActivity(), listView, R.string.check_smtp_connection, R.string.hint_check_smtp_connection
        )
        view.id = R.id.check_smtp_connection
        binding!!.addRow(view, true)
    }

    private fun containsCursorRow(cursor: Cursor, id: Int): Boolean {
        // Rewinds to before the first row so every row is visited; an empty cursor returns false.
        cursor.moveToPosition(-1)
        while (cursor.moveToNext()) {
            if (cursor.getInt(cursor.getColumnIndexOrThrow("_id")) == id) {
                return true
            }
        }
        return false
    }

    private fun onSaveDialogPositive(di: DialogInterface, which: Int) {
        try {
            // A failure to dismiss is printed and does not stop the rest of the handler.
            di.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        alertDialog = null
        // The dialog reference is cleared before saving, so saveAccount never sees the closed
        // dialog.
        saveAccount()
    }

    private fun addEmailClientRow() {
        // An empty package name is replaced by "None" on the account itself, so the row and later
        // comparisons never see an empty value.
        if (TextUtils.isEmpty(account!!.clientPackageName)) {
            account!!.clientPackageName = "None"
        }
        val view: View = ActivityIntents.RowViews.createValueRow(
            requireActivity(),
            listView,
            R.string.client_package_name,
            resolveDisplayName(account!!.clientPackageName),
            R.string.hint_email_client
        )
        view.id = R.id.client_package_name
        binding!!.addRow(view, true)
        // emptyAdapter exists only when this flag is on.
        if (FeatureFlags.enableClientPicker) {
            emptyAdapter = FolderListAdapter(activity)
            binding!!.setAdapter(emptyAdapter)
            // The empty view is shown only when the client is exactly "Email Viewer".
            val showEmpty = !TextUtils.isEmpty(account!!.clientPackageName)
                    && account!!.clientPackageName == "Email Viewer"
            emptyAdapter!!.setShowEmpty(showEmpty, false)
        }
    }

    private fun openAccountFolder() {
        showSpamFolderDialog(account!!.accountId, account!!.maxFolders, archiveFolderListener)
    }

    private fun onSaveDialogNegative(di: DialogInterface, which: Int) {
        try {
            di.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        alertDialog = null
        // Declining to save closes the whole screen and drops the unsaved edits.
        requireActivity().finish()
    }

    private fun addDescriptionRow() {
        val view: View = ActivityIntents.RowViews.createValueRow(
            requireActivity(),
            listView,
            R.string.description,
            account!!.description,
            R.string.hint_description
        )
        view.id = R.id.description
        binding!!.addRow(view, true)
    }

    private fun checkConnection(save: Boolean) {
        // Without TLS the check, or check and save, starts at once. With TLS the pending action is
        // recorded first and a token is fetched before anything else happens.
        if (!account!!.isUseTls) {
            startCheckOrSave(save)
        } else {
            pendingAction = PendingAction.CHECK_CONN
            // The application context is not tied to the activity's lifecycle.
            val context = requireActivity().applicationContext
            fetchOAuthToken(context)
        }
    }

    private fun pickFolder(
        accountId: Int,
        primaryFolderId: Int,
        listener: FolderPickerDialog.FolderPickerListener
    ) {
        cancelJob()
        val manager: FragmentManager = requireActivity().supportFragmentManager
        val transaction: FragmentTransaction = manager.beginTransaction()
        dialogFragment = FolderPickerDialog.newInstance(listener)
        // Argument setup and show share the try, so any failure is only logged and no picker
        // appears.
        try {
            val arguments = Bundle()
            arguments.putInt("account_id", accountId)
            arguments.putInt("primary_folder_id", primaryFolderId)
            dialogFragment?.arguments = arguments
            dialogFragment?.show(transaction, "spam_folder")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    private fun addDomainRow() {
        // The domain row appears only for protocol 0.
        if (account!!.protocol == 0) {
            val view: View = ActivityIntents.RowViews.createValueRow(
                requireActivity(),
                listView,
                R.string.domain,
                account!!.domain,
                R.string.hint_domain
            )
            view.id = R.id.domain
            binding!!.addRow(view, true)
        }
    }

    private fun editCheckInterval() {
        showCheckIntervalDialog(account!!.outgoingPort, checkIntervalListener)
    }

    private fun showEditDialog(
        tag: String,
        title: String,
        text: String?,
        hint: String?,
        type: Int,
        footer: String?,
        listener: TextDialog.TextListener
    ) {
        // The running connection job is cancelled before any edit dialog opens.
        cancelJob()
        val manager: FragmentManager = requireActivity().supportFragmentManager
        val transaction: FragmentTransaction = manager.beginTransaction()
        dialogFragment = TextDialog.FACTORY.newInstance(listener)
        val arguments = Bundle()
        arguments.putString("title", title)
        arguments.putString("text", text)
        arguments.putString("hint", hint)
        arguments.putInt("type", type)
        // A null footer is left out of the bundle, so the dialog finds no "footer" key rather than
        // a null value.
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

    private fun addDozeIntervalRow() {
        val fragmentActivity = activity!!
        val value = getString(R.string.value_doze_check_interval)
        val view: View = ActivityIntents.RowViews.createValueRow(
            fragmentActivity, listView, R.string.doze_check_interval, value, R.string.hint_doze_check_interval
        )
        view.id = R.id.doze_check_interval
        binding!!.addRow(view, true)
    }

    private fun checkSmtpConnection() {
        // Fields are checked in order, and only the first missing one gets a dialog.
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
        // The job is kept so it can be cancelled; when outgoingPort is 3 no check is launched.
        if (account!!.outgoingPort != 3) {
            connectionJob = coroutineScope.launch {
                runAccountTask()
            }
        }
    }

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

    private fun addEmailAddressRow() {
        // The email address row appears only when outgoingPort is 3.
        if (account!!.outgoingPort == 3) {
            val view: View = ActivityIntents.RowViews.createValueRow(
                requireActivity(),
                listView,
                R.string.email_address,
                account!!.emailAddress,
                R.string.hint_email_address
            )
            view.id = R.id.email_address
            binding!!.addRow(view, true)
        }
    }

    private fun editClientPackageName() {
        showClientDialog(clientListener)
    }

    private fun showTitledInputDialog(
        tag: String,
        title: String,
        text: String?,
        listener: TextDialog.TextListener
    ) {
        // No hint and input type 0 are passed.
        showSimpleInputDialog(tag, title, text, null, 0, listener)
    }

    private fun initFolderList() {
        // The scan button, the folder list and its loader exist only for protocol and port pairs
        // the presets mark visible.
        if (AlertUris.AccountProvider.EmailServerPresets.isVisible(
                account!!.protocol, account!!.outgoingPort
            )
        ) {
            binding!!.addView(
                ActivityIntents.RowViews.createButtonRow(activity!!, listView, R.string.scan_folders)
            )
            binding!!.setAdapter(cursorAdapter)
            val manager = requireActivity().supportLoaderManager
            manager.initLoader(FOLDER_LOADER_ID, null, this)
        }
    }

    private fun editDescription() {
        val title = getString(R.string.description)
        showTitledInputDialog("description_dialog_tag", title, account!!.description, descriptionListener)
    }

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

    /**
     * Rows are added in this order, and the list shows them in the same order.
     */
    private fun addAllRows() {
        addDescriptionRow()
        addHostRow()
        addDomainRow()
        addEmailAddressRow()
        addUserNameRow()
        addPasswordPreference()
        addTlsRow()
        addServiceUrlPreference()
        addEmailClientRow()
        // Below API 23 a connection check starts while the rows are still being built.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            checkConnection(false)
        }
        addConnectionCheckRow()
        binding!!.addView(
            ActivityIntents.RowViews.createFooterRow(activity!!, R.string.account_setup_footer)
        )
        showSupportEmail()
        binding!!.addView(ActivityIntents.RowViews.createSupportRow(activity!!))
    }

    private fun editDomain() {
        val title = getString(R.string.domain)
        showTitledInputDialog("domain_dialog_tag", title, account!!.domain, domainListener)
    }

    private fun onUnverifiedPositive(di: DialogInterface, which: Int) {
        // Set before saveAccount runs, so the save sees the account as verified even though no
        // check passed.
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
        val view: View = ActivityIntents.RowViews.createTitleRow(
            requireActivity(), R.string.gmail_tabs, R.string.hint_gmail_tabs
        )
        view.id = R.id.gmail_tabs
        binding!!.addRow(view, true)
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

    private fun addHostRow() {
        val hostLabel = AlertUris.AccountProvider.EmailServerPresets
            .getRetryCount(account!!.protocol, account!!.outgoingPort)
        // -1 means this protocol and port have no host row; any other value is used as the row's
        // label resource.
        if (hostLabel == -1) {
            return
        }
        val view: View = ActivityIntents.RowViews.createValueRow(
            requireActivity(), listView, hostLabel, account!!.host, R.string.hint_host
        )
        view.id = R.id.host
        binding!!.addRow(view, true)
    }

    private fun editEmailAddress() {
        val title = getString(R.string.email_address)
        showTitledInputDialog("email_address_dialog_tag", title, account!!.emailAddress, emailListener)
    }

    private fun onVerifyClicked(di: DialogInterface, which: Int) {
        // Passing true makes the connection check save the account afterwards.
        checkConnection(true)
        try {
            di.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        alertDialog = null
    }

    private fun addIconRow() {
        val inflater = requireActivity().layoutInflater
        this.headerView = inflater.inflate(R.layout.row_text_icon, listView, false)
        val textView: TextView? = headerView?.findViewById(R.id.txt)
        textView?.setText(R.string.icon)
        var icon = account!!.maxAttachmentSize
        // -1 means no icon was chosen for the account, so the stored "not_icon_id" is used,
        // falling back to ic_launcher. preferences must already be set or this throws.
        if (account!!.maxAttachmentSize == -1) {
            icon = preferences!!.getInt("not_icon_id", R.drawable.ic_launcher)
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
        binding!!.addRow(headerView, true)
    }

    private fun editFolder(view: View) {
        account!!.isDirty = true
        val checkbox = view.findViewById<CompoundButton>(R.id.chk)
        // The checkbox has not been toggled yet, so the new state is the inverse of what it shows:
        // 1 enables the folder, 0 disables it.
        val newState = if (!checkbox.isChecked) 1 else 0
        val cursor = cursorAdapter!!.cursor
        // At least one folder has to stay selected
        if (newState == 0 && countEnabledFlags() == 1) {
            showResourceDialog(R.string.dialog_no_folder_select_title, R.string.dialog_no_folder_select_message)
            return
        }
        // The checkbox changes only after the last-folder check passes, so a refused click leaves
        // it as it was.
        checkbox.setChecked(newState != 0)
        // The row tag must hold the cursor position as an Int; the cast throws if it is missing or
        // of another type.
        val position = view.tag as Int
        cursor.moveToPosition(position)
        val idString = cursor.getString(cursor.getColumnIndexOrThrow("_id"))
        try {
            // Keyed by the folder's _id as a string, so a later click on the same folder replaces
            // the earlier value; unchecking folder 7 stores "7": 0.
            account!!.extraJson.put(idString, newState)
            cursorAdapter!!.notifyDataSetChanged()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
