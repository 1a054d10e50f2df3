/*
 * Shows stored wifi and cellular usage and the data plan settings above a list of data alert
 * triggers, and lets the user edit the limit and plan reset day, reset usage, and select and
 * delete triggers. The settings rows are built once as header views in a merged adapter, while the
 * trigger rows come from a TriggerAdapter fed by a CursorLoader over the data alert table.
 * Settings are kept in default SharedPreferences, and the fragment listens for changes to them.
 * When a key is written, whether by a text dialog, the reset dialog or UsageHandler, the fragment
 * refreshes the caption of the matching row. Long-pressing a row, or tapping one while action mode
 * runs, toggles its selection by _id, and the delete action removes each selected row through the
 * ContentResolver.
 */
package app.settings

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView.OnItemLongClickListener
import android.widget.CursorAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.preference.PreferenceManager
import app.adapter.FolderBinding
import app.alert.DataUsageMonitor
import app.alerts.provider.AlertUris
import app.backup.ActivityIntents
import app.backup.ActivityIntents.RowViews
import app.dialog.TextDialog
import app.format.FileUtils
import app.util.Toaster
import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.activity.DataEditActivity
import com.pelvofen.mailapplib.customviews.CheckedTextRow
import java.util.Hashtable

/**
 * data usage
 */
class DataUsageFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor>, OnSharedPreferenceChangeListener {

    /**
     * Kept so dismissDialogs can close the reset confirmation if the fragment is destroyed while
     * it is showing.
     */
    private var resetDialog: AlertDialog? = null
    /**
     * The text input dialog currently shown, if any; a listener clears it when it dismisses the
     * dialog, and restoreDialogListeners reassigns it after recreation.
     */
    private var dialogFragment: DialogFragment? = null
    private var preferences: SharedPreferences? = null
    /**
     * Non-null only while the contextual delete mode runs; onListItemClick checks it to choose
     * between opening an editor and toggling selection.
     */
    private var actionMode: ActionMode? = null
    /**
     * Created in onActivityCreated and must exist before the loader delivers a cursor, since
     * onLoadFinished dereferences it with !!.
     */
    private var historyAdapter: TriggerAdapter? = null
    /**
     * Row views are kept so updatePreviewFor can rewrite their preview text when the matching
     * preference changes.
     */
    private var wifiUsageView: View? = null
    private var cellularUsageView: View? = null
    private var planUseView: View? = null
    private var cellularDataLimitView: View? = null
    private var planResetsOnDayView: View? = null
    /**
     * Holds historyAdapter plus the settings rows added by buildList, and is the adapter attached
     * to the list.
     */
    private val listAdapter = FolderBinding()
    /**
     * Each listener is created once per fragment, so restoreDialogListeners can hand these same
     * objects to dialogs that the fragment manager recreates.
     */
    private val cellularLimitListener = CellularLimitListener()
    private val planDayListener = PlanDayListener()

    companion object {
        private val TAG: String = DataUsageFragment::class.java.name
        // Derived from the class object's hash code, so it is the same for every instance within
        // one process; it identifies this fragment's loader in the activity's loader manager.
        private val LOADER_ID: Int = DataUsageFragment::class.java.hashCode()
    }

    /**
     * Cursor adapter for data alert rows that also tracks which rows the user has checked, keyed
     * by the _id column; only the presence of a key is read, never its value.
     */
    inner class TriggerAdapter(context: Context?) : CursorAdapter(context, null, 0) {
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        private val checkedIds: Hashtable<Int, Int> = Hashtable()

        fun getChecked(): Hashtable<Int, Int> {
            return checkedIds
        }

        /**
         * Flips membership of id. For example, calling it twice with 7 leaves the set as it was.
         * The notify makes bindView redraw the check marks.
         */
        fun toggleChecked(id: Int) {
            if (!checkedIds.containsKey(id)) {
                checkedIds[id] = 1
            } else {
                checkedIds.remove(id)
            }
            notifyDataSetChanged()
        }

        /**
         * Builds a one-line summary from triggerLevel and displayName. triggerType 1 uses the
         * megabyte format, and every other type uses the percent format with a literal "%" passed
         * as an extra argument. The check state comes from the _id lookup, and the tag is set to
         * the cursor position so toggleSelection can read it back.
         */
        override fun bindView(row: View, context: Context, cursor: Cursor) {
            val level = cursor.getInt(cursor.getColumnIndexOrThrow("triggerLevel"))
            val accountDisplayName = cursor.getString(cursor.getColumnIndexOrThrow("displayName"))
            val triggerType = cursor.getInt(cursor.getColumnIndexOrThrow("triggerType"))
            val summary: String
            if (triggerType == 1) {
                val format = getString(R.string.format_mb_used_list)
                summary = String.format(format, level, accountDisplayName)
            } else {
                val format = getString(R.string.format_percent_plan_used_list)
                summary = String.format(format, level, "%", accountDisplayName)
            }
            val txt = row.findViewById<TextView>(R.id.txt)
            txt.text = summary
            val id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
            val isChecked = checkedIds.containsKey(id)
            val textView = row as CheckedTextRow
            textView.setChecked(isChecked)
            row.refreshDrawableState()
            row.setTag(cursor.position)
        }

        /**
         * Every row is inflated from one layout, and bindView casts it to CheckedTextRow, so the
         * layout root must be that view type.
         */
        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            return inflater.inflate(R.layout.row_text_layout, parent, false)
        }
    }

    /**list item click*/
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        // Outside action mode a tap acts on the row; once the mode is running, taps grow or shrink
        // the selection instead.
        if (actionMode == null) {
            onListItemClick(v, position)
        } else {
            toggleSelection(v, position)
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.d(TAG, "onLoaderReset")
        // Detaching the cursor when the loader resets stops the list from reading a cursor that
        // the loader is about to close.
        if (historyAdapter != null) {
            historyAdapter!!.swapCursor(null)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader")
        // Loads every column of every row in the data alert table, unfiltered and in provider
        // order; CursorLoader reloads when the provider signals a change on the returned cursor.
        return CursorLoader(requireActivity(), AlertUris.dataAlertTableUri, null, null, null, null)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        Log.i(TAG, "onCreateLoader")
        // swapCursor returns the old cursor without closing it, and the loader that owns it closes
        // it.
        historyAdapter!!.swapCursor(cursor)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home finishes the host activity, add opens DataEditActivity with no id, and refresh asks
        // the server for new data; other items fall through to the default handling.
        when (item.itemId) {
            android.R.id.home -> {
                closeActivity()
                return true
            }
            R.id.menu_add -> {
                openDataEditor()
                return true
            }
            R.id.menu_refresh -> {
                Log.i(TAG, "refresh")
                pingServer()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
    }

    override fun onResume() {
        // Any pending ping is cancelled each time the screen comes to the foreground, before
        // super.onResume runs.
        ActivityIntents.cancelPing(requireActivity().applicationContext)
        super.onResume()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The adapter is created and attached before initLoader below, because onLoadFinished can
        // run right away when the loader already holds data.
        historyAdapter = TriggerAdapter(getActivity())
        listAdapter.addAdapter(historyAdapter)
        val activity = activity as AppCompatActivity
        activity.supportActionBar!!.setTitle(R.string.cellular_data_alerts)
        // This divider is a ListView header, so it counts toward the headerViewsCount that
        // onListItemClick subtracts from the position.
        listView.addHeaderView(RowViews.divider(requireActivity()), null, false)
        // A long press starts or extends the selection whether or not action mode is running, and
        // returns true to consume the event.
        listView.onItemLongClickListener = OnItemLongClickListener { parent, view, position, id ->
            toggleSelection(view, position)
            true
        }
        buildList()
        listAdapter.let { setListAdapter(it) }
        // The handler is built with the application context and no reference to it is kept here.
        UsageHandler(requireActivity().applicationContext)
        val loaderManager = requireActivity().supportLoaderManager
        // If a loader already exists for LOADER_ID, initLoader reuses it and redelivers its last
        // cursor, for example after a configuration change.
        loaderManager.initLoader(LOADER_ID, null, this)
        // A non-null bundle means the fragment was recreated, and any text dialog left open needs
        // its listener set again.
        if (savedInstanceState != null) {
            restoreDialogListeners()
        }
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
        // The listener stays registered until onDestroy, so changes can arrive while no activity
        // is attached; those are dropped.
        if (activity == null) {
            Log.e(TAG, "activity null")
            return
        }
        // A null key, sent when the preferences are cleared, is ignored; row updates run on the UI
        // thread.
        requireActivity().runOnUiThread(Runnable {
            if (key != null) {
                updatePreviewFor(prefs, key)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering here and unregistering in onDestroy keeps the listener active for the
        // fragment's whole lifetime, not only while it is visible.
        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        preferences?.registerOnSharedPreferenceChangeListener(this)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_data, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.i(TAG, "onCreateView()")
        // Inflated without a parent, so no container supplies layout params for the root view.
        return inflater.inflate(R.layout.list, null)
    }

    override fun onDestroy() {
        // Dialogs are closed before the preference listener is removed and before super.onDestroy
        // runs.
        dismissDialogs()
        preferences!!.unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    /**
     * Handles the cellular data limit dialog; a valid number of megabytes is saved under
     * cellular_data_limit, which makes updatePreviewFor refresh the limit and plan use rows.
     */
    private inner class CellularLimitListener : TextDialog.TextListener {
        override fun onCancelled(dialog: DialogFragment?) {
            dialog?.dismiss()
            dialogFragment = null
        }

        override fun onTextConfirmed(dialog: DialogFragment?, text: String?) {
            // empty, non-digit and too long entries are refused, and the dialog stays open
            val mb: Int? = if (TextUtils.isDigitsOnly(text)) text?.toIntOrNull() else null
            // For example, "250" is saved as 250. "25x" fails isDigitsOnly, and "99999999999"
            // overflows Int, so toIntOrNull returns null.
            if (mb == null) {
                Toaster.show(activity, getString(R.string.bad_input), Toast.LENGTH_SHORT)
            } else {
                preferences!!.edit().putInt("cellular_data_limit", mb).apply()
                // Only type 2 triggers, which bindView shows as a percentage of the plan, get
                // their triggered flag cleared, because that percentage is measured against this
                // limit; megabyte triggers of type 1 are left as they are.
                resetTriggers(false)
                dialog?.dismiss()
                dialogFragment = null
            }
        }
    }

    /**
     * Handles the plan reset day dialog, accepting a day of the month from 1 to 31 and storing it
     * under plan_rests_on_day.
     */
    private inner class PlanDayListener : TextDialog.TextListener {
        override fun onCancelled(dialog: DialogFragment?) {
            dialog?.dismiss()
            dialogFragment = null
        }

        override fun onTextConfirmed(dialog: DialogFragment?, text: String?) {
            // Non-digit input is rejected with a toast, and the dialog stays open.
            if (!TextUtils.isDigitsOnly(text)) {
                Toaster.show(activity, getString(R.string.digits_only), Toast.LENGTH_SHORT)
                return
            }
            // A digit string too large for Int makes toInt throw NumberFormatException, which is
            // caught below and reported as an invalid number.
            try {
                if (!TextUtils.isDigitsOnly(text)) {
                    Toaster.show(activity, getString(R.string.data_reset_day_invalid_input), Toast.LENGTH_SHORT)
                } else {
                    var day: Int? = null
                    if (text != null) {
                        day = text.toInt()
                    }
                    if (day != null) {
                        // For example, "0" and "32" are out of range and only show a toast, while
                        // "15" is saved and the dialog closes.
                        if (day < 1 || day > 31) {
                            Toaster.show(activity, getString(R.string.data_reset_day_invalid_input), Toast.LENGTH_SHORT)
                        } else {
                            preferences!!.edit().putInt("plan_rests_on_day", day).apply()
                            dialog?.dismiss()
                            dialogFragment = null
                        }
                    }
                }
            } catch (e: Exception) {
                Toaster.show(activity, getString(R.string.invalid_number), Toast.LENGTH_SHORT)
            }
        }
    }

    /**
     * Handler bound to the looper of the thread that creates it. It writes through default
     * SharedPreferences, so the fragment's change listener refreshes the usage rows after each
     * handled message.
     */
    private class UsageHandler(context: Context?) : Handler() {
        private val preferences: SharedPreferences

        /**adds fixed amounts to the stored wifi and cellular usage*/
        override fun handleMessage(msg: Message) {
            // Only message code 32 is handled; any other message has no effect.
            if (msg.what == 32) {
                val cellularUsage = preferences.getLong("cellular_usage", 0L)
                val wifiUsage = preferences.getLong("wifi_usage", 0L)
                val editor = preferences.edit()
                editor.putLong("wifi_usage", wifiUsage + 5242880)
                editor.putLong("cellular_usage", cellularUsage + 2097152)
                editor.apply()
            }
        }

        init {
            // The context must be non-null; a null context throws NullPointerException at
            // construction.
            preferences = PreferenceManager.getDefaultSharedPreferences(context!!)
        }
    }

    /**
     * contextual action mode for deleting the selected triggers
     */
    private val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        // Delete removes the selected rows, and deleteSelectedItems then finishes the mode; any
        // other item ends the mode and reports the click as unhandled.
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            var result = false
            when (item.itemId) {
                R.id.menu_delete -> {
                    Log.i(TAG, "delete")
                    deleteSelectedItems()
                    result = true
                }
                else -> mode.finish()
            }
            return result
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.context_history, menu)
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // The identity check clears the field only if it still refers to this mode. Clearing
            // the checked set afterwards makes the rows redraw without check marks.
            if (actionMode === mode) {
                actionMode = null
            }
            historyAdapter!!.getChecked().clear()
            historyAdapter!!.notifyDataSetChanged()
            Log.i(TAG, "destroyed")
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returning false tells the framework the menu was not changed.
            listAdapter.notifyDataSetChanged()
            return false
        }
    }

    private fun closeActivity() {
        requireActivity().finish()
    }

    /**
     * Deletes each checked _id with its own provider call, then finishes action mode, which clears
     * the selection through onDestroyActionMode.
     */
    private fun deleteSelectedItems() {
        val map = historyAdapter!!.getChecked()
        val ids = map.keys
        if (ids.isEmpty()) {
            Log.i(TAG, "nothing selected to delete")
            return
        }
        var deleted = 0
        for (id in ids) {
            deleted = requireActivity().contentResolver.delete(AlertUris.dataAlertTableUri, "_id=?", arrayOf(id.toString()))
            // A failed delete is logged for that id, and the loop goes on with the remaining ids.
            if (deleted <= 0) {
                Log.e(TAG, "delete failed: $id")
            }
        }
        if (deleted > 0) {
            Toaster.show(activity, getString(R.string.deleted), Toast.LENGTH_SHORT)
        }
        // actionMode is non-null here because delete is reachable only from the action mode menu.
        actionMode!!.finish()
    }

    private fun openDataEditor() {
        // Starts the editor without an id argument.
        Toaster.startActivity(requireActivity(), DataEditActivity::class.java)
    }

    /**toggles a trigger's selection and updates the action mode title*/
    private fun toggleSelection(view: View, position: Int) {
        // only trigger rows carry their cursor position; the settings rows have no tag
        val rowNum = view.tag as? Int ?: return
        // The tag holds the trigger cursor position set in bindView; the item at that number is
        // cast to Cursor and moved there to read its _id.
        val cursor = listAdapter.getItem(rowNum) as Cursor
        // The bounds check guards the moveToPosition below, and an empty cursor returns without
        // starting a mode.
        if (rowNum < cursor.count) {
            if (cursor.count == 0) {
                return
            }
            cursor.moveToPosition(rowNum)
            val id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
            val adapter = historyAdapter as TriggerAdapter
            adapter.toggleChecked(id)
            // The first selection starts the action mode; later ones only change its title.
            if (actionMode == null) {
                actionMode = requireActivity().startActionMode(actionModeCallback)
            }
            val selected = (historyAdapter as TriggerAdapter).getChecked().keys.size
            // For example, with three ids checked the plural is chosen for quantity 3 and
            // formatted with 3. If the last check is removed, the count becomes 0 and the mode
            // stays open with that title.
            val title = resources.getQuantityString(R.plurals.num_selected, selected, selected)
            actionMode!!.setTitle(title)
        }
    }

    private fun openEditor(position: Int) {
        // position is already adjusted for ListView headers by onListItemClick; the cursor is
        // moved there, and its _id is passed as the "id" argument to DataEditActivity.
        val i = historyAdapter!!.getItem(position) as Cursor
        i.moveToPosition(position)
        val id = i.getInt(i.getColumnIndexOrThrow("_id"))
        val args = Bundle()
        args.putInt("id", id)
        Toaster.startActivity(requireActivity(), DataEditActivity::class.java, args)
    }

    /**
     * Fixes the row order: instructions footer, the three usage rows, the reset row, the limit and
     * reset-day rows, and the closing footer, with dividers between the groups. The usage rows go
     * in with addHeader, while the reset, limit and reset-day rows use addView with true.
     */
    private fun buildList() {
        listAdapter.addHeader(RowViews.divider(requireActivity()))
        listAdapter.addHeader(RowViews.footer(requireActivity(), R.string.data_instructions))
        listAdapter.addHeader(RowViews.divider(requireActivity()))
        addWifiUsageRow()
        addCellularUsageRow()
        addPlanUseRow()
        listAdapter.addHeader(RowViews.divider(requireActivity()))
        addResetDataRow()
        listAdapter.addHeader(RowViews.divider(requireActivity()))
        addCellularDataLimitRow()
        addPlanResetDayRow()
        listAdapter.addHeader(RowViews.divider(requireActivity()))
        listAdapter.addHeader(RowViews.footer(requireActivity(), R.string.data_footer))
        listAdapter.addHeader(RowViews.divider(requireActivity()))
    }

    private fun addWifiUsageRow() {
        // Shows the stored byte count formatted for display, or 0 when the key is unset.
        val usageCaption = preferences!!.getLong("wifi_usage", 0L)
        val caption = FileUtils.formatBytes(usageCaption)
        wifiUsageView = RowViews.textRow(requireActivity(), R.string.wifi_usage, caption, 0)
        wifiUsageView!!.id = R.id.wifi_usage
        listAdapter.addHeader(wifiUsageView)
    }

    private fun addCellularUsageRow() {
        val usageCaption = preferences!!.getLong("cellular_usage", 0L)
        val caption = FileUtils.formatBytes(usageCaption)
        cellularUsageView = RowViews.textRow(requireActivity(), R.string.cellular_usage, caption, 0)
        cellularUsageView!!.id = R.id.cellular_usage
        listAdapter.addHeader(cellularUsageView)
    }

    private fun addPlanUseRow() {
        // Created with an empty caption, which updatePercentPreview fills from the stored usage
        // and limit.
        planUseView = RowViews.textRow(requireActivity(), R.string.plan_use, "", 0)
        planUseView!!.id = R.id.plan_use
        listAdapter.addHeader(planUseView)
        updatePercentPreview(planUseView!!)
    }

    private fun addResetDataRow() {
        val row = RowViews.plainRow(
            requireActivity(),
            R.string.reset_data_usage,
            R.string.hint_data_alert_reset_data_usage
        )
        row.id = R.id.reset_data_usage
        listAdapter.addView(row, true)
    }

    private fun addCellularDataLimitRow() {
        // Defaults to 0 when no limit was set, which updatePercentPreview treats as no limit.
        val limit = preferences!!.getInt(
            "cellular_data_limit", 0
        )
        cellularDataLimitView = RowViews.textRow(
            requireActivity(),
            R.string.cellular_data_limit,
            String.format(getString(R.string.mb), limit),
            R.string.hint_data_alert_cellular_data_limit
        )
        cellularDataLimitView!!.id = R.id.cellular_data_limit
        listAdapter.addView(cellularDataLimitView, true)
    }

    private fun addPlanResetDayRow() {
        // Uses the same plan_rests_on_day key that PlanDayListener writes and updatePreviewFor
        // watches; an unset day shows as "0".
        val planResetDay = preferences!!.getInt(
            "plan_rests_on_day", 0
        )
        planResetsOnDayView = RowViews.textRow(
            requireActivity(),
            R.string.plan_rests_on_day,
            "" + planResetDay,
            R.string.hint_data_alert_plan_reset_day
        )
        planResetsOnDayView!!.id = R.id.plan_resets_on_day
        listAdapter.addView(planResetsOnDayView, true)
    }

    /**
     * dismiss all open dialogs
     */
    private fun dismissDialogs() {
        // Each dismiss is wrapped on its own, so a failure on one dialog still lets the other
        // close and lets onDestroy continue.
        if (dialogFragment != null) {
            try {
                dialogFragment!!.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (resetDialog != null) {
            try {
                resetDialog!!.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * handles a click on a settings or trigger row
     * @param position list position including headers
     */
    private fun onListItemClick(view: View, position: Int) {
        // Subtracting headerViewsCount turns the ListView position into an index into
        // historyAdapter for openEditor. Rows are dispatched by the view ids set in buildList, and
        // any row without one of these three ids opens the editor.
        val row = position - listView.headerViewsCount
        when (view.id) {
            R.id.reset_data_usage -> onResetDataUsageClick()
            R.id.cellular_data_limit -> showCellularLimitDialog()
            R.id.plan_resets_on_day -> showPlanResetDialog()
            else -> openEditor(row)
        }
    }

    /**
     * show a confirmation dialog for reset usage
     */
    private fun showResetConfirmDialog() {
        val dialog = AlertDialog.Builder(activity).create()
        dialog.setTitle(R.string.are_you_sure)
        dialog.setMessage(getString(R.string.dialog_data_rest_message))
        // On confirm, usage is reset in the background, every trigger has its triggered flag
        // cleared, plan_rests_on_day_time is set to 0, and any pending ping is cancelled.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes)) { d, which ->
            DataUsageMonitor.resetUsageAsync(requireActivity().applicationContext)
            Toaster.show(activity, getString(R.string.reset), Toast.LENGTH_SHORT)
            // The plan use caption is recomputed now from whatever usage is stored; later
            // preference writes refresh it again through updatePreviewFor.
            updatePercentPreview(planUseView!!)
            resetTriggers(true)
            PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit().putLong("plan_rests_on_day_time", 0).apply()
            ActivityIntents.cancelPing(requireActivity().applicationContext)
        }
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no)) { d, which -> }
        dialog.show()
        // Stored so dismissDialogs can close it if the fragment is destroyed while it is showing.
        resetDialog = dialog
    }

    /**
     * on userClick for reseting usage metrics
     */
    private fun onResetDataUsageClick() {
        showResetConfirmDialog()
    }

    private fun showCellularLimitDialog() {
        val title = getString(R.string.cellular_data_limit)
        val instructions = getString(R.string.dialog_cellular_data_limit_message)
        showInputDialog("cellularDataLimit", title, instructions, cellularLimitListener)
    }

    /**
     * Closes any open dialog first, so dialogFragment refers to a single dialog, then shows a
     * numeric TextDialog under tag. The tag must match the one restoreDialogListeners looks up.
     */
    private fun showInputDialog(tag: String, title: String, instructions: String, listener: TextDialog.TextListener) {
        dismissDialogs()
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        dialogFragment = TextDialog.FACTORY.newInstance(listener)
        val args = Bundle()
        args.putString("title", title)
        args.putString("instructions", instructions)
        args.putString("text", "")
        args.putString("hint", "")
        // The number input type only shapes the keyboard; the listeners still check the text they
        // receive.
        args.putInt("type", InputType.TYPE_CLASS_NUMBER)
        dialogFragment?.arguments = args
        dialogFragment?.show(ft, tag)
    }

    private fun showPlanResetDialog() {
        val title = getString(R.string.plan_rests_on_day)
        val instructions = getString(R.string.dialog_plan_resets_on_day_message)
        // The tag "playResetsOnDay" is the same string that restoreDialogListeners searches for.
        showInputDialog("playResetsOnDay", title, instructions, planDayListener)
    }

    /**
     * Dialogs found under the two tags get this fragment's listener objects set again and become
     * the tracked dialogFragment, so confirm and cancel keep working after recreation.
     */
    private fun restoreDialogListeners() {
        val frags = requireActivity().supportFragmentManager
        var frag = frags.findFragmentByTag("cellularDataLimit")
        if (frag != null) {
            dialogFragment = frag as DialogFragment?
            frag = dialogFragment as TextDialog?
            (frag as TextDialog?)!!.setListener(cellularLimitListener)
        }
        frag = frags.findFragmentByTag("playResetsOnDay")
        if (frag != null) {
            dialogFragment = frag as DialogFragment?
            frag = dialogFragment as TextDialog?
            (frag as TextDialog?)!!.setListener(planDayListener)
        }
    }

    private fun updatePercentPreview(view: View) {
        val cellularUsage = preferences!!.getLong("cellular_usage", 0L)
        // The limit is stored in megabytes and becomes bytes as a Long, so large limits do not
        // overflow Int. For example, a limit of 100 with cellular_usage 52428800 gives 52428800 /
        // 104857600 * 100 = 50 percent.
        val limit = preferences!!.getInt("cellular_data_limit", 0) * 1048576L
        var useBasis = 0
        // A limit of 0 leaves the caption at 0 percent and avoids dividing by zero.
        if (limit != 0L) {
            // toInt truncates, so 49.9 becomes 49, and usage above the limit gives values over
            // 100.
            useBasis = (cellularUsage.toDouble() / limit * 100).toInt()
        }
        val percentCaption = String.format(getString(R.string.x_percent), useBasis)
        val textView = view.findViewById<TextView>(R.id.txt_preview)
        textView.text = percentCaption
    }

    /**
     * clear the triggered flag of the data alerts
     * @param deleteHistory true for all alerts, false only for alerts of trigger type 2
     */
    private fun resetTriggers(deleteHistory: Boolean) {
        var rows: Int
        val res = requireActivity().contentResolver
        val values = ContentValues()
        // true clears triggered on every row, and false limits the update to rows with
        // triggerType=2; both log the number of rows the provider reports as changed.
        if (deleteHistory) {
            values.put("triggered", "0")
            rows = res.update(AlertUris.dataAlertTableUri, values, null, null)
            Log.i(TAG, "reset triggers: $rows")
        } else {
            values.put("triggered", "0")
            rows = res.update(AlertUris.dataAlertTableUri, values, "triggerType=2", null)
            Log.i(TAG, "reset triggers: $rows")
        }
    }

    private fun updatePreviewFor(prefs: SharedPreferences, key: String) {
        // Each branch refreshes only the caption tied to the changed key. Changes to
        // cellular_data_limit and cellular_usage also recompute the plan use percentage, and any
        // other key is ignored.
        when (key) {
            "cellular_data_limit" -> {
                val previewText = cellularDataLimitView!!.findViewById<TextView?>(R.id.txt_preview)
                if (previewText != null) {
                    previewText.text = String.format(getString(R.string.mb), prefs.getInt(key, 0))
                    updatePercentPreview(planUseView!!)
                }
            }
            "wifi_usage" -> if (wifiUsageView != null) {
                val tmpView = wifiUsageView!!.findViewById<TextView>(R.id.txt_preview)
                tmpView.text = (FileUtils.formatBytes(prefs.getLong(key, 0L)))
            }
            "plan_rests_on_day" -> {
                val crtView = planResetsOnDayView!!.findViewById<TextView?>(R.id.txt_preview)
                if (crtView != null) {
                    val dayNum = prefs.getInt(key, 0)
                    // The stored day is shown through the x format, with 0 when it is unset.
                    val caption = String.format(getString(R.string.x), dayNum)
                    crtView.text = caption
                }
            }
            "cellular_usage" -> if (cellularUsageView != null) {
                val tmpView = cellularUsageView!!.findViewById<TextView>(R.id.txt_preview)
                tmpView.text = (FileUtils.formatBytes(prefs.getLong(key, 0L)))
                updatePercentPreview(planUseView!!)
            }
        }
    }

    /**
     * request a data refresh from the server
     */
    private fun pingServer() {
        Log.i(TAG, "pinging server")
        // Uses the application context, so the request is not tied to this activity; onResume
        // cancels pending pings when the screen returns.
        ActivityIntents.pingServer(requireActivity().applicationContext)
        Toaster.show(activity, getString(R.string.refreshing_dots), Toast.LENGTH_SHORT)
    }
}
