/*
 * Integer IDs for the app's style resources, held as public static fields; the private constructor
 * stops instantiation.
 */
package com.pelnozo.emailspamfilter;

public final class R$style {

    public static int AppTheme = 2131886088;

    public static int AppTheme_AppBarOverlay = 2131886089;

    public static int AppTheme_NoActionBar = 2131886090;

    public static int AppTheme_PopupOverlay = 2131886091;

    /**
     * These four entries mirror the four AppTheme entries by suffix (base, AppBarOverlay,
     * NoActionBar, PopupOverlay); underscores in the field names stand for the dots in the style
     * names.
     */
    public static int EmailSpamFilterAppTheme = 2131886361;

    public static int EmailSpamFilterAppTheme_AppBarOverlay = 2131886362;

    public static int EmailSpamFilterAppTheme_NoActionBar = 2131886363;

    public static int EmailSpamFilterAppTheme_PopupOverlay = 2131886364;

    public static int LStyled_ActionMode = 2131886367;

    public static int MailAppFragmentDialog = 2131886369;

    public static int NavViewTheme = 2131886391;

    public static int btb_button = 2131887153;

    private R$style() {
    }
}
