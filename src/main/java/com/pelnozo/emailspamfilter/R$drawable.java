/*
 * Integer IDs for the app's drawable resources, held as public static fields; the private
 * constructor stops instantiation.
 */
package com.pelnozo.emailspamfilter;

public final class R$drawable {

    public static int a1 = 2131230727;

    public static int add = 2131230809;

    public static int change_spam = 2131230859;

    public static int envelope_white = 2131230889;

    public static int filter = 2131230890;

    public static int guide_history = 2131230897;

    public static int guide_history_confirmed = 2131230898;

    /**
     * Has the same name as R$mipmap.ic_launcher_foreground but a different value, since the two
     * are resources of different types.
     */
    public static int ic_launcher_foreground = 2131230939;

    public static int ic_launcher_small_icon = 2131230944;

    public static int ic_menu_camera = 2131230976;

    public static int ic_menu_email = 2131230982;

    public static int ic_menu_gallery = 2131230988;

    public static int ic_menu_guide = 2131230989;

    public static int ic_menu_lock = 2131230994;

    public static int ic_menu_manage = 2131230995;

    public static int ic_menu_recent_history = 2131231000;

    public static int ic_menu_search = 2131231005;

    public static int ic_menu_send = 2131231006;

    public static int ic_menu_settings = 2131231007;

    public static int ic_menu_share = 2131231008;

    public static int ic_menu_slideshow = 2131231009;

    public static int ic_menu_unlock = 2131231014;

    public static int ic_not_exclamation = 2131231044;

    public static int launcher_stylish = 2131231070;

    /**
     * The four selector_list_ entries have consecutive values.
     */
    public static int selector_list_bottom = 2131231127;

    public static int selector_list_middle = 2131231128;

    public static int selector_list_singleton = 2131231129;

    public static int selector_list_top = 2131231130;

    public static int shape_green = 2131231132;

    public static int side_nav_bar = 2131231133;

    /**
     * train_step_1 and train_step_2 have consecutive values.
     */
    public static int train_step_1 = 2131231148;

    public static int train_step_2 = 2131231149;

    public static int z1 = 2131231156;

    private R$drawable() {
    }
}
