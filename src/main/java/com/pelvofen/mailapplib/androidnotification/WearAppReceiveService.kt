/*
 * Acts on data items that a watch app writes, on the phone side. The listener service builds and
 * connects its own Play services client in onCreate and disconnects it in onDestroy, and all of
 * its connection and result callbacks only log. For each changed item, onDataChanged reads an
 * integer "op": 4 cancels a local notification, and 3 rebuilds the command as an explicit
 * broadcast to CommandReceiver. Deleted items are only logged.
 */
package com.pelvofen.mailapplib.androidnotification

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import app.backup.ActivityIntents
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.wearable.DataApi
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import com.pelvofen.mailapplib.receiver.CommandReceiver
import commands.CommandKeys
import logging.Logger

class WearAppReceiveService : WearableListenerService(),
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    ResultCallback<DataApi.DeleteDataItemsResult> {
    companion object ReceiveServiceCompanion {
        /**
         * The tag is built from the base class, so log lines from this service carry the
         * WearableListenerService class name.
         */
        private val TAG = WearableListenerService::class.java.name
    }

    private var apiClient: GoogleApiClient? = null

    override fun onCreate() {
        super.onCreate()
        apiClient = GoogleApiClient.Builder(this)
            .addApi(Wearable.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build()
        apiClient?.connect() // Connect the client to Google Play services
    }

    override fun onDestroy() {
        try {
            // Disconnects only a client that is connected or connecting, and prints any exception
            // so that super.onDestroy still runs.
            if (apiClient != null && (apiClient!!.isConnected || apiClient!!.isConnecting)) {
                apiClient!!.disconnect()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        super.onDestroy()
    }

    // A sticky restart brings no intent.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.info(TAG, "connecting to google API client")
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDataChanged(dataEvents: DataEventBuffer) {
        Logger.info(TAG, "onDataChanged: Mobile: Receiving command")
        for (event in dataEvents) {
            Logger.info(TAG, "onDataChanged: Mobile: processing command")

            // event type 1: data item changed, 2: data item deleted
            if (event.type == 1) {
                val dataMapItem = event.dataItem
                val dataMap = DataMapItem.fromDataItem(dataMapItem).dataMap
                // An item without "op" keeps -1, which falls to the else branch and only logs a
                // warning.
                var op = -1
                if (dataMap.containsKey("op")) {
                    op = dataMap.getInt("op")
                }
                when (op) {
                    4 -> cancelNotification(dataMap)
                    3 -> forwardCommand(dataMap)
                    else -> Log.w(TAG, "missing command")
                }
            } else if (event.type == 2) {
                Log.d(TAG, "DataItem deleted: " + event.dataItem.uri.path)
            }
        }
    }

    private fun forwardCommand(dataMap: DataMap) {
        // The key under which the watch stores the action comes from CommandKeys, and that string
        // becomes the broadcast's action.
        val action = dataMap.getString(CommandKeys.actionKey(applicationContext))
        val cmdId = dataMap.getInt("cmd_id")
        val notificationId =
            dataMap.getInt("notification_id")
        val notificationInfoId =
            dataMap.getInt("notification_info_id")
        // A missing "string_data" becomes an empty string, and the isEmpty check below treats that
        // the same as absent, so no extra is added.
        var stringData: String? = if (dataMap.containsKey("string_data")) dataMap.getString("string_data") else ""
        Logger.info(TAG, "onDataChanged: Mobile: cmd = " + cmdId + ", notification info ID: " + notificationInfoId)
        val intent = Intent(action)
        // The explicit component sends the broadcast to CommandReceiver in this app, whatever the
        // action string is.
        intent.component = ComponentName(
            applicationContext,
            CommandReceiver::class.java
        )
        intent.putExtra("cmd_id", cmdId)
        intent.putExtra("notification_id", notificationId)
        intent.putExtra("notification_info_id", notificationInfoId)
        // Marks the command as coming from the watch, always with the value 1.
        intent.putExtra("is_wear_app_cmd", 1)
        // command 100 carries a reply that may need to be resolved to its text
        if (cmdId == 100 && !TextUtils.isEmpty(stringData)) {
            val stringRes =
                ActivityIntents.formatReplyText(applicationContext, stringData)
            if (!TextUtils.isEmpty(stringRes)) {
                // For example, cmd 100 with reply data "2" is replaced only if formatReplyText
                // returns non-empty text. Otherwise "2" is forwarded unchanged.
                stringData = stringRes
            }
        }
        if (!TextUtils.isEmpty(stringData)) {
            intent.putExtra("string_data", stringData)
        }
        applicationContext.sendBroadcast(intent)
    }

    private fun cancelNotification(dataMap: DataMap) {
        val notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationId = dataMap.getInt(
            "notification_id"
        )
        // id 2048 stands for all notifications
        if (notificationId == 2048) {
            notificationManager.cancelAll()
        } else {
            // Any other id, including a missing one read through getInt, cancels just that single
            // untagged notification.
            notificationManager.cancel(notificationId)
        }
    }

    /**
     * No request here returns a delete result, and like the connection callbacks below, this one
     * only logs.
     */
    override fun onResult(deleteDataItemsResult: DataApi.DeleteDataItemsResult) {
        Logger.debug(TAG, "onResult")
    }

    override fun onConnectionSuspended(cause: Int) {
        Logger.debug(TAG, "onConnectionSuspended")
    }

    override fun onConnected(bundle: Bundle?) {
        Logger.debug(TAG, "onConnected")
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Logger.debug(TAG, "onConnectionFailed")
    }
}
