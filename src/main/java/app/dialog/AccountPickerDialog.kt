/*
 * Shows the device's Google-type accounts plus a trailing "Other" entry in a list dialog, and
 * reports the tapped account's name, or a cancel, to a listener set through setListener. onCreate
 * builds the adapter from AccountManager, onCreateView inflates the list and wires the clicks, and
 * onActivityCreated joins the two, relying on the fragment calling them in that order. Without a
 * listener, item taps are only logged and Cancel dismisses the dialog itself.
 */
package app.dialog

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.main.BaseDialog
import com.pelvofen.mailapplib.R
import java.util.Objects

class AccountPickerDialog : BaseDialog() {
    private var adapter: AccountAdapter? = null
    private var listView: ListView? = null
    private var listener: AccountPickerListener? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        listView!!.adapter = adapter
    }

    fun setListener(listener: AccountPickerListener) {
        this.listener = listener
    }

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        setStyle(STYLE_NORMAL, 0)
        val acctManager = AccountManager.get(context)
        val accounts = acctManager.getAccountsByType("com.google")
        // Copied into a mutable list so that a synthetic entry can be appended after the real
        // accounts; with no accounts on the device the list holds only that entry.
        val finalAccounts = accounts.toMutableList()
        finalAccounts.add(Account("Other", "com.google"))
        adapter = AccountAdapter(context, finalAccounts)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_list, container, false)
        dialog!!.setTitle(R.string.dialog_gmail_title)
        listView = v.findViewById(R.id.lst)
        listView?.setSelector(android.R.color.transparent)
        listView?.onItemClickListener = AdapterView.OnItemClickListener { parent:AdapterView<*>, view: View, position: Int, id: Long -> onAccountItemClick(parent, view, position, id) }
        v.findViewById<Button>(R.id.btn_cancel).setOnClickListener { view: View -> onCancelClicked(view) }
        return v
    }

    /**
     * Looks up the row's Account through the adapter and hands over only its name, so picking the
     * last row passes "Other".
     */
    private fun onAccountItemClick(parent:AdapterView<*>, view: View, position: Int, id: Long) {
        if (listener == null) {
            Log.w(TAG, "no listener")
            return
        }
        val account = parent.getItemAtPosition(position) as Account
        listener!!.onAccountChosen(this, account.name)
    }

    /**
     * With a listener set, closing is left to it, since it receives this dialog; otherwise the
     * dialog dismisses itself, and any exception from dismiss is printed rather than thrown.
     */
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

    interface AccountPickerListener {
        fun onAccountChosen(dialog: DialogFragment, mail: String?)
        fun onCancelled(dialog: DialogFragment)
    }

    /**
     * Both context and values must be non-null, as the !! operators throw otherwise.
     */
    inner class AccountAdapter(context: Context?, values: List<Account?>?) : ArrayAdapter<Account>(context!!, R.layout.row_text, values!!) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            // Rows are recycled: a new row_text view is inflated only when the list has none to
            // reuse, and its text is then overwritten with the account name.
            if (convertView == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = Objects.requireNonNull(inflater).inflate(R.layout.row_text, null)
            }
            val account = getItem(position)
            if (account != null) {
                (convertView!!.findViewById<View>(R.id.txt) as TextView).text = account.name
            }
            return convertView!!
        }
    }

    companion object {
        private val TAG = AccountPickerDialog::class.java.name
    }
}
