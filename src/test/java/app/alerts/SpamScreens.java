package app.alerts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import app.alerts.provider.AlertUris;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the spam filter's screen tests. */
public final class SpamScreens {
    private SpamScreens() {
    }

    /**
     * The app, behind its licence gate: only test code marks the build as a debug build. Its provider
     * is made here on the main thread, as a phone makes it at the start, not by a loader's thread.
     */
    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        app.getContentResolver().query(AlertUris.getAccountTableUri(), null, null, null, null).close();
        return app;
    }

    /** The last broadcast the app sent with this action. */
    public static Intent sent(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no broadcast " + action + " in " + sent);
    }

    /**
     * Runs the main looper, its clock included (the provider tells of an insert after 500 ms), until
     * done holds; loaders and tasks answer from background threads.
     */
    public static void settle(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
