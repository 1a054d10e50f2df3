/*
 * Content provider whose constructor applies the app configuration first and only then builds the
 * URI matcher.
 */
package com.pelnozo.emailspamfilter;

import app.config.AppConfig;
import app.alerts.provider.MailProvider;

public final class EmailSpamFilterProvider extends MailProvider {
  public EmailSpamFilterProvider() {
    AppConfig.configure();
    super.buildUriMatcher();
  }
}
