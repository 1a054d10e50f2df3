package app.welcome;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvofen.mailapplib.R;

/**
 * The welcome screen: a scrolling list of sections (title, message, and an optional button). The
 * listener fills the sections each time the dialog is built, handles the button ("rate" / get the
 * app from the store) and hears when the dialog goes away.
 */
public class WelcomeDialog extends DialogFragment {
    public static final Companion companion = new Companion();

    private WelcomeDialogListener listener;
    private LinearLayout sections;

    public WelcomeDialog() {
    }

    /** Sets the listener again after the activity was recreated. */
    public void setListener(WelcomeDialogListener listener) {
        this.listener = listener;
    }

    /** Adds a section; buttonRes 0 means the section has no button. */
    public void addSection(int titleRes, int messageRes, int buttonRes) {
        if (this.sections == null) {
            return;
        }
        View section = LayoutInflater.from(this.sections.getContext())
                .inflate(R.layout.row_welcome_section, this.sections, false);
        ((TextView) section.findViewById(R.id.txt_title)).setText(titleRes);
        ((TextView) section.findViewById(R.id.txt)).setText(messageRes);
        Button button = section.findViewById(R.id.btn_rate);
        if (buttonRes != 0) {
            button.setText(buttonRes);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(v -> {
                if (this.listener != null) {
                    this.listener.onRateClick(this, v);
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }
        this.sections.addView(section);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_welcome, null, false);
        this.sections = root.findViewById(R.id.lyt_sections);
        if (this.listener != null) {
            this.listener.fillDialogContent(this);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dlg_welcome_title)
                .setView(root)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (this.listener != null) {
            this.listener.onDismiss();
        }
    }

    /** What the host does with the dialog. */
    public interface WelcomeDialogListener {
        void onRateClick(WelcomeDialog dialog, View v);

        void fillDialogContent(WelcomeDialog dialog);

        void onDismiss();
    }

    public static final class Companion {
        private Companion() {
        }

        public WelcomeDialog newInstance(WelcomeDialogListener listener) {
            WelcomeDialog dialog = new WelcomeDialog();
            dialog.setListener(listener);
            return dialog;
        }
    }
}
