package app.backup;

/**
 * The library's per-app settings. The mail library serves more than one app, so the values are
 * set by the app's {@code app.config.AppConfig.configure()} before anything reads them.
 */
public final class AppConstants {
    /** Authority of the app's content provider (MailProvider's subclass). */
    public static String AUTHORITY;
    public static String DATABASE_NAME;
    public static String APP_NAME;
    /** Address of the "contact support" e-mail (drawer and options menu); set by AppConfig. */
    public static String supportEmail;
    /** Page of the users' community (options menu); no entry opens anything while it is null. */
    public static String communityUrl;
    /** Pages of FaqActivity and GuideActivity. */
    public static String faqUrl;
    public static String guideUrl;
    /** The app's package name, for its store page. */
    public static String PACKAGE_NAME;

    /** A lite build: ads, the upgrade entry of the options menu, no licence check (BaseActivity). */
    public static boolean isLite;
    /** A paid build checks its licence when a screen starts (BaseActivity.onStart). */
    public static boolean licenseEnabled;
    /**
     * The licence checker's salt and the store's public key (MailApp builds the checker). The real
     * values are not in the tree, so they stay unset; the checker stand-in refuses every licence.
     */
    public static byte[] licenseSalt;
    public static String publicKey;

    /** First-run setup (MailApp) broadcasts settingsAction and refreshAction unless quietMode. */
    public static boolean quietMode;
    /** Builds with the library's Wear app: mail notifications carry the Wear vibration (MailNotifier). */
    public static boolean wearEnabled;
    public static String settingsAction = "com.pelvofen.mailapplib.action.SETTINGS_CHANGED";
    public static String refreshAction = "com.pelvofen.mailapplib.action.REFRESH";

    /** In-app purchases (BillingManager): builds and devices that skip them, and the grandfathering. */
    public static boolean PRO_VERSION;
    public static boolean FEATURES_UNLOCKED;
    /** ANDROID_IDs of test devices that get every feature; the real list is not in the tree. */
    public static String[] TEST_DEVICES = new String[0];
    /** Installs first set up (pref sherlock_version) before this version code get every feature. */
    public static int PAID_FEATURES_VERSION = 1;
    /** Store product ids (products.InAppPurchase); set by AppConfig. */
    public static String SKU_MULTIPLE_ACCOUNTS;
    public static String SKU_WEAR_ONLY;
    public static String SKU_THEME_TEXT;
    public static String SKU_THEME_TEXT_HEADER;
    public static String SKU_THEME_TEXT_FOOTER;
    public static String SKU_THEME_OUTSIDE_FOOTER;
    public static String SKU_THEME_MATERIAL_OUTSIDE_FOOTER;
    public static String SKU_SOUND;
    public static String SKU_VIBRATE;
    public static String SKU_CONTACTS;
    public static String SKU_BLOCKER;
    public static String SKU_BLACKLIST;
    public static String SKU_UNLIMITED_MESSAGES;
    public static String SKU_UNLIMITED_ALIASES;
    public static String SKU_TTS;
    public static String SKU_REPOSITION;
    public static String SKU_LANGUAGES;
    public static String SKU_WHITELIST;
    public static String SKU_DONATION;
    public static String SKU_DONATION2;
    public static String SKU_DONATION3;
    public static String SKU_DONATION4;
    public static String SKU_DONATION5;

    /** The app's Pebble watch app (PebbleManager) and the sender name of Pebble notices (AlertSender). */
    public static java.util.UUID PEBBLE_UUID;
    public static String SENDER;

    /** Name of the app in the share text. */
    public static String getShareTitle() {
        return APP_NAME;
    }

    /** Web page of the app in the store, for the share text. */
    public static String getShareUrl() {
        return "https://play.google.com/store/apps/details?id=" + PACKAGE_NAME;
    }

    /** The app in the store app (upgrade, rate). */
    public static String getMarketUri() {
        return "market://details?id=" + PACKAGE_NAME;
    }

    /** The page that the lite build's ad banner (customviews.Ad) opens when tapped; set by AppConfig. */
    public static String adUrl;

    public static String getAdUrl() {
        return adUrl;
    }

    /** In-app purchases are offered in this build. */
    public static boolean isIapAvailable() {
        return MenuFlags.iapEnabled;
    }

    /** Lite build popups: turning popups off shows a one-time warning (lite_popup_disabled). */
    public static boolean LITE_POPUP;
    /** SMS alerts were removed from this build: the SMS settings only explain that. */
    public static boolean SMS_REMOVED;

    /** A lite build (isLite) stops its mail service once the paid package (PAID_PACKAGE) is installed. */
    public static boolean PAID_INSTALLED_CHECK;
    public static String PAID_PACKAGE;
    /** Locked builds drain the weekly "gas tank" (DozeReminder) and stop when it is empty. */
    public static boolean GAS_TANK_CHECK;
    /** The starter exports a backup and then re-imports the default profile (ACTION_ASYNC_BROADCAST). */
    public static boolean ASYNC_ENABLED;
    /** Profile file that the ACTION_DELETE_PROFILE step imports from external storage. */
    public static String FILE_DEFAULT_PROFILE = "default_profile.bak";
    /** Backup file on external storage (BackupManager). */
    public static String BACKUP_FILE_NAME = "mail_app_backup.bak";
    /** With pref is_ets set, accounts are scanned only while this app is the default SMS app. */
    public static String EMAIL_TO_SMS_PACKAGE;

    /** Notification channels: the silent "monitoring" one, the alert one, the app's notices. */
    public static String MONITOR_CHANNEL_ID = "monitor_channel";
    public static String MONITOR_CHANNEL_NAME = "Mail monitoring";
    public static String ALERT_CHANNEL_ID = "alert_channel";
    public static String ALERT_CHANNEL_NAME = "Mail alerts";
    public static String NOTIFICATION_CHANNEL_ID = "notice_channel";
    public static String NOTIFICATION_CHANNEL_NAME = "Notices";

    /** Actions of MailAppServiceStarter, MailAppService and MailAppEnvService. */
    public static final String ACTION_BOOT = "com.pelvofen.mailapplib.action.BOOT";
    public static final String ACTION_APP_UPDATED = "com.pelvofen.mailapplib.action.APP_UPDATED";
    public static final String ACTION_CHECK_MAIL = "com.pelvofen.mailapplib.action.CHECK_MAIL";
    public static final String ACTION_ALARM = "com.pelvofen.mailapplib.action.ALARM";
    public static final String ACTION_SCHEDULED_SCAN = "com.pelvofen.mailapplib.action.SCHEDULED_SCAN";
    public static final String ACTION_RESTART = "com.pelvofen.mailapplib.action.RESTART";
    public static final String ACTION_SYNC_PENDING = "com.pelvofen.mailapplib.action.SYNC_PENDING";
    public static final String ACTION_ENSURE_ENV = "com.pelvofen.mailapplib.action.ENSURE_ENV";
    public static final String ACTION_FORWARD = "com.pelvofen.mailapplib.action.FORWARD";
    public static final String ACTION_OPEN_ACCOUNT = "com.pelvofen.mailapplib.action.OPEN_ACCOUNT";
    public static final String ACTION_ASYNC_BROADCAST = "com.pelvofen.mailapplib.action.ASYNC_BROADCAST";
    public static final String ACTION_DELETE_PROFILE = "com.pelvofen.mailapplib.action.DELETE_PROFILE";
    public static final String ACTION_START_SERVICE = "com.pelvofen.mailapplib.action.START_SERVICE";
    public static final String ACTION_SHUTDOWN_ENV = "com.pelvofen.mailapplib.action.SHUTDOWN_ENV";
    public static final String ACTION_PLAY = "com.pelvofen.mailapplib.action.PLAY";
    public static final String ACTION_STOP_PLAY = "com.pelvofen.mailapplib.action.STOP_PLAY";
    public static final String ACTION_REPEAT_NOTIFICATION = "com.pelvofen.mailapplib.action.REPEAT_NOTIFICATION";
    public static final String ACTION_STOP_REPEAT = "com.pelvofen.mailapplib.action.STOP_REPEAT";
    public static final String ACTION_NEW_SMS = "com.pelvofen.mailapplib.action.NEW_SMS";
    public static final String ACTION_CANCEL_SCAN = "com.pelvofen.mailapplib.action.CANCEL_SCAN";
    public static final String ACTION_BATTERY = "com.pelvofen.mailapplib.action.BATTERY";
    public static final String ACTION_STOP_SERVICE = "com.pelvofen.mailapplib.action.STOP_SERVICE";
    public static final String ACTION_SEND_SMS = "com.pelvofen.mailapplib.action.SEND_SMS";
    public static final String ACTION_FORCE_SYNC = "com.pelvofen.mailapplib.action.FORCE_SYNC";
    public static final String ACTION_REFRESH_NO_SCAN = "com.pelvofen.mailapplib.action.REFRESH_NO_SCAN";
    public static final String ACTION_SCAN = "com.pelvofen.mailapplib.action.SCAN";
    /** The account list changed (an account was added, edited or deleted): reschedule and scan. */
    public static final String ACTION_RELOAD_ACCOUNTS = "com.pelvofen.mailapplib.action.RELOAD_ACCOUNTS";
    /**
     * The sound an alert gets when it has none: its list name, its path and its sound type (8, a
     * sound under the app's assets/Alerts).
     */
    public static String DEFAULT_SOUND_NAME;
    public static String DEFAULT_SOUND_PATH;
    public static int DEFAULT_SOUND_TYPE;
    /** Choosing a sound (or vibration) for one alert gives it to every alert of that type. */
    public static boolean applySoundToAllAlerts;
    /** Base name of the settings-and-data transfer file (extension .ent). */
    public static String TRANSFER_FILE;
    /** The popup theme (popup table _id) in use while pref active_popup_id is unset: the first one the provider seeds. */
    public static int DEFAULT_POPUP_ID = 1;

    /** Battery level extra of ACTION_BATTERY. */
    public static final String EXTRA_BATTERY_LEVEL = "battery_level";
    /** Stops the Wear send service (WearAppSendService). */
    public static final String ACTION_SHUTDOWN_SERVICES = "com.pelvofen.mailapplib.action.SHUTDOWN_SERVICES";

    private AppConstants() {
    }
}
