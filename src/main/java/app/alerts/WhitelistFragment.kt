/*
 * Lists whitelisted email addresses from a content provider, filters them by search text, and lets
 * the user select rows and delete them or add a new address. onCreate builds the SelectionAdapter.
 * onActivityCreated adds a header and footers to the list, wires the floating button, and starts a
 * CursorLoader. onLoadFinished swaps in each cursor and switches between the list and the empty
 * view. Long presses start an action mode, and the selection is kept as row _ids in the adapter's
 * checkedItems until the mode ends. Adding goes through a TextDialog and is gated by
 * checkLicenseLimit; deleting ends with a restart broadcast to MailAppServiceStarter.
 */
package app.alerts

import android.Manifest
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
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

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

import app.util.Toaster

import app.backup.AppConstants
import app.backup.BillingManager
import app.backup.ActivityIntents.RowViews
import app.alerts.provider.AlertUris
import app.dialog.TextDialog

import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.customviews.CheckedTextRow
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter
import com.pelnozo.emailspamfilter.activity.WhitelistActivity

import java.util.Hashtable
import java.util.Objects

class WhitelistFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    private var rootView: View? = null
    private var emptyView: TextView? = null
    /**
     * Set in onCreate. Later callbacks dereference it with !!, so they rely on onCreate having run
     * first.
     */
    private var adapter: SelectionAdapter? = null
    private var dialog: AlertDialog? = null
    /**
     * Non-null only while selection mode is active. onListItemClick checks it to decide whether a
     * plain tap toggles a row.
     */
    private var actionMode: ActionMode? = null
    /**
     * Holds the TextDialog that is showing. The dialog callbacks clear it on confirm or cancel.
     */
    private var dialogFragment: DialogFragment? = null
    private val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.getMenuInflater().inflate(R.menu.context_history, menu)
            return true
        }

        // Rebinding every row here makes the checked states show. Returning false reports that the
        // menu itself was not changed.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            adapter!!.notifyDataSetChanged()
            return false
        }

        // Any action other than delete ends the selection mode without changing data.
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (item.getItemId() == R.id.menu_delete) {
                Log.i(TAG, "delete")
                deleteSelected()
                return true
            }
            mode.finish()
            return false
        }

        private fun deleteSelected() {
            val selected =
                adapter!!.checkedItems
            if (selected.isEmpty()) {
                Log.i(TAG, "nothing selected to delete")
                return
            }
            // Each checked _id removes its whitelist row; a delete that removes nothing is logged.
            for (id in selected.keys) {
                // The integer _id becomes its decimal string, e.g. 42 gives "42", bound to the ?
                // in "_id=?".
                val selectionArgs = arrayOf<String>(id.toString() + "")
                val r = activity!!.getContentResolver()
                if (r.delete(AlertUris.whitelistTableUri, "_id=?", selectionArgs) <= 0) {
                    Log.e(TAG, "delete failed: $id")
                }
            }
            Toaster.show(activity, getString(R.string.deleted), Toast.LENGTH_SHORT)
            // This must come after the loop. Finishing the mode runs onDestroyActionMode, which
            // clears the same table that selected refers to.
            actionMode!!.finish()

            // An explicit broadcast is sent to MailAppServiceStarter with ACTION_RESTART after
            // each delete batch, even when some deletes removed nothing.
            val intent = Intent()
            intent.setAction(AppConstants.ACTION_RESTART)
            intent.setComponent(ComponentName(activity!!, MailAppServiceStarter::class.java))
            activity!!.sendBroadcast(intent)
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // A mode that has already been replaced does not null out the current one. The
            // selection is cleared either way.
            if (actionMode === mode) {
                actionMode = null
            }
            adapter!!.checkedItems.clear()
            adapter!!.notifyDataSetChanged()
            Log.i(TAG, "destroyed")
        }
    }
    /**
     * Search text used in onCreateLoader's LIKE filter. Empty text gives "%%", which matches every
     * non-null address.
     */
    private var query: String = ""


    /**
     * Returns true when the feature check passes or the table has no rows yet. Otherwise it shows
     * the product dialog and returns false. Example: with the feature locked and one row stored,
     * entryCount is 1, so the dialog appears and no add dialog opens.
     */
    private fun checkLicenseLimit(): Boolean {
        val billingManager =
            BillingManager(requireActivity().getApplicationContext())
        if (billingManager.isFeatureUnlocked(14)) {
            return true
        }
        if (this.entryCount < 1) {
            return true
        }
        billingManager.showProductDialog(requireActivity(), BillingManager.SKU_WHITELIST!!)
        return false
    }

    private fun dismissDialog() {
        dialog?.let {
            try {
                it.dismiss()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    private val entryCount: Int
        get() {
            var cursor: Cursor? = null
            try {
                cursor = requireActivity().getContentResolver().query(
                    AlertUris.whitelistTableUri,
                    null, null, null, null
                )
                if (cursor == null) return 0
                return cursor.getCount()
            } finally {
                if (cursor != null) cursor.close()
            }
        }

    /**
     * Reached from menu_add. The dialog is shown under tag "text", which is the tag
     * restoreDialogListener looks up.
     */
    private fun onAddClicked() {
        if (checkLicenseLimit()) {
            showDialog(
                "text",
                "Add Whitelisted Email", "",
                "john.smith@amazon.com",
                "Enter for example, 'john.smith@amazon.com' to whitelist a particular email, or 'amazon.com' to whitelist the entire Amazon domain",
                0, dialogCallback
            )
        }
    }

    private fun finishActivity() {
        requireActivity().finish()
    }

    private val dialogCallback = EntryDialogCallback()

    private inner class EntryDialogCallback : TextDialog.TextListener {
        // The confirmed text goes to WhitelistStore unchanged; this code does not trim or validate
        // it.
        override fun onTextConfirmed(fragment: DialogFragment?, text: String?) {
            fragment!!.dismiss()
            dialogFragment = null
            AlertUris.WhitelistStore.addWhitelistEntry(
                activity!!.getApplicationContext(), text
            )
        }

        override fun onCancelled(fragment: DialogFragment?) {
            fragment!!.dismiss()
            dialogFragment = null
        }
    }

    /**
     * Always consumes the long press, so it never turns into a plain click. Each press toggles the
     * row and starts the action mode if it is not active.
     */
    private fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Boolean {
        toggleSelection(position)
        return true
    }

    /**
     * After the fragment is recreated, a TextDialog that is still showing under tag "text" is
     * given this fragment's callback again. Only the tag is used to find it, not the saved state.
     */
    private fun restoreDialogListener(savedInstanceState: Bundle?) {
        val fragment: Fragment? =
            requireActivity().supportFragmentManager
                .findFragmentByTag("text")
        if (fragment != null) {
            dialogFragment = fragment as DialogFragment
            (dialogFragment as TextDialog?)!!.setListener(dialogCallback)
        }
    }

    private fun toggleSelection(position: Int) {
        // ListView positions count the divider header added in onActivityCreated. With one header,
        // a tap at list position 3 maps to adapter row 2.
        val adjustedPosition = position - listView.getHeaderViewsCount()
        val cursor = adapter!!.getItem(adjustedPosition) as Cursor
        // The adapter returns its cursor, and a cursor with no rows has nothing to select.
        if (cursor.getCount() == 0)  // don't count the empty cell
            return
        cursor.moveToPosition(adjustedPosition)
        val id = cursor.getInt(cursor.getColumnIndex("_id"))
        adapter!!.toggleItem(id)
        if (actionMode == null) {
            actionMode = requireActivity()
                .startActionMode(actionModeCallback)
        }
        // The title counts the selected ids. For example, 2 selected rows use the plural form for
        // 2.
        val count = adapter!!.checkedItems.keys.size
        val selectedCaption = resources.getQuantityString(
            R.plurals.num_selected,
            count, count
        )
        actionMode!!.setTitle(selectedCaption)
    }

    private fun showDialog(
        dialogName: String?,
        title: String?,
        text: String?,
        hint: String?,
        footer: String?,
        inputType: Int,
        listener: TextDialog.TextListener?
    ) {
        // Any previous dialog is dismissed first. The arguments use the keys title, text, hint,
        // footer and type, and dialogName becomes the fragment tag. A failure while showing is
        // logged and leaves dialogFragment pointing at the new, unshown instance.
        dismissDialog()
        val fm = requireActivity().supportFragmentManager.beginTransaction()
        dialogFragment = TextDialog.FACTORY.newInstance(listener)
        try {
            val args = Bundle()
            args.putString("title", title)
            args.putString("text", text)
            args.putString("hint", hint)
            args.putString("footer", footer)
            args.putInt("type", inputType)
            dialogFragment!!.setArguments(args)
            dialogFragment!!.show(fm, dialogName)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.getItemId()
        // The Up button closes the hosting activity.
        if (itemId == android.R.id.home) {
            finishActivity()
            return true
        } else if (itemId == R.id.menu_add) {
            onAddClicked()
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // do nothing
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Outside selection mode a tap does nothing.
     */
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        if (actionMode != null) {
            toggleSelection(position)
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.i(TAG, "onLoadFinished(): reset")
        // Releases the old cursor so the adapter holds no closed data.
        adapter!!.swapCursor(null)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader: Loading")
        // query is read each time the loader is created. For example, "shop" becomes the argument
        // "%shop%", which matches addresses containing shop.
        val filter = query
        return CursorLoader(
            requireActivity(),
            AlertUris.whitelistTableUri,
            null,
            "email_address LIKE ?",
            arrayOf<String>("%$filter%"),
            null
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (activity as WhitelistActivity?)!!.addListener(object : WhitelistActivity.PageSelectedListener {
            override fun onPageSelected(position: Int) {
                if (position == 1) {
                    val fab = requireActivity().findViewById<View>(com.pelnozo.emailspamfilter.R.id.fab)
                    fab.setOnClickListener(View.OnClickListener {
                        if (checkLicenseLimit()) {
                            showDialog(
                                "text",
                                "Add Whitelisted Email", "",
                                "john.smith@amazon.com",
                                "Enter for example, 'john.smith@amazon.com' to whitelist a particular email, or 'amazon.com' to whitelist the entire Amazon domain",
                                0, dialogCallback
                            )
                        }
                    })
                }
            }
        })

        // The header and footers are not selectable (the false argument), and the header count is
        // what toggleSelection subtracts.
        listView.setSelector(android.R.color.transparent)
        listView.addHeaderView(RowViews.divider(requireActivity()), null, false)
        listView.addFooterView(RowViews.divider(requireActivity()), null, false)
        listView.addFooterView(
            RowViews.footer(
                requireActivity(),
                com.pelnozo.emailspamfilter.R.string.custom_white_list_footer
            ), null, false
        )
        // The adapter is attached after the header and footers are added.
        setListAdapter(adapter)

        // The list starts hidden behind the empty view until onCursorLoaded finds rows.
        emptyView = rootView!!.findViewById<View>(android.R.id.empty) as TextView
        emptyView!!.setVisibility(View.VISIBLE)
        emptyView!!.setText(R.string.no_accounts)
        listView.setVisibility(View.GONE)
        listView.setOnItemLongClickListener { parent, view, position, id ->
            onItemLongClick(
                parent,
                view,
                position,
                id
            )
        }
        val man: LoaderManager = requireActivity().supportLoaderManager
        // Runs on the activity's LoaderManager with LOADER_ID, so an existing loader with that id
        // is reused rather than recreated.
        man.initLoader(LOADER_ID, null, this)
    }

    fun onCursorLoaded(loader: Loader<Cursor>, data: Cursor?) {
        Log.i(TAG, "onLoadFinished(): Finishing")
        adapter!!.swapCursor(data)
        // A null or empty cursor shows the empty view; any rows show the list.
        if (data == null || data.getCount() <= 0) {
            listView.setVisibility(View.GONE)
            emptyView!!.setVisibility(View.VISIBLE)
        } else {
            listView.setVisibility(View.VISIBLE)
            emptyView!!.setVisibility(View.GONE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            restoreDialogListener(savedInstanceState)
        }


        // The adapter is created here with no cursor; rows appear when the first load finishes.
        adapter = SelectionAdapter(activity)
        setHasOptionsMenu(true)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        onCursorLoaded(loader, data)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(com.pelnozo.emailspamfilter.R.menu.fragment_whitelist, menu)

        val searchItem = menu.findItem(com.pelnozo.emailspamfilter.R.id.action_search)
        val searchView = searchItem.getActionView() as SearchView
        // Each search-box edit restarts the loader through QueryListener.
        searchView.setOnQueryTextListener(QueryListener(searchView, this))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.i(TAG, "onCreateView()")
        // The view is inflated without a parent. onActivityCreated later finds android.R.id.empty
        // in it.
        rootView = inflater.inflate(R.layout.list, null)
        // When GET_ACCOUNTS is not granted it is requested with request code 1 on every view
        // creation.
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.GET_ACCOUNTS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf<String>(Manifest.permission.GET_ACCOUNTS), 1)
        }
        return rootView
    }

    override fun onDestroy() {
        dismissDialog()
        super.onDestroy()
    }

    inner class SelectionAdapter(context: Context?) :
        CursorAdapter(context, null, 0) {
        /**
         * Keys are row _ids. The value is always 1; only the presence of a key marks a row as
         * selected.
         */
        val checkedItems: Hashtable<Int, Int> = Hashtable<Int, Int>()

        fun toggleItem(id: Int) {
            if (!checkedItems.containsKey(id)) {
                checkedItems.put(id, 1)
            } else {
                checkedItems.remove(id)
            }
            // Rebinding makes each row's checkmark match the table.
            notifyDataSetChanged()
        }

        override fun bindView(view: View, context: Context, cursor: Cursor) {
            val txt = view.findViewById<View>(R.id.txt) as TextView

            // Each cursor row must have email_address and _id columns.
            txt.setText(cursor.getString(cursor.getColumnIndex("email_address")))
            val id = cursor.getInt(cursor.getColumnIndex("_id"))
            val checked = checkedItems.containsKey(id)
            // row_text_checked must inflate to a CheckedTextRow, since recycled rows are cast and
            // re-checked from checkedItems on every bind.
            val row: CheckedTextRow = view as CheckedTextRow
            row.setChecked(checked)
            row.refreshDrawableState()
        }

        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view: View = Objects.requireNonNull(inflater).inflate(R.layout.row_text_checked, parent, false)
            return view
        }
    }

    internal class QueryListener(private val searchView: SearchView, private val fragment: WhitelistFragment) :
        SearchView.OnQueryTextListener {

        /**
         * Stores the text, then restarts the loader so onCreateLoader builds a new filter from it.
         * Returning false leaves the default handling in place.
         */
        override fun onQueryTextChange(text: String): Boolean {
            fragment.query = text
            fragment.activity!!.supportLoaderManager.restartLoader(LOADER_ID, null, fragment)
            return false
        }

        override fun onQueryTextSubmit(query: String): Boolean {
            // Submitting collapses the search view but keeps the last query, so the filtered list
            // stays.
            if (!searchView.isIconified) {
                searchView.setIconified(true)
            }
            return false
        }
    }

    companion object {
        private val TAG = WhitelistFragment::class.java.getName()
        /**
         * The loader id is the class object's hash code, and every initLoader and restartLoader
         * call in this fragment uses it.
         */
        private val LOADER_ID =
            WhitelistFragment::class.java.hashCode()
    }
}
