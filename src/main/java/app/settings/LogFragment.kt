/*
 * Shows the Logger's lines as a scrolling list and gives menu actions to e-mail the log, freeze
 * it, clear it and change logging settings. When the fragment is created, and again when it is
 * unlocked, a background LoadLogTask takes a snapshot of lines from Logger and fills logAdapter in
 * onPostExecute. While unlocked, that task passes logListener to Logger, and LogMessageListener
 * then puts each new message at the top of the list on the UI thread. File logging and the maximum
 * file size are kept in the PrefsProvider preferences; the size is typed into a TextDialog whose
 * SizeDialogListener writes it back. The locked flag is kept in the saved state, and onDestroy
 * cancels the load and unregisters the listener.
 */
package app.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.ListFragment

import app.backup.AppConstants
import app.backup.ActivityIntents.RowViews
import app.device.DeviceIds
import app.dialog.TextDialog
import logging.Logger
import app.prefs.PrefsProvider
import app.util.Toaster

import com.pelvofen.mailapplib.R

import java.io.File
import java.util.Vector

class LogFragment : ListFragment() {

    /**
     * When true, the list is frozen: LoadLogTask fetches lines without a listener and the menu
     * shows the unlock entry; kept across recreation under "mLocked".
     */
    private var locked = false
    /**
     * Created in onCreate over an empty Vector and attached to the list in onActivityCreated;
     * LoadLogTask refills it and LogMessageListener prepends to it.
     */
    private var logAdapter: LogAdapter? = null
    /**
     * The max-size dialog now showing, kept so that a new one can dismiss it first; set to null
     * when the dialog is confirmed or cancelled.
     */
    private var sizeDialog: DialogFragment? = null
    /**
     * The last load started, kept so that onDestroy can cancel it if it is still running.
     */
    private var loadTask: AsyncTask<Void, Void, Void>? = null
    /**
     * Snapshot from the last LoadLogTask run, assigned on the background thread and read by
     * onPostExecute and buildEmailBody; null until a load has run.
     */
    private var logLines: List<String>? = null
    private val handler = RepeatLogHandler()
    private val sizeDialogListener = SizeDialogListener()
    private val logListener = LogMessageListener()

    /**
     * Puts the device id line first, then the app name and version, then the device, model and SDK
     * line, then a log heading followed by lines from the start of the last snapshot.
     */
    private fun buildEmailBody(): String {

        val builder = StringBuilder()
        val context = requireActivity().applicationContext
        val id = DeviceIds.deviceId(context)
        val uuidString = String.format(getString(R.string.device_uuid), id)

        // If the package lookup throws, the version part becomes an empty string and the rest of
        // the body is still built.
        val version = try {
            val pkgInfo = requireActivity()
                    .packageManager
                    .getPackageInfo(requireActivity().packageName, 0)
            val versionName = pkgInfo.versionName
            val appVer = getString(R.string.version)
            val nameVer = String.format(appVer, getString(R.string.app_name), versionName)
            """


                $nameVer
                """.trimIndent()
        } catch (e: Exception) {
            Log.v(TAG, e.message!!)
            ""
        }

        // trimIndent removes the blank first and last lines and the common indent, so the result
        // is two newlines, the device line, and two more newlines.
        val deviceModel = """


            Device: ${Build.DEVICE}, Model: ${Build.MODEL}, SDK: ${Build.VERSION.SDK_INT}


            """.trimIndent()
        builder.append(uuidString)
        builder.append(version)
        builder.append(deviceModel)
        builder.append("${getString(R.string.log)}:\n\n")
        if (logLines != null) {
            // At most 75 log lines go into the e-mail
            val count = if (logLines!!.size < 75) {
                logLines!!.size
            } else {
                75
            }
            for (i in 0 until count) {
                builder.append(logLines!![i])
                builder.append("\n")
            }
        }
        return builder.toString()
    }

    /**
     * This cast requires the host to be an AppCompatActivity that has a support action bar.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val actionBar = (activity as AppCompatActivity?)!!.supportActionBar
        actionBar!!.setTitle(R.string.view_log)

        // The header is added before the adapter is set and is passed as not selectable, so the
        // divider cannot be tapped.
        listView.addHeaderView(RowViews.divider(requireActivity()), null, false)

        listAdapter = logAdapter

        listView.setSelector(android.R.color.transparent)

        // Starts the first load; the live listener is registered by this task unless the restored
        // state is locked.
        loadTask = LoadLogTask().execute()
    }

    /**
     * The menu resource starts in the unlocked look, so a restored locked state switches the icon
     * and title here; toggleLock later reads that title to decide which way to switch.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_log, menu)

        if (locked) {
            val item = menu.findItem(R.id.menu_lock)
            item.setIcon(R.drawable.ic_menu_lock)
            item.setTitle(R.string.menu_unlock)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Checked states are read again from Logger and the preferences each time the menu is
     * prepared, so they follow changes such as a refused permission.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        updateVerboseItem(menu)
        updateMessageDetailsItem(menu)
        updateLogToFileItem(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a load that is still pending and removes the listener, so that no messages reach
        // the adapter after the fragment is gone.
        if (loadTask != null && !loadTask!!.isCancelled) {
            loadTask!!.cancel(true)
        }
        Logger.removeListener(logListener)

    }

    private fun finishActivity() {
        requireActivity().finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // 129 is the request code that toggleLogToFile uses when it asks for the storage
            // permission.
            129 -> onPermissionResult(grantResults)
        }
    }

    private fun deleteLogFile() {
        Logger.info(TAG, "Deleting Log File")
        if (Logger.deleteLogFile()) {
            Log.i(TAG, "Delete Successful")
        }
    }

    private fun saveState(outState: Bundle) {
        // The "mLocked" key must match the one read in restoreState.
        outState.putBoolean("mLocked", locked)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveState(outState)
    }

    private fun clearLog() {
        Logger.clear()
        logAdapter!!.clear()
    }

    private fun updateMessageDetailsItem(menu: Menu) {
        val isSet = Logger.isMessageDetails()
        val messageDetailsItem = menu.findItem(R.id.menu_log_msg_details)
        messageDetailsItem.isChecked = isSet
    }

    private fun updateLogToFileItem(menu: Menu) {
        val store = PrefsProvider.getPreferences(activity)
        // The "log_file" key, with false as default, is the same one written by enableFileLogging
        // and toggleLogToFile.
        val isSet = store.getBoolean("log_file", false)
        val messageDetailsItem = menu.findItem(R.id.menu_log_to_file)
        messageDetailsItem.isChecked = isSet
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The state is restored before the options menu is enabled, so onCreateOptionsMenu sees
        // the restored locked flag.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        }

        // The Vector is a mutable list that the adapter edits in place through clear, add and
        // insert.
        logAdapter = LogAdapter(activity, Vector())
        setHasOptionsMenu(true)

        Logger.verbose(TAG, "create logger view: Verbose on")
    }

    private fun updateVerboseItem(menu: Menu) {
        val level = Logger.getLevel(activity)
        val verboseItem = menu.findItem(R.id.menu_verbose)
        // Checked only for level 0, which is the value toggleVerbose sets for verbose on; it sets
        // 100 for off.
        verboseItem.isChecked = level == 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.i(TAG, "onCreateView()")
        return inflater.inflate(R.layout.list, null)
    }

    private fun dismissSizeDialog() {
        if (sizeDialog != null) {
            try {
                sizeDialog!!.dismiss()
                sizeDialog = null
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Items handled in the when block reach return true; the last three actions, and unknown ids,
     * return the superclass result instead.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> finishActivity()
            R.id.menu_email -> sendLogEmail()
            R.id.menu_lock -> toggleLock(item)
            R.id.menu_clear -> clearLog()
            R.id.menu_verbose -> toggleVerbose(item)
            R.id.menu_log_msg_details -> toggleMessageDetails(item)
            R.id.menu_delete_log_file -> {
                deleteLogFile()
                return super.onOptionsItemSelected(item)
            }
            R.id.menu_log_to_file -> {
                toggleLogToFile(item)
                return super.onOptionsItemSelected(item)
            }
            R.id.menu_max_file_size -> {
                showMaxFileSizeDialog()
                return super.onOptionsItemSelected(item)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun sendLogEmail() {
        // The log file is attached only when Logger gives a non-empty name and the file exists;
        // otherwise the mail goes with the body text only.
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, arrayOf(AppConstants.supportEmail))
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.log_email_subject))
        intent.putExtra(android.content.Intent.EXTRA_TEXT, buildEmailBody())
        intent.type = "text/plain"

        val fileName = Logger.getLogFileName()
        if (TextUtils.isEmpty(fileName)) {
            Log.i(TAG, "log file name not available")

        } else {
            val file = File(fileName)
            if (!file.exists()) {
                Logger.info(TAG, "Warning log file does not exist")

            } else {
                // A file:// Uri may not leave the app (FileUriExposedException from API 24):
                // the file goes out through the FileProvider of the manifest.
                val context = requireActivity()
                // The authority is the package name plus ".logfile", and the read-grant flag lets
                // the chosen mail app open the content Uri.
                val uri = FileProvider.getUriForFile(context, context.packageName + ".logfile", file)
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        startActivity(Intent.createChooser(  intent, "Send Email" ))
    }

    private fun toggleLock(item: MenuItem) {
        // The current state comes from the item's title. Locking stops live updates. Unlocking
        // removes the listener before a new load registers it again and refills the list.
        if (item.title == getString(R.string.menu_lock)) {
            locked = true
            item.setIcon(R.drawable.ic_menu_lock)
            item.setTitle(R.string.menu_unlock)
            Logger.removeListener(logListener)
        } else {
            locked = false
            item.setIcon(R.drawable.ic_menu_unlock)
            item.setTitle(R.string.menu_lock)
            Logger.removeListener(logListener)
            loadTask = LoadLogTask().execute()
        }
    }

    private fun toggleVerbose(item: MenuItem) {
        // The checkbox is flipped by hand, since Android does not toggle checkable menu items by
        // itself; the message is logged after the new level is set.
        item.isChecked = !item.isChecked
        if (item.isChecked) {
            Logger.setLevel(activity, 0)
            Logger.verbose(TAG, "Verbose on")
        } else {
            Logger.setLevel(activity, 100)
            Logger.info(TAG, "Verbose off")
        }
    }

    private fun toggleMessageDetails(item: MenuItem) {
        // Follows the same pattern as toggleVerbose: the checkbox is flipped first, then the
        // Logger setting is stored and a line is logged.
        val checked = !item.isChecked
        item.isChecked = checked
        if (checked) {
            Logger.setMessageDetails(activity, true)
            Logger.verbose(TAG, "Log msg details ON")
        } else {
            Logger.setMessageDetails(activity, false)
            Logger.info(TAG, "Log msg details OFF")
        }
    }

    private fun restoreState(bundle: Bundle) {
        locked = bundle.getBoolean("mLocked", false)
    }

    private fun showMaxFileSizeDialog() {
        Logger.info(TAG, "Log To File")
        // Fills the dialog with the stored "log_file_max_size" as text, with 10 as default;
        // SizeDialogListener writes the same key.
        val size = "" + PrefsProvider.getPreferences(activity).getInt("log_file_max_size", 10)
        val title = getString(R.string.max_file_size_mb)
        showSizeDialog(title, size, sizeDialogListener)
    }

    private fun showSizeDialog(title: String, text: String, listener: TextDialog.TextListener) {
        // Dismisses any earlier dialog first, then makes a new one from TextDialog.FACTORY and
        // passes the title, text, an empty hint and numeric input as arguments; errors while
        // showing it are only logged.
        dismissSizeDialog()
        val fragmentTransaction = requireActivity()
                .supportFragmentManager
                .beginTransaction()
        val fragmentFactory = TextDialog.FACTORY
        sizeDialog = fragmentFactory.newInstance(listener)

        val args = Bundle()
        args.putString("title", title)
        args.putString("text", text)
        args.putString("hint", "")
        args.putInt("type", InputType.TYPE_CLASS_NUMBER)
        if (sizeDialog != null) {
            sizeDialog!!.arguments = args
        }
        try {
            if (sizeDialog != null) {
                sizeDialog!!.show(fragmentTransaction, "max_file_size_dialog")
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }

    }

    /**
     * Only this method turns "log_file" on. It is called straight away when the permission is
     * already held, or after the permission is granted.
     */
    private fun enableFileLogging() {
        PrefsProvider.getPreferences(activity).edit()
                .putBoolean("log_file", true)
                .apply()
        Logger.info(TAG, "Log to File: ON")
    }

    private fun onPermissionResult(grantResults: IntArray) {
        // An empty result array is treated as refused: a toast is shown and the preference stays
        // off, and onPrepareOptionsMenu then clears the checkbox.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enableFileLogging()

        } else {
            Toaster.show(activity, getString(R.string.disabled), Toast.LENGTH_SHORT)
        }
    }

    private fun toggleLogToFile(item: MenuItem) {
        Logger.info(TAG, "Log To File")
        item.isChecked = !item.isChecked
        // When turned on without WRITE_EXTERNAL_STORAGE held, it only asks for the permission, and
        // the preference is written later in onPermissionResult; turning it off writes false at
        // once.
        if (item.isChecked) {
            val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
            val result = ContextCompat.checkSelfPermission(requireActivity(), permission)
            if (result == PackageManager.PERMISSION_GRANTED) {
                enableFileLogging()
            } else {
                requestPermissions(arrayOf(permission), 129)
            }
        } else {
            PrefsProvider.getPreferences(activity).edit()
                    .putBoolean("log_file", false)
                    .apply()
            Logger.info(TAG, "Log to File: OFF")
        }
    }

    private class RepeatLogHandler : Handler() {

        /**
         * Logs a fixed verbose text, then posts itself again 4000 ms later, so once a first
         * message is sent it repeats every 4 seconds.
         */
        override fun handleMessage(msg: Message) {
            val msg = "this is some pretty long text that I'm logging.\r\nLet's see what happens"
            Logger.verbose("LogActivity", msg)
            this.sendEmptyMessageDelayed(0, 4000)
        }
    }

    private inner class LoadLogTask : AsyncTask<Void, Void, Void>() {

        /**
         * Runs Logger.getLines off the UI thread and passes logListener only when unlocked. If the
         * task was cancelled in the meantime, the listener that was just passed is removed again.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            logLines = if (!locked) {
                Logger.getLines(logListener)
            } else {
                Logger.getLines(null)
            }
            if (isCancelled) {
                Logger.removeListener(logListener)
            }
            return null
        }

        /**
         * Runs on the UI thread and replaces the adapter's contents with the snapshot, in the
         * snapshot's order.
         */
        override fun onPostExecute(result: Void?) {
            logAdapter!!.clear()
            for (line in logLines!!) {
                logAdapter!!.add(line)
            }
            super.onPostExecute(result)
        }
    }

    private inner class LogMessageListener : Logger.LogListener {

        override fun onLogMessage(message: String) {
            // The message is handed to the UI thread, since the adapter and its list may only be
            // changed there.
            activity!!.runOnUiThread { appendLogLine(message) }
        }

        private fun appendLogLine(line: String) {
            // Inserting at position 0 keeps the newest message at the top, above the loaded
            // snapshot.
            logAdapter!!.insert(line, 0)
            logAdapter!!.notifyDataSetChanged()
        }
    }

    private inner class SizeDialogListener : TextDialog.TextListener {

        /**
         * Closes the dialog without saving; any error from dismiss is printed and then ignored.
         */
        override fun onCancelled(dialog: DialogFragment?) {
            if (dialog != null) {
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            sizeDialog = null
        }

        override fun onTextConfirmed(dialog: DialogFragment?, text: String?) {

            // Only non-empty, all-digit text is stored. toIntOrNull also rejects numbers too big
            // for an Int: "25" stores 25, while "99999999999" leaves the old size. The dialog is
            // closed in both cases.
            if (!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text)) {
                val store = PrefsProvider.getPreferences(activity)
                text!!.toIntOrNull()?.let { store.edit().putInt("log_file_max_size", it).apply() }
            }
            if (dialog != null) {
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            sizeDialog = null
        }
    }

    /**
     * The list is cast to a mutable list so that ArrayAdapter can edit it; each row reuses
     * convertView when there is one and shows up to 5 lines of text.
     */
    inner class LogAdapter internal constructor(context: Context?, data: List<String>) : ArrayAdapter<String?>(context!!, 0, data as MutableList<String?>) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            if (convertView != null) {
                view = convertView
            } else {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.row_log_text, parent, false)
            }
            val tv = view.findViewById<View>(R.id.txt) as TextView
            val line = getItem(position)
            tv.maxLines = 5
            tv.text = line
            return view
        }
    }

    companion object {
        private val TAG = LogFragment::class.java.name
    }
}
