/*
 * Shows a dialog of five pitch buttons, ordered very low to very high, each sending one constant
 * step to the Listener attached through FACTORY.create or attachListener. Normal sends 0 and the
 * steps are symmetric around it. Option clicks never close the dialog themselves and do nothing
 * without a listener. Cancel calls onCancel, or, with no listener, logs a warning and dismisses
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

public final class PitchDialogFragment extends BaseDialog {
    private static final String TAG = PitchDialogFragment.class.getName();

    public interface Listener {
        // Pitch step from -2 (very low) to 2 (very high)
        void onOptionSelected(DialogFragment fragment, int value);
        void onCancel(DialogFragment fragment);
    }

    public static final Factory FACTORY = new Factory();

    public static final class Factory {

        private Factory() {
        }

        public final PitchDialogFragment create(Listener listener) {
            PitchDialogFragment fragment = new PitchDialogFragment();
            fragment.attachListener(listener);
            return fragment;
        }
    }

    /**
     * Read at each click, so a listener attached after the view is built still receives later
     * clicks.
     */
    private Listener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE_NORMAL with theme 0 keeps the standard framed dialog and its title area.
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pitch, container, false);

        // requireDialog throws IllegalStateException instead of returning null when the fragment
        // has no dialog.
        requireDialog().setTitle(R.string.tts_pitch);

        view.findViewById(R.id.btn_very_low).setOnClickListener(this::onVeryLowClick);
        view.findViewById(R.id.btn_low).setOnClickListener(this::onLowClick);
        view.findViewById(R.id.btn_normal).setOnClickListener(this::onNormalClick);
        view.findViewById(R.id.btn_high).setOnClickListener(this::onHighClick);
        view.findViewById(R.id.btn_very_high).setOnClickListener(this::onVeryHighClick);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelClick);

        return view;
    }

    public final void attachListener(Listener listener) {
        mListener = listener;
    }

    /**
     * The five handlers differ only in the constant they send; a new level needs a new constant
     * that stays within the range the listener accepts.
     */
    private void onVeryLowClick(View view) {
        if(mListener != null) {
            mListener.onOptionSelected(this, -2);
        }
    }

    private void onLowClick(View view) {
        if(mListener != null) {
            mListener.onOptionSelected(this, -1);
        }
    }

    /**
     * 0 is the neutral middle step.
     */
    private void onNormalClick(View view) {
        if(mListener != null) {
            mListener.onOptionSelected(this, 0);
        }
    }

    private void onHighClick(View view) {
        if(mListener != null) {
            mListener.onOptionSelected(this, 1);
        }
    }

    private void onVeryHighClick(View view) {
        if(mListener != null) {
            mListener.onOptionSelected(this, 2);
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
