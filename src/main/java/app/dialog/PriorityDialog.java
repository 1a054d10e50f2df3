/*
 * Shows five priority buttons plus Cancel under a fixed title and reports the choice to a Listener
 * as an integer from -2 to 2. factory.create stores the listener before the dialog is shown. Each
 * click handler reads the field at click time and does nothing for a priority button while it is
 * null.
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

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PriorityDialog extends BaseDialog {
    public static final Factory factory = new Factory(null);
    private static final String TAG = PriorityDialog.class.getName();
    /**
     * Not put into any Bundle here, so after the system recreates the fragment this is null until
     * setListener is called again.
     */
    private Listener listener;

    public interface Listener {
        void onCancelled(DialogFragment fragment);

        void onOptionSelected(DialogFragment fragment, int buttonId);
    }

    /**
     * Same effect as setListener, and null is accepted.
     */
    public static final void attachListener(PriorityDialog dialog, Listener listener) {
        dialog.listener = listener;
    }

    public static final class Factory {
        private Factory() {
        }

        public final PriorityDialog create(Listener listener) {
            PriorityDialog dialog = new PriorityDialog();
            PriorityDialog.attachListener(dialog, listener);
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
        // STYLE_NORMAL with the default theme keeps the title bar for the string set below.
        setStyle(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_priority, container, false);
        Dialog dialog = getDialog();
        // The title always comes from a string resource; unlike PositionDialog, the arguments are
        // never read.
        dialog.setTitle(R.string.notification_priority);
        PriorityDialog fragment = this;
        ((Button) view.findViewById(R.id.btn_highest)).setOnClickListener(v -> onHighestClick(fragment, v));
        ((Button) view.findViewById(R.id.btn_high)).setOnClickListener(v -> onHighClick(fragment, v));
        ((Button) view.findViewById(R.id.btn_normal)).setOnClickListener(v -> onNormalClick(fragment, v));
        ((Button) view.findViewById(R.id.btn_low)).setOnClickListener(v -> onLowClick(fragment, v));
        ((Button) view.findViewById(R.id.btn_lowest)).setOnClickListener(v -> onLowestClick(fragment, v));
        ((Button) view.findViewById(R.id.btn_cancel)).setOnClickListener(v -> onCancelClick(fragment, v));
        return view;
    }

    /**
     * Codes are symmetric around normal: highest 2, high 1, normal 0, low -1, lowest -2. A
     * listener can therefore rank choices by comparing the numbers directly.
     */
    private static final void onHighestClick(PriorityDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 2);
        }
    }

    private static final void onHighClick(PriorityDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 1);
        }
    }

    private static final void onNormalClick(PriorityDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 0);
        }
    }

    private static final void onLowClick(PriorityDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, -1);
        }
    }

    private static final void onLowestClick(PriorityDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, -2);
        }
    }

    /**
     * With a listener, only onCancelled runs and closing is left to it. Without one, a warning is
     * logged and the dialog dismisses itself, and an exception from dismiss is printed rather than
     * thrown.
     */
    private static final void onCancelClick(PriorityDialog dialog, View it) {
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
