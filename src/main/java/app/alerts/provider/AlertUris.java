package app.alerts.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import app.backup.AppConstants;

/**
 * The content URIs of MailProvider's tables ({@code content://AUTHORITY/table}) and the helpers that
 * name its columns. Java rather than Kotlin: callers reach the URIs both as Kotlin properties and
 * through {@code INSTANCE.getXTableUri()}.
 */
public final class AlertUris {
    public static final AlertUris INSTANCE = new AlertUris();

    private static Uri base;

    /** The table URIs, as Kotlin callers read them; set by initUris(). */
    public static Uri batteryAlertTableUri;
    public static Uri accountTableUri;
    public static Uri folderTableUri;
    public static Uri historyTableUri;
    public static Uri profileTableUri;
    public static Uri alertTableUri;
    public static Uri triggerTableUri;
    public static Uri scheduleTableUri;
    public static Uri messageTableUri;
    public static Uri msgTableUri;
    public static Uri ewsTableUri;
    public static Uri dataAlertTableUri;
    public static Uri popupTableUri;
    public static Uri vibrateTableUri;
    public static Uri autoRespondTableUri;
    public static Uri notificationTableUri;
    public static Uri cannedTableUri;
    public static Uri emailTableUri;
    public static Uri contactTableUri;
    public static Uri whitelistTableUri;

    static {
        if (AppConstants.AUTHORITY != null) {
            initUris();
        }
    }

    private AlertUris() {
    }

    /** Builds the URIs from AppConstants.AUTHORITY; AppConfig.configure() must have run. */
    public static void initUris() {
        base = Uri.parse("content://" + AppConstants.AUTHORITY);
        batteryAlertTableUri = Uri.withAppendedPath(base, "batteryAlert");
        accountTableUri = Uri.withAppendedPath(base, "account");
        folderTableUri = Uri.withAppendedPath(base, "folder");
        historyTableUri = Uri.withAppendedPath(base, "history");
        profileTableUri = Uri.withAppendedPath(base, "profile");
        alertTableUri = Uri.withAppendedPath(base, "alert");
        triggerTableUri = Uri.withAppendedPath(base, "trigger");
        scheduleTableUri = Uri.withAppendedPath(base, "schedule");
        messageTableUri = Uri.withAppendedPath(base, "message");
        msgTableUri = Uri.withAppendedPath(base, "msg");
        ewsTableUri = Uri.withAppendedPath(base, "ews");
        dataAlertTableUri = Uri.withAppendedPath(base, "data");
        popupTableUri = Uri.withAppendedPath(base, "popup");
        vibrateTableUri = Uri.withAppendedPath(base, "vibrate");
        autoRespondTableUri = Uri.withAppendedPath(base, "autoRespond");
        notificationTableUri = Uri.withAppendedPath(base, "notification");
        cannedTableUri = Uri.withAppendedPath(base, "canned");
        emailTableUri = Uri.withAppendedPath(base, "email");
        contactTableUri = Uri.withAppendedPath(base, "contact");
        whitelistTableUri = Uri.withAppendedPath(base, "whitelist");
    }

    private static void ready() {
        if (base == null) {
            initUris();
        }
    }

    public String getTableNamespace() {
        return "vnd.android.cursor.dir/vnd." + AppConstants.AUTHORITY;
    }

    public static Uri getBatteryAlertTableUri() { ready(); return batteryAlertTableUri; }
    public static Uri getAccountTableUri() { ready(); return accountTableUri; }
    public static Uri getFolderTableUri() { ready(); return folderTableUri; }
    public static Uri getHistoryTableUri() { ready(); return historyTableUri; }
    public static Uri getProfileTableUri() { ready(); return profileTableUri; }
    public static Uri getAlertTableUri() { ready(); return alertTableUri; }
    public static Uri getTriggerTableUri() { ready(); return triggerTableUri; }
    public static Uri getScheduleTableUri() { ready(); return scheduleTableUri; }
    public static Uri getMessageTableUri() { ready(); return messageTableUri; }
    public static Uri getMsgTableUri() { ready(); return msgTableUri; }
    public static Uri getEwsTableUri() { ready(); return ewsTableUri; }
    public static Uri getDataAlertTableUri() { ready(); return dataAlertTableUri; }
    public static Uri getPopupTableUri() { ready(); return popupTableUri; }
    public static Uri getVibrateTableUri() { ready(); return vibrateTableUri; }
    public static Uri getAutoRespondTableUri() { ready(); return autoRespondTableUri; }
    public static Uri getNotificationTableUri() { ready(); return notificationTableUri; }
    public static Uri getCannedTableUri() { ready(); return cannedTableUri; }
    public static Uri getEmailTableUri() { ready(); return emailTableUri; }
    public static Uri getContactTableUri() { ready(); return contactTableUri; }
    public static Uri getWhitelistTableUri() { ready(); return whitelistTableUri; }

    /** Column names of the accessory, local-notice and accessory-repeat settings of alert rows. */
    public static class AlertRules {
        public static final AlertRules INSTANCE = new AlertRules();

        public String getShowPebbleKey() { return "showPebble"; }
        public String getShowSonyKey() { return "showSony"; }
        public String getShowLiveViewKey() { return "showLiveView"; }
        public String getShowMetawatchKey() { return "showMetawatch"; }
        public String getShowMotoActvKey() { return "showMotoActv"; }
        public String getShowLocalNoticeKey() { return "showLocalNotice"; }
        public String getRepeatAccessoryKey() { return "repeatAccessory"; }
        public String getRepeatAccessoryCountKey() { return "repeatAccessoryCount"; }
        public String getRepeatAccessoryIntervalKey() { return "repeatAccessoryInterval"; }

        /**
         * Inserts the catch-all alert (type) for one message type (0 e-mail, 1 SMS) into the active
         * profile.
         */
        public static Uri createDefaultAlert(Context context, int type, int messageType) {
            ContentValues values = new ContentValues();
            values.put("profile_id", PreferenceManager.getDefaultSharedPreferences(context).getLong("active_profile_id", 1L));
            values.put("name", "Default");
            values.put("type", type);
            values.put("messageType", messageType);
            return context.getContentResolver().insert(getAlertTableUri(), values);
        }
    }

    /** The same column names, as the battery alert table's code asks for them. */
    public static final class PebbleSonyKeys extends AlertRules {
        public static final PebbleSonyKeys INSTANCE = new PebbleSonyKeys();

        public String getShowMetaWatchKey() { return getShowMetawatchKey(); }
    }

    /** The same column names, as the data alert table's code asks for them. */
    public static final class MetawatchKeys extends AlertRules {
        public static final MetawatchKeys INSTANCE = new MetawatchKeys();
    }

    public static final class AccountProvider {
        public static final AccountProvider INSTANCE = new AccountProvider();

        public String getAcceptAllCertsKey() { return "accept_all_certs"; }
    }
}
