/*
 * Shows the stored alert history as a list, newest first, and lets the user retrain, relabel,
 * open, select and delete entries. A CursorLoader queries the notification table through the
 * content resolver, hiding rows with markDeleted set unless a saved preference says otherwise, and
 * each finished load is handed to HistoryAdapter and also kept in the cursor field for click
 * handling. Row views carry the row's _id as their tag, and their icons carry the cursor position;
 * the click listeners use these to seek the cursor and read the row. Long presses start an action
 * mode whose checked set drives batch deletion. Rows with spam_status 4 or 8 are never deleted
 * here, only marked hidden.
 */
package app.alerts

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.database.Cursor
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CursorAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

import app.alerts.provider.AlertUris
import app.backup.ActivityIntents
import app.dialogs.TrainingHelpDialog
import app.main.BaseActivity
import crypto.Crypto
import app.util.Toaster
import logging.Logger

import com.pelvofen.mailapplib.customviews.HistoryRow
import com.google.android.material.snackbar.Snackbar
import com.pelnozo.emailspamfilter.R
import com.pelvofen.mailapplib.R as LibR

import java.util.Date
import java.util.Hashtable

import org.ocpsoft.prettytime.PrettyTime

/**
 * Loads history rows from the content resolver, binds them to list rows, and handles row clicks,
 * batch selection, the options menu and opening an entry on a background task.
 */
class HistoryFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set in onPrepareOptionsMenu; the delete paths read its checked state, so they rely on the
     * menu having been prepared first.
     */
    var showHiddenItem: MenuItem? = null
        private set

    private var adapter: HistoryAdapter? = null
    /**
     * The last cursor delivered by the loader. The item click handlers scan and read it directly,
     * so its position moves as rows are checked.
     */
    private var cursor: Cursor? = null
    private val iconClickListener = IconClickListener()
    private val changeClickListener = ChangeClickListener()
    private var prefs: SharedPreferences? = null
    /**
     * True between the action mode's creation and destruction. While it is true, a plain tap
     * toggles a row's selection instead of opening it.
     */
    private var selectionMode = false
    private var actionMode: ActionMode? = null
    private var actionBar: ActionBar? = null
    private var titleNeedsSet = false
    private var savedState: Bundle? = null
    private var emptyView: TextView? = null
    private var rootView: View? = null
    private var deleteAllDialog: AlertDialog? = null
    /**
     * Non-null while an OpenItemTask is running; item clicks are ignored until the task clears it.
     */
    private var openTask: AsyncTask<*, *, *>? = null
    var optionsMenu: Menu? = null
        private set
    /**
     * Selection action mode for batch deletion. Destroying the mode clears the checked ids and
     * rebinds the rows, so every exit path, including a finished delete, drops the selection.
     */
    private val actionModeCallback = object : ActionMode.Callback {
        // Returns false because the menu is not changed here; the rebind only refreshes each row's
        // checked state.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            Log.d(TAG, "onCreateActionMode()")
            adapter!!.notifyDataSetChanged()
            return false
        }

        // Clears the reference only if it is this mode, so a newer mode started meanwhile is left
        // alone.
        override fun onDestroyActionMode(mode: ActionMode) {
            Log.d(TAG, "onDestroyActionMode()")

            if (actionMode == mode) {
                actionMode = null
            }

            selectionMode = false
            adapter!!.checked.clear()
            adapter!!.notifyDataSetChanged()
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            Log.d(TAG, "onCreateActionMode()")
            mode.menuInflater.inflate(LibR.menu.context_history, menu)
            selectionMode = true
            return true
        }

        // The delete item consumes the event. Any other item finishes the mode and reports the
        // event as unhandled.
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            Log.d(TAG, "onCreateActionMode(): " + item.itemId)
            if (item.itemId == LibR.id.menu_delete) {
                Log.i(TAG, "delete")
                deleteSelected()
                return true
            } else {
                mode.finish()
            }
            return false
        }

        // For each checked _id, deletes the row unless its spam_status is 4 or 8. A row that
        // deletes nothing is instead updated with markDeleted=1, so it drops out of the default
        // query. Example: with three selected rows, two with status 1 and one with status 4, two
        // are deleted and one is hidden, and the long toast is shown.
        private fun deleteSelected() {
            val selection = adapter!!.checked.keys
            var hidden = 0
            var rows = 0
            if (!selection.isEmpty()) {
                for (id in selection) {
                    val uri = AlertUris.getNotificationTableUri()
                    val count = requireActivity()
                            .contentResolver
                            .delete(uri, "_id=? AND spam_status != 4 AND spam_status != 8",
                                    arrayOf(id.toString()))
                    if (count <= 0) {
                        // failed to delete therefore hide
                        Log.e(TAG, "delete failed: " + id)
                        val values = ContentValues()
                        values.put("markDeleted", 1)
                        hidden += requireActivity()
                                .contentResolver
                                .update(AlertUris.getNotificationTableUri(), values,
                                        "_id=?",
                                        arrayOf(id.toString()))
                    }
                    rows += count
                }

                // The toast is chosen by which counters moved. If nothing was deleted or hidden,
                // no toast is shown but the mode still finishes.
                if (rows > 0 && hidden > 0) {
                    Toaster.show(activity,
                            "Training data hidden: Emails deleted", Toast.LENGTH_LONG)
                } else if (rows > 0) {
                    Toaster.show(activity, "Emails deleted", Toast.LENGTH_SHORT)
                } else if (hidden > 0) {
                    Toaster.show(activity, "Training data hidden", Toast.LENGTH_SHORT)
                }

                // If hidden rows are on display, firing the show-hidden item goes through
                // onOptionsItemSelected and toggleShowHidden, which switches the filter off and
                // reloads, so the just-hidden rows vanish.
                if (hidden > 0) {
                    if (showHiddenItem!!.isChecked) {
                        optionsMenu!!.performIdentifierAction(R.id.menu_show_hidden, 0)
                    }
                }
            } else {
                Log.i(TAG, "nothing selected to delete")
                return
            }

            actionMode!!.finish()
        }
    }

    /**
     * Binds cursor rows to history row views. It also holds the set of selected row ids, which it
     * reads back on every bind so reused views show the right checked state.
     */
    inner class HistoryAdapter(context: Context?) : CursorAdapter(context, null, 0) {
        private val prettyTime: PrettyTime

        /**
         * Keyed by row _id and used as a set; the stored value 1 is never read.
         */
        private val checkedItems = Hashtable<Int, Int>()
        val checked: Hashtable<Int, Int>
            get() = checkedItems

        init {
            prettyTime = PrettyTime()
        }

        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {

            val inflater = context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(LibR.layout.row_history_layout, parent, false)

            return view
        }

        /**
         * Reads the current cursor row's status, sender, encrypted subject, reason, date and
         * confidence into the row's child views.
         */
        override fun bindView(view: View, context: Context, cursor: Cursor) {
            val icon = view.findViewById<View>(R.id.img_icon) as ImageView

            val mode = cursor.getInt(cursor.getColumnIndexOrThrow("spam_status"))

            icon.setImageResource(AlertUris.Notifications.SpamStatusIcons.getIconForType(mode))
            // The cursor position, not the id, is stored on the icons; their listeners pass it to
            // getItem, which moves the shared cursor to that row before reading it.
            icon.tag = cursor.position
            icon.setOnClickListener(iconClickListener)

            val change = view.findViewById<View>(R.id.img_change) as ImageView
            change.tag = cursor.position
            change.setOnClickListener(changeClickListener)

            // Stored as the row view's tag. toggleItemSelection and the item click handler read it
            // back as the row identity.
            val _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
            view.tag = _id

            var summary: Any
            summary = cursor.getString(cursor
                    .getColumnIndexOrThrow("senderName"))
            (view.findViewById<View>(R.id.txt_sender) as TextView).text = summary

            // The subject is cleared first, so a row whose data4 cannot be decrypted shows an
            // empty subject instead of a recycled one.
            summary = view.findViewById<View>(R.id.txt_subject) as TextView
            (summary as TextView).text = ""
            try {
                val data = cursor.getString(cursor
                        .getColumnIndexOrThrow("data4"))
                summary.text = Crypto.decrypt(context.applicationContext,
                        "alrt_lg_snd_40_drellf_gl_4a1_5b2_90a_", data)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            summary = view.findViewById<View>(R.id.txt_reason) as TextView
            val reason = cursor.getInt(cursor.getColumnIndexOrThrow("spam_reason"))
            summary.text = getString(AlertUris.SpamStore.SpamReasonLabels.getSpamReasonLabel(reason))


            // PrettyTime renders the epoch-millisecond date as relative text, such as a phrase for
            // two hours ago.
            summary = view.findViewById<View>(R.id.txt_date) as TextView
            val dateTime = cursor.getLong(cursor.getColumnIndexOrThrow("date"))
            val date = Date(dateTime)
            val then = prettyTime.format(date)
            summary.text = then

            summary = view.findViewById<View>(R.id.txt_spam_confidence) as TextView
            // Confidence is hidden for statuses 4 and 8. Otherwise the 0–1 value is scaled and
            // rounded; for example, 0.873 becomes 87.3 and then 87, which is passed to the percent
            // format string.
            if (mode != 4 && mode != 8) {
                val confidence = Math.round(
                        cursor.getDouble(cursor.getColumnIndexOrThrow("spam_confidence"))
                                * 100.0).toInt()
                val confString = getString(R.string.percent)
                summary.visibility = View.VISIBLE
                summary.text = String.format(confString, confidence)
            } else {
                summary.visibility = View.GONE
            }

            val checked = checkedItems.containsKey(_id)

            val row = view as HistoryRow
            row.isChecked = checked
        }
    }

    /**
     * Tapping the status icon flips the row between its untrained and trained forms through
     * addTrainingData.
     */
    private inner class IconClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            val viewIndex = view.tag as Int
            // getItem positions the adapter's cursor at the row index stored in the tag, so the
            // reads below come from the tapped row.
            val cursor = adapter!!.getItem(viewIndex) as Cursor

            val id = cursor.getString(cursor
                    .getColumnIndexOrThrow("_id"))
            val status = cursor.getInt(cursor
                    .getColumnIndexOrThrow("spam_status"))
            addTrainingData(id, status)

            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Tapping the change icon swaps the row's label through updateSpamStatus after the mapping
     * below.
     */
    private inner class ChangeClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            val viewIndex = view.tag as Int
            val cursor = adapter!!.getItem(viewIndex) as Cursor
            // The count is that of the whole cursor, so this guard only catches an empty result
            // set.
            val rowCount = cursor.count
            if (rowCount == 0) {
                Logger.info(TAG, "error no history")
                return
            }

            val id = cursor.getString(cursor
                    .getColumnIndexOrThrow("_id"))
            var status = cursor.getInt(cursor
                    .getColumnIndexOrThrow("spam_status"))
            // untrained statuses are first mapped to their trained form
            if (status == 1) {
                status = 4
            } else if (status == 2) {
                status = 8
            }
            // Combined with updateSpamStatus, the outcomes are: status 1 becomes 4 and then 8; 2
            // becomes 8 and then 4; 4 becomes 8; 8 becomes 4. Every change therefore ends in one
            // of the trained statuses.
            updateSpamStatus(id, status)


            Toaster.show(activity, "Adding to training data", Toast.LENGTH_SHORT)

            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Asks for confirmation before clearing the history. On yes, rows outside statuses 4 and 8 are
     * deleted, and those with 4 or 8 that are still visible are marked hidden.
     */
    private fun showDeleteAllDialog() {
        val dialog = AlertDialog.Builder(activity).create()
        deleteAllDialog = dialog
        dialog.setTitle(R.string.delete_all_history)
        dialog.setMessage(getString(R.string.dialog_data_rest_message))
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(android.R.string.yes),
                DialogInterface.OnClickListener { di, _ ->
                    val cr = requireActivity()
                            .applicationContext.contentResolver
                    // Runs on the main thread inside the click callback, so both writes finish
                    // before the dialog is dismissed.
                    val deleted = cr.delete(AlertUris.getNotificationTableUri(),
                            "spam_status!=4 AND spam_status!=8", null)

                    val values = ContentValues()
                    values.put("markDeleted", 1)
                    val hidden = cr.update(AlertUris.getNotificationTableUri(), values,
                            "(spam_status=4 OR spam_status=8) AND markDeleted=0", null)

                    if (deleted == 0 && hidden == 0) {
                        Log.w(TAG, "delete and hide failed: list empty?")
                    } else {
                        // As in deleteSelected, an active show-hidden filter is switched off so
                        // the newly hidden rows leave the list.
                        if (showHiddenItem!!.isChecked) {
                            optionsMenu!!.performIdentifierAction(R.id.menu_show_hidden, 0)
                        }
                    }
                    try {
                        di.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    deleteAllDialog = null
                })
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(android.R.string.no),
                DialogInterface.OnClickListener { di, _ ->
                    try {
                        di.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    deleteAllDialog = null
                })
        dialog.show()
    }

    /**
     * Failures while showing the dialog, such as a state-loss exception, are logged rather than
     * thrown.
     */
    private fun showTrainingDialog() {
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        val dialog = TrainingHelpDialog.newInstance()
        try {
            dialog.show(transaction, "training-dialog")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Toggles a row between untrained and trained status and shows a toast only when moving into
     * the trained form. The mapping is 1 to 4, 2 to 8 and 4 to 1; any other value, including 8,
     * becomes 2. The return value is always true.
     */
    private fun addTrainingData(id: String, status: Int): Boolean {
        val newMode: Int
        when (status) {
            1 -> {
                newMode = 4
                Toaster.show(activity, "Adding to training data", Toast.LENGTH_SHORT)
            }
            2 -> {
                newMode = 8
                Toaster.show(activity, "Adding to training data", Toast.LENGTH_SHORT)
            }
            4 ->
                newMode = 1
            else ->
                newMode = 2
        }
        val c = requireActivity().applicationContext
        AlertUris.SpamStore.updateSpamStatus(c, id, newMode)

        return true
    }

    /**
     * Swaps the label within the same form: 1 and 2 swap, as do 4 and 8. Any other status falls
     * back to 2.
     */
    private fun updateSpamStatus(id: String, status: Int): Boolean {
        val newMode: Int
        when (status) {
            1 -> newMode = 2
            2 -> newMode = 1
            4 -> newMode = 8
            8 -> newMode = 4
            else -> newMode = 2
        }

        val c = requireActivity().applicationContext
        AlertUris.SpamStore.updateSpamStatus(c, id, newMode)

        return true
    }

    private fun closeHistory() {
        requireActivity().finish()
    }

    /**
     * The dialog opens only when at least one row has markDeleted=0; otherwise the menu action
     * does nothing.
     */
    private fun clearHistory() {
        if (countVisibleRows() > 0) {
            showDeleteAllDialog()
        }
    }

    private fun showHelp() {
        showTrainingDialog()
    }

    /**
     * Flips the show-hidden preference and reloads the list with the new filter.
     */
    private fun toggleShowHidden(item: MenuItem) {
        val enabled = !item.isChecked
        item.isChecked = enabled
        // commit writes synchronously, so the preference is already saved when onCreateLoader
        // reads it during the restart below.
        prefs!!.edit().putBoolean("show_hidden_history", enabled).commit()

        val manager = requireActivity().supportLoaderManager
        manager.restartLoader(LOADER_ID, null, this)

        val coordinator = requireActivity().findViewById<View>(R.id.coordinator_layout) as CoordinatorLayout

        if (enabled) {
            Snackbar.make(coordinator, "Showing removed training emails", Snackbar.LENGTH_LONG)
                    .show()
        } else {
            Snackbar.make(coordinator, "Hiding removed training emails", Snackbar.LENGTH_LONG)
                    .show()
        }

        updateShowHiddenIcon(item, enabled)
    }

    /**
     * Counts rows with markDeleted=0 in a fresh query, closing the cursor in every case. A null
     * cursor counts as 0.
     */
    private fun countVisibleRows(): Int {
        var cursor: Cursor? = null
        try {
            val cr = requireActivity().contentResolver
            cursor = cr.query(AlertUris.getNotificationTableUri(), null,
                    "markDeleted=0", null, null)
            return cursor?.count ?: 0
        } finally {
            cursor?.close()
        }
    }

    /**
     * Adds or removes the row's _id from the adapter's checked set and starts the action mode on
     * the first selection. The mode title then shows the current count, including zero after the
     * last row is unchecked.
     */
    private fun toggleItemSelection(view: View) {
        val id = view.tag as Int
        if (adapter!!.checked.containsKey(id)) {
            val oldValue = adapter!!.checked.remove(id)
            Log.i(TAG, "remove value: " + oldValue)
        } else {
            adapter!!.checked.put(id, 1)
        }

        adapter!!.notifyDataSetChanged()
        if (actionMode == null) {
            actionMode = requireActivity()
                    .startActionMode(actionModeCallback)
        }
        val titleFormat = getString(R.string.num_selected)
        val title = String.format(titleFormat, adapter!!.checked.keys.size)
        actionMode!!.setTitle(title)

        view.refreshDrawableState()
    }

    /**
     * The icon shows the action the next tap takes: the no-view icon while hidden rows are shown,
     * and the view icon otherwise.
     */
    private fun updateShowHiddenIcon(item: MenuItem, show: Boolean) {
        if (show) {
            item.setIcon(LibR.drawable.ic_menu_no_view)
        } else {
            item.setIcon(LibR.drawable.ic_menu_view)
        }
    }

    /**
     * Home closes the hosting activity, and clear opens the delete-all dialog; both consume the
     * event. Show-hidden and help run their actions and then still return the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            closeHistory()
            return true
        }

        if (id == R.id.menu_clear) {
            clearHistory()
            return true
        }

        if (id == R.id.menu_show_hidden) {
            toggleShowHidden(item)
        } else if (id == R.id.menu_help_history) {
            showHelp()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Syncs the show-hidden item's check mark and icon from the preference on each menu
     * preparation, and keeps the item and menu for the delete paths.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val showHidden = menu.findItem(R.id.menu_show_hidden)

        val enabled = prefs!!.getBoolean("show_hidden_history", false)
        showHidden.isChecked = enabled

        updateShowHiddenIcon(showHidden, enabled)

        showHiddenItem = showHidden
        optionsMenu = menu
    }

    /**
     * On becoming visible, a hint dialog appears when the activity has hints enabled and the
     * fragment was not restored from saved state. On becoming hidden, any open selection mode is
     * finished.
     */
    override fun setMenuVisibility(visible: Boolean) {
        super.setMenuVisibility(visible)
        if (visible) {
            Log.i(TAG, "settings fragment visible")
            val activity = activity as BaseActivity?
            if (activity != null && activity.areHintsEnabled()) {
                if (savedState == null) {
                    activity.showHintDialog(getString(R.string.history), getString(LibR.string.history_hint))
                }
            }
        } else if (!visible) {
            if (actionMode != null) {
                actionMode!!.finish()
                actionMode = null
            }
            Log.i(TAG, "settings fragment not visible")
        }
    }

    /**
     * Detaches the adapter from the cursor, which the loader is about to release.
     */
    override fun onLoaderReset(arg0: Loader<Cursor>) {
        Log.d(TAG, "onLoaderReset(): emptying adapter")
        if (null != adapter) {
            adapter!!.swapCursor(null)
        }
    }

    /**
     * Selection and order are built here, so a restart after toggleShowHidden picks up the new
     * preference. The query is sorted by date, newest first.
     */
    override fun onCreateLoader(i: Int, bundle: Bundle?): Loader<Cursor> {
        var selection = ""
        val showHiddenHistory = prefs!!.getBoolean("show_hidden_history", false)
        // When hidden rows are to be shown, the markDeleted filter is left off.
        if (!showHiddenHistory) {
            selection = "markDeleted=0"
        }
        Log.i(TAG, "onCreateLoader: Loading")
        return CursorLoader(requireActivity(),
                AlertUris.getNotificationTableUri(), null, selection, null,
                "date DESC")
    }

    /**
     * Wires up the list once the host activity exists. The list has one leading divider and footer
     * rows with help text, none of them selectable. The empty view starts visible and the list
     * hidden until the first load says otherwise.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The header is added while no adapter is attached, which older ListView versions require.
        setListAdapter(null)
        val appCompatActivity = activity as AppCompatActivity?
        actionBar = appCompatActivity!!.supportActionBar
        // Applies a title that onCreateOptionsMenu could not set because the action bar was not
        // yet known.
        if (titleNeedsSet) {
            actionBar!!.setTitle(R.string.history)
            titleNeedsSet = false
        }

        listView.setSelector(android.R.color.transparent)

        val list = listView

        list.addHeaderView(ActivityIntents.RowViews.divider(requireActivity()), null, false)
        setListAdapter(adapter)
        list.addFooterView(ActivityIntents.RowViews.divider(requireActivity()), null, false)
        list.addFooterView(ActivityIntents.RowViews.footer(requireActivity(), LibR.string.history_delete), null, false)
        list.addFooterView(ActivityIntents.RowViews.divider(requireActivity()), null, false)
        list.addFooterView(ActivityIntents.RowViews.footer(requireActivity(), R.string.history_explanation), null, false)
        list.addFooterView(ActivityIntents.RowViews.divider(requireActivity()), null, false)


        emptyView = rootView!!.findViewById<View>(android.R.id.empty) as TextView
        emptyView!!.visibility = View.VISIBLE
        emptyView!!.setText(R.string.no_history)
        list.visibility = View.GONE

        // Returning true consumes the long press so the item click handler does not also run.
        list.onItemLongClickListener = AdapterView.OnItemLongClickListener { adapterView, view, i, l ->
            toggleItemSelection(view)
            true
        }

        list.onItemClickListener = object : AdapterView.OnItemClickListener {


            // Reads _id from the cursor's current position, which isRowPresent has just left on
            // the matching row.
            private fun openCursorRow() {
                val id = cursor!!.getInt(cursor!!
                        .getColumnIndexOrThrow("_id"))

                if (id > -1) {
                    openHistoryItem(id)
                } else {
                    Toaster.show(activity, getString(LibR.string.no_history_detail), Toast.LENGTH_SHORT)
                }
            }

            private fun openHistoryItem(id: Int) {
                if (id > -1) {
                    openTask = OpenItemTask(id).execute()
                }
            }

            // Scans the whole cursor from before the first row. On a match the cursor is left on
            // that row; otherwise it is left past the end.
            private fun isRowPresent(id: Int): Boolean {
                cursor!!.moveToPosition(-1)
                while (cursor!!.moveToNext()) {
                    if (id == cursor!!.getInt(cursor!!
                                    .getColumnIndexOrThrow("_id"))) {
                        return true
                    }
                }

                return false
            }

            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {

                // Ignores taps while an earlier open is still loading.
                if (openTask != null) {
                    return
                }

                if (cursor == null || cursor!!.count == 0) {
                    Logger.info(TAG, "Cannot open history item cursor is empty")
                    return
                }

                // In selection mode, a tap behaves like a long press and toggles the row.
                if (selectionMode) {
                    toggleItemSelection(view)

                } else {

                    val tag = view.tag as Int

                    // The tag is the bound row's _id. A row that a newer load no longer contains
                    // is not opened.
                    if (!isRowPresent(tag)) {
                        Logger.info(TAG, "Cannot open item removed from history")
                        return
                    }

                    openCursorRow()

                }
            }
        }

        // initLoader reuses an existing loader with this id or creates one through onCreateLoader;
        // results arrive in onLoadFinished.
        val manager = requireActivity().supportLoaderManager
        manager.initLoader(LOADER_ID, null, this)

        // Added straight to the screen (not through a pager), the fragment gets no call when it
        // becomes visible: hand on its visibility here so the hint shows.
        setMenuVisibility(isMenuVisible)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Kept only so setMenuVisibility can tell a fresh creation from a restore.
        savedState = savedInstanceState
        adapter = HistoryAdapter(activity)

        setHasOptionsMenu(true)

        prefs = PreferenceManager.getDefaultSharedPreferences(activity)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_history, menu)

        // The action bar is captured in onActivityCreated. Until then, the title is deferred
        // through titleNeedsSet.
        if (actionBar != null) {
            actionBar!!.setTitle(R.string.history)
        } else {
            titleNeedsSet = true
        }
    }

    /**
     * Inflated with no parent; onActivityCreated later finds the empty text view in this root.
     */
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        Log.d(TAG, "onCreateView()")
        rootView = inflater.inflate(R.layout.list, null)
        return rootView
    }

    override fun onLoadFinished(arg0: Loader<Cursor>, data: Cursor?) {
        swapCursorAndRefresh(arg0, data)
    }

    /**
     * Swaps the adapter's cursor, keeps it for the click handlers, and shows either the list or
     * the empty text depending on whether any rows came back.
     */
    fun swapCursorAndRefresh(arg0: Loader<Cursor>, data: Cursor?) {
        Log.i(TAG, "onLoadFinished(): refreshing adapter")

        adapter!!.swapCursor(data)
        cursor = data

        // The listView getter throws IllegalStateException when no content view exists yet; in
        // that case only a warning is logged.
        try {
            if (data != null && data.count > 0) {
                listView.visibility = View.VISIBLE
                emptyView!!.visibility = View.GONE
            } else {
                listView.visibility = View.GONE
                emptyView!!.visibility = View.VISIBLE
            }
        } catch (e: IllegalStateException) {
            Log.w(TAG, "content not yet created: ")
        }

    }

    /**
     * Destroying the loader before the view goes away stops further deliveries to the adapter and
     * list.
     */
    override fun onDestroyView() {
        val manager = requireActivity().supportLoaderManager
        manager.destroyLoader(LOADER_ID)
        super.onDestroyView()
    }

    /**
     * Looks up one history row by id off the main thread, then opens the matching viewer for that
     * row's type.
     */
    private inner class OpenItemTask constructor(private val historyId: Int) : AsyncTask<Void, Void, Void>() {
        private var cursor: Cursor? = null

        // execute this in a separate thread
        override fun doInBackground(vararg params: Void): Void? {
            try {
                val cr = requireActivity().contentResolver
                cursor = cr.query(
                        AlertUris.getNotificationTableUri(),
                        null,
                        "_id=?",
                        arrayOf(historyId.toString()), null)


            } catch (e: Exception) {
                Logger.error(TAG, "Could not decode contact photo: " + e.message)
            }

            return null
        }

        // execute this on the main thread
        override fun onPostExecute(result: Void?) {
            showItem(result)
        }

        /**
         * Skips the viewer when the activity is finishing. Otherwise, type 0 opens the email
         * viewer and type 1 the SMS viewer; any other type, or no matching row, leads to a toast
         * or to nothing.
         */
        private fun showItem(result: Void?) {
            if (requireActivity().isFinishing) {
                return
            }

            try {
                if (cursor!!.count > 0) {
                    cursor!!.moveToFirst()

                    val type = cursor!!.getInt(cursor!!
                            .getColumnIndexOrThrow("type"))

                    when (type) {
                        0 -> {
                            ActivityIntents.openEmailViewer(requireActivity(), historyId, true)
                            Logger.info(TAG, "Opening Email Viewer from history")
                        }
                        1 -> {
                            Logger.info(TAG, "Opening SMS viewer from history")
                            ActivityIntents.openSmsViewer(requireActivity(), historyId)
                        }
                        else -> Toaster.show(activity, getString(LibR.string.no_history_detail), Toast.LENGTH_SHORT)
                    }
                }
            } finally {
                // Clearing openTask lets the next item click start a new open.
                openTask = null
                cursor!!.close()
            }
        }


    }



    companion object {


        private val TAG = HistoryFragment::class.java.name

        /**
         * Built from the class's hash code, so the restart and destroy calls in this fragment all
         * target the same loader.
         */
        private val LOADER_ID = HistoryFragment::class.java.hashCode()
    }



}
