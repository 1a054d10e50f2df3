package app.settings

import android.app.AlertDialog
import android.app.ProgressDialog
import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.TextView
import androidx.fragment.app.B_2
import androidx.fragment.app.d_2
import app.alerts.provider.AlertUris
import app.alerts.provider.AlertUris.AccountProvider
import app.backup.ActivityIntents
import app.adapter.FolderBinding
import com.pelvofen.mailapplib.R
import e3.U_2
import java.util.Locale
import javax.mail.Folder

// Account settings screen: fills a new account from the server presets, updates or deletes
// the account row, and binds the archive and spam folder rows with their preview text.
class AccountSettingsFragment : B_2(), androidx.loader.app.a_2.a_3 {
    private var binding : FolderBinding? = null
    /**
     * account starts non-null, and most methods dereference it with !!.
     */
    private var account: AccountConfig? = AccountConfig()
    companion object {
        private val TAG = AccountSettingsFragment::class.java.name
    }

    private var connectionVerified = false

    private fun createNewAccount() {
        val presets = AccountProvider.EmailServerPresets
        val profile = AccountProvider.AccountTypeLabels
        // Every preset lookup is keyed by protocol and outgoingPort, so both must be set on
        // account before this runs. They are the only fields read here.
        account!!.let {
            it.idleInterval = presets.getSyncInterval(it.protocol, it.outgoingPort)
            it.description = String.format(getString(R.string.my_n), getString(profile.getLabelRes(it.protocol))
            )
            it.domain = presets.getPlaceholder(it.protocol, it.outgoingPort)
            it.useSsl = false
            it.host = presets.getImapHost(it.protocol, it.outgoingPort)
            it.password = presets.getSmtpHost(it.protocol, it.outgoingPort)
            it.username = presets.getSmtpPort(it.protocol, it.outgoingPort)
            it.sendHost = ""
            it.emailAddress = ""
            it.idleFolderIndex = presets.getDefaultPriority(it.protocol, it.outgoingPort)
            it.idleFolder = presets.getDefaultFolder(it.protocol, it.outgoingPort)
            it.maxFolders = presets.getPresetKey(it.protocol, it.outgoingPort)
            it.accountName = presets.getDisplayName(it.protocol, it.outgoingPort)
            it.incomingPort = presets.getMaxRetries(it.protocol, it.outgoingPort)
            it.outgoingServer = presets.getServerLabel(it.protocol, it.outgoingPort)
            it.inboxFolder = ""
            it.maxItems = presets.getAuthType(it.protocol, it.outgoingPort)
            it.checkInterval = presets.getProviderId(it.protocol, it.outgoingPort)
            it.syncDays = presets.getTimeoutMs(it.protocol, it.outgoingPort)
            it.pollInterval = presets.getImapPort(it.protocol, it.outgoingPort)
            it.messageLimit = presets.getSentinelA(it.protocol, it.outgoingPort)
            it.maxAttachmentSize = presets.getSentinelB(it.protocol, it.outgoingPort)
        }
    }

    private fun updateFolder() {
        val resolver = requireActivity().contentResolver
        val contentValues = buildAccountValues()
        // The row is matched by _id in the selection, so the key is kept out of the written
        // values.
        if(contentValues.containsKey("_id")) {
            contentValues.remove("_id")
        }
        account?.emailAddress?.let { ActivityIntents.ToastHelper.show(requireContext(), it) }
        val accountUri = AlertUris.accountTableUri
        val whereSelection = "_id=?"
        val whereArgs = arrayOf(account!!.accountId.toString())
        resolver.update(accountUri, contentValues, whereSelection, whereArgs)
    }

    private fun deleteFolder() {
        val resolver = requireActivity().contentResolver
        val accountUri = AlertUris.accountTableUri
        val whereSelection = "_id=?"
        val whereArgs = arrayOf(account!!.accountId.toString())
        val deletedRows = resolver.delete(accountUri, whereSelection, whereArgs)
        // Exactly one row is expected. Any other count is only logged and never thrown.
        if(deletedRows!=1) {
            "delete error${account!!.accountId}".let { Log.e(TAG, it) }
        }
    }

    private fun saveState(outState: Bundle) {
        outState.putParcelable("model",account)
    }

    private var progressDialog: ProgressDialog? = null

    private fun deleteFolderById(folderId: String) {
        val resolver = requireActivity().contentResolver
        val conditionA = "_id"
        val where = "$conditionA=?"
        val currentFolder = arrayOf(folderId)
        val folderUri = AlertUris.folderTableUri
        val deletedRows = resolver.delete(folderUri, where, currentFolder)
        // A count other than one is only logged. The caller gets no signal of it.
        if (deletedRows != 1) {
            val errorMessage = "delete failed: $folderId"
            Log.e(TAG, errorMessage)
        }
    }

    private var dialogFragment: d_2? = null
    private var alertDialog: AlertDialog? = null
    private var callback: U_2? = null

    private fun bindArchiveFolder(cursor: Cursor) {
        // Rewinds so the scan starts at the first row even if the cursor was already read.
        cursor.moveToPosition(-1)
        while (cursor.moveToNext()) {
            val pos = cursor.getColumnIndexOrThrow("_id")
            val id = cursor.getInt(pos)
            val pos2 = cursor.getColumnIndexOrThrow("name")
            val folderName = cursor.getString(pos2)
            // Lowercasing makes the match case-insensitive, using the device's default locale.
            val loweredName = folderName.lowercase(Locale.getDefault())
            var groupTitle: TextView? = null
            // Every matching row overwrites the account, so the last "all mail" row wins. dirty is
            // set only when a value changes.
            if(loweredName.contains("all mail")) {
                if(account!!.maxFolders!=id) {
                    account!!.maxFolders = id
                    account!!.dirty = true
                }
                if(TextUtils.isEmpty(account!!.accountName) || account!!.accountName!=folderName) {
                    account!!.accountName = folderName
                    account!!.dirty = true
                }
                val inner = binding!!.find(R.id.archive_folder)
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
        // A null cursor leaves all local folders untouched.
        if (cursor == null) return

        val col = cursor.getColumnIndexOrThrow("name")
        val idCol = cursor.getColumnIndexOrThrow("_id")
        cursor.moveToPosition(-1)
        // A local row survives when some remote folder has exactly its name (case-sensitive), or
        // when any remote folder is named INBOX in any case. Otherwise the row is deleted by its
        // _id. An empty remoteFolders array deletes every row.
        fLoop@ while (cursor.moveToNext()) {
            val localName = cursor.getString(col)
            for (remote in remoteFolders) {
                val serverName = remote.fullName
                if (localName.compareTo(serverName) == 0 ||
                    serverName.compareTo("INBOX", ignoreCase = true) == 0) {
                    continue@fLoop
                }
            }
            val id = cursor.getString(idCol)
            deleteFolderById(id)
        }
    }

    private fun applyEmailName(emailName: String) {
        account!!.emailAddress = emailName
        // An empty address leaves inboxFolder and useTls unchanged.
        if(!TextUtils.isEmpty(account!!.emailAddress)) {
            val addressValue = account!!.emailAddress!!
            val position = addressValue.indexOf('@')
            // The address must contain '@'. Without one, indexOf gives -1 and substring throws.
            // Otherwise only the part before '@' is kept as inboxFolder.
            val demarcated = addressValue.substring(0, position)
            account!!.inboxFolder = demarcated
            account!!.useTls = false
        }
    }

    private fun cancelJob() {
        // A reference is cleared only after its dismiss succeeds. On an exception it stays set, so
        // a later call tries again.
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
                it.W1()
                dialogFragment = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun bindSpamFolder(cursor: Cursor?) {
        cursor!!.moveToPosition(-1)
        while (cursor.moveToNext()) {
            val pos = cursor.getColumnIndexOrThrow("_id")
            val folderId = cursor.getInt(pos)
            val pos2 = cursor.getColumnIndexOrThrow("name")
            val folderName = cursor.getString(pos2)
            var groupTitle: TextView? = null
            val loweredName = folderName.lowercase(Locale.getDefault())
            // Unlike the archive scan, dirty is set on every matching row even when the values are
            // unchanged. The last "spam" row wins.
            if(loweredName.contains("spam")) {
                account!!.incomingPort = folderId
                account!!.outgoingServer = folderName
                account!!.dirty = true
                val inner = binding!!.find(R.id.spam_folder)
                inner?.let {
                    groupTitle = it.findViewById(R.id.txt_preview) as TextView?
                }
                val buffer = formatPreview(folderName)
                groupTitle?.text = buffer
            }
        }
    }

}
