/*
 * Holds the attribute ID array for CircleImageView and the index of each attribute within it. For
 * example, civ_border_width is index 2, so CircleImageView[2] is 2130968753.
 */
package com.pelvofen.mailapplib;

public final class R$styleable {
    public static int[] CircleImageView = {2130968751, 2130968752, 2130968753, 2130968754};
    public static int CircleImageView_civ_border_color = 0;
    public static int CircleImageView_civ_border_overlay = 1;
    public static int CircleImageView_civ_border_width = 2;
    public static int CircleImageView_civ_fill_color = 3;

    private R$styleable() {
    }
}
