/*
 * A foreground Android service that, on each start, passes a usage-allowance and licence gate,
 * runs housekeeping, and then acts on the intent's action: account scans, battery trigger changes,
 * stopping or repeating alert sounds, or sending an SMS. onCreate builds the collaborators and
 * onDestroy releases them. The companion's shared ShutdownHandler holds a weak reference to the
 * live instance. Account, battery and playback callbacks post MSG_SHUTDOWN_SERVICE, and the
 * handler stops the service only when nothing is bound, playing, repeating or scanning. A static,
 * reference-counted partial wake lock covers each onStartCommand, and slow work (repeat sounds,
 * SMS, purging) runs on new threads.
 */
package com.pelvofen.mailapplib.service.mail

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.account.scan.AccountManager2
import app.alert.AlertSoundManager
import app.alert.BatteryAlertMonitor
import app.alert.DataUsageMonitor
import app.alert.MailAlertManager
import app.alert.NotificationHelper
import app.alert.ProfileStore
import app.alert.SmsReceiver
import app.alerts.provider.AlertUris
import app.backup.ActivityIntents
import app.backup.AppConstants
import app.backup.BackupManager
import app.backup.BillingManager
import app.backup.MailApp
import app.backup.NotificationUtils
import app.doze.DozeReminder
import app.doze.SnoozeManager
import app.licensing.ErrorCallback
import logging.Logger
import app.prefs.PrefsProvider
import com.pelvofen.mailapplib.R
import toq.ToqNotifier
import java.lang.ref.WeakReference

/**
 * Background service responsible for mail account scanning, battery alerts, and
 * repeat notifications.
 */
class MailAppService : Service() {

    /**
     * Collaborators stay null until onCreate gets past the allowance and paid-version checks. The
     * !! uses in onStartCommand and ShutdownHandler rely on onCreate having reached the point
     * where these are assigned.
     */
    private var accountManager: AccountManager2? = null
    private var batteryManager: BatteryAlertMonitor? = null
    private var player: AlertSoundManager? = null
    private var repeatNotifier: MailAlertManager? = null
    private var preferences: SharedPreferences? = null
    private var monitor: ProfileStore? = null
    /**
     * Goes up only when onBind hands out the player's binder and goes down on each unbind.
     * ShutdownHandler refuses to stop the service while this is above zero.
     */
    private var bindCount = 0
    /**
     * Holds the latest start id; it is only logged.
     */
    private var startId = 0
    /**
     * Built once on Android O and later, then reused for every startForeground(1, ...) call.
     */
    private var notification: Notification? = null

    /**
     * Each listener object is created once per service instance, so the same object is registered
     * with its manager for the instance's whole life.
     */
    private val accountListener = AccountListener()
    private val batteryListener = BatteryListener()
    private val playerListener = PlayerListener()
    private val monitorListener = MonitorListener()
    /**
     * Replaced by a fresh SmsReceiver for each send inside smsLock. ShutdownHandler asks the
     * current one whether it is still handling a send.
     */
    private var smsSender: SmsReceiver = SmsReceiver()
    private val errorListener = ErrorListener()

    /**
     * Returns the sound player's binder only when onCreate created the player, otherwise null.
     * bindCount therefore counts only binds that received a binder.
     */
    override fun onBind(intent: Intent): IBinder? {
        try {
            val bd = player
            if (bd != null) {
                bindCount++
                return bd.binder
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
        return null
    }

    /**
     * The infix `and` binds tighter than `!=`, so this is (flags and FLAG_DEBUGGABLE) != 0. It is
     * true for debuggable builds, which skip the licence gates.
     */
    private fun isDebuggable(): Boolean {
        return applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    override fun onCreate() {
        // Called before any check: on Android O and later, a service started as a foreground
        // service must call startForeground promptly, even when it stops itself right away.
        startForegroundNotification()
        Log.i(TAG, "onCreate")
        // With an empty allowance the service stops before any field is set. The ?. calls in
        // onDestroy then skip the collaborators.
        if (!checkGasTank()) {
            stopSelf()
            return
        }
        preferences = PrefsProvider.getPrefs(applicationContext)
        monitor = ProfileStore(applicationContext).apply {
            addListener(monitorListener)
        }
        // Points the shared handler at this instance before the collaborators start, because their
        // listeners post shutdown messages to it.
        handler.setService(this)
        super.onCreate()
        // A lite build whose paid package is installed stops here, leaving the account manager,
        // battery monitor and player null.
        if (AppConstants.isLite && AppConstants.PAID_INSTALLED_CHECK) {
            if (ActivityIntents.isPaidInstalled(applicationContext, AppConstants.PAID_PACKAGE)) {
                stopSelf()
                return
            }
        }
        accountManager = AccountManager2(applicationContext, accountListener).apply {
            start()
        }
        batteryManager = BatteryAlertMonitor(applicationContext, batteryListener).apply {
            startMonitoring(applicationContext)
        }
        // The player is a shared instance. Phone-state listening starts only when READ_PHONE_STATE
        // is already granted.
        player = AlertSoundManager.getInstance(applicationContext).apply {
            setPlaybackListener(playerListener)
            if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                startPhoneListening()
            }
        }
        repeatNotifier = MailAlertManager.getInstance(applicationContext)


        // -1 is the default when the key is absent. Only value 0 (Toq) reconnects, and installs the
        // applet if the watch lacks it; the result is null only when preferences is null.
        val accessibility = preferences?.getInt("current_accessory", -1)
        if (accessibility != null){
            when(accessibility){
                0->ToqNotifier.factory.getInstance(applicationContext).run { reconnect(); install(applicationContext) }
                else->{

                }
            }
        }
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy startId: $startId")
        // Both calls clear the queue of the companion handler, which outlives this instance, so a
        // queued shutdown check cannot run against a destroyed service.
        handler.removeMessages(MSG_SHUTDOWN_SERVICE)
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
        monitor?.release()
        batteryManager?.stopMonitoring(applicationContext)
        player?.run {
            stopPhoneListening()
            close()
        }
        accountManager?.stop()
        DataUsageMonitor.INSTANCE.onStart()
        stopForeground(true)
        // Afterwards the handler holds a WeakReference to null, so a late shutdown message is
        // logged as a stray signal and ignored.
        handler.setService(null)
    }

    /**
     * Rate-limits purging to once a day. The first call only stores the current time and returns
     * false. A later call returns true once more than 86,400,000 ms (24 h) have passed and
     * restamps. For example, a stamp at 09:00 and a call at 10:00 the next day gives true and
     * moves the stamp to 10:00. Any exception, such as the !! on null preferences, is printed and
     * yields false.
     */
    private fun shouldPurge(): Boolean {
        try {
            val p = preferences!!
            val checkTime = p.getLong("purge_time", 0)
            if (checkTime == 0L) {
                preferences!!.edit().putLong("purge_time", System.currentTimeMillis()).apply()
                return false
            }
            if (System.currentTimeMillis() - checkTime > 86400000L) {
                preferences!!.edit().putLong("purge_time", System.currentTimeMillis()).apply()
                return true
            }
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }
        return false
    }

    /**
     * Null extras are ignored. Otherwise repeatFromAlarm runs on its own thread so the start
     * command does not wait for it.
     */
    private fun playRepeatSound(extras: Bundle?) {
        Log.i(TAG, "Handling repeating sound")
        if(extras == null) return
        Thread { playRepeatSoundTask(this, extras)  }.start()
    }

    /**
     * Each SMS gets its own thread. The sends themselves run one at a time on smsLock in
     * sendSmsTask.
     */
    private fun sendSmsAsync(number: String?, text: String?) {
        Thread { sendSmsTask(this, number, text) }.start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeated on every start, because each start of a foreground service needs its own
        // startForeground call on Android O and later.
        startForegroundNotification()
        this.startId = startId
        Log.i(TAG, "onStartCommand action: " + intent?.action + " startId " + startId)

        // A cancel request suspends and interrupts any scan and stops the service. It returns
        // super's default result without running the allowance or licence gates.
        if(intent?.action != null && intent.action == AppConstants.ACTION_CANCEL_SCAN){
            accountManager?.suspend()
            accountManager?.interrupt()
            stopForeground(true)
            stopSelf()
            return super.onStartCommand(intent, flags, startId)
        }

        // The allowance is checked on every start, and checkGasTank may use some of it up.
        if (!checkGasTank()) {
            stopSelf()
            Log.d(TAG, "onStartCommand: false consume gas")
            return START_NOT_STICKY
        }

        // Held for the rest of this method; the finally block releases it on every return path
        // below.
        acquireWakeLock2(applicationContext, "onStartCommand()")
        try {
            Log.d(TAG, "onStartCommand: maybe try this")
            // The license check is skipped for debuggable builds and for the lite build. When
            // allowAccess() reports false, checkAccess receives the error listener and nothing else runs for this start.
            if (!isDebuggable() && !AppConstants.isLite && AppConstants.licenseEnabled) {
                val lc = MailApp.getLicenseChecker()
                if (lc != null && !lc.allowAccess()) {
                    lc.checkAccess(errorListener)
                    return START_NOT_STICKY
                }
            }
            Log.d(TAG, "onStartCommand: or this")
            // shouldPurge restamps its time when it returns true, so at most one purge thread
            // starts per day.
            if (shouldPurge()) {
                Logger.info(TAG, "Purging old data")
                purgeOldData()
            }
            if (BackupManager.isAutoBackupEnabled(applicationContext)) {
                if (BackupManager.INSTANCE.isAutoBackupDue(applicationContext)) {
                    Logger.info(TAG, "Doing an automatic back-up of settings")
                    BackupManager.INSTANCE.startAutoBackup(applicationContext)
                }
            }
            ActivityIntents.processPending(applicationContext)
            if(intent?.action != null) {
                Logger.debug(TAG, "Start with action: ${intent.action}")
            }
            // A snoozed service returns here without scanning and without calling stopSelf.
            if (SnoozeManager.isSnoozed(applicationContext)) {
                Logger.info(TAG, "The background service has been snoozed")
                return START_NOT_STICKY
            }
            if (AppConstants.isLite && AppConstants.PAID_INSTALLED_CHECK) {
                if (ActivityIntents.isPaidInstalled(applicationContext, AppConstants.PAID_PACKAGE)) {
                    stopSelf()
                    Logger.warn(TAG, "** ABORTING LITE VERSION -- PAID VERSION HAS BEEN INSTALLED **")
                    return START_NOT_STICKY
                }
            }
            if (!isAppSupported()) {
                return START_NOT_STICKY
            }

            var isForceScan = false
            // Restarts the account manager if it stopped, then refreshes it on every start that
            // gets this far.
            if (!accountManager!!.isRunning()) {
                Logger.warn(TAG, "Trial session extended : Account manager opening")
                accountManager!!.start()
            }
            accountManager!!.refresh()
            Log.i(TAG, "action = " + intent?.action)
            // Decides whether account scans start below. It is set for boot, force sync, scan, any
            // action not listed, and a null intent (which is what a sticky restart delivers).
            var managedEvent = false
            if (intent?.action == AppConstants.ACTION_BOOT) {
                // Clears the last scan times so the scans started below run as after a fresh boot.
                resetSession()
                managedEvent = true
            }
            if (intent?.action != null) {
                if (intent.action == AppConstants.ACTION_BATTERY) {
                    // -1 marks a missing extra, which leaves the current trigger level unchanged.
                    val triggerLevel = intent.getIntExtra(AppConstants.EXTRA_BATTERY_LEVEL, -1)
                    if (triggerLevel != -1) {
                        batteryManager!!.setTriggerLevel(triggerLevel)
                    }
                    Log.i(TAG, "Battery event handled")
                } else if (intent.action == AppConstants.ACTION_STOP_PLAY) {
                    shutDownPlayer()
                } else if (intent.action == AppConstants.ACTION_REPEAT_NOTIFICATION) {
                    playRepeatSound(intent.extras)
                } else if (intent.action == AppConstants.ACTION_STOP_SERVICE ||
                        intent.action == AppConstants.ACTION_STOP_REPEAT) {
                    // the starter forwards the app's "stop repeating" as STOP_REPEAT
                    shutDownService()
                } else if (intent.action == AppConstants.ACTION_SEND_SMS) {
                    Log.d(TAG, "onStartCommand: number being sent is ${intent.getStringExtra("number")}")
                    sendSmsAsync(intent.getStringExtra("number"), intent.getStringExtra("text"))
                } else if (intent.action == AppConstants.ACTION_FORCE_SYNC) {
                    // Current scans are suspended and interrupted first, then startScan(true)
                    // below begins a forced scan.
                    Log.i(TAG, "Forcing a sync")
                    managedEvent = true
                    isForceScan = true
                    Log.i(TAG, "Cancelling existing scans")
                    accountManager!!.suspend()
                    accountManager!!.interrupt()
                } else if (intent.action == AppConstants.ACTION_REFRESH_NO_SCAN) {
                    // managedEvent stays false, so only the battery check and traffic update at
                    // the end run.
                    Log.d(TAG, "Refreshing data without scanning")
                } else if (intent.action == AppConstants.ACTION_SCAN) {
                    // Reschedules the account manager's alarm before starting the scan.
                    accountManager!!.rescheduleAlarm()
                    managedEvent = true
                } else {
                    // any other action also starts the account scans
                    managedEvent = true
                }
            } else {
                managedEvent = true
            }
            // Scans start only when at least one account exists. With zero accounts the code falls
            // through to the same battery check and traffic update, and both paths return
            // START_STICKY.
            if (managedEvent) {
                if (AlertUris.AccountProvider.getAccountCount(applicationContext) > 0) {
                    Log.i(TAG, "Starting account scans")
                    batteryManager!!.checkAlerts(applicationContext)
                    DataUsageMonitor.INSTANCE.updateTrafficAsync(applicationContext)
                    accountManager!!.startScan(isForceScan)
                    return START_STICKY
                }
            }
            batteryManager!!.checkAlerts(applicationContext)
            DataUsageMonitor.INSTANCE.updateTrafficAsync(applicationContext)
            return START_STICKY
        } finally {
            Log.i(TAG, "releasing wakelock")
            doReleaseWakeLock(applicationContext, "onStartCommand()")
        }
    }

    override fun onUnbind(intent: Intent): Boolean {
        // Returning false means the platform calls onBind again for later binds rather than
        // onRebind.
        bindCount--
        return false
    }

    /**
     * Created in the companion, so it uses the looper of the thread that first touches the
     * companion; myLooper()!! throws on a thread without one.
     */
    private class ShutdownHandler internal constructor() :
        Handler(Looper.myLooper()!!) {
        private var service: WeakReference<MailAppService>? = null
        /**
         * Checks each activity in turn, and any that is still running keeps the service alive. It
         * returns true only when the service instance exists and every check passes.
         */
        private val canShutDown: Boolean
            get() {
                val svc = service!!.get()
                if (svc == null) {
                    Log.i(TAG, "service null -- stray signal")
                    return false
                }
                if (getBindCount(svc) > 0) {
                    Log.i(TAG, "Cannot shutdown -- service bound")
                    return false
                }
                val soundPlayer = getPlayer(svc)!!
                if (soundPlayer.isActive) {
                    Log.i(TAG, "Cannot shutdown -- player active")
                    return false
                }
                val notifier = getRepeatNotifier(svc)!!
                if (notifier.hasRepeatsSafe()) {
                    Log.i(TAG, "Cannot shutdown -- repeat notifications active")
                    return false
                }
                val accounts = getAccountManager(svc)!!
                if (accounts.isScanning) {
                    Log.i(TAG, "Cannot shutdown -- account scan")
                    return false
                }
                val battery = getBatteryManager(svc)
                if(battery!!.isChecking){
                    Log.i(TAG, "Cannot shutdown -- battery scan")
                    return false
                }

                if(getSmsSender(svc).isHandling()){
                    Log.i(TAG, "Cannot shutdown -- sms scan")
                    return false
                }

                if(DataUsageMonitor.INSTANCE.isScanning){
                    Log.i(TAG, "Cannot shutdown -- data scan")
                    return false
                }
                val repeats = getRepeatNotifier(svc)
                if(repeats!!.hasRepeats()){
                    Log.i(TAG, "Cannot shutdown -- data scan")
                    return false
                }

                Log.i(TAG, "Scan complete")
                return true
            }

        /**
         * Leaves the foreground state first, then stops the service, both on the instance the weak
         * reference still points to.
         */
        private fun shutDownIfIdle() {
            if (canShutDown) {
                service!!.get()!!.stopForeground(true)
                service!!.get()!!.stopSelf()
            }
        }

        /**
         * Always wraps the argument, so passing null leaves a reference that yields null.
         */
        fun setService(v: MailAppService?) {
            service = WeakReference(v)
        }

        override fun handleMessage(msg: Message) {
            // Messages other than MSG_SHUTDOWN_SERVICE are only logged.
            if (msg.what == MSG_SHUTDOWN_SERVICE) {
                shutDownIfIdle()
            } else {
                Log.i(TAG, "bad message: $msg")
            }
            super.handleMessage(msg)
        }
    }

    private inner class AccountListener : AccountManager2.AccountListener {
        /**
         * Any account change asks the handler to check whether the service can stop.
         */
        override fun onAccountChanged(accountId: Int) {
            handler.sendEmptyMessage(MSG_SHUTDOWN_SERVICE)
        }
    }

    private inner class BatteryListener : BatteryAlertMonitor.BatteryCallback {
        /**
         * Each finished battery check asks the handler to check whether the service can stop.
         */
        override fun onChecked() {
            handler.sendEmptyMessage(MSG_SHUTDOWN_SERVICE)
        }
    }

    private inner class PlayerListener : AlertSoundManager.PlaybackListener {
        /**
         * When playback starts on a version below O with tray notifications turned off, the
         * service enters the foreground with id 33, since startForegroundNotification does nothing
         * below O. When playback ends, a shutdown check is posted.
         */
        override fun onPlaybackChanged(isPlaying: Boolean) {
            if (isPlaying) {
                val preferences = getPreferences(this@MailAppService)!!
                if (!preferences.getBoolean("show_system_tray_notifications", true) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // keep the service in the foreground while a sound plays
                    val n = getNotification(this@MailAppService)
                    startForeground(33, n)
                }
            } else {
                handler.sendEmptyMessage(MSG_SHUTDOWN_SERVICE)
            }
        }
    }


    class MonitorListener: ProfileStore.Listener{
        override fun onChanged() {

        }

        override fun onReset() {

        }

    }

    // clears the account manager's last scan times after a system boot
    private fun resetSession() {
        Log.i(TAG, "system boot -- resetting session")
        Log.i(TAG, "system boot -- resetting account manager")
        accountManager!!.clearLastScanTimes()
    }

    private fun purgeOldData() {
        // Runs on a new thread, so the start command returns without waiting for the
        // content-provider deletes.
        Thread { deleteOldItems(this) }.start()
    }

    private fun startForegroundNotification() {
        // Below Android O this method starts no foreground state. There, foreground mode comes
        // only from PlayerListener while a sound plays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notification == null) {
                notification = NotificationHelper.buildMonitorNotification(applicationContext)
            }
            startForeground(1, notification!!)
        }
        Log.d("", "")
    }

    private fun isAppSupported(): Boolean {
        // The same verdict as the licence gate of onStartCommand, with the same exemptions (a
        // debuggable or lite build, licensing off); asked without them it stopped every scan there.
        val ok = isDebuggable() || AppConstants.isLite || !AppConstants.licenseEnabled || checkLicense()
        if (!ok) {
            Logger.warn(TAG, "App too old for android version please upgrade  from GooglePlay")
        }
        return ok
    }

    @Synchronized
    private fun checkGasTank(): Boolean {
        val b = BillingManager(applicationContext)
        val r = DozeReminder(applicationContext)
        if (AppConstants.GAS_TANK_CHECK) {
            if (!b.isUnlocked) {
                if (r.isDozeExpired()) {
                    val count = AlertUris.AccountProvider.getAccountCount(applicationContext)
                    if (count <= 1) {
                        r.reduceDozeAmount(20)
                    } else {
                        r.reduceDozeAmount(30)
                    }
                }
                if (r.shouldWarnUser()) {
                    r.postDozeNotification()
                }
                if (r.dozeAmount <= 0) {
                    Logger.info(TAG, "App gas tank is empty")
                    return false
                }
            }
        }
        return true
    }

    /**
     * A playing sound is stopped only when it is not paused for a phone call, so a call-paused
     * sound is left alone. Pending repeats are cleared and a shutdown check is posted. If any step
     * throws, the error is logged and no shutdown message is sent.
     */
    private fun shutDownPlayer() {
        Log.i(TAG, "Shutting down player")
        try {
            if (player!!.isPlaying(false)) {
                if (!player!!.isPausedForCall) {
                    player!!.stopAndClear()
                }
            }
            if (repeatNotifier!!.hasRepeats()) {
                repeatNotifier!!.clearRepeats()
            }
            handler.sendEmptyMessage(MSG_SHUTDOWN_SERVICE)
        } catch (e: Exception) {
            Logger.error(TAG, "Error stopping play: " + e.message)
        }
    }

    /**
     * Clears any pending repeats, then leaves the actual stop to ShutdownHandler's idle checks.
     */
    private fun shutDownService() {
        Log.i(TAG, "Shutting down service")
        if (repeatNotifier!!.hasRepeats()) {
            repeatNotifier!!.clearRepeats()
        }
        handler.sendEmptyMessage(MSG_SHUTDOWN_SERVICE)
    }

    /**
     * Passed to the licence checker. Only onNotAllowed stops the service; onAppError only logs and
     * onEvent does nothing.
     */
    private inner class ErrorListener : ErrorCallback {
        override fun onEvent(code: Int, response: Int, token: String?) {}
        override fun onAppError(code: Int) {
            Logger.warn(TAG, "app error")
        }

        override fun onNotAllowed(code: Int, response: Int, packageName: String?) {
            Logger.warn(TAG, "not allowed: stopping")
            stopSelf()
        }
    }

    /**
     * Builds the notification used while a sound plays below Android O. Tapping it broadcasts
     * ACTION_STOP_PLAY to MailAppServiceStarter with request code 0, and FLAG_IMMUTABLE supplies
     * the mutability flag Android 12 and later require.
     */
    private fun buildNotification(): Notification {
        val builder = NotificationCompat.Builder(applicationContext)
        // The stored value is an index into NotificationUtils' icon table (12 when unset, as in
        // the other readers of "not_icon_id") and is mapped to the icon resource here.
        var notifyIconId = PrefsProvider.getPrefs(applicationContext).getInt("not_icon_id", 12)
        notifyIconId = NotificationUtils.getIconResource(notifyIconId)
        builder.setSmallIcon(notifyIconId)
        val appName = applicationContext.resources.getString(R.string.app_name)
        builder.setContentTitle(appName)
        val intentTitle = applicationContext.resources.getString(R.string.notification_ongoing)
        builder.setContentText(intentTitle)
        builder.setWhen(System.currentTimeMillis())
        val cancelIntent = Intent(applicationContext, MailAppServiceStarter::class.java)
        cancelIntent.component = ComponentName(applicationContext, MailAppServiceStarter::class.java)
        cancelIntent.action = AppConstants.ACTION_STOP_PLAY
        val pintent = PendingIntent.getBroadcast(applicationContext, 0,
            cancelIntent, PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(pintent)
        return builder.build()
    }

    companion object {
        /**
         * Shared by all instances in the process and created lazily. wakeLockCount tracks acquires
         * minus the releases that actually happened.
         */
        private var wakeLock: PowerManager.WakeLock? = null
        private var wakeLockCount = 0

        private val TAG = MailAppService::class.java.name

        /**
         * A single handler for the whole process. setService switches it to whichever instance was
         * created last.
         */
        private val handler: ShutdownHandler = ShutdownHandler()

        private const val MSG_SHUTDOWN_SERVICE = 16

        // serializes SMS sends so the sender field always refers to the send in progress
        private val smsLock = Any()

        // wake lock timeout: 30 minutes
        private const val LOCK_TIME = 1800000L

        /**
         * Acquires a wake lock for use when the screen is not lit.
         *
         * @param context  the context
         */
        @Synchronized
        fun acquireWakeLock2(context: Context, id: String) {
            // Each acquire times out after LOCK_TIME (30 minutes), so the system drops that
            // reference even if a release is missed. Because the lock is reference-counted, every
            // acquire needs its own release.
            val wakeLock: PowerManager.WakeLock = getOrCreateWakeLock(context)!!

            wakeLock.acquire(LOCK_TIME)

            wakeLockCount++

            Log.i(TAG, "acquireWakeLock(): id = " + id + ", count = " + wakeLockCount)
        }

        /**
         * Release a wake lock for use when the screen is not lit.
         *
         * @param context  the context
         */
        @Synchronized
        private fun doReleaseWakeLock(context: Context, id: String) {
            try {
                // Releases one reference only while the lock is held, and the count drops only
                // then. If the timeout has already released the lock, nothing happens apart from
                // the log line.
                if (getOrCreateWakeLock(context)!!.isHeld) {
                    getOrCreateWakeLock(context)!!.release()
                    wakeLockCount--
                }
                Log.i(TAG, "releaseWakeLock(): id = " + id + ", count = " + wakeLockCount)
            } catch (e: Exception) {
                Log.w(
                    TAG,
                    ("Caught exception releasing wakelock: " + wakeLockCount) + ", " + e.message
                )
            }
        }

        @Synchronized
        private fun getOrCreateWakeLock(context: Context): PowerManager.WakeLock? {
            if (wakeLock == null) {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                // Created at most once per process; the tag includes the elapsed time since boot
                // at creation.
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock:" + SystemClock.elapsedRealtime())
                wakeLock?.setReferenceCounted(true)
            }
            return wakeLock
        }

        /** Records in the app log why MailAppServiceStarter is starting the service. */
        fun setStartReason(context: Context, reason: String) {
            Logger.info(TAG, "Start of " + context.packageName + " mail service: " + reason)
        }

        /**
         * Used by isAppSupported only when none of the exemptions apply.
         */
        private fun checkLicense(): Boolean {
            return ActivityIntents.LicenseCheck.isLicensed()
        }

        private fun playRepeatSoundTask(service: MailAppService, data: Bundle) {
            // Runs on the thread started by playRepeatSound.
            service.repeatNotifier!!.repeatFromAlarm(data)
        }

        private fun sendSmsTask(service: MailAppService, number: String?, text: String?) {
            Logger.debug(TAG, "New SMS: Starting thread")
            // The lock is held for the whole send, so concurrent sends run one after another, and
            // during each send smsSender is that send's receiver.
            synchronized(smsLock) {
                service.smsSender = SmsReceiver()
                service.smsSender.handleMessage(service.applicationContext, number, text)
            }
            Logger.debug(TAG, "New SMS: Thread complete")
        }

        /**
         * These accessors give ShutdownHandler and PlayerListener read access to the instance's
         * private state.
         */
        private fun getNotification(s: MailAppService) = s.buildNotification()

        private fun getAccountManager(s: MailAppService) = s.accountManager

        private fun getRepeatNotifier(s: MailAppService) = s.repeatNotifier

        private fun getBatteryManager(s: MailAppService) = s.batteryManager

        private fun getBindCount(s: MailAppService) = s.bindCount

        private fun getPreferences(s: MailAppService) = s.preferences

        private fun getPlayer(s: MailAppService) = s.player

        private fun getSmsSender(s: MailAppService) = s.smsSender

        /**
         * Reads every row of the notification table, with no selection, and deletes by _id each
         * row more than two weeks old whose spam_status is neither 4 nor 8. For example, a row
         * dated 15 days ago with status 0 is deleted, while one with status 8 is kept at any age.
         * A null cursor means nothing is deleted, and each delete that does not report exactly one
         * row is logged.
         */
        private fun deleteOldItems(context: MailAppService) {
            val projection = arrayOf(
                "_id",
                "date",
                "spam_status"
            )

            val cr = context.contentResolver
            val c = context.contentResolver.query(
                AlertUris.notificationTableUri, projection,
                null, null, null
            )
            c?.use {
                while (c.moveToNext()) {
                    val spamStatus = c.getInt(c.getColumnIndex("spam_status"))
                    // items with status 4 or 8 are kept; others are deleted
                    // once they are older than two weeks
                    if (spamStatus != 4 &&
                        spamStatus != 8
                    ) {
                        val id = c.getString(c.getColumnIndex("_id"))
                        val notifiedAt = c.getLong(c.getColumnIndex("date"))

                        // 7 × 24 × 60 × 60 × 1000 × 2 = 1,209,600,000 ms, which is 14 days.
                        val TWO_WEEKS = 7L * 24L * 60L * 60L * 1000L * 2L
                        if (System.currentTimeMillis() - notifiedAt > TWO_WEEKS) {
                            val delCount = cr.delete(
                                AlertUris.notificationTableUri, "_id=?",
                                arrayOf(id)
                            )
                            if (delCount != 1) {
                                Log.e(TAG, "purge of item failed: $id")
                            }
                        }
                    }
                }
            }
        }

    }
}
