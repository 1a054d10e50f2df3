/*
 * Shows a command dialog and reports the pressed button to a Listener as a fixed integer code, or
 * reports a cancel. factory.create stores the listener. onCreateView inflates the layout and shows
 * Delete only when Features.canDelete allows it, then wires each button to a static handler that
 * reads the listener field at click time. It has no Delete all or Mark high priority button and
 * adds Quick reply.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.backup.Features;

import app.main.BaseDialog;

import com.pelvofen.mailapplib.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class StatusCommandDialog extends BaseDialog {
    public static final Factory factory = new Factory(null);
    private static final String TAG = StatusCommandDialog.class.getName();
    /**
     * Not put into any Bundle here, so a recreated instance has null until setListener is called
     * again, and only Cancel still acts.
     */
    private Listener listener;

    public interface Listener {
        void onCancelled(DialogFragment fragment);

        void onOptionSelected(DialogFragment fragment, int buttonId);
    }

    public static final void attachListener(StatusCommandDialog dialog, Listener listener) {
        dialog.listener = listener;
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * Stores the listener before returning. The caller still has to show the fragment, and the
         * buttons are wired only when onCreateView runs.
         */
        public final StatusCommandDialog create(Listener listener) {
            StatusCommandDialog dialog = new StatusCommandDialog();
            StatusCommandDialog.attachListener(dialog, listener);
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
        // STYLE_NORMAL with the default theme, which keeps the title area used by setTitle.
        setStyle(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_status_command, container, false);
        Dialog dialog = getDialog();
        dialog.setTitle(R.string.choose_command);
        StatusCommandDialog fragment = this;
        ((Button) view.findViewById(R.id.btn_open)).setOnClickListener(v -> onOpenClick(fragment, v));
        View deleteButton = (Button) view.findViewById(R.id.btn_delete);
        // Only Features.canDelete decides: unlike CommandDialog, there is no preference check.
        // When it is false the button is gone and has no handler, so code 1 is never sent.
        if (Features.canDelete) {
            deleteButton.setOnClickListener(v -> onDeleteClick(fragment, v));
        } else {
            deleteButton.setVisibility(View.GONE);
        }
        ((Button) view.findViewById(R.id.btn_quick_reply)).setOnClickListener(v -> onQuickReplyClick(fragment, v));
        ((Button) view.findViewById(R.id.btn_reply)).setOnClickListener(v -> onReplyClick(fragment, v));
        ((Button) view.findViewById(R.id.btn_delete_message)).setOnClickListener(v -> onDeleteMessageClick(fragment, v));
        ((Button) view.findViewById(R.id.btn_mark_as_read)).setOnClickListener(v -> onMarkAsReadClick(fragment, v));
        ((Button) view.findViewById(R.id.btn_archive)).setOnClickListener(v -> onArchiveClick(fragment, v));
        ((Button) view.findViewById(R.id.btn_cancel)).setOnClickListener(v -> onCancelClick(fragment, v));
        return view;
    }

    /**
     * Codes are Open 0, Delete 1, Reply 2, Mark as read 3, Delete message 6, Quick reply 8 and
     * Archive 9; 4, 5 and 7 are not sent. Buttons shared with CommandDialog use the same numbers.
     */
    private static final void onOpenClick(StatusCommandDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 0);
        }
    }

    private static final void onDeleteClick(StatusCommandDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 1);
        }
    }

    private static final void onQuickReplyClick(StatusCommandDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 8);
        }
    }

    /**
     * Unlike CommandDialog, Reply ignores the arguments and sends 2 whenever a listener is set.
     */
    private static final void onReplyClick(StatusCommandDialog dialog, View view) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 2);
        }
    }

    private static final void onDeleteMessageClick(StatusCommandDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 6);
        }
    }

    private static final void onMarkAsReadClick(StatusCommandDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 3);
        }
    }

    private static final void onArchiveClick(StatusCommandDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 9);
        }
    }

    /**
     * With a listener, only onCancelled runs and closing is left to it. Without one, a warning is
     * logged and the dialog dismisses itself, and any exception from dismiss is printed and
     * swallowed.
     */
    private static final void onCancelClick(StatusCommandDialog dialog, View it) {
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
