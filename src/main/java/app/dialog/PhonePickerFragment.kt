/*
 * Shows a dialog listing the phone numbers of one contact, read from the contacts provider, and
 * reports the chosen number to a PhonePickerListener. The contact id comes from the fragment
 * arguments, and onActivityCreated starts or restarts a CursorLoader under LOADER_ID.
 * onCursorLoaded shows a toast and reports null when there are no rows, reports a single number
 * directly, and otherwise hands the cursor to the list so the user can tap a row. The loader is
 * reset when the view is destroyed.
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

class PhonePickerFragment : BaseDialog(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Implemented by the host; onNumberPicked receives null when the contact has no phone rows.
     */
    interface PhonePickerListener {
        fun onCancelled(f: androidx.fragment.app.Fragment)
        fun onNumberPicked(f: androidx.fragment.app.Fragment, number: String?)
    }

    private var listView: ListView? = null
    private var adapter: PhoneAdapter? = null
    private var listener: PhonePickerListener? = null
    /**
     * Contact whose phone rows are queried; Bundle.getInt yields 0 when "contact_id" is absent.
     */
    private var contactId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(androidx.fragment.app.DialogFragment.STYLE_NORMAL, 0)
        val args = arguments
        // Arguments must exist before onCreate, since newInstance sets none; otherwise the !!
        // throws.
        contactId = args!!.getInt("contact_id")
        adapter = PhoneAdapter(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): android.view.View? {
        val v = inflater.inflate(R.layout.dialog_list, container, false)
        val dialog = dialog
        // Requires a dialog-hosted fragment, because the title is set on the fragment's dialog.
        dialog!!.setTitle(R.string.choose_phone_number)
        listView = v.findViewById(R.id.lst)
        listView?.let {
            it.setSelector(android.R.color.transparent)
            // A tap reads the NUMBER column at the tapped position; nothing is reported without a
            // cursor or listener.
            it.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val cursor = adapter!!.cursor
                    if (cursor != null && this@PhonePickerFragment.listener != null) {
                        cursor.moveToPosition(position)
                        val number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        listener?.onNumberPicked(this@PhonePickerFragment, number)
                    }
                }
            }
        }
        val btnCancel = v.findViewById<Button>(R.id.btn_cancel)
        // Without a listener the dialog dismisses itself; with one, closing is left to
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
        // A loader reset by onDestroyView is restarted so the query runs again; otherwise
        // initLoader reuses or creates it.
        if (loader != null && loader.isReset()) {
            lm.restartLoader(LOADER_ID, null, this)
        } else {
            lm.initLoader(LOADER_ID, null, this)
        }
    }

    override fun onCreateLoader(arg0: Int, arg1: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader: Loading")
        // Matches rows whose CONTACT_ID equals contactId as a bind argument; the null PROJECTION
        // returns every column.
        return CursorLoader(
            requireActivity(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            PROJECTION, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
            arrayOf(contactId.toString()), null
        )
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.i(TAG, "onLoadFinished(): reset")
        // Removes the cursor from the adapter so the list stops reading it; unlike the reset path
        // of a dismissing dialog, the dialog stays open.
        adapter!!.swapCursor(null)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        onCursorLoaded(loader, data)
    }

    /**
     * Example: no rows give a toast and onNumberPicked(null), one row reports its number
     * immediately, and two or more rows fill the list.
     */
    fun onCursorLoaded(loader: Loader<Cursor>, data: Cursor?) {
        Log.i(TAG, "onLoadFinished(): Finishing")
        if (data == null || data.count == 0) {
            Toaster.show(context, getString(R.string.no_phone_numbers), Toast.LENGTH_LONG)
            listener?.onNumberPicked(this, null)
        } else if (data!!.count == 1) {
            data.moveToFirst()
            val number = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
            listener?.onNumberPicked(this, number)
        } else {
            // The loader keeps ownership of the cursor; onLoaderReset swaps it out.
            adapter!!.swapCursor(data)
        }
    }

    fun setListener(listener: PhonePickerListener?) {
        this.listener = listener
    }

    override fun onDestroyView() {
        val lm = requireActivity().supportLoaderManager
        val loader = lm.getLoader<Cursor>(LOADER_ID)
        // Marks the loader reset so that the next onActivityCreated restarts it; this expects the
        // loader to exist, because the !! throws otherwise.
        loader!!.reset()
        super.onDestroyView()
    }

    /**
     * Binds each row's NUMBER column into the R.id.txt view of a row_text layout.
     */
    inner class PhoneAdapter(context: Context?) : CursorAdapter(context, null, 0) {
        override fun bindView(row: View, context: Context, cursor: Cursor) {
            val txt = row.findViewById<TextView>(R.id.txt)
            txt.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)))
        }

        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            return inflater.inflate(R.layout.row_text, parent, false)
        }
    }

    companion object {
        private val PROJECTION: Array<String>? = null
        private val TAG = PhonePickerFragment::class.java.name
        /**
         * Derived from the class object's hash code, so all instances share one loader slot in the
         * activity.
         */
        private val LOADER_ID = PhonePickerFragment::class.java.hashCode()

        fun newInstance(listener: PhonePickerListener?): PhonePickerFragment {
            val f = PhonePickerFragment()
            f.listener = listener
            return f
        }
    }
}
