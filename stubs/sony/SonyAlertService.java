/*
 * Stand-in for the app's Sony SmartWatch extension service, which is built on the Sony
 * SmartExtension SDK (not served here). There is no Sony watch: the service keeps the last alert
 * it is given (extras title, message, type; 0 detailed, 2 short) in its preferences file
 * "sony_alerts", so a run shows what was sent, and stops.
 */
package sony;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import logging.Logger;

public class SonyAlertService extends Service {
    private static final String TAG = SonyAlertService.class.getName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Logger.info(TAG, "No Sony watch: alert kept: " + intent.getStringExtra("title"));
            getSharedPreferences("sony_alerts", MODE_PRIVATE).edit()
                    .putString("title", intent.getStringExtra("title"))
                    .putString("message", intent.getStringExtra("message"))
                    .putInt("type", intent.getIntExtra("type", 2))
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
