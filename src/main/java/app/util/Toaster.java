package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/** Toasts and the plain intents (open a screen, a web page, an e-mail) that screens share. */
public final class Toaster {
    public static final Toaster INSTANCE = new Toaster();

    private Toaster() {
    }

    /** A toast of the given length (Toast.LENGTH_SHORT or LENGTH_LONG); nothing without a context. */
    public static void show(Context context, String text, int duration) {
        if (context != null) {
            Toast.makeText(context, text, duration).show();
        }
    }

    /** The same toast as show(), under the name some callers use. */
    public static void toast(Context context, String text, int duration) {
        show(context, text, duration);
    }

    /** Opens a web page in the user's browser. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            show(context, "No browser found", Toast.LENGTH_SHORT);
        }
    }

    public static void startActivity(Activity activity, Class<?> activityClass) {
        startActivity(activity, activityClass, null);
    }

    /** Opens one of the app's screens; the bundle, if any, becomes the intent's extras. */
    public static void startActivity(Activity activity, Class<?> activityClass, Bundle extras) {
        Intent intent = new Intent(activity, activityClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
    }

    /** The short "something went wrong" toast of a failed step. */
    public static void showError(Context context) {
        if (context != null) {
            show(context, context.getString(com.pelvofen.mailapplib.R.string.generic_problem), Toast.LENGTH_SHORT);
        }
    }

    /** Opens the user's mail app on a new message to address with the given subject. */
    public static void sendEmail(Context context, String address, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, android.net.Uri.fromParts("mailto", address == null ? "" : address, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            show(context, "No e-mail app found", Toast.LENGTH_SHORT);
        }
    }
}
