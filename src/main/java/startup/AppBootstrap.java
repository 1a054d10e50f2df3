package startup;

import android.app.Application;
import android.content.Context;

import app.alerts.provider.AlertUris;

/**
 * The start-up step that needs the app's configuration: once AppConfig.configure() has set
 * AppConstants, builds what is derived from it (the content URIs of the app's provider). The
 * library's onCreate (MailApp) and the app's onCreate both call it; the work runs once.
 */
public final class AppBootstrap {
    private static boolean done;

    private AppBootstrap() {
    }

    public static void initialize(Application application) {
        init(application);
    }

    public static synchronized void init(Context context) {
        if (done) {
            return;
        }
        AlertUris.initUris();
        done = true;
    }
}
