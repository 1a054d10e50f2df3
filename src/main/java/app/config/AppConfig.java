package app.config;

import app.backup.AppConstants;

/** This app's values of the mail library's AppConstants. */
public final class AppConfig {
    private AppConfig() {
    }

    public static void configure() {
        AppConstants.AUTHORITY = "com.pelnozo.emailspamfilter.provider";
        AppConstants.DATABASE_NAME = "emailspamfilter.db";
        AppConstants.APP_NAME = "Email Spam Filter";
    }
}
