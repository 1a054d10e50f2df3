/*
 * Shows a dialog listing the description of every account row whose hidden column is 0. The rows
 * are loaded asynchronously through the activity's LoaderManager into a CursorAdapter. onCreate
 * builds the empty adapter, onCreateView inflates the list and wires the click handlers, and
 * onActivityCreated attaches the adapter and starts the loader, so the list view must exist before
 * loading begins. Loader callbacks swap cursors into the adapter. A row tap reads that row's
 * description from the current cursor and hands it to the listener, while Cancel notifies the
 * listener or, when none is set, dismisses the dialog.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CursorAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.alerts.provider.AlertUris
import app.main.BaseDialog
import com.pelvofen.mailapplib.R
import java.util.Objects

class AccountPickerDialog3 : BaseDialog(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Receives the user's choice; when a listener is set the dialog never dismisses itself, so
     * closing it is up to the implementer.
     */
    interface Listener {
        fun onItemSelected(dialog: DialogFragment, description : String)
        fun onCancel(dialog: DialogFragment)
    }
    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, 0)
        // Starts with a null cursor and shows nothing until onLoadFinished supplies one.
        adapter = AccountAdapter(context)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Depends on onCreateView having found the list; if the layout lacked that id, listView is
        // still null and the !! throws.
        listView!!.adapter = adapter
        val loaderManager = requireActivity().supportLoaderManager
        // Passing this registers the dialog for the three loader callbacks below; an already
        // running loader with the same id is reused rather than restarted.
        loaderManager.initLoader(LOADER_ID, null, this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_list, container, false)
        val dialog: Dialog? = dialog
        // Assumes the fragment is shown as a dialog; if it is used without one, dialog is null and
        // this throws.
        dialog!!.setTitle(R.string.dialog_account_title)
        listView = view.findViewById(R.id.lst)
        if (listView != null) {
            // A transparent selector removes the pressed highlight from rows.
            listView!!.setSelector(android.R.color.transparent)
        }
        if (listView != null) {
            // Forwards to the companion's onItemClicked, passing this instance explicitly because
            // that function has no receiver.
            listView!!.onItemClickListener =
                AdapterView.OnItemClickListener { parent: AdapterView<*>, view1: View, position: Int, id: Long ->
                    onItemClicked(
                        this,
                        parent,
                        view1,
                        position,
                        id
                    )
                }
        }
        view.findViewById<Button>(R.id.btn_cancel).setOnClickListener { onCancelClicked(it) }
        return view
    }

    // Internal Events
    private fun onCancelClicked(view: View?) {
        // With no listener the dialog closes itself, and any exception from dismiss is only
        // printed.
        if (listener == null) {
            Log.w(TAG, "no listener")
            try {
                dismiss()
            } catch (e : Exception) {
                e.printStackTrace()
            }
            return
        }
        listener!!.onCancel(this)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader: Loading")
        // CursorAdapter needs the _id column, and description is the only value shown; the
        // selection keeps only rows whose hidden column equals 0.
        return CursorLoader(
            requireActivity(),
            AlertUris.accountTableUri,
            PROJECTION,
            "hidden=0",
            null,
            null
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        Log.i(TAG, "onLoadFinished(): Finishing")
        // swapCursor does not close the previous cursor, which stays owned by the loader.
        adapter!!.swapCursor(data)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.i(TAG, "onLoadFinished(): reset")
        // Drops the adapter's reference so it stops reading a cursor the loader is about to
        // release.
        adapter!!.swapCursor(null)
    }


    // Internal Implementation
    private inner class AccountAdapter(c: Context?) :
        CursorAdapter(c, null, 0) {
        override fun bindView(row: View, context: Context, cursor: Cursor) {
            (row.findViewById<View>(R.id.txt) as TextView).text =
                cursor.getString(cursor.getColumnIndex("description"))
        }

        override fun newView(context: Context, arg1: Cursor, parent: ViewGroup): View {
            val li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            Objects.requireNonNull(li)
            return li.inflate(R.layout.row_text, parent, false)
        }
    }

    // Internals
    companion object Factory {
        private val TAG = AccountPickerDialog3::class.java.name
        /**
         * Built from the class object's hash, so the id is stable within a process across
         * recreations of the dialog.
         */
        private val LOADER_ID = AccountPickerDialog3::class.java.hashCode()
        fun create(listener: Listener?): AccountPickerDialog3 {
            val dialog = AccountPickerDialog3()
            dialog.listener = listener
            return dialog
        }
        private fun onItemClicked(
            dialog: AccountPickerDialog3,
            parent: AdapterView<*>,
            view: View,
            position: Int,
            id: Long
        ) {
            // A tap before loading finishes, or with no listener set, does nothing; position
            // equals the cursor row because the adapter shows one row per cursor row.
            val cursor = dialog.adapter!!.cursor
            if (cursor != null) {
                if (dialog.listener != null) {
                    cursor.moveToPosition(position)
                    val description = cursor.getString(cursor.getColumnIndex("description"))
                    dialog.listener!!.onItemSelected(dialog, description)
                }
            }
        }
        private val PROJECTION = arrayOf("_id", "description")
    }
    private var listView: ListView? = null
    private var adapter: AccountAdapter? = null
    private var listener: Listener? = null
}
