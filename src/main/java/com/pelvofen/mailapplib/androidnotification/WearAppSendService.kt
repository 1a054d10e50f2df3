/*
 * Pushes notifications, vibrations, cancels and alert settings from the phone to a watch app as
 * urgent data items on the "/watch-only" path. onStartCommand turns each
 * "intent.action.watch_app_cmd" intent into a PendingRequest subtype chosen by its "op" extra. If
 * the Play services client is connected, the request is sent at once; otherwise it joins a
 * synchronized FIFO queue and a connect starts, and ApiCallbacks.onConnected drains the queue.
 * Every send ends in sendDataMap, which posts only while connected and logs the outcome through
 * PostResultCallback. The service holds a foreground notification from onCreate until it is
 * destroyed or shut down.
 */
package com.pelvofen.mailapplib.androidnotification

import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.wearable.Asset
import app.backup.AppConstants
import app.alert.NotificationHelper
import app.alerts.provider.AlertUris
import app.backup.ActivityIntents
import app.doze.BitmapLoader
import java.io.IOException
import java.util.LinkedList
import logging.Logger
import org.apache.commons.io.output.ByteArrayOutputStream
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener
import com.google.android.gms.common.api.ResultCallback
import app.prefs.PrefsProvider
import com.google.android.gms.wearable.DataApi
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable

/**
 * Sends notifications, vibrations, cancellations and settings to a connected
 * Android wear device.
 */
class WearAppSendService : Service() {
    companion object SendServiceCompanion {
        private val TAG = WearAppSendService::class.java.name

        /**
         * PNG is lossless, so the quality of 100 has no effect. The full encoded bytes become the
         * asset placed in the data map.
         */
        private fun bitmapToAssetV2(bitmap: Bitmap): Asset {
            val byteStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream)
            return Asset.createFromBytes(byteStream.toByteArray())
        }
    }

    /**
     * Built on first use by connectApiClient and reused afterwards, so it stays null until the
     * first request or onCreate connects.
     */
    private var apiClient: GoogleApiClient? = null

    /**
     * The type codes are 0 notification, 1 vibrate, 4 cancel and 5 settings. They equal the "op"
     * values written for the watch, and onConnected casts on them, so a type must match its
     * subclass.
     */
    abstract inner class PendingRequest {
        var type: Int = 0
    }

    private inner class PendingCancel : PendingRequest() {
        /**
         * The value 2048 asks the watch to cancel every notification.
         */
        var notificationId = 0
    }

    private inner class PendingSettings : PendingRequest() {
        var isEnabled = true
        var snooze: Long = 0L
    }

    inner class PendingNotification : PendingRequest() {
        var notificationId = 0
        var notificationInfoId = 0
        var ticker: String? = null
        var title: String? = null
        var text: String? = null
        var vibratePattern: String? = null
        var replyTo: String? = null
        var isHighPriority = false
    }

    inner class PendingVibrate : PendingRequest() {
        var vibratePattern: String? = null
    }

    /**
     * Logs whether posting a data item to the watch app succeeded.
     */
    private object PostResultCallback : ResultCallback<DataApi.DataItemResult> {
        override fun onResult(dataItemResult: DataApi.DataItemResult) {
            if (!dataItemResult.status.isSuccess) {
                Logger.warn(TAG, "Post to watch app failed: " + dataItemResult.status.statusMessage)
            } else {
                Logger.info(TAG, "Post to watch app okay")
            }
        }
    }

    // This is all about connecting to the API
    private inner class ApiCallbacks : ConnectionCallbacks, OnConnectionFailedListener {
        override fun onConnectionSuspended(cause: Int) {
            Log.w(TAG, "Google API Client connection suspended: Cannot communicate with watch app: Turn watch only OFF")
        }

        override fun onConnected(bundle: Bundle?) {
            // connected - dequeue any pending commands
            while (pendingCount > 0) {
                val req = dequeue()
                when (req.type) {
                    // Notifications are sent on their own thread, so requests dequeued after one
                    // may reach the data layer before it.
                    0 -> sendNotificationAsync(req as PendingNotification)
                    1 -> sendVibrate(req as PendingVibrate)
                    4 -> sendCancelNotification(req as PendingCancel)
                    5 -> sendSettings(req as PendingSettings)
                }
            }
        }

        override fun onConnectionFailed(connectionResult: ConnectionResult) {
            Log.e(TAG, "Failed to connect to Google API Client: Cannot communicate with watch app: Turn watch only OFF")
        }
    }

    private val callbacks = ApiCallbacks()

    private val pendingQueue: MutableList<PendingRequest> = LinkedList()
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * On O and later the service goes foreground with id 1 and the monitor notification, and S and
     * later also declare the data sync type. Below O, no foreground call is made.
     */
    private fun startForegroundNotification() {
        val notification = NotificationHelper.buildMonitorNotification(applicationContext)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                startForeground(
                    1,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
            } else {
                startForeground(
                    1,
                    notification
                )
            }
        }
        Log.d("", "")
    }

    override fun onCreate() {
        startForegroundNotification()
        super.onCreate()
        connectApiClient()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing true also removes the foreground notification.
        stopForeground(true)

        try {
            if (apiClient != null && (apiClient!!.isConnected || apiClient!!.isConnecting)) {
                apiClient!!.disconnect()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Synchronized on the service instance, the same lock that guards the pending queue.
     */
    @Synchronized
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart brings no intent.
        val action = intent?.action

        if (action == null) {
            Logger.warn(TAG, "action null app send service")
        } else if (action == AppConstants.ACTION_SHUTDOWN_SERVICES) {
            Log.e(TAG, "Intent action shut down")
            stopForeground(true)
            // Shutting down drops nothing explicitly: any requests still queued are lost when the
            // service stops.
            stopSelf()
        } else if (action == "intent.action.watch_app_cmd") {
            // A missing op gives -1, which matches no branch, so such intents do nothing.
            when (intent!!.getIntExtra("op", -1)) {
                0 -> queueNotification(intent)

                1 -> queueVibrate(intent.getStringExtra("vibrate_pattern"))

                // Without a notification_id the default 2048 cancels every notification on the
                // watch.
                4 -> queueCancel(intent.getIntExtra("notification_id", 2048))

                // Op 5 ignores the intent's extras and reads the current settings from
                // preferences.
                5 -> sendCurrentSettings()
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    private fun queueNotification(intent: Intent) {
        val request = PendingNotification()
        request.type = 0
        // Missing ids default to -1, and that -1 info id is still passed to the provider query
        // below.
        request.notificationId = intent.getIntExtra("notification_id", -1)
        request.notificationInfoId = intent.getIntExtra(
            "notification_info_id", -1
        )
        request.ticker = intent.getStringExtra("ticker")
        request.title = intent.getStringExtra("title")
        request.text = intent.getStringExtra("text")
        request.vibratePattern = intent.getStringExtra(
            "vibrate_pattern"
        )
        // add some additional info:
        // 1. Is it high priority
        // 2. Message source
        var values: ContentValues?
        try {
            // Looks up the stored details for this notification. An IllegalStateException is
            // logged and treated as no details, so the notification is still sent.
            values = AlertUris.Notifications.query(
                applicationContext,
                request.notificationInfoId
            )
        } catch (ise: IllegalStateException) {
            Logger.error(TAG, "Error attaching notification info to wear notification: " + ise.message)
            values = null
        }
        if (values != null) {
            val highPriority = values.getAsInteger("highPriority")
            // Only a stored value of exactly 1 sets high priority, while null or any other number
            // gives false.
            request.isHighPriority = highPriority != null && highPriority == 1
            request.replyTo = values.getAsString("replyTo")
            values.clear()
        }
        // Send-or-queue step shared by every request type: send now if connected, otherwise queue
        // the request and start a connection so that onConnected sends it.
        if (isConnected) {
            sendNotificationAsync(request)
        } else {
            enqueue(request)
            connectApiClient()
        }
    }

    private fun queueCancel(notificationId: Int) {
        val request = PendingCancel()
        request.type = 4
        request.notificationId = notificationId
        if (isConnected) {
            sendCancelNotification(request)
        } else {
            enqueue(request)
            connectApiClient()
        }
    }

    private fun queueVibrate(pattern: String?) {
        val request = PendingVibrate()
        request.type = 1
        request.vibratePattern = pattern
        if (isConnected) {
            sendVibrate(request)
        } else {
            enqueue(request)
            connectApiClient()
        }
    }

    private val isConnected: Boolean
        /**
         * False until connectApiClient has built the client.
         */
        private get() = if (apiClient == null) false else apiClient!!.isConnected

    /**
     * Builds the API client once and connects it if it is not connected
     */
    private fun connectApiClient() {
        if (apiClient == null) {
            apiClient = GoogleApiClient.Builder(applicationContext)
                .addApi(Wearable.API)
                .addConnectionCallbacks(callbacks)
                .addOnConnectionFailedListener(callbacks)
                .build()
        }
        // Calls connect whenever the client is not connected, which includes while an earlier
        // connect is still in progress.
        if (!apiClient!!.isConnected) {
            apiClient!!.connect() // Connect the client to Google Play services
        }
    }

    @Synchronized
    private fun enqueue(req: PendingRequest) {
        pendingQueue.add(req)
    }

    private val pendingCount: Int
        @Synchronized get() = pendingQueue.size

    @Synchronized
    private fun dequeue(): PendingRequest {
        // Throws on an empty list, so callers must check pendingCount first.
        return pendingQueue.removeAt(0)
    }

    private fun sendCancelNotification(cancel: PendingCancel) {
        val request = PutDataMapRequest.create("/watch-only")
        request.dataMap.putInt("op", 4)
        // 2048 cancels every notification on the watch.
        request.dataMap.putInt("notification_id", cancel.notificationId)
        // The changing timestamp makes each request differ from the last one, so a repeated cancel
        // still counts as a data change on the watch.
        request.dataMap.putLong("googledefects", System.currentTimeMillis())
        sendDataMap(request)
    }

    private fun sendNotificationAsync(req: PendingNotification) {
        val service = this
        // Runs the preference reads, contact photo loading and PNG encoding off the calling
        // thread.
        val t = Thread {
            service.sendNotification(req)
        }
        t.start()
    }

    private fun sendNotification(req: PendingNotification) {
        val request =
            PutDataMapRequest.create("/watch-only")
        request.dataMap
            .putInt("op", 0)
        val p = PrefsProvider.getPreferences(applicationContext)
        request.dataMap
            .putInt("notification_id", req.notificationId)
        request.dataMap.putString("ticker", req.ticker)
        request.dataMap.putString("title", req.title)
        request.dataMap.putString("text", req.text)
        request.dataMap
            .putInt("notification_info_id", req.notificationInfoId)
        request.dataMap.putBoolean(
            "grouped",
            p.getBoolean("wear_use_group", p.getBoolean("wear_use_group", true))
        )

        // The stored count decides how many command slots are sent. With the default 3, cmd1 to
        // cmd3 get 0, 9 and 2 unless set. A count of 7 still sends only five, and 0 or less sends
        // none.
        var numCommands = p.getInt("accessory_num_commands", 3)
        if (numCommands >= 1) {
            request.dataMap
                .putInt("cmd1", p.getInt("command1", 0))
        }
        if (numCommands >= 2) {
            request.dataMap
                .putInt("cmd2", p.getInt("command2", 9))
        }
        if (numCommands >= 3) {
            request.dataMap
                .putInt("cmd3", p.getInt("command3", 2))
        }
        if (numCommands >= 4) {
            request.dataMap
                .putInt("cmd4", p.getInt("command4", 3))
        }
        if (numCommands >= 5) {
            request.dataMap
                .putInt("cmd5", p.getInt("command5", 6))
        }
        request.dataMap.putInt(
            "cmd_on_dismiss",
            p.getInt("commandOnDismiss", -1)
        )
        request.dataMap.putBoolean(
            "high_priority",
            req.isHighPriority
        )

        // load the reply options from preferences
        request.dataMap.putStringArray(
            "replies",
            ActivityIntents.getPresetReplies(applicationContext)
        )

        // check for a user selected notification icon
        var iconID = p.getInt("not_icon_id", 12)
        // For example, a stored 2 becomes 12 while 4 stays 4, so only ids 0 to 3 are remapped.
        if (iconID == 0 || iconID == 1 || iconID == 2 || iconID == 3) {
            iconID = 12 // icons 0 to 3 fall back to the default
        }
        request.dataMap
            .putInt("icon", iconID)
        val contactPhotoAsset =
            loadContactPhotoAsset(req.replyTo)
        // The asset is null when no photo or background image could be loaded.
        request.dataMap.putAsset(
            "contact_photo",
            contactPhotoAsset
        )
        request.dataMap.putString(
            "vibrate_pattern",
            req.vibratePattern
        )
        val stackCommands = p.getBoolean(
            "stack_commands", false
        )
        request.dataMap.putBoolean(
            "stack_commands",
            stackCommands
        )
        // Same role as the timestamp in the other senders: it makes each notification a new data
        // change.
        request.dataMap.putLong("unique", System.currentTimeMillis())
        sendDataMap(request)
    }

    private fun loadContactPhotoAsset(to: String?): Asset? {
        val p = PrefsProvider.getPreferences(applicationContext)
        val showContactPhoto = p.getBoolean("show_contact_photo", true)
        var photo: Bitmap? = null
        // The contact photo is tried only when the preference allows it. Read errors are printed,
        // and the photo stays null for the fallback below.
        if (showContactPhoto) {
            val photoUri = ActivityIntents.getContactPhotoUri(
                applicationContext,
                to
            )
            if (photoUri != null) {
                try {
                    photo = MediaStore.Images.Media.getBitmap(
                        applicationContext.contentResolver, photoUri
                    )
                } catch (ioex: IOException) {
                    ioex.printStackTrace()
                } catch (ex: Exception) {
                    Log.d(TAG, "general exception")
                    ex.printStackTrace()
                }
            }
        }
        if (photo == null) {
            // fall back to the user's background image
            val pathName = p.getString("background_image", "")
            if (!TextUtils.isEmpty(pathName)) {
                try {
                    if (!TextUtils.isEmpty(pathName)) {
                        val scale = applicationContext.resources.displayMetrics.density
                        // The pixel size shrinks with density: at 2.0, 65 / 2 = 32.5 truncates to
                        // 32, giving a 32 by 32 decode.
                        val w = (65f / scale).toInt()
                        val h = w
                        val bitmapDrawable = BitmapLoader.decode(
                            pathName,
                            w, h
                        )
                        photo = bitmapDrawable
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
        // Returns null only when neither the contact photo nor the background image produced a
        // bitmap.
        return if (photo != null) {
            bitmapToAssetV2(
                photo
            )
        } else null
    }

    private fun sendVibrate(req: PendingVibrate) {
        val request = PutDataMapRequest.create("/watch-only")
        request.dataMap
            .putInt("op", 1)
        request.dataMap
            .putString("vibrate_pattern", req.vibratePattern)
        request.dataMap.putLong("googledefects", System.currentTimeMillis())
        sendDataMap(request)
    }

    private fun sendCurrentSettings() {
        val req = PendingSettings()
        val p = PrefsProvider.getPreferences(applicationContext)
        req.isEnabled = p.getBoolean("alerts_enabled", true)
        // Defaults are enabled alerts and a snooze of 0 when nothing is stored.
        req.snooze = p.getLong("snooze", 0L)
        req.type = 5
        if (isConnected) {
            sendSettings(req)
        } else {
            enqueue(req)
            connectApiClient()
        }
    }

    private fun sendSettings(settings: PendingSettings) {
        val request =
            PutDataMapRequest.create("/watch-only")
        request.dataMap.putInt("op", 5)
        request.dataMap.putBoolean("enabled", settings.isEnabled)
        request.dataMap.putLong("snooze", settings.snooze)
        request.dataMap.putLong("googledefects", System.currentTimeMillis())
        sendDataMap(request)
    }

    private fun sendDataMap(request: PutDataMapRequest) {
        if (isConnected) {
            val result = request.asPutDataRequest()
            val req: PutDataRequest = result
            // Marking the request urgent asks the data layer to sync it right away instead of
            // batching it.
            req.setUrgent()

            Wearable.DataApi.putDataItem(apiClient, req)
                .setResultCallback(PostResultCallback)
        } else {
            // A request that reaches here while disconnected is logged and discarded, not queued.
            // This can happen to a notification whose thread runs after the connection drops.
            Logger.error(TAG, "sendData: Failed no Google API Client connection")
        }
    }

}
