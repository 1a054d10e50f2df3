/*
 * Shows the stored canned reply messages as a list and lets the user add, edit and delete them
 * through a content provider table. A CursorLoader queries the table and hands each result to
 * CannedAdapter, which strips markup from each message and flips between the list and the empty
 * text. Tapping a row, or the add menu item, opens EditorActivity; its result comes back through
 * onActivityResult and becomes an insert or an update. A long press starts an action mode whose
 * selection lives in the adapter's checked map, keyed by row id, and the delete action removes
 * those rows.
 */
package app.settings

import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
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
import app.main.BaseActivity
import app.util.Toaster
import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.activity.EditorActivity
import com.pelvofen.mailapplib.customviews.CheckedTextRow
import java.util.Hashtable
import org.jsoup.Jsoup

class CannedFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    companion object {
        private val logTag: String = CannedFragment::class.java.getName()
        /**
         * initLoader and destroyLoader must use the same id, and the class hash code stays the
         * same for the life of the process; both calls go to the activity's LoaderManager, so this
         * id is shared with whatever else that activity loads.
         */
        private val loaderId = CannedFragment::class.java.hashCode()
    }

    private var rootView: View? = null
    private var adapter: CannedAdapter? = null
    private var actionMode: ActionMode? = null
    /**
     * A non-null value means the fragment was recreated from saved state, which suppresses the
     * hint dialog in setMenuVisibility.
     */
    private var savedState: Bundle? = null

    /**
     * Create a new canned item and insert it into the database.
     *
     * @param msg The message text to be stored.
     */
    private fun insertMessage(msg: String?) {
        val values = ContentValues()
        values.put("message", msg)

        // insert returns null when the provider rejects the row; that case is only logged and
        // nothing is retried.
        val uri = requireActivity().contentResolver.insert(AlertUris.cannedTableUri, values)

        if (uri == null) {
            Log.e(logTag, "insert failed: " + values)
        }
    }

    /**
     * Edit a canned message.
     *
     * @param view The view for the canned message containing the position.
     */
    private fun editItem(view: View) {
        val tag = view.tag as Tag
        val pos = tag.position
        // pos is the cursor position saved in the Tag during bindView, not the ListView position,
        // which the header divider shifts by one.
        val cursor = adapter!!.getItem(pos) as Cursor

        cursor.moveToPosition(pos)

        val message = cursor.getString(cursor.getColumnIndex("message"))
        val id = cursor.getString(cursor.getColumnIndex("_id"))

        val intent = Intent()
        intent.setComponent(ComponentName(requireActivity(), EditorActivity::class.java))

        val bundle = Bundle()
        bundle.putString("text", message)
        bundle.putString("id", id)

        intent.putExtras(bundle)
        // Request code shared by the new-item and edit-item editor launches
        startActivityForResult(intent, 49172)
    }

    /**
     * Update the database entry with an edited canned message
     *
     * @param id The ID of the row we're updating
     * @param msg The message to replace the old value
     */
    private fun updateMessage(id: String?, msg: String?) {
        val values = ContentValues()
        values.put("message", msg)

        // Rows are matched on _id, so exactly one row should change; zero (the row is gone) or
        // several are both logged as failures.
        val count = requireActivity().contentResolver.update(
            AlertUris.cannedTableUri, values,
            "_id=?", arrayOf(id)
        )

        if (count != 1) {
            Log.e(logTag, "Update failed: " + values)
        }
    }

    override fun onCreateLoader(identifier: Int, args: Bundle?): Loader<Cursor> {
        Log.i(logTag, "onCreateLoader: Loading")

        // With a null projection, selection and sort order, the query returns every column of
        // every row in the provider's default order.
        return CursorLoader(
            requireActivity(), AlertUris.cannedTableUri,
            null, null, null, null
        )
    }

    override fun setMenuVisibility(visible: Boolean) {
        super.setMenuVisibility(visible)

        // On becoming visible, the hint is shown only on a fresh start, not after a state restore.
        if (visible) {
            Log.i(logTag, "settings fragment visible")
            val activity = activity as BaseActivity?

            if (activity!!.areHintsEnabled() && savedState == null) {
                activity.showHintDialog(getString(R.string.preset_replies), getString(R.string.preset_replies_hint))
            }
        }

        if (null != actionMode) {
            // finish() triggers onDestroyActionMode, which also clears the checked map, so any
            // selection is dropped whenever visibility changes.
            actionMode!!.finish()
        }

        actionMode = null

        Log.i(logTag, "settings fragment not visible")
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        setCursor(loader, cursor)
    }

    /**
     * Inflate the options menu of this fragment.
     *
     * @param menu The options menu to fill
     * @param inflater The object that will inflate our menu
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.fragment_canned, menu)
    }

    /**
     * Hand the loaded canned messages to the list adapter.
     *
     * @param cursor The query result set with the canned messages.
     */
    private fun setCursor(loader: Loader<*>?, cursor: Cursor) {
        Log.i(logTag, "onLoadFinished(): Finishing")

        // swapCursor does not close the old cursor; the loader owns and closes its cursors.
        adapter!!.swapCursor(cursor)
        // The list shows once there are replies; the empty text stands in for it while there are none.
        listView.visibility = if (cursor.count > 0) View.VISIBLE else View.GONE
        // rootView must already be inflated, which onCreateView guarantees before any load can
        // finish.
        rootView!!.findViewById<View>(android.R.id.empty).visibility = if (cursor.count > 0) View.GONE else View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        savedState = savedInstanceState
        // The adapter starts with no cursor and is created once per fragment instance, so the
        // checked map lives as long as the fragment.
        adapter = CannedAdapter(activity)
        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The header is added while no adapter is set; the adapter is attached afterwards. Header
        // and footers are not selectable, so taps on them reach no handler.
        listAdapter = null
        (activity as AppCompatActivity?)!!.supportActionBar!!.setTitle(R.string.preset_replies)
        listView.setSelector(android.R.color.transparent)
        listView.addHeaderView(ActivityIntents.RowViews.divider(requireActivity()), null, false)
        listAdapter = adapter
        listView.addFooterView(ActivityIntents.RowViews.divider(requireActivity()), null, false)
        listView.addFooterView(ActivityIntents.RowViews.footer(requireActivity(), R.string.canned_delete), null, false)

        // Until the first load finishes, only the empty text is shown.
        val empty = rootView!!.findViewById(android.R.id.empty) as TextView
        empty.visibility = View.VISIBLE
        empty.setText(R.string.preset_replies_empty)
        listView.visibility = View.GONE
        // Returning true consumes the long press, so no item click follows the toggle.
        listView.onItemLongClickListener = AdapterView.OnItemLongClickListener { _, view, _, _ ->
            toggleSelection(view)
            true
        }

        // initLoader reuses an existing loader with this id and redelivers its last result instead
        // of starting a new query.
        LoaderManager.getInstance(requireActivity()).initLoader(loaderId, null, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result can arrive after the fragment has detached; without an activity there is no
        // content resolver to write to.
        if (activity == null) {
            return
        }

        super.onActivityResult(requestCode, resultCode, data)

        if (data == null) {
            return
        }

        val extras = data.extras

        if (null == extras) {
            return
        }

        if (requestCode == 49172) {
            try {
                var id: String? = null
                var msg: String?

                if (extras.containsKey("id")) {
                    id = extras.getString("id")
                }

                // A missing, empty or "0" id means a new item, as sent by openNewEditor; for
                // example, a result carrying id "7" and text "Running late" updates the row with
                // _id 7.
                if (id.isNullOrEmpty() || (id == "0")) {
                    msg = extras.getString("text")
                    insertMessage(msg)
                } else {
                    msg = extras.getString("text")
                    updateMessage(id, msg)
                }
            } catch (ex: Exception) {
                // Any failure while reading the extras or writing the row is printed and
                // swallowed, so the editor result is lost.
                ex.printStackTrace()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            android.R.id.home -> {
                finishActivity()
                return true
            }

            R.id.menu_add -> {
                openNewEditor()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Deliberately empty, so the menu stays exactly as onCreateOptionsMenu inflated it.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.i(logTag, "onCreateView()")
        // ListFragment looks up its ListView and empty view in the returned hierarchy, so
        // R.layout.list must supply android.R.id.list and android.R.id.empty.
        rootView = inflater.inflate(R.layout.list, null)

        return rootView
    }

    override fun onDestroyView() {
        // Destroying the loader here calls onLoaderReset, which detaches the cursor before the
        // view goes away; the next onActivityCreated starts a fresh loader.
        LoaderManager.getInstance(requireActivity()).destroyLoader(loaderId)

        super.onDestroyView()
    }

    private fun openNewEditor() {
        val intent = Intent()
        intent.setComponent(ComponentName(requireActivity(), EditorActivity::class.java))

        val bundle = Bundle()
        intent.putExtras(bundle)
        // The bundle carries no "id", so onActivityResult treats the returned text as a new item.
        startActivityForResult(intent, 49172)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.i(logTag, "onLoadFinished(): reset")
        // The adapter drops its reference before the loader closes the cursor.
        adapter?.swapCursor(null)
    }

    override fun onListItemClick(
        listView: ListView,
        view: View,
        position: Int,
        id: Long
    ) {
        // While the action mode is open, a tap changes the selection instead of opening the
        // editor.
        if (actionMode != null) {
            toggleSelection(view)
        } else {
            editItem(view)
        }

        super.onListItemClick(listView, view, position, id)
    }

    private fun finishActivity() {
        requireActivity().finish()
    }

    /**
     * Toggle the state of this view as either being checked or not,
     * then indicate this change to the action bar.
     *
     * @param view The view to be toggled
     */
    private fun toggleSelection(view: View?) {
        val tag = view!!.tag as Tag
        val id = tag.rowId

        // The map acts as a set: only the keys (row ids) matter, and the value 1 is a placeholder.
        if (adapter!!.checked.containsKey(id)) {
            val value = adapter!!.checked.remove(id)
            Log.i(logTag, "remove value: " + value)
        } else {
            adapter!!.checked.put(id, 1)
        }

        // Rebinding every row pushes the new checked state into each CheckedTextRow.
        adapter!!.notifyDataSetChanged()

        if (actionMode == null) {
            actionMode = requireActivity().startActionMode(actionModeCallback)
        }

        val checkTotal = adapter!!.checked.keys.size
        // The title shows the count of selected rows; for example, selecting rows with _id 3 and 8
        // gives checkTotal 2.
        val title = resources.getQuantityString(
            R.plurals.num_selected,
            checkTotal, checkTotal
        )
        actionMode!!.title = title
        view.refreshDrawableState()
    }

    private val actionModeCallback = object : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val id = item.itemId
            val result: Boolean

            // Any action other than delete closes the mode and reports the click as not handled.
            if (id == R.id.menu_delete) {
                Log.i(logTag, "delete")
                deleteSelected()
                result = true
            } else {
                mode.finish()
                result = false
            }

            return result
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val inflater = mode.menuInflater
            inflater.inflate(R.menu.context_history, menu)
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // The field is cleared only when it still refers to this mode, so a newer mode stored
            // there is kept.
            if (actionMode === mode) {
                actionMode = null
            }

            adapter!!.checked.clear()
            adapter!!.notifyDataSetChanged()
            Log.i(logTag, "destroyed")
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            adapter!!.notifyDataSetChanged()
            // Returning false tells the platform the menu was not changed.
            return false
        }

        /**
         * Examine the selected items and delete them when they are found.
         */
        private fun deleteSelected() {
            // keys is a live view of the checked map, so the loop must finish before
            // actionMode.finish() clears the map.
            val ids = adapter!!.checked.keys

            if (ids.isEmpty()) {
                Log.i(logTag, "nothing selected to delete")
                return
            }

            var total = 0

            for (id in ids) {
                val count = activity!!.contentResolver.delete(
                    AlertUris.cannedTableUri,
                    "_id=?", arrayOf(id.toString())
                )

                // A count of zero means no row with that id was left to delete.
                if (count <= 0) {
                    Log.e(logTag, "delete failed: " + id)
                }

                total += count
            }

            // The toast appears when at least one row was deleted, even if others failed.
            if (total > 0) {
                Toaster.show(activity, getString(R.string.deleted), Toast.LENGTH_SHORT)
            }

            actionMode!!.finish()
        }
    }

    /**
     * This adapter connects the canned messages to Android's list view.
     */
    inner class CannedAdapter(context: Context?) : CursorAdapter(context, null, 0) {
        /**
         * Row _id to placeholder; it survives re-queries because it is keyed by id, not position.
         */
        val checked: Hashtable<Int, Int> = Hashtable<Int, Int>()

        override fun bindView(row: View, context: Context, cursor: Cursor) {
            val item = Tag()
            // Views are recycled, so the Tag is rebuilt on every bind to match the row now shown.
            item.rowId = cursor.getInt(cursor.getColumnIndex("_id"))
            item.position = cursor.getPosition()
            row.tag = item

            val view = row.findViewById(R.id.txt) as TextView
            // Stored messages may hold markup; Jsoup keeps only the text, so "<b>Hi</b> there"
            // shows as "Hi there".
            var txt = Jsoup.parse(cursor.getString(cursor.getColumnIndex("message"))).text()
            view.text = txt
            view.maxLines = 3

            val selected = checked.containsKey(item.rowId)
            (row as CheckedTextRow).setChecked(selected)

            row.refreshDrawableState()
        }

        override fun newView(context: Context, arg1: Cursor, parent: ViewGroup): View {
            val service = Context.LAYOUT_INFLATER_SERVICE
            val inflater = context.getSystemService(service) as LayoutInflater
            // The parent supplies layout params; the ListView attaches the row itself.
            return inflater.inflate(R.layout.row_text_layout, parent, false)
        }
    }

    /**
     * rowId holds the row's _id for selection and deletion; position holds its cursor position for
     * editItem.
     */
    inner class Tag {
        var rowId: Int = 0
        var position: Int = 0
    }
}
