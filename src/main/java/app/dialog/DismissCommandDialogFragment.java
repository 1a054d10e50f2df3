/*
 * Shows a dialog, titled with the choose_command string, whose buttons each report a command code
 * to a Listener or report a cancel. Companion.create or setListener supplies the listener, which
 * is kept only in a field and read by each click handler when its button is pressed. The option
 * codes are sparse rather than sequential: none sends -1, mark as read 3, delete message 6 and
 * archive 9. Option buttons do nothing without a listener, while cancel then closes the dialog
 * itself.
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

/**
 * Dialog that lets the user choose the command run on dismiss.
 */

public final class DismissCommandDialogFragment extends BaseDialog {
    private static final String TAG = DismissCommandDialogFragment.class.getName();

    public static final Factory Companion = new Factory();

    public static final class Factory {
        private Factory() {}

        /**
         * Builds the fragment and attaches the listener in one step; a null listener is stored as
         * is.
         */
        public final DismissCommandDialogFragment create(Listener listener) {
            DismissCommandDialogFragment instance =  new DismissCommandDialogFragment();
            DismissCommandDialogFragment.assignListener(instance, listener);
            return instance;
        }
    }

    /**
     * Null until create, assignListener or setListener runs; nothing here restores it when the
     * system recreates the fragment.
     */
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
        // STYLE_NORMAL keeps the dialog's title area, which the setTitle call in onCreateView
        // fills.
        setStyle(STYLE_NORMAL, 0);
    }

    //---------------------------------------------

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    //---------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_dismiss_command, container, false);
        // The title is a fixed string resource, so this dialog needs no arguments Bundle.
        // requireDialog throws IllegalStateException if there is no dialog.
        Dialog dialog = requireDialog();
        assert dialog != null;
        dialog.setTitle(R.string.choose_command);

        ((Button)view.findViewById(R.id.btn_none)).setOnClickListener(
                v -> onNoneClick(this,v)
        );
        ((Button)view.findViewById(R.id.btn_delete_message)).setOnClickListener(
                v -> onDeleteMessageClick(this,v)
        );
        ((Button)view.findViewById(R.id.btn_mark_as_read)).setOnClickListener(
                v -> onMarkAsReadClick(this,v)
        );
        ((Button)view.findViewById(R.id.btn_archive)).setOnClickListener(
                v -> onArchiveClick(this,v)
        );
        ((Button)view.findViewById(R.id.btn_cancel)).setOnClickListener(
                v -> onCancelClick(this,v)
        );

        return view;
    }

    //---------------------------------------------

    @SuppressWarnings("UnusedDeclaration")
    public static final void assignListener(DismissCommandDialogFragment owner, Listener listener) {
        // The static path used by Factory.create; it overwrites any listener set earlier.
        owner.listener = listener;
    }

    //---------------------------------------------

    @SuppressWarnings("UnusedDeclaration")
    private static void onNoneClick(DismissCommandDialogFragment that, View v) {
        if (that.listener != null) {
            assert that.listener != null;
            // -1 marks that no command was chosen, apart from the other codes this dialog sends,
            // which are all positive.
            that.listener.onOptionSelected(that, -1);
        }
    }

    //---------------------------------------------

    @SuppressWarnings("UnusedDeclaration")
    private static void onMarkAsReadClick(DismissCommandDialogFragment that, View v) {
        if (that.listener != null) {
            assert that.listener != null;
            // The codes do not follow the wiring order in onCreateView (none, delete, mark as
            // read, archive): mark as read sends 3, delete 6 and archive 9, so a listener must
            // match these exact values.
            that.listener.onOptionSelected(that, 3);
        }
    }

    //---------------------------------------------

    private static void onDeleteMessageClick(DismissCommandDialogFragment that, View v) {
        if (that.listener != null) {
            assert that.listener != null;
            that.listener.onOptionSelected(that, 6);
        }
    }

    //---------------------------------------------

    private static void onArchiveClick(DismissCommandDialogFragment that, View v) {
        if (that.listener != null) {
            assert that.listener != null;
            that.listener.onOptionSelected(that, 9);
        }
    }

    //---------------------------------------------

    @SuppressWarnings("UnusedDeclaration")
    private static void onCancelClick(DismissCommandDialogFragment that, View v) {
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
        // With a listener present the dialog stays open here; the listener's onCancel decides
        // whether to dismiss.
        that.listener.onCancel(that);
    }
}
