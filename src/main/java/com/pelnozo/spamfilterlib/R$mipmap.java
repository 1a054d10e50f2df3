/*
 * Integer resource ID for the library's launcher icon, with no instances allowed.
 */
package com.pelnozo.spamfilterlib;

public final class R$mipmap {
    public static int ic_launcher = 2131623939;

    private R$mipmap() {
    }
}
