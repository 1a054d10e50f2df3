/*
 * Shows a dialog with seven font size buttons, each sending a fixed size to the Listener: 14, 16,
 * 18, 20, 23, 28 and 33 from smallest to largest. The listener is kept in a field set by
 * FACTORY.create or attachListener. Option clicks do nothing without a listener and never close
 * the dialog themselves. Cancel calls onCancel, or, with no listener, logs a warning and dismisses
 * the dialog.
 */
package app.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import app.main.BaseDialog;

import com.pelvofen.mailapplib.R;

public final class FontSizeDialogFragment extends BaseDialog {
    private static final String TAG = FontSizeDialogFragment.class.getName();

    public interface Listener {
        // The selected font size
        void onOptionSelected(DialogFragment fragment, int value);
        void onCancel(DialogFragment fragment);
    }

    public static final Factory FACTORY = new Factory();

    public static final class Factory {

        private Factory() {
        }

        public final FontSizeDialogFragment create(Listener listener) {
            FontSizeDialogFragment fragment = new FontSizeDialogFragment();
            fragment.attachListener(listener);
            return fragment;
        }
    }

    private Listener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Style 0 is STYLE_NORMAL and theme 0 the default theme, keeping the title area that
        // onCreateView fills.
        setStyle(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {
        // The layout must contain all eight button ids wired below, because setOnClickListener is
        // called directly on each findViewById result.
        View view = inflater.inflate(R.layout.dialog_font, container, false);

        getDialog().setTitle(R.string.font_size);

        view.findViewById(R.id.btn_smallest).setOnClickListener(this::onSmallestClick);
        view.findViewById(R.id.btn_very_small).setOnClickListener(this::onVerySmallClick);
        view.findViewById(R.id.btn_small).setOnClickListener(this::onSmallClick);
        view.findViewById(R.id.btn_normal).setOnClickListener(this::onNormalClick);
        view.findViewById(R.id.btn_large).setOnClickListener(this::onLargeClick);
        view.findViewById(R.id.btn_very_large).setOnClickListener(this::onVeryLargeClick);
        view.findViewById(R.id.btn_largest).setOnClickListener(this::onLargestClick);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelClick);

        return view;
    }

    public final void attachListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Sizes grow by 2 up to normal (14, 16, 18, 20), then by 3 and 5 (20 to 23, 23 to 28, 28 to
     * 33), so the steps widen toward the large end.
     */
    private void onSmallestClick(View view) {
        if(mListener != null) {
            mListener.onOptionSelected(this, 14);
        }
    }

    private void onVerySmallClick(View view) {
        if(mListener != null) {
            mListener.onOptionSelected(this, 16);
        }
    }

    private void onSmallClick(View view) {
        if(mListener != null) {
            mListener.onOptionSelected(this, 18);
        }
    }

    /**
     * 20 is the middle of the seven sizes.
     */
    private void onNormalClick(View view) {
        if(mListener != null) {
            mListener.onOptionSelected(this, 20);
        }
    }

    private void onLargeClick(View view) {
        if(mListener != null) {
            mListener.onOptionSelected(this, 23);
        }
    }

    private void onVeryLargeClick(View view) {
        if(mListener != null) {
            mListener.onOptionSelected(this, 28);
        }
    }

    private void onLargestClick(View view) {
        if(mListener != null) {
            // 33 is the largest size offered; no button sends more.
            mListener.onOptionSelected(this, 33);
        }
    }

    /**
     * Without a listener the dialog dismisses itself.
     */
    private void onCancelClick(View view) {
        if(mListener == null) {
            Log.w(TAG, "no listener");

            try {
                // Any exception from dismiss is printed and swallowed, so a failed close leaves
                // the dialog open and the click returns normally.
                dismiss();
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            mListener.onCancel(this);
        }
    }
}
