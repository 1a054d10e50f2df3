/*
 * Integer IDs for the app's menu resources, held as public static fields; the private constructor
 * stops instantiation.
 */
package com.pelnozo.emailspamfilter;

public final class R$menu {

    public static int activity_email_spam_filter_drawer = 2131558401;

    public static int email_spam_filter = 2131558411;

    public static int fragment_blacklist = 2131558418;

    public static int fragment_history = 2131558424;

    public static int fragment_whitelist = 2131558430;

    private R$menu() {
    }
}
