/*
 * Wraps a NotificationCompat.Builder for one mail notification. Its chained setters each change
 * that builder and return this, so a caller configures the notification step by step and then
 * calls show to post it under notificationId. The constructor creates the channel on API 26 and
 * above, reads the preferences, and loads the stored record for notificationInfoId to get the
 * replyTo address. Buttons, content tap and dismissal are PendingIntents aimed at CommandReceiver
 * with notification_id, notification_info_id and cmd_id extras, built by the nested ActionFactory.
 * build2 adds the wearable actions, a background and a delete intent, and must run before show for
 * these to appear.
 */
package notifications;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import app.backup.ActivityIntents;
import app.backup.NotificationUtils;

import com.pelvofen.mailapplib.activity.WearReplyActivity;
import com.pelvofen.mailapplib.receiver.CommandReceiver;

import app.alert.NotificationHelper;

import app.alerts.provider.AlertUris;

import app.doze.BitmapLoader;

import commands.CommandCodes;
import commands.PendingIntentActions;

import app.prefs.PrefsProvider;

import logging.Logger;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public final class NotificationBuilder {
    /**
     * Shared factory; its request-code counter is static, so every builder draws codes from one
     * sequence.
     */
    public static final ActionFactory ACTIONS = new ActionFactory();
    private static final String TAG = NotificationBuilder.class.getName();
    /**
     * Every setter writes into this builder; show turns its state at that moment into the posted
     * notification.
     */
    private final NotificationCompat.Builder compatBuilder;
    private final Context context;
    /**
     * Id the notification is posted and replaced under; it is also put into the extras of every
     * PendingIntent built here.
     */
    private final int notificationId;
    /**
     * Key of the stored record, used for the replyTo lookup and the account icon. A value of 0 or
     * less skips the command actions in addCommandActions and build2.
     */
    private final int notificationInfoId;
    /**
     * Sender address from the stored record. It keeps its initial value when the record or its
     * replyTo field is missing.
     */
    private String replyTo;
    private final SharedPreferences prefs;
    /**
     * Collects the wear actions and the background during build2 and is applied to compatBuilder
     * only at the end of that method.
     */
    private final NotificationCompat.WearableExtender wearableExtender;

    public static final class ActionFactory {
        /**
         * Seeded once when the class loads; incrementAndGet returns a distinct code on each call,
         * even across threads.
         */
        private static final AtomicInteger REQUEST_CODES = new AtomicInteger((int) SystemClock.elapsedRealtime());

        private ActionFactory() {
        }

        /**
         * Static pass-through so code in the outer class can reach the private buildAction with
         * the factory passed explicitly.
         */
        public static final NotificationCompat.Action createAction(ActionFactory factory, Context context, int notificationId, int notificationInfoId, int commandId, int icon, String label, PendingIntent pendingIntent) {
            return factory.buildAction(context, notificationId, notificationInfoId, commandId, icon, label, pendingIntent);
        }

        public static final PendingIntent pendingCommandIntent(ActionFactory factory, Context context, String action, int notificationId, int commandId, int notificationInfoId) {
            return factory.createCommandPendingIntent(context, action, notificationId, commandId, notificationInfoId);
        }

        /**
         * For every command except 2, the given PendingIntent is used as is. For command 2, that
         * PendingIntent is discarded and the action is rebuilt around an activity intent with a
         * RemoteInput attached.
         */
        private final NotificationCompat.Action buildAction(Context context, int notificationId, int notificationInfoId, int commandId, int icon, String label, PendingIntent pendingIntent) {
            NotificationCompat.Action.Builder builder = new NotificationCompat.Action.Builder(icon, label, pendingIntent);
            // Command 2 opens the wear reply screen with preset choices instead of the command broadcast
            if (commandId == 2) {
                Intent intent = new Intent(context, (Class<?>) WearReplyActivity.class);
                intent.putExtra("notification_id", notificationId);
                intent.putExtra("notification_info_id", notificationInfoId);
                intent.putExtra("extra_type", 1);
                // The request code is notificationId, and FLAG_UPDATE_CURRENT replaces the extras
                // of a matching existing intent, so the reply actions of one notification share
                // one PendingIntent. FLAG_MUTABLE is required because the system writes the
                // RemoteInput result into this intent.
                PendingIntent activity = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                builder = new NotificationCompat.Action.Builder(icon, label, activity);
                Bundle bundle = new Bundle();
                // The choices come from the preset replies for this context, and the chosen text
                // is returned under the key extra_reply.
                RemoteInput remoteInput = new RemoteInput.Builder("extra_reply").setLabel("Preset Replies").setLabel("Preset Choices").setChoices((CharSequence[]) ActivityIntents.Companion.getPresetReplies(context)).addExtras(bundle).build();
                builder.addRemoteInput(remoteInput);
            }
            NotificationCompat.Action action = builder.build();
            return action;
        }

        /**
         * Explicit broadcast to CommandReceiver. The action string tells which button slot fired,
         * while cmd_id carries the command configured for that slot.
         */
        private final PendingIntent createCommandPendingIntent(Context context, String action, int notificationId, int commandId, int notificationInfoId) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(context, CommandReceiver.class));
            intent.setAction(action);
            intent.putExtra("notification_id", notificationId);
            intent.putExtra("notification_info_id", notificationInfoId);
            intent.putExtra("cmd_id", commandId);
            // PendingIntents that differ only in extras count as the same PendingIntent, so the
            // request codes start from uptime and count up by one per intent to keep them apart.
            // The int cast wraps after about 24.8 days of uptime (2^31 ms); the value just turns
            // negative and stays usable as a code.
            PendingIntent broadcast = PendingIntent.getBroadcast(context, REQUEST_CODES.incrementAndGet(), intent, PendingIntent.FLAG_IMMUTABLE);
            return broadcast;
        }
    }

    /**
     * The record lookup and the replyTo read each catch and log their own failure, so the builder
     * is always constructed. If the lookup fails or replyTo is null, replyTo keeps its initial
     * value.
     */
    public NotificationBuilder(Context context, int notificationId, int notificationInfoId) {
        ContentValues values;
        this.replyTo = "";
        // Channels exist only from API 26; the channel is created before the builder below refers
        // to its id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationHelper.createChannel(context);
        }
        this.context = context;
        SharedPreferences prefs = PrefsProvider.getPrefs(context);
        this.prefs = prefs;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationHelper.channelId(context));
        builder.setCategory("email");
        this.compatBuilder = builder;
        this.notificationId = notificationId;
        this.notificationInfoId = notificationInfoId;
        this.wearableExtender = new NotificationCompat.WearableExtender();
        try {
            values = AlertUris.Notifications.query(context, notificationInfoId);
        } catch (Exception e) {
            Logger.e(TAG, "Issue 1: " + e.getMessage());
            values = null;
        }
        if (values != null) {
            try {
                String asString = values.getAsString("replyTo");
                // requireNonNull throws on a missing replyTo; the catch turns that into a log line
                // and keeps the initial value.
                this.replyTo = Objects.requireNonNull(asString);
            } catch (Exception e2) {
                Logger.e(TAG, "Issue 2: " + e2.getMessage());
            }
            values.clear();
        }
    }

    /**
     * Posts the current builder state. Calling it again with the same notificationId replaces the
     * shown notification, and setter calls made after show have no effect until show runs again.
     */
    public final void show(Context context) {
        Objects.requireNonNull(context);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(this.notificationId, this.compatBuilder.build());
    }

    /** Shows when the mail arrived: now. */
    public final NotificationBuilder applyTimestamp() {
        this.compatBuilder.setWhen(System.currentTimeMillis());
        this.compatBuilder.setShowWhen(true);
        return this;
    }

    /**
     * Sets the same email category the constructor already sets.
     */
    public final NotificationBuilder applyCategory() {
        this.compatBuilder.setCategory(NotificationCompat.CATEGORY_EMAIL);
        return this;
    }

    /** All mail notifications of the app form one group, so the tray keeps them together. */
    public final NotificationBuilder applyGroup() {
        return setGroup(this.context.getPackageName() + ".mail");
    }

    /** The count badge: the app's notifications now in the tray, this one included. */
    public final NotificationBuilder applyNumber() {
        // Counts the app's active notifications whose id differs from notificationId, then adds
        // one for this notification. For example, two others shown gives 3, whether or not this id
        // is already in the tray.
        android.app.NotificationManager manager = (android.app.NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        int shown = 0;
        for (android.service.notification.StatusBarNotification notification : manager.getActiveNotifications()) {
            if (notification.getId() != this.notificationId) {
                shown++;
            }
        }
        this.compatBuilder.setNumber(shown + 1);
        return this;
    }

    /** A silent notification makes no sound and no vibration of its own. */
    public final NotificationBuilder setSilent(boolean silent) {
        this.compatBuilder.setSilent(silent);
        return this;
    }

    public final NotificationBuilder setAutoCancel(boolean autoCancel) {
        this.compatBuilder.setAutoCancel(autoCancel);
        return this;
    }

    /**
     * Adds three tray buttons whose commands come from status_command1 to status_command3
     * (defaults 0, 9 and 8). Each command id maps through CommandCodes to an icon and a short
     * label, and to a broadcast with that slot's action and a fresh request code. Unlike build2,
     * these buttons go straight into compatBuilder and never become reply actions.
     */
    public final NotificationBuilder addCommandActions(Context context) {
        if (this.notificationInfoId > 0) {
            int command1 = this.prefs.getInt("status_command1", 0);
            int command2 = this.prefs.getInt("status_command2", 9);
            int command3 = this.prefs.getInt("status_command3", 8);
            CommandCodes commandCodes = CommandCodes.INSTANCE;
            int iconResource = commandCodes.getIconResource(command1);
            int iconResource2 = commandCodes.getIconResource(command2);
            int iconResource3 = commandCodes.getIconResource(command3);
            String label1 = context.getString(commandCodes.getShortStringResId(command1));
            String label2 = context.getString(commandCodes.getShortStringResId(command2));
            String label3 = context.getString(commandCodes.getShortStringResId(command3));
            ActionFactory actionFactory = ACTIONS;
            PendingIntentActions pendingIntentActions = PendingIntentActions.INSTANCE;
            PendingIntent pendingCommandIntent = ActionFactory.pendingCommandIntent(actionFactory, context, pendingIntentActions.getCommand1Action(this.context), this.notificationId, command1, this.notificationInfoId);
            PendingIntent pendingCommandIntent2 = ActionFactory.pendingCommandIntent(actionFactory, context, pendingIntentActions.getCommand2Action(this.context), this.notificationId, command2, this.notificationInfoId);
            PendingIntent pendingCommandIntent3 = ActionFactory.pendingCommandIntent(actionFactory, context, pendingIntentActions.getCommand3Action(this.context), this.notificationId, command3, this.notificationInfoId);
            this.compatBuilder.addAction(iconResource, label1, pendingCommandIntent);
            this.compatBuilder.addAction(iconResource2, label2, pendingCommandIntent2);
            this.compatBuilder.addAction(iconResource3, label3, pendingCommandIntent3);
        }
        return this;
    }

    public final NotificationBuilder setContentAction() {
        // Any non-zero notice_action sends command 0 on tap; 0 sends -1, the same value the delete
        // action sends. In both cases the tap broadcasts to CommandReceiver.
        int commandId = this.prefs.getInt("notice_action", 1) != 0 ? 0 : -1;
        ActionFactory actionFactory = ACTIONS;
        Context context = this.context;
        PendingIntent pendingCommandIntent = ActionFactory.pendingCommandIntent(actionFactory, context, PendingIntentActions.INSTANCE.getContentAction(context), this.notificationId, commandId, this.notificationInfoId);
        this.compatBuilder.setContentIntent(pendingCommandIntent);
        return this;
    }

    public final NotificationBuilder setContentText(String text) {
        this.compatBuilder.setContentText(text);
        return this;
    }

    public final NotificationBuilder setContentTitle(String title) {
        this.compatBuilder.setContentTitle(title);
        return this;
    }

    public final NotificationBuilder setDefaults(int defaults) {
        this.compatBuilder.setDefaults(defaults);
        return this;
    }

    /**
     * Dismissal broadcasts cmd_id -1 with the dismiss action, using the uptime cast to int as its
     * request code rather than the shared counter. build2 also sets a delete intent, and whichever
     * of the two runs last takes effect.
     */
    public final NotificationBuilder setDeleteAction() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(this.context, (Class<?>) CommandReceiver.class));
        intent.setAction(PendingIntentActions.INSTANCE.getDismissAction(this.context));
        intent.putExtra("notification_id", this.notificationId);
        intent.putExtra("cmd_id", -1);
        intent.putExtra("notification_info_id", this.notificationInfoId);
        PendingIntent broadcast = PendingIntent.getBroadcast(this.context, (int) SystemClock.elapsedRealtime(), intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = this.compatBuilder;
        builder.setDeleteIntent(broadcast);
        return this;
    }

    public final NotificationBuilder setGroup(String group) {
        this.compatBuilder.setGroup(group);
        return this;
    }

    public final NotificationBuilder setGroupSummary() {
        NotificationCompat.Builder builder = this.compatBuilder;
        builder.setGroupSummary(true);
        return this;
    }

    /**
     * With led off, the lights are cleared with color 0. With flashing on, led_on and led_off give
     * the on and off times in ms (defaults 1000 and 300). Without flashing, the on time is
     * Integer.MAX_VALUE and the off time 0, so the light stays lit.
     */
    public final NotificationBuilder setLights() {
        if (this.prefs.getBoolean("led", false)) {
            boolean flash = this.prefs.getBoolean("led_flash", true);
            int color = this.prefs.getInt("led_color", -16777012);
            if (flash) {
                int onMs = this.prefs.getInt("led_on", 1000);
                int offMs = this.prefs.getInt("led_off", 300);
                NotificationCompat.Builder builder = this.compatBuilder;
                builder.setLights(color, onMs, offMs);
            } else {
                NotificationCompat.Builder builder2 = this.compatBuilder;
                builder2.setLights(color, Integer.MAX_VALUE, 0);
            }
        } else {
            this.compatBuilder.setLights(0, 0, 0);
        }
        return this;
    }

    public final NotificationBuilder setOnlyAlertOnce(boolean onlyAlertOnce) {
        this.compatBuilder.setOnlyAlertOnce(onlyAlertOnce);
        return this;
    }

    /**
     * The stored int is passed to setPriority as is, so only valid priority values should be
     * stored under notification_priority.
     */
    public final NotificationBuilder setPriorityFromPrefs() {
        int priority = this.prefs.getInt("notification_priority", 0);
        this.compatBuilder.setPriority(priority);
        return this;
    }

    public final NotificationBuilder setPriority(int priority) {
        this.compatBuilder.setPriority(priority);
        return this;
    }

    /**
     * Starts from the icon in not_icon_id (default 12), then lets the mail's account override it:
     * the record for notificationInfoId gives accountId, and the account row gives its icon index.
     * Unlike in the constructor, the query here is not wrapped in a try, so a failing lookup
     * reaches the caller.
     */
    public final NotificationBuilder setSmallIconFromPrefs() {
        int iconResource = NotificationUtils.getIconResource(this.prefs.getInt("not_icon_id", 12));
        ContentValues itemValues = AlertUris.Notifications.query(this.context, this.notificationInfoId);
        if (itemValues != null) {
            Integer accountId = itemValues.getAsInteger("accountId");
            Context context = this.context;
            ContentValues accountValues = AlertUris.AccountProvider.INSTANCE.getAccountValues(context, accountId);
            if (accountValues != null) {
                Integer iconIndex = accountValues.getAsInteger("icon");
                // -1 keeps the icon chosen in the preferences
                if (iconIndex != null && iconIndex.intValue() != -1) {
                    iconResource = NotificationUtils.getIconResource(iconIndex.intValue());
                }
            }
        }
        this.compatBuilder.setSmallIcon(iconResource);
        return this;
    }

    public final NotificationBuilder setSmallIcon(int iconResource) {
        this.compatBuilder.setSmallIcon(iconResource);
        return this;
    }

    public final NotificationBuilder setSound(Uri uri) {
        this.compatBuilder.setSound(uri);
        return this;
    }

    public final NotificationBuilder setStyle(NotificationCompat.Style style) {
        this.compatBuilder.setStyle(style);
        return this;
    }

    public final NotificationBuilder setTicker(String ticker) {
        this.compatBuilder.setTicker(ticker);
        return this;
    }

    public final NotificationBuilder setVibrate(long[] pattern) {
        this.compatBuilder.setVibrate(pattern);
        return this;
    }

    /**
     * The stored int is passed to setVisibility unchanged.
     */
    public final NotificationBuilder setVisibility() {
        int visibility = this.prefs.getInt("notification_visibility", 1);
        this.compatBuilder.setVisibility(visibility);
        return this;
    }

    /**
     * Configures the wearable side. The accessory_num_commands preference (default 3) sets how
     * many slots are used, from command1 to command5. For example, 2 adds only the first two, and
     * 0 or less adds none. It then chooses a background, sets a delete intent that sends the
     * commandOnDismiss command, and finally applies the extender.
     */
    public final NotificationBuilder build2(Context context) {
        int numCommands = this.prefs.getInt("accessory_num_commands", 3);
        if (this.notificationInfoId > 0) {
            // Clearing first means that calling build2 twice on one builder still yields each
            // action only once.
            this.wearableExtender.clearActions();
            if (numCommands >= 1) {
                // Each slot has its own preference, default and slot action. Whichever slot holds
                // command 2 is turned by createAction into the reply action instead of this
                // broadcast.
                int command = this.prefs.getInt("command1", 0);
                int iconResource = CommandCodes.INSTANCE.getIconResource(command);
                String label = context.getString(CommandCodes.INSTANCE.getStringResId(command));
                ActionFactory actionFactory = ACTIONS;
                PendingIntent pendingCommandIntent = ActionFactory.pendingCommandIntent(actionFactory, context, PendingIntentActions.INSTANCE.getCommand1Action(this.context), this.notificationId, command, this.notificationInfoId);
                this.wearableExtender.addAction(ActionFactory.createAction(actionFactory, context, this.notificationId, this.notificationInfoId, command, iconResource, label, pendingCommandIntent));
            }
            if (numCommands >= 2) {
                int command = this.prefs.getInt("command2", 9);
                int iconResource = CommandCodes.INSTANCE.getIconResource(command);
                String label = context.getString(CommandCodes.INSTANCE.getStringResId(command));
                ActionFactory actionFactory = ACTIONS;
                PendingIntent pendingCommandIntent = ActionFactory.pendingCommandIntent(actionFactory, context, PendingIntentActions.INSTANCE.getCommand2Action(this.context), this.notificationId, command, this.notificationInfoId);
                this.wearableExtender.addAction(ActionFactory.createAction(actionFactory, context, this.notificationId, this.notificationInfoId, command, iconResource, label, pendingCommandIntent));
            }
            if (numCommands >= 3) {
                int command = this.prefs.getInt("command3", 2);
                int iconResource = CommandCodes.INSTANCE.getIconResource(command);
                String label = context.getString(CommandCodes.INSTANCE.getStringResId(command));
                ActionFactory actionFactory = ACTIONS;
                PendingIntent pendingCommandIntent = ActionFactory.pendingCommandIntent(actionFactory, context, PendingIntentActions.INSTANCE.getCommand3Action(this.context), this.notificationId, command, this.notificationInfoId);
                this.wearableExtender.addAction(ActionFactory.createAction(actionFactory, context, this.notificationId, this.notificationInfoId, command, iconResource, label, pendingCommandIntent));
            }
            if (numCommands >= 4) {
                int command = this.prefs.getInt("command4", 3);
                int iconResource = CommandCodes.INSTANCE.getIconResource(command);
                String label = context.getString(CommandCodes.INSTANCE.getStringResId(command));
                ActionFactory actionFactory = ACTIONS;
                PendingIntent pendingCommandIntent = ActionFactory.pendingCommandIntent(actionFactory, context, PendingIntentActions.INSTANCE.getCommand4Action(this.context), this.notificationId, command, this.notificationInfoId);
                this.wearableExtender.addAction(ActionFactory.createAction(actionFactory, context, this.notificationId, this.notificationInfoId, command, iconResource, label, pendingCommandIntent));
            }
            if (numCommands >= 5) {
                int command = this.prefs.getInt("command5", 6);
                int iconResource = CommandCodes.INSTANCE.getIconResource(command);
                String label = context.getString(CommandCodes.INSTANCE.getStringResId(command));
                ActionFactory actionFactory = ACTIONS;
                PendingIntent pendingCommandIntent = ActionFactory.pendingCommandIntent(actionFactory, context, PendingIntentActions.INSTANCE.getCommand5Action(this.context), this.notificationId, command, this.notificationInfoId);
                this.wearableExtender.addAction(ActionFactory.createAction(actionFactory, context, this.notificationId, this.notificationInfoId, command, iconResource, label, pendingCommandIntent));
            }
        }
        // A loaded contact photo takes precedence over the background image
        background:
        {
            // The contact photo is looked up from replyTo. If no URI is found or loading the
            // bitmap throws, control falls through to the background image preference.
            if (this.prefs.getBoolean("show_contact_photo", true)) {
                Uri contactPhotoUri = ActivityIntents.Companion.getContactPhotoUri(context, this.replyTo);
                if (contactPhotoUri != null) {
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), contactPhotoUri);
                        this.wearableExtender.setBackground(bitmap);
                        break background;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // "None" is both the default and the marker for no background image.
            String backgroundImage = this.prefs.getString("background_image", "None");
            if (!"None".equals(backgroundImage)) {
                try {
                    // The size is 256 divided by the display density, for example 128 at a density
                    // of 2.0, and is used as both width and height.
                    int size = (int) (256.0f / context.getResources().getDisplayMetrics().density);
                    Bitmap bitmap = BitmapLoader.decode(backgroundImage, size, size);
                    this.wearableExtender.setBackground(bitmap);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        // This delete intent replaces any set earlier by setDeleteAction and differs from it only
        // in taking cmd_id from commandOnDismiss (default -1).
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, (Class<?>) CommandReceiver.class));
        intent.setAction(PendingIntentActions.INSTANCE.getDismissAction(this.context));
        intent.putExtra("notification_id", this.notificationId);
        intent.putExtra("cmd_id", this.prefs.getInt("commandOnDismiss", -1));
        intent.putExtra("notification_info_id", this.notificationInfoId);
        PendingIntent broadcast = PendingIntent.getBroadcast(context, (int) SystemClock.elapsedRealtime(), intent, PendingIntent.FLAG_IMMUTABLE);
        this.compatBuilder.setDeleteIntent(broadcast);
        // extend writes the extender's actions and background into the builder's extras now, so
        // later changes to wearableExtender only show up if build2 runs again.
        this.compatBuilder.extend(this.wearableExtender);
        return this;
    }
}
