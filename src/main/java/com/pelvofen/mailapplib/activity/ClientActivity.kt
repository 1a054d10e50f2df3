/*
 * Lets the user pick which installed app handles email or SMS, then launches it. onCreate reads
 * the intent extras, shows a loading view and submits LoadAppsTask to a single-thread executor;
 * the task fetches the matching ResolveInfo list off the main thread, then on the main thread
 * installs an AppListAdapter and swaps the loading view for the list. A tap launches the chosen
 * package and, when the remember checkbox is on, stores it in the account table or in preferences.
 * A static flag records whether an instance is between onStart and onStop.
 */
package com.pelvofen.mailapplib.activity

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.pelvofen.mailapplib.R
import app.backup.ActivityIntents
import java.lang.ref.WeakReference
import java.util.Objects
import java.util.concurrent.Executors
import java.util.concurrent.Future
import logging.Logger
import app.main.BaseActivity
import app.prefs.PrefsProvider
import app.alerts.provider.AlertUris

class ClientActivity : BaseActivity() {
    private var listView: ListView? = null
    private var adapter: AppListAdapter? = null
    private var accountId = -1
    private var notificationId = 0
    private var rememberSecondary = false
    private var rememberChoice = false
    private var apps: List<ResolveInfo?>? = null
    private var chooserType = 0
    private var loadingView: View? = null
    private var listLayout: View? = null
    private var loadTask: Future<*>? = null
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Closing, going back and starting another activity all use the same slide-in-left,
     * slide-out-right transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.choose_app)
        val intent = intent
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                // Defaults when absent: accountId -1, notificationId -1, chooserType 0. Type 0
                // loads and launches email apps and type 1 SMS apps; any other type loads the SMS
                // list, but a tap on it launches nothing.
                accountId = extras.getInt("account_id", -1)
                notificationId = extras.getInt("notification_info_id", -1)
                rememberSecondary = extras.getBoolean("remember_secondary", false)
                chooserType = extras.getInt("type", 0)
            }
        }
        setContentView(R.layout.activity_client)
        listView = findViewById<ListView>(android.R.id.list)
        // The task is submitted before the views below are looked up, but its UI work is posted to
        // the main thread, which onCreate still occupies, so those views are set by the time that
        // work runs.
        loadTask = executor.submit(LoadAppsTask(this))
        listLayout = findViewById(R.id.lst_lyt)
        listLayout?.visibility = View.GONE
        loadingView = findViewById(R.id.prb_lyt)
        loadingView?.visibility = View.VISIBLE
        listView?.setSelector(android.R.color.transparent)
        listView?.onItemClickListener =
            AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                val info = adapter!!.getItem(position)
                var name =
                    if (info != null) info.activityInfo.packageName else ""
                // An empty package name or the "None" entry is replaced by "generic" before it is
                // stored or launched.
                if (TextUtils.isEmpty(name) || name == "None") {
                    Logger.warn(TAG, "Email app package name is null")
                    name = "generic"
                }
                if (chooserType == 0) {
                    if (rememberChoice) rememberPackage(name)
                    ActivityIntents.launchEmailApp(
                        this@ClientActivity, accountId,
                        name, notificationId
                    )
                } else if (chooserType == 1) {
                    if (rememberChoice) saveSmsPackage(name)
                    ActivityIntents.launchSmsApp(this@ClientActivity, name)
                }
            }
    }

    override fun onDestroy() {
        // cleanup async task
        try {
            // cancel(true) interrupts the loader if it is still running; a task that already
            // finished has set loadTask to null on the main thread, so this is skipped.
            if (loadTask != null) {
                if (!(loadTask!!.isCancelled)) {
                    loadTask!!.cancel(true)
                    loadTask = null
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // shutdown stops the executor from accepting tasks and lets its thread end once idle.
        executor.shutdown()
        super.onDestroy()
    }

    fun onRemember(v: View) {
        // Receives the remember checkbox's view; the checked state only matters when the next row
        // is tapped.
        val checkBox = v as CheckBox
        rememberChoice = checkBox.isChecked
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        inForeground = true
    }

    override fun onStop() {
        super.onStop()
        inForeground = false
    }

    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }

    private fun rememberPackage(snackageName: String) {
        val provider = contentResolver
        val values = ContentValues()
        // The primary or the secondary client column is written, depending on the
        // remember_secondary extra.
        if (!rememberSecondary) values.put(
            "clientPackageName",
            snackageName
        ) else values.put("secondaryClientPackageName", snackageName)
        val uri = AlertUris.accountTableUri
        // Only the row whose _id equals accountId is updated; if no row matches, updated is 0 and
        // the failure is logged without throwing.
        val updated = provider.update(
            uri, values, "_id=?",
            arrayOf(Integer.toString(accountId))
        )
        if (updated <= 0) {
            Logger.error(TAG, "remember decision failed")
        }
    }

    private fun saveSmsPackage(packageName: String) {
        // The SMS choice goes to shared preferences rather than to an account row; apply writes it
        // to disk asynchronously.
        PrefsProvider.getPreferences(applicationContext).edit()
            .putString(
                "sms_package_name", packageName
            ).apply()
    }

    internal class LoadAppsTask(activity: ClientActivity) :
        Runnable {
        /**
         * A weak reference keeps the queued task from holding a destroyed activity in memory; if
         * it has been collected, run does nothing.
         */
        private val activityRef: WeakReference<ClientActivity> = WeakReference(activity)
        /**
         * Runs on the executor thread, so the possibly slow app query does not block the UI.
         */
        override fun run() {
            var activity: ClientActivity? = null
            if (activityRef.get().also { activity = it } != null) {
                val context = activity!!.applicationContext
                if (activity!!.chooserType == 0) activity!!.apps =
                    ActivityIntents.getEmailApps(
                        context
                    ) else activity!!.apps = ActivityIntents.getSmsApps(context)
            }
            val finalActivity: ClientActivity? = activity
            if (finalActivity != null) {
                // Views may only be touched on the main thread
                finalActivity.runOnUiThread {
                    finalActivity.adapter = AppListAdapter(
                        finalActivity,
                        finalActivity.apps, finalActivity.chooserType
                    )
                    finalActivity.listView!!.adapter = finalActivity.adapter
                    finalActivity.listLayout!!.visibility = View.VISIBLE
                    finalActivity.loadingView!!.visibility = View.GONE
                    // Clearing loadTask tells onDestroy there is nothing left to cancel.
                    finalActivity.loadTask = null
                }
            }
        }
    }

    class AppListAdapter(
        context: Context?,
        items: List<ResolveInfo?>?,
        private val mode: Int
    ) : ArrayAdapter<ResolveInfo?>(
        context!!, R.layout.row_icon_text, items!!
    ) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row is reused; only a missing convertView inflates a new row.
            val view: View = convertView ?: run {
                val inflater =
                    context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                Objects.requireNonNull<LayoutInflater>(inflater)
                    .inflate(R.layout.row_icon_text, null)
            }
            val info = getItem(position)
            val pm = context.packageManager
            // get the icon
            var icon: Drawable? = null
            try {
                if (info != null) {
                    // Any failure while loading the icon is caught and printed, and a null icon
                    // falls back to the ic_android mipmap.
                    icon = info.activityInfo.loadIcon(pm)
                    Log.e(TAG, info.activityInfo.packageName)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            if (icon == null) {
                icon = ContextCompat.getDrawable(context, R.mipmap.ic_android)
            }
            val iconView = view.findViewById<ImageView>(R.id.img_icon)
            iconView.setImageDrawable(icon)
            // get the name
            val txtView = view.findViewById<TextView>(R.id.txt)
            var s = if (info != null) ActivityIntents.getAppLabel(
                context,
                info.activityInfo.packageName
            ) else ""
            // When getAppLabel finds no label, the package name is shown instead, except that the
            // email chooser's "None" entry shows the generic chooser text; a row with no
            // ResolveInfo shows an empty label.
            if (s == null) {
                if (!TextUtils.isEmpty(info!!.activityInfo.packageName)) {
                    s = if (mode == 0 && (info.activityInfo.packageName == "None")) {
                        context.getString(R.string.generic_android_email_chooser)
                    } else {
                        info.activityInfo.packageName
                    }
                }
            }
            txtView.text = s
            return view
        }
    }

    companion object {
        private val TAG = ClientActivity::class.java.name

        /**
         * Shared by all instances: set in onStart and cleared in onStop, so with two overlapping
         * instances the later call wins.
         */
        private var inForeground = false
        val isInForeground: Boolean
            get() = inForeground
    }
}
