/*
 * Integer resource ID for the app name string, holding the same value as spamfilterlib's app_name.
 */
package com.sonyericsson.extras.liveware.sdk;

public final class R$string {
    public static int app_name = 2131820644;

    private R$string() {
    }
}
