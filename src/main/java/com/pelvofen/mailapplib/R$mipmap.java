/*
 * Maps four mipmap resource names to fixed int IDs, held as static fields in a class that cannot
 * be instantiated.
 */
package com.pelvofen.mailapplib;

public final class R$mipmap {
    public static int ic_android = 2131623936;
    public static int ic_android_foreground = 2131623937;
    public static int ic_android_round = 2131623938;
    public static int ic_launcher = 2131623939;

    private R$mipmap() {
    }
}
