/*
 * Shows the stored accounts as a checkable list. Rows come from a CursorLoader over the account
 * table, which skips hidden rows, and each new cursor is swapped into the inner CursorAdapter. A
 * tap opens the editor for that row's _id unless an action mode is active; in that case taps and
 * long presses toggle the row's checked state, which the adapter keeps in a table keyed by _id.
 * The action-mode callback deletes every checked account with its folder and EWS rows, then
 * broadcasts a reload request. The adapter is created in onCreate because later callbacks
 * dereference it with !!.
 */
package com.pelvofen.mailapplib.fragment

import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.util.Toaster
import app.alerts.provider.AlertUris
import app.backup.AppConstants
import app.backup.BillingManager
import app.backup.ActivityIntents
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
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.activity.AccountEditActivity
import com.pelvofen.mailapplib.activity.AccountTypeActivity
import com.pelvofen.mailapplib.customviews.CheckedTextRow
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter
import java.util.Hashtable
import java.util.Objects

/**
 * A fragment with a plain list of account items.
 *
 */
class AccountFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    private var rootView: View? = null
    private var emptyView: TextView? = null
    private var adapter: AccountCursorAdapter? = null
    private var dialog: AlertDialog? = null
    private var actionMode: ActionMode? = null
    private fun dismissDialog() {
        if (dialog != null) {
            // Exceptions from dismiss are printed rather than thrown, so view teardown in
            // onDestroyView still reaches super.
            try {
                dialog!!.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun addAccount() {
        val context = requireContext()
        val count = AlertUris.AccountProvider.getAccountCount(context)
        val billingManager = BillingManager(requireActivity().applicationContext)
        // The first account is always allowed. For example, with a count of 0 the type picker
        // opens, while with a count of 1 and feature 1 locked the multiple-accounts product dialog
        // is shown instead.
        if (count < 1 || billingManager.isFeatureUnlocked(1)) {
            Toaster.startActivity(requireActivity(), AccountTypeActivity::class.java)
        } else {
            billingManager.showProductDialog(
                requireActivity(),
                BillingManager.SKU_MULTIPLE_ACCOUNTS!!
            )
        }
    }

    private fun closeActivity() {
        requireActivity().finish()
    }

    private fun openAccountEditor(list: ListView, position: Int) {
        // List positions include the divider header added in onActivityCreated, so
        // headerViewsCount is subtracted to get the cursor row; with one header, position 1 maps
        // to cursor row 0.
        val pos = position - list.headerViewsCount
        val c = adapter!!.cursor
        c.moveToPosition(pos)
        val id = c.getInt(c.getColumnIndex("_id"))
        val b = Bundle()
        b.putInt("account_id", id)
        Toaster.startActivity(requireActivity(), AccountEditActivity::class.java, b)
    }

    private fun toggleSelection(position: Int) {
        val pos = position - listView.headerViewsCount
        // CursorAdapter.getItem returns the adapter's cursor itself, so the cast below yields the
        // shared cursor, which is then moved explicitly.
        val item = adapter!!.getItem(pos)
        val c = item as Cursor
        // An empty cursor returns before any id is read or an action mode is started.
        if (c.count == 0) {
            return
        }
        c.moveToPosition(pos)
        val rowId = c.getInt(c.getColumnIndex("_id"))
        // Selection is keyed by account _id rather than list position, so bindView can match the
        // check state against whatever row it is binding.
        adapter!!.toggleChecked(rowId)
        if (actionMode == null) {
            // The action mode is started lazily on the first toggle and reused afterwards; its
            // title is the plural string for the number of checked ids.
            actionMode = requireActivity().startActionMode(actionModeCallback)
        }
        val count =
            adapter!!.checked.keys.size
        val title =
            resources.getQuantityString(R.plurals.num_selected, count, count)
        actionMode!!.title = title
    }

    // *********************************************
    // Overriding Variuos Fragment Methods
    // *********************************************
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The home button closes the hosting activity instead of popping a back stack.
        if (id == android.R.id.home) {
            closeActivity()
            return true
        } else if (id == R.id.menu_add) {
            addAccount()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    public override fun onPrepareOptionsMenu(menu: Menu) {}
    override fun onListItemClick(list: ListView, v: View, position: Int, id: Long) {
        // Outside selection mode a tap edits the account; inside it, the same tap only changes the
        // selection.
        if (actionMode == null) {
            openAccountEditor(list, position)
        } else {
            toggleSelection(position)
        }
    }

    fun updateAccountList(loader: Loader<Cursor>, c: Cursor?) {
        Log.i(TAG, "onLoadFinished(): Finishing")
        // swapCursor hands the old cursor back without closing it, leaving its closing to the
        // loader that owns it.
        adapter!!.swapCursor(c)
        // A null cursor or one with zero rows hides the list and shows the "no accounts" text
        // instead.
        if (c != null && c.count > 0) {
            listView.visibility = View.VISIBLE
            emptyView!!.visibility = View.GONE
        } else {
            listView.visibility = View.GONE
            emptyView!!.visibility = View.VISIBLE
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.i(TAG, "onLoadFinished(): reset")
        // The adapter drops its reference to the cursor so it is no longer read after the loader
        // releases it.
        adapter!!.swapCursor(null)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader: Loading")
        // The null projection returns all columns, which covers the _id and description reads in
        // the adapter; the selection "hidden=0" excludes hidden accounts.
        return CursorLoader(
            requireActivity(), AlertUris.getAccountTableUri(), null,
            "hidden=0", null, null
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>, c: Cursor?) {
        updateAccountList(loader, c)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val ab = (activity as AppCompatActivity?)!!
            .supportActionBar
        ab!!.setTitle(R.string.accounts)
        listView.setSelector(android.R.color.transparent)
        // The header and footers are added as non-selectable with isSelectable false, so they
        // ignore clicks. They are added before listAdapter is assigned, which older ListView
        // versions require.
        listView.addHeaderView(
            ActivityIntents.RowViews.divider(requireActivity()),
            null,
            false
        )
        listView.addFooterView(
            ActivityIntents.RowViews.divider(requireActivity()),
            null,
            false
        )
        listView.addFooterView(
            ActivityIntents.RowViews.footer(
                requireActivity(),
                R.string.account_delete
            ), null, false
        )
        listAdapter = adapter
        emptyView = rootView!!.findViewById(android.R.id.empty)
        if (emptyView != null) {
            emptyView!!.visibility =
                View.VISIBLE
        }
        if (emptyView != null) {
            emptyView!!.setText(R.string.no_accounts)
        }
        // The list starts hidden with the empty text visible until the first load result decides
        // which to show.
        listView.visibility = View.GONE
        // A long press enters or extends selection mode; returning true consumes the press so a
        // click is not also delivered.
        listView.onItemLongClickListener =
            AdapterView.OnItemLongClickListener { a: AdapterView<*>?, v: View?, p: Int, id: Long ->
                toggleSelection(p)
                true
            }
        val lm = requireActivity().supportLoaderManager
        // initLoader reuses an existing loader with LOADER_ID if one exists; otherwise
        // onCreateLoader is called.
        lm.initLoader(LOADER_ID, null, this)
    }

    override fun onCreate(savedData: Bundle?) {
        super.onCreate(savedData)
        // The adapter must exist before onActivityCreated assigns it and before the loader
        // callbacks use it.
        adapter = AccountCursorAdapter(activity)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_account, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.i(TAG, "onCreateView()")
        rootView = inflater.inflate(R.layout.list, null)
        // If GET_ACCOUNTS is not granted, it is requested with request code 1; the view is
        // returned and the list loads either way.
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.GET_ACCOUNTS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.GET_ACCOUNTS),
                1
            )
        }
        return rootView
    }

    override fun onDestroyView() {
        dismissDialog()
        super.onDestroyView()
    }

    inner class AccountCursorAdapter(context: Context?) :
        CursorAdapter(context, null, 0) {
        /**
         * Only key presence matters: each checked account _id maps to the constant 1, and
         * unchecking removes the key.
         */
        private val checkedItems = Hashtable<Int, Int>()
        val checked: Hashtable<Int, Int>
            get() = checkedItems

        fun toggleChecked(sessionId: Int) {
            if (!checkedItems.containsKey(sessionId)) {
                checkedItems[sessionId] = 1
            } else {
                checkedItems.remove(sessionId)
            }
            // Rebinding every visible row refreshes the check marks after the table changes.
            notifyDataSetChanged()
        }

        /**
         * getColumnIndexOrThrow throws if the description or _id column is missing from the
         * cursor.
         */
        override fun bindView(row: View, arg1: Context, c: Cursor) {
            (row.findViewById<View>(R.id.txt) as TextView).text =
                c.getString(c.getColumnIndexOrThrow("description"))
            val rowId = c.getInt(c.getColumnIndexOrThrow("_id"))
            val checked = checkedItems.containsKey(rowId)
            // The cast requires the root of row_text_checked to be a CheckedTextRow.
            val row2 = row as CheckedTextRow
            row2.setChecked(checked)
            row2.refreshDrawableState()
        }

        override fun newView(ctx: Context, arg1: Cursor, parent: ViewGroup): View {
            val inflater =
                ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val row =
                Objects.requireNonNull(inflater).inflate(R.layout.row_text_checked, parent, false)
            return row
        }
    }

    private val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val inflater = mode.menuInflater
            inflater.inflate(R.menu.context_history, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            adapter!!.notifyDataSetChanged()
            // Returning false reports that the menu was not changed; the rows are still rebound.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val id = item.itemId
            val handled: Boolean
            if (id == R.id.menu_delete) {
                Log.i(TAG, "delete")
                deleteSelected()
                handled = true
            } else {
                // Any item other than delete ends the mode without reporting it as handled.
                mode.finish()
                handled = false
            }
            return handled
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // actionMode is cleared only when the ending mode is the current one; either way, the
            // selection is emptied.
            if (actionMode == mode) {
                actionMode = null
            }
            adapter!!.checked.clear()
            adapter!!.notifyDataSetChanged()
            Log.i(TAG, "destroyed")
        }

        private fun deleteSelected() {
            // checked.keys is a live view of the table. It must be iterated before
            // actionMode.finish(), because onDestroyActionMode clears the table.
            val checkedAccounts = adapter!!.checked.keys
            if (checkedAccounts.isEmpty()) {
                Log.i(TAG, "nothing selected to delete")
                return
            }
            // Each id drives three deletes: the account row by _id, its folders by account_id, and
            // the EWS row by the same _id. A failed delete is only logged for the first two, and
            // the loop carries on with the next id.
            for (accountId in checkedAccounts) {
                val contentResolver = activity!!.contentResolver
                val rowsDeleted = contentResolver.delete(
                    AlertUris.getAccountTableUri(),
                    "_id=?", arrayOf(accountId.toString())
                )
                if (rowsDeleted <= 0) {
                    Log.e(TAG, "delete failed: $accountId")
                }
                if (contentResolver.delete(
                        AlertUris.getFolderTableUri(),
                        "account_id=?", arrayOf(accountId.toString())
                    ) <= 0
                ) {
                    Log.e(TAG, "delete failed: $accountId")
                }
                contentResolver.delete(
                    AlertUris.getEwsTableUri(),
                    "_id=?", arrayOf(accountId.toString())
                )
            }
            Toaster.show(activity, getString(R.string.deleted), Toast.LENGTH_SHORT)
            // Finishing the mode runs onDestroyActionMode, which clears the selection and resets
            // actionMode to null.
            actionMode!!.finish()
            val intent = Intent()
            intent.action = AppConstants.ACTION_RELOAD_ACCOUNTS
            // The explicit component delivers the reload-accounts broadcast directly to
            // MailAppServiceStarter.
            intent.component = ComponentName(activity!!, MailAppServiceStarter::class.java)
            activity!!.sendBroadcast(intent)
        }
    }

    companion object {
        private val TAG = AccountFragment::class.java.name
        /**
         * The loader id is derived from the class object's hash code, so it stays the same across
         * calls within one process.
         */
        private val LOADER_ID = AccountFragment::class.java.hashCode()
    }
}
