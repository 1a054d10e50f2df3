package com.pelvofen.mailapplib;

public final class R {
    public static final class anim {
        public static int bounce = 2130771980;
        public static int left_right = 2130771998;
        public static int nowt = 2130772002;
        public static int old_slide_down = 2130772003;
        public static int right_left = 2130772004;
        public static int rotate = 2130772005;
        public static int slide_down = 2130772006;
        public static int slide_up = 2130772007;
        public static int zoom_out = 2130772008;

        private anim() {}
    }
    public static final class array {
        public static int account_type = 2130903040;
        public static int check_interval = 2130903041;
        public static int idle_retry = 2130903042;
        public static int legal = 2130903043;
        public static int videos = 2130903044;

        private array() {}
    }
    public static final class attr {
        public static int civ_border_color = 2130968751;
        public static int civ_border_overlay = 2130968752;
        public static int civ_border_width = 2130968753;
        public static int civ_fill_color = 2130968754;

        private attr() {}
    }
    public static final class color {
        public static int black = 2131099681;
        public static int blue_btn = 2131099682;
        public static int color_editor = 2131099701;
        public static int icon_background = 2131099764, ic_android_background = 2131099762;
        public static int transparent = 2131100265;
        public static int web_page_background = 2131100268;
        private color() {}
    }
    public static final class dimen {
        public static int activity_horizontal_margin = 2131165266;
        public static int client_height = 2131165274;
        public static int client_min_width = 2131165275;
        public static int corner_medium = 2131165284;
        public static int dialog_ad_height = 2131165335;
        public static int dialog_command_margin_top = 2131165336;
        public static int dialog_content_margin_top = 2131165337;
        public static int dialog_icon_column_width = 2131165338;
        public static int dialog_icon_height = 2131165339;
        public static int dialog_info_btn_okay_minHeight = 2131165343;
        public static int dialog_info_btn_okay_minWidth = 2131165344;
        public static int dialog_info_minHeight = 2131165346;
        public static int dialog_info_minWidth = 2131165347;
        public static int dialog_min_width = 2131165351;
        public static int list_big_space = 2131165371;
        public static int list_space = 2131165372;
        public static int mini_ad_height = 2131165566;
        public static int mini_ad_img = 2131165567;
        public static int mini_ad_txt_primary = 2131165568;
        public static int padding_extra_large = 2131165781;
        public static int padding_large = 2131165782;
        public static int padding_medium = 2131165783;
        public static int padding_micro = 2131165784;
        public static int padding_small = 2131165785;
        public static int padding_tiny = 2131165786;
        public static int popup_min_width = 2131165787;
        public static int popup_pager_height = 2131165788;
        public static int popup_rounded_corners = 2131165789;
        public static int profile_min_width = 2131165795;
        public static int row_min_height = 2131165796;
        public static int text_large = 2131165828, text_medium = 2131165830;
        public static int time_list_height = 2131165832;
        public static int upgrade_ad_size = 2131165841;
        private dimen() {}
    }
    public static final class drawable {
        public static int aa11 = 2131230728;
        public static int ad_bg = 2131230808;
        public static int auto_ham = 2131230810;
        public static int auto_spam = 2131230811;
        public static int bg = 2131230815;
        public static int bg_abstract_navy = 2131230816, bg_blue_galaxy = 2131230817, bg_bright_fractal = 2131230818;
        public static int bg_broken_glass_dark = 2131230819, bg_broken_glass_light = 2131230820;
        public static int bg_green_fireflys = 2131230821, bg_grey_flowers = 2131230822;
        public static int bg_image = 2131230823;
        public static int bg_material_dark = 2131230824, bg_material_light = 2131230825;
        public static int bg_mountain_sky = 2131230826, bg_pink_ballet = 2131230827;
        public static int bg_red_raindrops = 2131230828, bg_silver_cubes = 2131230829, bg_striking_colors = 2131230830;
        public static int bg_surreal_wisp = 2131230831, bg_yellow_sunflower = 2131230832;
        public static int blue_divider = 2131230833;
        public static int button_divider = 2131230857, button_divider_dark = 2131230858;
        public static int check = 2131230860;
        public static int dark_bg = 2131230882;
        public static int edt_border = 2131230888;
        public static int gmail_tabs_step1 = 2131230891, gmail_tabs_step2 = 2131230892, gmail_tabs_step3 = 2131230893;
        public static int grabber = 2131230896;
        public static int ham = 2131230899;
        public static int ic_alert = 2131230903;
        public static int ic_android = 2131230904;
        public static int ic_batter_low = 2131230906;
        public static int ic_big_archive = 2131230907;
        public static int ic_big_block = 2131230908;
        public static int ic_big_close = 2131230909;
        public static int ic_big_compose = 2131230910;
        public static int ic_big_delete = 2131230911;
        public static int ic_big_edit = 2131230912;
        public static int ic_big_end_conversation = 2131230913;
        public static int ic_big_forward = 2131230914;
        public static int ic_big_info_details = 2131230915;
        public static int ic_big_mark = 2131230916;
        public static int ic_big_quick_reply = 2131230917;
        public static int ic_big_recent_history = 2131230918;
        public static int ic_big_reply = 2131230919;
        public static int ic_big_star = 2131230921;
        public static int ic_big_stop = 2131230922;
        public static int ic_big_test = 2131230923;
        public static int ic_big_view = 2131230925;
        public static int ic_close = 2131230933;
        public static int ic_cloud = 2131230934;
        public static int ic_contact = 2131230935;
        public static int ic_launcher = 2131230937;
        public static int ic_launcher_small_icon = 2131230944;
        public static int ic_list_3652 = 2131230947;
        public static int ic_list_aim2 = 2131230948;
        public static int ic_list_alert = 2131230949;
        public static int ic_list_alert_disabled = 2131230950;
        public static int ic_list_aol2 = 2131230951;
        public static int ic_list_exchange2 = 2131230952;
        public static int ic_list_gmail2 = 2131230953;
        public static int ic_list_hotmail2 = 2131230954;
        public static int ic_list_icloud2 = 2131230955;
        public static int ic_list_liveview = 2131230956;
        public static int ic_list_liveware = 2131230957;
        public static int ic_list_mail = 2131230958;
        public static int ic_list_metawatch = 2131230959;
        public static int ic_list_motoactv = 2131230960;
        public static int ic_list_other2 = 2131230961;
        public static int ic_list_override = 2131230962;
        public static int ic_list_pebble = 2131230963;
        public static int ic_list_silent = 2131230964;
        public static int ic_list_sms = 2131230965;
        public static int ic_list_toq = 2131230966;
        public static int ic_list_wear = 2131230967;
        public static int ic_list_yahoo2 = 2131230968;
        public static int ic_menu_add = 2131230973;
        public static int ic_menu_archive = 2131230974;
        public static int ic_menu_block = 2131230975;
        public static int ic_menu_close = 2131230977;
        public static int ic_menu_compose = 2131230978;
        public static int ic_menu_copy = 2131230979;
        public static int ic_menu_delete = 2131230980;
        public static int ic_menu_edit = 2131230981;
        public static int ic_menu_email = 2131230982;
        public static int ic_menu_email_forward = 2131230983;
        public static int ic_menu_email_reply = 2131230984;
        public static int ic_menu_email_reply_all = 2131230985;
        public static int ic_menu_end_conversation = 2131230986;
        public static int ic_menu_forward = 2131230987;
        public static int ic_menu_help = 2131230990;
        public static int ic_menu_history = 2131230991;
        public static int ic_menu_incognito = 2131230992;
        public static int ic_menu_lock = 2131230994;
        public static int ic_menu_mark = 2131230996;
        public static int ic_menu_no_view = 2131230997;
        public static int ic_menu_notifications = 2131230998;
        public static int ic_menu_quick_reply = 2131230999;
        public static int ic_menu_recent_history = 2131231000;
        public static int ic_menu_refresh = 2131231001;
        public static int ic_menu_reorder = 2131231002;
        public static int ic_menu_reply = 2131231003;
        public static int ic_menu_save = 2131231004;
        public static int ic_menu_send = 2131231006;
        public static int ic_menu_settings = 2131231007;
        public static int ic_menu_star = 2131231010;
        public static int ic_menu_stop = 2131231011;
        public static int ic_menu_sub = 2131231012;
        public static int ic_menu_unlock = 2131231014;
        public static int ic_menu_view = 2131231015;
        public static int ic_mic = 2131231016;
        public static int ic_not_3652 = 2131231021;
        public static int ic_not_action_archive = 2131231022;
        public static int ic_not_action_archive_dark = 2131231023;
        public static int ic_not_action_delete = 2131231024;
        public static int ic_not_action_delete_dark = 2131231025;
        public static int ic_not_action_delete_message = 2131231026;
        public static int ic_not_action_delete_message_dark = 2131231027;
        public static int ic_not_action_disable = 2131231028;
        public static int ic_not_action_invisible = 2131231029;
        public static int ic_not_action_mark_as_read = 2131231030;
        public static int ic_not_action_mark_as_read_dark = 2131231031;
        public static int ic_not_action_open = 2131231032;
        public static int ic_not_action_open_dark = 2131231033;
        public static int ic_not_action_quick_reply = 2131231034;
        public static int ic_not_action_quick_reply_dark = 2131231035;
        public static int ic_not_action_reply = 2131231036;
        public static int ic_not_action_reply_dark = 2131231037;
        public static int ic_not_aim2 = 2131231038;
        public static int ic_not_aol2 = 2131231039;
        public static int ic_not_audio = 2131231040;
        public static int ic_not_chat = 2131231042;
        public static int ic_not_exchange2 = 2131231043;
        public static int ic_not_exclamation = 2131231044;
        public static int ic_not_gmail2 = 2131231045;
        public static int ic_not_high_pri = 2131231047;
        public static int ic_not_hotmail2 = 2131231048;
        public static int ic_not_icloud2 = 2131231049;
        public static int ic_not_important = 2131231050;
        public static int ic_not_other2 = 2131231052;
        public static int ic_not_voice_reply = 2131231057;
        public static int ic_not_yahoo2 = 2131231058;
        public static int ic_reorde = 2131231060;
        public static int ic_send = 2131231061;
        public static int ic_type_email = 2131231062;
        public static int ic_type_sms = 2131231063;
        public static int ic_volume = 2131231064;
        public static int icn_18x18_black_white_message_notification = 2131231065;
        public static int icn_18x18_message_notification = 2131231066;
        public static int icn_30x30_message_notification = 2131231067;
        public static int img = 2131231068, img_1 = 2131231069;
        public static int menu_more = 2131231089;
        public static int no_image = 2131231101;
        public static int pause = 2131231115;
        public static int play = 2131231116;
        public static int play_disabled = 2131231117;
        public static int popup_bg = 2131231118;
        public static int record = 2131231122, record_vibrate = 2131231123, record_vibrate_pause = 2131231124;
        public static int silent = 2131231134;
        public static int spam = 2131231135;
        public static int stop = 2131231136;
        public static int tab_alerts = 2131231137;
        public static int tab_history = 2131231138;
        public static int tab_settings = 2131231139;
        public static int token_background = 2131231143;
        public static int token_default = 2131231144;
        public static int token_selected = 2131231145;
        public static int transparent = 2131231150;
        public static int watches = 2131231151;
        public static int wear_stacks = 2131231152;
        public static int widget_bg = 2131231153;
        public static int zz11 = 2131231157;

        private drawable() {}
    }
}
