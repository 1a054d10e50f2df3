/*
 * Delivers a mail alert to one of several accessories or companion apps, each through its own
 * Android channel: an explicit start of a service in this package, an implicit broadcast, an
 * explicit activity start, or a call on a notifier or manager object. The methods do not depend on
 * each other and share no state beyond the stateless INSTANCE and the log tag. All but the last
 * two methods wrap their work in a try and only log failures, so a missing receiver or a null
 * argument does not reach the caller. Two methods read the current_accessory preference, where the
 * value 3 moves notification delivery from the JSON broadcast to the id-based start and stop
 * calls.
 */
package notifications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.backup.AppConstants;

import liveview.LiveViewAlertService;

import com.pelvofen.mailapplib.androidnotification.WearAppSendService;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import app.prefs.PrefsProvider;

import logging.Logger;

import pebble.PebbleManager;

import toq.ToqNotifier;

import sony.SonyAlertService;

public final class AlertSender {
    /**
     * Single shared instance; the private constructor keeps other code from creating more, and
     * since the class holds no per-call state, concurrent callers do not affect each other.
     */
    public static final AlertSender INSTANCE = new AlertSender();
    private static final String TAG = AlertSender.class.getName();

    private AlertSender() {
    }

    /**
     * Starts the alert service of this app with the title and message in a Bundle. Building the
     * component from context.getPackageName() makes the intent explicit, so only that service in
     * this package receives it. A null context throws inside the try and is only logged.
     */
    public final void sendLiveViewAlert(Context context, String title, String message) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.example.mailapplib.liveview.ACTION_ADD");
            intent.setComponent(new ComponentName(context.getPackageName(), LiveViewAlertService.class.getName()));
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("message", message);
            intent.putExtras(bundle);
            context.startService(intent);
        } catch (Exception e) {
            Logger.e(TAG, "Error Cannot send liveview alert: " + e.getMessage());
        }
    }

    /**
     * Sends an implicit broadcast, so every receiver registered for that action gets it, and
     * having no receiver at all is not an error. The three vibration ints go into the extras
     * unchanged.
     */
    public final void sendMetaWatchAlert(Context context, String title, String text, int vibrateOn, int vibrateOff, int vibrateCycles) {
        try {
            Intent intent = new Intent("org.metawatch.manager.NOTIFICATION");
            intent.putExtra("title", title);
            intent.putExtra("text", text);
            intent.putExtra("vibrate_on", vibrateOn);
            intent.putExtra("vibrate_off", vibrateOff);
            intent.putExtra("vibrate_cycles", vibrateCycles);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Logger.e(TAG, "Error Cannot send metawatch alert: " + e.getMessage());
        }
    }

    /**
     * Starts an activity in another installed app by explicit package and class name, sharing the
     * text as plain text with a title extra. If that app is absent, startActivity throws, and this
     * method logs it at info level, unlike the error logs of most other methods here.
     */
    public final void sendMotoActvAlert(Context context, String title, String text) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("ru.simthing.weardevice.sony.smartwatch.notes", "ru.simthing.weardevice.sony.smartwatch.notes.util.ShareNoteToDeviceFromThirdParty"));
            intent.setAction("android.intent.action.SEND");
            intent.setFlags(268435456);
            intent.setType("text/plain");
            intent.putExtra("ru.simthing.weardevice.sony.smartwatch.notes.extras.NOTIFICATION_TITLE", title);
            intent.putExtra("android.intent.extra.TEXT", text);
            intent.putExtra("ru.simthing.weardevice.sony.smartwatch.notes.extras.SUPPORTED_DEVICES", 1);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.i(TAG, "Not sending motoactv alert: " + e.getMessage());
        }
    }

    /**
     * Broadcasts a standard notification unless the accessory preference is 3, in which case it
     * returns early and the id-based start and stop methods below handle delivery instead. The
     * payload is a JSON array holding one object with the title and body, such as
     * [{"title":"Hi","body":"Text"}], passed as a string extra together with the message type and
     * sender.
     */
    public final void sendPebbleAlert(Context context, String title, String body) {
        try {
            // The default of -1 applies when the preference was never stored, so that case takes
            // the broadcast path.
            int accessory = PrefsProvider.getPrefs(context).getInt("current_accessory", -1);
            if (accessory == 3) {
                Logger.w(TAG, "Pebble: Not sending standard notification. Reason: User personalize preference currently set to Pebble + App");
                return;
            }
            Intent intent = new Intent("com.getpebble.action.SEND_NOTIFICATION");
            JSONArray jSONArray = new JSONArray();
            HashMap hashMap = new HashMap();
            hashMap.put("title", title);
            hashMap.put("body", body);
            JSONObject jSONObject = new JSONObject(hashMap);
            jSONArray.put(jSONObject);
            String notificationData = jSONArray.toString();
            intent.putExtra("messageType", "PEBBLE_ALERT");
            intent.putExtra("sender", AppConstants.SENDER);
            intent.putExtra("notificationData", notificationData);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Logger.e(TAG, "Error Cannot send pebble alert: " + e.getMessage());
        }
    }

    /**
     * Counterpart of the start method below. Only when the accessory preference is 3 does it ask
     * the manager for this context to send the given id with false. The preference is read before
     * the try, so an exception from getPrefs is not caught here.
     */
    public final void stopPebbleAlert(Context context, int id) {
        if (PrefsProvider.getPrefs(context).getInt("current_accessory", -1) != 3) {
            return;
        }
        try {
            // The null check on context only guards obtain; a null manager silently skips the
            // send.
            PebbleManager pebbleManager = context != null ? PebbleManager.Companion.obtain(context) : null;
            if (pebbleManager != null) {
                pebbleManager.sendNotification(id, false);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error Cannot send pebble alert: " + e.getMessage());
        }
    }

    /**
     * Sends the given id with true to the manager without checking the preference, so the caller
     * decides when this path applies. A null context becomes an IllegalArgumentException, which
     * the catch below only logs.
     */
    public final void startPebbleAlert(Context context, int id) {
        try {
            if (context == null) {
                throw new IllegalArgumentException("Required value was null.".toString());
            }
            PebbleManager.Companion.obtain(context).sendNotification(id, true);
        } catch (Exception e) {
            Logger.e(TAG, "Error Cannot send pebble alert: " + e.getMessage());
        }
    }

    /**
     * Starts the watch alert service in this package with a short alert carrying only the title,
     * the message and type 2. The detailed method below uses the same action and service, but with
     * type 0 and extra mail fields.
     */
    public final void sendSonyAlert(Context context, String title, String message) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.example.mailapplib.sony.action.add");
            intent.setComponent(new ComponentName(context.getPackageName(), SonyAlertService.class.getName()));
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("message", message);
            bundle.putInt("type", 2);
            intent.putExtras(bundle);
            context.startService(intent);
        } catch (Exception e) {
            Logger.e(TAG, "Error Cannot send sony alert: " + e.getMessage());
        }
    }

    /**
     * Same delivery as the short alert above, but with type 0 plus the record and account ids,
     * folder, message id, reply address and subject, all as strings in the Bundle.
     */
    public final void sendSonyDetailedAlert(Context context, String notificationInfoId, String accountId, String title,
            String message, String folder, String msgId, String replyTo, String subject) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.example.mailapplib.sony.action.add");
            intent.setComponent(new ComponentName(context.getPackageName(), SonyAlertService.class.getName()));
            Bundle bundle = new Bundle();
            bundle.putString("notificationInfoId", notificationInfoId);
            bundle.putInt("type", 0);
            bundle.putString("title", title);
            bundle.putString("message", message);
            bundle.putString("folder", folder);
            bundle.putString("msgId", msgId);
            bundle.putString("accountId", accountId);
            bundle.putString("replyTo", replyTo);
            bundle.putString("subject", subject);
            intent.putExtras(bundle);
            context.startService(intent);
        } catch (Exception e) {
            Logger.e(TAG, "Error Cannot send sony alert: " + e.getMessage());
        }
    }

    /**
     * Shows a card only when the notifier reports its app as installed. The four requireNonNull
     * checks turn a null argument into an exception before showCard. That exception, like a null
     * context, is logged at info level and dropped.
     */
    public final void sendToqAlert(Context context, String title, String message, String inbox, String mail) {
        try {
            if (context == null) {
                throw new IllegalArgumentException("Required value was null.".toString());
            }
            ToqNotifier toqNotifier = ToqNotifier.factory.getInstance(context);
            if (toqNotifier.isInstalled()) {
                Objects.requireNonNull(title);
                Objects.requireNonNull(message);
                Objects.requireNonNull(inbox);
                Objects.requireNonNull(mail);
                toqNotifier.showCard(context, title, message, inbox, mail);
            }
        } catch (Exception e) {
            Log.i(TAG, "Not sending Toq alert: " + e.getMessage());
        }
    }

    /**
     * Asks the wear send service of this app to run op 4 for notification id 2048. There is no try
     * here, so a null context or a failing startService reaches the caller.
     */
    public final void sendWatchAppDismiss(Context context) {
        Intent intent = new Intent("intent.action.watch_app_cmd");
        intent.setComponent(new ComponentName(context, WearAppSendService.class));
        intent.putExtra("op", 4);
        intent.putExtra("notification_id", 2048);
        context.startService(intent);
    }

    /**
     * Starts the same wear send service with op 0 and the fields of one notification, again
     * without a try.
     */
    public final void sendWatchAppNotification(Context context, int notificationId, int notificationInfoId, String ticker, String title, String text, String vibratePattern) {
        Intent intent = new Intent("intent.action.watch_app_cmd");
        intent.setComponent(new ComponentName(context, WearAppSendService.class));
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("op", 0);
        intent.putExtra("notification_info_id", notificationInfoId);
        intent.putExtra("ticker", ticker);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        intent.putExtra("vibrate_pattern", vibratePattern);
        // The current time in milliseconds makes two otherwise identical calls produce intents
        // with different extras.
        intent.putExtra("prevent_caching", System.currentTimeMillis());
        context.startService(intent);
    }
}
