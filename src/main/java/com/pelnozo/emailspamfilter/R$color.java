/*
 * Integer IDs for the app's color resources, held as public static fields for lookup by name; the
 * private constructor stops instantiation.
 */
package com.pelnozo.emailspamfilter;

public final class R$color {

    /**
     * The fields are not final, so their values are read at runtime rather than copied into
     * callers as constants.
     */
    public static int colorAccent = 2131099698;

    public static int colorPrimary = 2131099699;

    public static int colorPrimaryDark = 2131099700;

    public static int green = 2131099759;

    public static int ic_launcher_background = 2131099763;

    public static int pink = 2131100234;

    public static int txt_list_footer = 2131100266;

    public static int txt_list_header = 2131100267;

    private R$color() {
    }
}
