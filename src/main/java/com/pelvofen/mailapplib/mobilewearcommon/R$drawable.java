/*
 * Holds int identifiers for drawable images as public static fields, one per image, read by name
 * from other code; the class has no behaviour of its own and cannot be instantiated. Names fall
 * into families by prefix: ic_big_ and ic_menu_ share most action names (archive, reply, star and
 * so on), ic_not_ covers notification actions, account types and colors, ic_list_ covers account
 * types, and ic_launcher_ covers color variants.
 */
package com.pelvofen.mailapplib.mobilewearcommon;

/**
 * The fields are not final, so they are not compile-time constants: each read fetches the current
 * value at run time rather than having it inlined, and any code in the program could reassign one.
 */
public final class R$drawable {
  /**
   * Values rise in the order the fields are declared but are not contiguous; for example
   * ic_big_view is 2131230925 and the next field, ic_close, is 2131230933, so no ID can be
   * computed from another by adding a fixed offset.
   */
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

  public static int ic_big_send = 2131230920;

  public static int ic_big_star = 2131230921;

  public static int ic_big_stop = 2131230922;

  public static int ic_big_test = 2131230923;

  public static int ic_big_unknown = 2131230924;

  public static int ic_big_view = 2131230925;

  public static int ic_close = 2131230933;

  public static int ic_launcher = 2131230937;

  public static int ic_launcher_blue = 2131230938;

  public static int ic_launcher_green = 2131230940;

  public static int ic_launcher_orange = 2131230941;

  public static int ic_launcher_pink = 2131230942;

  public static int ic_launcher_purple = 2131230943;

  public static int ic_launcher_teal = 2131230945;

  public static int ic_launcher_yellow = 2131230946;

  /**
   * ic_list_ and ic_not_ fields for the same account type share a suffix, for example
   * ic_list_gmail2 and ic_not_gmail2, so a list icon can be paired with its notification icon by
   * that suffix.
   */
  public static int ic_list_3652 = 2131230947;

  public static int ic_list_aim2 = 2131230948;

  public static int ic_list_aol2 = 2131230951;

  public static int ic_list_exchange2 = 2131230952;

  public static int ic_list_gmail2 = 2131230953;

  public static int ic_list_hotmail2 = 2131230954;

  public static int ic_list_icloud2 = 2131230955;

  public static int ic_list_other2 = 2131230961;

  public static int ic_list_yahoo2 = 2131230968;

  public static int ic_mail = 2131230972;

  public static int ic_menu_archive = 2131230974;

  public static int ic_menu_block = 2131230975;

  public static int ic_menu_close = 2131230977;

  public static int ic_menu_compose = 2131230978;

  public static int ic_menu_delete = 2131230980;

  public static int ic_menu_edit = 2131230981;

  public static int ic_menu_end_conversation = 2131230986;

  public static int ic_menu_forward = 2131230987;

  public static int ic_menu_info_details = 2131230993;

  public static int ic_menu_mark = 2131230996;

  public static int ic_menu_quick_reply = 2131230999;

  public static int ic_menu_recent_history = 2131231000;

  public static int ic_menu_reply = 2131231003;

  public static int ic_menu_send = 2131231006;

  public static int ic_menu_star = 2131231010;

  public static int ic_menu_stop = 2131231011;

  public static int ic_menu_unknown = 2131231013;

  public static int ic_menu_view = 2131231015;

  /**
   * ic_not_3652 matches ic_list_3652 by suffix, like the other account-type pairs.
   */
  public static int ic_not_3652 = 2131231021;

  public static int ic_not_action_archive = 2131231022;

  public static int ic_not_action_delete = 2131231024;

  public static int ic_not_action_delete_message = 2131231026;

  public static int ic_not_action_invisible = 2131231029;

  public static int ic_not_action_mark_as_read = 2131231030;

  public static int ic_not_action_quick_reply = 2131231034;

  public static int ic_not_action_reply = 2131231036;

  public static int ic_not_aim2 = 2131231038;

  public static int ic_not_aol2 = 2131231039;

  public static int ic_not_audio = 2131231040;

  /**
   * The ic_not_ color fields (blue, green, orange, pink, purple, teal, yellow) repeat the
   * ic_launcher_ color suffixes; ic_not_red is the one color with no launcher counterpart.
   */
  public static int ic_not_blue = 2131231041;

  public static int ic_not_chat = 2131231042;

  public static int ic_not_exchange2 = 2131231043;

  public static int ic_not_exclamation = 2131231044;

  public static int ic_not_gmail2 = 2131231045;

  public static int ic_not_green = 2131231046;

  public static int ic_not_high_pri = 2131231047;

  public static int ic_not_hotmail2 = 2131231048;

  public static int ic_not_icloud2 = 2131231049;

  public static int ic_not_important = 2131231050;

  public static int ic_not_orange = 2131231051;

  public static int ic_not_other2 = 2131231052;

  public static int ic_not_pink = 2131231053;

  public static int ic_not_purple = 2131231054;

  public static int ic_not_red = 2131231055;

  public static int ic_not_teal = 2131231056;

  public static int ic_not_voice_reply = 2131231057;

  public static int ic_not_yahoo2 = 2131231058;

  public static int ic_not_yellow = 2131231059;

  /**
   * The private constructor blocks instantiation; the class is only a holder of static fields.
   */
  private R$drawable() {}
}
