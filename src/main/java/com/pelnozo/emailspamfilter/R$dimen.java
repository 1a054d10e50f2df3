/*
 * Integer IDs for the app's dimension resources, held as public static fields; the private
 * constructor stops instantiation.
 */
package com.pelnozo.emailspamfilter;

public final class R$dimen {

    /**
     * Values rise in the same order as the field names.
     */
    public static int activity_horizontal_margin = 2131165266;

    public static int activity_vertical_margin = 2131165267;

    public static int appbar_padding = 2131165268;

    public static int appbar_padding_top = 2131165269;

    public static int fab_margin = 2131165354;

    public static int nav_header_height = 2131165764;

    public static int nav_header_vertical_spacing = 2131165765;

    public static int text_margin = 2131165829;

    private R$dimen() {
    }
}
