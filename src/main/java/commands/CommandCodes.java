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

    /** The long label of a command, as a watch's action list shows it. */
    public int getStringResId(int code) {
        switch (code) {
            case 0:
                return R.string.command_open_long;
            case 1:
                return R.string.command_remove_long;
            case 2:
                return R.string.command_reply_long;
            case 3:
                return R.string.command_mark_as_read_long;
            case 4:
                return R.string.command_remove_all_long;
            case 5:
                return R.string.command_mark_as_high_priority_long;
            case 6:
                return R.string.command_delete_message_long;
            case 8:
                return R.string.command_quick_reply_long;
            case 9:
                return R.string.command_archive_long;
            case 10:
                return R.string.command_close_long;
            case 11:
                return R.string.command_disable_long;
            default:
                return R.string.command_unknown;
        }
    }

    /** The short label of a command, as a notification's button shows it. */
    public int getShortStringResId(int code) {
        switch (code) {
            case 0:
                return R.string.command_open_short;
            case 1:
                return R.string.command_remove_short;
            case 2:
                return R.string.command_reply_short;
            case 3:
                return R.string.command_mark_as_read_short;
            case 4:
                return R.string.command_remove_all_short;
            case 5:
                return R.string.command_mark_as_high_priority_short;
            case 6:
                return R.string.command_delete_message_short;
            case 8:
                return R.string.command_quick_reply_short;
            case 9:
                return R.string.command_archive_short;
            case 10:
                return R.string.command_close_short;
            case 11:
                return R.string.command_disable_short;
            default:
                return R.string.command_unknown;
        }
    }

    /** The icon of a command's notification button. */
    public int getIconResource(int code) {
        switch (code) {
            case 0:
                return R.drawable.ic_not_action_open;
            case 1:
            case 4:
                return R.drawable.ic_not_action_delete;
            case 2:
                return R.drawable.ic_not_action_reply;
            case 3:
                return R.drawable.ic_not_action_mark_as_read;
            case 5:
                return R.drawable.ic_big_star;
            case 6:
                return R.drawable.ic_not_action_delete_message;
            case 8:
                return R.drawable.ic_not_action_quick_reply;
            case 9:
                return R.drawable.ic_not_action_archive;
            case 10:
                return R.drawable.ic_big_close;
            case 11:
                return R.drawable.ic_not_action_disable;
            default:
                return R.drawable.ic_not_action_invisible;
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
