/*
 * Application entry point that applies the app's configuration before the parent's onCreate and
 * initializes the bootstrap with the application context afterwards. It then seeds default boolean
 * preferences in the default SharedPreferences.
 */
package com.pelnozo.emailspamfilter;

import app.backup.MailApp;
import startup.AppBootstrap;
import app.config.AppConfig;
import androidx.multidex.MultiDex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class EmailSpamFilterApplication extends MailApp {

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Runs after super.attachBaseContext, so the base context is already attached when MultiDex
    // installs.
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    // Applied before super.onCreate, so the parent's startup runs with the configuration in place.
    AppConfig.configure();
    super.onCreate();
    AppBootstrap.init(getApplicationContext());

    final SharedPreferences preferences =
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    SharedPreferences.Editor editor = preferences.edit();

    // Turn on alerts by default. Each default is written only while the key is unset, so a
    // choice the user made in the settings stays across launches.
    putDefault(preferences, editor, "alerts_enabled", true);
    putDefault(preferences, editor, "show_popup_nofications", false);
    putDefault(preferences, editor, "show_disconnects", false);
    putDefault(preferences, editor, "map_all_alerts_to_default", true);
    putDefault(preferences, editor, "auto_move_spam", true);
    putDefault(preferences, editor, "spam_spam_phrases", true);
    putDefault(preferences, editor, "attach_sound", false);
    // One apply writes every staged default, committing asynchronously; if all keys already
    // existed, there is nothing to write.
    editor.apply();
  }

  /**
   * Stages a value only when the key is absent, whatever type the stored value has.
   */
  private static void putDefault(SharedPreferences preferences, SharedPreferences.Editor editor, String key, boolean value) {
    if (!preferences.contains(key)) {
      editor.putBoolean(key, value);
    }
  }
}
