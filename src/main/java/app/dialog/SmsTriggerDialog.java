/*
 * Offers SMS trigger choices, each button passing a fixed integer code to a Listener, plus a
 * cancel button. Whenever no listener is set, every button here, selection or cancel, dismisses
 * the dialog. When a listener is set, all closing is left to it. The listener comes from
 * Factory.create or setListener and is read when the click happens.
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

final public class SmsTriggerDialog extends BaseDialog {

    private static final String tag = SmsTriggerDialog.class.getName();
    public static final Factory factory = new Factory();

    public interface Listener {
        void onSelected(DialogFragment dialog, int option);
        void onCancel(DialogFragment dialog);
    }

    /**
     * Not part of the saved state, so a fragment the framework recreates starts with this null and
     * falls into the dismiss-only branches below.
     */
    private Listener listener;

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    public  static final class Factory {
        public final SmsTriggerDialog create(Listener listener)
        {
            final SmsTriggerDialog dialog = new SmsTriggerDialog();
            dialog.listener = listener;
            return dialog;
        }

        private Factory() {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 equals STYLE_NORMAL, and theme 0 keeps the default theme.
        setStyle(0, 0);
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_sms_trigger, container, false);
        Dialog dialog = getDialog();
        assert dialog != null;
        // getDialog is null when the fragment is not shown as a dialog; with asserts off, that
        // null surfaces at setTitle.
        dialog.setTitle(R.string.dialog_trigger_title);

        ((Button)view.findViewById(R.id.btn_sender)).setOnClickListener(view_ -> {
            // Logged before the listener check, so it appears even when nothing is reported.
            Log.d(tag, "onCreateView: testing click");
            // Unlike the sibling dialogs, a selection made with no listener is logged as an error
            // and dismiss is still called. Any exception is printed rather than thrown. The same guard
            // repeats on every selection button below.
            if (listener == null) {
                Log.e(tag, "no listener");
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // The four selection buttons send 7, 8, 9 and 11 in order, and none sends 10. A
            // receiver must compare against these same literals.
            listener.onSelected(this, 7);
        });

        ((Button)view.findViewById(R.id.btn_message_text)).setOnClickListener(view_ -> {
            if (listener == null) {
                Log.e(tag, "no listener");
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            listener.onSelected(this, 8);
        });

        ((Button)view.findViewById(R.id.btn_sender_contact)).setOnClickListener(view_ -> {
            if (listener == null) {
                Log.e(tag, "no listener");
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            listener.onSelected(this, 9);
        });

        ((Button)view.findViewById(R.id.btn_sender_favorite_contact)).setOnClickListener(view_ -> {
            if (listener == null) {
                Log.e(tag, "no listener");
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // The listener receives this fragment so it can dismiss it after acting on the code.
            listener.onSelected(this, 11);
        });

        ((Button)view.findViewById(R.id.btn_cancel)).setOnClickListener(view_ -> {
            if (listener == null) {
                Log.w(tag, "no listener");
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // As with the selection buttons, a set listener owns dismissal on cancel.
            listener.onCancel(this);
        });

        return view;
    }

}
