/*
 * Asks the user to choose a host type and passes a fixed integer code for the choice to a
 * Listener, or reports cancel. The web services button is shown only when Features.exchangeEnabled
 * is true; otherwise it is removed from the layout and gets no click handler. The listener is read
 * at click time and must dismiss the dialog itself.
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

import app.backup.Features;
import app.main.BaseDialog;

import com.pelvofen.mailapplib.R;

public final class ExchangeTypeDialog extends BaseDialog {

    public static final Factory factory = new Factory();
    private static final String tag = ExchangeTypeDialog.class.getName();

    public static final class Factory {
        public final ExchangeTypeDialog create(Listener listener) {
            ExchangeTypeDialog dialog = new ExchangeTypeDialog();
            dialog.listener = listener;
            return dialog;
        }
        private Factory() { }
    }

    public interface Listener {
        void onSelected(DialogFragment dialog, int option);
        void onCancel(DialogFragment dialog);
    }

    /**
     * Not saved in the instance state, so after the framework recreates the fragment this is null
     * until setListener runs.
     */
    private Listener listener;

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_exchange, container, false);

        // requireDialog throws IllegalStateException when the fragment has no dialog, so setTitle
        // never receives null.
        Dialog dialog = requireDialog();
        dialog.setTitle(R.string.choose_host_type);

        Button btnWebServices = view.findViewById(R.id.btn_exchange_web_services);
        // GONE also removes the button's space, so the remaining choices close up. The flag is
        // read each time the view is built.
        if (!Features.exchangeEnabled) {
            btnWebServices.setVisibility(View.GONE);
        } else {
            btnWebServices.setOnClickListener(view_ -> {
                if (listener == null) {
                    return;
                }
                // Codes 3 and 1 are the only values this dialog reports, and no constant here
                // names them, so the receiver must compare against the same literals.
                listener.onSelected(this, 3);
            });
        }

        ((Button)view.findViewById(R.id.btn_imap)).setOnClickListener(view_ -> {
            if (listener == null) {
                return;
            }
            listener.onSelected(this, 1);
        });

        ((Button)view.findViewById(R.id.btn_cancel)).setOnClickListener(view_ -> {
            // Cancel with no listener calls dismiss and prints, rather than throws, any exception.
            if (listener == null) {
                Log.w(tag, "no listener");
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // With a listener set, dismissal on cancel is left to onCancel.
            listener.onCancel(this);
        });

        return view;
    }
}
