/*
 * Shows a dialog listing the email addresses of one contact, read from the contacts provider, and
 * reports the chosen address to an EmailPickerListener. onCreate reads the contact id,
 * onActivityCreated starts or restarts a CursorLoader keyed by LOADER_ID, and onCursorLoaded picks
 * the outcome. With no rows it shows a toast and reports null, with one row it reports that
 * address at once, and with more it fills the list so the user can tap one. The loader is reset in
 * onDestroyView and destroyed in onDestroy.
 */
package app.dialog

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CursorAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.main.BaseDialog
import app.util.Toaster
import com.pelvofen.mailapplib.R
import java.util.Objects

class EmailPickerFragment : BaseDialog(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Implemented by the host; onAddressPicked receives null when the contact has no address or
     * the result cursor is closed.
     */
    interface EmailPickerListener {
        fun onCancelled(f: androidx.fragment.app.Fragment)
        fun onAddressPicked(f: androidx.fragment.app.Fragment, address: String?)
    }

    private var listView: ListView? = null
    private var adapter: EmailAdapter? = null
    private var listener: EmailPickerListener? = null
    /**
     * Contact whose email rows are queried; Bundle.getInt yields 0 when the "contact_id" key is
     * absent.
     */
    private var contactId: Int = 0
    /**
     * Last cursor passed to onCursorLoaded; a row tap sets it back to null after reporting.
     */
    private var cursor: Cursor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, 0)
        val args = arguments
        // Arguments must be set before onCreate, since newInstance sets none; without them the !!
        // throws.
        contactId = args!!.getInt("contact_id")
        // The adapter starts with no cursor and only receives one when more than one address is
        // found.
        adapter = EmailAdapter(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): android.view.View? {
        val v = inflater.inflate(R.layout.dialog_list, container, false)
        val dialog = dialog
        // Requires the fragment to be shown as a dialog, because the title goes on the fragment's
        // dialog.
        dialog!!.setTitle(R.string.dialog_account_title)
        listView = v.findViewById(R.id.lst)
        listView?.let {
            it.setSelector(android.R.color.transparent)
            // A tap reads the ADDRESS column of the adapter's cursor at the tapped position; with
            // no cursor or no listener nothing is reported.
            it.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val cursor = adapter!!.cursor
                    if (cursor != null && this@EmailPickerFragment.listener != null) {
                        cursor.moveToPosition(position)
                        val address = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS))
                        listener?.onAddressPicked(this@EmailPickerFragment, address)
                        this@EmailPickerFragment.cursor = null
                    }
                }
            }
        }
        val btnCancel = v.findViewById<Button>(R.id.btn_cancel)
        // Without a listener the dialog closes itself; otherwise closing is left to the listener's
        // onCancelled.
        btnCancel.setOnClickListener(View.OnClickListener {
            if (listener == null) {
                Log.w(TAG, "no listener")
                try {
                    dismiss()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                return@OnClickListener
            }
            listener?.onCancelled(this)
        })
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        listView!!.setAdapter(adapter)
        val lm = requireActivity().supportLoaderManager
        val loader: Loader<Cursor>? = lm.getLoader(LOADER_ID)
        // A loader left reset by onDestroyView is restarted so a fresh query runs; otherwise
        // initLoader reuses an existing loader or builds one through onCreateLoader.
        if (loader != null && loader.isReset()) {
            lm.restartLoader(LOADER_ID, null, this)
        } else {
            lm.initLoader(LOADER_ID, null, this)
        }
    }

    override fun onCreateLoader(arg0: Int, arg1: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader: Loading")
        // Selects rows whose CONTACT_ID equals contactId, passed as a bind argument; the null
        // PROJECTION returns every column, in the default sort order.
        return CursorLoader(
            requireActivity(), ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            PROJECTION, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
            arrayOf(contactId.toString()), null
        )
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.i(TAG, "onLoadFinished(): reset")
        // Detaches the cursor so the list no longer reads data the loader is releasing, then
        // dismisses the dialog; failures are printed and ignored.
        adapter!!.swapCursor(null)
        try {
            dialog!!.dismiss()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        onCursorLoaded(loader, data)
    }

    /**
     * Example: zero addresses give a toast and onAddressPicked(null), one address is reported
     * without showing a list, three addresses are shown as three rows.
     */
    fun onCursorLoaded(loader: Loader<Cursor>, data: Cursor?) {
        Log.i(TAG, "onLoadFinished(): Finishing")
        // Results that arrive after the fragment is detached are dropped, because the toast and
        // getString need a context.
        if (context == null) {
            // not attached
            return
        }
        cursor = data
        if (data == null || data.isClosed || data.count == 0) {
            Toaster.show(context, getString(R.string.no_email_address), Toast.LENGTH_LONG)
            // Nothing is reported if no listener was set.
            listener?.onAddressPicked(this, null)
        } else if (data!!.count == 1) {
            data.moveToFirst()
            val address = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS))
            listener?.onAddressPicked(this, address)
        } else {
            // The loader still owns this cursor; onLoaderReset swaps it out again.
            adapter!!.swapCursor(data)
        }
    }

    fun setListener(listener: EmailPickerListener?) {
        this.listener = listener
    }

    override fun onDestroyView() {
        try {
            val lm = requireActivity().supportLoaderManager
            val loader = lm.getLoader<Cursor>(LOADER_ID)
            // Resetting here makes the next onActivityCreated see isReset and restart the query; a
            // missing loader makes requireNonNull throw, which the catch absorbs.
            Objects.requireNonNull(loader)!!.reset()
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }

        super.onDestroyView()
    }

    override fun onDestroy() {
        try {
            requireActivity().supportLoaderManager.destroyLoader(LOADER_ID)
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
        super.onDestroy()
    }

    /**
     * Binds each row's ADDRESS column into the R.id.txt view of an inflated row_text layout.
     */
    inner class EmailAdapter(context: Context?) : CursorAdapter(context, null, 0) {
        override fun bindView(row: View, context: Context, cursor: Cursor) {
            val txt = row.findViewById<TextView>(R.id.txt)
            txt.text = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS))
        }

        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            return Objects.requireNonNull(inflater).inflate(R.layout.row_text, parent, false)
        }
    }

    companion object {
        private val PROJECTION: Array<String>? = null
        private val TAG = EmailPickerFragment::class.java.name
        /**
         * The class object's hash code is used, so every instance of this fragment shares one
         * loader slot in the activity's loader manager.
         */
        private val LOADER_ID = EmailPickerFragment::class.java.hashCode()

        /**
         * Only the listener is set here; the caller still has to supply the "contact_id" argument
         * before the fragment is created.
         */
        fun newInstance(listener: EmailPickerListener?): EmailPickerFragment {
            val f = EmailPickerFragment()
            f.listener = listener
            return f
        }
    }
}
