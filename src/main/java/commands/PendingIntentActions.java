package commands;

import android.content.Context;

/**
 * The actions of the command broadcasts that CommandReceiver takes (it accepts getAction1..14 and
 * nothing else). Each one is the app's package name plus a fixed suffix, so two apps built on the
 * library never take each other's commands. Distinct actions also keep the PendingIntents of one
 * notification's buttons apart. Named uses: the five command buttons (1..5), a tap on the
 * notification (6), its dismissal (7) and a reply or string command from a watch (8).
 */
public final class PendingIntentActions {
    public static final PendingIntentActions INSTANCE = new PendingIntentActions();

    private PendingIntentActions() {
    }

    private static String action(Context context, int n) {
        return context.getPackageName() + ".command.ACTION" + n;
    }

    public String getAction1(Context context) {
        return action(context, 1);
    }

    public String getAction2(Context context) {
        return action(context, 2);
    }

    public String getAction3(Context context) {
        return action(context, 3);
    }

    public String getAction4(Context context) {
        return action(context, 4);
    }

    public String getAction5(Context context) {
        return action(context, 5);
    }

    public String getAction6(Context context) {
        return action(context, 6);
    }

    public String getAction7(Context context) {
        return action(context, 7);
    }

    public String getAction8(Context context) {
        return action(context, 8);
    }

    public String getAction9(Context context) {
        return action(context, 9);
    }

    public String getAction10(Context context) {
        return action(context, 10);
    }

    public String getAction11(Context context) {
        return action(context, 11);
    }

    public String getAction12(Context context) {
        return action(context, 12);
    }

    public String getAction13(Context context) {
        return action(context, 13);
    }

    public String getAction14(Context context) {
        return action(context, 14);
    }

    public String getCommand1Action(Context context) {
        return getAction1(context);
    }

    public String getCommand2Action(Context context) {
        return getAction2(context);
    }

    public String getCommand3Action(Context context) {
        return getAction3(context);
    }

    public String getCommand4Action(Context context) {
        return getAction4(context);
    }

    public String getCommand5Action(Context context) {
        return getAction5(context);
    }

    public String getContentAction(Context context) {
        return getAction6(context);
    }

    public String getDismissAction(Context context) {
        return getAction7(context);
    }

    public String getCommandAction(Context context) {
        return getAction8(context);
    }
}
