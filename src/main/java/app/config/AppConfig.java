package app.config;

import app.backup.AppConstants;
import app.backup.Features;

/** This app's values of the mail library's AppConstants. */
public final class AppConfig {
    private AppConfig() {
    }

    public static void configure() {
        AppConstants.AUTHORITY = "com.pelnozo.emailspamfilter.provider";
        AppConstants.DATABASE_NAME = "emailspamfilter.db";
        AppConstants.APP_NAME = "Email Spam Filter";
        AppConstants.PACKAGE_NAME = "com.pelnozo.emailspamfilter";
        AppConstants.DEFAULT_SOUND_NAME = "Chime";
        AppConstants.DEFAULT_SOUND_PATH = "Alerts/Default/Chime.wav";
        AppConstants.DEFAULT_SOUND_TYPE = 8;
        AppConstants.TRANSFER_FILE = "email_spam_filter";
        AppConstants.supportEmail = "support@example.com";
        // The guide is the asset MainActivity's Guide entry opens; the FAQ and the community are
        // web pages of the app's site (the first commit names its site under the .example domain).
        AppConstants.guideUrl = "file:///android_asset/guide.html";
        AppConstants.faqUrl = "https://support.example/faq";
        AppConstants.communityUrl = "https://support.example/community";
        // The usage limit of an unpaid install (the doze "gas tank") and the lite build's paid-app check stay in force.
        AppConstants.GAS_TANK_CHECK = true;
        AppConstants.PAID_INSTALLED_CHECK = true;
        AppConstants.licenseEnabled = true;
        AppConstants.SENDER = AppConstants.APP_NAME;
        // The id of the app's Pebble watch app is not in the tree: a fixed id made from the package name.
        AppConstants.PEBBLE_UUID = java.util.UUID.nameUUIDFromBytes(AppConstants.PACKAGE_NAME.getBytes());
        AppConstants.SKU_MULTIPLE_ACCOUNTS = "multiple_accounts";
        AppConstants.SKU_WEAR_ONLY = "wear_only";
        AppConstants.SKU_THEME_TEXT = "theme_text";
        AppConstants.SKU_THEME_TEXT_HEADER = "theme_text_header";
        AppConstants.SKU_THEME_TEXT_FOOTER = "theme_text_footer";
        AppConstants.SKU_THEME_OUTSIDE_FOOTER = "theme_outside_footer";
        AppConstants.SKU_THEME_MATERIAL_OUTSIDE_FOOTER = "theme_material_outside_footer";
        AppConstants.SKU_SOUND = "sound";
        AppConstants.SKU_VIBRATE = "vibrate";
        AppConstants.SKU_CONTACTS = "contacts";
        AppConstants.SKU_BLOCKER = "blocker";
        AppConstants.SKU_BLACKLIST = "blacklist";
        AppConstants.SKU_UNLIMITED_MESSAGES = "unlimited_messages";
        AppConstants.SKU_UNLIMITED_ALIASES = "unlimited_aliases";
        AppConstants.SKU_TTS = "tts";
        AppConstants.SKU_REPOSITION = "reposition";
        AppConstants.SKU_LANGUAGES = "languages";
        AppConstants.SKU_WHITELIST = "whitelist";
        AppConstants.SKU_DONATION = "donation";
        AppConstants.SKU_DONATION2 = "donation2";
        AppConstants.SKU_DONATION3 = "donation3";
        AppConstants.SKU_DONATION4 = "donation4";
        AppConstants.SKU_DONATION5 = "donation5";
        Features.showUserSounds = true;
        Features.showAssetSounds = true;
        Features.showDeviceSounds = true;
        Features.showTtsOptions = true;
        Features.simpleComposerAvailable = true;
        Features.phoneStatePermission = true;
        Features.customVibrationsEnabled = true;
        Features.audioFeatures = true;
        Features.phoneCallFeatures = true;
        Features.dozeEditorFeatures = true;
        // Spam is moved to the account's spam folder on the server.
        Features.showSpamFolder = true;
        Features.showIcons = true;
        Features.enableClientPicker = true;
    }
}
