/*
 * Shows the blacklist table in a list filtered by the search text, lets the user pick rows by
 * long-press and delete them, and adds entries through a text dialog that a license limit can
 * block. A CursorLoader queries the table, and onLoadFinished swaps its cursor into
 * SelectionAdapter, which marks rows by matching their _id against checkedItems. toggleSelection
 * maps a list position to a cursor row, flips that row's id and opens the action mode on the first
 * pick. Ending the action mode clears every pick. A dialog restored after recreation needs its
 * callback set again in onCreate, or confirming it would do nothing here.
 */
package app.alerts

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.Cursor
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
import android.widget.CursorAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

import app.alerts.provider.AlertUris
import app.backup.ActivityIntents.RowViews
import app.backup.AppConstants
import app.backup.BillingManager
import app.dialog.TextDialog
import app.util.Toaster

import com.pelnozo.emailspamfilter.R
import com.pelvofen.mailapplib.customviews.CheckedTextRow
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter

import java.util.Hashtable

/**
 * The blacklist screen (BlacklistActivity): addresses and domains whose messages are always treated
 * as spam. Like WhitelistFragment does for the whitelist, it lists the blacklist table with a
 * search, adds an entry through a TextDialog and deletes the rows picked by long-press.
 */
class AlertsFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Kept from onCreateView so that onActivityCreated can find the empty view inside it.
     */
    private var rootView: View? = null
    private var emptyView: TextView? = null
    private var adapter: SelectionAdapter? = null
    private var actionMode: ActionMode? = null
    /**
     * The add dialog being shown, or null. dismissDialog and both callback paths reset it, so only
     * one dialog is tracked at a time.
     */
    private var dialogFragment: DialogFragment? = null

    /** The search text; an empty query matches every address. */
    private var query: String = ""

    private val dialogCallback = EntryDialogCallback()

    private val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.context_history, menu)
            return true
        }

        // The menu never changes, so this returns false; it only redraws the rows so their check
        // marks match checkedItems.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            adapter!!.notifyDataSetChanged()
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (item.itemId == R.id.menu_delete) {
                deleteSelected()
                return true
            }
            // Any item other than delete ends the mode without acting.
            mode.finish()
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Clears the field only if this is the mode that is ending, so a newer mode started in
            // the meantime is not lost.
            if (actionMode === mode) {
                actionMode = null
            }
            adapter!!.checkedItems.clear()
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Deletes each picked _id with its own provider call. A failed delete is logged and the rest
     * still run, and the toast shows either way.
     */
    private fun deleteSelected() {
        val selected = adapter!!.checkedItems
        if (selected.isEmpty()) {
            Log.i(TAG, "nothing selected to delete")
            return
        }
        val resolver = requireActivity().contentResolver
        for (id in selected.keys) {
            // delete returns the number of rows removed, so 0 means the row was already gone or
            // was not removed.
            if (resolver.delete(AlertUris.getBlacklistTableUri(), "_id=?", arrayOf(id.toString())) <= 0) {
                Log.e(TAG, "delete failed: $id")
            }
        }
        Toaster.show(activity, getString(R.string.deleted), Toast.LENGTH_SHORT)
        // Finishing clears checkedItems, so it runs after the loop that reads them.
        actionMode!!.finish()

        // The service reloads its settings, as after a whitelist delete.
        val intent = Intent(AppConstants.ACTION_RESTART)
        // The explicit component sends the broadcast only to MailAppServiceStarter.
        intent.component = ComponentName(requireActivity(), MailAppServiceStarter::class.java)
        requireActivity().sendBroadcast(intent)
    }

    /**
     * Feature 6 lifts the limit. Without it the blacklist holds 3 entries, or 10 for users from
     * before version 217 (the footers of SpamSettingsFragment tell which).
     */
    private fun checkLicenseLimit(): Boolean {
        // Returns true when one more entry may be added. Otherwise it opens the product dialog and
        // returns false.
        val billingManager = BillingManager(requireActivity().applicationContext)
        if (billingManager.isFeatureUnlocked(6)) {
            return true
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        // For example, with sherlock_version 217 and 3 entries, 3 < 3 fails and the purchase
        // dialog opens. With sherlock_version 0 and 9 entries, 9 < 10 passes.
        val limit = if (prefs.getInt("sherlock_version", 0) >= 217) 3 else 10
        if (entryCount < limit) {
            return true
        }
        billingManager.showProductDialog(requireActivity(), BillingManager.SKU_BLACKLIST!!)
        return false
    }

    private val entryCount: Int
        get() {
            // Counts every row of the table whatever the search text is; a null cursor counts as
            // 0.
            val cursor = requireActivity().contentResolver.query(AlertUris.getBlacklistTableUri(), arrayOf("_id"), null, null, null)
            cursor.use { return it?.count ?: 0 }
        }

    private fun onAddClicked() {
        if (!checkLicenseLimit()) {
            return
        }
        // Any earlier dialog is closed first, so a new one never opens on top of it.
        dismissDialog()
        val dialog = TextDialog.FACTORY.newInstance(dialogCallback)
        val args = Bundle()
        args.putString("title", getString(R.string.blacklist_add_title))
        args.putString("hint", "spammer@example.com")
        args.putString("footer", getString(R.string.blacklist_add_footer))
        args.putInt("type", 0)
        dialog.arguments = args
        dialogFragment = dialog
        try {
            // An error while showing is logged rather than thrown, so a tap on the menu item does
            // not end the screen.
            dialog.show(requireActivity().supportFragmentManager.beginTransaction(), DIALOG_TAG)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * A failed dismiss is only printed; the reference is dropped either way.
     */
    private fun dismissDialog() {
        try {
            dialogFragment?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        dialogFragment = null
    }

    /**
     * Both paths close the dialog and forget it. Confirming inserts through BlacklistStore, which
     * adds nothing for null or blank text.
     */
    private inner class EntryDialogCallback : TextDialog.TextListener {
        override fun onTextConfirmed(dialog: DialogFragment?, text: String?) {
            dialog?.dismiss()
            dialogFragment = null
            AlertUris.BlacklistStore.addBlacklistEntry(requireActivity().applicationContext, text)
        }

        override fun onCancelled(dialog: DialogFragment?) {
            dialog?.dismiss()
            dialogFragment = null
        }
    }

    private fun toggleSelection(position: Int) {
        // The spacer header shifts every list position by one.
        val adjustedPosition = position - listView.headerViewsCount
        val cursor = adapter!!.cursor ?: return
        if (!cursor.moveToPosition(adjustedPosition)) {
            return
        }
        adapter!!.toggleItem(cursor.getInt(cursor.getColumnIndexOrThrow("_id")))
        if (actionMode == null) {
            // The first pick opens the action mode, and later picks reuse it and only update its
            // title.
            actionMode = requireActivity().startActionMode(actionModeCallback)
        }
        val count = adapter!!.checkedItems.size
        // count is passed twice: once to choose the plural form and once as the format argument.
        actionMode?.title = resources.getQuantityString(R.plurals.num_selected, count, count)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the add dialog, but not its listener.
        val restored = requireActivity().supportFragmentManager.findFragmentByTag(DIALOG_TAG)
        if (restored is TextDialog) {
            dialogFragment = restored
            restored.setListener(dialogCallback)
        }
        // The adapter is made here rather than with the view, so checkedItems stays the same
        // object when the view is rebuilt.
        adapter = SelectionAdapter(requireActivity())
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_blacklist, container, false)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        listView.setSelector(android.R.color.transparent)
        // Headers and footers are added before setListAdapter, which older platform versions
        // require for a ListView.
        listView.addHeaderView(RowViews.divider(requireActivity()), null, false)
        listView.addFooterView(RowViews.divider(requireActivity()), null, false)
        listView.addFooterView(RowViews.footer(requireActivity(), R.string.custom_black_list_footer), null, false)
        setListAdapter(adapter)

        emptyView = rootView!!.findViewById(android.R.id.empty)
        emptyView!!.setText(R.string.no_blacklist)
        // The empty view shows until the first load reports rows.
        emptyView!!.visibility = View.VISIBLE
        listView.visibility = View.GONE
        listView.setOnItemLongClickListener { _, _, position, _ ->
            toggleSelection(position)
            true
        }
        // initLoader reuses a loader that already exists under LOADER_ID and hands back its last
        // cursor instead of building a new one.
        requireActivity().supportLoaderManager.initLoader(LOADER_ID, null, this)
    }

    /**
     * A plain tap changes picks only while the action mode is open; otherwise it does nothing.
     */
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        if (actionMode != null) {
            toggleSelection(position)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_blacklist, menu)
        val searchView = menu.findItem(R.id.action_search).actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Each change of the text restarts the loader, so onCreateLoader builds its
                // pattern from the new text.
                query = newText
                requireActivity().supportLoaderManager.restartLoader(LOADER_ID, null, this@AlertsFragment)
                return false
            }

            override fun onQueryTextSubmit(text: String): Boolean {
                // Submitting collapses the search view; returning false leaves the rest of the
                // handling to SearchView.
                if (!searchView.isIconified) {
                    searchView.isIconified = true
                }
                return false
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                requireActivity().finish()
                true
            }
            R.id.menu_add -> {
                onAddClicked()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        // The dialog is closed before the fragment goes away, so it does not outlive the screen.
        dismissDialog()
        super.onDestroy()
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // For example, query "ex" becomes "%ex%" and matches any address that contains ex, sorted
        // by address. An empty query becomes "%%", which matches every row. A % or _ typed into
        // the search acts as a wildcard.
        return CursorLoader(requireActivity(), AlertUris.getBlacklistTableUri(), null,
                "email_address LIKE ?", arrayOf("%$query%"), "email_address")
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        adapter!!.swapCursor(data)
        // A null cursor counts as empty, just like a cursor with no rows.
        val empty = data == null || data.count <= 0
        listView.visibility = if (empty) View.GONE else View.VISIBLE
        emptyView!!.visibility = if (empty) View.VISIBLE else View.GONE
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // The adapter lets go of the loader's cursor, which is no longer valid after a reset.
        adapter!!.swapCursor(null)
    }

    /**
     * Shows each address with a checked state taken from checkedItems, so picks follow rows by _id
     * and not by their place in the list.
     */
    inner class SelectionAdapter(context: Context) : CursorAdapter(context, null, 0) {
        /** The picked rows, by _id, so a pick survives a reload or a new search. */
        val checkedItems = Hashtable<Int, Int>()

        fun toggleItem(id: Int) {
            // remove returns null when the id was not picked, and only then is it added. So
            // toggling id 7 twice leaves it unpicked.
            if (checkedItems.remove(id) == null) {
                checkedItems[id] = 1
            }
            notifyDataSetChanged()
        }

        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View =
                LayoutInflater.from(context).inflate(R.layout.row_text_checked, parent, false)

        override fun bindView(view: View, context: Context, cursor: Cursor) {
            view.findViewById<TextView>(R.id.txt).text = cursor.getString(cursor.getColumnIndexOrThrow("email_address"))
            (view as CheckedTextRow).isChecked = checkedItems.containsKey(cursor.getInt(cursor.getColumnIndexOrThrow("_id")))
        }
    }

    companion object {
        private val TAG = AlertsFragment::class.java.name
        /**
         * initLoader and restartLoader both use this id, so they act on the same loader.
         */
        private val LOADER_ID = AlertsFragment::class.java.hashCode()
        /**
         * Used both to show the add dialog and to find it again in onCreate after recreation.
         */
        private const val DIALOG_TAG = "text"
    }
}
