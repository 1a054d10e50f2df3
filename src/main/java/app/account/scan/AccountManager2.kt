/*
 * Runs background scans of the visible accounts in the account table and tracks how often each one
 * fails to connect. start builds a thread pool and an AccountMonitor. startScan then spawns a
 * single scan thread, held under a wake lock, that picks the accounts that are due, runs an
 * AccountThread for each on the pool and re-arms the scan alarm through ScanScheduler. Each
 * AccountThread reports back through a callback posted to the handler; there the disconnect
 * counters in the account row are updated, a notification may be shown and the listener is told.
 * When the monitor asks for a reset, the pool and monitor are stopped and rebuilt on that same
 * handler.
 */
package app.account.scan

import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.DatabaseUtils
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock
import android.preference.PreferenceManager
import android.provider.BaseColumns
import android.provider.Telephony
import android.text.TextUtils
import android.util.Log
import app.backup.ActivityIntents
import app.backup.AppConstants
import app.backup.BillingManager
import com.pelvofen.mailapplib.R
import logging.Logger
import app.alerts.provider.AlertUris
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class AccountManager2(mContext: Context, mListener: AccountListener) {

    private val listener: AccountListener
    private val context: Context
    private var executor: ThreadPoolExecutor? = null
    private var scanner: AccountMonitor? = null
    private var running = false
    private val alarms: ScanScheduler
    private var wakeLock: PowerManager.WakeLock? = null
    private val prefs: SharedPreferences

    /**
     * Handler() binds to the Looper of the thread that constructs this object, so that thread must
     * have a Looper; every scan result and reset request runs on it.
     */
    private val handler = Handler()
    private val monitorCallback: MonitorCallback

    /**
     * Set by suspend and interrupt so that the next scan thread reschedules the alarm from the
     * database even when an alarm is already pending.
     */
    private var pendingRescan = false

    /**
     * Written by startScan under the object lock and cleared by the scan thread itself; it is
     * non-null only while a scan thread is alive.
     */
    @Volatile
    private var scanThread: Thread? = null
    /**
     * Read by isScanning on the caller's thread while the scan thread clears it, hence volatile.
     */
    @Volatile
    private var scanInProgress: Boolean

    init {
        this.context = mContext
        this.listener = mListener
        scanInProgress = false
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
        alarms = ScanScheduler(mContext)
        monitorCallback = MonitorCallback()
    }

    /**
     * Creates the thread pool and starts the account monitor.
     */
    fun start() {
        // scanner is assigned only here, so refresh, suspend, interrupt and isScanning throw
        // through !! until start has run once.
        if (!running) {
            val maxThreads = 64
            val queue = SynchronousQueue<Runnable>()
            val rejectionHandler: RejectedExecutionHandler = TaskRejectionHandler()
            // A SynchronousQueue holds no tasks: each execute hands off to an idle thread or
            // creates one, up to 64, after which TaskRejectionHandler is called. Threads beyond
            // the single core thread exit after 10 idle seconds.
            executor = ThreadPoolExecutor(1, maxThreads, 10L, TimeUnit.SECONDS, queue, rejectionHandler)
            scanner = AccountMonitor(this.context, executor!!, monitorCallback)
            scanner!!.startMonitor()
            running = true
        }

    }

    /**
     * Stops the monitor thread and kills all running thread and tasks. Allows
     * an orderly shutdown of the thread pool.
     */
    fun stop() {
        if (running) {
            scanner!!.stopAllThreads()
            scanner!!.stopMonitor()
            // shutdownNow interrupts the running tasks and leaves the executor unusable, so start
            // always builds a new one.
            executor!!.shutdownNow()
        }
        /*
		 * If it is shutdown, set up for a future run from the start.
		 */
        running = false
    }

    /**
     * @return Whether any active task threads exist
     */
    val isScanning: Boolean
        get() = scanner!!.hasIdleThread() || scanInProgress

    /**
     * @return Returns true if running.
     */
    fun isRunning(): Boolean {
        return this.running
    }

    /**
     * Cancels and reschedules the scan alarm on API 23 and above.
     */
    fun rescheduleAlarm() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarms.cancelAlarm()
            alarms.scheduleFromDatabase()
        }
    }

    /**
     * Creates a scan task for the account and registers it with the monitor.
     * @param accountVals
     * @return
     */
    private fun createTask(accountVals: ContentValues): AccountThread {
        // Falls back to profile 1 when no active profile was stored.
        val profileId = prefs.getInt("active_profile_id", 1)
        val profileName = AlertUris.ProfileStore.getProfileName(context, profileId.toString())
        val taskCallback = object : AccountThread.ScanCallback {
            override fun onMessageProcessed() {

            }

            override fun onScanFinished(task: AccountThread?, id: Int, code: Int) {

                // The result is handled on the handler thread, so the row update, notification and
                // listener call never run on the pool thread.
                handler.post(Runnable {
                    val updateValues = queryAccount(id.toString())
                    if (updateValues == null) {
                        Log.i(TAG, "connect values null -- account deleted?")
                        return@Runnable
                    }

                    var disconnects = updateValues.getAsInteger("disconnects")
                    var shownDisconnects = updateValues.getAsInteger("shownDisconnects")
                    // Only code 1 counts as a disconnect; any other code resets disconnects to 0
                    // and shownDisconnects to 1, which restarts the notification threshold.
                    if (code == 1) {
                        Logger.warn(TAG, "disconnect event recorded")
                        disconnects += 1
                    } else {
                        // Reset disconnects on any result other than a connect error
                        disconnects = 0
                        shownDisconnects = 1

                        // Remove possible disconnect notification
                        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        // Same id 64 that showDisconnectNotification posts under, so a successful
                        // scan removes that notice.
                        nm.cancel(64)
                        ActivityIntents.onAccountConnected()
                    }

                    // Clearing drops _id and description, so the update writes only the two
                    // counters.
                    updateValues.clear()
                    updateValues.put("disconnects", disconnects)
                    updateValues.put("shownDisconnects", shownDisconnects)
                    updateDisconnectCount(id.toString(), updateValues)

                    val notifyOnDisconnect = prefs
                            .getBoolean("show_disconnects", true)

                    // Defaults to true, so disconnect notices are shown unless the preference was
                    // turned off.
                    if (notifyOnDisconnect) {
                        maybeNotifyDisconnects(id.toString())
                    }
                    listener.onAccountChanged(id)

                    if (task != null) {
                        // Removing the thread from the monitor lets the next scan start a new task
                        // for this account.
                        scanner!!.removeAccountThread(task)
                    }
                })
            }
        }
        val at = AccountThread(context, accountVals, profileId, profileName, handler, taskCallback)
        // Registering before execute lets scanner.isScanning(accountId) skip this account on later
        // scans.
        scanner!!.addAccountThread(at)
        return at
    }

    private fun updateDisconnectCount(accountId: String, conVals: ContentValues) {
        val resolver = context.contentResolver
        if (resolver.update(AlertUris.accountTableUri, conVals,
                        "_id=?", arrayOf(accountId)) <= 0) {
            Log.w(TAG, "disconnect count not updated")
        }
    }

    private fun queryAccount(accountId: String): ContentValues? {
        val resolver = context.contentResolver
        var conVals: ContentValues? = null
        val projection = arrayOf(BaseColumns._ID, "description", "disconnects", "shownDisconnects")
        val c = resolver.query(AlertUris.accountTableUri, projection,
                BaseColumns._ID + "=?", arrayOf(accountId), null)
        c.use {
            // Leaves conVals null when no row matches, e.g. when the account was deleted; use
            // closes the cursor in both cases.
            if (c != null && c.count != 0) {
                c.moveToFirst()
                conVals = ContentValues()
                DatabaseUtils.cursorRowToContentValues(c, conVals)
            }
        }
        return conVals
    }

    /**
     * Called when an account keeps disconnecting.
     * @param accountId
     */
    private fun maybeNotifyDisconnects(accountId: String) {
        val c = queryAccount(accountId)
        if (c == null) return
        val description = c.getAsString("description")
        val disconnects = c.getAsInteger("disconnects")
        val notifsCount = c.getAsInteger("shownDisconnects")
        val tempId = c.getAsInteger(BaseColumns._ID)
        // The threshold grows with each notice: with shownDisconnects 1 it fires at 3 disconnects;
        // the counters then become 0 and 2, so the next notice needs 6.
        val notified = disconnects >= notifsCount * 3
        if (notified) {
            val n = notifsCount + 1
            showDisconnectNotification(context, description)
            if (ActivityIntents.shouldShowPopup(context, false, true)) {
                val title = context.getString(R.string.disconnect_notification_title)
                val text = String.format(context.getString(R.string.disconnect_notification_text), description)
                ActivityIntents.showPopupAlert(context, -1, title, "", "", text, tempId, "", 4)
            }
            Logger.info(TAG, "sent disconnect notification")
            // The whole queried row, with _id and description, is written back along with the two
            // new counters.
            c.put("disconnects", 0)
            c.put("shownDisconnects", n)
            updateDisconnectCount(accountId, c)
        }
    }

    private fun showDisconnectNotification(context: Context, account_name: String) {
        val tickerText = String.format(context.getString(
                R.string.disconnect_notification_ticker_text), account_name)
        val title = context
                .getString(R.string.disconnect_notification_title)
        val text = String.format(context.getString(
                R.string.disconnect_notification_text_short), account_name)
        ActivityIntents.showNotification(context, 64, tickerText, title, text)
    }

    private fun shouldScanAccounts(): Boolean {
        // Scanning is on unless "is_ets" is true; in that case it goes ahead only when the default
        // SMS app is AppConstants.EMAIL_TO_SMS_PACKAGE.
        var shouldScan = !prefs.getBoolean("is_ets", false)
        if (!shouldScan) {
            val smsApp = Telephony.Sms.getDefaultSmsPackage(context)
            if (!TextUtils.isEmpty(smsApp) && smsApp == AppConstants.EMAIL_TO_SMS_PACKAGE) {
                shouldScan = true
            }
            if (!shouldScan) {
                Logger.info(TAG, "Not scanning accounts: EmailToSms is not the default SMS app")
            }
        }

        return shouldScan
    }

    /**
     * Scans the account table and adds all enabled accounts to the monitor.
     */
    private fun scanAccounts(force: Boolean) {
        val resolver = context.contentResolver
        val projection: Array<String>? = null
        // Only visible accounts are scanned, the same filter ScanScheduler uses to compute the
        // alarm interval.
        val where = "hidden=0"
        var accountCursor: Cursor? = null
        try {
            accountCursor = resolver.query(AlertUris.accountTableUri, projection, where, null, null)

            if (accountCursor == null || accountCursor!!.count == 0) {
                Log.i(TAG, "scanAccountTable(): No accounts to scan")
            } else {
                Log.i(TAG, "scanAccountTable(): " + accountCursor!!.count + " accounts to scan")
                // A paused scan skips every account unless force is set; the cursor is still
                // closed in finally.
                if (!ActivityIntents.isScanPaused(prefs) || force) {
                    while (true) {
                        if (!accountCursor!!.moveToNext()) {
                            break
                        }
                        /*
						 * Connect to the accounts that are due and not already
						 * being scanned.
						 */
                        val accountId = accountCursor!!.getInt(accountCursor!!
                                .getColumnIndexOrThrow(BaseColumns._ID))
                        val description = accountCursor!!.getString(accountCursor!!.getColumnIndexOrThrow("description"))
                        val sysCheckInterval = accountCursor!!.getInt(accountCursor!!
                                .getColumnIndexOrThrow("checkInterval"))
                        val lastScanTime = accountCursor!!.getLong(accountCursor!!
                                .getColumnIndexOrThrow("lastScanTime"))
                        // Per row: an account already running is skipped even when force is set;
                        // otherwise it runs if due. For example, a checkInterval of 300000 ms is
                        // due once more than 290000 ms have elapsed, because isScanDue subtracts a
                        // 10 second margin.
                        if (!scanner!!.isScanning(accountId)) {
                            if (alarms.isScanDue(description, sysCheckInterval, lastScanTime) || force) {
                                val accountVals = ContentValues()
                                DatabaseUtils.cursorRowToContentValues(accountCursor, accountVals)
                                val task = createTask(accountVals)
                                // The task's wake lock is taken before execute so the device stays
                                // awake until a pool thread runs it; TaskRejectionHandler releases
                                // it if execute is refused.
                                task.acquireWakeLockIfNeeded()
                                executor!!.execute(task)
                                // Stored as elapsedRealtime because isScanDue subtracts it from
                                // that same clock.
                                ScanScheduler.Companion.setLastScanTime(this.context, accountId, SystemClock.elapsedRealtime())
                            } else {
                                Logger.debug(TAG, "not scan time: $description")
                            }
                        } else {
                            Log.i(TAG, "already scanning: $description")
                        }
                        /* Without feature 1 unlocked, only the first account is scanned. */
                        val billingManager = BillingManager(this.context)
                        // A single account is never cut off, because the check needs more than one
                        // row. With three accounts and feature 1 locked, the loop ends after the
                        // first row.
                        if (accountCursor!!.count > 1 && !billingManager.isFeatureUnlocked(1)) {
                            Logger.info(TAG, "Scan of accounts complete: AP01")
                            break
                        }
                    }
                }
            }
        } finally {
            // use closes the cursor and does nothing when the query returned null.
            accountCursor.use {
            }
        }
    }

    fun refresh() {
        scanner!!.checkAndReset()
    }

    fun suspend() {
        scanner!!.stopAllThreads()
        // The running tasks are stopped, and the flag makes the next scan thread re-arm the alarm.
        pendingRescan = true
    }

    fun interrupt() {
        scanner!!.cancelScheduledReset()
        pendingRescan = true
    }

    fun clearLastScanTimes() {
        alarms.resetScanTimes()
    }

    /**
     * Scans the accounts on a background thread unless a scan thread is
     * already running.
     * @param force
     */
    @Synchronized
    fun startScan(force: Boolean) {
        // Set even when a scan thread already exists, so isScanning reports true right away; the
        // running thread clears it when it ends.
        scanInProgress = true
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Not reference counted, so a single release() frees the lock however often it was
        // acquired. The field takes the new lock only when a scan thread starts.
        val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock:" + SystemClock.elapsedRealtime())
        lock.setReferenceCounted(false)
        Log.i(TAG, "AccountManager: Acquiring wakelock")
        // The timeout (30 minutes, as in MailAppService) bounds how long the lock can stay held.
        lock.acquire(30 * 60 * 1000L)
        // Only one scan thread runs at a time. A call made while one is alive releases its own new
        // lock at once and scans nothing.
        if (scanThread == null) {
            wakeLock = lock
            val scan: Runnable = Runnable {
                try {
                    if (shouldScanAccounts()) {
                        scanAccounts(force)
                    }
                } finally {
                    // Cleared in finally so a failing scan still releases the wake lock and
                    // re-arms the alarm.
                    scanInProgress = false
                    Log.i(TAG, "AccountManager: Releasing wakelock")
                    try {
                        // release can throw if the lock already timed out or was released, so the
                        // error is logged, not raised.
                        if (wakeLock?.isHeld == true) {
                            wakeLock?.release()
                        }

                    }
                    catch (e : Exception) {
                        Logger.error(TAG, "AccountManager wakelock is under-locked or has been removed")
                    }

                    // Make sure a scan alarm is scheduled
                    if (!alarms.hasPendingAlarm() || pendingRescan) {
                        alarms.scheduleFromDatabase()
                        pendingRescan = false
                    }

                }
                // Taken under the same lock as startScan, so a new call sees either the live
                // thread or null and never starts a second one.
                synchronized(this@AccountManager2) {
                    scanInProgress = false
                    scanThread = null
                }
            }
            Log.i(TAG, "AccountManager: Starting thread")
            scanThread = Thread(scan)
            scanThread!!.setName("AccountManagerThread")
            scanThread!!.start()
        } else {
            Log.i(TAG, "AccountManager: Releasing wakelock")
            if (lock.isHeld) {
                lock.release()
            }
        }
    }

    interface AccountListener {
        /**
         * Called after a scan of the account has finished.
         * @param accountId
         */
        fun onAccountChanged(accountId: Int)
    }

    inner class MonitorCallback : AccountMonitor.ResetListener {
        /**
         * Posted to the handler so that stop and start run on the same thread as the scan
         * callbacks, in that order; this builds a new executor and monitor.
         */
        override fun reset() {
            handler.post(Runnable {
                Log.w(TAG, "reset(): account monitor has requested a reset")
                stop()
                start()
            })
        }
    }

    private inner class TaskRejectionHandler : RejectedExecutionHandler {
        override fun rejectedExecution(runnable: Runnable, executor: ThreadPoolExecutor) {
            Log.e(TAG, "rejectedExecution: Thread rejected")
            // Only AccountThread tasks carry a wake lock; other runnables are dropped after the
            // log line.
            if (runnable is AccountThread) {
                val t = runnable as AccountThread
                val accountId = t.getSettings().getAccountId()

                val description = t.getSettings().getDescription()
                Log.e(TAG, "Account thread rejected: " + accountId + " " + description)

                t.releaseWakeLockQuietly()
            }
        }
    }

    companion object {
        private val TAG = AccountManager2::class.java.name
    }
}
