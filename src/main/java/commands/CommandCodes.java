package commands;

import com.pelvofen.mailapplib.R;

/**
 * The commands a notification, the popup or a watch offers, by the code the command prefs store
 * (command1..5, status_command1..3, popup_command1..3, popup_overflow_commands): 0 open, 1 remove
 * the notice, 2 reply (a canned reply), 3 mark as read, 4 remove all, 5 mark high priority,
 * 6 delete the message, 8 quick reply, 9 archive, 10 close, 11 disable alerts.
 */
public final class CommandCodes {
    public static final CommandCodes INSTANCE = new CommandCodes();

    private CommandCodes() {
    }

    /** The label of a command, as a watch menu shows it. */
    public int getResourceId(int code) {
        switch (code) {
            case 0:
                return R.string.open;
            case 1:
                return R.string.remove_notice;
            case 2:
                return R.string.reply;
            case 3:
                return R.string.mark_as_read;
            case 4:
                return R.string.remove_all;
            case 5:
                return R.string.mark_high_pri;
            case 6:
                return R.string.delete_message;
            case 8:
                return R.string.quick_reply;
            case 9:
                return R.string.archive;
            case 10:
                return R.string.close;
            case 11:
                return R.string.disable;
            default:
                return R.string.unknown_command;
        }
    }

    public static final class CommandDefaults {
        private CommandDefaults() {
        }

        public static final class DefaultCommands {
            private DefaultCommands() {
            }

            /**
             * The popup's overflow menu at first run (a JSON array of codes): archive, reply,
             * remove, delete message, mark as read, mark high priority.
             */
            public static String getOverflowCommands() {
                return "[9,2,1,6,3,5]";
            }
        }
    }
}
