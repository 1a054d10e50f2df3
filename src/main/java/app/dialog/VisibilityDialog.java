/*
 * Lets the user pick a lock screen visibility and passes the chosen int to a Listener. The public
 * and secret buttons send Notification constants, and the private button sends the literal 0.
 * Cancel calls onCancel, or dismisses directly when no listener is set. Selections never close the
 * dialog; the listener gets the fragment so it can do that.
 */
package app.dialog;

import android.app.Dialog;
import android.app.Notification;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.main.BaseDialog;

import com.pelvofen.mailapplib.R;

final public class VisibilityDialog extends BaseDialog {

    private static final String tag = VisibilityDialog.class.getName();
    public static final Factory factory = new Factory();

    public interface Listener {
        void onSelected(DialogFragment dialog, int option);
        void onCancel(DialogFragment dialog);
    }

    /**
     * Lost when the framework recreates the fragment, because it is not stored in the Bundle;
     * setListener must be called again.
     */
    private VisibilityDialog.Listener listener;

    public final void setListener(VisibilityDialog.Listener listener) {
        this.listener = listener;
    }

    public  static final class Factory {
        public final VisibilityDialog create(VisibilityDialog.Listener listener)
        {
            final VisibilityDialog dialog = new VisibilityDialog();
            dialog.listener = listener;
            return dialog;
        }

        private Factory() {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 lets DialogFragment pick its default, and the normal style keeps the title area
        // used below.
        setStyle(STYLE_NORMAL, 0);
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_visibility, container, false);
        // requireDialog throws IllegalStateException instead of returning null, so a missing
        // dialog fails here rather than at setTitle.
        Dialog dialog = requireDialog();
        dialog.setTitle(R.string.lock_screen_visibility);

        ((Button)view.findViewById(R.id.btn_public)).setOnClickListener(view_ -> {
            if (listener == null) {
                return;
            }
            // In the Android SDK VISIBILITY_PUBLIC is 1 and VISIBILITY_SECRET is -1, so the
            // receiver must accept negative values.
            listener.onSelected(this, Notification.VISIBILITY_PUBLIC);
        });
        ((Button)view.findViewById(R.id.btn_private)).setOnClickListener(view_ -> {
            if (listener == null) {
                return;
            }
            // A plain literal, which the receiver sees as the int 0.
            listener.onSelected(this, 0);
        });

        ((Button)view.findViewById(R.id.btn_secret)).setOnClickListener(view_ -> {
            if (listener == null) {
                return;
            }
            listener.onSelected(this, Notification.VISIBILITY_SECRET);
        });

        ((Button)view.findViewById(R.id.btn_cancel)).setOnClickListener(view_ -> {
            // Cancel with no listener falls back to dismiss, printing and swallowing any exception it
            // throws.
            if (listener == null) {
                Log.w(tag, "no listener");
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // With a listener, closing on cancel is up to onCancel.
            listener.onCancel(this);
        });

        return view;
    }

}
