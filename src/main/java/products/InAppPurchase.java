/*
 * Maps each purchasable product of the app to its store id and store type. getProductId returns
 * the AppConstants.SKU_* string of the same name for the constant it is called on, and
 * getProductType gives the same "inapp" type for every one, so a caller gets both values a store
 * request needs from a single constant.
 */
package products;

import app.backup.AppConstants;

/**
 * The store products of the app (one-time "inapp" purchases), by their store ids in
 * AppConstants.SKU_*. A purchase or product detail whose id is not here is refused (Inventory).
 */
public enum InAppPurchase {
    /**
     * The constant names match the AppConstants fields that getProductId returns, so the enum
     * reads as a one-to-one table from constant to store id.
     */
    SKU_MULTIPLE_ACCOUNTS,
    SKU_WEAR_ONLY,
    SKU_THEME_TEXT,
    SKU_THEME_TEXT_HEADER,
    SKU_THEME_TEXT_FOOTER,
    SKU_THEME_OUTSIDE_FOOTER,
    SKU_THEME_MATERIAL_OUTSIDE_FOOTER,
    SKU_SOUND,
    SKU_VIBRATE,
    SKU_CONTACTS,
    SKU_BLOCKER,
    SKU_BLACKLIST,
    SKU_UNLIMITED_MESSAGES,
    SKU_UNLIMITED_ALIASES,
    SKU_TTS,
    SKU_REPOSITION,
    SKU_LANGUAGES,
    SKU_WHITELIST,
    SKU_DONATION,
    SKU_DONATION2,
    SKU_DONATION3,
    SKU_DONATION4,
    SKU_DONATION5;

    /** The store id, as AppConfig set it. */
    public String getProductId() {
        // Every constant but SKU_DONATION5 has its own case, so only SKU_DONATION5 reaches the
        // default branch; a constant added to the enum without its own case would report the fifth
        // donation id as well.
        switch (this) {
            case SKU_MULTIPLE_ACCOUNTS: return AppConstants.SKU_MULTIPLE_ACCOUNTS;
            case SKU_WEAR_ONLY: return AppConstants.SKU_WEAR_ONLY;
            case SKU_THEME_TEXT: return AppConstants.SKU_THEME_TEXT;
            case SKU_THEME_TEXT_HEADER: return AppConstants.SKU_THEME_TEXT_HEADER;
            case SKU_THEME_TEXT_FOOTER: return AppConstants.SKU_THEME_TEXT_FOOTER;
            case SKU_THEME_OUTSIDE_FOOTER: return AppConstants.SKU_THEME_OUTSIDE_FOOTER;
            case SKU_THEME_MATERIAL_OUTSIDE_FOOTER: return AppConstants.SKU_THEME_MATERIAL_OUTSIDE_FOOTER;
            case SKU_SOUND: return AppConstants.SKU_SOUND;
            case SKU_VIBRATE: return AppConstants.SKU_VIBRATE;
            case SKU_CONTACTS: return AppConstants.SKU_CONTACTS;
            case SKU_BLOCKER: return AppConstants.SKU_BLOCKER;
            case SKU_BLACKLIST: return AppConstants.SKU_BLACKLIST;
            case SKU_UNLIMITED_MESSAGES: return AppConstants.SKU_UNLIMITED_MESSAGES;
            case SKU_UNLIMITED_ALIASES: return AppConstants.SKU_UNLIMITED_ALIASES;
            case SKU_TTS: return AppConstants.SKU_TTS;
            case SKU_REPOSITION: return AppConstants.SKU_REPOSITION;
            case SKU_LANGUAGES: return AppConstants.SKU_LANGUAGES;
            case SKU_WHITELIST: return AppConstants.SKU_WHITELIST;
            case SKU_DONATION: return AppConstants.SKU_DONATION;
            case SKU_DONATION2: return AppConstants.SKU_DONATION2;
            case SKU_DONATION3: return AppConstants.SKU_DONATION3;
            case SKU_DONATION4: return AppConstants.SKU_DONATION4;
            default: return AppConstants.SKU_DONATION5;
        }
    }

    /** Every product is a one-time purchase. */
    public String getProductType() {
        return "inapp";
    }
}
