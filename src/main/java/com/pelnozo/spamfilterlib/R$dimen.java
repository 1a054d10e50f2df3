/*
 * Integer resource IDs for the library's horizontal and vertical activity margins and its floating
 * button margin.
 */
package com.pelnozo.spamfilterlib;

public final class R$dimen {
    public static int activity_horizontal_margin = 2131165266;
    public static int activity_vertical_margin = 2131165267;
    public static int fab_margin = 2131165354;

    private R$dimen() {
    }
}
