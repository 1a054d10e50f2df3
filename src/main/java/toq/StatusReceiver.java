package toq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import logging.Logger;

/**
 * The Toq app's status broadcasts (com.qualcomm.toq.smartwatch.*: bluetooth on/off, paired,
 * unpaired, connected, disconnected), registered by ToqNotifier. They are logged; once the watch
 * is connected again, ToqNotifier reconnects to it so cards reach it.
 */
public final class StatusReceiver extends BroadcastReceiver {
    private static final String TAG = StatusReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debug(TAG, "Toq status: " + action);
        if ("com.qualcomm.toq.smartwatch.connected".equals(action)) {
            ToqNotifier.factory.getInstance(context.getApplicationContext()).reconnect();
        }
    }
}
