/*
 * Hands out notification ids from a counter kept in the default preferences, so successive
 * allocators continue where the last one stopped. nextId advances the stored value by one and
 * wraps it to 8192 once it passes the limit set by the number of notifications kept.
 */
package notifications;

import app.prefs.PrefsProvider;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public final class NotificationIdAllocator {
    private static final String TAG = NotificationIdAllocator.class.getName();
    private static final ArrayList<Integer> pendingIds = new ArrayList<>();

    private final SharedPreferences prefs;
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }

    public NotificationIdAllocator(Context context) {
        SharedPreferences defaultPreferences = PrefsProvider.getDefaultSharedPreferences(context);
        this.prefs = defaultPreferences;
    }

    public final int nextId() {
        // Ids run from 8192 upwards and wrap once they pass the number of notifications kept
        int nextId = prefs.getInt("message_notification_base_id", 8192);
        int i = nextId + 1;
        // Values past 16896 restart at 8192 before the count check.
        int id = i > 16896 ? 8192 : i;
        int notificationCount = prefs.getInt("number_of_notifications", 1);
        // With a count of 3, stored 8193 gives 8194, while stored 8194 gives 8195, which exceeds
        // 8194 and wraps to 8192. With a count of 1 and the default start, every call returns
        // 8192.
        if (id > 8191 + notificationCount) {
            id = 8192;
        }
        prefs.edit().putInt("message_notification_base_id", id).apply();
        return id;
    }
}
