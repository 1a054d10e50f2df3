/*
 * Integer resource IDs for the library's views: the settings action, the main content, the
 * floating button and the toolbar.
 */
package com.pelnozo.spamfilterlib;

public final class R$id {

    public static int action_settings = 2131296325;

    public static int content_main = 2131296599;
    public static int fab = 2131296713;
    public static int toolbar = 2131297222;

    private R$id() { }
}
