/*
 * Application subclass that, on start, registers a preference listener and repairs one stored
 * setting. It may also start licensing on a background thread and sets up logging. On first run it
 * submits a PrefsInitializer to a single-thread executor, which writes default preferences and
 * then calls onSetupFinished. The static appContext and licenseChecker are exposed through static
 * getters and the Companion, and both stay null until onCreate and initLicensing assign them. The
 * listener forwards changes to "alerts_enabled" or "snooze" to a watch service for some package
 * names, and onTerminate undoes the listener, the accessory connection and the pending init task.
 */
package app.backup;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.androidnotification.WearAppSendService;

import accessory.AccessoryManager;
import app.alerts.provider.AlertUris;
import com.google.android.vending.licensing.LicenseChecker;
import commands.CommandCodes;
import logging.Logger;
import notifications.AlertSender;
import startup.AppBootstrap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class MailApp extends Application {

    /**
     * Gives the same static context and checker through an instance, so callers can use either
     * form.
     */
    public static final Companion companion = new Companion();
    /**
     * Null until onCreate assigns it, so getContext() returns null before then.
     */
    private static Context appContext;
    private static final String TAG = MailApp.class.getName();
    /**
     * Static, so once first-run init has been submitted in this process, a later onCreate skips it
     * (see the check in onCreate).
     */
    private static Future initTask;
    // the field below is set asynchronously, thus why it is non-final
    private static LicenseChecker licenseChecker = null;

    /**
     * Shared accessory link: onCreate connects it only if it is not ready, and onTerminate
     * releases it.
     */
    public static final AccessoryManager accessoryManager = new AccessoryManager();

    public static final Context getContext() {
        return appContext;
    }

    public static final LicenseChecker getLicenseChecker() {
        return licenseChecker;
    }

    public static final String getTAG() {
        return TAG;
    }

    public static final class Companion {
        private Companion() {
        }

        public final Context getContext() {
            return appContext;
        }

        public final LicenseChecker getLicenseChecker() {
            return licenseChecker;
        }
    }

    /**
     * Set before the licensing thread starts and cleared when that thread begins, so a second call
     * in between does not start another thread.
     */
    private boolean initPending;
    private static final ArrayList pendingListeners = new ArrayList();

    /**
     * Does nothing unless licensing is enabled, and skips starting a thread when a checker already
     * exists or one is pending.
     */
    private void startLicenseCheck() {
        if (!AppConstants.licenseEnabled) {
            return;
        }

        if (licenseChecker == null && !initPending) {
            initPending = true;
            MailApp manager = MailApp.this;
            Runnable runnable = () -> {
                initLicensing(manager);
            };
            new Thread(runnable).start();
        }
    }

    /**
     * Runs on the background thread. It builds a device store keyed by the salt, the package name
     * and the account name from ActivityIntents, then assigns the static field that
     * getLicenseChecker returns.
     */
    private static final void initLicensing(final MailApp manager) {
        manager.initPending = false;

        ActivityIntents.Companion intents = ActivityIntents.Companion;
        Context applicationContext = manager.getApplicationContext();
        String accountName = intents.getAccountName(applicationContext);

        // Construct the LicenseChecker with a Policy.
        licenseChecker = new LicenseChecker(
                manager.getApplicationContext(),
                new licensing.LicenseDeviceStore(
                        manager.getApplicationContext(),
                        new licensing.LicenseParams(AppConstants.licenseSalt, manager.getPackageName(), accountName)
                ),
                AppConstants.publicKey,
                1,
                2
        );

        synchronized (manager) {
            // the pending listener list is never filled; an entry here fails
            Iterator it = pendingListeners.iterator();
            if (it.hasNext()) {
                it.next();
                throw new NullPointerException();
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onTerminate, so it lives as long as the
     * application object.
     */
    private final class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        public PrefsChangeListener() {
        }


        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // A null key carries no name to match, so it is ignored.
            if (key != null) {
                handlePrefChange(key);
            }
        }

        private final void handlePrefChange(final String key) {
            if (MailApp.companion.getContext() != null) {
                String packageName = MailApp.companion.getContext().getPackageName();
                if (packageName != null) {
                    // Both conditions must hold: a change to "snooze" in a package whose name
                    // contains "wearmail" sends the command, while the same change in any other
                    // package does nothing.
                    if (packageName.contains("wearmail") || packageName.contains("hermes")) {
                        if ("alerts_enabled".equals(key) || "snooze".equals(key)) {
                            sendWatchCommand();
                        }
                    }
                }
            }
        }

        /**
         * Targets WearAppSendService explicitly with op 5. ContextCompat picks
         * startForegroundService or startService to suit the platform level.
         */
        private final void sendWatchCommand() {
            Context applicationContext = getApplicationContext();
            Intent intent = new Intent("intent.action.watch_app_cmd");
            intent.setComponent(new ComponentName(applicationContext, WearAppSendService.class));
            intent.putExtra("op", 5);
            ContextCompat.startForegroundService(getApplicationContext(), intent);
        }
    }

    // use this Runnable class to construct initial preferences, based in
    // part on the connected accessory type
    public final class PrefsInitializer implements Runnable {
        private final Context context;
        private final SharedPreferences prefs;

        /**
         * The preferences are taken from the context passed in, not from the static appContext.
         */
        public PrefsInitializer(final Context context) {
            this.context = context;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            this.prefs = prefs;
        }

        /**
         * Runs once on the executor thread. It writes the first-run defaults in one batch,
         * prepares storage, and adds the extra defaults only if they were never applied. It then
         * calls the subclass hook, pauses, refreshes alert URIs and announces the new settings.
         */
        @Override
        public void run() {
            final SharedPreferences.Editor editor = prefs.edit();

            // Once applied, "setup" true makes onCreate skip this initializer on later starts.
            editor.putBoolean("setup", true);

            // for a new setup, watch app should default to disabled
            editor.putBoolean("enable_watch_app", false);

            try {
                // Stores the installed version code. If the lookup fails, the error is printed,
                // this key stays unwritten, and the other defaults are still saved.
                editor.putInt("sherlock_version", MailApp.companion.getContext().getPackageManager()
                        .getPackageInfo(MailApp.companion.getContext().getPackageName(), 0).versionCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            editor.putLong("install_date", System.currentTimeMillis());

            editor.putBoolean("cacheAlerts", true);
            editor.putString("accessory_action1_name", this.context.getString(R.string.canned_reply_name1));
            editor.putString("accessory_action2_name", this.context.getString(R.string.canned_reply_name2));
            editor.putString("accessory_action3_name", this.context.getString(R.string.canned_reply_name3));
            editor.putString("accessory_action4_name", this.context.getString(R.string.canned_reply_name4));
            editor.putString("accessory_action5_name", this.context.getString(R.string.canned_reply_name5));

            editor.putString("accessory_action1_data", this.context.getString(R.string.canned_quick_reply_default_1));
            editor.putString("accessory_action2_data", this.context.getString(R.string.canned_quick_reply_default_2));
            editor.putString("accessory_action3_data", this.context.getString(R.string.canned_quick_reply_default_3));
            editor.putString("accessory_action4_data", this.context.getString(R.string.canned_quick_reply_default_4));
            editor.putString("accessory_action5_data", this.context.getString(R.string.canned_quick_reply_default_5));
            editor.putInt("not_icon_id", 0); // set default
            editor.putInt("number_of_notifications", 1);
            editor.putBoolean("notification_summary", true);

            // A result of -1 means no accessory was found: show_accessory and the three commands
            // are then left unwritten, and current_accessory is set to 7.
            final int type = ActivityIntents.Companion.findAccessory(this.context);
            if (type != -1) {
                editor.putBoolean("show_accessory", true);
                editor.putInt("current_accessory", type);
                editor.putInt("command1", 0);
                editor.putInt("command2", 9);
                editor.putInt("command3", 2);
            } else {
                editor.putInt("current_accessory", 7);
            }

            editor.putInt("notification_priority", NotificationCompat.PRIORITY_HIGH);
            editor.putInt("status_command1", 0);
            editor.putInt("status_command2", 9);
            editor.putInt("status_command3", 8);
            editor.putInt("popup_command1", 8);
            editor.putInt("popup_command2", 10);
            editor.putInt("popup_command3", 0);
            editor.putString("popup_overflow_commands", CommandCodes.CommandDefaults.DefaultCommands.getOverflowCommands());
            editor.putBoolean("popup_show_email_body", true);
            editor.putBoolean("popup_close_after_reply", true);
            editor.putInt("doze_amount", 20);

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the reads below already see these values.
            editor.apply();

            ActivityIntents.StorageHelper.prepareStorage(context);

            prefs.edit()
                    .putInt("simple_crypto_enryption", 1)
                    .apply();

            // settings_init is written only by applyDefaults, so these defaults are written once.
            // If applying them throws, the error is logged and setup continues.
            if (!prefs.getBoolean("settings_init", false)) {
                try {
                    applyDefaults();
                } catch (Exception e) {
                    Logger.logError(MailApp.getTAG(), "Error: failure during init prefs");
                }
            }

            // give our class that extends this a chance to init stuff
            onSetupFinished();

            // Waits 250 ms before refreshing alert URIs. An interrupt is only printed, and the
            // refresh still runs.
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            AlertUris.INSTANCE.refresh(this.context);

            if (!AppConstants.quietMode) {
                context.sendBroadcast(new Intent(AppConstants.settingsAction));
            }

        }

        /**
         * Here show_popup_nofications takes the value of quietMode, and the quiet hours run from
         * 22:00 to 06:00.
         */
        private final void applyDefaults() {
            // now set an initial set of preferences
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("alerts_enabled", true); // the default for alerts is on
            editor.putBoolean("show_popup_nofications", AppConstants.quietMode);
            editor.putBoolean("vibrate_on_silent", true);
            editor.putBoolean("show_disconnects", false);
            editor.putInt("notice_action", 2);
            editor.putBoolean("enable_do_not_disturb", false);
            editor.putBoolean("log_file", false);
            editor.putBoolean("settings_init", true);
            editor.putInt("do_not_disturb_start_hour", 22);
            editor.putInt("do_not_disturb_start_min", 0);
            editor.putInt("do_not_disturb_end_hour", 6);
            editor.putInt("do_not_disturb_end_min", 0);
            editor.apply();
        }
    }

    /**
     * Empty hook for subclasses. It runs on the executor thread, not the main thread, after the
     * defaults have been applied.
     */
    public void onSetupFinished() {
    }

    /**
     * Stores the Future so onTerminate can cancel it. The refresh broadcast is sent right after
     * submission, so it can arrive before the initializer has written any defaults.
     */
    private final void startPrefsInit() {
        initTask = executor.submit(new PrefsInitializer(this.getApplicationContext()));
        Log.i(TAG, "issuing account change to server");
        if (!AppConstants.quietMode) {
            Intent intent = new Intent();
            intent.setAction(AppConstants.refreshAction);
            sendBroadcast(intent);
        }
    }


    private SharedPreferences prefs;
    /**
     * One worker thread, so submitted tasks run one at a time in order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final PrefsChangeListener prefsListener = new PrefsChangeListener();

    @Override
    public void onCreate() {
        super.onCreate();

        AppBootstrap.initialize(this);

        // Assigned only after AppBootstrap.initialize returns, so anything reading getContext()
        // before this point gets null.
        MailApp.appContext = this.getApplicationContext();

        // An empty builder sets a VM policy with no checks enabled, replacing any policy set
        // earlier.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        }

        // reset the overflow commands preference if it can't be read
        try {
            // Reading with a default only tests whether the stored value can be read. If it
            // throws, for example ClassCastException for a non-string stored under this key, the
            // value is replaced by the default commands.
            if (prefs != null) {
                prefs.getString("popup_overflow_commands", CommandCodes.CommandDefaults.DefaultCommands.getOverflowCommands());
            }
        } catch (Exception e) {
            if (prefs != null) {
                prefs.edit().putString("popup_overflow_commands", CommandCodes.CommandDefaults.DefaultCommands.getOverflowCommands()).apply();
            }
        }
        // if SMS is not enabled, turn it off
        if (AppConstants.SMS_REMOVED) {
            if (prefs != null) {
                prefs.edit().putBoolean("sms", false).apply();
            }
        }

        startLicenseCheck();

        Logger logger = Logger.INSTANCE;
        Context applicationContext = getApplicationContext();
        logger.init(applicationContext);

        Logger.log(TAG, "Application created");

        // First-run init needs both conditions: nothing submitted yet in this process, and the
        // "setup" flag still false.
        if (initTask == null) {
            final Boolean isSetup = prefs.getBoolean("setup", false);
            if (!isSetup) {
                startPrefsInit();
            }
        }

        // Used only for the log line. It is null when no preferences were obtained, and 0 when the
        // key is unset.
        final Integer activeProfileId = prefs != null ? Integer.valueOf(prefs.getInt("active_profile_id", 0)) : null;
        Logger.log(TAG, "active profile ID: " + activeProfileId);

        final Integer current_accessory = prefs != null ? Integer.valueOf(prefs.getInt("current_accessory", -1)) : null;

        // The alert is started unless the accessory is exactly 3. An unset key gives -1 and
        // missing preferences give null, and both start it.
        if (current_accessory == null || current_accessory.intValue() != 3) {

            AlertSender.INSTANCE.startPebbleAlert(getApplicationContext(), -1);

        }

        // Connects only when not ready, while refresh below runs either way.
        if (!accessoryManager.isReady()) {

            accessoryManager.connect(getApplicationContext());

        }

        accessoryManager.refresh();

        final ActivityIntents.Companion intents = ActivityIntents.Companion;
        applicationContext = getApplicationContext();
        // Sync is started on every onCreate, not only on first run.
        intents.startSync(applicationContext);
    }

    @Override
    public void onLowMemory() {
        Logger.log(TAG, "Overall device is low on memory");
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        // Android does not call onTerminate on production devices, so this cleanup runs only in
        // emulated process environments.
        Logger.INSTANCE.shutdown();

        if (initTask != null) {
            if (!initTask.isCancelled()) {
                try {
                    if (initTask != null) {
                        // cancel(false) does not interrupt a task that is already running: the
                        // initializer finishes, and only a task not yet started is stopped.
                        initTask.cancel(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }

        Log.d(TAG, "onTerminate(): The application closed");

        accessoryManager.release();

        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);

        super.onTerminate();
    }

}
