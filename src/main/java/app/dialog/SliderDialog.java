/*
 * Shows a SeekBar whose start value, maximum and title come from the fragment arguments. On OK it
 * hands the bar's current progress to a Listener. The arguments must be set before the view is
 * created, because onCreateView reads them with requireArguments. Cancel goes to onCancel, or
 * dismisses the dialog when no listener is set.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import app.main.BaseDialog;

import com.pelvofen.mailapplib.R;

public final class SliderDialog extends BaseDialog {
    private static final String tag = SliderDialog.class.getName();

    public static final Factory factory = new Factory();

    public interface Listener {
        void onSelected(DialogFragment dialog, int option);
        void onCancel(DialogFragment dialog);
    }

    private Listener listener;

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    public  static final class Factory {
        public final SliderDialog create(Listener listener)
        {
            SliderDialog dialog = new SliderDialog();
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
        View view = inflater.inflate(R.layout.dialog_slider, container, false);

        // requireArguments throws when no Bundle was set. A missing key reads as 0 for the ints
        // and null for the title, so a Bundle without totalProgress gives a bar with max 0 that
        // can only report 0.
        final int value = requireArguments().getInt("Slider");
        final int max = requireArguments().getInt("totalProgress");
        final String _title = requireArguments().getString("title");

        Dialog dialog = getDialog();
        assert dialog != null;
        dialog.setTitle(_title);

        SeekBar sekSlider = (SeekBar)view.findViewById(R.id.sek);
        // setMax must run before setProgress because progress is clamped to the current max. With
        // value 150 and max 200, setting the progress first would clamp it to the default max of
        // 100.
        sekSlider.setMax(max);
        sekSlider.setProgress(value);

        ((Button)view.findViewById(R.id.btn_ok)).setOnClickListener(view_ -> {
            if (listener == null) {
                // Unlike cancel, OK with no listener only logs, and the dialog stays open.
                Log.e(tag, "no listener");
                return;
            }
            // The progress is read at click time, so it reflects any drag since the view was built
            // and lies within 0 to max.
            listener.onSelected(this, sekSlider.getProgress());

        });

        ((Button)view.findViewById(R.id.btn_cancel)).setOnClickListener(view_ -> {
            // With no listener, cancel still calls dismiss. Any exception from it is printed and
            // swallowed, so the click never throws.
            if (listener == null) {
                Log.w(tag, "no listener");
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            listener.onCancel(this);
        });

        return view;
    }

}
