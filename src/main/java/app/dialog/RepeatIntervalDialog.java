/*
 * Offers a choice of repeat interval in a dialog and hands the result to a caller-supplied
 * Listener. Factory.create attaches the listener. onCreateView inflates the layout, sets the title
 * and binds six buttons to static handlers, each of which reads the listener field at click time.
 * Four buttons send fixed millisecond values, one sends the continuous marker and cancel calls
 * onCancelled. No selection handler dismisses the dialog, so closing it after a choice is left to
 * the listener.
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

public final class RepeatIntervalDialog extends BaseDialog {
    /**
     * Shared factory instance; callers obtain dialogs through factory.create.
     */
    public static final Factory factory = new Factory();
    private static final String tag = RepeatIntervalDialog.class.getName();
    private Listener listener;

    /**
     * Used by Factory.create; same effect as calling setListener directly.
     */
    public static final void attachListener(RepeatIntervalDialog self, Listener listener) {
        self.setListener(listener);
    }

    /**
     * With no listener the choice is only logged, and dismiss is not called.
     */
    private static final void onOneMinuteClick(RepeatIntervalDialog self, View v) {
        if (self.listener == null) {
            Log.e(tag, "no listener");
        } else {
            Listener listener = self.listener;
            // 60000 ms is 60 s × 1000 ms, one minute.
            listener.onSelected(self, 60000);
        }
    }

    private static final void onTwoMinutesClick(RepeatIntervalDialog self, View v) {
        if (self.listener == null) {
            Log.e(tag, "no listener");
        } else {
            Listener listener = self.listener;
            // 120000 ms is 2 × 60000, two minutes.
            listener.onSelected(self, 120000);
        }
    }

    private static final void onFiveMinutesClick(RepeatIntervalDialog self, View v) {
        if (self.listener == null) {
            Log.e(tag, "no listener");
        } else {
            Listener listener = self.listener;
            // 300000 ms is 5 × 60000, five minutes.
            listener.onSelected(self, 300000);
        }
    }

    private static final void onTenMinutesClick(RepeatIntervalDialog self, View v) {
        if (self.listener == null) {
            Log.e(tag, "no listener");
        } else {
            Listener listener = self.listener;
            // 600000 ms is 10 × 60000, the longest timed interval offered.
            listener.onSelected(self, 600000);
        }
    }

    private static final void onContinuousClick(RepeatIntervalDialog self, View v) {
        if (self.listener == null) {
            Log.e(tag, "no listener");
        } else {
            Listener listener = self.listener;
            // -1 lies outside the positive millisecond range, so the listener can tell continuous
            // apart from every timed choice.
            listener.onSelected(self, -1);
        }
    }

    /**
     * Cancel is the only button that calls dismiss without a listener. Any exception is printed, not
     * thrown.
     */
    private static final void onCancelClick(RepeatIntervalDialog self, View v) {
        if (self.listener == null) {
            Log.w(tag, "no listener");

            try {
                self.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With a listener, dismiss is not called here, and handling the cancel is left to
            // onCancelled.
            Listener listener = self.listener;
            listener.onCancelled(self);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 is DialogFragment.STYLE_NORMAL, and theme 0 leaves the theme to DialogFragment's
        // default for that style.
        this.setStyle(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_repeat_interval, container, false);
        // The title call depends on getDialog returning this fragment's dialog, so the view is
        // expected to be built while shown as a dialog.
        Dialog dialog = this.getDialog();
        dialog.setTitle(R.string.dialog_repeat_interval_title);
        // self lets the lambdas call the static handlers, which read the listener only when a
        // button is clicked, so a listener set after the view is built still receives clicks.
        final RepeatIntervalDialog self = this;
        // Each button is looked up in dialog_repeat_interval; all six ids must exist there for the
        // wiring to succeed.
        Button btnOneMinute = (Button)view.findViewById(R.id.btn_one_minute);
        btnOneMinute.setOnClickListener((v) -> {
            onOneMinuteClick(self, v);
        });
        Button btnTwoMinutes = (Button)view.findViewById(R.id.btn_two_minutes);
        btnTwoMinutes.setOnClickListener((v) -> {
            onTwoMinutesClick(self, v);
        });
        Button btnFiveMinutes = (Button)view.findViewById(R.id.btn_five_minutes);
        btnFiveMinutes.setOnClickListener((v) -> {
            onFiveMinutesClick(self, v);
        });
        Button btnTenMinutes = (Button)view.findViewById(R.id.btn_ten_minutes);
        btnTenMinutes.setOnClickListener((v) -> {
            onTenMinutesClick(self, v);
        });
        Button btnContinuous = (Button)view.findViewById(R.id.btn_continuous);
        btnContinuous.setOnClickListener((v) -> {
            onContinuousClick(self, v);
        });
        Button btnCancel = (Button)view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener((v) -> {
            onCancelClick(self, v);
        });
        return view;
    }

    /**
     * Replaces the listener; null sends every selection to the logging path instead.
     */
    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        // interval in milliseconds, -1 for continuous
        void onSelected(DialogFragment dialog, int interval);

        void onCancelled(DialogFragment dialog);
    }

    public static final class Factory {
        private Factory() {
            super();
        }

        /**
         * Returns a new fragment on each call with the listener already set.
         */
        public final RepeatIntervalDialog create(Listener listener) {
            RepeatIntervalDialog dialog = new RepeatIntervalDialog();
            RepeatIntervalDialog.attachListener(dialog, listener);
            return dialog;
        }
    }
}
