/*
 * Builds a list with an export row, an import row and two switches, and runs export and import off
 * the main thread. For export, below Android 11 it first checks the storage permission, and the
 * answer is handled in onRequestPermissionsResult. For import, a system file picker opens, and its
 * result arrives in onActivityResult. Each AsyncTask shows a non-cancellable progress dialog. It
 * passes BackupManager's progress counts to that dialog through a listener it clears when done,
 * and reports the outcome through showResult. Each switch flips its checkbox and writes a boolean
 * preference directly.
 */
package app.settings

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.ListFragment
import app.adapter.FolderBinding
import app.backup.ActivityIntents
import app.backup.ActivityIntents.RowViews
import app.backup.AppConstants
import app.backup.BackupManager
import app.prefs.PrefsProvider
import app.util.Toaster
import com.pelvofen.mailapplib.R
import logging.Logger
import java.io.File

/**
 * The Transfer screen (TransferActivity): export a backup now, import one from a file, and the
 * auto-backup and encryption switches that BackupManager reads. Export and import run on an
 * AsyncTask; each result is shown to the user in a dialog.
 */
class TransferFragment : ListFragment() {
    companion object {
        private val TAG = TransferFragment::class.java.name
        /** Everything BackupManager writes: accounts+folders 2, profiles/alerts 4, history+notifications 8, whitelist 16. */
        private const val exportAllFlags = 2 or 4 or 8 or 16
        /**
         * importRequestCode is matched in onActivityResult, and storagePermissionRequestCode in
         * onRequestPermissionsResult.
         */
        private const val importRequestCode = 1
        private const val storagePermissionRequestCode = 2
    }

    private var adapter: FolderBinding? = null
    /**
     * Guards against adding the rows again when onActivityCreated runs a second time on the same
     * fragment instance.
     */
    private var built = false
    private var prefs: SharedPreferences? = null
    private var autoBackupView: View? = null
    private var disableEncryptionView: View? = null
    /**
     * At most one progress dialog exists at a time, because showProgress dismisses the previous
     * one before creating the next.
     */
    private var progressDialog: ProgressDialog? = null

    /** The file BackupManager.exportBackup writes. */
    private fun backupFile(): File =
        File(Environment.getExternalStorageDirectory().absolutePath + "/" + AppConstants.BACKUP_FILE_NAME)

    private fun buildTransferList() {
        if (built) {
            return
        }
        built = true
        adapter!!.addHeader(RowViews.header(requireActivity(), R.string.transfer_export))
        addExportRow()
        adapter!!.addHeader(RowViews.divider(requireActivity()))
        adapter!!.addHeader(RowViews.header(requireActivity(), R.string.transfer_import))
        addImportRow()
        adapter!!.addHeader(RowViews.footer(requireActivity(), R.string.import_instructions))
        adapter!!.addHeader(RowViews.divider(requireActivity()))
        adapter!!.addHeader(RowViews.header(requireActivity(), R.string.transfer_options))
        addAutoBackupRow()
        addDisableEncryptionRow()
    }

    private fun addExportRow() {
        // The preview shows the full target path, so the user sees where the export will be
        // written.
        val rowView = RowViews.textRow(requireActivity(), R.string.transfer_export_now, backupFile().absolutePath, R.string.hint_transfer_export_now)
        rowView.id = R.id.transfer_export_now
        adapter!!.addView(rowView, true)
    }

    private fun addImportRow() {
        val rowView = RowViews.plainRow(requireActivity(), R.string.transfer_import_file, R.string.hint_transfer_import_file)
        rowView.id = R.id.transfer_import_file
        adapter!!.addView(rowView, true)
    }

    private fun addAutoBackupRow() {
        autoBackupView = RowViews.checkRow(requireActivity(), R.string.transfer_auto_backup, R.string.hint_transfer_auto_backup)
        autoBackupView!!.id = R.id.transfer_auto_backup
        adapter!!.addView(autoBackupView, true)
        // The switch starts from BackupManager.isAutoBackupEnabled, while toggleAutoBackup writes
        // transfer_auto_backup directly.
        autoBackupView!!.findViewById<CompoundButton>(R.id.chk).isChecked = BackupManager.isAutoBackupEnabled(requireActivity())
    }

    private fun addDisableEncryptionRow() {
        disableEncryptionView = RowViews.checkRow(requireActivity(), R.string.transfer_disable_encryption, R.string.hint_transfer_disable_encryption)
        disableEncryptionView!!.id = R.id.transfer_disable_encryption
        adapter!!.addView(disableEncryptionView, true)
        // The switch is off unless the preference was saved as true.
        disableEncryptionView!!.findViewById<CompoundButton>(R.id.chk).isChecked = prefs!!.getBoolean("transfer_disable_encryption", false)
    }

    private fun toggleAutoBackup() {
        val preview = autoBackupView!!.findViewById<CompoundButton>(R.id.chk)
        // The new value comes from the checkbox, not the preference, so the box and the saved
        // value change together: a checked box writes false and becomes unchecked.
        val newValue = !preview.isChecked
        prefs!!.edit().putBoolean("transfer_auto_backup", newValue).apply()
        preview.isChecked = newValue
    }

    private fun toggleDisableEncryption() {
        val preview = disableEncryptionView!!.findViewById<CompoundButton>(R.id.chk)
        val newValue = !preview.isChecked
        prefs!!.edit().putBoolean("transfer_disable_encryption", newValue).apply()
        preview.isChecked = newValue
    }

    /** Before Android 11 writing to shared storage needs the storage permission; its answer arrives in onRequestPermissionsResult. */
    private fun exportWithPermission() {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        // From Android 11 on, or once the permission is granted, the export starts at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
            ContextCompat.checkSelfPermission(requireActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(permission), storagePermissionRequestCode)
        } else {
            ExportTask().execute()
        }
    }

    private fun pickBackupFile() {
        // Backup files have no registered type, so any file can be chosen.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        try {
            startActivityForResult(intent, importRequestCode)
        } catch (e: ActivityNotFoundException) {
            // Fallback when no app handles ACTION_OPEN_DOCUMENT: the older GET_CONTENT request
            // through a chooser, and if that also finds nothing, a message dialog.
            val getContent = Intent(Intent.ACTION_GET_CONTENT)
            getContent.addCategory(Intent.CATEGORY_OPENABLE)
            getContent.type = "*/*"
            try {
                startActivityForResult(Intent.createChooser(getContent, getString(R.string.transfer_import_file)), importRequestCode)
            } catch (ex: ActivityNotFoundException) {
                showResult(requireActivity(), R.string.transfer_import, getString(R.string.transfer_no_file_picker))
            }
        }
    }

    /** The message for each result code of BackupManager.importBackup. */
    private fun importResultText(context: Context, result: Int): String =
        when (result) {
            // 0 is success, codes 1 to 4 each have their own text, and any other code, e.g. -1 or
            // 5, gets the generic problem text.
            0 -> context.getString(R.string.transfer_import_done)
            1 -> context.getString(R.string.transfer_import_json_error)
            2 -> context.getString(R.string.transfer_import_older_db)
            3 -> context.getString(R.string.transfer_import_unreadable)
            4 -> context.getString(R.string.transfer_import_newer_db)
            else -> context.getString(R.string.generic_problem)
        }

    /** A dialog while the screen is shown; if it was closed meanwhile, a toast. */
    private fun showResult(context: Context, title: Int, message: String) {
        val activity = this.activity
        // A dialog needs a live, attached activity; after the screen has closed, the task's
        // application context still works for a toast.
        if (isAdded && activity != null && !activity.isFinishing) {
            ActivityIntents.showWarning(activity, context.getString(title), message)
        } else {
            Toaster.show(context, message, Toast.LENGTH_LONG)
        }
    }

    private fun showProgress(title: Int) {
        dismissProgress()
        progressDialog = ProgressDialog(activity)
        progressDialog!!.setTitle(title)
        // The title also serves as the first message, until updateProgress replaces it with the
        // running count.
        progressDialog!!.setMessage(getString(title))
        // The user cannot cancel it, so it stays open until onPostExecute or onDestroy dismisses
        // it.
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()
    }

    private fun dismissProgress() {
        // Any exception from dismiss is caught and printed, and the field is cleared in every
        // case.
        try {
            progressDialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        progressDialog = null
    }

    private fun updateProgress(context: Context, count: Int) {
        // Does nothing once the dialog is gone, for example after onDestroy.
        progressDialog?.setMessage(context.getString(R.string.transfer_progress, count))
    }

    /** Writes every part of the backup; it succeeded when BackupManager wrote every part and the file was written now. */
    private inner class ExportTask : AsyncTask<Void, Int, Boolean>() {
        /**
         * The application context and the file are taken when the task is constructed, which needs
         * the fragment to be attached; both stay usable after the fragment is destroyed.
         */
        private val context: Context = requireActivity().applicationContext
        private val file = backupFile()

        override fun onPreExecute() {
            showProgress(R.string.transfer_exporting)
        }

        override fun doInBackground(vararg params: Void?): Boolean {
            // File times may be kept to the second only.
            val start = System.currentTimeMillis() / 1000 * 1000
            // Counts from BackupManager go through publishProgress and arrive in onProgressUpdate
            // on the main thread.
            BackupManager.setProgressListener { count -> publishProgress(count) }
            var written = false
            try {
                written = BackupManager.exportBackup(context, exportAllFlags)
            } catch (e: Exception) {
                Logger.error(TAG, "export failed: " + e.message)
            } finally {
                // Cleared in finally so the listener, which refers to this task, is not kept after
                // the export ends or throws.
                BackupManager.setProgressListener(null)
            }
            // Success needs a non-empty file modified since start, which rejects a file left by an
            // earlier export. For example, start 12345678 ms becomes 12345000, so a file written
            // now with a whole-second time of 12345000 still passes.
            return written && file.exists() && file.length() > 0 && file.lastModified() >= start
        }

        override fun onProgressUpdate(vararg values: Int?) {
            // A null count is skipped.
            values[0]?.let { updateProgress(context, it) }
        }

        override fun onPostExecute(written: Boolean) {
            dismissProgress()
            if (written) {
                showResult(context, R.string.transfer_export, context.getString(R.string.transfer_export_done, file.absolutePath))
            } else {
                Logger.warn(TAG, "export: nothing written to " + file.absolutePath)
                showResult(context, R.string.transfer_export, context.getString(R.string.transfer_export_failed, file.absolutePath))
            }
        }
    }

    /** Hands the chosen file to BackupManager.importBackup; the service is restarted after a good import so it picks up the accounts. */
    private inner class ImportTask(private val uri: Uri) : AsyncTask<Void, Int, Int>() {
        private val context: Context = requireActivity().applicationContext

        override fun onPreExecute() {
            showProgress(R.string.transfer_importing)
        }

        override fun doInBackground(vararg params: Void?): Int {
            BackupManager.setProgressListener { count -> publishProgress(count) }
            try {
                return BackupManager.importBackup(context, uri)
            } catch (e: Exception) {
                Logger.error(TAG, "import failed: " + e.message)
                // An exception is reported as code 3, so the user sees the unreadable-file text.
                return 3
            } finally {
                BackupManager.setProgressListener(null)
            }
        }

        override fun onProgressUpdate(vararg values: Int?) {
            values[0]?.let { updateProgress(context, it) }
        }

        override fun onPostExecute(result: Int) {
            dismissProgress()
            Logger.info(TAG, "import result $result")
            // Only code 0 triggers refreshAlerts; any other code just shows its message.
            if (result == 0) {
                ActivityIntents.refreshAlerts(context)
            }
            showResult(context, R.string.transfer_import, importResultText(context, result))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == importRequestCode && resultCode == Activity.RESULT_OK) {
            val uri = data?.data
            if (uri != null) {
                // A result without a uri starts nothing, and a cancelled picker returns a code
                // other than RESULT_OK, so it is ignored as well.
                ImportTask(uri).execute()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == storagePermissionRequestCode) {
            // An empty grant array, as when the request is interrupted, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ExportTask().execute()
            } else {
                showResult(requireActivity(), R.string.transfer_export, getString(R.string.transfer_storage_denied))
            }
        }
    }

    override fun onListItemClick(parent: ListView, v: View, position: Int, id: Long) {
        // Matches the ids assigned in the add*Row methods; any other view does nothing.
        when (v.id) {
            R.id.transfer_export_now -> exportWithPermission()
            R.id.transfer_import_file -> pickBackupFile()
            R.id.transfer_auto_backup -> toggleAutoBackup()
            R.id.transfer_disable_encryption -> toggleDisableEncryption()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                requireActivity().finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The host must be an AppCompatActivity with a support action bar, since both are read
        // with !!.
        val actionBar = (activity as AppCompatActivity?)!!.supportActionBar
        actionBar!!.setTitle(R.string.transfer_settings_and_data)
        listView.setSelector(android.R.color.transparent)
        // A repeat call keeps the rows from the first build and only sets the adapter on the new
        // ListView.
        buildTransferList()
        setListAdapter(adapter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Backed by the application context, so the preferences handle does not depend on the
        // activity.
        prefs = PrefsProvider.getPreferences(requireActivity().applicationContext)
        adapter = FolderBinding()
        setHasOptionsMenu(true)
    }

    override fun onDestroy() {
        // A running task finishes on its own; its result then comes as a toast.
        dismissProgress()
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.i(TAG, "onCreateView()")
        // R.layout.list supplies the ListView that ListFragment uses for listView.
        return inflater.inflate(R.layout.list, container, false)
    }
}
