/*
 * Integer IDs for the app's layout resources, held as public static fields; the private
 * constructor stops instantiation.
 */
package com.pelnozo.emailspamfilter;

public final class R$layout {

    public static int activity_main = 2131492900;

    public static int activity_whitelist = 2131492909;

    public static int app_bar_main = 2131492913;

    public static int content_email_spam_filter = 2131492920;

    public static int content_main = 2131492921;

    public static int dialog_training = 2131492983;

    /**
     * fragment_blacklist and fragment_whitelist share their names with entries in R$menu, but the
     * values differ because layouts and menus are separate resource types.
     */
    public static int fragment_blacklist = 2131492992;

    public static int fragment_item = 2131492995;

    public static int fragment_item_list = 2131492996;

    public static int fragment_stats = 2131492999;

    public static int fragment_whitelist = 2131493002;

    public static int list = 2131493007;

    public static int nav_header_main = 2131493059;

    public static int row_header = 2131493107;

    public static int row_history = 2131493108;

    public static int row_stats = 2131493123;

    public static int row_stats_header = 2131493124;

    private R$layout() {
    }
}
