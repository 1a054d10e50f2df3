/*
 * Asks the user how to pick a sender, manually or from the address book, and reports the answer to
 * a Listener. Factory.create attaches the listener. onCreateView inflates the layout, takes the
 * title from the arguments or a resource string, and binds three buttons to static handlers that
 * read the listener at click time. Choices go to onSelected as fixed codes and cancel goes to
 * onCancelled, with dismissal left to the listener whenever one is set.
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

import app.main.BaseDialog;

import com.pelvofen.mailapplib.R;

public final class SenderChoiceDialog extends BaseDialog {
    /**
     * Shared factory; dialogs are created through factory.create.
     */
    public static final Factory factory = new Factory();
    private static final String tag = SenderChoiceDialog.class.getName();
    private Listener listener;

    /**
     * Replaces any earlier listener; null routes each button to its dismiss-and-log path.
     */
    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    private static final void onCancelClick(SenderChoiceDialog self, View v) {
        if (self.listener == null) {
            Log.w(tag, "no listener");

            try {
                self.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With a listener, cancel is only forwarded; dismiss is not called here, so closing
            // the dialog is up to onCancelled.
            Listener listener = self.listener;
            listener.onCancelled(self);
        }

    }

    /**
     * With no listener, dismiss runs before the error is logged, and unlike cancel it is not wrapped in
     * try.
     */
    private static final void onManualClick(SenderChoiceDialog self, View v) {
        SenderChoiceDialog.Listener listener = self.listener;
        if (listener == null) {
            self.dismiss();
            Log.e(tag, "listener null");
        } else {
            // The field is read again; it is the same reference as the checked one, since nothing
            // between the check and this line writes it.
            listener = self.listener;
            listener.onSelected(self, 1);
        }

    }

    private static final void onAddressBookClick(SenderChoiceDialog self, View v) {
        SenderChoiceDialog.Listener listener = self.listener;
        if (listener == null) {
            self.dismiss();
            Log.e(tag, "listener null");
        } else {
            listener = self.listener;
            listener.onSelected(self, 2);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 and theme 0 mean STYLE_NORMAL with DialogFragment's default theme.
        this.setStyle(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_sender, container, false);


        // Default title from resources, kept only when the fragment has no arguments.
        String title = this.getString(R.string.dialog_sender_title);
        Bundle titleBundle = this.getArguments();
        // Whenever arguments exist, their "title" entry takes the place of the resource string.
        if (titleBundle != null) {
            title = titleBundle.getString("title");
        }
        Dialog dialog = this.getDialog();
        dialog.setTitle(title);

        // Captured so the static handlers get this fragment and read its listener when a button is
        // clicked.
        final SenderChoiceDialog self = this;
        Button button = (Button)view.findViewById(R.id.btn_manually);
        button.setOnClickListener((v) -> {
            onManualClick(self, v);
        });
        button = (Button)view.findViewById(R.id.btn_from_addressbook);
        button.setOnClickListener((v) -> {
            onAddressBookClick(self, v);
        });
        // Cancel alone catches exceptions from dismiss.
        button = (Button)view.findViewById(R.id.btn_cancel);
        button.setOnClickListener((v) -> {
            onCancelClick(self, v);
        });
        return view;
    }

    /**
     * Called by Factory.create; equivalent to setListener.
     */
    public static final void attachListener(SenderChoiceDialog self, Listener listener) {
        self.setListener(listener);
    }

    public interface Listener {
        // choice 1 is manual entry, 2 is from the address book
        void onSelected(DialogFragment dialog, int choice);

        void onCancelled(DialogFragment dialog);
    }

    public static final class Factory {
        private Factory() {
            super();
        }

        /**
         * Creates a new fragment on each call with the listener attached; a custom title can still
         * be given through setArguments before it is shown.
         */
        public final SenderChoiceDialog create(Listener listener) {
            SenderChoiceDialog dialog = new SenderChoiceDialog();
            SenderChoiceDialog.attachListener(dialog, listener);
            return dialog;
        }
    }
}
