/*
 * Shows a dialog of message commands and reports the pressed button to a Listener as a fixed
 * integer code, or reports a cancel. A caller builds the fragment with factory.create, which
 * stores the listener. onCreateView then inflates the layout and reads a stored preference int and
 * the Features flags to decide whether the two delete buttons appear. It wires every other button
 * to a static handler, and each handler reads the listener field at click time, so a listener set
 * after creation still gets later clicks.
 */
package app.dialog;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.backup.Features;

import app.main.BaseDialog;

import app.prefs.PrefsProvider;

import com.pelvofen.mailapplib.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class CommandDialog extends BaseDialog {
    /**
     * One shared Factory, so callers write CommandDialog.factory.create(listener); the null
     * argument only selects the delegating constructor.
     */
    public static final Factory factory = new Factory(null);
    private static final String TAG = CommandDialog.class.getName();
    /**
     * Lives only in this field and is not put into any Bundle here, so an instance the system
     * recreates starts with null until setListener or attachListener runs again.
     */
    private Listener listener;

    /**
     * onOptionSelected gets the fragment and the button's code, and onCancelled gets the fragment
     * on Cancel; no handler here dismisses when a listener exists, so closing is left to it.
     */
    public interface Listener {
        void onCancelled(DialogFragment fragment);

        void onOptionSelected(DialogFragment fragment, int buttonId);
    }

    public static final void attachListener(CommandDialog dialog, Listener listener) {
        dialog.listener = listener;
    }

    public static final class Factory {
        private Factory() {
        }

        public final CommandDialog create(Listener listener) {
            CommandDialog dialog = new CommandDialog();
            CommandDialog.attachListener(dialog, listener);
            return dialog;
        }

        public Factory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 is DialogFragment.STYLE_NORMAL and theme 0 keeps the default theme, which gives
        // the dialog the title area used by setTitle below.
        setStyle(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean isSystemNotificationAccessory;
        SharedPreferences prefs = PrefsProvider.getPreferences(getActivity());
        // A missing key reads as -1, so only a stored value of exactly 7 hides both delete
        // buttons; any other value leaves the choice to the Features flags.
        if (prefs.getInt("current_accessory", -1) == 7) {
            isSystemNotificationAccessory = true;
        } else {
            isSystemNotificationAccessory = false;
        }
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.dialog_command, container, false);
        Dialog dialog = getDialog();
        dialog.setTitle(R.string.choose_command);
        CommandDialog fragment = this;
        ((Button) view.findViewById(R.id.btn_open)).setOnClickListener(v -> onOpenClick(fragment, v));
        View deleteButton = (Button) view.findViewById(R.id.btn_delete);
        // Delete shows only when the value is not 7 and Features.canDelete is true, and a hidden
        // button gets no handler, so code 1 cannot be sent. Example: value 3 with canDelete true
        // shows it, and value 7 hides it whatever the flag.
        if (isSystemNotificationAccessory || !Features.canDelete) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setOnClickListener(v -> onDeleteClick(fragment, v));
        }
        View deleteAllButton = (Button) view.findViewById(R.id.btn_delete_all);
        // Same rule as Delete, gated by Features.canDeleteAll instead, and it sends code 4.
        if (isSystemNotificationAccessory || !Features.canDeleteAll) {
            deleteAllButton.setVisibility(View.GONE);
        } else {
            deleteAllButton.setOnClickListener(v -> onDeleteAllClick(fragment, v));
        }
        ((Button) view.findViewById(R.id.btn_reply)).setOnClickListener(v -> onReplyClick(fragment, args, v));
        ((Button) view.findViewById(R.id.btn_delete_message)).setOnClickListener(v -> onDeleteMessageClick(fragment, v));
        ((Button) view.findViewById(R.id.btn_mark_as_read)).setOnClickListener(v -> onMarkAsReadClick(fragment, v));
        ((Button) view.findViewById(R.id.btn_mark_high_priority)).setOnClickListener(v -> onMarkHighPriorityClick(fragment, v));
        ((Button) view.findViewById(R.id.btn_archive)).setOnClickListener(v -> onArchiveClick(fragment, v));
        ((Button) view.findViewById(R.id.btn_cancel)).setOnClickListener(v -> onCancelClick(fragment, v));
        return view;
    }

    /**
     * Codes sent here are Open 0, Delete 1, Reply 2, Mark as read 3, Delete all 4, Mark high
     * priority 5, Delete message 6 and Archive 9; 7 and 8 are never sent. Buttons shared with
     * StatusCommandDialog carry the same numbers there.
     */
    private static final void onOpenClick(CommandDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 0);
        }
    }

    private static final void onDeleteClick(CommandDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 1);
        }
    }

    private static final void onDeleteAllClick(CommandDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 4);
        }
    }

    private static final void onReplyClick(CommandDialog dialog, Bundle args, View view) {
        if (dialog.listener != null) {
            // The arguments may be null, and with or without "compound_reply" the listener
            // receives code 2, because both branches make the same call.
            if (args != null && args.containsKey("compound_reply")) {
                Listener listener = dialog.listener;
                listener.onOptionSelected(dialog, 2);
                return;
            }
            Listener listener2 = dialog.listener;
            listener2.onOptionSelected(dialog, 2);
        }
    }

    private static final void onDeleteMessageClick(CommandDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 6);
        }
    }

    private static final void onMarkAsReadClick(CommandDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 3);
        }
    }

    private static final void onMarkHighPriorityClick(CommandDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 5);
        }
    }

    private static final void onArchiveClick(CommandDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 9);
        }
    }

    /**
     * With a listener, only onCancelled is called. Without one, a warning is logged and the dialog
     * dismisses itself, and any exception from dismiss is printed and swallowed, so the click
     * never throws.
     */
    private static final void onCancelClick(CommandDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener == null) {
            Log.w(TAG, "no listener");
            try {
                dialog.dismiss();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        listener.onCancelled(dialog);
    }
}
