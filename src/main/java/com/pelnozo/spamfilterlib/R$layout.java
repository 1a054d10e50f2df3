/*
 * Integer resource IDs for the library's main activity layout and its content layout.
 */
package com.pelnozo.spamfilterlib;

public final class R$layout {
    public static int activity_main = 2131492900;
    public static int content_main = 2131492921;

    private R$layout() {
    }
}
