package app.alerts.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import app.backup.ActivityIntents;
import app.backup.AppConstants;
import logging.Logger;

import com.pelvofen.mailapplib.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public abstract class MailProvider extends ContentProvider implements Handler.Callback {
    public static final Companion Companion = new Companion();
    private static UriMatcher uriMatcher;
    private static boolean initialized;
    private final String className = MailProvider.class.getName();
    private final android.os.Handler handler = new android.os.Handler(this);
    private final Hashtable<String, Uri> pendingUris = new Hashtable<>();
    private DbHelper dbHelper;

    private final class DbHelper extends SQLiteOpenHelper {
        private final String createBatteryAlertSql;
        private final String createAccountSql;
        private final String createFolderSql;
        private final String createHistorySql;
        private final String createScheduleSql;
        private final String createMsgSql;
        private final String createPopupSql;
        private final String createVibrateSql;
        private final String createAutoRespondSql;
        private final String createNotificationSql;
        private final String createCannedSql;
        private final String createEmailSql;
        private final String createContactSql;
        private final String createWhitelistSql;
        private final String createBlacklistSql;

        public DbHelper(Context context) {
            super(context, AppConstants.DATABASE_NAME, null, 58);
            AlertUris.PebbleSonyKeys keys = AlertUris.PebbleSonyKeys.INSTANCE;
            this.createBatteryAlertSql = "CREATE TABLE batteryAlert (_id INTEGER PRIMARY KEY AUTOINCREMENT, overrideSilent INTEGER DEFAULT 0, overrideVolume INTEGER DEFAULT 0, soundFile TEXT, soundType INTEGER DEFAULT 0, displayName TEXT, vibrateId TEXT DEFAULT '1', accessoryVibrateId TEXT DEFAULT '1', vibrateOnSound INTEGER DEFAULT 1, accessoryIsVibrate INTEGER DEFAULT 1, triggerLevel INTEGER DEFAULT 0, active INTEGER DEFAULT 0, overrideNotifications INTEGER DEFAULT 0, showPopup INTEGER DEFAULT 0, showSystemTray INTEGER DEFAULT 0, " + keys.getShowPebbleKey() + " INTEGER DEFAULT 0, " + keys.getShowSonyKey() + " INTEGER DEFAULT 0, " + keys.getShowLiveViewKey() + " INTEGER DEFAULT 0, " + keys.getShowMetaWatchKey() + " INTEGER DEFAULT 0, " + keys.getShowMotoActvKey() + " INTEGER DEFAULT 0, showAccessory INTEGER DEFAULT 0, enabled INTEGER DEFAULT 1);";
            this.createAccountSql = "CREATE TABLE account (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER DEFAULT 0, serverType INTEGER DEFAULT 0, description TEXT, domain TEXT, userName TEXT, password TEXT, checkInterval INTEGER DEFAULT 0, serviceUrl TEXT, clientPackageName TEXT, secondaryClientPackageName TEXT, primaryFolderId INTEGER DEFAULT 1, primaryFolderName TEXT, archiveFolderId INTEGER DEFAULT -1, archiveFolderName TEXT, spamFolderId INTEGER DEFAULT -1, spamFolderName TEXT, host TEXT, smtp_host TEXT, smtp_port INTEGER, use_tls INTEGER DEFAULT 1, " + AlertUris.AccountProvider.INSTANCE.getAcceptAllCertsKey() + " INTEGER DEFAULT 0, accept_all_certs2 INTEGER DEFAULT 0, disable_auth_ntlm INTEGER DEFAULT 0, disable_auth_plain INTEGER DEFAULT 0, accept_all_certs_warnings INTEGER DEFAULT 0, hidden INTEGER DEFAULT 0, lastScanTime INTEGER DEFAULT 0, disconnects INTEGER DEFAULT 0, shownDisconnects INTEGER DEFAULT 1, wakelock INTEGER DEFAULT -1, emailAddress TEXT, icon INTEGER DEFAULT -1, use_password INTEGER DEFAULT 1);";
            this.createFolderSql = "CREATE TABLE folder (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER DEFAULT 0, name TEXT, scanned INTEGER DEFAULT 0, msg_id TEXT, scan_state INTEGER DEFAULT 0, msg_count INTEGER DEFAULT 0);";
            this.createHistorySql = "CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER DEFAULT 0, profile TEXT, alert_name TEXT, date INTEGER DEFAULT 0, sender TEXT, subject TEXT, overrode_silent INTEGER DEFAULT 0, notification_id INTEGER DEFAULT -1);";
            this.createScheduleSql = "CREATE TABLE schedule (_id INTEGER PRIMARY KEY AUTOINCREMENT, alert_id INTEGER, startHour INTEGER DEFAULT 0, startMin INTEGER DEFAULT 0, endHour INTEGER DEFAULT 0, endMin INTEGER DEFAULT 0, days INTEGER DEFAULT 127, fireOrder INTEGER DEFAULT 0);";
            this.createMsgSql = "CREATE TABLE msg (_id TEXT primary key, msg_id TEXT, account_id TEXT);";
            this.createPopupSql = "CREATE TABLE popup (_id INTEGER PRIMARY KEY AUTOINCREMENT, desc TEXT, bg_color_end TEXT, bg_color_start TEXT, bg_file TEXT, bg_file_type INTEGER DEFAULT 0, corners INTEGER DEFAULT 0, bg_transparency TEXT, button_color TEXT, button_text_color TEXT, count_color INTEGER, overflow_light INTEGER, sender_text_color TEXT, sender_text_size INTEGER DEFAULT 23, separator_color TEXT, message_text_color TEXT, message_text_size INTEGER DEFAULT 20, subject_text_color TEXT, subject_text_size INTEGER DEFAULT 20, button_style INTEGER DEFAULT 0, button_row_style INTEGER DEFAULT 1);";
            this.createVibrateSql = "CREATE TABLE vibrate (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, pattern TEXT, repeat_count INTEGER, repeat_index INTEGER, user_created INTEGER DEFAULT 0);";
            this.createAutoRespondSql = "CREATE TABLE autoRespond (_id INTEGER PRIMARY KEY AUTOINCREMENT, alert_id INTEGER DEFAULT 0, response_date INTEGER DEFAULT 0, subject TEXT);";
            this.createNotificationSql = "CREATE TABLE notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, remoteId TEXT, replyTo TEXT, senderName TEXT, type INTEGER DEFAULT 0, msgId TEXT, folder TEXT, accountId INTEGER DEFAULT 0, data2 TEXT, data4 TEXT, data3 TEXT, body TEXT, accessoryBody TEXT, data1 TEXT, profileName TEXT, cancelled INTEGER DEFAULT 0, highPriority INTEGER DEFAULT 0, changeKey TEXT, date INTEGER DEFAULT 0, spam_status INTEGER DEFAULT 0, spam_confidence REAL DEFAULT 0.0, spam_reason INTEGER DEFAULT 0, markDeleted INTEGER DEFAULT 0);";
            this.createCannedSql = "CREATE TABLE canned (_id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT, data1 TEXT, data2 TEXT);";
            this.createEmailSql = "CREATE TABLE email (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, address TEXT, notificationId INTEGER DEFAULT -1, addressType INTEGER DEFAULT 0);";
            this.createContactSql = "CREATE TABLE contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER DEFAULT 0, alias TEXT, op INTEGER DEFAULT 0, email_address TEXT, mobile_phone_number TEXT, data1 TEXT, data2 TEXT, data3 TEXT);";
            this.createWhitelistSql = "CREATE TABLE whitelist (_id INTEGER PRIMARY KEY AUTOINCREMENT, email_address TEXT);";
            this.createBlacklistSql = "CREATE TABLE blacklist (_id INTEGER PRIMARY KEY AUTOINCREMENT, email_address TEXT);";
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (db.isReadOnly()) {
                Log.e(MailProvider.this.className, "read only DB received in onCreate");
            }
            db.execSQL(this.createBatteryAlertSql);
            db.execSQL(this.createAccountSql);
            db.execSQL(this.createFolderSql);
            db.execSQL(this.createHistorySql);
            db.execSQL("CREATE TABLE profile (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, active INTEGER DEFAULT 0, count INTEGER DEFAULT 0);");
            // The alerts of a new install go to profile 1 (AlertRules.createDefaultAlert, the default of
            // active_profile_id), and a settings backup holds the alerts under their profile: its row.
            ContentValues defaultProfile = new ContentValues();
            defaultProfile.put("name", "Default");
            defaultProfile.put("active", 1);
            db.insert("profile", null, defaultProfile);
            AlertUris.AlertRules alertRules = AlertUris.AlertRules.INSTANCE;
            db.execSQL("CREATE TABLE alert (_id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id INTEGER DEFAULT 0, " + alertRules.getShowLocalNoticeKey() + " INTEGER DEFAULT 0, overrideSilent INTEGER DEFAULT 0, overrideVolume INTEGER DEFAULT 0, overrideDowntime INTEGER DEFAULT 1, volume INTEGER DEFAULT -1, name TEXT, repeat INTEGER DEFAULT 0, repeatCount INTEGER DEFAULT 0, repeatInterval INTEGER DEFAULT 0, " + alertRules.getRepeatAccessoryKey() + " INTEGER DEFAULT 0, " + alertRules.getRepeatAccessoryCountKey() + " INTEGER DEFAULT 0, " + alertRules.getRepeatAccessoryIntervalKey() + " INTEGER DEFAULT 0, fireOrder INTEGER DEFAULT 0, soundFile TEXT, soundType INTEGER DEFAULT 0, displayName TEXT, vibrateId TEXT DEFAULT '1', accessoryVibrateId TEXT DEFAULT '1', vibrateOnSound INTEGER DEFAULT 1, accessoryIsVibrate INTEGER DEFAULT 1, type INTEGER DEFAULT 1, trigger_count INTEGER DEFAULT 0, schedule_count INTEGER DEFAULT 0, ttsBefore TEXT, ttsReadSender INTEGER DEFAULT 1, ttsPreSender TEXT, ttsReadSubject INTEGER DEFAULT 1, ttsPreSubjecct TEXT, ttsReadBody INTEGER DEFAULT 0, ttsPreBody TEXT, ttsBodyN INTEGER DEFAULT -1, ttsSpeed INTEGER DEFAULT 0, ttsPauses INTEGER DEFAULT 0, ttsPitch INTEGER DEFAULT 0, ttsAfter TEXT, messageType INTEGER DEFAULT 0, overrideNotifications INTEGER DEFAULT 0, showPopup INTEGER DEFAULT 0, showSystemTray INTEGER DEFAULT 0, " + alertRules.getShowPebbleKey() + " INTEGER DEFAULT 0, " + alertRules.getShowSonyKey() + " INTEGER DEFAULT 0, " + alertRules.getShowLiveViewKey() + " INTEGER DEFAULT 0, " + alertRules.getShowMetawatchKey() + " INTEGER DEFAULT 0, " + alertRules.getShowMotoActvKey() + " INTEGER DEFAULT 0, showAccessory INTEGER DEFAULT 0, trigger_mode INTEGER DEFAULT 0, replace_sender INTEGER DEFAULT 0, sender_replacement TEXT, replace_subject INTEGER DEFAULT 0, subject_replacement TEXT, auto_respond INTEGER DEFAULT 0, auto_response TEXT, enabled INTEGER DEFAULT 1, isSpam INTEGER DEFAULT 0, triggerType INTEGER DEFAULT 0, ttsOn INTEGER DEFAULT 0);");
            db.execSQL("CREATE TABLE trigger (_id INTEGER PRIMARY KEY AUTOINCREMENT, alert_id INTEGER, triggerType INTEGER DEFAULT 0, triggerValue TEXT, fireOrder INTEGER DEFAULT 0);");
            db.execSQL(this.createScheduleSql);
            db.execSQL(this.createMsgSql);
            db.execSQL("CREATE TABLE ews (_id INTEGER PRIMARY KEY AUTOINCREMENT, subscription TEXT, watermark TEXT);");
            StringBuilder append = new StringBuilder().append(
                    "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, overrideSilent INTEGER DEFAULT 0, overrideVolume INTEGER DEFAULT 0, soundFile TEXT, soundType INTEGER DEFAULT 0, displayName TEXT, vibrateId TEXT DEFAULT '1', accessoryVibrateId TEXT DEFAULT '1', vibrateOnSound INTEGER DEFAULT 1, accessoryIsVibrate INTEGER DEFAULT 1, triggerLevel INTEGER DEFAULT 0, triggerType INTEGER DEFAULT 0, triggered INTEGER DEFAULT 0,overrideNotifications INTEGER DEFAULT 0, showPopup INTEGER DEFAULT 0, showSystemTray INTEGER DEFAULT 0, ");
            AlertUris.MetawatchKeys metawatchKeys = AlertUris.MetawatchKeys.INSTANCE;
            db.execSQL(append.append(metawatchKeys.getShowPebbleKey()).append(" INTEGER DEFAULT 0, ").append(metawatchKeys.getShowSonyKey()).append(" INTEGER DEFAULT 0, ").append(metawatchKeys.getShowLiveViewKey()).append(" INTEGER DEFAULT 0, ").append(metawatchKeys.getShowMetawatchKey()).append(" INTEGER DEFAULT 0, ").append(metawatchKeys.getShowMotoActvKey()).append(" INTEGER DEFAULT 0, showAccessory INTEGER DEFAULT 0, enabled INTEGER DEFAULT 1);").toString());
            db.execSQL(this.createPopupSql);
            insertDefaultPopupThemes(db);
            db.execSQL(this.createVibrateSql);
            insertDefaultVibratePatterns(db);
            db.execSQL(this.createAutoRespondSql);
            db.execSQL(this.createNotificationSql);
            db.execSQL(this.createCannedSql);
            insertDefaultCannedReplies(db);
            db.execSQL(this.createEmailSql);
            db.execSQL(this.createContactSql);
            db.execSQL(this.createWhitelistSql);
            db.execSQL(this.createBlacklistSql);
        }

        private final void restoreAccounts(SQLiteDatabase db, List<ContentValues> accounts) {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("account");
            for (ContentValues cv : accounts) {
                if (db.insert("account", "type", cv) == -1) {
                    Logger.error(MailProvider.this.className, "Error recreating account database: Sorry, you must recreate your email account information");
                }
            }
        }

        private final void updateAccounts(SQLiteDatabase db, List<ContentValues> accounts) {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("account");
            for (ContentValues cv : accounts) {
                String[] whereArgs = new String[]{cv.getAsString("_id")};
                cv.remove("_id");
                int count = db.update("account", cv, "_id=?", whereArgs);
                if (count != 1) {
                    Logger.error(MailProvider.this.className, "Error recreating account database: Sorry, you must recreate your email account information");
                }
            }
        }

        private final ArrayList<ContentValues> readAccounts(SQLiteDatabase db) {
            ArrayList<ContentValues> accounts = new ArrayList<>();
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("account");
            try (Cursor cursor = queryBuilder.query(db, null, null, null, null, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    ContentValues cv = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, cv);
                    accounts.add(cv);
                }
            }
            return accounts;
        }

        private final void dropAllTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS batteryAlert");
            db.execSQL("DROP TABLE IF EXISTS account");
            db.execSQL("DROP TABLE IF EXISTS folder");
            db.execSQL("DROP TABLE IF EXISTS history");
            db.execSQL("DROP TABLE IF EXISTS profile");
            db.execSQL("DROP TABLE IF EXISTS alert");
            db.execSQL("DROP TABLE IF EXISTS trigger");
            db.execSQL("DROP TABLE IF EXISTS schedule");
            db.execSQL("DROP TABLE IF EXISTS message");
            db.execSQL("DROP TABLE IF EXISTS msg");
            db.execSQL("DROP TABLE IF EXISTS ews");
            db.execSQL("DROP TABLE IF EXISTS data");
            db.execSQL("DROP TABLE IF EXISTS popup");
            db.execSQL("DROP TABLE IF EXISTS vibrate");
            db.execSQL("DROP TABLE IF EXISTS autoRespond");
            db.execSQL("DROP TABLE IF EXISTS notification");
            db.execSQL("DROP TABLE IF EXISTS canned");
            db.execSQL("DROP TABLE IF EXISTS email");
            db.execSQL("DROP TABLE IF EXISTS contact");
            db.execSQL("DROP TABLE IF EXISTS whitelist");
            db.execSQL("DROP TABLE IF EXISTS blacklist");
        }

        private final void insertCannedMessage(SQLiteDatabase db, ContentValues values) {
            if (db.insert("canned", "message", values) <= 0) {
                Log.e(MailProvider.this.className, "insert error: " + values);
            }
        }

        private final void insertDefaultCannedReplies(SQLiteDatabase db) {
            ContentValues values = new ContentValues();
            Context context = MailProvider.this.getContext();
            if (context != null) {

                values.put("message", context.getString(R.string.canned_quick_reply_default_1));
                insertCannedMessage(db, values);
                values.put("message", context.getString(R.string.canned_quick_reply_default_2));
                insertCannedMessage(db, values);

                values.put("message", context.getString(R.string.canned_quick_reply_default_3));
                insertCannedMessage(db, values);

                values.put("message", context.getString(R.string.canned_quick_reply_default_4));
                insertCannedMessage(db, values);

                values.put("message", context.getString(R.string.canned_quick_reply_default_5));
                insertCannedMessage(db, values);
            }
        }


        private final void insertPopupTheme(SQLiteDatabase db, ContentValues values) {
            if (db.insert("popup", "desc", values) <= 0) {
                Log.e(MailProvider.this.className, "insert error: " + values);
            }
        }

        private final void insertDefaultPopupThemes(SQLiteDatabase db) {
            ContentValues values = new ContentValues();

            insertMaterialPopupThemes(db);

            values.put("desc", "Ice Cream Sandwich Dark");
            values.put("bg_file", 0);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 255);
            values.put("button_color", -13421773);
            values.put("button_text_color", -1);
            values.put("count_color", 1);
            values.put("separator_color", -13386753);
            values.put("subject_text_color", -1);
            values.put("message_text_color", -1);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", -1);
            insertPopupTheme(db, values);
            values.put("desc", "Abstract Navy");
            values.put("bg_file", 1);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 192);
            values.put("button_color", -2236963);
            values.put("button_text_color", -16777216);
            values.put("count_color", 1);
            values.put("separator_color", -2236963);
            values.put("subject_text_color", -1);
            values.put("message_text_color", -1);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", -1);
            insertPopupTheme(db, values);
            values.put("desc", "Blue Galaxy");
            values.put("bg_file", 11);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 192);
            values.put("button_color", -1);
            values.put("button_text_color", -16777216);
            values.put("count_color", 1);
            values.put("separator_color", -1);
            values.put("subject_text_color", -1);
            values.put("message_text_color", -1);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", -1);
            insertPopupTheme(db, values);
            values.put("desc", "Bright Fractal");
            values.put("bg_file", 2);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 192);
            values.put("button_color", -3342558);
            values.put("button_text_color", -1);
            values.put("count_color", 1);
            values.put("separator_color", -3342558);
            values.put("subject_text_color", -1);
            values.put("message_text_color", -1);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", -1);
            insertPopupTheme(db, values);
            values.put("desc", "Broken Glass Dark");
            values.put("bg_file", 3);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 128);
            values.put("button_color", -3355444);
            values.put("button_text_color", -16777216);
            values.put("count_color", 1);
            values.put("separator_color", -3355444);
            values.put("subject_text_color", -1);
            values.put("message_text_color", -1);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", -1);
            insertPopupTheme(db, values);
            values.put("desc", "Broken Glass Light");
            values.put("bg_file", 4);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 128);
            values.put("button_color", -6715188);
            values.put("button_text_color", -1);
            values.put("count_color", 1);
            values.put("separator_color", -6715188);
            values.put("subject_text_color", -16777216);
            values.put("message_text_color", -16777216);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", -16777216);
            insertPopupTheme(db, values);
            values.put("desc", "Green Fire Flies");
            values.put("bg_file", 6);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 255);
            values.put("button_color", -3355444);
            values.put("button_text_color", -16777216);
            values.put("count_color", 1);
            values.put("separator_color", -3355444);
            values.put("subject_text_color", -1);
            values.put("message_text_color", -1);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", -1);
            insertPopupTheme(db, values);
            values.put("desc", "Gray Flowers");
            values.put("bg_file", 7);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 255);
            values.put("button_color", -6689042);
            values.put("button_text_color", -1);
            values.put("count_color", 1);
            values.put("separator_color", -6689042);
            values.put("subject_text_color", -16777216);
            values.put("message_text_color", -16777216);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", -16777216);
            insertPopupTheme(db, values);
            values.put("desc", "Mountain Sky");
            values.put("bg_file", 8);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 255);
            values.put("button_color", -6715188);
            values.put("button_text_color", -1);
            values.put("count_color", 1);
            values.put("separator_color", -6715188);
            values.put("subject_text_color", -16777216);
            values.put("message_text_color", -16777216);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", -16777216);
            insertPopupTheme(db, values);
            values.put("desc", "Pink Ballet");
            values.put("bg_file", 9);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 255);
            values.put("button_color", -2236963);
            values.put("button_text_color", -16777216);
            values.put("count_color", 1);
            values.put("separator_color", -2236963);
            values.put("subject_text_color", -1);
            values.put("message_text_color", -1);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", -1);
            insertPopupTheme(db, values);
            values.put("desc", "Red Rain Drops");
            values.put("bg_file", 10);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 255);
            values.put("button_color", -2236963);
            values.put("button_text_color", -16777216);
            values.put("count_color", 1);
            values.put("separator_color", -2236963);
            values.put("subject_text_color", -1);
            values.put("message_text_color", -1);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", -1);
            insertPopupTheme(db, values);
            values.put("desc", "Silver Cubes");
            values.put("bg_file", 15);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 128);
            values.put("button_color", -16777216);
            values.put("button_text_color", -1);
            values.put("count_color", 1);
            values.put("separator_color", -16777216);
            values.put("subject_text_color", -1);
            values.put("message_text_color", -1);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", -1);
            insertPopupTheme(db, values);
            values.put("desc", "Vivid Colors");
            values.put("bg_file", 12);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 255);
            values.put("button_color", -30550);
            values.put("button_text_color", -1);
            values.put("count_color", 1);
            values.put("separator_color", -30550);
            values.put("subject_text_color", -1);
            values.put("message_text_color", -1);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", -1);
            insertPopupTheme(db, values);
            values.put("desc", "Surreal Wisp");
            values.put("bg_file", 14);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 255);
            values.put("button_color", -35072);
            values.put("button_text_color", -1);
            values.put("count_color", 1);
            values.put("separator_color", -35072);
            values.put("subject_text_color", -1);
            values.put("message_text_color", -1);
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", -1);
            insertPopupTheme(db, values);
            values.put("desc", "Yellow Sun Flower");
            values.put("bg_file", 13);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 192);
            values.put("button_color", -3368449);
            values.put("button_text_color", -1);
            values.put("count_color", 1);
            values.put("separator_color", -3368449);
            values.put("subject_text_color", Integer.valueOf(-13417268));
            values.put("message_text_color", Integer.valueOf(-13417268));
            values.put("overflow_light", 1);
            values.put("corners", 10);
            values.put("sender_text_color", Integer.valueOf(-13417268));
            insertPopupTheme(db, values);
        }

        private final void insertMaterialPopupThemes(SQLiteDatabase db) {
            ContentValues values = new ContentValues();

            values.put("desc", "Material Dark");
            values.put("bg_file", 50);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 255);
            values.put("button_color", -8947849);
            values.put("button_text_color", -8336444);
            values.put("count_color", 1);
            values.put("separator_color", -8336444);
            values.put("message_text_color", -6776680);
            values.put("subject_text_color", -1);
            values.put("overflow_light", 1);
            values.put("corners", 0);
            values.put("sender_text_color", -1);
            insertPopupTheme(db, values);

            values.put("desc", "Material Light");
            values.put("bg_file", 51);
            values.put("bg_file_type", 1);
            values.put("bg_transparency", 255);
            values.put("button_color", -1118482);
            values.put("button_text_color", -8336444);
            values.put("count_color", 0);
            values.put("separator_color", -8336444);
            values.put("subject_text_color", -14737633);
            values.put("message_text_color", -9605779);
            values.put("overflow_light", 0);
            values.put("corners", 0);
            values.put("sender_text_color", -14737633);
            insertPopupTheme(db, values);
        }

        private final void insertDefaultVibratePatterns(SQLiteDatabase db) {
            ContentValues values = new ContentValues();
            values.put("name", "Very Short");
            values.put("pattern", "0,100");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);
            values.put("name", "Short");
            values.put("pattern", "0,300");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);
            values.put("name", "Medium");
            values.put("pattern", "0,500");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);
            values.put("name", "Long");
            values.put("pattern", "0,1000");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);
            values.put("name", "Very Long");
            values.put("pattern", "0,2000");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);
            values.put("name", "Short Short");
            values.put("pattern", "0,300,500,300");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);
            values.put("name", "Medium Medium");
            values.put("pattern", "0,500,500,500");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);
            values.put("name", "Long Long");
            values.put("pattern", "0,1000,500,1000");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);
            values.put("name", "Very Long Very Long");
            values.put("pattern", "0,2000,500,2000");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);
            values.put("name", "Short Medium");
            values.put("pattern", "0,300,500,500");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);
            values.put("name", "Short Medium Long");
            values.put("pattern", "0,300,400,500,400,1000");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);
            values.put("name", "Short Medium Long Very Long");
            values.put("pattern", "0,300,500,500,500,1000,500,2000");
            values.put("repeat_index", -1);
            insertVibratePattern(db, values);
        }

        private final void insertFallbackVibratePattern(SQLiteDatabase db) {
            ContentValues values = new ContentValues();
            values.put("name", "Very Short");
            values.put("pattern", "0,100");
            values.put("repeat_index", -1);
            values.put("_id", -1000);
            insertVibratePattern(db, values);
        }

        private final void insertVibratePattern(SQLiteDatabase db, ContentValues values) {
            if (db.insert("vibrate", "name", values) <= 0) {
                Log.e(MailProvider.this.className, "insert error: " + values);
            }
        }

        // Swaps account type 7/8 depending on whether the host is Office 365
        private final void normalizeAccountTypes(List<ContentValues> accounts) {
            for (ContentValues cv : accounts) {
                Integer accountType = cv.getAsInteger("type");
                String host = "";
                if (cv.containsKey("host")) {
                    host = cv.getAsString("host");
                }
                if (accountType != null && accountType.intValue() == 7 && "outlook.office365.com".equals(host)) {
                    cv.put("type", 8);
                } else if (accountType != null && accountType.intValue() == 8 && !"outlook.office365.com".equals(host)) {
                    cv.put("type", 7);
                }
            }
        }

        private final void repairObsoleteDb(SQLiteDatabase db) {
            ArrayList<ContentValues> accounts = readAccounts(db);
            dropAllTables(db);
            onCreate(db);
            normalizeAccountTypes(accounts);
            restoreAccounts(db, accounts);
            try {
                Context requireContext = MailProvider.this.requireContext();
                AlertUris.AlertRules.createDefaultAlert(requireContext, 1, 0);
                Context requireContext2 = MailProvider.this.requireContext();
                AlertUris.AlertRules.createDefaultAlert(requireContext2, 1, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            PreferenceManager.getDefaultSharedPreferences(MailProvider.this.getContext()).edit().putBoolean("obsolete_db_repaired", true).apply();
        }

        private final void enableShowAccessory(SQLiteDatabase db, String tableName) {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(tableName);
            try (Cursor cursor = queryBuilder.query(db, null, null, null, null, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                    boolean isPebbleShow = cursor.getInt(cursor.getColumnIndexOrThrow(AlertUris.AlertRules.INSTANCE.getShowPebbleKey())) == 1;
                    boolean isSonyShow = cursor.getInt(cursor.getColumnIndexOrThrow(AlertUris.AlertRules.INSTANCE.getShowSonyKey())) == 1;
                    boolean isLiveViewShow = cursor.getInt(cursor.getColumnIndexOrThrow(AlertUris.AlertRules.INSTANCE.getShowLiveViewKey())) == 1;
                    boolean isMetaWatchShow = false;
                    try {
                        if (cursor.getInt(cursor.getColumnIndexOrThrow(AlertUris.AlertRules.INSTANCE.getShowMetawatchKey())) == 1) {
                            isMetaWatchShow = true;
                        }
                    } catch (Exception e) {
                        // Older schemas use the legacy column name
                        if (cursor.getInt(cursor.getColumnIndexOrThrow("showMetaWatch")) == 1) {
                            isMetaWatchShow = true;
                        }
                    }
                    boolean isMotoActvShow = false;
                    if (cursor.getInt(cursor.getColumnIndexOrThrow(AlertUris.AlertRules.INSTANCE.getShowMotoActvKey())) == 1) {
                        isMotoActvShow = true;
                    }
                    if (isPebbleShow || isSonyShow || isLiveViewShow || isMetaWatchShow || isMotoActvShow) {
                        ContentValues values = new ContentValues();
                        values.put("showAccessory", 1);
                        if (db.update(tableName, values, "_id=?", new String[]{id}) != 1) {
                            Log.e(MailProvider.this.className, "database upgrade error: " + values);
                        }
                    }
                }
            }
        }

        private final void setShowAccessoryPref() {
            PreferenceManager.getDefaultSharedPreferences(MailProvider.this.getContext()).edit().putBoolean("show_accessory", true).apply();
        }

        private final void migrateShowAccessory(SQLiteDatabase db) {
            setShowAccessoryPref();
            enableShowAccessory(db, "alert");
            enableShowAccessory(db, "batteryAlert");
            enableShowAccessory(db, "data");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Context context = MailProvider.this.getContext();
            if (!ActivityIntents.Companion.isObsoleteDb(context) || ActivityIntents.Companion.isObsoleteDbRepaired(context)) {
                Logger.info(MailProvider.this.className, "Upgrading DB");
                upgradeDatabase(db, oldVersion, newVersion);
                return;
            }
            Logger.info(MailProvider.this.className, "Repairing obsolete DB");
            repairObsoleteDb(db);
        }

        // Applies one version step per call and recurses until newVersion is reached; 9999 forces a rebuild
        private final int upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
            int oldVersionWorkingCopy = oldVersion;
            Log.i(MailProvider.this.className, "****************** db upgrade *****************");
            if (newVersion == 9999 || oldVersionWorkingCopy == 9999) {
                dropAllTables(db);
                onCreate(db);
                return newVersion;
            } else if (oldVersionWorkingCopy > newVersion) {
                throw new RuntimeException("Invalid Upgrade - Old version cannot be greater than new");
            } else if (oldVersionWorkingCopy == newVersion) {
                return oldVersionWorkingCopy;
            } else {
                switch (oldVersionWorkingCopy) {
                    case 0:
                        oldVersionWorkingCopy = 1;
                        break;
                    case 1:
                        db.execSQL("ALTER TABLE account ADD COLUMN clientPackageName TEXT");
                        oldVersionWorkingCopy = 2;
                        break;
                    case 2:
                        try {
                            db.execSQL("ALTER TABLE account ADD COLUMN emailAddress TEXT");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.i(MailProvider.this.className, "Make sure user has this field -- error probably okay");
                        }
                        oldVersionWorkingCopy = 3;
                        break;
                    case 3:
                        try {
                            db.execSQL("ALTER TABLE alert ADD COLUMN ttsReadSubject INTEGER");
                            db.execSQL("ALTER TABLE alert ADD COLUMN ttsAfter TEXT");
                            db.execSQL("ALTER TABLE alert ADD COLUMN ttsPreSender TEXT");
                            db.execSQL("ALTER TABLE alert ADD COLUMN ttsPreSubjecct TEXT");
                            ContentValues values = new ContentValues();
                            values.put("ttsReadSubject", true);
                            values.put("ttsAfter", "");
                            values.put("ttsPreSender", "Message From");
                            values.put("ttsPreSubjecct", "Subject");
                            if (db.update("alert", values, null, null) <= 0) {
                                Log.e(MailProvider.this.className, "update error case 3: " + values);
                            }
                            db.execSQL("ALTER TABLE folder ADD COLUMN scan_state INTEGER DEFAULT 0");
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            Log.i(MailProvider.this.className, "Make sure user has this field -- error probably okay");
                        }
                        oldVersionWorkingCopy = 4;
                        break;
                    case 4:
                        try {
                            db.execSQL(this.createPopupSql);
                            db.execSQL("ALTER TABLE alert ADD COLUMN messageType INTEGER DEFAULT 0");
                            insertDefaultPopupThemes(db);
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                        oldVersionWorkingCopy = 5;
                        break;
                    case 5:
                        oldVersionWorkingCopy = 6;
                        break;
                    case 6:
                        try {
                            db.execSQL(this.createVibrateSql);
                            insertDefaultVibratePatterns(db);
                        } catch (Exception e4) {
                            e4.printStackTrace();
                        }
                        try {
                            db.execSQL("ALTER TABLE alert ADD COLUMN vibrateId TEXT DEFAULT '1'");
                            db.execSQL("ALTER TABLE alert ADD COLUMN vibrateOnSound INTEGER DEFAULT 1");
                            db.execSQL("ALTER TABLE batteryAlert ADD COLUMN vibrateId TEXT DEFAULT '1'");
                            db.execSQL("ALTER TABLE batteryAlert ADD COLUMN vibrateOnSound INTEGER DEFAULT 1");
                            db.execSQL("ALTER TABLE data ADD COLUMN vibrateId TEXT DEFAULT '1'");
                            db.execSQL("ALTER TABLE data ADD COLUMN vibrateOnSound INTEGER DEFAULT 1");
                        } catch (Exception e5) {
                            e5.printStackTrace();
                        }
                        oldVersionWorkingCopy = 7;
                        break;
                    case 7:
                        try {
                            db.execSQL("ALTER TABLE account ADD COLUMN wakelock INTEGER DEFAULT -1");
                        } catch (Exception e6) {
                            e6.printStackTrace();
                        }
                        oldVersionWorkingCopy = 8;
                        break;
                    case 8:
                        try {
                            db.execSQL("ALTER TABLE alert ADD COLUMN overrideNotifications INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE alert ADD COLUMN showPopup INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE alert ADD COLUMN showSystemTray INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE batteryAlert ADD COLUMN overrideNotifications INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE batteryAlert ADD COLUMN showPopup INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE batteryAlert ADD COLUMN showSystemTray INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE data ADD COLUMN overrideNotifications INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE data ADD COLUMN showPopup INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE data ADD COLUMN showSystemTray INTEGER DEFAULT 0");
                            MailProvider.this.migrateNotificationOverrides(db, "alert", "_id=?");
                            MailProvider.this.migrateNotificationOverrides(db, "batteryAlert", "_id=?");
                            MailProvider.this.migrateNotificationOverrides(db, "data", "_id=?");
                        } catch (Exception e7) {
                            e7.printStackTrace();
                        }
                        oldVersionWorkingCopy = 9;
                        break;
                    case 9:
                        try {
                            insertFallbackVibratePattern(db);
                        } catch (Exception e8) {
                            e8.printStackTrace();
                        }
                        oldVersionWorkingCopy = 10;
                        break;
                    case 10:
                        try {
                            db.execSQL("ALTER TABLE vibrate ADD COLUMN user_created INTEGER DEFAULT 0");
                        } catch (Exception e9) {
                            e9.printStackTrace();
                        }
                        oldVersionWorkingCopy = 11;
                        break;
                    case 11:
                        try {
                            db.execSQL("ALTER TABLE popup ADD COLUMN sender_text_size INTEGER DEFAULT 23");
                            db.execSQL("ALTER TABLE popup ADD COLUMN message_text_size INTEGER DEFAULT 20");
                        } catch (Exception e10) {
                            e10.printStackTrace();
                        }
                        oldVersionWorkingCopy = 12;
                        break;
                    case 12:
                        try {
                            db.execSQL("ALTER TABLE schedule ADD COLUMN days INTEGER DEFAULT 127");
                        } catch (Exception e11) {
                            e11.printStackTrace();
                        }
                        oldVersionWorkingCopy = 13;
                        break;
                    case 13:
                        oldVersionWorkingCopy = 14;
                        break;
                    case 14:
                        oldVersionWorkingCopy = 15;
                        break;
                    case 15:
                        oldVersionWorkingCopy = 16;
                        break;
                    case 16:
                        db.execSQL("ALTER TABLE alert ADD COLUMN trigger_mode INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE alert ADD COLUMN auto_respond INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE alert ADD COLUMN auto_response TEXT");
                        db.execSQL("ALTER TABLE account ADD COLUMN smtp_host TEXT");
                        db.execSQL("ALTER TABLE account ADD COLUMN smtp_port INTEGER DEFAULT 0");
                        db.execSQL(this.createAutoRespondSql);
                        oldVersionWorkingCopy = 17;
                        break;
                    case 17:
                        oldVersionWorkingCopy = 18;
                        break;
                    case 18:
                        db.execSQL("ALTER TABLE alert ADD COLUMN showAccessory INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE batteryAlert ADD COLUMN showAccessory INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE data ADD COLUMN showAccessory INTEGER DEFAULT 0");
                        migrateShowAccessory(db);
                        db.execSQL("ALTER TABLE alert ADD COLUMN enabled INTEGER DEFAULT 1");
                        db.execSQL("ALTER TABLE batteryAlert ADD COLUMN enabled INTEGER DEFAULT 1");
                        db.execSQL("ALTER TABLE data ADD COLUMN enabled INTEGER DEFAULT 1");
                        MailProvider.this.migrateSoundTypes(db);
                        oldVersionWorkingCopy = 19;
                        break;
                    case 19:
                        PreferenceManager.getDefaultSharedPreferences(MailProvider.this.getContext()).edit().putInt("not_icon_id", 12).apply();
                        oldVersionWorkingCopy = 20;
                        break;
                    case 20:
                        db.execSQL(this.createNotificationSql);
                        oldVersionWorkingCopy = 21;
                        break;
                    case 21:
                        db.execSQL("ALTER TABLE alert ADD COLUMN " + AlertUris.AlertRules.INSTANCE.getRepeatAccessoryKey() + " INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE alert ADD COLUMN " + AlertUris.AlertRules.INSTANCE.getRepeatAccessoryCountKey() + " INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE alert ADD COLUMN " + AlertUris.AlertRules.INSTANCE.getRepeatAccessoryIntervalKey() + " INTEGER DEFAULT 0");
                        oldVersionWorkingCopy = 22;
                        break;
                    case 22:
                        db.execSQL(this.createMsgSql);
                        oldVersionWorkingCopy = 23;
                        break;
                    case 23:
                        db.execSQL(this.createCannedSql);
                        oldVersionWorkingCopy = 24;
                        break;
                    case 24:
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailProvider.this.getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("status_command1", 0);
                        editor.putInt("status_command2", 9);
                        editor.putInt("status_command3", 8);
                        editor.apply();
                        oldVersionWorkingCopy = 25;
                        break;
                    case 25:
                        try {
                            db.execSQL("ALTER TABLE notification ADD COLUMN profileName TEXT");
                        } catch (SQLiteException e12) {
                            e12.printStackTrace();
                        }
                        try {
                            db.execSQL("ALTER TABLE notification ADD COLUMN accessoryBody TEXT");
                        } catch (SQLiteException e13) {
                            e13.printStackTrace();
                        }
                        try {
                            db.execSQL("ALTER TABLE notification ADD COLUMN date INTEGER DEFAULT 0");
                        } catch (SQLiteException e14) {
                            e14.printStackTrace();
                        }
                        oldVersionWorkingCopy = 26;
                        break;
                    case 26:
                        db.execSQL("ALTER TABLE account ADD COLUMN icon INTEGER DEFAULT -1");
                        db.execSQL("ALTER TABLE account ADD COLUMN archiveFolderName TEXT");
                        db.execSQL("ALTER TABLE account ADD COLUMN archiveFolderId INTEGER DEFAULT -1");
                        oldVersionWorkingCopy = 27;
                        break;
                    case 27:
                        try {
                            db.execSQL("ALTER TABLE notification ADD COLUMN changeKey TEXT");
                        } catch (SQLiteException e15) {
                            e15.printStackTrace();
                            Logger.error(MailProvider.this.className, "Problem upgrading DB, case 27: " + e15.getMessage());
                        }
                        oldVersionWorkingCopy = 28;
                        break;
                    case 28:
                        try {
                            db.execSQL("ALTER TABLE account ADD COLUMN spamFolderName TEXT");
                            db.execSQL("ALTER TABLE account ADD COLUMN spamFolderId INTEGER DEFAULT -1");
                            db.execSQL("ALTER TABLE alert ADD COLUMN isSpam INTEGER DEFAULT 0");
                        } catch (SQLiteException e16) {
                            e16.printStackTrace();
                            Logger.error(MailProvider.this.className, "Problem upgrading DB, case 28: " + e16.getMessage());
                        }
                        oldVersionWorkingCopy = 29;
                        break;
                    case 29:
                        try {
                            db.execSQL("ALTER TABLE account ADD COLUMN use_password INTEGER DEFAULT 1");
                        } catch (SQLiteException e17) {
                            e17.printStackTrace();
                            Logger.error(MailProvider.this.className, "Problem upgrading DB, case 29: " + e17.getMessage());
                        }
                        oldVersionWorkingCopy = 30;
                        break;
                    case 30:
                        try {
                            db.execSQL("ALTER TABLE alert ADD COLUMN overrideDowntime INTEGER DEFAULT 1");
                            db.execSQL("ALTER TABLE alert ADD COLUMN volume INTEGER DEFAULT -1");
                        } catch (SQLiteException e18) {
                            e18.printStackTrace();
                            Logger.error(MailProvider.this.className, "Problem upgrading DB, case 30: " + e18.getMessage());
                        }
                        oldVersionWorkingCopy = 31;
                        break;
                    case 31:
                        try {
                            db.execSQL("ALTER TABLE account ADD COLUMN accept_all_certs2 INTEGER DEFAULT 0");
                        } catch (SQLiteException e20) {
                            e20.printStackTrace();
                            Logger.error(MailProvider.this.className, "Problem upgrading DB, case 31: " + e20.getMessage());
                        }
                        oldVersionWorkingCopy = 32;
                        break;
                    case 32:
                        try {
                            db.execSQL("ALTER TABLE notification ADD COLUMN body TEXT");
                        } catch (SQLiteException e21) {
                            e21.printStackTrace();
                            Logger.error(MailProvider.this.className, "Problem upgrading DB, case 32: " + e21.getMessage());
                        }
                        oldVersionWorkingCopy = 33;
                        break;
                    case 33:
                        try {
                            db.execSQL("ALTER TABLE notification ADD COLUMN senderName TEXT");
                        } catch (SQLiteException e22) {
                            e22.printStackTrace();
                            Logger.error(MailProvider.this.className, "Problem upgrading DB, case 33: " + e22.getMessage());
                        }
                        oldVersionWorkingCopy = 34;
                        break;
                    case 34:
                        try {
                            db.execSQL("ALTER TABLE account ADD COLUMN secondaryClientPackageName TEXT");
                        } catch (SQLiteException e23) {
                            e23.printStackTrace();
                            Logger.error(MailProvider.this.className, "Problem upgrading DB, case 34: " + e23.getMessage());
                        }
                        oldVersionWorkingCopy = 35;
                        break;
                    case 35:
                        try {
                            db.execSQL("ALTER TABLE history ADD COLUMN notification_id INTEGER DEFAULT -1");
                        } catch (SQLiteException e24) {
                            e24.printStackTrace();
                            Logger.error(MailProvider.this.className, "Problem upgrading DB, case 35: " + e24.getMessage());
                        }
                        oldVersionWorkingCopy = 36;
                        break;
                    case 36:
                        db.execSQL(this.createEmailSql);
                        oldVersionWorkingCopy = 37;
                        break;
                    case 37:
                        db.execSQL("ALTER TABLE account ADD COLUMN disable_auth_ntlm INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE account ADD COLUMN disable_auth_plain INTEGER DEFAULT 0");
                        oldVersionWorkingCopy = 38;
                        break;
                    case 38:
                        PreferenceManager.getDefaultSharedPreferences(MailProvider.this.getContext()).edit().putInt("idle_retry", 300000).apply();
                        oldVersionWorkingCopy = 39;
                        break;
                    case 39:
                        try {
                            db.execSQL("ALTER TABLE notification ADD COLUMN highPriority INTEGER DEFAULT 0");
                        } catch (SQLiteException e39) {
                            e39.printStackTrace();
                        }
                        oldVersionWorkingCopy = 40;
                        break;
                    case 40:
                        try {
                            db.execSQL("ALTER TABLE notification ADD COLUMN cancelled INTEGER DEFAULT 0");
                        } catch (SQLiteException e40) {
                            e40.printStackTrace();
                        }
                        oldVersionWorkingCopy = 41;
                        break;
                    case 41:
                        db.execSQL("ALTER TABLE alert ADD COLUMN accessoryVibrateId TEXT DEFAULT '1'");
                        db.execSQL("ALTER TABLE alert ADD COLUMN accessoryIsVibrate INTEGER DEFAULT 1");
                        db.execSQL("ALTER TABLE batteryAlert ADD COLUMN accessoryVibrateId TEXT DEFAULT '1'");
                        db.execSQL("ALTER TABLE batteryAlert ADD COLUMN accessoryIsVibrate INTEGER DEFAULT 1");
                        db.execSQL("ALTER TABLE data ADD COLUMN accessoryVibrateId TEXT DEFAULT '1'");
                        db.execSQL("ALTER TABLE data ADD COLUMN accessoryIsVibrate INTEGER DEFAULT 1");
                        oldVersionWorkingCopy = 42;
                        break;
                    case 42:
                    case 43:
                        ArrayList<ContentValues> accounts = readAccounts(db);
                        normalizeAccountTypes(accounts);
                        updateAccounts(db, accounts);
                        oldVersionWorkingCopy = 44;
                        break;
                    case 44:
                        db.execSQL("ALTER TABLE alert ADD COLUMN ttsBefore TEXT");
                        db.execSQL("ALTER TABLE alert ADD COLUMN ttsReadSender INTEGER DEFAULT 1");
                        db.execSQL("ALTER TABLE alert ADD COLUMN ttsReadBody INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE alert ADD COLUMN ttsPreBody TEXT");
                        db.execSQL("ALTER TABLE alert ADD COLUMN ttsBodyN INTEGER DEFAULT -1");
                        ContentValues values = new ContentValues();
                        values.put("ttsPreBody", "Message Body");
                        if (db.update("alert", values, null, null) <= 0) {
                            Log.e(MailProvider.this.className, "update error case 3: " + values);
                        }
                        oldVersionWorkingCopy = 45;
                        break;
                    case 45:
                        try {
                            db.execSQL("ALTER TABLE notification ADD COLUMN spam_status INTEGER DEFAULT 0");
                        } catch (SQLiteException e45) {
                            e45.printStackTrace();
                        }
                        try {
                            db.execSQL("ALTER TABLE notification ADD COLUMN spam_confidence REAL DEFAULT 0.0");
                        } catch (SQLiteException e46) {
                            e46.printStackTrace();
                        }
                        oldVersionWorkingCopy = 46;
                        break;
                    case 46:
                        db.execSQL("ALTER TABLE alert ADD COLUMN triggerType INTEGER DEFAULT 0");
                        oldVersionWorkingCopy = 47;
                        break;
                    case 47:
                        db.execSQL(this.createContactSql);
                        oldVersionWorkingCopy = 48;
                        break;
                    case 48:
                        try {
                            db.execSQL("ALTER TABLE notification ADD COLUMN spam_reason INTEGER DEFAULT 0");
                        } catch (SQLiteException e48) {
                            e48.printStackTrace();
                        }
                        oldVersionWorkingCopy = 49;
                        break;
                    case 49:
                        db.execSQL("ALTER TABLE history ADD COLUMN alert_name TEXT");
                        oldVersionWorkingCopy = 50;
                        break;
                    case 50:
                        oldVersionWorkingCopy = 51;
                        break;
                    case 51:
                        try {
                            db.execSQL("ALTER TABLE popup ADD COLUMN message_text_color TEXT");
                        } catch (SQLiteException e51) {
                            e51.printStackTrace();
                        }
                        try {
                            db.execSQL("ALTER TABLE popup ADD COLUMN message_text_size INTEGER DEFAULT 20");
                        } catch (SQLiteException e52) {
                            e52.printStackTrace();
                        }
                        try {
                            db.execSQL("ALTER TABLE popup ADD COLUMN button_style INTEGER DEFAULT 0");
                        } catch (SQLiteException e53) {
                            e53.printStackTrace();
                        }
                        try {
                            db.execSQL("ALTER TABLE popup ADD COLUMN button_row_style INTEGER DEFAULT 1");
                        } catch (SQLiteException e54) {
                            e54.printStackTrace();
                        }
                        insertMaterialPopupThemes(db);
                        oldVersionWorkingCopy = 52;
                        break;
                    case 52:
                        ContentValues cv = new ContentValues();
                        cv.put("type", 0);
                        db.update("alert", cv, "type!=1", null);
                        oldVersionWorkingCopy = 53;
                        break;
                    case 53:
                        db.execSQL("ALTER TABLE alert ADD COLUMN ttsOn INTEGER DEFAULT 0");
                        oldVersionWorkingCopy = 54;
                        break;

                    case 54:
                        db.execSQL("ALTER TABLE alert ADD COLUMN ttsSpeed INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE alert ADD COLUMN ttsPauses INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE alert ADD COLUMN ttsPitch INTEGER DEFAULT 0");
                        oldVersionWorkingCopy = 55;
                        break;

                    case 55:
                        try {
                            db.execSQL("ALTER TABLE notification ADD COLUMN markDeleted INTEGER DEFAULT 0");
                        } catch (SQLiteException e55) {
                            e55.printStackTrace();
                        }
                        oldVersionWorkingCopy = 56;
                        break;

                    case 56:
                        db.execSQL(this.createWhitelistSql);
                        db.execSQL(this.createBlacklistSql);
                        oldVersionWorkingCopy = 57;
                        break;

                    case 57:
                        db.execSQL("ALTER TABLE alert ADD COLUMN replace_sender INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE alert ADD COLUMN sender_replacement TEXT");
                        db.execSQL("ALTER TABLE alert ADD COLUMN replace_subject INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE alert ADD COLUMN subject_replacement TEXT");
                        oldVersionWorkingCopy = 58;
                        break;

                    default:
                        Logger.error(MailProvider.this.className,
                                "Serious DB error -- upgrade sequence not correct");
                        break;
                }
            }
            return upgradeDatabase(db, oldVersionWorkingCopy, newVersion);
        }
    }

    public static final class Companion {
        private Companion() {
        }

    }

    protected final void buildUriMatcher() {
        AlertUris.initUris();
        uriMatcher = new UriMatcher(-1);
        UriMatcher uriMatcher2 = uriMatcher;
        uriMatcher2.addURI(AppConstants.AUTHORITY, "batteryAlert", 1);
        UriMatcher uriMatcher3 = uriMatcher;
        uriMatcher3.addURI(AppConstants.AUTHORITY, "account", 2);
        UriMatcher uriMatcher4 = uriMatcher;
        uriMatcher4.addURI(AppConstants.AUTHORITY, "folder", 3);
        UriMatcher uriMatcher5 = uriMatcher;
        uriMatcher5.addURI(AppConstants.AUTHORITY, "history", 4);
        UriMatcher uriMatcher6 = uriMatcher;
        uriMatcher6.addURI(AppConstants.AUTHORITY, "profile", 5);
        UriMatcher uriMatcher7 = uriMatcher;
        uriMatcher7.addURI(AppConstants.AUTHORITY, "alert", 6);
        UriMatcher uriMatcher8 = uriMatcher;
        uriMatcher8.addURI(AppConstants.AUTHORITY, "trigger", 7);
        UriMatcher uriMatcher9 = uriMatcher;
        uriMatcher9.addURI(AppConstants.AUTHORITY, "schedule", 8);
        UriMatcher uriMatcher10 = uriMatcher;
        uriMatcher10.addURI(AppConstants.AUTHORITY, "message", 9);
        UriMatcher uriMatcher11 = uriMatcher;
        uriMatcher11.addURI(AppConstants.AUTHORITY, "msg", 16);
        UriMatcher uriMatcher12 = uriMatcher;
        uriMatcher12.addURI(AppConstants.AUTHORITY, "ews", 10);
        UriMatcher uriMatcher13 = uriMatcher;
        uriMatcher13.addURI(AppConstants.AUTHORITY, "data", 11);
        UriMatcher uriMatcher14 = uriMatcher;
        uriMatcher14.addURI(AppConstants.AUTHORITY, "popup", 12);
        UriMatcher uriMatcher15 = uriMatcher;
        uriMatcher15.addURI(AppConstants.AUTHORITY, "vibrate", 13);
        UriMatcher uriMatcher16 = uriMatcher;
        uriMatcher16.addURI(AppConstants.AUTHORITY, "autoRespond", 14);
        UriMatcher uriMatcher17 = uriMatcher;
        uriMatcher17.addURI(AppConstants.AUTHORITY, "notification", 15);
        UriMatcher uriMatcher18 = uriMatcher;
        uriMatcher18.addURI(AppConstants.AUTHORITY, "canned", 17);
        UriMatcher uriMatcher19 = uriMatcher;
        uriMatcher19.addURI(AppConstants.AUTHORITY, "email", 18);
        UriMatcher uriMatcher20 = uriMatcher;
        uriMatcher20.addURI(AppConstants.AUTHORITY, "contact", 19);
        UriMatcher uriMatcher21 = uriMatcher;
        uriMatcher21.addURI(AppConstants.AUTHORITY, "whitelist", 20);
        uriMatcher.addURI(AppConstants.AUTHORITY, "blacklist", 21);
        initialized = true;
    }

    @Override
    public String getType(Uri uri) {
        return AlertUris.INSTANCE.getTableNamespace();
    }

    @Override
    public boolean handleMessage(Message msg) {
        String uriStr = msg.getData().getString("uri");
        processNotifications(this.pendingUris.get(uriStr));
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri resultUri = null;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        UriMatcher uriMatcher2 = uriMatcher;
        Uri newUri = null;
        switch (uriMatcher2.match(uri)) {
            case 1:
                long rowId = db.insert("batteryAlert", null, values);
                if (rowId > 0) {
                    newUri = ContentUris.withAppendedId(AlertUris.INSTANCE.getBatteryAlertTableUri(), rowId);
                    scheduleNotify(newUri);
                } else {
                    Log.i(this.className, "insert failed: " + uri);
                }
                resultUri = newUri;
                break;
            case 2:
                long rowId2 = db.insert("account", null, values);
                clearAccountCountCache();
                if (rowId2 > 0) {
                    resultUri = ContentUris.withAppendedId(AlertUris.INSTANCE.getAccountTableUri(), rowId2);
                    scheduleNotify(resultUri);
                    break;
                }
                resultUri = null;
                Log.i(this.className, "insert failed: " + uri);
                break;
            case 3:
                long rowId3 = db.insert("folder", null, values);
                if (rowId3 > 0) {
                    resultUri = ContentUris.withAppendedId(AlertUris.INSTANCE.getFolderTableUri(), rowId3);
                    scheduleNotify(resultUri);
                    break;
                }
                resultUri = null;
                Log.i(this.className, "insert failed: " + uri);
                break;
            case 4:
                long rowId4 = db.insert("history", null, values);
                if (rowId4 > 0) {
                    resultUri = ContentUris.withAppendedId(AlertUris.INSTANCE.getHistoryTableUri(), rowId4);
                    scheduleNotify(resultUri);
                    break;
                }
                resultUri = null;
                Log.i(this.className, "insert failed: " + uri);
                break;
            case 5:
                long rowId5 = db.insert("profile", null, values);
                if (rowId5 > 0) {
                    resultUri = ContentUris.withAppendedId(AlertUris.INSTANCE.getProfileTableUri(), rowId5);
                    scheduleNotify(resultUri);
                    break;
                }
                resultUri = null;
                Log.i(this.className, "insert failed: " + uri);
                break;
            case 6:
                long rowId6 = db.insert("alert", null, values);
                if (rowId6 > 0) {
                    resultUri = ContentUris.withAppendedId(AlertUris.INSTANCE.getAlertTableUri(), rowId6);
                    scheduleNotify(resultUri);
                    break;
                }
                resultUri = null;
                Log.i(this.className, "insert failed: " + uri);
                break;
            case 7:
                long rowId7 = db.insert("trigger", null, values);
                if (rowId7 > 0) {
                    resultUri = ContentUris.withAppendedId(AlertUris.INSTANCE.getTriggerTableUri(), rowId7);
                    scheduleNotify(resultUri);
                    break;
                }
                resultUri = null;
                Log.i(this.className, "insert failed: " + uri);
                break;
            case 8:
                long rowId8 = db.insert("schedule", null, values);
                if (rowId8 > 0) {
                    resultUri = ContentUris.withAppendedId(AlertUris.INSTANCE.getScheduleTableUri(), rowId8);
                    scheduleNotify(resultUri);
                    break;
                }
                resultUri = null;
                Log.i(this.className, "insert failed: " + uri);
                break;
            case 9:
                long rowId9 = db.insert("message", null, values);
                if (rowId9 > 0) {
                    resultUri = ContentUris.withAppendedId(AlertUris.INSTANCE.getMessageTableUri(), rowId9);
                    scheduleNotify(resultUri);
                    break;
                }
                resultUri = null;
                Log.i(this.className, "insert failed: " + uri);
                break;
            case 16:
                long rowId10 = db.insert("msg", null, values);
                if (rowId10 > 0) {
                    resultUri = ContentUris.withAppendedId(AlertUris.INSTANCE.getMsgTableUri(), rowId10);
                    scheduleNotify(resultUri);
                    break;
                }
                resultUri = null;
                Log.i(this.className, "insert failed: " + uri);
                break;
            case 10:
                long rowId11 = db.insert("ews", null, values);
                if (rowId11 > 0) {
                    resultUri = ContentUris.withAppendedId(AlertUris.INSTANCE.getEwsTableUri(), rowId11);
                    scheduleNotify(resultUri);
                    break;
                }
                resultUri = null;
                Log.i(this.className, "insert failed: " + uri);
                break;
            case 11:
                long rowId12 = db.insert("data", null, values);
                if (rowId12 > 0) {
                    resultUri = ContentUris.withAppendedId(AlertUris.INSTANCE.getDataAlertTableUri(), rowId12);
                    scheduleNotify(resultUri);
                    break;
                }
                resultUri = null;
                Log.i(this.className, "insert failed: " + uri);
                break;
            case 12:
                long rowId13 = db.insert("popup", null, values);
                if (rowId13 > 0) {
                    resultUri = ContentUris.withAppendedId(AlertUris.INSTANCE.getPopupTableUri(), rowId13);
                    scheduleNotify(resultUri);
                    break;
                }
                resultUri = null;
                Log.i(this.className, "insert failed: " + uri);
                break;
            case 13:
                long rowId14 = db.insert("vibrate", null, values);
                if (rowId14 > 0) {
                    resultUri = ContentUris.withAppendedId(AlertUris.INSTANCE.getVibrateTableUri(), rowId14);
                    scheduleNotify(resultUri);
                    break;
                }
                resultUri = null;
                Log.i(this.className, "insert failed: " + uri);
                break;
            case 14:
                long rowId15 = db.insert("autoRespond", null, values);
                if (rowId15 > 0) {
                    resultUri = ContentUris.withAppendedId(AlertUris.INSTANCE.getAutoRespondTableUri(), rowId15);
                    scheduleNotify(resultUri);
                    break;
                }
                resultUri = null;
                Log.i(this.className, "insert failed: " + uri);
                break;
            case 15:
                long rowId16 = db.insert("notification", null, values);
                if (rowId16 > 0) {
                    resultUri = ContentUris.withAppendedId(AlertUris.INSTANCE.getNotificationTableUri(), rowId16);
                    scheduleNotify(resultUri);
                    break;
                }
                resultUri = null;
                Log.i(this.className, "insert failed: " + uri);
                break;
            case 17:
                long rowId17 = db.insert("canned", null, values);
                if (rowId17 > 0) {
                    resultUri = ContentUris.withAppendedId(AlertUris.INSTANCE.getCannedTableUri(), rowId17);
                    scheduleNotify(resultUri);
                    break;
                }
                resultUri = null;
                Log.i(this.className, "insert failed: " + uri);
                break;
            case 18:
                long rowId18 = db.insert("email", null, values);
                if (rowId18 > 0) {
                    resultUri = ContentUris.withAppendedId(AlertUris.INSTANCE.getEmailTableUri(), rowId18);
                    scheduleNotify(resultUri);
                    break;
                }
                resultUri = null;
                Log.i(this.className, "insert failed: " + uri);
                break;

            case 19:
                long rowId19 = db.insert("contact", null, values);
                if (rowId19 > 0) {
                    resultUri = ContentUris.withAppendedId(AlertUris.INSTANCE.getContactTableUri(), rowId19);
                    scheduleNotify(resultUri);
                    break;
                }
                resultUri = null;
                Log.i(this.className, "insert failed: " + uri);
                break;

            case 20:
                long rowId20 = db.insert("whitelist", null, values);
                if (rowId20 > 0) {
                    resultUri = ContentUris.withAppendedId(AlertUris.INSTANCE.getWhitelistTableUri(), rowId20);
                    scheduleNotify(resultUri);
                    break;
                }
                resultUri = null;
                Log.i(this.className, "insert failed: " + uri);
                break;

            case 21:
                long rowId21 = db.insert("blacklist", null, values);
                if (rowId21 > 0) {
                    resultUri = ContentUris.withAppendedId(AlertUris.getBlacklistTableUri(), rowId21);
                    scheduleNotify(resultUri);
                    break;
                }
                resultUri = null;
                Log.i(this.className, "insert failed: " + uri);
                break;
            default:
                break;
        }
        return resultUri;
    }

    private final void migrateNotificationOverrides(SQLiteDatabase db, String tableName, String whereClause) {
        try (Cursor cursor = db.query(tableName, null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                if (cursor.getInt(cursor.getColumnIndexOrThrow(AlertUris.AlertRules.INSTANCE.getShowLocalNoticeKey())) == 0) {
                    ContentValues values = new ContentValues();
                    values.put("overrideNotifications", true);
                    values.put("showSystemTray", false);
                    values.put("showPopup", false);
                    values.put(AlertUris.AlertRules.INSTANCE.getShowPebbleKey(), false);
                    if (db.update(tableName, values, whereClause, new String[]{id}) <= 0) {
                        Log.i(this.className, "upgrade error: " + values);
                    }
                }
            }
        }
    }

    private final void setEnabledFromSoundType(SQLiteDatabase db, String tableName) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(tableName);
        try (Cursor cursor = queryBuilder.query(db, null, null, null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                int soundType = cursor.getInt(cursor.getColumnIndexOrThrow("soundType"));
                ContentValues values = new ContentValues();
                if (soundType == 1) {
                    values.put("enabled", 0);
                } else {
                    values.put("enabled", 1);
                }
                if (db.update(tableName, values, "_id=?", new String[]{id}) != 1) {
                    Log.e(this.className, "database upgrade error: " + values);
                }
            }
        }
    }

    private final void migrateSoundTypes(SQLiteDatabase db) {
        setEnabledFromSoundType(db, "alert");
        setEnabledFromSoundType(db, "batteryAlert");
        setEnabledFromSoundType(db, "data");
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context != null) {
            String pk = context.getPackageName();
            Log.d(this.className, "Provider Package = " + pk);
        }
        this.dbHelper = new DbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        UriMatcher uriMatcher2 = uriMatcher;
        switch (uriMatcher2.match(uri)) {
            case 1:
                queryBuilder.setTables("batteryAlert");
                break;
            case 2:
                queryBuilder.setTables("account");
                break;
            case 3:
                queryBuilder.setTables("folder");
                break;
            case 4:
                queryBuilder.setTables("history");
                break;
            case 5:
                queryBuilder.setTables("profile");
                break;
            case 6:
                queryBuilder.setTables("alert");
                break;
            case 7:
                queryBuilder.setTables("trigger");
                break;
            case 8:
                queryBuilder.setTables("schedule");
                break;
            case 9:
                queryBuilder.setTables("message");
                break;
            case 10:
                queryBuilder.setTables("ews");
                break;
            case 11:
                queryBuilder.setTables("data");
                break;
            case 12:
                queryBuilder.setTables("popup");
                break;
            case 13:
                queryBuilder.setTables("vibrate");
                break;
            case 14:
                queryBuilder.setTables("autoRespond");
                break;
            case 15:
                queryBuilder.setTables("notification");
                break;
            case 16:
                queryBuilder.setTables("msg");
                break;
            case 17:
                queryBuilder.setTables("canned");
                break;
            case 18:
                queryBuilder.setTables("email");
                break;
            case 19:
                queryBuilder.setTables("contact");
                break;
            case 20:
                queryBuilder.setTables("whitelist");
                break;
            case 21:
                queryBuilder.setTables("blacklist");
                break;
            default:
                Logger.info(this.className, "Error: No Such Table exists notify support " + uriMatcher.match(uri));
                return new MatrixCursor(new String[]{"_id"});
        }
        Cursor cursor = queryBuilder.query(this.dbHelper.getWritableDatabase(), projection, selection, selectionArgs, null, null, orderBy);
        if (cursor == null) {
            cursor = new MatrixCursor(new String[]{"_id"});
        }
        Context context = getContext();
        if (context != null) {
            cursor.setNotificationUri(context.getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        UriMatcher uriMatcher2 = uriMatcher;
        int rowId = 0;
        switch (uriMatcher2.match(uri)) {
            case 1:
                rowId = db.update("batteryAlert", values, selection, selectionArgs);
                if (rowId > 0) {
                    Log.i(this.className, "DB Updated:" + values);
                    break;
                } else {
                    Log.i(this.className, "DB failed");
                    break;
                }
            case 2:
                rowId = db.update("account", values, selection, selectionArgs);
                if (rowId > 0) {
                    Log.i(this.className, "DB Updated:" + values);
                    if (values.containsKey("hidden")) {
                        clearAccountCountCache();
                    }
                    break;
                } else {
                    Log.i(this.className, "DB failed");
                    break;
                }
            case 3:
                rowId = db.update("folder", values, selection, selectionArgs);
                if (rowId > 0) {
                    Log.i(this.className, "DB Updated:" + values);
                    break;
                } else {
                    Log.i(this.className, "DB failed");
                    break;
                }
            case 4:
                rowId = db.update("history", values, selection, selectionArgs);
                if (rowId > 0) {
                    Log.i(this.className, "DB Updated:" + values);
                    break;
                } else {
                    Log.i(this.className, "DB failed");
                    break;
                }
            case 5:
                rowId = db.update("profile", values, selection, selectionArgs);
                if (rowId > 0) {
                    Log.i(this.className, "DB Updated:" + values);
                    break;
                } else {
                    Log.i(this.className, "DB failed");
                    break;
                }
            case 6:
                rowId = db.update("alert", values, selection, selectionArgs);
                if (rowId > 0) {
                    Log.i(this.className, "DB Updated:" + values);
                    break;
                } else {
                    Log.i(this.className, "DB failed");
                    break;
                }
            case 7:
                rowId = db.update("trigger", values, selection, selectionArgs);
                if (rowId > 0) {
                    Log.i(this.className, "DB Updated:" + values);
                    break;
                } else {
                    Log.i(this.className, "DB failed");
                    break;
                }
            case 8:
                rowId = db.update("schedule", values, selection, selectionArgs);
                if (rowId > 0) {
                    Log.i(this.className, "DB Updated:" + values);
                    break;
                } else {
                    Log.i(this.className, "DB failed");
                    break;
                }
            case 9:
                rowId = db.update("message", values, selection, selectionArgs);
                if (rowId > 0) {
                    Log.i(this.className, "DB Updated:" + values);
                    break;
                } else {
                    Log.i(this.className, "DB failed");
                    break;
                }
            case 16:
                rowId = db.update("msg", values, selection, selectionArgs);
                if (rowId > 0) {
                    Log.i(this.className, "DB Updated:" + values);
                    break;
                } else {
                    Log.i(this.className, "DB failed");
                    break;
                }
            case 10:
                rowId = db.update("ews", values, selection, selectionArgs);
                if (rowId > 0) {
                    Log.i(this.className, "DB Updated:" + values);
                    break;
                } else {
                    Log.i(this.className, "DB failed");
                    break;
                }
            case 11:
                rowId = db.update("data", values, selection, selectionArgs);
                if (rowId > 0) {
                    Log.i(this.className, "DB Updated:" + values);
                    break;
                } else {
                    Log.i(this.className, "DB failed");
                    break;
                }
            case 12:
                rowId = db.update("popup", values, selection, selectionArgs);
                if (rowId > 0) {
                    Log.i(this.className, "DB Updated:" + values);
                    break;
                } else {
                    Log.i(this.className, "DB failed");
                    break;
                }
            case 13:
                rowId = db.update("vibrate", values, selection, selectionArgs);
                if (rowId > 0) {
                    Log.i(this.className, "DB Updated:" + values);
                    break;
                } else {
                    Log.i(this.className, "DB failed");
                    break;
                }
            case 14:
                rowId = db.update("autoRespond", values, selection, selectionArgs);
                if (rowId > 0) {
                    Log.i(this.className, "DB Updated:" + values);
                    break;
                } else {
                    Log.i(this.className, "DB failed");
                    break;
                }
            case 15:
                rowId = db.update("notification", values, selection, selectionArgs);
                if (rowId > 0) {
                    Log.i(this.className, "DB Updated:" + values);
                    break;
                } else {
                    Log.i(this.className, "DB failed");
                    break;
                }
            case 17:
                rowId = db.update("canned", values, selection, selectionArgs);
                if (rowId > 0) {
                    Log.i(this.className, "DB Updated:" + values);
                    break;
                } else {
                    Log.i(this.className, "DB failed");
                    break;
                }
            case 18:
                rowId = db.update("email", values, selection, selectionArgs);
                if (rowId > 0) {
                    Log.i(this.className, "DB Updated:" + values);
                    break;
                } else {
                    Log.i(this.className, "DB failed");
                    break;
                }

            case 19:
                rowId = db.update("contact", values, selection, selectionArgs);
                if (rowId > 0) {
                    Log.i(this.className, "DB Updated:" + values);
                    break;
                } else {
                    Log.i(this.className, "DB failed");
                    break;
                }

            case 21:
                rowId = db.update("blacklist", values, selection, selectionArgs);
                if (rowId > 0) {
                    Log.i(this.className, "DB Updated:" + values);
                    break;
                } else {
                    Log.i(this.className, "DB failed");
                    break;
                }

            case 20:
                rowId = db.update("whitelist", values, selection, selectionArgs);
                if (rowId > 0) {
                    Log.i(this.className, "DB Updated:" + values);
                    break;
                } else {
                    Log.i(this.className, "DB failed");
                    break;
                }

        }
        if (rowId > 0) {
            notifyUriChanged(uri);
        }
        return rowId;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = -1;
        UriMatcher uriMatcher2 = uriMatcher;
        switch (uriMatcher2.match(uri)) {
            case 1:
                count = dbHelper.getWritableDatabase().delete("batteryAlert", selection, selectionArgs);
                notifyUriChanged(uri);
                break;
            case 2:
                count = dbHelper.getWritableDatabase().delete("account", selection, selectionArgs);
                clearAccountCountCache();
                notifyUriChanged(uri);
                break;
            case 3:
                count = dbHelper.getWritableDatabase().delete("folder", selection, selectionArgs);
                notifyUriChanged(uri);
                break;
            case 4:
                count = dbHelper.getWritableDatabase().delete("history", selection, selectionArgs);
                notifyUriChanged(uri);
                break;
            case 5:
                count = dbHelper.getWritableDatabase().delete("profile", selection, selectionArgs);
                notifyUriChanged(uri);
                break;
            case 6:
                count = dbHelper.getWritableDatabase().delete("alert", selection, selectionArgs);
                notifyUriChanged(uri);
                break;
            case 7:
                count = dbHelper.getWritableDatabase().delete("trigger", selection, selectionArgs);
                notifyUriChanged(uri);
                break;
            case 8:
                count = dbHelper.getWritableDatabase().delete("schedule", selection, selectionArgs);
                notifyUriChanged(uri);
                break;
            case 9:
                count = dbHelper.getWritableDatabase().delete("message", selection, selectionArgs);
                notifyUriChanged(uri);
                break;
            case 16:
                count = dbHelper.getWritableDatabase().delete("msg", selection, selectionArgs);
                notifyUriChanged(uri);
                break;
            case 10:
                count = dbHelper.getWritableDatabase().delete("ews", selection, selectionArgs);
                notifyUriChanged(uri);
                break;
            case 11:
                count = dbHelper.getWritableDatabase().delete("data", selection, selectionArgs);
                notifyUriChanged(uri);
                break;
            case 12:
                count = dbHelper.getWritableDatabase().delete("popup", selection, selectionArgs);
                notifyUriChanged(uri);
                break;
            case 13:
                count = dbHelper.getWritableDatabase().delete("vibrate", selection, selectionArgs);
                notifyUriChanged(uri);
                break;
            case 14:
                count = dbHelper.getWritableDatabase().delete("autoRespond", selection, selectionArgs);
                notifyUriChanged(uri);
                break;
            case 15:
                count = dbHelper.getWritableDatabase().delete("notification", selection, selectionArgs);
                notifyUriChanged(uri);
                break;
            case 17:
                count = dbHelper.getWritableDatabase().delete("canned", selection, selectionArgs);
                notifyUriChanged(uri);
                break;
            case 18:
                count = dbHelper.getWritableDatabase().delete("email", selection, selectionArgs);
                notifyUriChanged(uri);
                break;

            case 19:
                count = dbHelper.getWritableDatabase().delete("contact", selection, selectionArgs);
                notifyUriChanged(uri);
                break;

            case 20:
                count = dbHelper.getWritableDatabase().delete("whitelist", selection, selectionArgs);
                notifyUriChanged(uri);
                break;

            case 21:
                count = dbHelper.getWritableDatabase().delete("blacklist", selection, selectionArgs);
                notifyUriChanged(uri);
                break;

            default:
                Log.i(this.className, "Error: " + uriMatcher.match(uri));
                break;
        }
        return count;
    }

    // Coalesces change notifications for the same uri within 500 ms
    private final synchronized void scheduleNotify(Uri uri) {
        Uri cached = this.pendingUris.get(uri.toString());
        if (cached == null) {
            android.os.Message message = new android.os.Message();
            message.what = 0;
            Bundle bundle = new Bundle();
            String uriStr = uri.toString();
            bundle.putString("uri", uriStr);
            message.setData(bundle);
            this.handler.sendMessageDelayed(message, 500);
            this.pendingUris.put(uriStr, uri);
        }
    }

    private final void clearAccountCountCache() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("account_count_cache").apply();
    }

    private final void notifyUriChanged(Uri uri) {
        ContentResolver cr;
        Context context = getContext();
        if (context != null && (cr = context.getContentResolver()) != null) {
            cr.notifyChange(uri, null);
        }
    }

    private final synchronized void processNotifications(Uri uri) {
        if (uri == null) {
            Logger.error(this.className, "processNotifications: Null uri");
            return;
        }
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
            this.pendingUris.remove(uri.toString());
        }
    }
}
