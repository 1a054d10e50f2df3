/*
 * Cuts a text into notification-sized parts using limits from the default preferences: a maximum
 * number of parts, a part size, reverse order and part numbering. split fills the instance's own
 * list, reverses it if set, and then appends a "[i/n]" counter to each part. The same list object
 * is returned on every call and is cleared at the start of the next split, so callers that keep
 * results must copy them.
 */
package app.alert;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.prefs.PrefsProvider;

import java.util.ArrayList;
import java.util.Collections;

import kotlin.jvm.internal.Intrinsics;

public final class MessageSplitter {

    private final ArrayList messages;
    private final int maxNotifications;
    /**
     * The part length limit; when numbering is on it is 8 less than the stored preference, 152 by
     * default.
     */
    private int notificationSize;
    private final boolean reverseOrder;
    private final boolean annotate;

    public MessageSplitter(Context context) {
        messages = new ArrayList();
        SharedPreferences defaultPrefs = PrefsProvider.getDefaultPrefs(context);
        maxNotifications = defaultPrefs.getInt("max_notifications", 3);
        notificationSize = defaultPrefs.getInt("notification_size", 160);
        reverseOrder = defaultPrefs.getBoolean("notification_reverse", true);
        annotate = defaultPrefs.getBoolean("notification_annotate", true);
        if (annotate) {
            // leave room for the "[n/m]" part counter
            notificationSize -= 8;
        }
    }

    /**
     * Returns the internal list itself; the size limit does not count the counter suffix, which
     * the 8-character allowance leaves room for.
     */
    public final ArrayList split(String s) {
        Intrinsics.checkNotNullParameter(s, "string");
        splitInto(s);
        if (reverseOrder) {
            Collections.reverse(messages);
        }
        if (annotate) {
            if (reverseOrder) {
                numberMessagesReverse();
            } else {
                numberMessages();
            }
        }
        return messages;
    }

    // Cuts the text into at most maxNotifications parts, breaking at the last whitespace within the size limit.
    private final void splitInto(String s) {
        messages.clear();
        // Text left over once maxNotifications parts have been taken is dropped. With size 152,
        // three parts and 500 characters without spaces, the parts are 0..151, 152..303 and
        // 304..455, and the last 44 characters are lost.
        for (; ; ) {
            if (messages.size() >= maxNotifications) {
                return;
            }
            if (TextUtils.isEmpty(s)) {
                return;
            }
            if (s.length() <= notificationSize) {
                messages.add(s);
                return;
            }
            int idx = notificationSize;
            // The input is longer than notificationSize here, so charAt(notificationSize) is in
            // range; the search runs from that index down to 0.
            for (int i = idx; -1 < i; i--) {
                if (Character.isWhitespace(s.charAt(i))) {
                    idx = i;
                    break;
                }
            }
            // A whitespace only at index 0, or none at all, gives a hard cut at the size limit
            // rather than an empty part.
            if (idx == 0) {
                idx = notificationSize;
            }
            ArrayList arrayList = messages;
            String substring = s.substring(0, idx);
            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            arrayList.add(substring);
            if (idx < s.length()) {
                // Skips the whitespace at the break. With size 152 and a space at 150, the part is
                // 0..149 and the rest starts at 151. A cut without whitespace keeps every character.
                s = s.substring(Character.isWhitespace(s.charAt(idx)) ? idx + 1 : idx);
                Intrinsics.checkNotNullExpressionValue(s, "this as java.lang.String).substring(startIndex)");
            } else {
                s = "";
            }
        }
    }

    /**
     * Appends a new line and "[i/n]" to each part, with i starting at 1 and n the number of parts.
     */
    private final void numberMessages() {
        StringBuilder stringBuilder = new StringBuilder();
        int size = messages.size();
        for (int i = 0; i < size; i++) {
            stringBuilder.setLength(0);
            stringBuilder.append((String) messages.get(i));
            stringBuilder.append("\n");
            stringBuilder.append("[");
            stringBuilder.append((i + 1));
            stringBuilder.append("/");
            stringBuilder.append(size);
            stringBuilder.append("]");
            messages.set(i, stringBuilder.toString());
        }
    }

    /**
     * Labels depend only on list position, so the result matches numberMessages; after the
     * reversal in split, the last part of the text is labelled [1/n].
     */
    private final void numberMessagesReverse() {
        StringBuilder stringBuilder = new StringBuilder();
        int size = messages.size();
        for (int i = size - 1; -1 < i; i--) {
            stringBuilder.setLength(0);
            stringBuilder.append((String) messages.get(i));
            stringBuilder.append("\n");
            stringBuilder.append("[");
            stringBuilder.append((i + 1));
            stringBuilder.append("/");
            stringBuilder.append(size);
            stringBuilder.append("]");
            messages.set(i, stringBuilder.toString());
        }
    }
}
