/*
 * Handles command broadcasts from notification actions and the watch app: onReceive accepts only
 * the fourteen action strings supplied by PendingIntentActions, then dispatchCommand reads the
 * cmd_id extra and routes it to one handler. Handlers given a notification ID pass the info ID to
 * ActivityIntents and end by calling dismissNotification, the text-reply path only when text is
 * present. Slower card operations run on new threads and report through ResultThread, which shows
 * a success or failure toast. onReceive and dispatchCommand store the preferences, application
 * context and watch flag in fields that later steps read, so they must run before any handler.
 */
package com.pelvofen.mailapplib.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import app.alerts.provider.AlertUris;
import app.alert.MailAlertManager;
import app.backup.ActivityIntents;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.ReplyActivity;
import com.pelvofen.mailapplib.androidnotification.WearAppSendService;

import com.pelnozo.emailspamfilter.activity.MainActivity;

import app.prefs.PrefsProvider;
import app.util.Toaster;
import logging.Logger;
import commands.PendingIntentActions;
import notifications.AlertSender;

public final class CommandReceiver extends BroadcastReceiver {
    private static final String TAG = CommandReceiver.class.getName();
    /**
     * Single shared instance whose only job is library start-up before each dispatch.
     */
    public static final Companion companion = new Companion();
    /**
     * Set on every broadcast; only openMainActivity reads it, to build the intent for
     * MainActivity.
     */
    private Context appContext;
    /**
     * Only an is_wear_app_cmd extra of exactly 1 sets this true; dismissNotification reads it,
     * including from the thread runAsync starts, to decide whether to notify the watch.
     */
    private boolean isWearAppCmd;
    /**
     * dismissNotification edits this field without fetching preferences itself, so it depends on
     * onReceive having set it first.
     */
    private SharedPreferences preferences;

    public static final class Companion {
        private Companion() {
        }

        /**
         * Runs AppBootstrap.init on every broadcast, including ones whose action is then ignored,
         * so library set-up precedes any handler.
         */
        private final void initLibrary(Context context) {
            startup.AppBootstrap.init(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent i) {
        String action = i.getAction();
        // preferences and appContext are assigned before the action check and before dispatch,
        // because later steps read these fields instead of taking them as parameters.
        preferences = PrefsProvider.getPreferences(context);
        appContext = context.getApplicationContext();
        companion.initLibrary(context);
        PendingIntentActions intentActions = PendingIntentActions.INSTANCE;
        // All fourteen action getters, 1 through 14, are compared; any other action, including a
        // null one unless a getter also returns null, is dropped without handling.
        if (TextUtils.equals(action, intentActions.getAction1(context)) || TextUtils.equals(action, intentActions.getAction2(context))
                || TextUtils.equals(action, intentActions.getAction3(context)) || TextUtils.equals(action, intentActions.getAction4(context))
                || TextUtils.equals(action, intentActions.getAction5(context)) || TextUtils.equals(action, intentActions.getAction6(context))
                || TextUtils.equals(action, intentActions.getAction9(context)) || TextUtils.equals(action, intentActions.getAction7(context))
                || TextUtils.equals(action, intentActions.getAction12(context)) || TextUtils.equals(action, intentActions.getAction10(context))
                || TextUtils.equals(action, intentActions.getAction11(context)) || TextUtils.equals(action, intentActions.getAction14(context))
                || TextUtils.equals(action, intentActions.getAction13(context)) || TextUtils.equals(action, intentActions.getAction8(context))) {
            if (TextUtils.equals(action, intentActions.getAction9(context)) || TextUtils.equals(action, intentActions.getAction7(context))) {
                Log.i(TAG, "");
            }
            dispatchCommand(context, i);
        }
    }

    private final void dispatchCommand(Context context, Intent i) {
        // Defaults: nid is -1 when missing; cmd_id -2 marks a missing command, distinct from -1,
        // which means no command and still dismisses; is_wear_app_cmd 0 means the command did not
        // come from the watch.
        int nid = i.getIntExtra("notification_id", -1);
        int cmdId = i.getIntExtra("cmd_id", -2);
        int i2 = i.getIntExtra("is_wear_app_cmd", 0);
        isWearAppCmd = i2 == 1 ? true : false;
        // A missing cmd_id stops here before any dismissal, so the notification stays shown.
        if (cmdId == -2) {
            Logger.error(TAG, "status action: bad cmd");
            return;
        }
        int notificationInfoId = i.getIntExtra("notification_info_id", -1);
        // A missing info ID is only logged; handlers still run with -1, so ActivityIntents then
        // receives the string "-1".
        if (notificationInfoId == -1) {
            Logger.warn(TAG, "status action: no notification info ID");
        }
        // Extras cannot be null here, since an int cmd_id had to be present to get past the -2
        // check. If string_data holds a non-String value, getStringExtra gives null, which
        // processStringCommand treats as empty.
        Bundle extras = i.getExtras();
        String s = extras.containsKey("string_data") ? i.getStringExtra("string_data") : "";
        // Routes by value: -1 none, 0 open card, 1 delete, 2 mark, 3 mark read, 5 high priority, 6
        // delete card, 8 reply screen, 9 archive, 90 main screen, 100 text reply, 17 toggle
        // alerts, 12 to 16 settings actions. Any other value, say 4, fails every test, reaches the
        // switch with no matching case and does nothing, not even a dismissal.
        if (cmdId != -1) {
            if (cmdId != 0) {
                if (cmdId != 1) {
                    if (cmdId != 2) {
                        if (cmdId == 3) {
                            handleAsyncOp3(context, nid, notificationInfoId);
                        } else if (cmdId != 5) {
                            if (cmdId == 6) {
                                handleAsyncOp6(context, nid, notificationInfoId);
                            } else if (cmdId == 8) {
                                openReplyActivity(context, nid, notificationInfoId);
                            } else if (cmdId == 9) {
                                handleCheckedCommand(context, nid, notificationInfoId);
                            } else if (cmdId == 90) {
                        openMainActivity(context, nid, notificationInfoId);
                            } else if (cmdId == 100) {
                                runAsync(context, nid, notificationInfoId, s);
                            } else if (cmdId != 17) {
                                // Cases 12 to 16 change app-wide state or start work without using
                                // a notification ID, so none of them dismisses the notification.
                                switch (cmdId) {
                                    case 12:
                                        toggleSnooze(context);
                                    break;
                                    case 13:
                                        applyModeOne(context);
                                    break;
                                    case 14:
                                        applyModeFive(context);
                                    break;
                                    case 15:
                                        requestWearSync(context);
                                        break;
                                    case 16:
                                        dispatchLibraryAction(context);
                                        break;
                                }
                            } else {
                                toggleAlerts(context);
                            }
                        } else {
                            handleAsyncOp5(context, nid, notificationInfoId);
                        }
                    } else {
                        handleMarkOperation(context, nid, notificationInfoId);
                    }
                } else {
                    handleDelete(context, nid, notificationInfoId);
                }
            } else {
                handleStatusCommand(context, nid, notificationInfoId);
            }
        } else {
            handleNoCommand(context, nid, notificationInfoId);
        }
    }

    private final void dispatchLibraryAction(Context context) {
        ActivityIntents.Companion.requestUpdateCheck(context);
    }


    /**
     * string_data is the reply text; sending it and the dismissal after it both run on the new
     * thread, and the receiver returns without waiting.
     */
    private final void runAsync(final Context context, final int nid, final int notificationInfoId, final String s) {
        new Thread(new Runnable() {
            public final void run() {
                processStringCommand(s, context, notificationInfoId, CommandReceiver.this, nid);
            }
        }).start();
    }

    /**
     * Cancels the system notification, marks the row's alert over (column cancelled) and clears
     * "message_notification_info_id". The key is removed without checking that it matches
     * notificationInfoId. The watch is told only when the command did not come from the watch, so
     * a watch-originated dismiss is not echoed back.
     */
    private final void dismissNotification(Context context, int nid, int notificationInfoId) {
        // Cancels nid as given, so when the notification_id extra was missing the -1 default is
        // what gets cancelled.
        NotificationManagerCompat.from(context).cancel(nid);
        ActivityIntents.Companion.clearData(context, String.valueOf(notificationInfoId));
        SharedPreferences sharedPreferences = preferences;
        sharedPreferences.edit().remove("message_notification_info_id").apply();
        if (!isWearAppCmd) {
            AlertSender.INSTANCE.sendWatchAppDismiss(context);
        }
    }

    /**
     * cmd_id 0 and the info ID are passed on to ReplyActivity; the activity is started before the
     * notification is dismissed.
     */
    private final void openReplyActivity(Context context, int nid, int notificationInfoId) {
        Bundle extras = new Bundle();
        extras.putInt("cmd_id", 0);
        extras.putInt("notification_info_id", notificationInfoId);
        Intent intent = new Intent();
        // 268435456 equals Intent.FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an
        // activity from a context that is not an activity, such as this receiver's.
        intent.setFlags(268435456);
        intent.setComponent(new ComponentName(context, ReplyActivity.class));
        intent.putExtras(extras);
        context.startActivity(intent);
        dismissNotification(context, nid, notificationInfoId);
    }

    /**
     * The intent is built from the appContext field, so onReceive must have set it; it is then
     * started through the broadcast context with the same new-task flag.
     */
    private final void openMainActivity(Context context, int nid, int notificationInfoId) {
        Intent startMain = new Intent(appContext, MainActivity.class);
        startMain.setFlags(268435456);
        context.startActivity(startMain);
        dismissNotification(context, nid, notificationInfoId);
    }

    /**
     * cmd_id -1: no card operation runs, but the notification is still dismissed.
     */
    private final void handleNoCommand(Context context, int nid, int notificationInfoId) {
        Log.d(TAG, "No command issued");
        dismissNotification(context, nid, notificationInfoId);
    }

    /**
     * cmd_id 0: opens the card for this info ID through ActivityIntents, then dismisses.
     */
    private final void handleStatusCommand(Context context, int nid, int notificationInfoId) {
        String valueOf = String.valueOf(notificationInfoId);
        ActivityIntents.Companion.openCard(context, valueOf);
        dismissNotification(context, nid, notificationInfoId);
    }

    /**
     * cmd_id 1: the delete is only the dismissal; no ActivityIntents card operation is called
     * here.
     */
    private final void handleDelete(Context context, int nid, int notificationInfoId) {
        Log.i(TAG, "handleDelete: notification info id: " + notificationInfoId);
        dismissNotification(context, nid, notificationInfoId);
    }

    /**
     * cmd_id 13 and 14 pass the fixed modes 1 and 5 to MailAlertManager; neither touches a
     * notification.
     */
    private final void applyModeOne(Context context) {
        MailAlertManager.Companion.applyMode(context, 1);
    }

    private final void applyModeFive(Context context) {
        MailAlertManager.Companion.applyMode(context, 5);
    }

    /**
     * cmd_id 2: marks through ActivityIntents on the receiving thread, unlike ops 3, 5 and 6, then
     * dismisses.
     */
    private final void handleMarkOperation(Context context, int nid, int notificationInfoId) {
        String valueOf = String.valueOf(notificationInfoId);
        ActivityIntents.Companion.markNotification(context, valueOf);
        dismissNotification(context, nid, notificationInfoId);
    }

    /**
     * cmd_id 15: starts WearAppSendService by explicit component with op 5; the action string is
     * set too, but the component alone picks the service.
     */
    private final void requestWearSync(Context context) {
        Intent intent = new Intent("intent.action.watch_app_cmd");
        intent.setComponent(new ComponentName(context, WearAppSendService.class));
        intent.putExtra("op", 5);
        context.startService(intent);
    }

    // Snoozes alerts for 15 minutes, or ends an active snooze.
    private final void toggleSnooze(Context context) {
        SharedPreferences prefs = PrefsProvider.getPreferences(context);
        // 0 means no snooze. Any nonzero value is cleared, even an end time already past, so after
        // a snooze runs out one tap only resets it to 0 and a second tap starts a new one.
        // Example: a tap at 1,000,000 ms stores an end of 1,900,000.
        if (prefs.getLong("snooze", 0) == 0) {
            prefs.edit().putLong("snooze", System.currentTimeMillis() + 900000).apply();
        } else {
            prefs.edit().putLong("snooze", 0).apply();
        }
    }

        /**
         * cmd_id 9: archiveCard runs on a new thread while the notification is dismissed at once
         * on this thread, so it disappears before the outcome is known; only the toast reports a
         * failure.
         */
        private final void handleCheckedCommand(final Context context, final int nid, final int notificationInfoId) {
            new Thread(new Runnable() {
                public final void run() {
                    checkNotification(context, notificationInfoId, CommandReceiver.this);
                }
            }).start();
            dismissNotification(context, nid, notificationInfoId);
    }

    private final void toggleAlerts(Context context) {
        SharedPreferences prefs = PrefsProvider.getPreferences(context);
        // An unset value defaults to true, so the first toggle stores false.
        boolean alertsEnabled = prefs.getBoolean("alerts_enabled", true);
        prefs.edit().putBoolean("alerts_enabled", !alertsEnabled).apply();
    }

    /**
     * cmd_id 3, 5 and 6 share this shape: the card operation runs on a new thread and the
     * dismissal runs right away on the receiving thread.
     */
    private final void handleAsyncOp3(final Context context, final int nid, final int notificationInfoId) {
        new Thread(new Runnable() {
            public final void run() {
                runOp3(context, notificationInfoId, CommandReceiver.this);
            }
        }).start();
        dismissNotification(context, nid, notificationInfoId);
    }

    /**
     * cmd_id 5: high-priority marking runs on the worker thread.
     */
    private final void handleAsyncOp5(final Context context, final int nid, final int notificationInfoId) {
        new Thread(new Runnable() {
            public final void run() {
                runOp5(context, notificationInfoId, CommandReceiver.this);
            }
        }).start();
        dismissNotification(context, nid, notificationInfoId);
    }

    /**
     * cmd_id 6: card deletion runs on the worker thread.
     */
    private final void handleAsyncOp6(final Context context, final int nid, final int notificationInfoId) {
        new Thread(new Runnable() {
            public final void run() {
                runOp6(context, notificationInfoId, CommandReceiver.this);
            }
        }).start();
        dismissNotification(context, nid, notificationInfoId);
    }

    // Shows the command result as a toast; runs its own looper so the toast can be shown off the main thread.
    public final class ResultThread extends Thread {
        /**
         * Passed in from the card operation's return value, or fixed to true by runOp5.
         */
        private final boolean success;
        /**
         * Shadows the receiver's appContext field; it holds the context the worker passed, which
         * is the broadcast context rather than the stored application context.
         */
        private final Context appContext;

        /**
         * success is the outcome of the command that finished, and it picks the success or failure
         * text.
         */
        public ResultThread(Context context, boolean success) {
            super();
            this.appContext = context;
            this.success = success;
        }

        @Override
        public void run() {
            // Toaster.show needs a Looper on this non-main thread, and loop() then processes the
            // messages the toast posts, until the quit after the toast's time returns it.
            Looper.prepare();
            if (success) {
                Toaster.show(appContext, appContext.getString(R.string.success), Toast.LENGTH_SHORT);
            } else {
                Toaster.show(appContext, appContext.getString(R.string.failed), Toast.LENGTH_SHORT);
            }
            // Called for both outcomes, after the toast is requested and before the looper starts.
            ActivityIntents.Companion.onCommandResult(appContext, success);
            // quitSafely after 5000 ms lets already-due messages run and then makes loop() return,
            // ending the thread; without it the thread would loop forever.
            new Handler(Looper.myLooper()).postDelayed(() -> Looper.myLooper().quitSafely(), 5000L);
            Looper.loop();
        }
    }

    /**
     * Null or empty text skips both the send and the dismissal, so the notification stays. The
     * reply goes out with null as the second argument and the info ID as a string.
     */
    private static void processStringCommand(String s, Context context, int notificationInfoId, CommandReceiver commandReceiver, int nid) {
        if (!TextUtils.isEmpty(s)) {
            ActivityIntents.Companion.sendReply(context, null, String.valueOf(notificationInfoId), s);
            commandReceiver.dismissNotification(context, nid, notificationInfoId);
        }
    }

        private static void checkNotification(Context context, int notificationInfoId, CommandReceiver commandReceiver) {
            String valueOf = String.valueOf(notificationInfoId);
            // archiveCard runs on the calling worker thread while this argument is evaluated; only
            // afterwards is the toast thread started, so one command uses two threads in sequence.
            commandReceiver.new ResultThread(context, ActivityIntents.Companion.archiveCard(context, valueOf)).start();
    }

    private static void runOp3(Context context, int notificationInfoId, CommandReceiver commandReceiver){
        String valueOf = String.valueOf(notificationInfoId);
        // Works like checkNotification, with markCardRead's result picking the toast.
        commandReceiver.new ResultThread(context, ActivityIntents.Companion.markCardRead(context, valueOf)).start();
    }

    private static void runOp5(Context context, int notificationInfoId, CommandReceiver commandReceiver){
        String valueOf = String.valueOf(notificationInfoId);
        // No result from markHighPriority is read, so the toast always reports success.
        ActivityIntents.Companion.markHighPriority(context, valueOf);
        commandReceiver.new ResultThread(context, true).start();
    }

    private static void runOp6(Context context, int notificationInfoId, CommandReceiver commandReceiver){
        String valueOf = String.valueOf(notificationInfoId);
        // deleteCard's boolean result picks the success or failure toast.
        commandReceiver.new ResultThread(context, ActivityIntents.Companion.deleteCard(context, valueOf)).start();
    }
}
