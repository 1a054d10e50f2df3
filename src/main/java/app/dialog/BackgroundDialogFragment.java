/*
 * Shows a dialog that offers a default or an image background and hands the choice to a Listener
 * as a fixed code, 0 for default and 2 for image. The listener is kept in a field set by
 * attachListener, normally through FACTORY.create, and each click reads that field when it
 * happens. Option clicks pass the fragment but leave closing the dialog to the listener.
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

public final class BackgroundDialogFragment extends BaseDialog {
    private static final String TAG = BackgroundDialogFragment.class.getName();

    public interface Listener {
        void onOptionSelected(DialogFragment fragment, int value);
        void onCancel(DialogFragment fragment);
    }

    /**
     * The private Factory constructor makes this the only instance.
     */
    public static final Factory FACTORY = new Factory();

    public static final class Factory {

        private Factory() {
        }

        public final BackgroundDialogFragment create(Listener listener) {
            BackgroundDialogFragment fragment = new BackgroundDialogFragment();
            fragment.attachListener(listener);
            return fragment;
        }
    }

    private Listener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE_NORMAL with theme 0 keeps the framed dialog and its title area, which onCreateView
        // fills.
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_background, container, false);

        // requireDialog throws IllegalStateException rather than returning null when the fragment
        // has no dialog.
        requireDialog().setTitle(R.string.notification_background);

        view.findViewById(R.id.btn_default).setOnClickListener(this::onDefaultClick);
        view.findViewById(R.id.btn_background_image).setOnClickListener(this::onBackgroundImageClick);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelClick);

        return view;
    }

    public final void attachListener(Listener listener) {
        mListener = listener;
    }

    private void onDefaultClick(View view) {
        if(mListener != null) {
            mListener.onOptionSelected(this, 0);
        }
    }

    /**
     * Sends code 2, where onDefaultClick sends 0.
     */
    private void onBackgroundImageClick(View view) {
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
                // the dialog open and the click handler returns normally.
                dismiss();
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            mListener.onCancel(this);
        }
    }
}
