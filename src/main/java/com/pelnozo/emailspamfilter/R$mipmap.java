/*
 * Integer IDs for the app's mipmap resources, held as public static fields; the private
 * constructor stops instantiation.
 */
package com.pelnozo.emailspamfilter;

public final class R$mipmap {

    public static int ic_launcher = 2131623939;

    public static int ic_launcher_foreground = 2131623940;

    public static int ic_launcher_round = 2131623941;

    private R$mipmap() {
    }
}
