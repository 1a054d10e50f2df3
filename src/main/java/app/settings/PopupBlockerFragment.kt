/*
 * Shows installed apps as rows with a switch and keeps the package names the user switches on in a
 * string set stored in shared preferences under "popup_blocker_list". onCreate loads a mutable
 * copy of that set and may open the usage access settings screen. onCreateView shows a progress
 * layout and installs the row click handler. onActivityCreated starts LoadAppsTask, whose
 * onPostExecute fills a merged adapter with the app rows plus divider and footer rows and then
 * swaps the progress layout for the list. A row click only changes the set and the switch when
 * BillingManager reports isFeatureUnlocked(5); otherwise it opens the product dialog.
 */
package app.settings

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import app.adapter.FolderBinding
import app.backup.ActivityIntents
import app.backup.BillingManager
import app.main.BaseDialog
import app.prefs.PrefsProvider
import app.util.Toaster
import logging.Logger

import com.pelvofen.mailapplib.R

class PopupBlockerFragment : BaseDialog() {
    private var prefs: SharedPreferences? = null
    /**
     * In-memory copy of the stored set; every change writes the whole set back to preferences.
     */
    private var popupBlockerList: MutableSet<String>? = null

    /**
     * Taken from the "type" argument: 0 loads all apps, any other value loads only launchable
     * apps.
     */
    private var type: Int = 0
    private var progressLayout: View? = null
    private var listLayout: View? = null
    private var listView: ListView? = null
    private var adapter: AppListAdapter? = null
    /**
     * Non-null while a load is pending; cleared in onPostExecute or when onDestroy cancels it.
     */
    private var loadTask: AsyncTask<*, *, *>? = null
    /**
     * Written on the background thread and read in onPostExecute on the main thread.
     */
    private var apps: List<ResolveInfo>? = null
    private val mergeAdapter = FolderBinding()

    private fun hasUsageStatsPermission(context: Context?): Boolean {
        val appOps = requireContext().getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Checks the usage-stats app op for this process's uid and package; only MODE_ALLOWED
        // counts, so MODE_DEFAULT is treated as not granted.
        val mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(),
            requireContext().getPackageName())
        return mode == AppOpsManager.MODE_ALLOWED
    }

    private fun needsUsageAccess(): Boolean {
        // isUsageAccessSupported returns true, so this reduces to whether the permission is
        // missing.
        return isUsageAccessSupported() && !hasUsageStatsPermission(activity)
    }

    private fun isUsageAccessSupported() = true

    private fun requestUsageAccess() {
        // Re-checks the permission so the settings screen is not opened once access is granted.
        if (!hasUsageStatsPermission(activity)) {
            startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
        }
    }

    private fun removeFromBlockList(packageName: String) {
        // Requires onCreate to have run; apply() persists asynchronously.
        popupBlockerList!!.remove(packageName)
        prefs!!.edit().putStringSet("popup_blocker_list", popupBlockerList).apply()
    }

    private fun addToBlockList(packageName: String) {
        // Adding a package already in the set leaves it unchanged but still rewrites the
        // preference.
        popupBlockerList!!.add(packageName)
        prefs!!.edit().putStringSet("popup_blocker_list", popupBlockerList).apply()
    }

    private fun closeActivity() {
        activity!!.finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up button finishes the host activity instead of only dismissing this dialog.
            android.R.id.home -> {
                closeActivity()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Started after the views from onCreateView exist, which onPostExecute relies on.
        loadTask = LoadAppsTask().execute()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(0, 0)
        val args = arguments
        if (args != null) {
            type = args.getInt("type", 0)
        }
        prefs = PrefsProvider.getPreferences(activity)
        val list: Set<String>? = prefs?.getStringSet("popup_blocker_list", null)
        // Work on a copy: the set returned by SharedPreferences must not be modified in place
        popupBlockerList = if (list == null) HashSet(0) else list.toMutableSet()

        setHasOptionsMenu(true)

        // The toast is shown while the settings screen opens on top, so the user sees why it
        // appeared.
        if (needsUsageAccess()) {
            requestUsageAccess()
            Toaster.show(activity, "Need permission to determine foreground app", Toast.LENGTH_LONG)
        }

        // The cast requires an AppCompatActivity host; the title is set only when an action bar
        // exists.
        val activity = activity as AppCompatActivity?
        val actionBar = activity!!.supportActionBar
        if (actionBar != null) {
            actionBar.setTitle(R.string.popup_blocker)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_popup_blocker, container, false)

        listView = v.findViewById(android.R.id.list)
        listLayout = v.findViewById(R.id.lst_lyt)
        if (listLayout != null) {
            // Starts with the list hidden and the progress indicator shown until loading finishes.
            listLayout!!.visibility = View.GONE
        }
        progressLayout = v.findViewById(R.id.prb_lyt)
        if (progressLayout != null) {
            progressLayout!!.visibility = View.VISIBLE
        }

        if (listView != null) {
            listView!!.setSelector(android.R.color.transparent)
        }

        if (listView != null) {
            listView!!.setOnItemClickListener(
                    AdapterView.OnItemClickListener { parent, view, position, id ->
                        val bx: View?
                        var cx: CompoundButton? = null
                        var checked = false

                        // checked holds the new state, the opposite of the current one, but it is
                        // not applied yet. If chk is neither a SwitchCompat nor a ToggleButton,
                        // checked stays false, so an unlocked click removes the package.
                        bx = view.findViewById(R.id.chk)
                        if (bx is SwitchCompat) {
                            cx = bx as CompoundButton?
                            checked = !(cx!!).isChecked()
                        }
                        else if (bx is ToggleButton) {
                            cx = bx as CompoundButton?
                            checked = !(cx as CompoundButton).isChecked
                        }


                        val billingManager = BillingManager(requireActivity().applicationContext)
                        // When the check fails, neither the set nor the switch changes.
                        if (!billingManager.isFeatureUnlocked(5)) {
                            billingManager.showProductDialog(requireActivity(), BillingManager.SKU_BLOCKER!!)
                        }
                        else {
                            // The click position is used directly as an index into the app
                            // adapter, which is the first adapter added to mergeAdapter.
                            val item = adapter!!.getItem(position)
                            val packageName: String
                            if (item != null) {
                                packageName = item.activityInfo.packageName
                                if (checked) {
                                    addToBlockList(packageName)
                                }
                                else {
                                    removeFromBlockList(packageName)
                                }

                            }

                            // The switch is updated only after the set has been saved, so the row
                            // and the stored list stay in step.
                            if (bx is SwitchCompat) {
                                (bx as SwitchCompat).setChecked(checked)
                            }
                            else if (bx is ToggleButton) {
                                (bx as ToggleButton).setChecked(checked)
                            }
                        }
                    }
            )
        }

        return v
    }

    override fun onDestroy() {
        try {
            val task = loadTask
            // Cancelling with interruption stops onPostExecute from running after the fragment is
            // gone.
            if (task != null && !task.isCancelled) {
                task.cancel(true)
                loadTask = null
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        super.onDestroy()
    }

    private inner class LoadAppsTask : AsyncTask<Void, Void, Void?>() {

        /**
         * Runs off the main thread. On any exception it falls back to an empty list so that
         * onPostExecute still gets a non-null apps.
         */
        override fun doInBackground(vararg params: Void): Void? {
            try {
                if (type == 0) {
                    apps = ActivityIntents.getAllApps(requireActivity().applicationContext)
                }
                else {
                    apps = ActivityIntents.getLaunchableApps(requireActivity().applicationContext)
                }
            }
            catch (e: Exception) {
                e.printStackTrace()
                Logger.warn(TAG, "Android platform defect: Package manager cannot retrieve installed apps. Too many apps? [Note: Fixed in Android 5.1]")
                apps = ArrayList()
            }

            return null
        }

        override fun onPostExecute(v: Void?) {
            val activity = activity!!
            // If the activity is finishing, the progress layout stays visible and loadTask is not
            // cleared.
            if (activity.isFinishing) {
                return
            }
            adapter = AppListAdapter(requireActivity(), apps!!)

            // The app rows go first, followed by a divider, the footer text and a second divider.
            mergeAdapter.addAdapter(adapter)
            mergeAdapter.addView(ActivityIntents.RowViews.divider(activity), false)
            mergeAdapter.addView(ActivityIntents.RowViews.footer(activity, R.string.popup_blocker_footer), false)
            mergeAdapter.addView(ActivityIntents.RowViews.divider(activity), false)

            listView!!.adapter = mergeAdapter

            listLayout!!.visibility = View.VISIBLE
            progressLayout!!.visibility = View.GONE

            // Cleared so that onDestroy does not try to cancel a task that has finished.
            loadTask = null
        }
    }

    /**
     * Every row comes from getView, which inflates row_icon_checkbox. The row_icon_text layout
     * passed to the base constructor does not appear in getView.
     */
    inner class AppListAdapter(context: Context, list: List<ResolveInfo>) : ArrayAdapter<ResolveInfo>(context, R.layout.row_icon_text, list) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var lView = convertView
            // A recycled convertView is reused as is; a new row is inflated without a parent.
            if (lView == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
                lView = inflater!!.inflate(R.layout.row_icon_checkbox, null)
            }

            val item = getItem(position)

            var icon: Drawable? = null
            val packageManager = lView!!.context.packageManager
            val context = lView.context
            if (item != null) {
                try {
                    icon = item.activityInfo.loadIcon(packageManager)
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // If the icon cannot be loaded, or there is no item, the app's launcher drawable is
            // used instead.
            if (icon == null) {
                try {
                    icon = ContextCompat.getDrawable(activity!!, R.drawable.ic_launcher)
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            val img = lView.findViewById<ImageView>(R.id.img)
            img.setImageDrawable(icon)

            val txt = lView.findViewById<TextView>(R.id.txt)
            val pkgName: String? = if (item != null) {
                val packageName: String = item.activityInfo.packageName
                // If getAppLabel returns null, the package name is shown instead, except for the
                // package name "None", which shows the prompt_me string.
                var label = ActivityIntents.getAppLabel(activity, packageName)
                if (label == null && !TextUtils.isEmpty(item.activityInfo.packageName)) {
                    if (item.activityInfo.packageName == "None") {
                        label = context.getString(R.string.prompt_me)
                    }
                    else {
                        label = item.activityInfo.packageName
                    }
                }

                label
            }
            else {
                ""
            }

            txt.text = pkgName

            val chk = lView.findViewById<View>(R.id.chk)
            // The switch state is reset on every bind because rows are recycled; otherwise a
            // reused row would keep the previous app's state.
            if (chk is CompoundButton && (chk is SwitchCompat || chk is ToggleButton)) {
                if (item != null) {
                    chk.isChecked = popupBlockerList != null && popupBlockerList!!.contains(item.activityInfo.packageName)
                }
                else {
                    chk.isChecked = false
                }
            }


            return lView
        }
    }

    companion object {
        /**
         * Tag used by Logger when app loading fails.
         */
        private val TAG = PopupBlockerFragment::class.java.name
    }


}
