/*
 * Lists stored canned messages from the canned table in a styled, untitled dialog and passes the
 * chosen message to a CannedResponseListener. The list is fed by a fragment-scoped CursorLoader
 * started in onActivityCreated, after onCreateView has created the ListView, and each load result
 * is swapped into a CursorAdapter that shows a one-line plain-text preview. An empty result also
 * hands CannedActivity to Toaster.startActivity. newInstance creates the dialog with a listener
 * already attached.
 */
package app.dialog

import android.content.Context
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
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
import com.pelvofen.mailapplib.activity.CannedActivity
import java.util.Objects
import org.jsoup.Jsoup
import app.util.Toaster

class CannedResponseDialog : BaseDialog(), LoaderManager.LoaderCallbacks<Cursor> {
    private var adapter: CannedAdapter? = null
    private var listView: ListView? = null
    private var listener: CannedResponseListener? = null


    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        setStyle(STYLE_NORMAL, R.style.MyCustomTheme)
        adapter = CannedAdapter(context)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        listView!!.adapter = adapter
        val manager = LoaderManager.getInstance(this)
        manager.initLoader(LOADER_ID, null, this)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.i(TAG, "onLoadFinished(): reset")
        // Drops the adapter's reference to the old cursor before the loader releases it;
        // swapCursor does not close it.
        adapter!!.swapCursor(null)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader: Loading")
        // A null projection selects every column, and no selection or sort order is given, so all
        // rows come back in the provider's default order.
        return CursorLoader(requireActivity(),
                AlertUris.cannedTableUri,
                projection,
                null,
                null,
                null)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        Log.i(TAG, "onLoadFinished(): Finishing")
        // A null cursor is not treated as empty; only a query that returns zero rows leads to the
        // activity launch.
        if (cursor != null && cursor.count == 0) {
            Toaster.startActivity(requireActivity(), CannedActivity::class.java)
        }
        // swapCursor is used rather than changeCursor because the loader owns and closes the
        // cursors it delivers.
        adapter!!.swapCursor(cursor)
    }

    fun setListener(listener: CannedResponseListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val dlg = dialog!!
        // Window features are requested here, before the returned view becomes the dialog's
        // content, because requestFeature fails once content has been added.
        dlg.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dlg.window?.setBackgroundDrawableResource(R.drawable.dark_bg)
        dlg.window?.attributes?.windowAnimations = R.style.MyCustomTheme
        val v = inflater.inflate(R.layout.dialog_canned, container, false)
        listView = v.findViewById(R.id.lst)
        listView?.setSelector(android.R.color.transparent)
        listView?.onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>, view: View, position: Int, id: Long -> onMessageClicked(parent, view, position, id) }
        v.findViewById<Button>(R.id.btn_cancel).setOnClickListener { view: View -> onCancelClicked(view) }
        return v
    }

    private fun onMessageClicked(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val cursor = adapter!!.cursor
        if (cursor == null || listener == null) {
            return
        }
        cursor.moveToPosition(position)
        // The raw stored string is passed on, not the Jsoup-stripped text shown in the row. The
        // position matches the cursor row because the adapter binds row n from cursor row n.
        val msg = cursor.getString(cursor.getColumnIndex("message"))
        listener!!.onMessageChosen(this, msg)
    }

    private fun onCancelClicked(view: View) {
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

    interface CannedResponseListener {
        fun onMessageChosen(dialog: DialogFragment, msg: String?)
        fun onCancelled(dialog: DialogFragment)
    }

    inner class CannedAdapter(context: Context?) : CursorAdapter(context, null, 0) {
        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            return Objects.requireNonNull(inflater).inflate(R.layout.row_text, parent, false)
        }

        override fun bindView(row: View, context: Context, cursor: Cursor) {
            val view = row.findViewById<View>(R.id.txt) as TextView
            // Message text may contain markup, so it is parsed with Jsoup and only its text
            // content is shown, cut to one line.
            view.text = Jsoup.parse(cursor.getString(cursor.getColumnIndex("message"))).text()
            view.setTextColor(Color.WHITE)
            view.maxLines = 1
        }
    }

    companion object {
        private val TAG = CannedResponseDialog::class.java.name
        fun newInstance(listener: CannedResponseListener): CannedResponseDialog {
            val dialog = CannedResponseDialog()
            dialog.setListener(listener)
            return dialog
        }

        private val LOADER_ID = CannedResponseDialog::class.java.hashCode()
        private val projection: Array<String>? = null
    }
}
