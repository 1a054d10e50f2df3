/*
 * Backs up the app's content-provider tables to one file in external storage and restores them
 * from it. Export builds a JSON tree of accounts with their folders, profiles with alerts,
 * triggers and schedules, whitelist and history, then appends each notification row as its own
 * record, with the marker "===br3^k===" after every record. Records are encrypted unless a
 * preference turns encryption off. Import reads the first record as the tree and inserts each
 * later record as a notification while reading, then re-inserts the tree's rows with fresh ids,
 * linking children to the new parent ids. The static prefs and progressListener fields are shared
 * by both directions.
 */
package app.backup;

import app.alerts.provider.AlertUris;
import app.prefs.PrefsProvider;
import crypto.Crypto;
import logging.Logger;
import kotlin.text.Charsets;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackupManager {
   /**
    * Single instance through which the static entry points reach the private helpers.
    */
   public static final BackupManager INSTANCE = new BackupManager();
   private static final String TAG = BackupManager.class.getName();
   /**
    * Set by exportBackup and importBackup. restoreProfiles reads it, so it is only valid after
    * importBackup has assigned it.
    */
   private static SharedPreferences prefs;
   /**
    * Lets exportBackup refuse a second export while one is in progress; it is cleared in that
    * method's finally block.
    */
   private static boolean backupRunning;
   /**
    * Receives a running count during notification export and import; it may be null, in which case
    * no progress is reported.
    */
   private static ProgressListener progressListener;
   /**
    * These projections are all null, so every query below returns all columns of its table.
    */
   private static final String[] accountColumns = null;
   private static final String[] profileColumns = null;
   private static final String[] alertColumns = null;
   private static final String[] whitelistColumns = null;
   private static final String[] triggerColumns = null;
   private static final String[] scheduleColumns = null;
   private static final String[] folderColumns = null;
   private static final String[] historyColumns = null;
   private static final String[] notificationColumns = null;

   private BackupManager() {
   }

   // Reads up to the end of the stream or up to the next record marker, which is left out of the result
   private final String readUntilMarker(InputStream in) throws IOException {
      if (in == null) {
         throw new IllegalArgumentException("was passed a null stream");
      } else {
         // Sliding window of the last 11 characters read, the length of the marker, used only to
         // spot the marker while the full bytes go to appendableBuilder.
         StringBuilder sampleBuilder = new StringBuilder();
         ByteArrayOutputStream appendableBuilder = new ByteArrayOutputStream();

         while(true) {
            int next = in.read();
            if (next < 0) {
               break;
            }

            // Each byte is turned into one char; this is enough to match the marker, because the
            // marker is ASCII.
            char ch = (char)next;
            sampleBuilder.append(ch);
            if (sampleBuilder.length() > 11) {
               sampleBuilder.deleteCharAt(0);
            }

            appendableBuilder.write(next);
            // The last-char test is a cheap check before building a string from the window on each
            // '=' byte.
            if (sampleBuilder.charAt(sampleBuilder.length() - 1) == '=' && sampleBuilder.toString().equals("===br3^k===")) {
               byte[] bytes = appendableBuilder.toByteArray();
               appendableBuilder.reset();
               // Rewrites the buffer without its last 11 bytes, so the marker never reaches the
               // caller. For example, "{a}===br3^k===" yields "{a}", and the stream is left
               // positioned at the next record.
               appendableBuilder.write(bytes, 0, bytes.length - 11);
               break;
            }
         }

         // Decodes the collected bytes as UTF-8. At the end of the stream with nothing read, this
         // is the empty string, which readBackupFile treats as the end of the file.
         String appData = new String(appendableBuilder.toByteArray(), Charsets.UTF_8);
         return appData;
      }
   }

   /**
    * Drops per-device account state and the row id before export. Callers read "_id" first,
    * because they still need it to fetch the account's folders.
    */
   private final void stripAccountFields(ContentValues account) {
      account.remove("lastScanTime");
      account.remove("disconnects");
      account.remove("shownDisconnects");
      account.remove("hidden");
      account.remove("_id");
   }

   /**
    * Removes only the row id. The same alerts are reinserted later under new ids.
    */
   private final void stripId(ContentValues values) {
      values.remove("_id");
   }

   /**
    * Same removal as stripId, used for profiles.
    */
   private final void stripRowId(ContentValues record) {
      record.remove("_id");
   }

   /** false when the file could not be written. */
   private final boolean writeToFile(Context context, String filename, String content, boolean append, boolean encrypt) {
      // Returns true only when every byte was written. With append false, an existing file is
      // deleted first, so the export starts from an empty file. A failed delete is only logged,
      // and the stream opened below truncates it anyway.
      File f = new File(filename);
      if (f.exists() && !append) {
         boolean deleted = f.delete();
         if (!deleted) {
            Log.e(TAG, "error cannot delete existing file");
         }
      }

      FileOutputStream outputStream = null;
      try {
         outputStream = new FileOutputStream(f, append);
         Charset charset = Charsets.UTF_8;
         byte[] contentBytes = content.getBytes(charset);
         // Round-trips the text through UTF-8 before it is written or encrypted.
         String data = new String(contentBytes, charset);
         // The preference "transfer_disable_encryption" overrides the encrypt argument, so a call
         // that asks for encryption can still write plain text. Markers are always written with
         // encrypt false, so they stay searchable.
         boolean disableEncryption = PrefsProvider.getPreferences(context).getBoolean("transfer_disable_encryption", false);
         if (encrypt && !disableEncryption) {
            // The ciphertext returned by Crypto is itself written as UTF-8 text.
            byte[] encryptedBytes = Crypto.INSTANCE.encrypt(context, "BACKUP_KEY_PLACEHOLDER", data).getBytes(charset);
            outputStream.write(encryptedBytes);
         } else {
            byte[] plainBytes = data.getBytes(charset);
            outputStream.write(plainBytes);
         }
         // The finally block still closes the stream after this return. A close failure is printed
         // but does not change the result.
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      } finally {
         if (outputStream != null) {
            try {
               outputStream.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
   }

   /**
    * The version written here, 58, is the value that importBackup and readBackupFile compare
    * against.
    */
   private final JSONObject buildHeader() {
      JSONObject header = new JSONObject();

      try {
         header.put("db_version", 58);
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return header;
   }

   /**
    * Returns one JSON object per visible account, each with a nested "folders" array. A query
    * failure or a failure part way yields an empty or partial array rather than an exception.
    */
   private final JSONArray getAccounts(Context context) {
      ContentResolver contentResolver = context.getContentResolver();
      JSONArray result = new JSONArray();
      ContentValues account = new ContentValues();

      // Only rows with hidden=0 are exported; restoreAccounts writes hidden back as 0.
      try (Cursor accountCursor = contentResolver.query(AlertUris.INSTANCE.getAccountTableUri(), accountColumns, "hidden=0", (String[])null, (String)null)) {
         int accountCount = 0;
         while (accountCursor != null && accountCursor.moveToNext()) {
            account.clear();
            DatabaseUtils.cursorRowToContentValues(accountCursor, account);
            // The id is taken before stripAccountFields removes it, because getFolders filters on
            // it.
            String accountId = account.getAsString("_id");
            INSTANCE.stripAccountFields(account);
            JSONObject accountJson = INSTANCE.toJson(account);
            accountJson.put("folders", INSTANCE.getFolders(context, accountId));
            // Entries are placed by explicit index, so the array order follows the cursor order.
            result.put(accountCount, accountJson);
            ++accountCount;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Exports the alerts of one profile. Each alert object carries its own "triggers" and
    * "schedules" arrays, keyed by the alert's id as read before it is stripped.
    */
   private final JSONArray getAlerts(Context context, String profileId) {
      ContentResolver contentResolver = context.getContentResolver();
      JSONArray result = new JSONArray();
      ContentValues alert = new ContentValues();

      try (Cursor alertCursor = contentResolver.query(AlertUris.INSTANCE.getAlertTableUri(), alertColumns, "profile_id=?", new String[]{profileId}, (String)null)) {
         int alertCount = 0;
         while (alertCursor != null && alertCursor.moveToNext()) {
            alert.clear();
            DatabaseUtils.cursorRowToContentValues(alertCursor, alert);
            String alertId = alert.getAsString("_id");
            INSTANCE.stripId(alert);
            JSONObject alertJson = INSTANCE.toJson(alert);
            alertJson.put("triggers", INSTANCE.getTriggers(context, alertId));
            alertJson.put("schedules", INSTANCE.getSchedules(context, alertId));
            result.put(alertCount, alertJson);
            ++alertCount;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Trigger rows keep their "_id" and "alert_id" in the export. restoreTriggers drops the id and
    * overwrites alert_id with the new parent id.
    */
   private final JSONArray getTriggers(Context context, String alertId) {
      ContentResolver contentResolver = context.getContentResolver();
      JSONArray result = new JSONArray();
      ContentValues trigger = new ContentValues();

      try (Cursor triggerCursor = contentResolver.query(AlertUris.INSTANCE.getTriggerTableUri(), triggerColumns, "alert_id=?", new String[]{alertId}, (String)null)) {
         int triggerCount = 0;
         while (triggerCursor != null && triggerCursor.moveToNext()) {
            trigger.clear();
            DatabaseUtils.cursorRowToContentValues(triggerCursor, trigger);
            result.put(triggerCount, INSTANCE.toJson(trigger));
            ++triggerCount;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Same shape as getTriggers, for schedule rows of one alert. restoreSchedules re-links them the
    * same way.
    */
   private final JSONArray getSchedules(Context context, String alertId) {
      ContentResolver contentResolver = context.getContentResolver();
      JSONArray result = new JSONArray();
      ContentValues schedule = new ContentValues();

      try (Cursor scheduleCursor = contentResolver.query(AlertUris.INSTANCE.getScheduleTableUri(), scheduleColumns, "alert_id=?", new String[]{alertId}, (String)null)) {
         int scheduleCount = 0;
         while (scheduleCursor != null && scheduleCursor.moveToNext()) {
            schedule.clear();
            DatabaseUtils.cursorRowToContentValues(scheduleCursor, schedule);
            result.put(scheduleCount, INSTANCE.toJson(schedule));
            ++scheduleCount;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Stores every value as its string form, so numbers come back as strings on import and
    * toContentValues puts them back as strings. A null column value is handed to JSONObject.put as
    * null, which on Android leaves no entry for that key.
    */
   private final JSONObject toJson(ContentValues values) {
      Set<Map.Entry<String, Object>> keys = values.valueSet();
      JSONObject temp = new JSONObject();

      for (Map.Entry<String, Object> entry : keys) {
         String key = entry.getKey();

         try {
            temp.put(key, values.getAsString(key));
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

      return temp;
   }

   /** false when a part of the backup could not be written; the parts after it are not written. */
   public static final synchronized boolean exportBackup(Context context, int flags) {
      // Returns false at once when another export has set the flag, and writes nothing.
      if (backupRunning) {
         return false;
      }

      backupRunning = true;
      prefs = PrefsProvider.getPreferences(context);

      try {
         // The file always goes to the root of external storage under a fixed name. Each export
         // replaces the previous file.
         String backupFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + AppConstants.BACKUP_FILE_NAME;
         JSONObject appData = new JSONObject();
         appData.put("header", INSTANCE.buildHeader());
         // Flag bits: 2 adds accounts, 4 profiles, 16 whitelist, and 8 adds history plus the
         // notification records. For example, flags 10 (2|8) writes accounts and history, then
         // every notification.
         if ((flags & 2) == 2) {
            appData.put("accounts", INSTANCE.getAccounts(context));
         }

         if ((flags & 4) == 4) {
            appData.put("profiles", INSTANCE.getProfiles(context));
         }

         if ((flags & 16) == 16) {
            appData.put("whitelist", INSTANCE.getWhitelist(context));
         }

         if ((flags & 8) == 8) {
            appData.put("history", INSTANCE.getHistory(context));
         }

         String appDataString = appData.toString();
         // File layout: the encrypted tree, one marker, then, when bit 8 is set, one encrypted
         // notification followed by one marker per row. The && stops at the first failed write, so
         // nothing after it is attempted.
         boolean written = INSTANCE.writeToFile(context, backupFileName, appDataString, false, true)
               && INSTANCE.writeToFile(context, backupFileName, "===br3^k===", true, false);
         if (written && (flags & 8) == 8) {
            written = INSTANCE.exportNotifications(backupFileName, context);
         }
         return written;
      } catch (JSONException e) {
         e.printStackTrace();
         return false;
      } finally {
         // Runs on success, on failure and on a JSON exception, so a failed export does not block
         // the next one.
         backupRunning = false;
      }

   }

   /**
    * Collects the folders of one account as flat string objects. An error inside the loop returns
    * the folders read so far.
    */
   private final JSONArray getFolders(Context context, String accountId) {
      ContentResolver contentResolver = context.getContentResolver();
      JSONArray result = new JSONArray();
      ContentValues folder = new ContentValues();

      try (Cursor foldersCursor = contentResolver.query(AlertUris.INSTANCE.getFolderTableUri(), folderColumns, "account_id=?", new String[]{accountId}, (String)null)) {
         int folderCount = 0;
         while (foldersCursor != null && foldersCursor.moveToNext()) {
            folder.clear();
            DatabaseUtils.cursorRowToContentValues(foldersCursor, folder);
            result.put(folderCount, INSTANCE.toJson(folder));
            ++folderCount;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Dumps every history row unfiltered, with its "_id" kept; restoreHistory removes the id again.
    */
   private final JSONArray getHistory(Context context) {
      ContentResolver contentResolver = context.getContentResolver();
      JSONArray result = new JSONArray();
      ContentValues notification = new ContentValues();

      try (Cursor historyCursor = contentResolver.query(AlertUris.INSTANCE.getHistoryTableUri(), historyColumns, (String)null, (String[])null, (String)null)) {
         int historyCount = 0;
         while (historyCursor != null && historyCursor.moveToNext()) {
            notification.clear();
            DatabaseUtils.cursorRowToContentValues(historyCursor, notification);
            result.put(historyCount, INSTANCE.toJson(notification));
            ++historyCount;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Exports every profile with a nested "alerts" array. The profile's id is captured before
    * stripRowId so getAlerts can filter on it.
    */
   private final JSONArray getProfiles(Context context) {
      ContentResolver contentResolver = context.getContentResolver();
      JSONArray result = new JSONArray();
      ContentValues profile = new ContentValues();

      try (Cursor profileCursor = contentResolver.query(AlertUris.INSTANCE.getProfileTableUri(), profileColumns, (String)null, (String[])null, (String)null)) {
         int profileCount = 0;
         while (profileCursor != null && profileCursor.moveToNext()) {
            profile.clear();
            DatabaseUtils.cursorRowToContentValues(profileCursor, profile);
            String profileId = profile.getAsString("_id");
            INSTANCE.stripRowId(profile);
            JSONObject profileJson = INSTANCE.toJson(profile);
            profileJson.put("alerts", INSTANCE.getAlerts(context, profileId));
            result.put(profileCount, profileJson);
            ++profileCount;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Dumps every whitelist row as a flat object, in the same way as getHistory.
    */
   private final JSONArray getWhitelist(Context context) {
      ContentResolver contentResolver = context.getContentResolver();
      JSONArray result = new JSONArray();
      ContentValues whitelisted = new ContentValues();

      try (Cursor whitelistCursor = contentResolver.query(AlertUris.INSTANCE.getWhitelistTableUri(), whitelistColumns, (String)null, (String[])null, (String)null)) {
         int whitelistCount = 0;
         while (whitelistCursor != null && whitelistCursor.moveToNext()) {
            whitelisted.clear();
            DatabaseUtils.cursorRowToContentValues(whitelistCursor, whitelisted);
            result.put(whitelistCount, INSTANCE.toJson(whitelisted));
            ++whitelistCount;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Result codes: 0 means restored, 1 means a section was not a valid array, 2 means the backup
    * is older than version 58, 3 means the file could not be read or parsed, and 4 means it is
    * newer. prefs is assigned first, because restoreProfiles depends on it.
    */
   public static final int importBackup(Context context, Uri fileUri) {
      prefs = PrefsProvider.getPreferences(context);
      // By the time this returns, readBackupFile has already inserted every notification record.
      // The early returns below therefore leave those rows in place.
      JSONObject o = INSTANCE.readBackupFile(context, fileUri);
      if (o == null) {
         Logger.error(TAG, "Transfer:loadJson object null");
         return 3;
      } else {
         // Backups written with another database version are refused
         if (o.has("header")) {
            try {
               JSONObject header = o.getJSONObject("header");
               int version = header.getInt("db_version");
               // For example, a header with db_version 57 returns 2 here. In that case
               // readBackupFile stopped after the first record, so no notifications were imported.
               if (version < 58) {
                  return 2;
               }

               if (version > 58) {
                  return 4;
               }
            } catch (JSONException e) {
               // A header without a readable version does not stop the import; restoring goes on
               // as if the version matched.
               e.printStackTrace();
            }
         }

         // Existing profiles, alerts, triggers and schedules are wiped only when the table holds
         // exactly two alerts and the backup carries profiles. Otherwise restored rows are added
         // next to the current ones.
         if (INSTANCE.hasTwoAlerts(context) && o.has("profiles")) {
            INSTANCE.clearAllData(context);
         }

         try {
            // Sections are restored in this fixed order. A malformed section throws, and the
            // sections after it are skipped, but rows already inserted stay.
            if (o.has("accounts")) {
               JSONArray accounts = o.getJSONArray("accounts");
               INSTANCE.restoreAccounts(context, accounts);
            }

            if (o.has("profiles")) {
               JSONArray profiles = o.getJSONArray("profiles");
               INSTANCE.restoreProfiles(context, profiles);
            }

            if (o.has("whitelist")) {
               JSONArray whitelist = o.getJSONArray("whitelist");
               INSTANCE.restoreWhitelist(context, whitelist);
            }

            if (o.has("history")) {
               JSONArray history = o.getJSONArray("history");
               INSTANCE.restoreHistory(context, history);
            }

            return 0;
         } catch (JSONException e) {
            e.printStackTrace();
            return 1;
         }
      }
   }

   /**
    * Deletes all rows of the four profile-related tables. It then resets active_profile_id to -1,
    * so restoreProfiles will make the first restored profile the active one.
    */
   private final void clearAllData(Context context) {
      ContentResolver contentResolver = context.getContentResolver();
      contentResolver.delete(AlertUris.INSTANCE.getProfileTableUri(), null, null);
      contentResolver.delete(AlertUris.INSTANCE.getAlertTableUri(), null, null);
      contentResolver.delete(AlertUris.INSTANCE.getTriggerTableUri(), null, null);
      contentResolver.delete(AlertUris.INSTANCE.getScheduleTableUri(), null, null);
      PrefsProvider.getPreferences(context).edit().putInt("active_profile_id", -1).apply();
   }

   /**
    * Each account is inserted with its exported fields, and its folders are linked to the id the
    * provider assigns. A bad entry is skipped and the loop continues with the next.
    */
   private final void restoreAccounts(Context context, JSONArray accountsJson) {
      ContentResolver contentResolver = context.getContentResolver();
      int accountsCount = accountsJson.length();

      for(int i = 0; i < accountsCount; ++i) {
         try {
            JSONObject accountJson = accountsJson.getJSONObject(i);
            JSONArray foldersJson = accountJson.getJSONArray("folders");
            // The nested array and the old id are removed before conversion, so neither becomes a
            // column value.
            accountJson.remove("folders");
            accountJson.remove("_id");
            ContentValues values = this.toContentValues(accountJson);
            // Restored accounts are always visible, matching the hidden=0 filter used on export.
            values.put("hidden", 0);
            Uri uri = contentResolver.insert(AlertUris.INSTANCE.getAccountTableUri(), values);
            if (uri != null) {
               // The new row id is the last path segment of the insert URI. If the insert fails,
               // this account's folders are not restored.
               String accountId = uri.getLastPathSegment();
               INSTANCE.restoreFolders(context, accountId, foldersJson);
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Copies every key of the object as a string value. A key whose value cannot be read as a
    * string is printed and left out.
    */
   private final ContentValues toContentValues(JSONObject account) {
      ContentValues values = new ContentValues();
      Iterator<String> keys = account.keys();

      while(keys.hasNext()) {
         String key = keys.next();

         try {
            values.put(key, account.getString(key));
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

      return values;
   }

   /**
    * Inserts each folder under the new account id. A failed insert is only logged, and the
    * remaining folders are still tried.
    */
   private final void restoreFolders(Context context, String accountId, JSONArray folders) {
      ContentResolver contentResolver = context.getContentResolver();
      int folderCount = folders.length();

      for(int i = 0; i < folderCount; ++i) {
         try {
            JSONObject folder = folders.getJSONObject(i);
            ContentValues values = this.toContentValues(folder);
            // Overwrites the exported account_id, so the folder points at the account row created
            // just before.
            values.put("account_id", accountId);
            Uri uri = contentResolver.insert(AlertUris.INSTANCE.getFolderTableUri(), values);
            if (uri == null) {
               Log.e(TAG, "insert failed: " + values);
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Inserts profiles, then their alerts, under the id the provider returns. It reads the static
    * prefs, so it must run after importBackup has set them.
    */
   private final void restoreProfiles(Context context, JSONArray profiles) {
      ContentResolver contentResolver = context.getContentResolver();
      int profilesCount = profiles.length();

      for(int i = 0; i < profilesCount; ++i) {
         try {
            JSONObject profile = profiles.getJSONObject(i);
            JSONArray alertsJson = profile.getJSONArray("alerts");
            profile.remove("alerts");
            profile.remove("_id");
            ContentValues values = this.toContentValues(profile);
            Uri uri = contentResolver.insert(AlertUris.INSTANCE.getProfileTableUri(), values);
            if (uri != null) {
               String profileId = uri.getLastPathSegment();
               // The first restored profile becomes the active one if none is set
               if (prefs.getInt("active_profile_id", -1) == -1) {
                  // For example, after clearAllData the preference is -1, and the first profile
                  // inserted (say id 7) becomes active; later profiles leave it unchanged.
                  prefs.edit().putInt("active_profile_id", Integer.parseInt(profileId)).apply();
               }

               INSTANCE.restoreAlerts(context, profileId, alertsJson);
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Rewrites each alert's profile_id to the new parent before insert. It then uses the alert's
    * own new id for its triggers and schedules.
    */
   private final void restoreAlerts(Context context, String profileId, JSONArray alertsJson) {
      ContentResolver contentResolver = context.getContentResolver();
      int alertCount = alertsJson.length();

      for(int i = 0; i < alertCount; ++i) {
         try {
            JSONObject alert = alertsJson.getJSONObject(i);
            // The parent id is set as a string here, while triggers and schedules get an int.
            // toContentValues turns both into strings.
            alert.put("profile_id", profileId);
            alert.remove("_id");
            JSONArray triggers = alert.getJSONArray("triggers");
            JSONArray schedules = alert.getJSONArray("schedules");
            alert.remove("triggers");
            alert.remove("schedules");
            ContentValues values = this.toContentValues(alert);
            Uri uri = contentResolver.insert(AlertUris.INSTANCE.getAlertTableUri(), values);
            int alertId;
            boolean inserted;
            if (uri == null) {
               Log.e(TAG, "insert failed: " + values);
               // alertId is only a placeholder when the insert failed; inserted stays false, so it
               // is never used.
               alertId = 0;
               inserted = false;
            } else {
               String lastPathSegment = uri.getLastPathSegment();
               alertId = Integer.parseInt(lastPathSegment);
               inserted = true;
            }

            if (inserted) {
               INSTANCE.restoreTriggers(context, alertId, triggers);
               INSTANCE.restoreSchedules(context, alertId, schedules);
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Re-links each trigger to the new alert id with the old row id removed. Failed inserts are
    * logged, and the remaining triggers are still inserted.
    */
   private final void restoreTriggers(Context context, int alertId, JSONArray triggers) {
      ContentResolver contentResolver = context.getContentResolver();
      int triggerCount = triggers.length();

      for(int i = 0; i < triggerCount; ++i) {
         try {
            JSONObject trigger = triggers.getJSONObject(i);
            trigger.remove("_id");
            trigger.put("alert_id", alertId);
            ContentValues values = this.toContentValues(trigger);
            Uri uri = contentResolver.insert(AlertUris.INSTANCE.getTriggerTableUri(), values);
            if (uri == null) {
               Log.e(TAG, "insert failed: " + values);
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Same procedure as restoreTriggers, for schedule rows.
    */
   private final void restoreSchedules(Context context, int alertId, JSONArray schedules) {
      ContentResolver contentResolver = context.getContentResolver();
      int scheduleCount = schedules.length();

      for(int i = 0; i < scheduleCount; ++i) {
         try {
            JSONObject sch = schedules.getJSONObject(i);
            sch.remove("_id");
            sch.put("alert_id", alertId);
            ContentValues values = this.toContentValues(sch);
            Uri uri = contentResolver.insert(AlertUris.INSTANCE.getScheduleTableUri(), values);
            if (uri == null) {
               Log.e(TAG, "insert failed: " + values);
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Inserts each whitelist entry without its old id. Failures are logged at debug level only.
    */
   private final void restoreWhitelist(Context context, JSONArray whitelist) {
      ContentResolver contentResolver = context.getContentResolver();
      int whitelistCount = whitelist.length();

      for(int i = 0; i < whitelistCount; ++i) {
         try {
            JSONObject whitelisted = whitelist.getJSONObject(i);
            whitelisted.remove("_id");
            ContentValues values = this.toContentValues(whitelisted);
            Uri uri = contentResolver.insert(AlertUris.INSTANCE.getWhitelistTableUri(), values);
            if (uri == null) {
               Log.d(TAG, "insert failed " + values);
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Reinserts history rows in file order, each under a new id.
    */
   private final void restoreHistory(Context context, JSONArray history) {
      ContentResolver contentResolver = context.getContentResolver();
      int historyCount = history.length();

      for(int i = 0; i < historyCount; ++i) {
         try {
            JSONObject historyItem = history.getJSONObject(i);
            historyItem.remove("_id");
            ContentValues values = this.toContentValues(historyItem);
            Uri uri = contentResolver.insert(AlertUris.INSTANCE.getHistoryTableUri(), values);
            if (uri == null) {
               Log.d(TAG, "insert failed " + values);
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Opens the backup and returns the first record parsed as JSON. Every later record is inserted
    * as a notification while reading. Any exception, including a failed open, decrypt or parse,
    * returns null, which importBackup reports as 3.
    */
   private final JSONObject readBackupFile(Context context, Uri fileUri) {
      boolean shouldDecrypt = true;
      int importCount = 0;

      InputStream in = null;
      try {

         try {
            in = context.getApplicationContext().getContentResolver().openInputStream(fileUri);
         } catch (FileNotFoundException notFound) {
            // Fall back to the path that follows the encoded ':' in the URI
            String uriString = fileUri.toString();
            String[] parts = uriString.split(Pattern.quote("%3A"), -1);
            if (parts.length >= 2) {
               String dataPath = "file://" + parts[1];
               in = context.getApplicationContext().getContentResolver().openInputStream(Uri.parse(dataPath));
            } else {
               in = null;
            }
         }

         // The first record holds the app data, the following ones hold notifications
         String data = INSTANCE.readUntilMarker(in);
         // A first record that already contains "db_version" is taken as plain text, and then no
         // later record is decrypted either. Otherwise every record is decrypted with the same key
         // name used on export.
         if (!data.contains("db_version")) {
            data = Crypto.INSTANCE.decrypt(context, "BACKUP_KEY_PLACEHOLDER", data);
         } else {
            shouldDecrypt = false;
         }

         JSONObject o = new JSONObject(data);
         JSONObject header = o.optJSONObject("header");
         // A version other than 58 stops reading here, so no notifications are imported.
         // importBackup then returns 2 or 4. A header without db_version is treated as 58.
         if (header != null && header.optInt("db_version", 58) != 58) {
            return o;
         }

         // Reads one marker-delimited notification record per pass until the stream is exhausted.
         while(true) {
            String line = INSTANCE.readUntilMarker(in);
            // An empty record means end of stream, since readUntilMarker returns "" when no bytes
            // were left.
            if (TextUtils.isEmpty(line)) {
               Log.d(TAG, "found end");
               in.close();
               return o;
            }

            if (shouldDecrypt) {
               line = Crypto.INSTANCE.decrypt(context, "BACKUP_KEY_PLACEHOLDER", line);
            }

            JSONObject record = new JSONObject(line);
            // A failed insert is only logged and the loop moves on. importCount counts successful
            // inserts only, so progress skips failed records.
            if (INSTANCE.insertRecord(context, record)) {
               ProgressListener listener = progressListener;
               ++importCount;
               if (listener != null) {
                  listener.onProgress(importCount);
               }
            } else {
               Logger.warn(TAG, "Importing training email failed: Trying next one");
            }
         }
      } catch (Exception e) {
         // A bad record anywhere aborts the whole import with null. Notifications inserted before
         // it stay in the table.
         Log.e(TAG, "Error reading backup file", e);
         return null;
      } finally {
         if (in != null) {
            try {
               in.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
   }

   /**
    * Appends one encrypted record and one marker per notification row to the file written by
    * exportBackup. It returns false at the first failed write or on any exception, leaving the
    * file cut off after the last complete record.
    */
   private final boolean exportNotifications(String backupFileName, Context context) {
      ContentResolver contentResolver = context.getContentResolver();
      ContentValues notification = new ContentValues();

      try (Cursor notificationCursor = contentResolver.query(AlertUris.INSTANCE.getNotificationTableUri(), notificationColumns, (String)null, (String[])null, (String)null)) {
         int notificationCount = 0;
         while (notificationCursor != null && notificationCursor.moveToNext()) {
            notification.clear();
            DatabaseUtils.cursorRowToContentValues(notificationCursor, notification);
            JSONObject notificationJson = INSTANCE.toJson(notification);
            String notificationJsonString = notificationJson.toString();
            // Each write opens and closes the file again in append mode.
            if (!INSTANCE.writeToFile(context, backupFileName, notificationJsonString, true, true)
                  || !INSTANCE.writeToFile(context, backupFileName, "===br3^k===", true, false)) {
               return false;
            }
            ProgressListener listener = progressListener;
            ++notificationCount;
            if (listener != null) {
               listener.onProgress(notificationCount);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
      return true;
   }

   /**
    * Inserts one imported record into the notification table under a new id. It returns false when
    * the provider returns no URI.
    */
   private final boolean insertRecord(Context context, JSONObject jsonObject) {
      ContentResolver contentResolver = context.getContentResolver();
      jsonObject.remove("_id");
      ContentValues values = this.toContentValues(jsonObject);
      Uri uri = contentResolver.insert(AlertUris.INSTANCE.getNotificationTableUri(), values);
      if (uri == null) {
         Log.d(TAG, "insert failed " + values);
         return false;
      } else {
         return true;
      }
   }

   /**
    * True only when the alert table currently has exactly two rows. A null cursor counts as false.
    */
   private final boolean hasTwoAlerts(Context context) {
      try (Cursor c = context.getContentResolver().query(AlertUris.INSTANCE.getAlertTableUri(), (String[])null, (String)null, (String[])null, (String)null)) {
         return c != null && c.getCount() == 2;
      }
   }

   /**
    * Runs an export of accounts and profiles (flags 6 = 2|4) on a new thread. It does not include
    * whitelist, history or notifications.
    */
   public final void startAutoBackup(Context context) {
      Runnable runnable = () -> {
         // The timestamp is stored before the export runs. isAutoBackupDue therefore resets even
         // when the export fails or is refused because one is already running.
         PrefsProvider.getPreferences(context).edit().putLong("transfer_last_auto_backup_time", System.currentTimeMillis()).apply();
         exportBackup(context, 6);
      };
      new Thread(runnable).start();
   }

   /**
    * True once two days have passed since the last recorded auto backup. It is also true when none
    * is recorded, since the default 0 is far in the past.
    */
   public final boolean isAutoBackupDue(Context context) {
      SharedPreferences prefs = PrefsProvider.getPreferences(context);
      long lastBackupTime = prefs.getLong("transfer_last_auto_backup_time", 0L);
      // 2 × 24 × 3600 × 1000 = 172800000 milliseconds.
      long twoDaysInMillis = (long)172800000;
      return lastBackupTime + twoDaysInMillis <= System.currentTimeMillis();
   }

   /**
    * Reads the "transfer_auto_backup" preference, which is off unless set.
    */
   public static final boolean isAutoBackupEnabled(Context context) {
      SharedPreferences prefs = PrefsProvider.getPreferences(context);
      return prefs.getBoolean("transfer_auto_backup", false);
   }

   /**
    * Replaces the single shared listener. Passing null stops progress reports for both export and
    * import.
    */
   public static final void setProgressListener(ProgressListener listener) {
      progressListener = listener;
   }

   /**
    * Called with a running count starting at 1, once per notification exported or imported.
    */
   public interface ProgressListener {
      void onProgress(int progress);
   }
}
