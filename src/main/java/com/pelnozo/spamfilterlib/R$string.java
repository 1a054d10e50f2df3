/*
 * Integer resource IDs for the library's settings action label and app name string.
 */
package com.pelnozo.spamfilterlib;

public final class R$string {
    public static int action_settings = 2131820594;
    public static int app_name = 2131820644;

    private R$string() {
    }
}
