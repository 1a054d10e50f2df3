/*
 * Shows the wearable devices from WearableDevices.DEVICES in a dialog and reports either the
 * tapped device's id or a cancel to a Listener. newInstance sets the listener on the fragment
 * instance and not in its arguments, so a dialog rebuilt by the framework has no listener until
 * setListener is called. onCreateView inflates the list layout and wires the row click and the
 * cancel button. It then builds the AccessoryAdapter, which fills the rows and also serves the
 * click lookup by position. A selection never closes the dialog here; with a listener set, closing
 * is left to it.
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
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.alerts.provider.AlertUris.WearableDevices
import app.main.BaseDialog
import com.pelvofen.mailapplib.R
import java.util.Objects

/**
 * Accessory picker
 */
class AccessoryPickerDialog : BaseDialog() {
    /**
     * Receives the outcome; accessory is the id field of the chosen WearableDevice, not its
     * position in the list.
     */
    interface Listener {
        fun onAccessorySelected(dlg: DialogFragment, accessory: Int)
        fun onCancel(dlg: DialogFragment)
    }
    
    /**
     * Built at the end of onCreateView; the click handler reads it with !!, and rows can only be
     * tapped once this adapter is attached.
     */
    private var adapter: AccessoryAdapter? = null
    private var listener: Listener? = null
    
    /**
     * Rows come from WearableDevices.DEVICES in its own order. Each row shows the
     * device's icon and the label resource looked up by its id.
     */
    inner class AccessoryAdapter(context: Context) : ArrayAdapter<WearableDevices.WearableDevice>(context,R.layout.row_icon_text, WearableDevices.DEVICES) {
        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            var view = view
            // Reuses a recycled row when one is passed, otherwise inflates a new one without a
            // parent.
            if (view==null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                Objects.requireNonNull(inflater)
                view = inflater.inflate(R.layout.row_icon_text, null)
            }
            
            // A null item leaves the row's icon and text as they were.
            getItem(position)?.apply {
                (view!!.findViewById(R.id.img_icon) as ImageView).setImageResource(iconRes)
                (view.findViewById(R.id.txt) as TextView).setText(WearableDevices.DeviceLookup.getLabelResForDevice(id))
            }
            
            return view!!
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////
    // Statics
    ////////////////////////////////////////////////////////////////////////////////////////

    companion object {
        private val TAG = AccessoryPickerDialog::class.java.name

        fun newInstance(listener: Listener): AccessoryPickerDialog {
            val dlg = AccessoryPickerDialog()
            assignListener(dlg, listener)
            return dlg
        }

        private fun assignListener(dlg: AccessoryPickerDialog, listener: Listener) {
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
        // A theme id of 0 lets DialogFragment use its default theme, and STYLE_NORMAL keeps the
        // window title that onCreateView sets.
        setStyle(DialogFragment.STYLE_NORMAL, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {        
        val v = inflater.inflate(R.layout.dialog_list, container, false)

        //////////////////////////////////////////////////////////////////////////////
        // Title
        //////////////////////////////////////////////////////////////////////////////

        dialog!!.apply {
            // dialog is non-null here when the fragment is shown as a dialog, because the dialog
            // is created before onCreateView runs.
            setTitle(R.string.accessory)
        }
        
        //////////////////////////////////////////////////////////////////////////////
        // List options
        //////////////////////////////////////////////////////////////////////////////

        val lst = v.findViewById(R.id.lst) as ListView
        lst.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val device = adapter!!.getItem(position)
            
            device?.let {
                // Passes the device id, not the position; with no listener the tap does nothing.
                listener?.onAccessorySelected(this@AccessoryPickerDialog, it.id)
            }
        }

        //////////////////////////////////////////////////////////////////////////////
        // Buttons
        //////////////////////////////////////////////////////////////////////////////

        val btn: Button
        btn = v.findViewById(R.id.btn_cancel)
        btn.setOnClickListener {
            // With no listener, nothing else would close the dialog, so it dismisses itself; any
            // exception from dismiss is printed and ignored.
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

        // activity!! relies on the fragment being attached, which holds while onCreateView runs.
        adapter = AccessoryAdapter(activity!!)
        lst.adapter = adapter
        
        return v
    }
}
