/*
 * Lists battery alerts from a content provider, each row showing a trigger level and an account
 * name. onCreate builds the adapter, and onActivityCreated attaches it to the list and starts the
 * loader. Loaded cursors pass through onLoadFinished into updateCursor, which swaps the cursor in
 * and switches between the list and its empty text. A tap opens the editor for that row's _id. A
 * long press, or a tap while a contextual action mode is showing, toggles that row's _id in the
 * adapter's checkedItems and starts the mode, whose delete item removes every checked row through
 * the content resolver.
 */
package app.settings

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemLongClickListener
import android.widget.CursorAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.alerts.provider.AlertUris
import app.backup.ActivityIntents
import app.util.Toaster
import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.activity.BatteryActivity
import com.pelvofen.mailapplib.activity.BatteryEditActivity
import com.pelvofen.mailapplib.customviews.CheckedTextRow
import java.util.Hashtable

class BatteryAlertFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor>
{
    private var rootView: View? = null
    /**
     * Created in onCreate and dereferenced with !! by later calls; holds both the current cursor
     * and the selection set.
     */
    private var adapter: BatteryAdapter? = null
    /**
     * Non-null while the contextual selection mode is showing; onListItemClick uses this to choose
     * between opening the editor and toggling selection.
     */
    private var actionMode: ActionMode?=null
    private val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean
        {
            // deleteSelectedItems finishes the mode itself after a non-empty delete, so this
            // branch returns true without calling finish.
            if (item.itemId == R.id.menu_delete){
                Log.i(TAG, "delete")
                deleteSelectedItems()
                return true
            } else {
                // Any other item closes the mode, and onDestroyActionMode then clears the
                // selection.
                mode.finish();
                return false;
            }
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean
        {
            val inflater = mode.menuInflater
            inflater.inflate(R.menu.context_history, menu)
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode)
        {
            // Clears the field only if it still refers to this mode; the checked set is cleared
            // either way, so no row stays checked once the mode ends.
            if (actionMode === mode) {
                actionMode = null
            }
            adapter!!.checkedItems.clear()
            adapter!!.notifyDataSetChanged()
            Log.i(TAG, "destroyed")
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean
        {
            // Returns false to report the menu as unchanged; the refresh only redraws rows so
            // their check marks match the selection.
            adapter!!.notifyDataSetChanged()
            return false
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?)
    {
        super.onActivityCreated(savedInstanceState)
        val atm = activity as AppCompatActivity?
        val ab = atm!!.supportActionBar
        ab!!.setTitle(R.string.battery_alerts)

        val header = ActivityIntents.RowViews.divider(requireActivity())
        // The header counts in headerViewsCount, so a list position is one ahead of its cursor
        // row; openEditBattery and toggleSelection subtract it.
        listView.addHeaderView(header, null, false)


        listView.adapter = adapter
        val footer = ActivityIntents.RowViews.divider(requireActivity())
        listView.addFooterView(footer, null, false)
        val batteryFooter = ActivityIntents.RowViews.footer(requireActivity(), R.string.battery_footer)
        listView.addFooterView(batteryFooter, null, false)

        listView.setSelector(android.R.color.transparent)
        // A long press always toggles selection and starts the mode if none is active; returning
        // true consumes the press.
        listView.onItemLongClickListener = OnItemLongClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long -> toggleSelection(position); true }
        val mgr = requireActivity().supportLoaderManager
        // Results for this id arrive in onLoadFinished.
        mgr.initLoader(LOADER_ID, null, this)
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // The adapter starts with no cursor and exists before onActivityCreated attaches it to the
        // list.
        adapter = BatteryAdapter(activity)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater)
    {
        inflater.inflate(R.menu.fragment_battery, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // The layout must contain android.R.id.empty, which updateCursor shows or hides.
        rootView = inflater.inflate(R.layout.list, null)
        val emptyView = rootView?.findViewById<View?>(android.R.id.empty) as TextView?
        emptyView?.setText(R.string.battery_alert_empty)
        return rootView
    }

    // adapter
    inner class BatteryAdapter(context: Context?) : CursorAdapter(context, null, 0)
    {
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        /**
         * Keys are row _id values and each value is just the marker 1; keying by _id keeps a row
         * checked when a new cursor shifts positions.
         */
        val checkedItems = Hashtable<Int, Int>()

        fun toggleChecked(id: Int)
        {
            // Toggling the same id twice leaves it unchecked; the notify makes bindView reapply
            // every row's check state.
            if (!checkedItems.containsKey(id)){
                checkedItems[id] = 1
            } else {
                checkedItems.remove(id)
            }
            notifyDataSetChanged()
        }

        override fun bindView(row: View, context: Context, cursor: Cursor)
        {
            val triggerLevel = cursor.getString(cursor.getColumnIndex("triggerLevel"))
            val accountName = cursor.getString(cursor.getColumnIndex("displayName"))
            // For example, triggerLevel "20" and displayName "Work" give "20% - Work"; the %%
            // emits a literal percent sign.
            val text = String.format("%s%% - %s", triggerLevel, accountName)
            val textView = row.findViewById<TextView>(R.id.txt)
            textView.text = text
            val id = cursor.getInt(cursor.getColumnIndex("_id"))
            val checked = checkedItems.containsKey(id)
            // The cast requires the root of row_text_layout, inflated in newView, to be a
            // CheckedTextRow.
            val checkedRow = row as CheckedTextRow
            checkedRow.setChecked(checked)
            row.refreshDrawableState()
        }

        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View
        {
            return inflater.inflate(R.layout.row_text_layout, parent, false)
        }
    }

    // menu flow
    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            closeScreen()
            return true
        } else if (itemId == R.id.menu_add) {
            openAddBattery()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu)
    {
    }

    override fun onListItemClick(listView: ListView, view: View, position: Int, id: Long)
    {
        // While a selection mode is active, a tap only changes the selection.
        if (actionMode == null) {
            openEditBattery(listView, position)
        } else {
            toggleSelection(position)
        }
    }

    fun updateCursor(loader: Loader<Cursor>, cursor: Cursor?)
    {
        Log.i(TAG, "onCreateLoader")
        adapter!!.swapCursor(cursor)
        // A null cursor is swapped in but leaves the list and empty view as they were.
        if (cursor != null) {
            // A count of 0 hides the list and shows the empty text, and any rows reverse that.
            if (cursor.count != 0) {
                listView.visibility = View.VISIBLE
                val emptyView = rootView?.findViewById<View?>(android.R.id.empty)
                emptyView!!.visibility = View.GONE
            } else {
                listView.visibility = View.GONE
                val emptyView = rootView?.findViewById<View?>(android.R.id.empty)
                emptyView!!.visibility = View.VISIBLE
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>)
    {
        Log.d(TAG, "onLoaderReset")
        // Drops the adapter's reference to the cursor the loader is releasing.
        adapter?.swapCursor(null)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>
    {
        Log.i(TAG, "onCreateLoader")
        // Queries the whole battery alert table with no projection, filter or sort order.
        return CursorLoader(requireActivity(), AlertUris.batteryAlertTableUri, null, null, null, null)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?)
    {
        updateCursor(loader, cursor)
    }

    // actions
    private fun deleteSelectedItems()
    {
        // These are the checked _id values from the adapter.
        val itemsToDelete = adapter!!.checkedItems.keys
        if (itemsToDelete.isEmpty()) {
            Log.i(TAG, "nothing selected to delete")
            return
        }
        var rows = 0
        // Runs one delete per id, binding the id to _id=?; for example, id 7 binds "7".
        for (id in itemsToDelete) {
            val args = arrayOf("")
            val cntr = activity!!.contentResolver
            val uri = AlertUris.batteryAlertTableUri
            args[0] = Integer.toString(id)
            val `where` = "_id=?"
            rows = cntr.delete(uri, `where`, args)
            if (rows <= 0) {
                Log.e(TAG, "delete failed: $id")
            }
        }
        // rows holds the count from the final delete of the loop.
        if (rows > 0) {
            Toaster.show(activity, getString(R.string.deleted), Toast.LENGTH_SHORT)
        }

        // Finishing the mode runs onDestroyActionMode, which clears the selection.
        actionMode!!.finish()
    }

    private fun openAddBattery()
    {
        Toaster.startActivity(requireActivity(), BatteryEditActivity::class.java)
    }

    private fun closeScreen() {
        requireActivity().finish()
    }

    private fun openEditBattery(listView: ListView, position: Int)
    {
        // For example, with one header, list position 1 maps to cursor row 0.
        val pos = position - listView.headerViewsCount
        // CursorAdapter.getItem moves the adapter's cursor to pos and returns it, so the next move
        // lands on the same row.
        val cursor = adapter!!.getItem(pos) as Cursor?
        cursor!!.moveToPosition(pos)
        val index = cursor.getColumnIndex("_id")
        val id = cursor.getInt(index)
        val bundle = Bundle()
        bundle.putInt("id", id)
        // The editor gets the row's _id under "id"; openAddBattery opens the same activity with no
        // bundle.
        Toaster.startActivity(requireActivity(), BatteryEditActivity::class.java, bundle)
    }

    private fun toggleSelection(position: Int)
    {
        val pos = position - listView.headerViewsCount
        val cursor = adapter!!.getItem(pos) as Cursor?
        if (cursor!!.count == 0) {
            return
        }
        cursor.moveToPosition(pos)
        val index = cursor.getColumnIndex("_id")
        val id = cursor.getInt(index)
        adapter!!.toggleChecked(id)
        // The first toggle starts the mode. The title then shows the number of checked ids through
        // a plural resource, so 3 checked ids pass 3 as both the quantity and the format argument.
        if (actionMode == null) {
            actionMode = requireActivity().startActionMode(actionModeCallback)
        }
        val itemCount = adapter!!.checkedItems.keys.size
        val msg = resources.getQuantityString(R.plurals.num_selected, itemCount, itemCount)
        actionMode!!.title = msg
    }

    companion object
    {
        private val TAG = BatteryActivity::class.java.name
        private val LOADER_ID = BatteryAlertFragment::class.java.hashCode()
    }
}
