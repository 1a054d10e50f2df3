/*
 * Shows the popup themes from the alerts provider's popup table, loaded by a CursorLoader, as rows
 * that each hold a description and a radio button marking the theme whose _id is stored under
 * "active_popup_id" in the shared preferences. Tapping a radio button or a row saves that row's id
 * as active, and tapping a row also opens PopupEditorActivity with the id. A long press adds or
 * removes the row in the adapter's checkedItems table and opens a contextual action mode whose
 * delete item removes each checked row by _id. onCreate must run first, because adapter and
 * preferences are set there and read with !! everywhere else.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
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
import android.widget.Checkable
import android.widget.CursorAdapter
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.alerts.provider.AlertUris
import app.backup.ActivityIntents
import app.backup.ActivityExtras
import app.backup.AppConstants
import app.prefs.PrefsProvider
import app.util.Toaster
import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.activity.PopupEditorActivity
import java.util.Hashtable

class PopupListFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    private var rootView: View? = null
    private var emptyView: TextView? = null

    private var adapter: PopupAdapter? = null
    private var actionMode: ActionMode? = null
    private var preferences: SharedPreferences? = null

    /**
     * Drives the contextual action mode that toggleSelection starts; it shares the actionMode
     * field and the adapter's checkedItems with that method.
     */
    private val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {

        /**
         * Deletes the checked popup themes.
         */
        private fun deleteSelected() {
            // Keys are row _id values put in by toggleSelection; the Boolean values are always
            // true, so only membership counts.
            val keys = adapter!!.checkedItems.keys
            if (keys.isEmpty()) {
                Log.i(TAG, "nothing selected to delete")
                return
            }
            for (id in keys) {
                // A failed delete is only logged, so the loop never stops early.
                val contentResolver = activity!!.contentResolver
                // The id goes in as a bound argument to "_id=?", and a count of zero or less means
                // no row matched.
                if (contentResolver.delete(AlertUris.popupTableUri, "_id=?", arrayOf(id.toString())) <= 0) {
                    Log.e(TAG, "delete failed: $id")
                }
            }
            Toaster.show(activity, getString(R.string.deleted), Toast.LENGTH_SHORT)
            // Finishing the mode calls onDestroyActionMode, which empties the selection and
            // redraws the rows.
            actionMode!!.finish()
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return if (item.itemId == R.id.menu_delete) {
                Log.i(TAG, "delete")
                deleteSelected()
                true
            } else {
                // Any other item ends the mode and is reported as not handled.
                mode.finish()
                false
            }
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.context_history, menu)
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // The field is cleared only while it still refers to this mode, so the next long press
            // starts a fresh one.
            if (actionMode === mode) {
                actionMode = null
            }
            adapter!!.checkedItems.clear()
            adapter!!.notifyDataSetChanged()
            Log.i(TAG, "destroyed")
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            adapter!!.notifyDataSetChanged()
            // Returning false tells the framework the menu did not change.
            return false
        }
    }

    inner class PopupAdapter(context: Context?) : CursorAdapter(context, null, 0) {

        /**
         * Keyed by _id rather than list position, so a selection follows the row while the list
         * scrolls or the cursor is swapped.
         */
        val checkedItems = Hashtable<Int, Boolean>()
        /**
         * A single listener serves every row; it finds the row's id through the radio button's
         * tag.
         */
        private val clickListener = RadioClickListener()

        override fun bindView(row: View, context: Context, cursor: Cursor) {
            val id = cursor.getInt(cursor.getColumnIndex("_id"))
            // The active id is read on every bind, so a preference write followed by
            // notifyDataSetChanged is enough to move the radio mark; with no saved value,
            // DEFAULT_POPUP_ID counts as active.
            val activeId = preferences!!.getInt("active_popup_id", AppConstants.DEFAULT_POPUP_ID)
            val selected = (activeId == id)
            // A row picked for deletion shows checked.
            (row as Checkable).isChecked = checkedItems.containsKey(id)
            val radio = row.findViewById(R.id.rbn) as RadioButton
            radio.isChecked = selected
            // The Int id stored here is read back by RadioClickListener.
            radio.tag = id
            radio.setOnClickListener(clickListener)
            val t1 = row.findViewById(R.id.txt) as TextView
            t1.text = cursor.getString(cursor.getColumnIndex("desc"))
        }

        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // attachToRoot is false because the ListView attaches the row itself.
            return inflater.inflate(R.layout.row_radio_text_preview_layout, parent, false)
        }

        internal inner class RadioClickListener : View.OnClickListener {

            override fun onClick(v1: View) {
                val rbn = v1 as RadioButton
                val id = rbn.tag as Int
                // apply() updates the in-memory preferences at once, so the rebind below already
                // sees the new id.
                preferences!!.edit().putInt("active_popup_id", id).apply()
                adapter!!.notifyDataSetChanged()
            }

        }
    }

    private fun closeActivity() {

        requireActivity().finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Stays true for the home and add items; every other item's result comes from the
        // superclass.
        var retVal = true

        when (item.itemId) {

            android.R.id.home -> closeActivity()

            R.id.menu_add -> {
            }

            else -> retVal = super.onOptionsItemSelected(item)
        }

        return retVal
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
    }

    override fun onCreateOptionsMenu(menu: Menu, inf: MenuInflater) {
    }

    override fun onListItemClick(
        l1: ListView, v: View, position: Int,
        id: Long
    ) {

        // Positions count the header divider added in onActivityCreated; with one header, position
        // 1 maps to cursor row 0.
        val position2 = position - l1.headerViewsCount
        val cursor = adapter!!.cursor
        cursor.moveToPosition(position2)
        // The _id is read as a string for the bundle extra and parsed back to Int for the
        // preference.
        val keyId = cursor.getString(cursor.getColumnIndex("_id"))

        val msgBundle = Bundle()
        msgBundle.putString(ActivityExtras.ROW_ID, keyId)
        preferences!!.edit().putInt("active_popup_id", keyId.toInt()).apply()
        adapter!!.notifyDataSetChanged()

        Toaster.startActivity(requireActivity(), PopupEditorActivity::class.java, msgBundle)
    }


    fun onPopupsLoaded(arg0: Loader<Cursor>, arg1: Cursor?) {

        Log.i(TAG, "onLoadFinished(): Finishing")

        // swapCursor leaves the old cursor open, because the loader owns and closes the cursors it
        // delivers.
        adapter!!.swapCursor(arg1)

        // A null or empty result hides the list and shows the "no popups" text instead.
        if (arg1 != null && arg1.count > 0) {

            listView.visibility = View.VISIBLE
            emptyView!!.visibility = View.GONE

        } else {

            listView.visibility = View.GONE
            emptyView!!.visibility = View.VISIBLE

        }
    }

    override fun onLoaderReset(arg0: Loader<Cursor>) {

        Log.i(TAG, "onLoadFinished(): reset")

        // Drops the adapter's reference before the loader closes the cursor.
        adapter!!.swapCursor(null)
    }


    override fun onCreateLoader(i: Int, bundle: Bundle?): Loader<Cursor> {

        Log.i(TAG, "onCreateLoader: Loading")

        // Every column is requested with no filter or sort order; bindView needs only _id and
        // desc.
        return CursorLoader(
            requireActivity(),
            AlertUris.popupTableUri, null, null, null,
            null
        )
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)

        val activity = this.activity as AppCompatActivity?
        val ab = activity!!.supportActionBar!!
        ab.setTitle(R.string.choose_popup)

        listView.setSelector(android.R.color.transparent)
        // Header and footer dividers are added before the adapter is set and are passed as not
        // selectable.
        listView.addHeaderView(ActivityIntents.RowViews.divider(requireActivity()), null, false)
        listView.addFooterView(ActivityIntents.RowViews.divider(requireActivity()), null, false)

        listAdapter = adapter
        emptyView = rootView!!.findViewById(android.R.id.empty)
        emptyView?.visibility = View.VISIBLE
        emptyView?.setText(R.string.no_popups)
        // The list stays hidden until onPopupsLoaded finds at least one row.
        listView.visibility = View.GONE
        // A long press picks themes for deletion (the action mode's delete item).
        listView.onItemLongClickListener = AdapterView.OnItemLongClickListener { l, _, position, _ ->
            toggleSelection(l as ListView, position)
            true
        }

        // initLoader reuses a loader that already exists under this id, so a recreated activity
        // gets the current cursor again without a new query.
        requireActivity().supportLoaderManager.initLoader(LOADER_ID, null, this)
    }


    /** Picks or unpicks the theme at the list position and opens the delete action mode. */
    private fun toggleSelection(list: ListView, position: Int) {
        // With no cursor loaded yet, or a position that falls on the header or footer, the press
        // does nothing.
        val cursor = adapter!!.cursor ?: return
        if (!cursor.moveToPosition(position - list.headerViewsCount)) return
        val id = cursor.getInt(cursor.getColumnIndex("_id"))
        // remove returns null only when the id was absent, so one call both unchecks and detects
        // that the id should be added; pressing the same row twice leaves it unchecked.
        if (adapter!!.checkedItems.remove(id) == null) {
            adapter!!.checkedItems[id] = true
        }
        adapter!!.notifyDataSetChanged()
        // The mode is started only once; later presses just update its title.
        if (actionMode == null) {
            actionMode = requireActivity().startActionMode(actionModeCallback)
        }
        val total = adapter!!.checkedItems.size
        // Shows the current count, for example 2 after long-pressing two different rows.
        actionMode!!.title = resources.getQuantityString(R.plurals.num_selected, total, total)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        setHasOptionsMenu(true)
        preferences = PrefsProvider.getPreferences(requireActivity().applicationContext)
        adapter = PopupAdapter(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        bundle: Bundle?
    ): View? {
        Log.i(TAG, "onCreateView()")

        // The root view is kept so onActivityCreated can find the android.R.id.empty view inside
        // it.
        rootView = inflater.inflate(R.layout.list, null)

        return rootView
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        onPopupsLoaded(loader, cursor)
    }

    companion object {

        private val TAG = PopupListFragment::class.java.name
        /**
         * Derived from the class hash, so the id stays the same for the life of the process.
         */
        private val LOADER_ID = PopupListFragment::class.java.hashCode()
    }

}
