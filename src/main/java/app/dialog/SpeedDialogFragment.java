/*
 * Shows a dialog of five speech speed buttons, ordered very slow to very fast, each sending one
 * constant step to the Listener attached through FACTORY.create or attachListener. Normal sends 0
 * and the other steps sit symmetrically around it at -2, -1, 1 and 2. Option clicks do nothing
 * without a listener and never dismiss the dialog. Cancel calls onCancel, or, with no listener,
 * logs a warning and dismisses the dialog.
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

public final class SpeedDialogFragment extends BaseDialog {
    private static final String TAG = SpeedDialogFragment.class.getName();

    public interface Listener {
        // Speed step from -2 (very slow) to 2 (very fast)
        void onOptionSelected(DialogFragment fragment, int value);
        void onCancel(DialogFragment fragment);
    }

    public static final Factory FACTORY = new Factory();

    public static final class Factory {

        private Factory() {
        }

        public final SpeedDialogFragment create(Listener listener) {
            SpeedDialogFragment fragment = new SpeedDialogFragment();
            fragment.attachListener(listener);
            return fragment;
        }
    }

    /**
     * Read each time a button is clicked, so replacing it through attachListener redirects all
     * later clicks.
     */
    private Listener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE_NORMAL with theme 0 keeps the title area that onCreateView fills.
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                         ViewGroup container,
                         Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_speed, container, false);

        // requireDialog throws IllegalStateException rather than returning null if the fragment
        // has no dialog.
        requireDialog().setTitle(R.string.tts_speed);

        view.findViewById(R.id.btn_very_slow).setOnClickListener(this::onVerySlowClick);
        view.findViewById(R.id.btn_slow).setOnClickListener(this::onSlowClick);
        view.findViewById(R.id.btn_normal).setOnClickListener(this::onNormalClick);
        view.findViewById(R.id.btn_fast).setOnClickListener(this::onFastClick);
        view.findViewById(R.id.btn_very_fast).setOnClickListener(this::onVeryFastClick);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelClick);

        return view;
    }

    public final void attachListener(Listener listener) {
        mListener = listener;
    }

    /**
     * The five handlers differ only in the constant; keep new steps within the range the listener
     * accepts.
     */
    private void onVerySlowClick(View view) {
        if(mListener != null) {
            mListener.onOptionSelected(this, -2);
        }
    }

    private void onSlowClick(View view) {
        if(mListener != null) {
            mListener.onOptionSelected(this, -1);
        }
    }

    /**
     * 0 is the middle step between the two slow and two fast options.
     */
    private void onNormalClick(View view) {
        if(mListener != null) {
            mListener.onOptionSelected(this, 0);
        }
    }

    private void onFastClick(View view) {
        if(mListener != null) {
            mListener.onOptionSelected(this, 1);
        }
    }

    private void onVeryFastClick(View view) {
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
                // the dialog open without the click throwing.
                dismiss();
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            mListener.onCancel(this);
        }
    }
}
