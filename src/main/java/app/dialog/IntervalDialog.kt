/*
 * Offers a list of check intervals from the check_interval string array and hands the chosen one,
 * converted to milliseconds, to an IntervalListener. An optional "type" argument trims the list
 * for some account types before it reaches the adapter. The listener is a plain field set by
 * create() or setListener. Without it, a tap does nothing and the cancel button just dismisses.
 * With it, the cancel button calls onConfirmed and leaves dismissing to the listener.
 */
package app.dialog

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.alerts.provider.AlertUris
import app.main.BaseDialog
import com.pelvofen.mailapplib.R
import java.util.Objects

class IntervalDialog : BaseDialog() {
    interface IntervalListener {
        fun onIntervalChosen(
            dialog: DialogFragment,
            interval: Int,
        )

        fun onConfirmed(dialog: DialogFragment)
    }

    private var listener: IntervalListener? = null

    fun setListener(listener: IntervalListener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val root = inflater.inflate(R.layout.dialog_check_interval, container, false)
        dialog!!.setTitle(R.string.dialog_check_interval_title)
        val args = arguments
        // -1 stands for no type given and keeps the full list.
        var accountType = -1
        if (args != null) {
            accountType = args.getInt("type", -1)
        }
        val lst = root.findViewById<View>(R.id.lst) as ListView
        // A transparent selector hides the pressed highlight on rows.
        lst.setSelector(android.R.color.transparent)
        lst.onItemClickListener =
            OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                onIntervalSelected(parent, view, position, id)
            }
        val interval = resources.getStringArray(R.array.check_interval)
        // Copied into an ArrayList so the first entry can be removed; for example, labels [a, b,
        // c] become [b, c] for types 2 and 3.
        val intervalList = ArrayList(interval.toList())
        // account types 2 and 3 do not offer the first interval
        if (accountType == 2 || accountType == 3) {
            intervalList.removeAt(0)
        }
        adapter = IntervalAdapter(activity, intervalList)
        lst.adapter = adapter
        (root.findViewById<View>(R.id.btn_cancel) as Button).setOnClickListener { v ->
            onCancelClicked(v)
        }
        return root
    }

    private var adapter: IntervalAdapter? = null

    private fun onCancelClicked(view: View) {
        // Without a listener the dialog closes itself, and any exception from dismiss is printed
        // and swallowed.
        if (listener == null) {
            Log.w(TAG, "no listener")
            try {
                dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return
        }
        listener!!.onConfirmed(this)
    }

    private fun onIntervalSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        // The label is read from the adapter, not from the raw array, so after the first entry is
        // dropped, position 0 maps to the second label of check_interval.
        val interval = adapter!!.getItem(position) as String
        val intervalMillis = AlertUris.AccountProvider.SyncIntervals.getIntervalMillis(
            requireContext(),
            interval,
        )
        // An unset listener gets nothing.
        listener?.onIntervalChosen(this, intervalMillis)
    }

    internal inner class IntervalAdapter(context: Context?, intervalList: List<String>?) :
        ArrayAdapter<String>(context!!, 0, intervalList!!) {
        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup,
        ): View {
            var cv = convertView
            if (cv == null) {
                val li = context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                cv = li.inflate(R.layout.row_text_icon, null)
                Objects.requireNonNull(li)
            }
            val tv = (cv!!.findViewById<View>(R.id.txt) as TextView)
            val text = getItem(position)
            tv.text = text
            val iv = cv.findViewById<View>(R.id.img_icon) as ImageView
            if (text != null) {
                // Labels containing the localized "seconds" word get the ic_batter_low icon. The
                // GONE branches matter because a recycled row may still show the icon from an
                // earlier label.
                if (text.contains(getString(R.string.seconds))) {
                    iv.visibility = View.VISIBLE
                    iv.setImageResource(R.drawable.ic_batter_low)
                } else {
                    iv.visibility = View.GONE
                }
            } else {
                iv.visibility = View.GONE
            }
            val scale = context.resources.displayMetrics.density
            // The minimum row height is 45dp converted to pixels and rounded: at density 2.0, 45 *
            // 2.0 + 0.5 = 90.5, which becomes 90.
            cv.minimumHeight = (45 * scale + 0.5f).toInt()
            return cv
        }
    }

    companion object Factory {
        private val TAG = IntervalDialog::class.java.name

        fun create(listener: IntervalListener): IntervalDialog {
            val dialog = IntervalDialog()
            dialog.listener = listener
            return dialog
        }
    }
}
