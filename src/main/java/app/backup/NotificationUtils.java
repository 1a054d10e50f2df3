/*
 * Maps stored notification setting values to drawable ids, string resources or plain labels,
 * covering icon indexes, length codes, interval and duration milliseconds, and priority and
 * visibility keys. Each lookup is a chain of exact-value tests that ends in a fallback for any
 * other value; only getIntervalLabelText formats any value it is given. The instance fields hold
 * no state.
 */
package app.backup;

import com.pelvofen.mailapplib.R;

import java.util.ArrayList;

public final class NotificationUtils {

    public static final NotificationUtils instance = new NotificationUtils();

    private NotificationUtils() {
    }

    /**
     * Builds a new list of 21 icon ids on every call; the order matters because stored indexes
     * address it.
     */
    public static final ArrayList<Integer> getNotificationIcons() {
        ArrayList iconList = new ArrayList(32);
        ArrayList icons = iconList;
        iconList.add(Integer.valueOf(R.drawable.ic_not_exclamation));
        icons.add(Integer.valueOf(R.drawable.ic_not_chat));
        icons.add(Integer.valueOf(R.drawable.ic_not_audio));
        icons.add(Integer.valueOf(R.drawable.ic_not_exchange2));
        icons.add(Integer.valueOf(R.drawable.ic_not_gmail2));
        icons.add(Integer.valueOf(R.drawable.ic_not_aol2));
        icons.add(Integer.valueOf(R.drawable.ic_not_aim2));
        icons.add(Integer.valueOf(R.drawable.ic_not_yahoo2));
        icons.add(Integer.valueOf(R.drawable.ic_not_hotmail2));
        icons.add(Integer.valueOf(R.drawable.ic_not_icloud2));
        icons.add(Integer.valueOf(R.drawable.ic_not_other2));
        icons.add(Integer.valueOf(R.drawable.ic_not_3652));
        icons.add(Integer.valueOf(R.drawable.ic_list_exchange2));
        icons.add(Integer.valueOf(R.drawable.ic_list_gmail2));
        icons.add(Integer.valueOf(R.drawable.ic_list_aol2));
        icons.add(Integer.valueOf(R.drawable.ic_list_aim2));
        icons.add(Integer.valueOf(R.drawable.ic_list_yahoo2));
        icons.add(Integer.valueOf(R.drawable.ic_list_hotmail2));
        icons.add(Integer.valueOf(R.drawable.ic_list_icloud2));
        icons.add(Integer.valueOf(R.drawable.ic_list_other2));
        icons.add(Integer.valueOf(R.drawable.ic_list_3652));
        return iconList;
    }

    public static final int getIconResource(int index) {
        // An index outside 0 to 20 throws IndexOutOfBoundsException; every call rebuilds the whole
        // list.
        Object icon = getNotificationIcons().get(index);
        return ((Number) icon).intValue();
    }

    /**
     * 1 gives long_string and 2 gives short_short; 0 and every other value, for example 5, give
     * short_string.
     */
    public static final int getLengthLabelResource(int length) {
        if (length != 0) {
            if (length != 1) {
                if (length != 2) {
                    return R.string.short_string;
                }
                return R.string.short_short;
            }
            return R.string.long_string;
        }
        return R.string.short_string;
    }

    /**
     * Only 60000, 120000 and 600000 get their own labels; any other value, for example 30000,
     * shows "5 mins".
     */
    public static final String getIntervalLabel(int interval) {
        if (interval != 60000) {
            if (interval != 120000) {
                if (interval != 600000) {
                    return "5 mins";
                }
                return "10 mins";
            }
            return "2 mins";
        }
        return "1 min";
    }

    /**
     * Any interval in milliseconds as text: whole minutes ("1 min", "3 mins"), else seconds
     * ("45 secs"). Unlike getIntervalLabel it has no fallback, so 0 reads "0 mins".
     */
    public static final String getIntervalLabelText(int interval) {
        // 90000 is not a whole number of minutes, so it becomes 90000 / 1000 = 90 and shows "90
        // secs"; anything under 1000 truncates to "0 secs".
        if (interval % 60000 == 0) {
            int minutes = interval / 60000;
            return minutes + (minutes == 1 ? " min" : " mins");
        }
        int seconds = interval / 1000;
        return seconds + (seconds == 1 ? " sec" : " secs");
    }

    /**
     * Uses the same mapping and "5 mins" fallback as getIntervalLabel.
     */
    public static final String getDurationLabel(int duration) {
        if (duration != 60000) {
            if (duration != 120000) {
                if (duration != 600000) {
                    return "5 mins";
                }
                return "10 mins";
            }
            return "2 mins";
        }
        return "1 min";
    }

    public static final class PriorityNames {

        public static final PriorityNames instance = new PriorityNames();

        private PriorityNames() {
        }

        /**
         * -2 gives lowest, -1 low, 1 high and 2 highest; 0 and any other key give normal.
         */
        public static final int getPriorityLabelResource(int key) {
            if (key != -2) {
                if (key != -1) {
                    if (key != 0) {
                        if (key != 1) {
                            if (key != 2) {
                                return R.string.normal;
                            }
                            return R.string.highest;
                        }
                        return R.string.high;
                    }
                    return R.string.normal;
                }
                return R.string.low;
            }
            return R.string.lowest;
        }
    }

    public static final class VisibilityNames {

        public static final VisibilityNames instance = new VisibilityNames();

        private VisibilityNames() {
        }

        /**
         * -1 gives secret and 0 gives private; 1 and any other key give public.
         */
        public static final int getVisibilityLabelResource(int key) {
            if (key != -1) {
                if (key != 0) {
                    if (key != 1) {
                        return R.string.visibility_public;
                    }
                    return R.string.visibility_public;
                }
                return R.string.visibility_private;
            }
            return R.string.visibility_secret;
        }

        /**
         * Same key mapping as getVisibilityLabelResource, but it returns the hint strings.
         */
        public static final int getHintVisibilityLabelResource(int key) {
            if (key != -1) {
                if (key != 0) {
                    if (key != 1) {
                        return R.string.hint_visibility_public;
                    }
                    return R.string.hint_visibility_public;
                }
                return R.string.hint_visibility_private;
            }
            return R.string.hint_visibility_secret;
        }
    }
}
