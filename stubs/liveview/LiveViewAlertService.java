/*
 * Stand-in for the app's Sony LiveView plug-in service, which is built on the LiveView SDK (not
 * served here). There is no LiveView device: the service keeps the last alert it is given (extras
 * title, message) in its preferences file "liveview_alerts", so a run shows what was sent, and stops.
 */
package liveview;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import logging.Logger;

public class LiveViewAlertService extends Service {
    private static final String TAG = LiveViewAlertService.class.getName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Logger.info(TAG, "No LiveView device: alert kept: " + intent.getStringExtra("title"));
            getSharedPreferences("liveview_alerts", MODE_PRIVATE).edit()
                    .putString("title", intent.getStringExtra("title"))
                    .putString("message", intent.getStringExtra("message"))
                    .apply();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
