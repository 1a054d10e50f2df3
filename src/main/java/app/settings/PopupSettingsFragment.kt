/*
 * Builds a list of notification settings rows and lets each row open a picker dialog that writes
 * one preference. onCreate gets the preferences and creates the FolderBinding adapter. When the
 * fragment is recreated, it also re-attaches listeners to any dialogs the fragment manager still
 * holds. onActivityCreated fills the adapter once and attaches it to the list. A row click goes
 * through showDialog, which records the open dialog in currentDialog; the matching listener stores
 * the choice, refreshes the row's preview and clears currentDialog. Choosing a background picture
 * starts a system picker, and the picked image is copied into app storage before its path is
 * stored.
 */
package app.settings

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.ListFragment
import app.adapter.FolderBinding
import app.backup.ActivityIntents.RowViews
import app.backup.NotificationUtils
import app.dialog.BackgroundDialogFragment
import app.dialog.PriorityDialog
import app.dialog.StatusCommandDialog
import app.dialog.VisibilityDialog
import app.prefs.PrefsProvider
import com.pelvofen.mailapplib.R
import commands.CommandCodes
import java.io.File

/**
 * The notification settings (ConfigureNotificationsActivity): the priority and lock screen
 * visibility of new mail notifications, the commands of their three buttons, and the background
 * picture a watch shows behind them. Each row opens its dialog; the dialog's listener writes the
 * preference that the notification code reads and updates the row's preview.
 */
class PopupSettingsFragment : ListFragment() {
    companion object {
        private val TAG = PopupSettingsFragment::class.java.name
        /**
         * The dialog tags are how restoreDialogs finds each picker in the fragment manager after
         * recreation, so showing and restoring must use the same string.
         */
        private const val priorityDialogTag = "priority_dialog"
        private const val visibilityDialogTag = "visibility_dialog"
        private const val backgroundDialogTag = "background_dialog"
        /** One status command dialog tag per notification button, status_command1..3. */
        private val statusCommandDialogTags = arrayOf("status_command1_dialog", "status_command2_dialog", "status_command3_dialog")
        /**
         * The keys, row ids, labels and defaults are indexed by the same slot as the tags above.
         * Slot 1 pairs status_command2_dialog, key status_command2, row R.id.status_command2 and
         * default 9, so all five arrays must keep three entries in the same order.
         */
        private val statusCommandKeys = arrayOf("status_command1", "status_command2", "status_command3")
        private val statusCommandRowIds = intArrayOf(R.id.status_command1, R.id.status_command2, R.id.status_command3)
        private val statusCommandLabels = intArrayOf(R.string.status_command1, R.string.status_command2, R.string.status_command3)
        /** The defaults NotificationBuilder.addCommandActions reads with: open, archive, quick reply. */
        private val statusCommandDefaults = intArrayOf(0, 9, 8)
        /**
         * This is the only request code here; onActivityResult ignores results that carry any
         * other code.
         */
        private const val pickImageRequestCode = 1
        /** "None" is the stored marker for no background image (NotificationBuilder.build2). */
        private const val noBackgroundImage = "None"
    }

    /**
     * prefs and adapter are set in onCreate and read with !! from then on, so the add*Row methods
     * must not run before it.
     */
    private var prefs: SharedPreferences? = null
    private var adapter: FolderBinding? = null
    /**
     * Guards against adding the rows a second time when the view is recreated but this fragment
     * instance, and so its adapter, survives.
     */
    private var built = false
    /**
     * Row views are kept so listeners can rewrite their preview text; each stays null until its
     * add*Row method runs, and the show* helpers return early while it is null.
     */
    private var priorityView: View? = null
    private var visibilityView: View? = null
    /**
     * One entry per notification button, filled by addStatusCommandRow and read by
     * StatusCommandListener at the same slot.
     */
    private val statusCommandViews = arrayOfNulls<View>(3)
    private var backgroundView: View? = null
    /**
     * The single picker this fragment treats as open; showDialog replaces it and every listener
     * callback sets it back to null.
     */
    private var currentDialog: DialogFragment? = null

    /**
     * Each listener writes the chosen value, updates the row preview, dismisses the dialog (the
     * dialogs never close themselves) and clears currentDialog.
     */
    private val priorityListener = object : PriorityDialog.Listener {
        override fun onOptionSelected(fragment: DialogFragment, buttonId: Int) {
            // The chosen id is stored as the priority itself and also selects the preview label,
            // so the row shows the same text addPriorityRow would build from the saved value.
            PrefsProvider.getPreferences(activity).edit().putInt("notification_priority", buttonId).apply()
            priorityView?.findViewById<TextView>(R.id.txt_preview)?.setText(NotificationUtils.PriorityNames.getPriorityLabelResource(buttonId))
            fragment.dismiss()
            currentDialog = null
        }

        override fun onCancelled(fragment: DialogFragment) {
            fragment.dismiss()
            currentDialog = null
        }
    }

    private val visibilityListener = object : VisibilityDialog.Listener {
        override fun onSelected(dialog: DialogFragment, option: Int) {
            PrefsProvider.getPreferences(activity).edit().putInt("notification_visibility", option).apply()
            // Rewrites both the preview and the hint of the row, since the hint text also depends
            // on the option.
            showVisibility(option)
            dialog.dismiss()
            currentDialog = null
        }

        override fun onCancel(dialog: DialogFragment) {
            dialog.dismiss()
            currentDialog = null
        }
    }

    private val backgroundListener = object : BackgroundDialogFragment.Listener {
        override fun onOptionSelected(fragment: DialogFragment, value: Int) {
            fragment.dismiss()
            currentDialog = null
            // 0 is the default background, 2 an image the user picks; the path is stored once the
            // picker returns it (onActivityResult).
            if (value == 2) {
                pickBackgroundImage()
            } else {
                PrefsProvider.getPreferences(activity).edit().putString("background_image", noBackgroundImage).apply()
                showBackground(noBackgroundImage)
            }
        }

        override fun onCancel(fragment: DialogFragment) {
            fragment.dismiss()
            currentDialog = null
        }
    }

    /** Writes the command of one notification button (slot 0..2 = status_command1..3). */
    inner class StatusCommandListener(private val slot: Int) : StatusCommandDialog.Listener {
        override fun onOptionSelected(fragment: DialogFragment, buttonId: Int) {
            // slot selects both the preference key and the row to refresh, so one listener class
            // serves all three buttons.
            PrefsProvider.getPreferences(activity).edit().putInt(statusCommandKeys[slot], buttonId).apply()
            statusCommandViews[slot]?.findViewById<TextView>(R.id.txt_preview)?.setText(CommandCodes.INSTANCE.getResourceId(buttonId))
            fragment.dismiss()
            currentDialog = null
        }

        override fun onCancelled(fragment: DialogFragment) {
            fragment.dismiss()
            currentDialog = null
        }
    }

    /**
     * Created once per fragment, so restoreDialogs can give a recreated dialog the same listener
     * its slot uses when opened.
     */
    private val statusCommandListeners = Array(3) { StatusCommandListener(it) }

    // Runs only once, even though onActivityCreated may run again.
    private fun buildSettingsList() {
        if (built) {
            return
        }
        built = true
        // Row order: system tray header, priority, visibility, the three commands, then a divider
        // and the watch header above the background row.
        adapter!!.addHeader(RowViews.header(requireActivity(), R.string.system_tray))
        addPriorityRow()
        addVisibilityRow()
        for (slot in 0 until 3) {
            addStatusCommandRow(slot)
        }
        adapter!!.addHeader(RowViews.divider(requireActivity()))
        adapter!!.addHeader(RowViews.header(requireActivity(), R.string.accessory_android_wear))
        addBackgroundRow()
    }

    private fun addPriorityRow() {
        // The same default as NotificationBuilder.setPriorityFromPrefs.
        val value = prefs!!.getInt("notification_priority", 0)
        priorityView = RowViews.textRow(requireActivity(), R.string.notification_priority,
            getString(NotificationUtils.PriorityNames.getPriorityLabelResource(value)), R.string.hint_notification_priority)
        // onListItemClick matches this id to open the priority dialog; the other rows get their
        // ids the same way.
        priorityView!!.id = R.id.notification_priority
        adapter!!.addView(priorityView, true)
    }

    private fun addVisibilityRow() {
        // The same default as NotificationBuilder.setVisibility: public.
        val value = prefs!!.getInt("notification_visibility", 1)
        // The preview starts empty and showVisibility fills it right after the row is added; the
        // hint passed here is the one it then writes again.
        visibilityView = RowViews.textRow(requireActivity(), R.string.lock_screen_visibility, "",
            NotificationUtils.VisibilityNames.getHintVisibilityLabelResource(value))
        visibilityView!!.id = R.id.notification_visibility
        adapter!!.addView(visibilityView, true)
        showVisibility(value)
    }

    private fun addStatusCommandRow(slot: Int) {
        // An unsaved key falls back to the slot's default, e.g. slot 2 reads 8 when
        // status_command3 was never written.
        val value = prefs!!.getInt(statusCommandKeys[slot], statusCommandDefaults[slot])
        val row = RowViews.textRow(requireActivity(), statusCommandLabels[slot],
            getString(CommandCodes.INSTANCE.getResourceId(value)), R.string.hint_status_command)
        row.id = statusCommandRowIds[slot]
        statusCommandViews[slot] = row
        adapter!!.addView(row, true)
    }

    private fun addBackgroundRow() {
        backgroundView = RowViews.textRow(requireActivity(), R.string.notification_background, "", R.string.hint_notification_background)
        backgroundView!!.id = R.id.background_image
        adapter!!.addView(backgroundView, true)
        // A missing key reads as the marker, so before any choice the row shows the default
        // background label.
        showBackground(prefs!!.getString("background_image", noBackgroundImage))
    }

    /** The label of the visibility as the preview, and what it shows on the lock screen as the hint. */
    private fun showVisibility(value: Int) {
        val row = visibilityView ?: return
        row.findViewById<TextView>(R.id.txt_preview).setText(NotificationUtils.VisibilityNames.getVisibilityLabelResource(value))
        row.findViewById<TextView>(R.id.txt_hint).setText(NotificationUtils.VisibilityNames.getHintVisibilityLabelResource(value))
    }

    private fun showBackground(path: String?) {
        val row = backgroundView ?: return
        // Null, empty and the marker all show the default label; any other string, such as a
        // copied file path, shows the picture label without checking that the file exists.
        val label = if (path.isNullOrEmpty() || path == noBackgroundImage) R.string.background_default else R.string.background_picture
        row.findViewById<TextView>(R.id.txt_preview).setText(label)
    }

    private fun pickBackgroundImage() {
        try {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.setType("image/*")
            // If no app handles the request, a toast appears and the stored background stays as it
            // was.
            startActivityForResult(intent, pickImageRequestCode)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(activity, getString(R.string.unavailable), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The notification code loads the background from a file path, so the picked image is copied
     * into the app's files and that copy's path is stored.
     */
    private fun saveBackgroundImage(uri: Uri) {
        val context = requireActivity().applicationContext
        try {
            // The copy always goes to the same name in the app's files directory, so each new pick
            // replaces the previous copy.
            val file = File(context.filesDir, "background_image")
            // A null stream is turned into an exception so it reaches the same catch as a failed
            // open or copy.
            val input = context.contentResolver.openInputStream(uri) ?: throw java.io.FileNotFoundException(uri.toString())
            input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
            // The path is stored only after the copy completes; an exception before this point
            // leaves the earlier preference unchanged.
            prefs!!.edit().putString("background_image", file.absolutePath).apply()
            showBackground(file.absolutePath)
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
            Toast.makeText(activity, getString(R.string.generic_problem), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == pickImageRequestCode && resultCode == Activity.RESULT_OK) {
            // A cancelled pick fails the result check above, and a result without a uri returns
            // here; neither changes anything.
            val uri = data?.data ?: return
            saveBackgroundImage(uri)
        }
    }

    private fun dismissCurrentDialog() {
        // Any failure from dismiss is swallowed so the caller can still open the next dialog.
        try {
            currentDialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showDialog(dialog: DialogFragment, tag: String) {
        // Closes any open picker first so at most one is tracked in currentDialog.
        dismissCurrentDialog()
        // Without an activity nothing is shown, although the previous dialog has already been
        // dismissed.
        val fm = this.activity?.supportFragmentManager ?: return
        val tx = fm.beginTransaction()
        // currentDialog is set before show, so the dialog stays tracked even when show throws and
        // the error is only logged.
        currentDialog = dialog
        try {
            // show() commits the transaction under the tag that restoreDialogs looks up.
            dialog.show(tx, tag)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    private fun openPriorityDialog() {
        showDialog(PriorityDialog.factory.create(priorityListener), priorityDialogTag)
    }

    private fun openVisibilityDialog() {
        showDialog(VisibilityDialog.factory.create(visibilityListener), visibilityDialogTag)
    }

    private fun openStatusCommandDialog(slot: Int) {
        showDialog(StatusCommandDialog.factory.create(statusCommandListeners[slot]), statusCommandDialogTags[slot])
    }

    private fun openBackgroundDialog() {
        showDialog(BackgroundDialogFragment.FACTORY.create(backgroundListener), backgroundDialogTag)
    }

    // Re-attaches the listeners of dialogs that survived a recreation; the dialogs keep their
    // listener only in a field.
    private fun restoreDialogs() {
        val fragmentManager = requireActivity().supportFragmentManager
        // Each lookup that finds a dialog overwrites currentDialog. If several survived, the last
        // one found is tracked, in the order priority, visibility, commands, background.
        var fragment: Fragment? = fragmentManager.findFragmentByTag(priorityDialogTag)
        if (fragment is PriorityDialog) {
            currentDialog = fragment
            fragment.setListener(priorityListener)
        }
        fragment = fragmentManager.findFragmentByTag(visibilityDialogTag)
        if (fragment is VisibilityDialog) {
            currentDialog = fragment
            fragment.setListener(visibilityListener)
        }
        for (slot in 0 until 3) {
            fragment = fragmentManager.findFragmentByTag(statusCommandDialogTags[slot])
            if (fragment is StatusCommandDialog) {
                currentDialog = fragment
                fragment.setListener(statusCommandListeners[slot])
            }
        }
        fragment = fragmentManager.findFragmentByTag(backgroundDialogTag)
        if (fragment is BackgroundDialogFragment) {
            currentDialog = fragment
            fragment.attachListener(backgroundListener)
        }
    }

    override fun onListItemClick(parent: ListView, v: View, position: Int, id: Long) {
        // Dispatches on the view id assigned in each add*Row method.
        when (v.id) {
            R.id.notification_priority -> openPriorityDialog()
            R.id.notification_visibility -> openVisibilityDialog()
            R.id.status_command1 -> openStatusCommandDialog(0)
            R.id.status_command2 -> openStatusCommandDialog(1)
            R.id.status_command3 -> openStatusCommandDialog(2)
            R.id.background_image -> openBackgroundDialog()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button finishes the whole activity.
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
        // A transparent selector hides the ListView's press highlight on rows.
        listView.setSelector(android.R.color.transparent)
        // On a repeat call only the adapter is set on the new ListView, holding the rows built the
        // first time.
        buildSettingsList()
        setListAdapter(adapter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // This runs before prefs and adapter exist; it needs only the listener fields, which
            // are created with the fragment.
            restoreDialogs()
        }
        prefs = PrefsProvider.getPreferences(requireActivity().applicationContext)
        adapter = FolderBinding()
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // R.layout.list supplies the ListView that ListFragment uses for listView.
        return inflater.inflate(R.layout.list, container, false)
    }
}
