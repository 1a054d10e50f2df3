/*
 * Lets the user pick a check interval from a fixed list and reports it to a Listener in
 * milliseconds, or reports a cancel. The row texts come from the idle_retry string array, while
 * the milliseconds come from the click position in onCreateView. The array order and the position
 * mapping must therefore stay aligned. Selecting a row never dismisses the dialog; with a listener
 * set, closing is left to it.
 */
package app.dialog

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
import java.util.ArrayList

/**
 * Check interval picker
 */
class CheckIntervalDialog : BaseDialog() {
    interface Listener {
        /**
         * @param milli Milliseconds
         */
        fun onIntervalSelected(dialog: DialogFragment?, milli: Int)
        fun onCancel(dialog: DialogFragment?)
    }
    
    /**
     * Set only by create or setListener and never stored in arguments, so a dialog recreated
     * by the framework starts with null here until setListener is called.
     */
    private var listener: Listener? = null
    
    /**
     * Passes resource 0 to ArrayAdapter because getView inflates row_text_icon itself and fills
     * only its txt view.
     */
    inner class IntervalAdapter(context: Context, list: List<String>) : ArrayAdapter<String>(context,0, list) {
        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            var view = view
            // Reuses a recycled row when one is given, otherwise inflates a new one without a
            // parent.
            if (view==null)
                view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.row_text_icon, null)
            
            view!!.findViewById<TextView>(R.id.txt).text = getItem(position)
            
            return view
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////
    // Statics
    ////////////////////////////////////////////////////////////////////////////////////////

    companion object {
        private val TAG = CheckIntervalDialog::class.java.name
        
        fun create(listener: Listener): CheckIntervalDialog {
            val dlg = CheckIntervalDialog()
            assignListener(dlg, listener)
            return dlg
        }
        
        private fun assignListener(dlg: CheckIntervalDialog, listener: Listener) {
            dlg.listener = listener
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////
    // Life cycle
    ////////////////////////////////////////////////////////////////////////////////////////
    
    fun setListener(listener: Listener) {
        this.listener = listener
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_check_interval, container, false)

        //////////////////////////////////////////////////////////////////////////////
        // Title
        //////////////////////////////////////////////////////////////////////////////

        dialog!!.setTitle(R.string.dialog_check_interval_title)
        
        //////////////////////////////////////////////////////////////////////////////
        // List options
        //////////////////////////////////////////////////////////////////////////////

        val lst = v.findViewById<ListView>(R.id.lst)
        lst.setSelector(android.R.color.transparent)
        lst.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val interval: Int
            // The position picks the minutes: 0 gives 60000 (1 min), 1 gives 120000 (2 min), 2
            // gives 300000 (5 min) and 3 gives 600000 (10 min); any later row, such as position 4,
            // yields 0.
            when (position) {
                0 -> interval = 60000
                1 -> interval = 60000*2
                2 -> interval = 60000*5
                3 -> interval = 60000*10
                else -> interval = 0
            }
            // The dialog stays open after a pick; with no listener the click is dropped.
            listener?.onIntervalSelected(this, interval)
        }
        // Rows are shown in the array's order, so an entry past index 3 reports 0 through the
        // mapping above.
        val arr = resources.getStringArray(R.array.idle_retry)
        val list = ArrayList<String>(arr.toList())
        // activity!! relies on the fragment being attached, which holds while onCreateView runs.
        lst.adapter = IntervalAdapter(activity!!, list)
        
        //////////////////////////////////////////////////////////////////////////////
        // Buttons
        //////////////////////////////////////////////////////////////////////////////

        val btn: Button
        btn = v.findViewById(R.id.btn_cancel)
        btn.setOnClickListener {
            // With no listener the dialog dismisses itself, and any exception from dismiss is
            // printed and ignored.
            if (listener==null) {
                Log.w(TAG, "no listener")
                try {
                    dismiss()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                return@setOnClickListener
            }
            listener!!.onCancel(this)
        }
        
        return v
    }
}
