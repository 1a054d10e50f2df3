/*
 * Shows a dialog for choosing a button style and reports 1 for minimal or 0 for flat to the
 * Listener attached through FACTORY.create or attachListener. Cancel calls onCancel. An optional
 * "title" string argument replaces the dialog title. When no listener is attached, every button
 * does nothing, cancel included, so the dialog stays open until it is closed some other way.
 */
package app.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import app.main.BaseDialog;

import com.pelvofen.mailapplib.R;

public final class ButtonStyleDialogFragment extends BaseDialog {
    private static final String TAG = ButtonStyleDialogFragment.class.getName();

    public interface Listener {
        void onOptionSelected(DialogFragment fragment, int value);
        void onCancel(DialogFragment fragment);
    }

    public static final Factory FACTORY = new Factory();

    public static final class Factory {

        private Factory() {
        }

        public final ButtonStyleDialogFragment create(Listener listener) {
            ButtonStyleDialogFragment fragment = new ButtonStyleDialogFragment();
            fragment.attachListener(listener);
            return fragment;
        }
    }

    private Listener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Style 0 is STYLE_NORMAL and theme 0 selects the default dialog theme, so the title area
        // stays visible for the title set below.
        setStyle(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                     ViewGroup container,
                     Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_button_style, container, false);

        Bundle arguments = getArguments();

        // An optional "title" argument sets the dialog title
        if(arguments != null) {
            String title = arguments.getString("title");

            // TextUtils.isEmpty is true for null or a zero-length string, so a missing or empty
            // title leaves the current title unchanged.
            if(!TextUtils.isEmpty(title)) {
                getDialog().setTitle(title);
            }
        }

        view.findViewById(R.id.btn_minimal).setOnClickListener(this::onMinimalClick);
        view.findViewById(R.id.btn_flat).setOnClickListener(this::onFlatClick);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelClick);

        return view;
    }

    public final void attachListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Minimal sends 1 and flat sends 0; the listener tells the styles apart only by these codes.
     */
    private void onMinimalClick(View view) {
        if(mListener != null) {
            mListener.onOptionSelected(this, 1);
        }
    }

    private void onFlatClick(View view) {
        if(mListener != null) {
            mListener.onOptionSelected(this, 0);
        }
    }

    private void onCancelClick(View view) {
        if(mListener != null) {
            mListener.onCancel(this);
        }
    }
}
