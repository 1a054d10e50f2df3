/*
 * Integer values for the app's ID resources, held as public static non-final fields; the private
 * constructor stops instantiation.
 */
package com.pelnozo.emailspamfilter;

public final class R$id {

    public static int action_search = 2131296324;

    public static int arabic = 2131296351;

    /**
     * attachments, blacklist, block_spam_phrases, confidence, mark_read, notifications,
     * open_to_history, spam_phrase_sensitivity, train, whitelist, arabic, cjk and cyrillic each
     * have a matching hint_ string in R$string.
     */
    public static int attachments = 2131296357;

    public static int auto_move = 2131296364;

    public static int blacklist = 2131296373;

    public static int block_spam_phrases = 2131296374;

    public static int btn_okay = 2131296450;

    public static int cjk = 2131296564;

    public static int confidence = 2131296584;

    public static int constraintLayout = 2131296593;

    public static int content = 2131296596;

    /**
     * A layout in R$layout has the same name; the values differ because IDs and layouts are
     * numbered separately.
     */
    public static int content_email_spam_filter = 2131296598;

    public static int coordinator_layout = 2131296603;

    public static int cyrillic = 2131296624;

    public static int drawer_layout = 2131296675;

    public static int fab = 2131296713;

    public static int frg_container = 2131296727;

    public static int imageView = 2131296763;

    public static int imageView1 = 2131296764;

    public static int imageView2 = 2131296765;

    public static int img_change = 2131296768;

    public static int img_icon = 2131296770;

    public static int item_number = 2131296784;

    public static int list = 2131296802;

    public static int mark_read = 2131296829;

    public static int menu_add = 2131296854;

    public static int menu_clear = 2131296859;

    public static int menu_help_history = 2131296876;

    public static int menu_show_hidden = 2131296894;

    public static int nav_contact_support = 2131296940;

    public static int nav_guide = 2131296941;

    public static int nav_history = 2131296942;

    public static int nav_settings = 2131296943;

    public static int nav_share = 2131296944;

    public static int nav_stats = 2131296945;

    public static int nav_view = 2131296946;

    public static int notifications = 2131296969;

    public static int open_to_history = 2131296975;

    public static int prb = 2131297016;

    /**
     * The row_ IDs pair by suffix with the stat_ strings in R$string, such as row_spam with
     * stat_spam; row_detection and row_training pair with header_detection and header_training.
     */
    public static int row_auto_detected = 2131297049;

    public static int row_blacklisted = 2131297050;

    public static int row_detection = 2131297051;

    public static int row_emails_checked = 2131297052;

    public static int row_emails_digested = 2131297053;

    public static int row_ham = 2131297054;

    public static int row_spam = 2131297056;

    public static int row_spam_filtered = 2131297057;

    public static int row_status = 2131297058;

    public static int row_training = 2131297060;

    public static int section_label = 2131297085;

    public static int spam_phrase_sensitivity = 2131297134;

    public static int tabs = 2131297173;

    public static int textView = 2131297199;

    public static int textView2 = 2131297200;

    public static int textView3 = 2131297201;

    public static int title = 2131297215;

    public static int toolbar = 2131297222;

    public static int train = 2131297226;

    public static int txt_date = 2131297244;

    public static int txt_lhs = 2131297251;

    public static int txt_reason = 2131297261;

    public static int txt_rhs = 2131297262;

    public static int txt_sender = 2131297263;

    public static int txt_spam_confidence = 2131297265;

    public static int txt_subject = 2131297267;

    public static int txt_title = 2131297269;

    public static int view_pager = 2131297285;

    /**
     * Values rise in the same order as the field names, from action_search to whitelist.
     */
    public static int whitelist = 2131297302;

    private R$id() {
    }
}
