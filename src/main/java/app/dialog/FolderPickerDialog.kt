/*
 * Lists the folders of one account, ticks the row whose id equals primaryFolderId, and reports the
 * tapped folder's id and name to a FolderPickerListener. Both ids come from the fragment arguments
 * on first creation and from saved state afterwards, and onSaveInstanceState writes them back so
 * they survive recreation. The rows are loaded by a CursorLoader on the activity's loader manager,
 * which is started or restarted in onActivityCreated and destroyed in onDestroyView, with each
 * result swapped into a CursorAdapter.
 */
package app.dialog

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CompoundButton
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
import app.util.Toaster

class FolderPickerDialog : BaseDialog(), LoaderManager.LoaderCallbacks<Cursor> {
    private var listener: FolderPickerListener? = null
    private var listView: ListView? = null
    private var primaryFolderId = 0
    private var adapter: FolderAdapter? = null
    private var accountId = 0
    private var projection: Array<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, 0)
        // On first creation the arguments must already be set, as arguments!! throws otherwise.
        // newInstance only attaches the listener, so the caller supplies the account_id and
        // primary_folder_id keys, each defaulting to 0 when absent.
        if (savedInstanceState == null) {
            val args = arguments!!
            accountId = args.getInt("account_id", 0)
            primaryFolderId = args.getInt("primary_folder_id", 0)
        } else {
            accountId = savedInstanceState.getInt("account_id", 0)
            primaryFolderId = savedInstanceState.getInt("primary_folder_id", 0)
        }
        adapter = FolderAdapter(context)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("account_id", accountId)
        outState.putInt("primary_folder_id", primaryFolderId)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        listView!!.adapter = adapter
        val manager = requireActivity().supportLoaderManager
        // The loader belongs to the activity's loader manager and is shared by every instance. An
        // existing one may hold another account's rows, so it is restarted to query with the
        // current accountId.
        if (manager.getLoader<Any>(LOADER_ID) == null) {
            manager.initLoader(LOADER_ID, null, this)
        } else {
            manager.restartLoader(LOADER_ID, null, this)
        }
    }

    override fun onDestroyView() {
        // Because the loader lives in the activity's manager, it would outlast this dialog unless
        // it is destroyed here along with the view.
        requireActivity().supportLoaderManager.destroyLoader(LOADER_ID)
        super.onDestroyView()
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.i(TAG, "onLoadFinished(): reset")
        adapter!!.swapCursor(null)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader: Loading")
        // Rows are filtered to accountId through a bound selection argument; for accountId 3 the
        // query is account_id=? with "3".
        return CursorLoader(requireActivity(),
                AlertUris.folderTableUri,
                projection,
                "account_id=?",
                arrayOf(accountId.toString()),
                null)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        Log.i(TAG, "onLoadFinished(): Finishing")
        // The loader owns this cursor, so it is swapped in and left for the loader to close.
        adapter!!.swapCursor(cursor)
    }

    fun setListener(listener: FolderPickerListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_list, container, false)
        dialog!!.setTitle(R.string.dialog_folder_title)
        listView = v.findViewById(R.id.lst)
        listView?.setSelector(android.R.color.transparent)
        listView?.onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>, view: View, position: Int, id: Long -> onFolderSelected(parent, view, position, id) }
        v.findViewById<Button>(R.id.btn_cancel).setOnClickListener { view: View -> onCancelClicked(view) }
        return v
    }

    private fun onFolderSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        if (listener == null) {
            Log.w(TAG, "no listener")
            return
        }
        val cursor = adapter!!.cursor
        // A tap with no loaded data shows an error instead of reading from an empty or missing
        // cursor.
        if (cursor == null || cursor.count == 0) {
            Log.e(TAG, "no data")
            Toaster.showError(requireActivity())
            return
        }
        // List positions map one-to-one to cursor rows, so moving to the position yields the
        // tapped folder's _id and name.
        cursor.moveToPosition(position)
        val folderId = cursor.getInt(cursor.getColumnIndex("_id"))
        val name = cursor.getString(cursor.getColumnIndex("name"))
        listener?.onFolderChosen(this, folderId, name)
    }

    private fun onCancelClicked(view: View) {
        // Without a listener the dialog closes itself; with one, closing is left to the listener,
        // which receives this dialog.
        if (listener == null) {
            Log.w(TAG, "no listener")
            try {
                dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return
        }
        listener!!.onCancelled(this)
    }

    interface FolderPickerListener {
        fun onFolderChosen(dialog: DialogFragment, id: Int, newFolder: String?)
        fun onCancelled(dialog: DialogFragment)
    }

    inner class FolderAdapter(context: Context?) : CursorAdapter(context, null, 0) {
        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            return inflater.inflate(R.layout.row_checkbox, parent, false)
        }

        /**
         * isChecked is set on every bind, so recycled rows never keep a stale tick. With
         * primaryFolderId 5, only the row whose _id is 5 is checked; with the default 0, no row is
         * checked unless a folder has _id 0.
         */
        override fun bindView(row: View, context: Context, cursor: Cursor) {
            val folderId = cursor.getInt(cursor.getColumnIndex("_id"))
            (row.findViewById<View>(R.id.chk) as CompoundButton).isChecked = folderId == primaryFolderId
            (row.findViewById<View>(R.id.txt) as TextView).text = cursor.getString(cursor.getColumnIndex("name"))
        }
    }

    companion object {
        private val TAG = FolderPickerDialog::class.java.name
        private val LOADER_ID = FolderPickerDialog::class.java.hashCode()
        fun newInstance(listener: FolderPickerListener): FolderPickerDialog {
            val dialog = FolderPickerDialog()
            dialog.setListener(listener)
            return dialog
        }
    }
}
