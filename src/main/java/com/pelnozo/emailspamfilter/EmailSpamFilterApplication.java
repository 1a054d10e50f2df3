package com.pelnozo.emailspamfilter;

import app.backup.MailApp;
import bootstrap.AppBootstrap;
import app.config.AppConfig;
import startup.ContextSetup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class EmailSpamFilterApplication extends MailApp {

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Runs after super so that the base context is already attached.
    ContextSetup.install(this);
  }

  @Override
  public void onCreate() {
    // Configuration is applied before super.onCreate() and before the bootstrap runs.
    AppConfig.configure();
    super.onCreate();
    AppBootstrap.init(getApplicationContext());

    final SharedPreferences preferences =
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    SharedPreferences.Editor editor = preferences.edit();

    // Turn on alerts by default
    editor.putBoolean("alerts_enabled", true);
    // These values are written on every launch, so any user change to these keys is overwritten at
    // each start.
    editor.putBoolean("show_popup_nofications", false);
    editor.putBoolean("show_disconnects", false);
    editor.putBoolean("map_all_alerts_to_default", true);
    editor.putBoolean("auto_move_spam", true);
    editor.putBoolean("spam_spam_phrases", true);
    editor.putBoolean("attach_sound", false);
    editor.apply();
  }
}
