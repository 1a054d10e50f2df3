package app.backup;

/**
 * Which entries of the shared options menu (R.menu.framework) this app shows. BaseActivity hides
 * an entry whose flag is false.
 */
public final class MenuFlags {
    public static boolean shareEnabled = true;
    public static boolean releaseNotesEnabled = true;
    public static boolean iapEnabled = true;
    public static boolean helpEnabled = true;

    private MenuFlags() {
    }
}
