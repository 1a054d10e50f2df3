/*
 * Loads installed apps on a background AsyncTask and lists them with icon and label, reporting the
 * tapped app's package name or a cancel to a Listener. The "type" argument read in onCreate picks
 * the query: 0 loads all apps, and any other value loads only launchable ones. onCreateView hides
 * the list and shows the progress view. onActivityCreated starts LoadAppsTask, whose onPostExecute
 * builds the adapter from the apps field and swaps the two views. onDestroyView cancels a load
 * that is still pending, and the listener lives only on the instance, as in the other picker
 * dialogs.
 */
package app.dialog

import android.content.Context
import android.content.pm.ResolveInfo
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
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
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.backup.ActivityIntents
import app.main.BaseDialog
import logging.Logger
import com.pelvofen.mailapplib.R
import java.util.Objects

/**
 * App Picker
 */
class AppPickerDialog : BaseDialog() {

    interface Listener {
        fun onAppSelected(dialog: DialogFragment?, packageName: String?)
        fun onCancel(dialog: DialogFragment?)
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Help classes
    ////////////////////////////////////////////////////////////////////////////////////////


    inner class AppAdapter(context: Context, list: List<ResolveInfo>) : ArrayAdapter<ResolveInfo>(context, R.layout.row_icon_text,list) {
        /**
         * Reuses a recycled row when one is given, otherwise inflates a new one without a parent.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            
            if (v==null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                Objects.requireNonNull(inflater)
                v = inflater.inflate(R.layout.row_icon_text, null)
            }
                    
            val app = getItem(position)

            val pm = v!!.context.packageManager
            val ctx = v.context    
            
            // Icon tries the activity's own icon first, then the app's launcher mipmap; a failing
            // load is printed and yields null, which leaves the ImageView empty.
            val drawable = try { app?.activityInfo?.loadIcon(pm) } catch (ex: Exception) { ex.printStackTrace(); null } ?: 
                try { ContextCompat.getDrawable(activity!!, R.mipmap.ic_launcher) } catch (ex: Exception) { ex.printStackTrace(); null }

            (v.findViewById(R.id.img_icon) as ImageView).setImageDrawable(drawable)

            val packageName = app?.activityInfo?.packageName ?: ""
            // Label comes from ActivityIntents.getAppLabel, with the package name passed as ""
            // when the entry has none.
            var label = ActivityIntents.getAppLabel(activity, packageName)
            // When no label is found, the raw package name is shown, except the name "None", which
            // shows the prompt_me string; an empty package name keeps label null, so the TextView
            // shows nothing.
            if (app != null && label == null && !TextUtils.isEmpty(app.activityInfo.packageName)) {
                label = if (app.activityInfo.packageName == "None")
                        ctx.getString(R.string.prompt_me) else
                    app.activityInfo.packageName
            }
            
            val t = v.findViewById(R.id.txt) as TextView
            t.text = label

            return v
        }
    }

    /**
     * Runs the package manager query off the main thread and stores the result in the dialog's
     * apps field instead of returning it; onPostExecute reads that field back on the main thread.
     */
    private inner class LoadAppsTask: AsyncTask<Void, Void, Void?>() {
        override fun doInBackground(vararg params: Void?): Void? {
            var apps: List<ResolveInfo>
            try {
                // type 0 selects getAllApps, and any other value selects getLaunchableApps; a null
                // activity also throws here and takes the catch path.
                apps = if (type == 0) ActivityIntents.getAllApps(activity!!.applicationContext) else ActivityIntents.getLaunchableApps(activity!!.applicationContext) 
            } catch (ex: Exception) {
                ex.printStackTrace()
                Logger.warn(TAG, "Android platform defect: Package manager cannot retrieve installed apps. Too many apps? [Note: Fixed in Android 5.1]")
                // A failed query is logged and replaced by an empty list, so loading still ends
                // with the list shown and the progress view hidden.
                apps = ArrayList()
            }

            this@AppPickerDialog.apps = apps
            
            return null
        }
        
        override fun onPostExecute(v: Void?) {
            // apps!! holds because doInBackground assigns the field on both the normal and the
            // failing path.
            adapter = AppAdapter(activity!!, apps!!)
            listView!!.adapter = adapter
            listContainer!!.visibility = View.VISIBLE
            progressView!!.visibility = View.GONE
            // Clearing the reference lets onDestroyView skip cancelling a load that has already
            // finished.
            loadTask = null
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////
    // Statics
    ////////////////////////////////////////////////////////////////////////////////////////

    companion object {
        private val TAG = AppPickerDialog::class.java.name

        fun newInstance(listener: Listener): AppPickerDialog {
            val dlg = AppPickerDialog()
            dlg.listener = listener
            return dlg
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////////////////////////////
    

    private var listener: Listener? = null
    private var listView: ListView? = null
    private var apps: List<ResolveInfo>? = null
    private var adapter: AppAdapter? = null
    private var listContainer: View? = null
    private var progressView: View? = null
    /**
     * Query selector from the "type" argument; defaults to 0.
     */
    private var type: Int = 0
    /**
     * Kept only so onDestroyView can cancel an unfinished load; it is null before
     * onActivityCreated and after completion or cancellation.
     */
    private var loadTask: AsyncTask<Void, Void, Void?>? = null
    
    ////////////////////////////////////////////////////////////////////////////////////////
    // Life cycle
    ////////////////////////////////////////////////////////////////////////////////////////


    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, 0)
        arguments?.apply {
            type = this.getInt("type", 0)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onActivityCreated runs after onCreateView, so listView, listContainer and progressView
        // are already found when onPostExecute uses them.
        loadTask = LoadAppsTask().execute()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_list, container, false)

        //////////////////////////////////////////////////////////////////////////////
        // Title
        //////////////////////////////////////////////////////////////////////////////

        dialog!!.setTitle(R.string.dialog_client_title)
        
        //////////////////////////////////////////////////////////////////////////////
        // List
        //////////////////////////////////////////////////////////////////////////////

        listView = v.findViewById(R.id.lst) as ListView
        listContainer = v.findViewById(R.id.lst_lyt)
        if (listContainer != null) {
            // The list starts hidden behind the progress view until onPostExecute swaps their
            // visibility.
            listContainer!!.visibility = View.GONE
        }
        progressView = v.findViewById(R.id.prb_lyt)
        if (progressView != null) {
            progressView!!.visibility = View.VISIBLE
        }
        listView?.setSelector(android.R.color.transparent)
        // adapter is only set after loading finishes, and rows exist only from then on, so a tap
        // always finds it.
        listView!!.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val app = adapter!!.getItem(position)
            
            if (app!=null) {
                val pkgName = app.activityInfo.packageName
                listener?.onAppSelected(this, pkgName)
            }
        }

        //////////////////////////////////////////////////////////////////////////////
        // Buttons
        //////////////////////////////////////////////////////////////////////////////

        val btn: Button
        btn = v.findViewById(R.id.btn_cancel)
        btn.setOnClickListener(View.OnClickListener {
            // With no listener the dialog dismisses itself, and any exception from dismiss is
            // printed.
            if (listener==null) {
                Log.w(TAG, "no listener")
                try {
                    dismiss()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                return@OnClickListener
            }
            listener!!.onCancel(this)
        })

        return v
    }

    override fun onDestroyView() {
        try {
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the
            // finished load does not touch views that are being destroyed.
            loadTask?.let {
                if (!it.isCancelled) {
                    try {
                        it.cancel(true)
                        loadTask = null
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        super.onDestroyView()
    }

}
