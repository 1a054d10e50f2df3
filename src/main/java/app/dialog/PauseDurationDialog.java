/*
 * Shows a dialog of six buttons that report a pause-length level or a cancel to a caller-supplied
 * Listener. Factory.create builds the fragment and stores the listener through attachListener and
 * setListener. onCreateView inflates the layout, sets the title and binds each button to a static
 * handler that receives the fragment as self. Each duration handler passes a fixed level to
 * onSelected and never calls dismiss, so closing the dialog after a choice is left to the
 * listener.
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

public final class PauseDurationDialog extends BaseDialog {
    /**
     * Shared Factory; its constructor is private, so this is the only Factory the class creates,
     * and callers obtain dialogs through factory.create.
     */
    public static final Factory factory = new Factory();
    /**
     * Log tag, the fully qualified class name.
     */
    private static final String tag = PauseDurationDialog.class.getName();
    private Listener listener;

    /**
     * Static entry point used by Factory.create; it only forwards to setListener, so a later
     * setListener call replaces this listener.
     */
    public static final void attachListener(PauseDurationDialog self, Listener listener) {
        self.setListener(listener);
    }

    /**
     * With no listener a choice is dropped silently: nothing is logged and dismiss is not called.
     */
    private static final void onVeryShortClick(PauseDurationDialog self, View v) {
        if (self.listener != null) {
            Listener listener = self.listener;
            listener.onSelected(self, -2);
        }

    }

    /**
     * The remaining duration handlers follow the same pattern with the fixed levels -1, 0, 1 and
     * 2.
     */
    private static final void onShortClick(PauseDurationDialog self, View v) {
        if (self.listener != null) {
            Listener listener = self.listener;
            listener.onSelected(self, -1);
        }

    }

    private static final void onNormalClick(PauseDurationDialog self, View v) {
        if (self.listener != null) {
            Listener listener = self.listener;
            listener.onSelected(self, 0);
        }

    }

    private static final void onLongClick(PauseDurationDialog self, View v) {
        if (self.listener != null) {
            Listener listener = self.listener;
            listener.onSelected(self, 1);
        }

    }

    private static final void onVeryLongClick(PauseDurationDialog self, View v) {
        if (self.listener != null) {
            Listener listener = self.listener;
            listener.onSelected(self, 2);
        }

    }

    /**
     * Cancel without a listener logs a warning and calls dismiss, printing any exception it throws.
     */
    private static final void onCancelClick(PauseDurationDialog self, View v) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NORMAL with theme 0 lets DialogFragment pick its default theme for that style.
        this.setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pauses, container, false);
        // requireDialog throws IllegalStateException when the fragment has no dialog, so this view
        // must be built while the fragment is shown as a dialog.
        Dialog dialog = this.requireDialog();
        dialog.setTitle(R.string.tts_pauses);
        // self is captured by the lambdas so the static handlers read this fragment's listener at
        // click time, not at wiring time; a listener set after the view is built still gets the
        // clicks.
        final PauseDurationDialog self = this;
        // One Button variable is reused for all six lookups; each id must exist in dialog_pauses,
        // since a null result would make setOnClickListener throw.
        Button button = (Button)view.findViewById(R.id.btn_very_short);
        button.setOnClickListener((v) -> {
            onVeryShortClick(self, v);
        });
        button = (Button)view.findViewById(R.id.btn_short);
        button.setOnClickListener((v) -> {
            onShortClick(self, v);
        });
        button = (Button)view.findViewById(R.id.btn_normal);
        button.setOnClickListener((v) -> {
            onNormalClick(self, v);
        });
        button = (Button)view.findViewById(R.id.btn_long);
        button.setOnClickListener((v) -> {
            onLongClick(self, v);
        });
        button = (Button)view.findViewById(R.id.btn_very_long);
        button.setOnClickListener((v) -> {
            onVeryLongClick(self, v);
        });
        button = (Button)view.findViewById(R.id.btn_cancel);
        button.setOnClickListener((v) -> {
            onCancelClick(self, v);
        });
        return view;
    }

    /**
     * Overwrites any earlier listener; null switches every handler to its no-listener path.
     */
    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Both callbacks receive this fragment as a DialogFragment, which gives the listener what it
     * needs to dismiss it.
     */
    public interface Listener {
        // value from -2 (very short) to 2 (very long), 0 is normal
        void onSelected(DialogFragment dialog, int value);

        void onCancelled(DialogFragment dialog);
    }

    public static final class Factory {
        private Factory() {
            super();
        }

        /**
         * Builds a new fragment on each call with the listener already attached, ready to be
         * shown.
         */
        public final PauseDurationDialog create(Listener listener) {
            PauseDurationDialog dialog = new PauseDurationDialog();
            PauseDurationDialog.attachListener(dialog, listener);
            return dialog;
        }
    }
}
