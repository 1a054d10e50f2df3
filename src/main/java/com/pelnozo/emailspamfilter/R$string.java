/*
 * Integer IDs for the app's string resources, held as public static non-final fields and read at
 * runtime; the private constructor stops instantiation.
 */
package com.pelnozo.emailspamfilter;

public final class R$string {

    public static int action_settings = 2131820594;

    public static int add_contact = 2131820597;

    public static int add_email_alert = 2131820598;

    public static int adult = 2131820608;

    public static int alert_data = 2131820617;

    /**
     * Same name as the preference key that EmailSpamFilterApplication defaults to true, but this
     * field holds a resource ID, not that key.
     */
    public static int alerts_enabled = 2131820631;

    public static int alerts_instructions = 2131820632;

    public static int app_name = 2131820644;

    public static int app_support = 2131820647;

    public static int arabic = 2131820654;

    public static int attachments = 2131820660;

    public static int auto_defend_enabled = 2131820665;

    public static int auto_defense = 2131820666;

    public static int baby = 2131820672;

    public static int blacklist = 2131820696;

    public static int block_spam_phrases = 2131820697;

    public static int cjk = 2131820804;

    public static int confidence = 2131820896;

    public static int custom_white_list_footer = 2131820918;

    public static int cyrillic = 2131820921;

    public static int delete_all_history = 2131820948;

    public static int dialog_data_rest_message = 2131820978;

    public static int elder_statesman = 2131821068;

    public static int email_alerts = 2131821075;

    public static int footer_auto = 2131821148;

    /**
     * footer_blacklist_10 sorts before footer_blacklist_3, because names are ordered as text and
     * not as numbers; the values follow that same order.
     */
    public static int footer_blacklist_10 = 2131821149;

    public static int footer_blacklist_3 = 2131821150;

    public static int footer_simple_steps = 2131821151;

    public static int format_share = 2131821159;

    public static int header_detection = 2131821183;

    public static int header_training = 2131821184;

    /**
     * Each hint_ string shares its suffix with another field, such as hint_arabic with arabic here
     * and R$id.arabic.
     */
    public static int hint_alerts_enabled = 2131821208;

    public static int hint_arabic = 2131821211;

    public static int hint_attachments = 2131821215;

    public static int hint_auto_defend_enabled = 2131821218;

    public static int hint_blacklist = 2131821224;

    public static int hint_block_spam_phrases = 2131821225;

    public static int hint_cjk = 2131821237;

    public static int hint_confidence = 2131821245;

    public static int hint_cyrillic = 2131821252;

    public static int hint_mark_read = 2131821304;

    public static int hint_notifications = 2131821316;

    public static int hint_open_to_history = 2131821319;

    public static int hint_spam_phrase_sensitivity = 2131821364;

    public static int hint_train = 2131821378;

    public static int hint_whitelist = 2131821402;

    public static int history = 2131821405;

    public static int history_data = 2131821406;

    public static int history_explanation = 2131821408;

    public static int import_instructions = 2131821451;

    public static int kindergartener = 2131821480;

    public static int mark_read = 2131821559;

    public static int menu_contact_support = 2131821601;

    public static int menu_history = 2131821614;

    public static int menu_settings = 2131821633;

    public static int menu_show_hidden = 2131821634;

    public static int menu_stats = 2131821636;

    public static int my_defense = 2131821712;

    public static int navigation_drawer_close = 2131821716;

    public static int navigation_drawer_open = 2131821717;

    public static int no_accounts_message = 2131821724;

    public static int no_history = 2131821734;

    public static int no_sound_for_spam = 2131821739;

    public static int num_selected = 2131821769;

    public static int open_to_history = 2131821787;

    public static int percent = 2131821812;

    public static int processing_mail = 2131821873;

    public static int read = 2131821890;

    public static int send_instructions = 2131821955;

    public static int share_subject = 2131821974;

    public static int spam_confidence = 2131822029;

    public static int spam_phrase_sensitivity = 2131822031;

    /**
     * The stat_ strings pair by suffix with the row_ IDs in R$id.
     */
    public static int stat_auto_detected = 2131822052;

    public static int stat_blacklisted = 2131822053;

    public static int stat_emails_checked = 2131822054;

    public static int stat_emails_digested = 2131822055;

    public static int stat_ham = 2131822056;

    public static int stat_spam = 2131822057;

    public static int stat_spam_filtered = 2131822058;

    public static int stat_status = 2131822059;

    public static int stats = 2131822064;

    public static int tab_text_1 = 2131822093;

    public static int tab_text_2 = 2131822094;

    public static int teen = 2131822096;

    public static int test_1 = 2131822099;

    public static int test_2 = 2131822100;

    public static int title_activity_whitelist_new = 2131822114;

    public static int title_sensitivity = 2131822121;

    public static int toddler = 2131822126;

    public static int train = 2131822134;

    public static int train_hint = 2131822135;

    /**
     * train_step1 to train_step3 have consecutive values.
     */
    public static int train_step1 = 2131822136;

    public static int train_step2 = 2131822137;

    public static int train_step3 = 2131822138;

    public static int whitelist = 2131822249;

    public static int write = 2131822257;

    public static int young_adult = 2131822264;

    private R$string() {
    }
}
