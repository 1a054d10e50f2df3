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

    private AppConstants() {
    }
}
