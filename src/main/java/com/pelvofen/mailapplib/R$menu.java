/*
 * Maps menu resource names to fixed int IDs, the kind of value that Android's menu inflation
 * takes. Like the other resource classes here, it holds only static fields and has a private
 * constructor, so it is never instantiated.
 */
package com.pelvofen.mailapplib;

public final class R$menu {
    public static int activity_editor = 2131558400;
    /**
     * Values rise in name order but with gaps: activity_editor is 2131558400 and activity_record
     * is 2131558402, and fragment_account jumps to 2131558412.
     */
    public static int activity_record = 2131558402;
    public static int context_choose_vibration = 2131558403;
    public static int context_delete = 2131558404;
    public static int context_history = 2131558405;
    public static int fragment_account = 2131558412;
    public static int fragment_account_edit = 2131558413;
    public static int fragment_alert_edit = 2131558414;
    public static int fragment_alert_order = 2131558415;
    public static int fragment_battery = 2131558416;
    public static int fragment_battery_edit = 2131558417;
    public static int fragment_canned = 2131558419;
    public static int fragment_configure_accessories = 2131558420;
    public static int fragment_data = 2131558421;
    public static int fragment_email_compose = 2131558422;
    public static int fragment_email_viewer = 2131558423;
    public static int fragment_history = 2131558424;
    public static int fragment_log = 2131558425;
    public static int fragment_popup_editor = 2131558426;
    public static int fragment_profile = 2131558427;
    public static int fragment_transfer = 2131558428;
    public static int fragment_tts = 2131558429;
    public static int framework = 2131558431;
    public static int mailapplib_activity_main = 2131558432;

    private R$menu() {
    }
}
