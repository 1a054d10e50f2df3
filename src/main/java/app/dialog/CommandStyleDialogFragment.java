/*
 * Shows a dialog for choosing how commands are shown and reports 0 for text, 1 for icons or 2 for
 * both to the Listener attached through FACTORY.create or attachListener. Cancel calls onCancel.
 * The title first comes from a string resource and is then overwritten by a non-empty "title"
 * argument, so the two setTitle calls must stay in this order. With no listener attached, every
 * button does nothing.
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

public final class CommandStyleDialogFragment extends BaseDialog {
    private static final String TAG = CommandStyleDialogFragment.class.getName();

    public interface Listener {
        void onOptionSelected(DialogFragment fragment, int value);
        void onCancel(DialogFragment fragment);
    }

    public static final Factory FACTORY = new Factory();

    public static final class Factory {

        private Factory() {
        }

        public final CommandStyleDialogFragment create(Listener listener) {
            CommandStyleDialogFragment fragment = new CommandStyleDialogFragment();
            fragment.attachListener(listener);
            return fragment;
        }
    }

    private Listener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Style 0 is STYLE_NORMAL and theme 0 is the default theme, which keeps the title area
        // shown.
        setStyle(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {
        // Sets the default title before the argument check, so a supplied title wins; swapping the
        // order would let the resource title overwrite it.
        getDialog().setTitle(R.string.dialog_title_command_style);

        View view = inflater.inflate(R.layout.dialog_command_style, container, false);

        Bundle arguments = getArguments();

        // An optional "title" argument replaces the default title
        if(arguments != null) {
            String title = arguments.getString("title");

            // A null or empty "title" keeps the resource title set above.
            if(!TextUtils.isEmpty(title)) {
                getDialog().setTitle(title);
            }
        }

        view.findViewById(R.id.btn_text).setOnClickListener(this::onTextClick);
        view.findViewById(R.id.btn_icons).setOnClickListener(this::onIconsClick);
        view.findViewById(R.id.btn_text_and_icons).setOnClickListener(this::onTextAndIconsClick);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelClick);

        return view;
    }

    public final void attachListener(Listener listener) {
        mListener = listener;
    }

    private void onTextClick(View view) {
        if(mListener != null) {
            mListener.onOptionSelected(this, 0);
        }
    }

    private void onIconsClick(View view) {
        if(mListener != null) {
            mListener.onOptionSelected(this, 1);
        }
    }

    /**
     * Code 2 means text and icons together; 0 and 1 belong to the text-only and icons-only
     * buttons.
     */
    private void onTextAndIconsClick(View view) {
        if(mListener != null) {
            mListener.onOptionSelected(this, 2);
        }
    }

    /**
     * Without a listener this does nothing and the dialog stays open.
     */
    private void onCancelClick(View view) {
        if(mListener != null) {
            mListener.onCancel(this);
        }
    }
}
