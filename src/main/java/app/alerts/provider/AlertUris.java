package app.alerts.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import app.backup.AppConstants;

import com.pelvofen.mailapplib.R;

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
    public static Uri blacklistTableUri;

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
        blacklistTableUri = Uri.withAppendedPath(base, "blacklist");
    }

    private static void ready() {
        if (base == null) {
            initUris();
        }
    }

    public String getTableNamespace() {
        return "vnd.android.cursor.dir/vnd." + AppConstants.AUTHORITY;
    }

    /**
     * After the first-run setup (MailApp): builds the URIs again and tells every open list of the
     * provider's tables to reload.
     */
    public void refresh(android.content.Context context) {
        initUris();
        context.getContentResolver().notifyChange(base, null);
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
    public static Uri getBlacklistTableUri() { ready(); return blacklistTableUri; }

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
            values.put("profile_id", PreferenceManager.getDefaultSharedPreferences(context).getInt("active_profile_id", 1));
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

        /** The data alert types (data table, triggerType): 1 MB used, 2 percentage of the plan used. */
        public static final class DataUsageLabels {
            private DataUsageLabels() {
            }

            public static String getDataUsageLabel(Context context, int triggerType) {
                return context.getString(triggerType == 1 ? com.pelvofen.mailapplib.R.string.data_alert_type_mb
                        : com.pelvofen.mailapplib.R.string.data_alert_type_percent);
            }
        }
    }

    public static final class AccountProvider {
        public static final AccountProvider INSTANCE = new AccountProvider();

        public String getAcceptAllCertsKey() { return "accept_all_certs"; }

        /** The columns of the account row with this _id; null when there is none (or no id). */
        public ContentValues getAccountValues(Context context, Integer accountId) {
            if (accountId == null) {
                return null;
            }
            try (android.database.Cursor c = context.getContentResolver().query(getAccountTableUri(), null, "_id=?",
                    new String[]{String.valueOf(accountId)}, null)) {
                if (c == null || !c.moveToFirst()) {
                    return null;
                }
                ContentValues values = new ContentValues();
                android.database.DatabaseUtils.cursorRowToContentValues(c, values);
                return values;
            }
        }

        /**
         * The number of visible accounts (hidden=0), kept in pref "account_count_cache", which
         * MailProvider clears on every change of the account table.
         */
        public static int getAccountCount(Context context) {
            android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int count = prefs.getInt("account_count_cache", -1);
            if (count < 0) {
                count = 0;
                try (android.database.Cursor c = context.getContentResolver().query(getAccountTableUri(),
                        new String[]{"_id"}, "hidden=0", null, null)) {
                    if (c != null) {
                        count = c.getCount();
                    }
                }
                prefs.edit().putInt("account_count_cache", count).apply();
            }
            return count;
        }

        /** One choice of the account type list: its type (account column "type"), name and icon. */
        public static final class AccountTypeItem {
            private final int typeId;
            private final int labelRes;
            private final int iconRes;

            public AccountTypeItem(int typeId, int labelRes, int iconRes) {
                this.typeId = typeId;
                this.labelRes = labelRes;
                this.iconRes = iconRes;
            }

            public int getTypeId() { return typeId; }
            public int getLabelRes() { return labelRes; }
            public int getIconRes() { return iconRes; }
        }

        /** The account types a new account can have, in the order the type list shows them. */
        public static final class AccountTypes {
            public static java.util.Vector<AccountTypeItem> accountTypes = new java.util.Vector<>(java.util.Arrays.asList(
                    new AccountTypeItem(1, R.string.account_type_gmail, R.drawable.ic_list_gmail2),
                    new AccountTypeItem(5, R.string.account_type_hotmail, R.drawable.ic_list_hotmail2),
                    new AccountTypeItem(4, R.string.account_type_yahoo, R.drawable.ic_list_yahoo2),
                    new AccountTypeItem(6, R.string.account_type_icloud, R.drawable.ic_list_icloud2),
                    new AccountTypeItem(2, R.string.account_type_aol, R.drawable.ic_list_aol2),
                    new AccountTypeItem(3, R.string.account_type_aim, R.drawable.ic_list_aim2),
                    new AccountTypeItem(8, R.string.account_type_office365, R.drawable.ic_list_3652),
                    new AccountTypeItem(0, R.string.account_type_exchange, R.drawable.ic_list_exchange2),
                    new AccountTypeItem(7, R.string.account_type_other, R.drawable.ic_list_other2)));

            private AccountTypes() {
            }
        }

        /** The name of each account type. */
        public static final class AccountTypeLabels {
            private AccountTypeLabels() {
            }

            /** The name's string resource, or -1 for a type that has none. */
            public static int getLabelRes(int type) {
                for (AccountTypeItem item : AccountTypes.accountTypes) {
                    if (item.getTypeId() == type) {
                        return item.getLabelRes();
                    }
                }
                return -1;
            }
        }

        /**
         * The settings a new account of a type and server type (1 IMAP, 2 POP3, 3 EWS) starts with,
         * one getter per account column (checkInterval, domain, host, smtp_host, smtp_port,
         * primaryFolderId, primaryFolderName, archiveFolderId, archiveFolderName, spamFolderId,
         * spamFolderName, use_tls, accept_all_certs2, disable_auth_plain, disable_auth_ntlm, wakelock,
         * icon), and which rows the account editor shows for it.
         */
        public static final class EmailServerPresets {
            private EmailServerPresets() {
            }

            /** The server type a type's account starts with: IMAP. */
            public static int getFirstPresetKey(int type) {
                return 1;
            }

            private static String[] servers(int type, int serverType) {
                switch (type) {
                    case 1: return new String[]{"imap.gmail.com", "smtp.gmail.com"};
                    case 2: return new String[]{"imap.aol.com", "smtp.aol.com"};
                    case 3: return new String[]{"imap.aim.com", "smtp.aim.com"};
                    case 4: return new String[]{"imap.mail.yahoo.com", "smtp.mail.yahoo.com"};
                    case 5: return new String[]{"outlook.office365.com", "smtp-mail.outlook.com"};
                    case 6: return new String[]{"imap.mail.me.com", "smtp.mail.me.com"};
                    case 8: return new String[]{"outlook.office365.com", "smtp.office365.com"};
                    default: return new String[]{"", ""};
                }
            }

            /** Check interval (ms): 15 minutes. */
            public static int getSyncInterval(int type, int serverType) { return 900000; }
            /** Windows domain: none. */
            public static String getPlaceholder(int type, int serverType) { return ""; }
            public static String getImapHost(int type, int serverType) { return servers(type, serverType)[0]; }
            public static String getSmtpHost(int type, int serverType) { return servers(type, serverType)[1]; }
            public static String getSmtpPort(int type, int serverType) {
                return servers(type, serverType)[1].isEmpty() ? "" : "587";
            }
            /** The checked folder's row: made when the account is first saved. */
            public static int getDefaultPriority(int type, int serverType) { return 1; }
            public static String getDefaultFolder(int type, int serverType) { return "INBOX"; }
            /** Archive folder: none yet (-1). */
            public static int getPresetKey(int type, int serverType) { return -1; }
            public static String getDisplayName(int type, int serverType) { return null; }
            /** Spam folder: none yet (-1). */
            public static int getMaxRetries(int type, int serverType) { return -1; }
            public static String getServerLabel(int type, int serverType) { return null; }
            /** SSL/TLS: on. */
            public static int getAuthType(int type, int serverType) { return 1; }
            /** Accept all certificates: off. */
            public static int getProviderId(int type, int serverType) { return 0; }
            /** No AUTH PLAIN: off. */
            public static int getTimeoutMs(int type, int serverType) { return 0; }
            /** No NTLM: off. */
            public static int getImapPort(int type, int serverType) { return 0; }
            /** Wake lock: as the interval needs (-1). */
            public static int getSentinelA(int type, int serverType) { return -1; }
            /** Notification icon: the app's (-1). */
            public static int getSentinelB(int type, int serverType) { return -1; }

            /** Whether the server's folders can be listed and chosen: IMAP only. */
            public static boolean isVisible(int type, int serverType) {
                return serverType == 1;
            }

            /**
             * The label of the host row, or -1 where the type's server is fixed and has no row (the
             * Other type, and Exchange over IMAP).
             */
            public static int getRetryCount(int type, int serverType) {
                if (type == 7 || (type == 0 && serverType == 1)) {
                    return serverType == 2 ? R.string.pop3_host : R.string.imap_host;
                }
                return -1;
            }

            /** Whether the user chooses SSL/TLS: where the user enters the host. */
            public static boolean supportsTls(int type, int serverType) {
                return getRetryCount(type, serverType) != -1;
            }
        }

        /** The check intervals: the labels of R.array.check_interval and their milliseconds. */
        public static final class SyncIntervals {
            private SyncIntervals() {
            }

            /** The milliseconds of a label of R.array.check_interval (-1 push); 15 minutes if unknown. */
            public static int getIntervalMillis(Context context, String label) {
                String[] labels = context.getResources().getStringArray(R.array.check_interval);
                int[] millis = context.getResources().getIntArray(R.array.check_interval_millis);
                for (int i = 0; i < labels.length; i++) {
                    if (labels[i].equals(label)) {
                        return millis[i];
                    }
                }
                return 900000;
            }

            /** The label of an interval in milliseconds; other values in minutes. */
            public static String getIntervalLabel(Context context, int interval) {
                String[] labels = context.getResources().getStringArray(R.array.check_interval);
                int[] millis = context.getResources().getIntArray(R.array.check_interval_millis);
                for (int i = 0; i < millis.length; i++) {
                    if (millis[i] == interval) {
                        return labels[i];
                    }
                }
                return (interval / 60000) + " min";
            }
        }
    }

    /** The scan state of an account: its folders' last seen message and count, its last scan time. */
    public static final class AccountStateCleaner {
        private AccountStateCleaner() {
        }

        /** Forgets the scan state of the account with this _id, so the next scan starts afresh. */
        public static void clearAccountState(Context context, String accountId) {
            ContentValues folder = new ContentValues();
            folder.putNull("msg_id");
            folder.put("scan_state", 0);
            folder.put("msg_count", 0);
            context.getContentResolver().update(getFolderTableUri(), folder, "account_id=?", new String[]{accountId});
            ContentValues account = new ContentValues();
            account.put("lastScanTime", 0);
            context.getContentResolver().update(getAccountTableUri(), account, "_id=?", new String[]{accountId});
        }
    }

    /** The state of an Exchange account's notification subscription (ews table, _id = account _id). */
    public static final class EwsStateCleaner {
        private EwsStateCleaner() {
        }

        /** Forgets the subscription and watermark, so the next scan subscribes afresh. */
        public static void clearEwsState(Context context, String accountId) {
            ContentValues values = new ContentValues();
            values.putNull("subscription");
            values.putNull("watermark");
            context.getContentResolver().update(getEwsTableUri(), values, "_id=?", new String[]{accountId});
        }
    }

    /** The alert profiles (profile table). */
    public static final class ProfileStore {
        private ProfileStore() {
        }

        /** The name of the profile with that _id, or null when there is none. */
        public static String getProfileName(Context context, String profileId) {
            try (android.database.Cursor c = context.getContentResolver().query(getProfileTableUri(),
                    new String[]{"name"}, "_id=?", new String[]{profileId}, null)) {
                return c != null && c.moveToFirst() ? c.getString(0) : null;
            }
        }
    }

    /** The watches and accessories, by the id that the "current_accessory" pref stores. */
    public static final class WearableDevices {
        private WearableDevices() {
        }

        /** A device the accessory picker offers: its id and its list icon. */
        public static final class WearableDevice {
            public final int id;
            public final int iconRes;

            public WearableDevice(int id, int iconRes) {
                this.id = id;
                this.iconRes = iconRes;
            }
        }

        /** The accessory picker's rows, in this order. */
        public static final java.util.List<WearableDevice> DEVICES = java.util.Collections.unmodifiableList(java.util.Arrays.asList(
                new WearableDevice(7, R.drawable.ic_list_wear),
                new WearableDevice(3, R.drawable.ic_list_pebble),
                new WearableDevice(0, R.drawable.ic_list_toq)));

        public static final class DeviceLookup {
            private DeviceLookup() {
            }

            /** The device's name: 0 Toq (ToqNotifier), 3 Pebble (PebbleManager), 7 Android Wear. */
            public static int getLabelResForDevice(int id) {
                switch (id) {
                    case 0:
                        return R.string.accessory_toq;
                    case 3:
                        return R.string.accessory_pebble;
                    case 7:
                        return R.string.accessory_android_wear;
                    default:
                        return R.string.accessory;
                }
            }
        }
    }

    /**
     * The spam verdict of a notification row (column spam_status): 1 spam and 2 not spam as the
     * filter judged them; 4 spam and 8 not spam once the user confirmed them (training data).
     */
    public static final class SpamStore {
        private SpamStore() {
        }

        /** Sets spam_status of the notification row with this _id; returns the rows changed. */
        public static int updateSpamStatus(Context context, String id, int status) {
            ContentValues values = new ContentValues();
            values.put("spam_status", status);
            return context.getContentResolver().update(getNotificationTableUri(), values, "_id=?", new String[]{id});
        }

        /** The label of column spam_reason: why the filter judged a message as it did. */
        public static final class SpamReasonLabels {
            private SpamReasonLabels() {
            }

            public static int getSpamReasonLabel(int reason) {
                switch (reason) {
                    case 1:
                        return R.string.spam_reason_confidence;
                    case 2:
                        return R.string.spam_reason_blacklist;
                    case 3:
                        return R.string.spam_reason_spam_phrases;
                    case 4:
                        return R.string.spam_reason_language;
                    case 5:
                        return R.string.spam_reason_attachment;
                    case 6:
                        return R.string.spam_reason_whitelist;
                    default:
                        return R.string.spam_reason_none;
                }
            }
        }
    }

    public static final class Notifications {
        private Notifications() {
        }

        /** The columns of the notification row with this _id; null when there is no such row. */
        public static ContentValues query(Context context, int id) {
            try (android.database.Cursor c = context.getContentResolver().query(getNotificationTableUri(), null, "_id=?",
                    new String[]{String.valueOf(id)}, null)) {
                if (c == null || !c.moveToFirst()) {
                    return null;
                }
                ContentValues values = new ContentValues();
                android.database.DatabaseUtils.cursorRowToContentValues(c, values);
                return values;
            }
        }

        /** The icon of a notification row's spam_status (see SpamStore). */
        public static final class SpamStatusIcons {
            private SpamStatusIcons() {
            }

            public static int getIconForType(int spamStatus) {
                switch (spamStatus) {
                    case 1:
                        return R.drawable.auto_spam;
                    case 4:
                        return R.drawable.spam;
                    case 8:
                        return R.drawable.ham;
                    default:
                        return R.drawable.auto_ham;
                }
            }
        }
    }

    /** Addresses (or whole domains) whose messages are never treated as spam. */
    public static final class WhitelistStore {
        private WhitelistStore() {
        }

        /** Adds an address or a domain; empty text adds nothing and gives null. */
        public static Uri addWhitelistEntry(Context context, String emailAddress) {
            return addAddress(context, getWhitelistTableUri(), emailAddress);
        }
    }

    /** Addresses (or whole domains) whose messages are always treated as spam. */
    public static final class BlacklistStore {
        private BlacklistStore() {
        }

        /** Adds an address or a domain; empty text adds nothing and gives null. */
        public static Uri addBlacklistEntry(Context context, String emailAddress) {
            return addAddress(context, getBlacklistTableUri(), emailAddress);
        }
    }

    /** Inserts a row (email_address) into the whitelist or blacklist table. */
    private static Uri addAddress(Context context, Uri table, String emailAddress) {
        if (emailAddress == null || emailAddress.trim().isEmpty()) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("email_address", emailAddress.trim());
        return context.getContentResolver().insert(table, values);
    }

    /**
     * The table of an alert type's rows: 0 e-mail and 1 SMS alerts (alert table), 2 battery alerts,
     * 3 data alerts; null for any other type.
     */
    public static Uri forAlertType(int alertType) {
        switch (alertType) {
            case 0:
            case 1:
                return getAlertTableUri();
            case 2:
                return getBatteryAlertTableUri();
            case 3:
                return getDataAlertTableUri();
            default:
                return null;
        }
    }

    /** Values stored as text in the tables. */
    public static final class ValueParser {
        public static final ValueParser INSTANCE = new ValueParser();

        private ValueParser() {
        }

        /** The vibrate table row (pattern, repeat_index...) with that _id; empty when there is none. */
        public ContentValues getAlertValues(Context context, String vibrateId) {
            ContentValues values = new ContentValues();
            try (android.database.Cursor c = context.getContentResolver().query(getVibrateTableUri(), null,
                    "_id=?", new String[]{vibrateId}, null)) {
                if (c != null && c.moveToFirst()) {
                    android.database.DatabaseUtils.cursorRowToContentValues(c, values);
                }
            }
            return values;
        }

        /**
         * A comma separated list of numbers, e.g. a vibration pattern "0,500,200,500"; empty for
         * null or blank text. An entry that is not a number throws NumberFormatException.
         */
        public static long[] parseLongList(String text) {
            if (text == null || text.trim().isEmpty()) {
                return new long[0];
            }
            String[] parts = text.split(",");
            long[] values = new long[parts.length];
            for (int i = 0; i < parts.length; i++) {
                values[i] = Long.parseLong(parts[i].trim());
            }
            return values;
        }
    }

    /** The icons of the sound types (soundType) in the sound lists. */
    public static final class AlertTypeIcons {
        private AlertTypeIcons() {
        }

        /** 2 silent, 8 bundled, 16 user, 32 speech, 64 device sound; the record and add rows (-1). */
        public static int iconFor(int soundType) {
            switch (soundType) {
                case 2:
                    return com.pelvofen.mailapplib.R.drawable.ic_sound_silent;
                case 8:
                    return com.pelvofen.mailapplib.R.drawable.ic_sound_bundled;
                case 16:
                    return com.pelvofen.mailapplib.R.drawable.ic_sound_user;
                case 32:
                    return com.pelvofen.mailapplib.R.drawable.ic_sound_tts;
                case 64:
                    return com.pelvofen.mailapplib.R.drawable.ic_sound_device;
                default:
                    return com.pelvofen.mailapplib.R.drawable.ic_sound_add;
            }
        }
    }

    /** The labels of a popup theme's values (popup table), as the popup editor shows them. */
    public static final class BackgroundStyles {
        private BackgroundStyles() {
        }

        /** The text sizes of FontSizeDialogFragment (sender_text_size, subject_text_size, message_text_size). */
        public static final class FontSizes {
            private FontSizes() {
            }

            /** 14, 16, 18, 20 (normal), 23, 28, 33; another size reads as the nearest smaller one. */
            public static int getFontSizeLabel(int size) {
                if (size >= 33) return com.pelvofen.mailapplib.R.string.font_largest;
                if (size >= 28) return com.pelvofen.mailapplib.R.string.font_very_large;
                if (size >= 23) return com.pelvofen.mailapplib.R.string.font_large;
                if (size >= 20) return com.pelvofen.mailapplib.R.string.font_normal;
                if (size >= 18) return com.pelvofen.mailapplib.R.string.font_small;
                if (size >= 16) return com.pelvofen.mailapplib.R.string.font_very_small;
                return com.pelvofen.mailapplib.R.string.font_smallest;
            }
        }

        /** The button row styles of ButtonStyleDialogFragment (button_row_style): 1 minimal, 0 flat. */
        public static final class ThemeLabels {
            private ThemeLabels() {
            }

            public static int getThemeLabel(int style) {
                return style == 1 ? com.pelvofen.mailapplib.R.string.button_row_minimal : com.pelvofen.mailapplib.R.string.button_row_flat;
            }
        }

        /** The command styles of CommandStyleDialogFragment (button_style): 0 text, 1 icons, 2 both. */
        public static final class PopupCommandStyles {
            private PopupCommandStyles() {
            }

            public static int getPopupCommandStyleLabel(int style) {
                switch (style) {
                    case 1:
                        return com.pelvofen.mailapplib.R.string.command_style_icons;
                    case 2:
                        return com.pelvofen.mailapplib.R.string.command_style_text_and_icons;
                    default:
                        return com.pelvofen.mailapplib.R.string.command_style_text;
                }
            }
        }
    }
}
