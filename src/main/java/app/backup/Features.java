package app.backup;

/**
 * The optional features of the mail library that an app turns on; off unless the app's
 * {@code app.config.AppConfig.configure()} sets them.
 */
public final class Features {
    /** Notification cards: with alerts off, the settings offer to keep showing missed messages. */
    public static boolean cardsEnabled;

    /** Sections of the sound list: the user's own sounds, the app's sounds, the device's sounds. */
    public static boolean showUserSounds;
    public static boolean showAssetSounds;
    public static boolean showDeviceSounds;
    /** Text to speech as an alert sound, with its settings screen. */
    public static boolean showTtsOptions;
    /** The e-mail viewer answers in the app's own composer (else in the user's e-mail app). */
    public static boolean simpleComposerAvailable;
    /** The sound screen asks for the phone state, so alert sounds pause during calls. */
    public static boolean phoneStatePermission;
    /** The vibration list offers recording and editing the user's own patterns. */
    public static boolean customVibrationsEnabled;

    // Sections and rows of the advanced settings (SettingsFragment2).
    /** Sync: a gap before the sync section and the "ignore read mail" row. */
    public static boolean syncFeatures;
    /** The "optimize engine" row. */
    public static boolean optimizeEngineFeatures;
    /** The audio section title and the audio stream row. */
    public static boolean audioFeatures;
    /** The "alert during a phone call" row. */
    public static boolean phoneCallFeatures;
    /** The doze section title over the Wi-Fi sleep and battery optimisation rows. */
    public static boolean dozeEditorFeatures;
    /** The "disable doze" row and its trial notice. */
    public static boolean advancedDozeFeatures;
    /** The "enable watch app" row. */
    public static boolean watchAppFeatures;

    /** The command pickers offer "remove the notice" (command 1). */
    public static boolean canDelete;
    /** The watch command picker offers "remove all notices" (command 4). */
    public static boolean canDeleteAll;

    // The kinds of e-mail trigger that the alert editor's trigger picker (TriggerDialogFragment)
    // offers besides sender, subject and message text.
    public static boolean domainTrigger;
    public static boolean accountTrigger;
    public static boolean senderContactTrigger;
    public static boolean senderFavoriteContactTrigger;
    public static boolean recipientTrigger;
    public static boolean priorityTrigger;
    public static boolean customTrigger;

    // The account editor (AccountSettingsFragment) and its dialogs.
    /** Exchange accounts may use Exchange Web Services (ExchangeTypeDialog shows the EWS choice). */
    public static boolean exchangeEnabled;
    /** The account's notification icon row. */
    public static boolean showIcons;
    /** The archive folder row of IMAP accounts. */
    public static boolean showArchiveFolder;
    /** The spam folder row of IMAP accounts, and the offer to set it after a connection check. */
    public static boolean showSpamFolder;
    /** The second e-mail app row under the e-mail app row, while the app is "Email Viewer". */
    public static boolean enableClientPicker;

    private Features() {
    }
}
