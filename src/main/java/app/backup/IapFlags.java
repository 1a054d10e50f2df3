package app.backup;

/**
 * In-app purchases of the build (BillingManager): whether the features are sold at all
 * (IAP_ENABLED), and which products the store is asked about. This build sells all of them.
 */
public final class IapFlags {
    public static boolean IAP_ENABLED = true;
    public static boolean MULTIPLE_ACCOUNTS = true;
    public static boolean CONTACTS = true;
    public static boolean WEAR_ONLY = true;
    public static boolean SOUND = true;
    public static boolean VIBRATE = true;
    public static boolean BLOCKER = true;
    public static boolean BLACKLIST = true;
    public static boolean UNLIMITED_MESSAGES = true;
    public static boolean UNLIMITED_ALIASES = true;
    public static boolean TTS = true;
    public static boolean REPOSITION = true;
    public static boolean LANGUAGES = true;
    public static boolean DONATION = true;
    public static boolean DONATION2 = true;
    public static boolean DONATION3 = true;
    public static boolean DONATION4 = true;
    public static boolean DONATION5 = true;

    private IapFlags() {
    }
}
