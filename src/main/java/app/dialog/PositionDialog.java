/*
 * Shows nine position buttons named by row and column, plus Cancel, and reports the chosen one to
 * a Listener as an integer from 0 to 8. factory.create builds the fragment and stores the listener
 * before the caller shows it. onCreateView inflates the layout, takes the title from the arguments
 * when one is given, and wires each button to a static handler. Each handler reads the listener
 * field at click time.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.main.BaseDialog;

import com.pelvofen.mailapplib.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PositionDialog extends BaseDialog {
    public static final Factory factory = new Factory(null);
    private static final String TAG = PositionDialog.class.getName();
    /**
     * Held only in this field and not put into any Bundle here, so an instance the system
     * recreates has null here until setListener runs again, and every button then does nothing.
     */
    private Listener listener;

    /**
     * Same callback shape as the command dialogs: a numeric code per button, or onCancelled for
     * Cancel. The dialog does not close itself in either case.
     */
    public interface Listener {
        void onCancelled(DialogFragment fragment);

        void onOptionSelected(DialogFragment fragment, int buttonId);
    }

    public static final void attachListener(PositionDialog dialog, Listener listener) {
        dialog.listener = listener;
    }

    public static final class Factory {
        private Factory() {
        }

        public final PositionDialog create(Listener listener) {
            PositionDialog dialog = new PositionDialog();
            PositionDialog.attachListener(dialog, listener);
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
        // STYLE_NORMAL with the default theme, so a title set in onCreateView has a place to
        // appear.
        setStyle(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_position, container, false);
        Bundle args = getArguments();
        // The title comes only from a non-empty "title" string. With null arguments, an absent key
        // or an empty string, setTitle is not called here.
        if (args != null) {
            String title = args.getString("title");
            if (!TextUtils.isEmpty(title)) {
                Dialog dialog = getDialog();
                dialog.setTitle(title);
            }
        }
        // Each handler below captures this reference, so a click always reports this fragment to
        // the listener.
        PositionDialog fragment = this;
        ((Button) view.findViewById(R.id.btn_top_left)).setOnClickListener(v -> onTopLeftClick(fragment, v));
        ((Button) view.findViewById(R.id.btn_top_center)).setOnClickListener(v -> onTopCenterClick(fragment, v));
        ((Button) view.findViewById(R.id.btn_top_right)).setOnClickListener(v -> onTopRightClick(fragment, v));
        ((Button) view.findViewById(R.id.btn_center_left)).setOnClickListener(v -> onCenterLeftClick(fragment, v));
        ((Button) view.findViewById(R.id.btn_center)).setOnClickListener(v -> onCenterClick(fragment, v));
        ((Button) view.findViewById(R.id.btn_center_right)).setOnClickListener(v -> onCenterRightClick(fragment, v));
        ((Button) view.findViewById(R.id.btn_bottom_left)).setOnClickListener(v -> onBottomLeftClick(fragment, v));
        ((Button) view.findViewById(R.id.btn_bottom_center)).setOnClickListener(v -> onBottomCenterClick(fragment, v));
        ((Button) view.findViewById(R.id.btn_bottom_right)).setOnClickListener(v -> onBottomRightClick(fragment, v));
        ((Button) view.findViewById(R.id.btn_cancel)).setOnClickListener(v -> onCancelClick(fragment, v));
        return view;
    }

    /**
     * Codes run row by row as row times 3 plus column, with top, center and bottom as rows 0 to 2
     * and left, center and right as columns 0 to 2. Example: bottom center is row 2, column 1, so
     * 2×3+1 = 7, which onBottomCenterClick sends.
     */
    private static final void onTopLeftClick(PositionDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 0);
        }
    }

    private static final void onTopCenterClick(PositionDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 1);
        }
    }

    private static final void onTopRightClick(PositionDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 2);
        }
    }

    private static final void onCenterLeftClick(PositionDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 3);
        }
    }

    private static final void onCenterClick(PositionDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 4);
        }
    }

    private static final void onCenterRightClick(PositionDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 5);
        }
    }

    private static final void onBottomLeftClick(PositionDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 6);
        }
    }

    private static final void onBottomCenterClick(PositionDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 7);
        }
    }

    private static final void onBottomRightClick(PositionDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onOptionSelected(dialog, 8);
        }
    }

    /**
     * Unlike Cancel in the other dialogs here, a null listener makes this a no-op: nothing is
     * logged and the dialog is not dismissed. With a listener, closing is left to onCancelled.
     */
    private static final void onCancelClick(PositionDialog dialog, View it) {
        Listener listener = dialog.listener;
        if (listener != null) {
            listener.onCancelled(dialog);
        }
    }
}
