/*
 * Shows a dialog, titled with the vibration_pattern string, that offers three patterns (short,
 * long and short-short) and reports the choice to a Listener as codes 0, 1 and 2. The listener
 * comes from Companion.create or setListener and sits in a field that each handler reads at click
 * time. The option handlers stay silent when no listener is set, whereas cancel then logs a
 * warning and dismisses the dialog itself. No handler here dismisses after reporting, so closing
 * is left to the listener.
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

/*
 * Dialog that lets the user choose a vibration pattern.
 */
public final class VibrationPatternDialogFragment extends BaseDialog {
    private static final String TAG = VibrationPatternDialogFragment.class.getName();

    /**
     * The only shared Factory instance; Factory's private constructor allows no other.
     */
    public static final Factory Companion = new Factory();

    //---------------------------------------------

    public static final class Factory {
        private Factory() {}

        public final VibrationPatternDialogFragment create(Listener listener) {
            // A fresh fragment each call; the listener is attached before it is returned, so it is
            // ready before show.
            VibrationPatternDialogFragment instance =  new VibrationPatternDialogFragment();
            VibrationPatternDialogFragment.assignListener(instance, listener);
            return instance;
        }
    }

    //---------------------------------------------

    private Listener listener;

    //-----------------------------------------------------------------------

    public interface Listener {
        void onOptionSelected(DialogFragment dialog, int which);
        void onCancel(DialogFragment dialog);
    }

    //---------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NORMAL keeps the title area that onCreateView fills with setTitle.
        setStyle(STYLE_NORMAL, 0);
    }

    //---------------------------------------------

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    //---------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pebble_vibration, container, false);
        // requireDialog throws IllegalStateException when there is no dialog, so this fragment
        // must be shown as a dialog.
        Dialog dialog = requireDialog();
        assert dialog != null;
        dialog.setTitle(R.string.vibration_pattern);

        ((Button)view.findViewById(R.id.btn_short)).setOnClickListener(
                v -> onShortClick(this,v)
        );
        ((Button)view.findViewById(R.id.btn_long)).setOnClickListener(
                v -> onLongClick(this,v)
        );
        ((Button)view.findViewById(R.id.btn_short_short)).setOnClickListener(
                v -> onShortShortClick(this,v)
        );
        ((Button)view.findViewById(R.id.btn_cancel)).setOnClickListener(
                v -> onCancelClick(this,v)
        );

        return view;
    }

    //---------------------------------------------

    @SuppressWarnings("UnusedDeclaration")
    public static final void assignListener(VibrationPatternDialogFragment owner, Listener listener) {
        // The static path used by Factory.create; it overwrites any listener already stored, the
        // same as setListener.
        owner.listener = listener;
    }

    //---------------------------------------------

    @SuppressWarnings("UnusedDeclaration")
    private static void onShortClick(VibrationPatternDialogFragment that, View v) {
        if (that.listener != null) {
            assert that.listener != null;
            // The codes follow the wiring order in onCreateView: short 0, long 1, short-short 2.
            that.listener.onOptionSelected(that, 0);
        }
    }

    //---------------------------------------------

    @SuppressWarnings("UnusedDeclaration")
    private static void onLongClick(VibrationPatternDialogFragment that, View v) {
        if (that.listener != null) {
            assert that.listener != null;
            that.listener.onOptionSelected(that, 1);
        }
    }

    //---------------------------------------------

    @SuppressWarnings("UnusedDeclaration")
    private static void onShortShortClick(VibrationPatternDialogFragment that, View v) {
        if (that.listener != null) {
            assert that.listener != null;
            that.listener.onOptionSelected(that, 2);
        }
    }

    //---------------------------------------------

    @SuppressWarnings("UnusedDeclaration")
    private static void onCancelClick(VibrationPatternDialogFragment that, View v) {
        // Cancel with no listener logs a warning and calls dismiss. Any exception from it is printed
        // and swallowed.
        if (that.listener == null) {
            Log.w(TAG, "no listener");
            try {
                that.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        assert that.listener != null;
        // With a listener present, the dialog is not dismissed here; the listener's onCancel
        // decides.
        that.listener.onCancel(that);
    }
}
