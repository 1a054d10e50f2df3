/*
 * Integer resource IDs for the library's app theme and its app bar overlay, no-action-bar and
 * popup overlay variants.
 */
package com.pelnozo.spamfilterlib;

public final class R$style {
    public static int AppTheme = 2131886088;
    public static int AppTheme_AppBarOverlay = 2131886089;
    public static int AppTheme_NoActionBar = 2131886090;
    public static int AppTheme_PopupOverlay = 2131886091;

    private R$style() {
    }
}
