/*
 * Maps each layout resource name to a fixed int ID held in a public static field, so code can hand
 * a layout to Android calls such as setContentView, which take a layout ID. The class holds only
 * data: no field is computed, no method reads or writes the fields, and the private constructor
 * leaves nothing to instantiate. The fields are not final, so each use reads the field's value
 * when it runs, rather than a constant copied into the calling class.
 */
package com.pelvofen.mailapplib;

public final class R$layout {
    /**
     * Values rise strictly from this field down to the last one, and the names run in character
     * order, with digits sorting before underscores: row_text is 2131493125, row_text2 is
     * 2131493126 and row_text_checked is 2131493127. Each value in the class is distinct, so a
     * value found at run time matches at most one name here.
     */
    public static int activity_account = 2131492892;
    /**
     * Shares its name with the layout that both AccountEditActivity and AlertEditActivity set as
     * their content view before adding a fragment to R.id.frg_container.
     */
    public static int activity_account_edit = 2131492893;
    public static int activity_account_type = 2131492894;
    public static int activity_ap = 2131492895;
    public static int activity_client = 2131492896;
    /**
     * Shares its name with the layout that seven activities below set as their content view:
     * AdvancedActivity, AlertOrderActivity, BatteryActivity, BatteryEditActivity, CannedActivity,
     * ChooseSoundActivity and ChooseVibrationActivity. Each then adds its fragment to
     * R.id.frg_container.
     */
    public static int activity_frame = 2131492897;
    public static int activity_iap = 2131492898;
    public static int activity_legal = 2131492899;
    public static int activity_main = 2131492900;
    public static int activity_popup = 2131492901;
    public static int activity_preview = 2131492902;
    public static int activity_profile = 2131492903;
    public static int activity_record_sound = 2131492904;
    public static int activity_record_vibration = 2131492905;
    public static int activity_release_notes = 2131492906;
    public static int activity_video = 2131492907;
    public static int activity_web = 2131492908;
    /**
     * The numbers are not contiguous. activity_web is 2131492908 and ad is 2131492910, so no field
     * here holds 2131492909. The same kind of gap recurs further down, as between
     * dialog_check_interval at 2131492948 and dialog_command at 2131492950.
     */
    public static int ad = 2131492910;
    public static int ad_tapjoy_mini = 2131492911;
    public static int ads = 2131492912;
    public static int btb_cancel = 2131492915;
    public static int btb_ok = 2131492916;
    public static int btb_ok_cancel = 2131492917;
    public static int btb_save_cancel = 2131492918;
    public static int contact_token = 2131492919;
    public static int default_empty_view = 2131492923;
    /**
     * The dialog_ fields form one run from 2131492939 to 2131492988, with a few skipped numbers,
     * such as dialog_other at 2131492965 followed by dialog_pauses at 2131492968.
     */
    public static int dialog_ad = 2131492939;
    public static int dialog_alert = 2131492940;
    public static int dialog_alert_state = 2131492941;
    public static int dialog_animation = 2131492942;
    public static int dialog_audio_stream = 2131492943;
    public static int dialog_background = 2131492944;
    public static int dialog_bulk_alert = 2131492945;
    public static int dialog_button_style = 2131492946;
    public static int dialog_canned = 2131492947;
    public static int dialog_check_interval = 2131492948;
    public static int dialog_command = 2131492950;
    public static int dialog_command_overflow = 2131492951;
    public static int dialog_command_style = 2131492952;
    public static int dialog_copy_move = 2131492953;
    public static int dialog_data_alert_type = 2131492954;
    public static int dialog_dimen = 2131492955;
    public static int dialog_dismiss_command = 2131492956;
    public static int dialog_downtime = 2131492957;
    public static int dialog_exchange = 2131492958;
    public static int dialog_font = 2131492959;
    public static int dialog_hint = 2131492960;
    public static int dialog_icon = 2131492961;
    public static int dialog_level = 2131492962;
    public static int dialog_list = 2131492963;
    public static int dialog_notice_action = 2131492964;
    public static int dialog_other = 2131492965;
    public static int dialog_pauses = 2131492968;
    public static int dialog_pebble_vibration = 2131492969;
    public static int dialog_pitch = 2131492970;
    public static int dialog_position = 2131492971;
    public static int dialog_priority = 2131492972;
    public static int dialog_repeat_count = 2131492973;
    public static int dialog_repeat_interval = 2131492974;
    public static int dialog_reply = 2131492975;
    public static int dialog_sender = 2131492976;
    public static int dialog_slider = 2131492977;
    public static int dialog_sms_trigger = 2131492978;
    public static int dialog_speed = 2131492979;
    public static int dialog_status_command = 2131492980;
    public static int dialog_text = 2131492981;
    public static int dialog_time = 2131492982;
    public static int dialog_trigger = 2131492984;
    public static int dialog_upgrade = 2131492985;
    public static int dialog_visibility = 2131492986;
    public static int dialog_volume = 2131492987;
    public static int dialog_wifi_sleep = 2131492988;
    public static int editor = 2131492989;
    public static int fragment_alert_order = 2131492991;
    public static int fragment_email_compose = 2131492993;
    public static int fragment_email_viewer = 2131492994;
    public static int fragment_popup_blocker = 2131492997;
    public static int fragment_profile = 2131492998;
    public static int fragment_transfer = 2131493000;
    public static int fragment_tts = 2131493001;
    public static int imageview = 2131493004;
    public static int list = 2131493007;
    public static int list_wrap_content = 2131493008;
    public static int menu_divider = 2131493026;
    public static int mini_ad = 2131493027;
    public static int mopub = 2131493028;
    public static int mopub_mini = 2131493029;
    public static int person_layout = 2131493076;
    public static int popup_item = 2131493077;
    public static int popup_more = 2131493078;
    public static int popup_more_item = 2131493079;
    public static int product_detail = 2131493096;
    /**
     * The row_ fields run from 2131493097 to 2131493140 and skip only the two numbers between
     * row_space and row_text. That gives 42 fields for 44 numbers.
     */
    public static int row_accessory_checkbox = 2131493097;
    public static int row_alert = 2131493098;
    public static int row_alert_layout = 2131493099;
    public static int row_alert_order = 2131493100;
    public static int row_ap = 2131493101;
    public static int row_big_space = 2131493102;
    public static int row_body = 2131493103;
    public static int row_checkbox = 2131493104;
    public static int row_color_preview = 2131493105;
    public static int row_footer = 2131493106;
    public static int row_header = 2131493107;
    public static int row_history = 2131493108;
    public static int row_history_layout = 2131493109;
    public static int row_icon = 2131493110;
    public static int row_icon_checkbox = 2131493111;
    public static int row_icon_text = 2131493112;
    public static int row_icon_text2 = 2131493113;
    public static int row_icon_text3 = 2131493114;
    public static int row_log_text = 2131493115;
    public static int row_profile = 2131493116;
    public static int row_profile_layout = 2131493117;
    public static int row_radio_text_preview = 2131493118;
    public static int row_radio_text_preview_layout = 2131493119;
    public static int row_segmented = 2131493120;
    public static int row_sound_layout = 2131493121;
    public static int row_space = 2131493122;
    public static int row_text = 2131493125;
    public static int row_text2 = 2131493126;
    public static int row_text_checked = 2131493127;
    public static int row_text_icon = 2131493128;
    public static int row_text_image = 2131493129;
    public static int row_text_layout = 2131493130;
    public static int row_text_layout2 = 2131493131;
    public static int row_text_preview = 2131493132;
    public static int row_text_preview_icon = 2131493133;
    public static int row_text_preview_two_peviews = 2131493134;
    public static int row_text_secondary = 2131493135;
    public static int row_text_secondary_layout = 2131493136;
    public static int row_text_two_icons = 2131493137;
    public static int row_toggle_button = 2131493138;
    public static int row_trigger_mode = 2131493139;
    public static int row_wear_stack_checkbox = 2131493140;

    /**
     * Private and empty, so no instance can be made from outside the class; every member is static
     * and is read through the class name.
     */
    private R$layout() {
    }
}
