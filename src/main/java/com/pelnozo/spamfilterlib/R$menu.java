/*
 * Integer resource ID for the library's main options menu, with no instances allowed.
 */
package com.pelnozo.spamfilterlib;

public final class R$menu {
    public static int menu_main = 2131558433;

    private R$menu() {
    }
}
