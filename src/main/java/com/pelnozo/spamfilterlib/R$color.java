/*
 * Integer resource IDs for the library's accent, primary and primary-dark colours. The private
 * constructor prevents instances.
 */
package com.pelnozo.spamfilterlib;

public final class R$color {
    public static int colorAccent = 2131099698;
    public static int colorPrimary = 2131099699;
    public static int colorPrimaryDark = 2131099700;

    private R$color() {
    }
}
