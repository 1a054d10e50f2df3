/*
 * Builds a scrolling list of spam-filter settings and reacts to taps on it. addPreferenceRows adds
 * each row to the inherited listAdapter once, in a fixed order; checkbox rows read and write
 * SharedPreferences booleans, and other rows open dialogs, other screens or pickers.
 * onListItemClick dispatches a tap by the id set on the row's view. Three cursor loaders share the
 * activity's LoaderManager and feed the account count, the sound alert row and the vibration
 * pattern row; the vibration loader starts only after the sound cursor has supplied vibrateId.
 * Some toggles and both pickers first check BillingManager feature unlocks and a stored
 * "sherlock_version", and show a product dialog when those checks fail.
 */
package app.alerts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.adapter.FolderBinding;
import app.alerts.provider.AlertUris;
import app.backup.BillingManager;
import app.backup.ActivityIntents.RowViews;
import app.dialog.TextDialog;
import logging.Logger;
import app.settings.PopupSettingsFragment;
import app.settings.SettingsFragment;
import app.util.Toaster;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.ChooseSoundActivity;
import com.pelvofen.mailapplib.activity.ChooseVibrationActivity;
import com.pelvofen.mailapplib.activity.TransferActivity;
import com.pelnozo.emailspamfilter.activity.BlacklistActivity;
import com.pelnozo.emailspamfilter.activity.WhitelistActivity;

import java.util.Arrays;

/**
 * SpamSettingsFragment controls the spam protection settings.
 */
public final class SpamSettingsFragment extends SettingsFragment implements LoaderManager.LoaderCallbacks<Cursor> {
   /**
    * Empty holder object; its private constructor means this field is the only instance.
    */
   public static final Companion Companion = new Companion();
   /**
    * Id of the loader that queries non-hidden accounts; the static block sets it from a class hash
    * code.
    */
   private static final int baseLoaderId;
   /**
    * Log tag holding this class's fully qualified name.
    */
   private static final String TAG8;
   /**
    * Id of the loader for the alert row that backs the sound and vibration settings.
    */
   private static final int soundLoaderId;
   /**
    * Id of the loader for one vibration pattern, selected by vibrateId; it must differ from
    * soundLoaderId because both live in the same LoaderManager.
    */
   private static final int vibrateLoaderId;
   /**
    * Row views stay null until addPreferenceRows creates them; the toggle methods dereference
    * them, so taps are handled only after the rows exist.
    */
   private View autoMoveView;
   private View blockSpamPhrasesView;
   private View sensitivityView;
   private View cjkView;
   private View cyrillicView;
   private View arabicView;
   private View attachmentsView;
   private View confidenceView;
   private View emailAccountsView;
   private View openToHistoryView;
   private View markReadView;
   private View notificationsView;
   private View soundView;
   private View vibrateView;
   /**
    * The vibration pattern id read from the sound alert row; onCreateLoader uses it as the
    * selection argument, so it must be set before the vibration loader is created or restarted.
    */
   private int vibrateId;
   /**
    * The latest alert cursor from the sound loader; it stays null until the first delivery, and
    * both picker methods return early while it is null.
    */
   private Cursor soundCursor;
   /**
    * The latest vibration-pattern cursor; its nullness decides whether updateAccountCount calls
    * initLoader or restartLoader.
    */
   private Cursor vibrateCursor;
   /**
    * One listener instance per dialog kind, reused each time that dialog is shown.
    */
   private final ConfidenceDialogListener confidenceListener = new ConfidenceDialogListener();
   private final SensitivityDialogListener sensitivityListener = new SensitivityDialogListener();

   /**
    * Starts only the account and sound loaders; the vibration loader waits for the sound row,
    * which supplies the pattern id it queries for.
    */
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      LoaderManager loaderManager = requireActivity().getSupportLoaderManager();
      loaderManager.initLoader(baseLoaderId, null, this);
      loaderManager.initLoader(soundLoaderId, null, this);
      super.onActivityCreated(savedInstanceState);
   }

   /**
    * Adds a plain row whose id onListItemClick matches in order to open the transfer screen.
    */
   private final void addTransferRow() {
      int hintId = R.string.hint_transfer_settings_and_data;
      FragmentActivity ctx = this.requireActivity();
      View row = RowViews.Companion.plainRow(ctx, R.string.transfer_settings_and_data, hintId);
      row.setId(R.id.transfer_settings_and_data);
      FolderBinding adapter = this.listAdapter;
      adapter.addView(row, true);
   }

   /**
    * Adds a text row with an empty preview; a tap opens the blacklist screen through
    * onListItemClick.
    */
   private final void addBlacklistRow() {
      int hintId = com.pelnozo.emailspamfilter.R.string.hint_blacklist;
      FragmentActivity ctx = this.requireActivity();
      View row = RowViews.Companion.textRow(ctx, com.pelnozo.emailspamfilter.R.string.blacklist, "", hintId);
      row.setId(com.pelnozo.emailspamfilter.R.id.blacklist);
      FolderBinding adapter = this.listAdapter;
      adapter.addView(row, true);
   }

   /**
    * Keeps the view in soundView so updateAccountCount can write the alert's displayName into its
    * preview; while the field is null that step is skipped.
    */
   private final void addSoundRow() {
      int hintId = R.string.hint_sound;
      FragmentActivity ctx = this.requireActivity();
      this.soundView = RowViews.Companion.textRow(ctx, R.string.sound, "", hintId);
      this.soundView.setId(R.id.sound);
      FolderBinding adapter = this.listAdapter;
      adapter.addView(this.soundView, true);
   }

   /**
    * Keeps the view in vibrateView; updateAccountCount starts the vibration loader only while this
    * field is non-null.
    */
   private final void addVibrationRow() {
      int hintId = R.string.hint_vibration;
      FragmentActivity ctx = this.requireActivity();
      this.vibrateView = RowViews.Companion.textRow(ctx, R.string.vibration, "", hintId);
      this.vibrateView.setId(R.id.vibrate);
      FolderBinding adapter = this.listAdapter;
      adapter.addView(this.vibrateView, true);
   }

   private final void addWhitelistRow() {
      int hintId = com.pelnozo.emailspamfilter.R.string.hint_whitelist;
      FragmentActivity ctx = this.requireActivity();
      View row = RowViews.Companion.textRow(ctx, com.pelnozo.emailspamfilter.R.string.whitelist, "", hintId);
      row.setId(com.pelnozo.emailspamfilter.R.id.whitelist);
      FolderBinding adapter = this.listAdapter;
      adapter.addView(row, true);
   }

   /**
    * Counts how many of the three script-blocking flags are on, from 0 to 3; for example, Han and
    * Arabic on with Cyrillic off gives 2. The toggles use it to decide whether turning on another
    * script needs the purchase.
    */
   private final int countSpamBlockLanguages() {
      int langCount = 0;
      SharedPreferences prefs = getSharedPrefs();
      if (prefs.getBoolean("spam_block_han", false)) {
         ++langCount;
      }

      prefs = getSharedPrefs();
      if (prefs.getBoolean("spam_block_cyrillic", false)) {
         ++langCount;
      }

      prefs = getSharedPrefs();
      return prefs.getBoolean("spam_block_arabic", false) ? langCount + 1 : langCount;
   }

   /**
    * Returns 1 when the stored "sherlock_version" is at least 217 and 10 otherwise; a missing key
    * reads as 0 and so gives 10. addPreferenceRows uses 10 to choose footer_blacklist_10 and any
    * other value to choose footer_blacklist_3.
    */
   private final int getBlacklistFooterMode() {
      int mode = 1;
      SharedPreferences prefs = getSharedPrefs();
      int prevVersion = prefs.getInt("sherlock_version", 0);
      if (prevVersion >= 217) {
         mode = 1;
      } else {
         mode = 10;
      }

      return mode;
   }

   /**
    * Flips the Arabic-script block, unless the purchase gate applies.
    */
   private final void toggleArabic() {
      SharedPreferences prefs = getSharedPrefs();
      int prevVersion = prefs.getInt("sherlock_version", 0);
      int langCount = this.countSpamBlockLanguages();
      View row = this.arabicView;
      CompoundButton chk = (CompoundButton)row.findViewById(R.id.chk);
      // The new state comes from the checkbox, not from the preference; the two stay in step
      // because the else branch always writes both together.
      boolean checked = !chk.isChecked();
      Context context = this.requireActivity().getApplicationContext();
      BillingManager billingManager = new BillingManager(context);
      // Blocking a further script needs the purchase once another script is already blocked
      if (checked && prevVersion >= 217 && langCount >= 1 && !billingManager.isFeatureUnlocked(12)) {
         // When gated, neither the checkbox nor the preference changes. Example: version 220,
         // Cyrillic already on (count 1), feature 12 locked, so the product dialog appears
         // instead. Turning a script off is never gated, because checked is then false.
         FragmentActivity activity = this.requireActivity();
         String sku = BillingManager.SKU_SOUND;
         billingManager.showProductDialog(activity, sku);
      } else {
         chk.setChecked(checked);
         SharedPreferences editPrefs = getSharedPrefs();
         editPrefs.edit().putBoolean("spam_block_arabic", checked).apply();
      }

   }

   /**
    * Flips the attachment-blocking flag and stores it under "spam_block_attachments" with no
    * purchase check.
    */
   private final void toggleAttachments() {
      boolean checked = true;
      View row = this.attachmentsView;
      CompoundButton chk = (CompoundButton)row.findViewById(R.id.chk);
      if (chk.isChecked()) {
         checked = false;
      }

      chk.setChecked(checked);
      SharedPreferences prefs = getSharedPrefs();
      prefs.edit().putBoolean("spam_block_attachments", checked).apply();
   }

   /**
    * Flips automatic moving of spam; addAutoMoveRow shows it as on when the key is unset.
    */
   private final void toggleAutoMove() {
      View row = this.autoMoveView;
      CompoundButton chk = (CompoundButton)row.findViewById(R.id.chk);
      boolean checked = !chk.isChecked();
      chk.setChecked(checked);
      SharedPreferences prefs = getSharedPrefs();
      prefs.edit().putBoolean("auto_move_spam", checked).apply();
   }

   /**
    * Opens the blacklist screen through the Toaster helper.
    */
   private final void openBlacklist() {
      FragmentActivity activity = this.requireActivity();
      Toaster.startActivity(activity, BlacklistActivity.class);
   }

   /**
    * Flips spam-phrase blocking, which is stored under the key "spam_spam_phrases".
    */
   private final void toggleBlockSpamPhrases() {
      boolean checked = true;
      View row = this.blockSpamPhrasesView;
      CompoundButton chk = (CompoundButton)row.findViewById(R.id.chk);
      if (chk.isChecked()) {
         checked = false;
      }

      chk.setChecked(checked);
      SharedPreferences prefs = getSharedPrefs();
      prefs.edit().putBoolean("spam_spam_phrases", checked).apply();
   }

   /**
    * Flips the Han-script block, stored as "spam_block_han", behind the same version, count and
    * feature-12 gate as the other script toggles.
    */
   private final void toggleCjk() {
      SharedPreferences prefs = getSharedPrefs();
      int prevVersion = prefs.getInt("sherlock_version", 0);
      int langCount = this.countSpamBlockLanguages();
      View row = this.cjkView;
      CompoundButton chk = (CompoundButton)row.findViewById(R.id.chk);
      boolean checked = !chk.isChecked();
      Context context = this.requireActivity().getApplicationContext();
      BillingManager billingManager = new BillingManager(context);
      // Blocking a further script needs the purchase once another script is already blocked
      if (checked && prevVersion >= 217 && langCount >= 1 && !billingManager.isFeatureUnlocked(12)) {
         FragmentActivity activity = this.requireActivity();
         String sku = BillingManager.SKU_SOUND;
         billingManager.showProductDialog(activity, sku);
      } else {
         chk.setChecked(checked);
         SharedPreferences editPrefs = getSharedPrefs();
         editPrefs.edit().putBoolean("spam_block_han", checked).apply();
      }

   }

   /**
    * Opens the confidence input, filled with the stored value or "-1" when the key is unset; the
    * listener accepts only 1 to 100.
    */
   private final void showConfidenceDialog() {
      SharedPreferences prefs = getSharedPrefs();
      String nString = Integer.toString(prefs.getInt("spam_confidence", -1));
      String sTitle = this.getString(R.string.title_confidence);
      this.showInputDialog("tag_confidence", sTitle, nString, "1 to 100", 2, false, this.confidenceListener);
   }

   /**
    * Flips the Cyrillic-script block behind the same gate as the Han and Arabic toggles.
    */
   private final void toggleCyrillic() {
      SharedPreferences prefs = getSharedPrefs();
      int prevVersion = prefs.getInt("sherlock_version", 0);
      int langCount = this.countSpamBlockLanguages();
      View row = this.cyrillicView;
      CompoundButton chk = (CompoundButton)row.findViewById(R.id.chk);
      boolean checked = !chk.isChecked();
      Context context = this.requireActivity().getApplicationContext();
      BillingManager billingManager = new BillingManager(context);
      // Blocking a further script needs the purchase once another script is already blocked
      if (checked && prevVersion >= 217 && langCount >= 1 && !billingManager.isFeatureUnlocked(12)) {
         FragmentActivity activity = this.requireActivity();
         String sku = BillingManager.SKU_SOUND;
         billingManager.showProductDialog(activity, sku);
      } else {
         chk.setChecked(checked);
         SharedPreferences editPrefs = getSharedPrefs();
         editPrefs.edit().putBoolean("spam_block_cyrillic", checked).apply();
      }

   }

   /**
    * Flips marking moved messages as read; the row shows it as on when "move_mark_read" is unset.
    */
   private final void toggleMarkRead() {
      View row = this.markReadView;
      CompoundButton chk = (CompoundButton)row.findViewById(R.id.chk);
      boolean checked = !chk.isChecked();
      chk.setChecked(checked);
      SharedPreferences prefs = getSharedPrefs();
      prefs.edit().putBoolean("move_mark_read", checked).apply();
   }

   /**
    * Flips system tray notifications; addNotificationRows shows them as on when the key is unset.
    */
   private final void toggleNotifications() {
      CompoundButton chk = (CompoundButton)this.notificationsView.findViewById(R.id.chk);
      boolean checked = !chk.isChecked();
      chk.setChecked(checked);
      SharedPreferences prefs = getSharedPrefs();
      prefs.edit().putBoolean("show_system_tray_notifications", checked).apply();
   }

   /**
    * Flips whether the app opens to history; the stored default is off.
    */
   private final void toggleOpenToHistory() {
      CompoundButton chk = (CompoundButton)this.openToHistoryView.findViewById(R.id.chk);
      boolean checked = !chk.isChecked();
      chk.setChecked(checked);
      SharedPreferences prefs = getSharedPrefs();
      prefs.edit().putBoolean("open_to_history", checked).apply();
   }

   private final void openSoundPicker() {
      // Before the alert loader delivers, the tap does nothing. An empty cursor creates the
      // default alert and returns without opening the picker.
      if (this.soundCursor == null) {
         return;
      }
      if (this.soundCursor.getCount() == 0) {
         FragmentActivity activity = this.requireActivity();
         AlertUris.AlertRules.createDefaultAlert(activity, 1, 0);
         return;
      }

      // The picker opens only when the stored version is at least 217 and feature 11 is unlocked;
      // otherwise the product dialog for SKU_SOUND is shown.
      SharedPreferences prefs = getSharedPrefs();
      int prevVersion = prefs.getInt("sherlock_version", 0);
      Context context = this.requireActivity().getApplicationContext();
      BillingManager billingManager = new BillingManager(context);
      if (prevVersion >= 217 && billingManager.isFeatureUnlocked(11)) {
         Cursor cursor = this.soundCursor;
         // The loader's cursor may sit anywhere, so it is moved to the first row, which is the
         // alert the extras describe.
         cursor.moveToFirst();
         Intent intent = new Intent();
         Context appContext = this.requireActivity().getApplicationContext();
         intent.setComponent(new ComponentName(appContext, ChooseSoundActivity.class));
         Bundle extras = new Bundle();
         cursor = this.soundCursor;
         // Each column of the first alert row is copied into an extra for the picker;
         // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent, and that
         // happens before the launch.
         String id = cursor.getString(this.soundCursor.getColumnIndexOrThrow("_id"));
         cursor = this.soundCursor;
         String name = cursor.getString(this.soundCursor.getColumnIndexOrThrow("displayName"));
         cursor = this.soundCursor;
         int type = cursor.getInt(this.soundCursor.getColumnIndexOrThrow("soundType"));
         cursor = this.soundCursor;
         String ttsAfter = cursor.getString(this.soundCursor.getColumnIndexOrThrow("ttsAfter"));
         cursor = this.soundCursor;
         String ttsPreSender = cursor.getString(this.soundCursor.getColumnIndexOrThrow("ttsPreSender"));
         cursor = this.soundCursor;
         String ttsPreSubject = cursor.getString(this.soundCursor.getColumnIndexOrThrow("ttsPreSubjecct"));
         cursor = this.soundCursor;
         int ttsReadSubject = cursor.getInt(this.soundCursor.getColumnIndexOrThrow("ttsReadSubject"));
         cursor = this.soundCursor;
         String vibrateId = cursor.getString(this.soundCursor.getColumnIndexOrThrow("vibrateId"));
         cursor = this.soundCursor;
         int vibrateOnSound = cursor.getInt(this.soundCursor.getColumnIndexOrThrow("vibrateOnSound"));
         extras.putString("id", id);
         extras.putInt("alert_type", 0);
         extras.putString("name", name);
         extras.putInt("type", type);
         extras.putString("tts_after", ttsAfter);
         extras.putString("tts_pre_sender", ttsPreSender);
         extras.putString("tts_pre_subject", ttsPreSubject);
         extras.putInt("tts_read_subject", ttsReadSubject);
         extras.putString("tts_before", cursor.getString(cursor.getColumnIndexOrThrow("ttsBefore")));
         extras.putInt("tts_read_sender", cursor.getInt(cursor.getColumnIndexOrThrow("ttsReadSender")));
         extras.putInt("tts_read_body", cursor.getInt(cursor.getColumnIndexOrThrow("ttsReadBody")));
         extras.putString("tts_pre_body", cursor.getString(cursor.getColumnIndexOrThrow("ttsPreBody")));
         extras.putInt("tts_body_n", cursor.getInt(cursor.getColumnIndexOrThrow("ttsBodyN")));
         extras.putString("vibrate_id", vibrateId);
         extras.putInt("vibrate_on_sound", vibrateOnSound);
         intent.putExtras(extras);

         // Only the launch is inside the try; a failure shows the generic problem toast and logs
         // the exception.
         try {
            this.startActivityForResult(intent, -1);
         } catch (Exception e) {
            Toast.makeText(this.getContext(), this.getString(R.string.generic_problem), 0).show();
            Log.e(TAG8, e.toString());
         }
      } else {
         FragmentActivity activity = this.requireActivity();
         String sku = BillingManager.SKU_SOUND;
         billingManager.showProductDialog(activity, sku);
      }

   }

   /**
    * Opens the sensitivity input, filled with the stored value or 1 when unset; the listener
    * accepts only 1 to 1000.
    */
   private final void showSensitivityDialog() {
      SharedPreferences prefs = getSharedPrefs();
      String nString = Integer.toString(prefs.getInt("spam_spam_sensitivity", 1));
      String sTitle = this.getString(com.pelnozo.emailspamfilter.R.string.title_sensitivity);
      this.showInputDialog("tag_sensitivity", sTitle, nString, "1 to 1000", 2, false, this.sensitivityListener);
   }

   private final void onTrainClicked() {
   }

   private final void openTransfer() {
      FragmentActivity activity = this.requireActivity();
      Toaster.startActivity(activity, TransferActivity.class);
   }

   /**
    * Uses the same null and empty guards as openSoundPicker, but is gated only by feature 3, with
    * no version check. It passes the alert id, the pattern id and the vibrate-on-sound flag to the
    * vibration picker.
    */
   private final void openVibrationPicker() {
      if (this.soundCursor == null) {
         return;
      }
      if (this.soundCursor.getCount() == 0) {
         FragmentActivity activity = this.requireActivity();
         AlertUris.AlertRules.createDefaultAlert(activity, 1, 0);
         return;
      }

      Context context = this.requireActivity().getApplicationContext();
      BillingManager billingManager = new BillingManager(context);
      if (billingManager.isFeatureUnlocked(3)) {
         Cursor cursor = this.soundCursor;
         cursor.moveToFirst();
         Intent intent = new Intent();
         Context appContext = this.requireActivity().getApplicationContext();
         intent.setComponent(new ComponentName(appContext, ChooseVibrationActivity.class));
         Bundle extras = new Bundle();
         cursor = this.soundCursor;
         String id = cursor.getString(this.soundCursor.getColumnIndexOrThrow("_id"));
         extras.putString("id", id);
         cursor = this.soundCursor;
         String vibrateId = cursor.getString(this.soundCursor.getColumnIndexOrThrow("vibrateId"));
         extras.putString("vibrate_id", vibrateId);
         cursor = this.soundCursor;
         int vibrateOnSound = cursor.getInt(this.soundCursor.getColumnIndexOrThrow("vibrateOnSound"));
         extras.putInt("vibrate_on_sound", vibrateOnSound);
         extras.putInt("alert_type", 0);
         intent.putExtras(extras);
         this.startActivityForResult(intent, -1);
      } else {
         FragmentActivity activity = this.requireActivity();
         String sku = BillingManager.SKU_VIBRATE;
         billingManager.showProductDialog(activity, sku);
      }

   }

   private final void openWhitelist() {
      FragmentActivity activity = this.requireActivity();
      Toaster.startActivity(activity, WhitelistActivity.class);
   }

   /**
    * Dismisses any open dialog first, so that the inherited dialogFragment refers to just the new
    * one; the listeners set that field back to null when the dialog ends. The arguments bundle
    * carries the title, prefilled text, hint and input type, and adds check_string_id only when
    * checked is true.
    */
   private final void showInputDialog(String tag, String title, String text, String hint, int inputType, boolean checked, TextDialog.TextListener listener) {
      this.dismissDialogs();
      FragmentTransaction ft = this.requireActivity().getSupportFragmentManager().beginTransaction();
      this.dialogFragment = TextDialog.FACTORY.newInstance(listener);
      Bundle args = new Bundle();
      args.putString("title", title);
      args.putString("text", text);
      args.putString("hint", hint);
      args.putInt("type", inputType);
      if (checked) {
         args.putInt("check_string_id", R.string.show_entire_message);
      }

      DialogFragment dialog = this.dialogFragment;
      dialog.setArguments(args);

      // If show throws, the exception is only logged, and dialogFragment still refers to the
      // dialog that was not shown.
      try {
         dialog = this.dialogFragment;
         dialog.show(ft, tag);
      } catch (Exception e) {
         Log.e(TAG8, e.toString());
      }

   }

   /**
    * Creates the Arabic check row, keeps it for toggleArabic, and sets its initial state from
    * "spam_block_arabic", which defaults to off.
    */
   protected final void addArabicRow() {
      int hintId = com.pelnozo.emailspamfilter.R.string.hint_arabic;
      FragmentActivity ctx = this.requireActivity();
      this.arabicView = RowViews.Companion.checkRow(ctx, com.pelnozo.emailspamfilter.R.string.arabic, hintId);
      this.arabicView.setId(com.pelnozo.emailspamfilter.R.id.arabic);
      FolderBinding adapter = this.listAdapter;
      adapter.addView(this.arabicView, true);
      CompoundButton chk = (CompoundButton)this.arabicView.findViewById(R.id.chk);
      SharedPreferences prefs = getSharedPrefs();
      chk.setChecked(prefs.getBoolean("spam_block_arabic", false));
   }

   /**
    * Attachment check row, initially off when its key is unset.
    */
   protected final void addAttachmentsRow() {
      int hintId = com.pelnozo.emailspamfilter.R.string.hint_attachments;
      FragmentActivity ctx = this.requireActivity();
      this.attachmentsView = RowViews.Companion.checkRow(ctx, com.pelnozo.emailspamfilter.R.string.attachments, hintId);
      this.attachmentsView.setId(com.pelnozo.emailspamfilter.R.id.attachments);
      FolderBinding adapter = this.listAdapter;
      adapter.addView(this.attachmentsView, true);
      CompoundButton chk = (CompoundButton)this.attachmentsView.findViewById(R.id.chk);
      SharedPreferences prefs = getSharedPrefs();
      chk.setChecked(prefs.getBoolean("spam_block_attachments", false));
   }

   /**
    * Auto-move check row; unlike most check rows here, it defaults to on.
    */
   protected final void addAutoMoveRow() {
      int hintId = com.pelnozo.emailspamfilter.R.string.hint_auto_defend_enabled;
      FragmentActivity ctx = this.requireActivity();
      this.autoMoveView = RowViews.Companion.checkRow(ctx, com.pelnozo.emailspamfilter.R.string.auto_defend_enabled, hintId);
      this.autoMoveView.setId(com.pelnozo.emailspamfilter.R.id.auto_move);
      FolderBinding adapter = this.listAdapter;
      adapter.addView(this.autoMoveView, true);
      CompoundButton chk = (CompoundButton)this.autoMoveView.findViewById(R.id.chk);
      SharedPreferences prefs = getSharedPrefs();
      chk.setChecked(prefs.getBoolean("auto_move_spam", true));
   }

   /**
    * Spam-phrase check row; its key "spam_spam_phrases" must match the one that
    * toggleBlockSpamPhrases writes.
    */
   protected final void addBlockSpamPhrasesRow() {
      int hintId = com.pelnozo.emailspamfilter.R.string.hint_block_spam_phrases;
      FragmentActivity ctx = this.requireActivity();
      this.blockSpamPhrasesView = RowViews.Companion.checkRow(ctx, com.pelnozo.emailspamfilter.R.string.block_spam_phrases, hintId);
      this.blockSpamPhrasesView.setId(com.pelnozo.emailspamfilter.R.id.block_spam_phrases);
      FolderBinding adapter = this.listAdapter;
      adapter.addView(this.blockSpamPhrasesView, true);
      CompoundButton chk = (CompoundButton)this.blockSpamPhrasesView.findViewById(R.id.chk);
      SharedPreferences prefs = getSharedPrefs();
      chk.setChecked(prefs.getBoolean("spam_spam_phrases", false));
   }

   /**
    * Han-script check row, read from "spam_block_han", the key that toggleCjk and
    * countSpamBlockLanguages also use.
    */
   protected final void addCjkRow() {
      int hintId = com.pelnozo.emailspamfilter.R.string.hint_cjk;
      FragmentActivity ctx = this.requireActivity();
      this.cjkView = RowViews.Companion.checkRow(ctx, com.pelnozo.emailspamfilter.R.string.cjk, hintId);
      this.cjkView.setId(com.pelnozo.emailspamfilter.R.id.cjk);
      FolderBinding adapter = this.listAdapter;
      adapter.addView(this.cjkView, true);
      CompoundButton chk = (CompoundButton)this.cjkView.findViewById(R.id.chk);
      SharedPreferences prefs = getSharedPrefs();
      chk.setChecked(prefs.getBoolean("spam_block_han", false));
   }

   /**
    * Text row whose preview is the percent string resource formatted with the stored confidence,
    * or with 90 when the key is unset; Arrays.copyOf passes the same single value as the format
    * argument.
    */
   protected final void addConfidenceRow() {
      int hintId = com.pelnozo.emailspamfilter.R.string.hint_confidence;
      FragmentActivity ctx = this.requireActivity();
      this.confidenceView = RowViews.Companion.textRow(ctx, com.pelnozo.emailspamfilter.R.string.confidence, "", hintId);
      this.confidenceView.setId(com.pelnozo.emailspamfilter.R.id.confidence);
      TextView preview = (TextView)this.confidenceView.findViewById(R.id.txt_preview);
      String pString = this.getString(com.pelnozo.emailspamfilter.R.string.percent);
      SharedPreferences prefs = getSharedPrefs();
      Object[] formatArgs = new Object[]{prefs.getInt("spam_confidence", 90)};
      String percent = String.format(pString, Arrays.copyOf(formatArgs, 1));
      preview.setText(percent);
      FolderBinding adapter = this.listAdapter;
      adapter.addView(this.confidenceView, true);
   }

   /**
    * Dispatches on the id that each add method set on its row view. Ids not matched here, such as
    * R.id.email_accounts from addEmailAccountsRowSection, fall through to the superclass handler.
    */
   @Override
   public void onListItemClick(ListView l, View view, int position, long id) {
      long itemId = view.getId();
      if (itemId == com.pelnozo.emailspamfilter.R.id.open_to_history) {
         this.toggleOpenToHistory();
      } else if (itemId == com.pelnozo.emailspamfilter.R.id.auto_move) {
         this.toggleAutoMove();
      } else if (itemId == com.pelnozo.emailspamfilter.R.id.block_spam_phrases) {
         this.toggleBlockSpamPhrases();
      } else if (itemId == com.pelnozo.emailspamfilter.R.id.spam_phrase_sensitivity) {
         this.showSensitivityDialog();
      } else if (itemId == com.pelnozo.emailspamfilter.R.id.cjk) {
         this.toggleCjk();
      } else if (itemId == com.pelnozo.emailspamfilter.R.id.cyrillic) {
         this.toggleCyrillic();
      } else if (itemId == com.pelnozo.emailspamfilter.R.id.arabic) {
         this.toggleArabic();
      } else if (itemId == com.pelnozo.emailspamfilter.R.id.attachments) {
         this.toggleAttachments();
      } else if (itemId == com.pelnozo.emailspamfilter.R.id.mark_read) {
         this.toggleMarkRead();
      } else if (itemId == com.pelnozo.emailspamfilter.R.id.auto_move) {
         this.toggleAutoMove();
      } else if (itemId == com.pelnozo.emailspamfilter.R.id.whitelist) {
         this.openWhitelist();
      } else if (itemId == com.pelnozo.emailspamfilter.R.id.confidence) {
         this.showConfidenceDialog();
      } else if (itemId == com.pelnozo.emailspamfilter.R.id.train) {
         this.onTrainClicked();
      } else if (itemId == com.pelnozo.emailspamfilter.R.id.blacklist) {
         this.openBlacklist();
      } else if (itemId == com.pelnozo.emailspamfilter.R.id.notifications) {
         this.toggleNotifications();
      } else if (itemId == R.id.sound) {
         this.openSoundPicker();
      } else if (itemId == R.id.vibrate) {
         this.openVibrationPicker();
      } else if (itemId == R.id.transfer_settings_and_data) {
         this.openTransfer();
      } else {
         super.onListItemClick(l, view, position, id);
      }

   }

   /**
    * Cyrillic check row, initially off, sharing its key with toggleCyrillic and
    * countSpamBlockLanguages.
    */
   protected final void addCyrillicRow() {
      int hintId = com.pelnozo.emailspamfilter.R.string.hint_cyrillic;
      FragmentActivity ctx = this.requireActivity();
      this.cyrillicView = RowViews.Companion.checkRow(ctx, com.pelnozo.emailspamfilter.R.string.cyrillic, hintId);
      this.cyrillicView.setId(com.pelnozo.emailspamfilter.R.id.cyrillic);
      FolderBinding adapter = this.listAdapter;
      adapter.addView(this.cyrillicView, true);
      CompoundButton chk = (CompoundButton)this.cyrillicView.findViewById(R.id.chk);
      SharedPreferences prefs = getSharedPrefs();
      chk.setChecked(prefs.getBoolean("spam_block_cyrillic", false));
   }

   /**
    * Mark-read check row; it defaults to on when "move_mark_read" is unset.
    */
   protected final void addMarkReadRow() {
      int hintId = com.pelnozo.emailspamfilter.R.string.hint_mark_read;
      FragmentActivity ctx = this.requireActivity();
      this.markReadView = RowViews.Companion.checkRow(ctx, com.pelnozo.emailspamfilter.R.string.mark_read, hintId);
      this.markReadView.setId(com.pelnozo.emailspamfilter.R.id.mark_read);
      FolderBinding adapter = this.listAdapter;
      adapter.addView(this.markReadView, true);
      CompoundButton chk = (CompoundButton)this.markReadView.findViewById(R.id.chk);
      SharedPreferences prefs = getSharedPrefs();
      chk.setChecked(prefs.getBoolean("move_mark_read", true));
   }

   /**
    * Text row that previews the stored sensitivity as a plain number, or 1 when the key is unset.
    */
   protected final void addSensitivityRow() {
      int hintId = com.pelnozo.emailspamfilter.R.string.hint_spam_phrase_sensitivity;
      FragmentActivity ctx = this.requireActivity();
      this.sensitivityView = RowViews.Companion.textRow(ctx, com.pelnozo.emailspamfilter.R.string.spam_phrase_sensitivity, "", hintId);
      this.sensitivityView.setId(com.pelnozo.emailspamfilter.R.id.spam_phrase_sensitivity);
      TextView preview = (TextView)this.sensitivityView.findViewById(R.id.txt_preview);
      SharedPreferences prefs = getSharedPrefs();
      preview.setText("" + prefs.getInt("spam_spam_sensitivity", 1));
      FolderBinding adapter = this.listAdapter;
      adapter.addView(this.sensitivityView, true);
   }

   /**
    * Handles the results of all three loaders by loader id. A result that arrives once the
    * fragment has no context is ignored.
    */
   public void updateAccountCount(Loader<Cursor> loader, Cursor result) {
      if (this.getContext() == null) {
         return;
      }

      int id = loader.getId();
      // The account query returns one row per non-hidden account, so the row count is the number
      // shown.
      if (id == baseLoaderId) {
         if (this.emailAccountsView != null) {
            TextView preview = (TextView)this.emailAccountsView.findViewById(R.id.txt_preview);
            if (preview != null) {
               // The preview shows the number of rows in the result, formatted by
               // getAccountsCountText.
               preview.setText(this.getAccountsCountText(result.getCount()));
            }
         }
      } else if (id == soundLoaderId) {
         // The cursor is kept even when it is null or empty. In that case a default alert is
         // created and forceLoad re-runs the query, so a later delivery should carry a row;
         // nothing else in this branch runs on that pass.
         this.soundCursor = result;
         if (result == null || result.getCount() == 0) {
            Logger.debug(TAG8, "Creating default sound in settings");
            FragmentActivity activity = this.requireActivity();
            AlertUris.AlertRules.createDefaultAlert(activity, 1, 0);
            loader.forceLoad();
            return;
         }

         if (result != null && result.getCount() > 0) {
            this.soundCursor.moveToFirst();
            if (this.soundView != null) {
               TextView view = (TextView)this.soundView.findViewById(R.id.txt_preview);
               Cursor soundCursor = this.soundCursor;
               String soundName = soundCursor.getString(this.soundCursor.getColumnIndexOrThrow("displayName"));
               view.setText(soundName);
            }

            // vibrateId is set before the loader call, because onCreateLoader reads it to build
            // the selection argument.
            if (this.vibrateView != null) {
               Cursor soundCursor = this.soundCursor;
               this.vibrateId = soundCursor.getInt(this.soundCursor.getColumnIndexOrThrow("vibrateId"));
               LoaderManager loaderManager = this.requireActivity().getSupportLoaderManager();
               // Load the vibration pattern named by the sound alert
               if (this.vibrateCursor == null) {
                  loaderManager.initLoader(vibrateLoaderId, null, this);
               } else {
                  // restartLoader is needed once a pattern cursor exists, since initLoader with an
                  // existing id reuses the old loader and would keep the old vibrateId query.
                  loaderManager.restartLoader(vibrateLoaderId, null, this);
               }
            }

            return;
         }
      } else if (id == vibrateLoaderId) {
         // Shows the pattern name only when the sound row's vibrateOnSound is 1, and otherwise the
         // none string; an empty result leaves the preview unchanged. The sound cursor is still on
         // its first row from the earlier moveToFirst.
         this.vibrateCursor = result;
         if (result != null && result.getCount() > 0) {
            this.vibrateCursor.moveToFirst();
            TextView preview = (TextView)this.vibrateView.findViewById(R.id.txt_preview);
            Cursor soundCursor = this.soundCursor;
            if (soundCursor.getInt(this.soundCursor.getColumnIndexOrThrow("vibrateOnSound")) == 1) {
               Cursor vibrateCursor = this.vibrateCursor;
               String vibrateName = vibrateCursor.getString(this.vibrateCursor.getColumnIndexOrThrow("name"));
               preview.setText(vibrateName);
            } else {
               preview.setText(R.string.none);
            }
         }

      }
   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader) {
   }

   /**
    * The inherited loaded flag stops a second call from adding every row again. The calls below
    * set the order in which the rows appear.
    */
   @Override
   protected void addPreferenceRows() {
      if (!loaded) {
         loaded = true;
         this.addAlertsEnabledRow();
         this.addEmailAccountsRowSection();
         this.addOpenToHistoryRow();
         this.listAdapter.addHeader(RowViews.Companion.divider(this.requireActivity()));
         this.listAdapter.addHeader(RowViews.Companion.header(this.requireActivity(), com.pelnozo.emailspamfilter.R.string.auto_defense));
         this.addAutoMoveRow();
         this.addConfidenceRow();
         this.listAdapter.addHeader(RowViews.Companion.divider(this.requireActivity()));
         this.listAdapter.addHeader(RowViews.Companion.footer(this.requireActivity(), com.pelnozo.emailspamfilter.R.string.footer_auto));
         this.listAdapter.addHeader(RowViews.Companion.divider(this.requireActivity()));
         this.listAdapter.addHeader(RowViews.Companion.header(this.requireActivity(), com.pelnozo.emailspamfilter.R.string.my_defense));
         this.addWhitelistRow();
         this.addBlacklistRow();
         Context context = this.requireActivity().getApplicationContext();
         BillingManager billingManager = new BillingManager(context);
         // The blacklist footer appears only while feature 6 is locked, and its text is chosen by
         // getBlacklistFooterMode.
         if (!billingManager.isFeatureUnlocked(6)) {
            this.listAdapter.addHeader(RowViews.Companion.divider(this.requireActivity()));
            if (this.getBlacklistFooterMode() == 10) {
               this.listAdapter.addHeader(RowViews.Companion.footer(this.requireActivity(), com.pelnozo.emailspamfilter.R.string.footer_blacklist_10));
            } else {
               this.listAdapter.addHeader(RowViews.Companion.footer(this.requireActivity(), com.pelnozo.emailspamfilter.R.string.footer_blacklist_3));
            }
         }

         this.listAdapter.addHeader(RowViews.Companion.divider(this.requireActivity()));
         this.listAdapter.addHeader(RowViews.Companion.divider(this.requireActivity()));
         this.listAdapter.addHeader(RowViews.Companion.header(this.requireActivity(), R.string.simple_steps));
         this.addBlockSpamPhrasesRow();
         this.addSensitivityRow();
         this.addCjkRow();
         this.addCyrillicRow();
         this.addArabicRow();
         this.addAttachmentsRow();
         this.listAdapter.addHeader(RowViews.Companion.divider(this.requireActivity()));
         this.listAdapter.addHeader(RowViews.Companion.footer(this.requireActivity(), com.pelnozo.emailspamfilter.R.string.footer_simple_steps));
         this.listAdapter.addHeader(RowViews.Companion.divider(this.requireActivity()));
         this.addMarkReadRow();
         this.listAdapter.addHeader(RowViews.Companion.divider(this.requireActivity()));
         this.listAdapter.addHeader(RowViews.Companion.header(this.requireActivity(), R.string.notifications));
         this.addNotificationRows();
         this.addSoundRow();
         this.addVibrationRow();
         this.listAdapter.addHeader(RowViews.Companion.footer(this.requireActivity(), com.pelnozo.emailspamfilter.R.string.no_sound_for_spam));
         this.listAdapter.addHeader(RowViews.Companion.divider(this.requireActivity()));
         this.listAdapter.addHeader(RowViews.Companion.header(this.requireActivity(), R.string.transfer_data_title));
         this.addTransferRow();
         this.listAdapter.addHeader(RowViews.Companion.divider(this.requireActivity()));
         this.listAdapter.addHeader(RowViews.Companion.header(this.requireActivity(), R.string.diagnostics));
         this.addDeviceAlertRows();
         this.addAdvancedSettingsRow();
         this.addViewLogRow();
         this.listAdapter.addHeader(RowViews.Companion.divider(this.requireActivity()));
      }

   }

   /**
    * Keeps the row in emailAccountsView so that the account loader can write the count into its
    * preview.
    */
   @Override
   protected void addEmailAccountsRowSection() {
      int hintId = R.string.hint_email_accounts;
      FragmentActivity ctx = this.requireActivity();
      this.emailAccountsView = RowViews.Companion.textRow(ctx, R.string.email_accounts, "", hintId);
      this.emailAccountsView.setId(R.id.email_accounts);
      FolderBinding adapter = this.listAdapter;
      adapter.addView(this.emailAccountsView, true);
   }

   /**
    * Notification check row, on by default; its id is matched in onListItemClick to
    * toggleNotifications.
    */
   @Override
   protected void addNotificationRows() {
      int hintId = com.pelnozo.emailspamfilter.R.string.hint_notifications;
      FragmentActivity ctx = this.requireActivity();
      this.notificationsView = RowViews.Companion.checkRow(ctx, R.string.notifications, hintId);
      this.notificationsView.setId(com.pelnozo.emailspamfilter.R.id.notifications);
      FolderBinding adapter = this.listAdapter;
      adapter.addView(this.notificationsView, true);
      CompoundButton chk = (CompoundButton)this.notificationsView.findViewById(R.id.chk);
      SharedPreferences prefs = getSharedPrefs();
      chk.setChecked(prefs.getBoolean("show_system_tray_notifications", true));
   }

   /**
    * Open-to-history check row, off by default.
    */
   @Override
   protected void addOpenToHistoryRow() {
      int hintId = com.pelnozo.emailspamfilter.R.string.hint_open_to_history;
      FragmentActivity ctx = this.requireActivity();
      this.openToHistoryView = RowViews.Companion.checkRow(ctx, com.pelnozo.emailspamfilter.R.string.open_to_history, hintId);
      this.openToHistoryView.setId(com.pelnozo.emailspamfilter.R.id.open_to_history);
      FolderBinding adapter = this.listAdapter;
      adapter.addView(this.openToHistoryView, true);
      CompoundButton chk = (CompoundButton)this.openToHistoryView.findViewById(R.id.chk);
      SharedPreferences prefs = getSharedPrefs();
      chk.setChecked(prefs.getBoolean("open_to_history", false));
   }

   /**
    * Accounts are queried with only the _id column, because only the count is used; the alert
    * query keeps every column, which the pickers read; the vibration query selects the single
    * pattern whose _id equals vibrateId. Any other id falls back to the account query.
    */
   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      CursorLoader loader;
      if (id == baseLoaderId) {
         loader = new CursorLoader(this.requireActivity(), AlertUris.INSTANCE.getAccountTableUri(), new String[]{"_id"}, "hidden=0", null, null);
      } else if (id == soundLoaderId) {
         loader = new CursorLoader(this.requireActivity(), AlertUris.INSTANCE.getAlertTableUri(), null, "type=1 AND messageType=0", null, null);
      } else if (id == vibrateLoaderId) {
         loader = new CursorLoader(this.requireActivity(), AlertUris.INSTANCE.getVibrateTableUri(), null, "_id=?", new String[]{Integer.toString(this.vibrateId)}, null);
      } else {
         loader = new CursorLoader(this.requireActivity(), AlertUris.INSTANCE.getAccountTableUri(), new String[]{"_id"}, "hidden=0", null, null);
      }

      return loader;
   }

   /**
    * All results go through updateAccountCount, which branches on the loader id.
    */
   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
      this.updateAccountCount(loader, result);
   }

   // Loader ids are derived from class hash codes
   static {
      Class<SpamSettingsFragment> fragmentClass = SpamSettingsFragment.class;
      // The sound and vibration ids are the same class hash code plus 1 and plus 2, so they differ
      // from each other.
      baseLoaderId = SettingsFragment.class.hashCode();
      TAG8 = fragmentClass.getName();
      soundLoaderId = PopupSettingsFragment.class.hashCode() + 1;
      vibrateLoaderId = PopupSettingsFragment.class.hashCode() + 2;
   }

   public static final class Companion {
      private Companion() {
      }
   }

   /**
    * Validates the typed confidence and, when it is valid, saves it and updates the row preview.
    */
   public final class ConfidenceDialogListener implements TextDialog.CheckTextDialogCallback {
      @Override
      public void onCheckTextConfirmed(DialogFragment dialog, String text, boolean checked) {
         if (!TextUtils.isEmpty(text)) {
            // Only digit strings or exactly "-1" are parsed; other text such as "abc" is dropped
            // without a message. Text longer than 4 characters becomes 0, which keeps parseInt
            // from overflowing.
            if (TextUtils.isDigitsOnly(text) || "-1".equals(text)) {
               int value = text.length() <= 4 ? Integer.parseInt(text) : 0;
               // Examples: "85" is saved and shown, "150" and "-1" show the range toast, and
               // "00050" (5 characters) becomes 0 and also shows the toast.
               if (value > 0 && value <= 100) {
                  SharedPreferences prefs = getSharedPrefs();
                  prefs.edit().putInt("spam_confidence", value).apply();
                  View row = SpamSettingsFragment.this.confidenceView;
                  TextView preview = (TextView)row.findViewById(R.id.txt_preview);
                  String pString = SpamSettingsFragment.this.getString(com.pelnozo.emailspamfilter.R.string.percent);
                  Object[] formatArgs = new Object[]{value};
                  String percent = String.format(pString, Arrays.copyOf(formatArgs, 1));
                  preview.setText(percent);
               } else {
                  Toaster.show(SpamSettingsFragment.this.getContext(), "Enter number between 1 and 100", Toast.LENGTH_LONG);
               }
            }
         }

         // Every path ends here, dismissing the dialog and clearing the fragment's reference to
         // it.
         dialog.dismiss();
         SpamSettingsFragment.this.dialogFragment = null;
      }

      @Override
      public void onCancelled(DialogFragment dialog) {
         dialog.dismiss();
         SpamSettingsFragment.this.dialogFragment = null;
      }

      /**
       * Plain confirmations are ignored; saving happens only in onCheckTextConfirmed.
       */
      @Override
      public void onTextConfirmed(DialogFragment dialog, String text) {
      }
   }

   /**
    * Validates the typed sensitivity and, when it is valid, saves it and updates the row preview
    * with the number.
    */
   public final class SensitivityDialogListener implements TextDialog.CheckTextDialogCallback {
      @Override
      public void onCheckTextConfirmed(DialogFragment dialog, String text, boolean checked) {
         if (!TextUtils.isEmpty(text)) {
            if (TextUtils.isDigitsOnly(text)) {
               // Digit text longer than 4 characters, such as "12345", is dropped with no toast,
               // whereas "1500" or "0" reaches the range check and shows one.
               if (text.length() <= 4) {
                  int value = Integer.parseInt(text);
                  if (value > 0 && value <= 1000) {
                     SharedPreferences prefs = getSharedPrefs();
                     prefs.edit().putInt("spam_spam_sensitivity", value).apply();
                     View row = SpamSettingsFragment.this.sensitivityView;
                     TextView preview = (TextView)row.findViewById(R.id.txt_preview);
                     preview.setText("" + value);
                  } else {
                     Toaster.show(SpamSettingsFragment.this.getContext(), "Enter number between 1 and 1000", Toast.LENGTH_LONG);
                  }
               }
            }
         }

         // As in the confidence listener, the dialog is dismissed and the reference cleared
         // whether or not a value was saved.
         dialog.dismiss();
         SpamSettingsFragment.this.dialogFragment = null;
      }

      @Override
      public void onCancelled(DialogFragment dialog) {
         dialog.dismiss();
         SpamSettingsFragment.this.dialogFragment = null;
      }

      /**
       * Ignored; only the check-text callback stores the value.
       */
      @Override
      public void onTextConfirmed(DialogFragment dialog, String text) {
      }
   }
}
