/*
 * Supplies the common behavior for the app's activities. It provides one options menu whose
 * entries open screens, share the app, request an update check or show the welcome dialog, and it
 * adds a slide transition after startActivity, finish and back press. onStart ends the activity
 * when licensing applies and access is refused, and shows the default ad in the lite build.
 * onResume, when an action bar exists, offers a pending certificate warning, may start a license
 * check and cancels repeat notifications. The welcome, hint and certificate dialogs are kept in
 * fields so dismissDialogs can close them before another opens and on destroy.
 */
package app.main;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.alert.AlertSoundManager;
import app.alert.MailAlertManager;
import app.alerts.provider.AlertUris;
import app.backup.ActivityIntents;
import app.backup.AppConstants;
import app.backup.MailApp;
import app.backup.MenuFlags;
import app.dialog.HintDialog;
import logging.Logger;
import app.prefs.PrefsProvider;
import app.util.Toaster;
import app.welcome.WelcomeDialog;
import app.welcome.WelcomeDialog.WelcomeDialogListener;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.ApActivity;
import com.pelvofen.mailapplib.activity.FaqActivity;
import com.pelvofen.mailapplib.activity.GuideActivity;
import com.pelvofen.mailapplib.activity.LegalActivity;
import com.pelvofen.mailapplib.activity.PopupActivity;
import com.pelvofen.mailapplib.activity.ReleaseNotesActivity;
import com.pelvofen.mailapplib.activity.VideoActivity;
import com.google.android.material.snackbar.Snackbar;

import java.util.Arrays;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/**
 * Base activity providing the shared options menu, dialogs and license checks.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = BaseActivity.class.getName();
    public static final Companion companion = new Companion();

    /**
     * Set in onCreate; checkLicense dereferences it, so that method must not run before onCreate.
     */
    private MailAlertManager settings;
    /**
     * The hint dialog shown last, or null; replaced in showHintDialog and cleared by
     * dismissDialogs after a successful dismiss.
     */
    private androidx.fragment.app.DialogFragment hintFragment;
    /**
     * Defaults to enforcing; a subclass turns the onStart license enforcement off through
     * setLicenseCheck.
     */
    private boolean licenseCheckEnabled = true;
    private WelcomeDialog welcomeDialog;
    /**
     * True when onCreate finds no support action bar; it selects the enter animation and skips the
     * resume checks.
     */
    private boolean noActionBar;
    private AlertDialog certDialog;
    /**
     * Looked up lazily by showDefaultAd and cached; stays null when the layout has no view with
     * that id.
     */
    private View defaultAdView;
    /**
     * One listener shared by newly created welcome dialogs and by one restored after recreation.
     */
    private final WelcomeListener dismissListener = new WelcomeListener();

    /**
     * Empty; onResume calls it inside a try, so an exception from it is only printed.
     */
    private void onResumeHook() {
    }

    /**
     * Takes effect on the next onStart, since that is where the flag is read.
     */
    protected final void setLicenseCheck(boolean enable) {
        this.licenseCheckEnabled = enable;
    }

    private void shareApp() {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.share_subject));

            String format = this.getString(R.string.share_message);
            Object[] params = new Object[]{AppConstants.getShareTitle(),
                    AppConstants.getShareUrl()};
            // The format receives the share title first and the share URL second.
            String mex = String.format(format, Arrays.copyOf(params, params.length));
            i.putExtra(Intent.EXTRA_TEXT, mex);
            // Wrapping in a chooser makes the system ask which app to use on every share.
            i = Intent.createChooser(i, this.getString(R.string.choose_app));
            this.startActivity(i);
        } catch (Exception e) {
            // If no app can take the intent or a resource is missing, the exception is printed and
            // nothing is shown.
            e.printStackTrace();
        }

    }

    private void openUpgradeUrl() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(AppConstants.getMarketUri()));
        // Not guarded here; a failure to start the market activity is caught by
        // onOptionsItemSelected.
        this.startActivity(i);
    }

    private void openVideos() {
        Toaster.startActivity(this, VideoActivity.class);
    }

    private void showWelcome() {
        this.dismissDialogs();
        this.showWelcomeDialog();
    }

    private boolean isDebuggable() {
        // Nonzero when bit value 2 is set in the application's flags; a true result disables the
        // license enforcement in onStart.
        return (this.getApplicationContext().getApplicationInfo().flags & 2) != 0;
    }

    public final void showHintDialog(String title, String hint) {
        // Closes any hint already attached under the tag first, so two hints never stack.
        dismissHintDialog();
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        this.hintFragment = HintDialog.Factory.create();
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("hint", hint);
        final Fragment fragment = this.hintFragment;
        if (fragment != null) {
            // Arguments are attached before show so the dialog can read the title and hint when it
            // is created.
            fragment.setArguments(b);
        }

        try {
            androidx.fragment.app.DialogFragment dialog = this.hintFragment;
            if (dialog != null) {
                dialog.show(ft, "dialog_tag_hint");
            }
        } catch (Exception e) {
            // A failed show is logged and leaves the hint unseen; the field still holds the new
            // fragment.
            Log.e(TAG, e.toString());
        }

    }

    private boolean shouldShowPopup() {
        SharedPreferences prefs = PrefsProvider.getPreferences(this);
        // True when popup notifications are enabled and PopupActivity has never recorded an open
        // time (zero).
        if (prefs.getBoolean("show_popup_nofications", false) && PopupActivity.openedAt == 0L) {
            return true;
        }
        // Otherwise true only within 100 ms of PopupActivity's open time: openedAt 5,000 and now
        // 5,080 gives 80, true; now 5,200 gives 200, false.
        return System.currentTimeMillis() - PopupActivity.openedAt <= 100L;
    }

    public final boolean areHintsEnabled() {
        SharedPreferences prefs = PrefsProvider.getPreferences(this.getApplicationContext());
        // Hints count as on when the preference was never written.
        return prefs.getBoolean("hints", true);
    }

    private void applyTransition() {
        // With an action bar the incoming activity slides in from the left; without one the app's
        // own enter animation is used; both slide the old one out to the right.
        if (!this.noActionBar) {
            this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        } else {
            this.overridePendingTransition(R.anim.nowt, android.R.anim.slide_out_right);
        }

    }

    @Override
    public void finish() {
        super.finish();
        // The transition is set right after super.finish so it replaces the default finish
        // animation.
        this.applyTransition();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.applyTransition();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new configuration is passed to super, but nothing here reacts to it.
        Log.i(TAG, "Ignoring configuration changes -- initial version locked to portrait");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MailAlertManager.Companion u = MailAlertManager.Companion;
        final Context applicationContext = this.getApplicationContext();
        // Must come before any checkLicense call, which reads this field.
        this.settings = u.getInstance(applicationContext);
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name);
        } else {
            this.noActionBar = true;
        }

        if (savedInstanceState != null) {
            // After recreation the framework may have restored the welcome dialog; it is tracked
            // again and given this instance's listener so its callbacks and dismissDialogs reach
            // the live activity.
            final android.app.Fragment fragment = this.getFragmentManager().findFragmentByTag("dialog_welcome_tag");
            if (fragment != null) {
                this.welcomeDialog = (WelcomeDialog) fragment;
                this.welcomeDialog.setListener(this.dismissListener);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = this.getMenuInflater();
        // Every subclass gets the same menu; onPrepareOptionsMenu hides entries that do not apply.
        inflater.inflate(R.menu.framework, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            // Dismiss errors are printed so that super.onDestroy still runs.
            this.dismissDialogs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each matched id returns true; a throw from any handler is printed and the item then
        // falls through to super.
        try {
            if (id == R.id.menu_contact_support) {
                Toaster.sendEmail(this, AppConstants.supportEmail, this.getString(R.string.app_support));
                return true;
            }

            if (id == R.id.menu_share_app) {
                this.shareApp();
                return true;
            }

            if (id == R.id.menu_community) {
                this.openCommunity();
                return true;
            }

            if (id == R.id.menu_faq) {
                this.openFaq();
                return true;
            }

            if (id == R.id.menu_release_notes) {
                this.openReleaseNotes();
                return true;
            }

            if (id == R.id.menu_welcome) {
                this.showWelcome();
                return true;
            }

            if (id == R.id.menu_guide) {
                this.openGuide();
                return true;
            }

            if (id == R.id.menu_upgrade_to_full_app) {
                this.openUpgradeUrl();
                return true;
            }

            if (id == R.id.menu_videos) {
                this.openVideos();
                return true;
            }

            if (id == R.id.menu_check_now) {
                this.checkForUpdates();
                return true;
            }

            if (id == R.id.menu_iap) {
                this.openAp();
                return true;
            }

            if (id == R.id.menu_legal) {
                this.openLegal();
                return true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Unmatched ids, such as menu_help, are left to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void openCommunity() {
        final String communityUrl = AppConstants.communityUrl;
        // The community entry does nothing when no URL is configured.
        if (communityUrl != null) {
            Toaster.INSTANCE.openUrl(this, communityUrl);
        }

    }

    private void openFaq() {
        Toaster.startActivity(this, FaqActivity.class);
    }

    private void openGuide() {
        Toaster.startActivity(this, GuideActivity.class);
    }

    private void openAp() {
        Toaster.startActivity(this, ApActivity.class);
    }

    private void openLegal() {
        Toaster.startActivity(this, LegalActivity.class);
    }

    private void openReleaseNotes() {
        Toaster.startActivity(this, ReleaseNotesActivity.class);
    }

    private void checkForUpdates() {
        ActivityIntents.Companion intents = ActivityIntents.Companion;
        final Context applicationContext = this.getApplicationContext();
        intents.requestUpdateCheck(applicationContext);
        // A -1 duration is Snackbar's short length; the message only confirms the request, not its
        // result.
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.checking), -1).show();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        try {
            MenuItem item;
            // The upgrade entry stays visible only in the lite build when in-app purchase is
            // available.
            if (!AppConstants.isLite || !AppConstants.isIapAvailable()) {
                item = menu.findItem(R.id.menu_upgrade_to_full_app);
                if (item != null) {
                    item.setVisible(false);
                }
            }

            // The remaining entries are hidden when their static MenuFlags switch is off; a
            // missing item is skipped.
            if (!MenuFlags.shareEnabled) {
                item = menu.findItem(R.id.menu_share_app);
                if (item != null) {
                    item.setVisible(false);
                }
            }

            if (!MenuFlags.releaseNotesEnabled) {
                item = menu.findItem(R.id.menu_release_notes);
                if (item != null) {
                    item.setVisible(false);
                }
            }

            if (!MenuFlags.iapEnabled) {
                item = menu.findItem(R.id.menu_iap);
                if (item != null) {
                    item.setVisible(false);
                }
            }

            if (!MenuFlags.helpEnabled) {
                item = menu.findItem(R.id.menu_help);
                if (item != null) {
                    item.setVisible(false);
                }
            }
        } catch (Throwable t) {
            // Any failure is logged and printed, and true is still returned so the menu appears
            // with whatever was hidden so far.
            final String tag = TAG;
            String message = String.valueOf(t.getMessage());
            Intrinsics.checkNotNull(message);
            Log.i(tag, message);
            t.printStackTrace();
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without an action bar the certificate, license and repeat-notification steps are all
        // skipped on resume.
        if (!this.noActionBar) {
            this.checkCertWarnings();
            this.checkLicense();
            this.cancelRepeatNotification();
        }

        try {
            this.onResumeHook();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Enforcement applies only to non-lite, license-enabled, non-debuggable builds whose
        // subclass has not turned it off.
        if (!AppConstants.isLite && AppConstants.licenseEnabled && !this.isDebuggable() && this.licenseCheckEnabled) {
            final com.google.android.vending.licensing.LicenseChecker licenseChecker = MailApp.companion.getLicenseChecker();
            // A null checker lets the activity go on; only an explicit refusal finishes it.
            if (licenseChecker != null && !licenseChecker.allowAccess()) {
                Logger.error(TAG, "Cannot obtain license from Google Play");
                Toaster.toast(this, "Cannot validate license", 0);
                this.finish();
                return;
            }
        }

        if (AppConstants.isLite) {
            // The lite build shows its default ad on each start, once enforcement has passed.
            this.showDefaultAd();
        }

    }

    @Override
    public void onUserInteraction() {
        // Each user interaction runs checkLicense unless shouldShowPopup holds.
        if (!this.shouldShowPopup()) {
            this.checkLicense();
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!this.shouldShowPopup()) {
            this.checkLicense();
        }
    }

    private void showDefaultAd() {
        if (this.defaultAdView == null) {
            this.defaultAdView = this.findViewById(R.id.ad_default);
        }

        final View adView = this.defaultAdView;
        if (adView != null) {
            Intrinsics.checkNotNull(adView);
            adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a two-button dialog: yes marks the account to accept all certificates and no only
     * counts the warning. Both store count + 1, which checkCertWarnings compares against its limit
     * of three.
     */
    private void showCertWarning(String msg, final int accountId, final int count) {
        this.certDialog = (new AlertDialog.Builder(this)).create();
        AlertDialog dialog = this.certDialog;
        if (dialog != null) {
            dialog.setTitle(R.string.dialog_cert_warning_title);
        }

        dialog = this.certDialog;
        if (dialog != null) {
            dialog.setMessage((CharSequence) msg);
        }

        dialog = this.certDialog;
        DialogInterface.OnClickListener listener;
        if (dialog != null) {
            // The lambdas capture accountId and count, so each button writes the values known when
            // the dialog was shown.
            listener = (di, which) -> {
                allCertsListener(this, count, accountId, di, which);
            };
            dialog.setButton(-1, (CharSequence) this.getString(android.R.string.yes),
                    listener);
        }

        dialog = this.certDialog;
        if (dialog != null) {
            listener = (di, which) -> {
                certWarningListener(this, count, accountId, di, which);
            };
            dialog.setButton(-2, (CharSequence) this.getString(android.R.string.no),
                    listener);
        }

        dialog = this.certDialog;
        if (dialog != null) {
            dialog.show();
        }

    }

    private void checkCertWarnings() {
        SharedPreferences prefs = PrefsProvider.getPreferences(this);
        // -1 means no warning is pending; the key is reset to -1 after each check, so one stored
        // account id yields at most one dialog.
        int accountId = prefs.getInt("flag_trust", -1);
        if (accountId != -1) {
            int count = 0;
            boolean accept = false;
            Cursor c = null;
            try {
                // Fetches the single account row whose _id matches the stored id.
                c = this.getContentResolver().query(AlertUris.INSTANCE.getAccountTableUri(), (String[]) null, "_id=?", new String[]{String.valueOf(accountId)}, (String) null);
                if (c != null && c.moveToFirst()) {
                    // getColumnIndex returns -1 for an absent column and coerceAtLeast raises that
                    // to 0, so getInt then reads column 0 instead of throwing.
                    accept = c.getInt(RangesKt.coerceAtLeast(c.getColumnIndex(AlertUris.AccountProvider.INSTANCE.getAcceptAllCertsKey()), 0)) == 1
                            || c.getInt(RangesKt.coerceAtLeast(c.getColumnIndex("accept_all_certs2"), 0)) == 1;
                    // Earlier warnings for this account; stays 0 when no row is found.
                    count = c.getInt(RangesKt.coerceAtLeast(c.getColumnIndex("accept_all_certs_warnings"), 0));
                }

                // Shown when certificates are not yet accepted and fewer than three warnings were
                // recorded: count 2 shows a dialog whose buttons store 3, and count 3 shows
                // nothing.
                if (!accept && count < 3) {
                    String description = prefs.getString("flag_trust_description", "");
                    String format = this.getString(R.string.dialog_cert_warning_message);
                    Object[] args = new Object[]{description};
                    String msg = String.format(format, Arrays.copyOf(args, args.length));
                    this.showCertWarning(msg, accountId, count);
                }
            } catch (Exception e) {
                // A failed query or dialog is printed; finally still closes the cursor.
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }

            }

            // Runs after the try in every case, shown or not and even after an exception, so the
            // pending id is consumed.
            prefs.edit().putInt("flag_trust", -1).apply();
        }

    }

    /**
     * Yes handler: dismisses first, printing any failure so the update still runs, then sets the
     * accept flag to 1 and raises the warning count in one update; an updated row count other than
     * 1 is logged.
     */
    private static final void allCertsListener(BaseActivity activity, int count, int accountId, DialogInterface dialog, int which) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ContentResolver cr = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(AlertUris.AccountProvider.INSTANCE.getAcceptAllCertsKey(), 1);
        values.put("accept_all_certs_warnings", Integer.valueOf(count + 1));
        int updated = cr.update(AlertUris.INSTANCE.getAccountTableUri(), values, "_id=?", new String[]{String.valueOf(accountId)});
        if (updated != 1) {
            Logger.error(TAG, "failed to accept all certificates");
        }

    }

    /**
     * No handler: dismisses, then raises only the warning count, so later checks keep warning
     * until three is reached.
     */
    private static final void certWarningListener(BaseActivity activity, int count, int accountId, DialogInterface dialog, int which) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ContentResolver cr = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("accept_all_certs_warnings", Integer.valueOf(count + 1));
        int updated = cr.update(AlertUris.INSTANCE.getAccountTableUri(), values, "_id=?", new String[]{String.valueOf(accountId)});
        if (updated != 1) {
            Logger.error(TAG, "failed to accept all certificates");
        }

    }

    private void showWelcomeDialog() {
        this.dismissDialogs();
        // The shared listener supplies the sections and handles rating and dismissal.
        this.welcomeDialog = WelcomeDialog.companion.newInstance(this.dismissListener);
        WelcomeDialog dialog = this.welcomeDialog;
        if (dialog != null) {
            try {
                // Uses the platform fragment manager and tag that onCreate searches when
                // restoring.
                dialog.show(this.getFragmentManager(), "dialog_welcome_tag");
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

    }

    /**
     * Starts a license check only when an alert sound is playing or the alert manager reports
     * repeats; otherwise it returns early.
     */
    private void checkLicense() {
        AlertSoundManager.Companion soundManager = AlertSoundManager.Companion;
        Context applicationContext = this.getApplicationContext();
        if (!soundManager.getInstance(applicationContext).isPlaying(false)) {
            MailAlertManager alertManager = this.settings;
            Intrinsics.checkNotNull(alertManager);
            if (!alertManager.hasRepeats()) {
                return;
            }
        }

        ActivityIntents.Companion.startLicenseCheck(this);
    }

    private void dismissHintDialog() {
        // Found by tag rather than the field, so a hint restored after recreation is also closed.
        final androidx.fragment.app.DialogFragment dlg = (androidx.fragment.app.DialogFragment) this.getSupportFragmentManager().findFragmentByTag("dialog_tag_hint");
        if (dlg != null) {
            try {
                dlg.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void cancelRepeatNotification() {
        MailAlertManager.Companion alertManager = MailAlertManager.Companion;
        Context applicationContext = this.getApplicationContext();
        // Cancels only when the alert manager reports repeats, logging before it does so.
        if (alertManager.getInstance(applicationContext).hasRepeatsSafe()) {
            Logger.info(TAG, "cancelling repeat notification");
            ActivityIntents.Companion.cancelRepeat(this);
        }

    }

    /**
     * Each dialog is dismissed in its own try, so one failure does not stop the rest; a field is
     * nulled only after its dismiss succeeds.
     */
    private void dismissDialogs() {
        if (this.welcomeDialog != null) {
            try {
                WelcomeDialog dialog = this.welcomeDialog;
                Intrinsics.checkNotNull(dialog);
                dialog.dismiss();
                this.welcomeDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (this.hintFragment != null) {
            try {
                androidx.fragment.app.DialogFragment hint = this.hintFragment;
                Intrinsics.checkNotNull(hint);
                hint.dismiss();
                this.hintFragment = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (this.certDialog != null) {
            try {
                AlertDialog dialog = this.certDialog;
                Intrinsics.checkNotNull(dialog);
                dialog.dismiss();
                this.certDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Flips the hints preference, treating an unset value as on, so the first call writes false.
     */
    public final void toggleHints() {
        SharedPreferences prefs = PrefsProvider.getPreferences(this.getApplicationContext());
        if (prefs.getBoolean("hints", true)) {
            prefs.edit().putBoolean("hints", false).apply();
        } else {
            prefs.edit().putBoolean("hints", true).apply();
        }

    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Only this overload adds the transition; other ways of starting activities keep the
        // default animation.
        this.applyTransition();
    }

    protected static final String getLogTag() {
        // Delegates to the companion, which returns the class-name tag.
        return companion.getLogTag();
    }

    /**
     * Inner listener for the welcome dialog; it reads and clears the outer activity's welcome
     * field.
     */
    private final class WelcomeListener implements WelcomeDialogListener {
        public WelcomeListener() {
        }

        @Override
        public void onRateClick(WelcomeDialog dialog, View v) {
            // Opens the store page, then dismisses the dialog and clears the field so
            // dismissDialogs skips it.
            final Intent i = (new Intent("android.intent.action.VIEW")).setData(Uri.parse(AppConstants.getMarketUri()));
            BaseActivity.this.startActivity(i);
            if (dialog != null) {
                dialog.dismiss();
            }

            BaseActivity.this.welcomeDialog = null;
        }

        @Override
        public void fillDialogContent(WelcomeDialog dialog) {
            // The lite build's first section gets a button label; otherwise 0 is passed for it, as
            // for all later sections, which follow in fixed order.
            if (AppConstants.isLite) {
                if (dialog != null) {
                    dialog.addSection(R.string.dlg_lite_title, R.string.dlg_lite_msg, R.string.dlg_lite_button);
                }
            } else if (dialog != null) {
                dialog.addSection(R.string.dlg_lite_title, R.string.dlg_lite_msg, 0);
            }

            if (dialog != null) {
                dialog.addSection(R.string.dlg_getting_started_title, R.string.dlg_getting_started_msg, 0);
            }

            if (dialog != null) {
                dialog.addSection(R.string.dlg_tip_private_title, R.string.dlg_tip_private_msg, 0);
            }

            if (dialog != null) {
                dialog.addSection(R.string.dlg_tip_service_title, R.string.dlg_tip_service_msg, 0);
            }

            if (dialog != null) {
                dialog.addSection(R.string.dlg_enterprise_title, R.string.dlg_enterprise_msg, 0);
            }

            if (dialog != null) {
                dialog.addSection(R.string.dlg_tip_vibration_title, R.string.dlg_tip_vibration_msg, 0);
            }

        }

        @Override
        public void onDismiss() {
            SharedPreferences prefs = PrefsProvider.getPreferences(BaseActivity.this.getApplicationContext());
            // Runs only until the flag is set. If any non-hidden account exists it returns without
            // setting the flag, so the query repeats on the next dismissal; with none, the dialogs
            // are closed and the flag is stored.
            if (!prefs.getBoolean("setup_accounts_shown", false)) {
                Cursor cursor = BaseActivity.this.getContentResolver().query(AlertUris.INSTANCE.getAccountTableUri(), (String[]) null, "hidden=0", (String[]) null, (String) null);
                BaseActivity pact = BaseActivity.this;
                Throwable error = null;

                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        return;
                    }

                    pact.dismissDialogs();
                    prefs.edit().putBoolean("setup_accounts_shown", true).apply();
                } catch (Throwable t) {
                    error = t;
                    throw t;
                } finally {
                    // Closes the cursor on every path, including the early return, and attaches
                    // any close failure to an error already thrown.
                    CloseableKt.closeFinally(cursor, error);
                }

            }

        }
    }

    /**
     * Holder for the static tag accessor used by getLogTag.
     */
    public static final class Companion {
        protected final String getLogTag() {
            return TAG;
        }

        private Companion() {
        }
    }
}
