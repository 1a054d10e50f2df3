package com.pelvofen.mailapplib.service.mail

import app.prefs.PrefsProvider
import app.battery.BatteryStatusReader
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.util.Log
import androidx.core.content.ContextCompat
import app.alerts.provider.AlertUris
import app.backup.ActivityIntents
import app.backup.AppConstants
import app.backup.BackupManager
import com.pelvofen.mailapplib.androidnotification.WearAppSendService
import java.io.File
import logging.Logger

/**
 * Receives system and app broadcasts and forwards them to the [MailAppService].
 */
class MailAppServiceStarter : BroadcastReceiver() {

    /*
     * Data
     */

    companion object {

        private val TAG = MailAppServiceStarter::class.java.name

        private var lastBatteryLevel = -1

        private fun Context.envServiceDisabled() =
            !PrefsProvider.getPrefs(this).getBoolean("enable_environment_service", true)

        private fun Context.alertsDisabled() =
            !PrefsProvider.getPrefs(this).getBoolean("alerts_enabled", true)

        /**
         * Causes MailAppEnvService to shutdown.
         *
         * @param context context
         */
        private fun shutdownEnvService(context: Context) {
            Log.e(TAG, "Shutting down Env Service")
            val envService = Intent(context, MailAppEnvService::class.java)
            envService.action = AppConstants.ACTION_SHUTDOWN_ENV
            ContextCompat.startForegroundService(context, envService)
        }

        private fun launchEnvService(context: Context) {
            val env = Intent(context, MailAppEnvService::class.java)
            env.action = TAG
            if (context.envServiceDisabled() || context.alertsDisabled()) {
                return
            }

            Log.i(TAG, "Starting env service");

            val sdk = android.os.Build.VERSION.SDK_INT

            if (sdk < Build.VERSION_CODES.O) {
                try {
                    context.startService(env)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else if (sdk >= Build.VERSION_CODES.S) {
                try {
                    context.startService(env)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                ContextCompat.startForegroundService(context, env)
            }
        }

        /**
         * For starting the background service that monitors for mail events
         */
        private fun launchMailAppService(context: Context, intent: Intent) {

            // Only the start action gets through while alerts are disabled
            if (context.alertsDisabled() && intent.action != AppConstants.ACTION_START_SERVICE) {
                Log.e(TAG, "Alerts are not enabled")
                return
            }

            Log.i(TAG, "Starting MailAppService")

            intent.component = ComponentName(context.packageName, MailAppService::class.java.name)

            MailAppService.setStartReason(context, "account change")

            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+: start as a normal background service
                Log.i(TAG, "Starting as a normal background service first")
                try {
                    context.startService(intent)
                } catch (e: IllegalStateException) {
                    Log.w(TAG, "Background start not allowed, starting as foreground service", e)
                    try {
                        ContextCompat.startForegroundService(context, intent)
                    } catch (e2: IllegalStateException) {
                        Log.e(TAG, "Foreground start not allowed", e2)
                    }
                }
                return
            }
            ContextCompat.startForegroundService(context, intent)
        }
    }

    /*
     * Public methods
     */

    /**
     * Called after receiving a broadcast
     *
     * @param context A context
     * @param passedIntent the received intent
     */
    override fun onReceive(context: Context, passedIntent: Intent) {
        val action = passedIntent.action
        Log.d(TAG, "onReceive: action is =" + action)

        if (action == null) {
            Log.w(TAG, "MailAppServiceStarter(): action null")
            return
        }

        if (action != Intent.ACTION_BATTERY_CHANGED) {
            Log.e(TAG, "onReceive: get action $action")
        }

        when {
            action == Intent.ACTION_BOOT_COMPLETED||
                    action == "android.intent.action.REBOOT" ||
                    action == "android.intent.action.QUICKBOOT_POWERON" ||
                    action == "android.intent.action.QUICKBOOT_POWERON" -> {

                Log.d(TAG, "MailAppServiceStarter(): INTENT_BOOT")
                startOnBoot(context)
            }
            action == Intent.ACTION_MY_PACKAGE_REPLACED -> {

                Logger.info(TAG, "ACTION_PACKAGE_REPLACED: App update: Restarting mail service")
                onAppUpdated(context)
            }

            action == PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED -> {
                // detect dozing and request a mail check from the service
                checkPowerState(context)
            }

            action == Intent.ACTION_SCREEN_ON -> {

                onScreenOn(context)
            }
            action == Intent.ACTION_BATTERY_CHANGED -> {
                Log.d(TAG, "MailAppServiceStarter(): INTENT_BATTERY_CHANGED")
                onBatteryChanged(context, passedIntent)
            }

            action == ConnectivityManager.CONNECTIVITY_ACTION ->

                onConnectivityChanged(context)

            action == AppConstants.ACTION_PLAY -> {
                Log.d(TAG, "MailAppServiceStarter(): INTENT_PLAY")
                forwardPlayIntent(context, passedIntent)
            }
            action == AppConstants.ACTION_STOP_PLAY -> {
                Log.d(TAG, "MailAppServiceStarter(): INTENT_STOP_PLAY")
                sendStopPlay(context)
            }
            action == AppConstants.ACTION_REPEAT_NOTIFICATION -> {
                Log.d(TAG, "MailAppServiceStarter(): INTENT_REPEAT_NOTIFICATION")
                forwardRepeatNotification(context, passedIntent)
            }

            action == AppConstants.ACTION_STOP_REPEAT -> {
                Log.d(TAG, "MailAppServiceStarter(): INTENT_STOP_PLAY")
                sendStopRepeat(context)
            }
            action == AppConstants.ACTION_START_SERVICE  ->
                onStartMailService(context)

            action == AppConstants.ACTION_SHUTDOWN_ENV ->
                // shut down the env service
                shutdownEnvService(context)

            action == AppConstants.ACTION_APP_UPDATED ->

                onAppUpdated(context)

            action == AppConstants.ACTION_CHECK_MAIL -> {

                // ask service to do a scan
                requestMailCheck(context)
            }
            action == AppConstants.ACTION_ALARM -> {

                // alarm received: just restart the service
                handleAlarm(context)
            }
            action == AppConstants.ACTION_NEW_SMS ->

                // the service handles an incoming SMS under ACTION_SEND_SMS
                forwardIntent(context, passedIntent.setAction(AppConstants.ACTION_SEND_SMS))

            action == AppConstants.ACTION_RELOAD_ACCOUNTS ->

                // the account list changed: the service reschedules the alarm and scans
                forwardIntent(context, Intent(AppConstants.ACTION_SCAN))

            action == AppConstants.ACTION_SCHEDULED_SCAN ->

                // ask service to do a scan
                onScheduledScan(context)

            action == AppConstants.ACTION_RESTART ->

                // relaunch service
                restartMailService(context)

            action == AppConstants.ACTION_SYNC_PENDING ->

                // forward a pending sync request
                sendPendingSync(context)

            action == AppConstants.ACTION_ENSURE_ENV ->

                // Will not start the service if it or alerts are disabled in Prefs
                ensureEnvService(context)

            action == AppConstants.ACTION_FORWARD -> {

                Log.d(TAG, "onReceive: " + AppConstants.ACTION_FORWARD + " being called")

                forwardIntent(context, passedIntent)
            }

            action == AppConstants.ACTION_OPEN_ACCOUNT -> {

                val extras = passedIntent.extras!!

                val account = extras.getInt("account_id")
                val mPackage = extras.getString("package")
                openAccountActivity(context, account, mPackage)
            }
            action == AppConstants.ACTION_ASYNC_BROADCAST && AppConstants.ASYNC_ENABLED ->

                startAsyncBroadcast(context)

            action == AppConstants.ACTION_DELETE_PROFILE ->

                deleteProfileAsync(context)


            else -> {

                Log.w(TAG, "MailAppServiceStarter(): Unknown Intent Action: $action")

                startOnBoot(context)
            }
        }
    }

    /*
     * Private methods
     */

    private fun broadcastAfterSetup(context: Context) {
        try {
            BackupManager.exportBackup(context, 6)
            context.sendBroadcast(Intent(AppConstants.ACTION_DELETE_PROFILE).setClass(context, MailAppServiceStarter::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /*
     * Import the default profile backup and remove the duplicate "Default" profile.
     */
    private fun deleteDefaultProfile(context: Context) {
        val extDir = Environment.getExternalStorageDirectory()

        val filePath = extDir.absolutePath + "/" + AppConstants.FILE_DEFAULT_PROFILE
        val backup = Uri.fromFile(File(filePath))
        BackupManager.importBackup(context, backup)

        val defFile = File(filePath)
        val deleted = defFile.delete()
        Logger.debug(TAG, "Existing file deleted? $deleted")

        val prof = context.contentResolver.query(AlertUris.profileTableUri, null, "name=?",
            arrayOf("Default"), null)

        var acctId: Int

        prof?.use {

            if(prof.count != 2) {
                return@use // this use block (not function block)
            }

            // delete the first "Default" profile
            prof.moveToFirst()
            acctId = prof.getInt(prof.getColumnIndexOrThrow("_id"))
            if (context.contentResolver.delete(AlertUris.profileTableUri, "_id=?",
                    arrayOf(acctId.toString())) != 1) {
                Log.e(TAG, "Delete failed: $acctId")
            }

            // use the remaining default profile id
            prof.moveToNext()
            acctId = prof.getInt(prof.getColumnIndexOrThrow("_id"))

            PrefsProvider.getPrefs(context).edit().putInt("active_profile_id", acctId).apply()
        }
    }

    /*
     * Return a readable name for the network type code
     */
    private fun describeNetworkType(networkType: Int): String {
        return when (networkType) {
            ConnectivityManager.TYPE_BLUETOOTH -> "TYPE_BLUETOOTH"
            ConnectivityManager.TYPE_ETHERNET -> "TYPE_ETHERNET"
            ConnectivityManager.TYPE_MOBILE -> "TYPE_MOBILE"
            ConnectivityManager.TYPE_WIFI -> "TYPE_WIFI"
            ConnectivityManager.TYPE_WIMAX -> "TYPE_WIMAX"
            else -> "unknown"
        }
    }

    /*
     * Launch the [MailAppService]  to start normal mail checks
     */
    private fun startMailService(context: Context) {
        val mail = Intent(context, MailAppService::class.java)
        mail.action = AppConstants.ACTION_START_SERVICE
        launchMailAppService(context, mail)
    }

    /*
    * Launch the [WearAppSendService]
    */
    private fun startWearService(context: Context) {
        val wear = Intent(context, WearAppSendService::class.java)
        wear.action = AppConstants.ACTION_START_SERVICE
        ContextCompat.startForegroundService(context, wear)
    }

    private fun startAsyncBroadcast(context: Context) {
        val bkRun = Thread(Runnable{
            broadcastAfterSetup(context)
        })
        bkRun.start()
    }

    /*
     * battery changed
     */
    @Synchronized
    private fun onBatteryChanged(context: Context, intent: Intent) {
        try {
            val level = BatteryStatusReader.readLevel(intent);
            if (level != lastBatteryLevel) {
                lastBatteryLevel = level

                // forward battery status on change only
                val activity = Intent()
                activity.putExtra(AppConstants.EXTRA_BATTERY_LEVEL, level)
                activity.action = AppConstants.ACTION_BATTERY
                // might still be stopped, so call service if necessary
                activity.component = ComponentName(context, MailAppService::class.java)
                launchMailAppService(context, activity)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /*
     * Start the MailAppService and the env service
     */
    private fun startOnBoot(context: Context) {
        val boot = Intent()
        boot.action = AppConstants.ACTION_BOOT
        boot.component = ComponentName(context, MailAppService::class.java)
        launchMailAppService(context, boot)
        launchEnvService(context)
    }

    /*
     * connectivity changed: Check mail
     */
    private fun onConnectivityChanged(context: Context) {

        Logger.debug(TAG, "Connectivity change");

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNet = cm.activeNetworkInfo

        if (activeNet == null) {
            Logger.info(TAG, "No network")
            return
        }

        if (!activeNet.isConnectedOrConnecting) {
            Logger.info(TAG, "Network not connected or connecting")
            return
        }

        // Handle changes in connectivity

        requestMailCheck(context)

        val type = activeNet.type
        Logger.info(TAG, "Network gained: " + describeNetworkType(type))
    }

    /**
     * Open an account activity
     *
     * @param context An instance of this manager's [Context].
     * @param accountId An instance of an Account's id.
     * @param packageName An instance of this manager's package name.
     */
    private fun openAccountActivity(context: Context, accountId: Int, packageName: String?) {
        try {
            context.startActivity(ActivityIntents.accountActivityIntent(context, accountId, packageName,
                    -1, false))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /*
     * Send ACTION_CHECK_MAIL to the MailAppService to initiate a scan
     */
    private fun requestMailCheck(context: Context) {
        val mail = Intent()
        mail.action = AppConstants.ACTION_CHECK_MAIL
        mail.component = ComponentName(context, MailAppService::class.java)
        launchMailAppService(context, mail)
    }

    /*
     * AlarmManager initiated: check mail by restarting service
     */
    private fun handleAlarm(context: Context) {
        restartMailService(context)
    }

    /**
     * Check the power mode before initiating a mail check
     *
     * @param context context
     */
    private fun checkPowerState(context: Context) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val idleMode = powerManager.isDeviceIdleMode
        if (idleMode) {
            Logger.warn(TAG, "Warning: Device in power saving mode - "
                + "cpu and network access restrictions in force")
        }

        if (!powerManager.isIgnoringBatteryOptimizations(context.packageName)) {
            Logger.warn(TAG,
                    "Warning: App optimized: Device Settings -> Battery and Optimizations "
                            + "-> Menu -> Apps [Optimizing the app blocks email notifications unless"
                            + " the app is opened regularly]")
        }
        if (!powerManager.isInteractive) {
            Logger.info(TAG, "Device not actively being used")
        }
        if (powerManager.isPowerSaveMode) {
            Logger.info(TAG, "Device saving power in the pre-doze mode stand-by")
        }
        if (!powerManager.isWakeLockLevelSupported(PowerManager.PARTIAL_WAKE_LOCK)) {
            Logger.info(TAG, "Partial wakelocks not supported")
        }
        // Allow the service to handle this
        if (!idleMode) {
            requestMailCheck(context)
        }
    }

    /*
     * Forward the playback intent to the [MailAppService]
     */
    private fun forwardPlayIntent(context: Context, playIntent: Intent) {
        val forwardIntent = Intent()
        forwardIntent.putExtras(playIntent.extras!!)
        forwardIntent.action = AppConstants.ACTION_PLAY
        // it might be stopped, so call service if necessary
        forwardIntent.component = ComponentName(context, MailAppService::class.java)
        launchMailAppService(context, forwardIntent)
    }

    /**
     * Send a pending sync request to the [MailAppService].
     *
     * @param context context
     */
    private fun sendPendingSync(context: Context) {
        val pendingSync = Intent()
        pendingSync.action = AppConstants.ACTION_SYNC_PENDING
        pendingSync.component = ComponentName(context, MailAppService::class.java)
        launchMailAppService(context, pendingSync)
    }

    /*
     * Forward a repeat notification intent to the [MailAppService]
     */
    private fun forwardRepeatNotification(context: Context, activityIntent: Intent) {
        val forwardIntent = Intent()
        forwardIntent.putExtras(activityIntent.extras!!)
        forwardIntent.action = AppConstants.ACTION_REPEAT_NOTIFICATION
        forwardIntent.component = ComponentName(context, MailAppService::class.java)
        launchMailAppService(context, forwardIntent)
    }

    /*
     * Forward an intent with its action and extras to the [MailAppService].
     */
    private fun forwardIntent(context: Context, passedIntent: Intent) {

        val forwardIntent = Intent(context, MailAppService::class.java)
        forwardIntent.action = passedIntent.action
        forwardIntent.putExtras(passedIntent)

        launchMailAppService(context, forwardIntent)
    }

    /*
     * Screen turned on: Check mail
     */
    private fun onScreenOn(context: Context) {
        Logger.info(TAG, "Device screen turned ON")

        requestMailCheck(context)
    }

    /*
     * Restart the [MailAppService] and the env service
     */
    private fun restartMailService(context: Context) {
        val mail = Intent()
        mail.action = AppConstants.ACTION_RESTART
        mail.component = ComponentName(context, MailAppService::class.java)
        launchMailAppService(context, mail)
        launchEnvService(context)
    }

    private fun ensureEnvService(context: Context) {
        launchEnvService(context)
    }

    /*
     * Send a scheduled scan intent to [MailAppService]
     */
    private fun onScheduledScan(context: Context) {

        Logger.info(TAG, "Scheduled scan")

        val mail = Intent()
        mail.action = AppConstants.ACTION_SCHEDULED_SCAN
        mail.component = ComponentName(context, MailAppService::class.java)
        launchMailAppService(context, mail)
    }

    /*
     * Start the mail and wear services and shut down the env service
     */
    private fun onStartMailService(context: Context) {
        // Mail
        startMailService(context)
        shutdownEnvService(context)

        // Wear
        startWearService(context)
    }

    /*
     * Sent to the [MailAppService]  when the app is updated
     */
    private fun onAppUpdated(context: Context) {
        val updated = Intent()
        updated.action = AppConstants.ACTION_APP_UPDATED
        // it could be stopped, so call service if necessary
        updated.component = ComponentName(context, MailAppService::class.java)
        launchMailAppService(context, updated)
    }

    /*
     * Stop playback
     */
    private fun sendStopPlay(context: Context) {
        val stopPlay = Intent()
        stopPlay.action = AppConstants.ACTION_STOP_PLAY
        // it could be stopped, so call service if necessary
        stopPlay.component = ComponentName(context, MailAppService::class.java)
        launchMailAppService(context, stopPlay)
    }

    /*
     * Stop repeat notifications for some mail
     */
    private fun sendStopRepeat(context: Context) {
        val stopRepeat = Intent()
        stopRepeat.action = AppConstants.ACTION_STOP_REPEAT
        // it could be stopped, so call service if necessary
        stopRepeat.component = ComponentName(context, MailAppService::class.java)
        launchMailAppService(context, stopRepeat)
    }

    private fun deleteProfileAsync(context: Context) {
        val bkRun = Thread(Runnable{
            deleteDefaultProfile(context)
        })
        bkRun.start()
    }
}
