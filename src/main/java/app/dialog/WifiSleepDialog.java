/*
 * Lets the user pick a Wi-Fi sleep policy and passes the matching Settings.System
 * WIFI_SLEEP_POLICY_ constant to a Listener, or reports cancel. Factory has only a private
 * constructor and no create method, so a caller builds the dialog itself. setListener is then the
 * only way the private listener field gets set. Each click reads the field at the moment of the
 * click.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.main.BaseDialog;

import com.pelvofen.mailapplib.R;

/**
 * Let the user pick a Wi-Fi sleep policy.
 */
public final class WifiSleepDialog extends BaseDialog {

    private static final String tag = WifiSleepDialog.class.getName();
    /**
     * Has no methods and holds no state.
     */
    public static final Factory factory = new Factory();

    public interface Listener {
        void onSelected(DialogFragment dialog, int option);
        void onCancel(DialogFragment dialog);
    }

    /**
     * Kept only in memory, so a recreated fragment has no listener until setListener is called
     * again.
     */
    private Listener listener;

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    public  static final class Factory {
        private Factory() {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 lets DialogFragment choose its default theme, and the normal style keeps the
        // title area.
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_wifi_sleep, container, false);
        final Dialog dialog = getDialog();
        assert dialog != null;
        // getDialog is null when the fragment is embedded rather than shown as a dialog; with
        // asserts off, setTitle is where that null fails.
        dialog.setTitle(R.string.wifi_sleep_policy);

        ((Button)view.findViewById(R.id.btn_default)).setOnClickListener(view_ -> {
            if (listener == null) {
                return;
            }
            // The framework's int constants are passed through unchanged, and the dialog stays
            // open after reporting.
            listener.onSelected(this, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
        });
        ((Button)view.findViewById(R.id.btn_never_plugged)).setOnClickListener(view_ -> {
            if (listener == null) {
                return;
            }
            listener.onSelected(this, Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED);
        });
        ((Button)view.findViewById(R.id.btn_never)).setOnClickListener(view_ -> {
            if (listener == null) {
                return;
            }
            listener.onSelected(this, Settings.System.WIFI_SLEEP_POLICY_NEVER);
        });

        ((Button)view.findViewById(R.id.btn_cancel)).setOnClickListener(view_ -> {
            // Cancel with no listener calls dismiss and swallows any exception after printing it.
            if (listener == null) {
                Log.w(tag, "no listener");
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // A set listener is responsible for dismissing the dialog on cancel.
            listener.onCancel(this);
        });

        return view;
    }

}
