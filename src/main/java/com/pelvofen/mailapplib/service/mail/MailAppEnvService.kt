/*
 * Runs a foreground service that sends the MailAppServiceStarter receiver periodic and
 * device-event broadcasts while the "enable_environment_service" preference is on (default true).
 * onCreate schedules a repeating 15-minute wakeup alarm aimed at that receiver class. It then
 * registers one lazily created receiver instance for battery, connectivity, doze and screen-on
 * broadcasts. onDestroy must unregister that same instance and cancels the alarm only when the
 * preference is off. An ACTION_SHUTDOWN_ENV start command stops the service.
 */
package com.pelvofen.mailapplib.service.mail

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock

import app.backup.AppConstants

import app.prefs.PrefsProvider

import logging.Logger

import app.alert.NotificationHelper

class MailAppEnvService : Service() {
    // named apart from getStarter(), whose JVM name the property's getter would take
    private val starterReceiver: MailAppServiceStarter by lazy { MailAppServiceStarter() }
    /**
     * The explicit component delivers the alarm broadcast only to MailAppServiceStarter, with
     * action ACTION_ALARM.
     */
    private fun createServiceIntent(): Intent {
        val intent = Intent(AppConstants.ACTION_ALARM)
        intent.component = ComponentName(
                this.applicationContext, MailAppServiceStarter::class.java
        )
        return intent
    }

    private fun createPendingIntent(): PendingIntent {
        // One request code, so each call matches the earlier PendingIntent: a new heartbeat
        // replaces the old alarm, and cancel finds it.
        val reqCode = 0
        return PendingIntent.getBroadcast(this.applicationContext, reqCode, createServiceIntent(),
                PendingIntent.FLAG_IMMUTABLE)
    }

    private fun getStarter(): MailAppServiceStarter {
        return starterReceiver
    }

    private fun scheduleHeartbeat() {
        val alarmMgr = this.applicationContext.getSystemService(ALARM_SERVICE) as AlarmManager
        val alarmIntent: PendingIntent = createPendingIntent()
        try {
            // First fires 15 * 60 * 1000 = 900000 ms from now, then every 900000 ms; elapsed time
            // ignores wall-clock changes, and WAKEUP wakes the device. If scheduling throws, the
            // error is logged and the service runs on without a heartbeat.
            alarmMgr.setRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 1 * 15 * 60 * 1000,
                    1 * 15 * 60 * 1000.toLong(),
                    alarmIntent
            )
        } catch (e: SecurityException) {
            Logger.error(TAG, "Environment Service: OS/device defect: cannot set alarm: Security")
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            Logger.error(TAG, "Environment Service: OS/device defect: cannot set alarm: IllegalState")
            e.printStackTrace()
        }
    }

    private fun startForegroundNotification() {
        // Below Android O no notification is posted. The fixed id 1 means later calls from
        // onStartCommand reuse the same notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notification = NotificationHelper.buildMonitorNotification(applicationContext)
            startForeground(1, notification)
        }
    }

    override fun onCreate() {
        startForegroundNotification()
        Logger.info(TAG, "Environmental service created")

        val enabled = PrefsProvider.prefs(applicationContext).getBoolean("enable_environment_service", true)
        if (!enabled) {
            // stopSelf only requests the stop: the rest of onCreate still runs, so the receiver is
            // registered here and unregistered in onDestroy.
            stopSelf()
        }

        if (enabled) {
            Logger.info(TAG, "setting heartbeat: 15 mins")
            scheduleHeartbeat()
        }

        val filter = IntentFilter()

        Logger.info(TAG, "monitoring battery events")
        filter.addAction(Intent.ACTION_BATTERY_CHANGED)

        Logger.info(TAG, "monitoring network changes")
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)

        Logger.info(TAG, "monitoring doze updates")
        filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)

        Logger.info(TAG, "monitoring screen on and off updates")
        filter.addAction(Intent.ACTION_SCREEN_ON)

        // The receiver is registered on the application context, so onDestroy must unregister the
        // same instance on that context. getStarter returns the one lazy object, which makes this
        // possible.
        applicationContext.registerReceiver(getStarter(), filter)
    }

    override fun onDestroy() {
        // Throws IllegalArgumentException if the receiver was never registered.
        applicationContext.unregisterReceiver(getStarter())
        // Turned off in the settings: the heartbeat goes too, until the service is turned on again.
        if (!PrefsProvider.prefs(applicationContext).getBoolean("enable_environment_service", true)) {
            (applicationContext.getSystemService(ALARM_SERVICE) as AlarmManager).cancel(createPendingIntent())
        }
        // Passing false drops foreground state but leaves the notification shown.
        stopForeground(false)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            // A null action becomes empty, so it falls through to the normal start path.
            val action = intent.action ?: ""
            if (action == AppConstants.ACTION_SHUTDOWN_ENV) {
                // true removes the notification, and START_NOT_STICKY stops the system from
                // recreating the service after this stop.
                stopForeground(true)
                stopSelf()
                return START_NOT_STICKY
            }
        }
        startForegroundNotification()
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Binding is not supported; clients can only start the service.
     */
    override fun onBind(arg0: Intent?): IBinder? {
        return null
    }

    companion object {
        private val TAG = MailAppEnvService::class.java.simpleName
    }
}
