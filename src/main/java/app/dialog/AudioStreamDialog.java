/*
 * Shows a titled dialog with one button per AudioManager stream plus a cancel button, and reports
 * the chosen stream's constant to a Listener. The Listener comes from Factory.create or
 * setListener. Each click handler reads the field when the click happens, so a listener set after
 * the view is built still takes effect. Selecting a stream never dismisses the dialog; closing it
 * is left to the listener.
 */
package app.dialog;

import android.app.Dialog;
import android.media.AudioManager;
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
 * Let the user pick from a set of AudioManager streams.
 */
public final class AudioStreamDialog extends BaseDialog {

    /**
     * The only Factory instance, since its constructor is private.
     */
    public static final Factory factory = new Factory();
    private static final String tag = AudioStreamDialog.class.getName();

    /**
     * Both callbacks receive this fragment, so the receiver can dismiss it or tell dialogs apart;
     * option carries an AudioManager STREAM_ constant.
     */
    public interface Listener {
        void onSelected(DialogFragment dialog, int option);
        void onCancel(DialogFragment dialog);
    }


    /**
     * Held only in memory and not in the saved state Bundle, so a dialog the framework recreates
     * has a null listener until setListener is called again.
     */
    private Listener listener;

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    public  static final class Factory {
        /**
         * Sets the field directly; the caller still has to show the returned fragment through a
         * FragmentManager.
         */
        public final AudioStreamDialog create(Listener listener)
        {
            AudioStreamDialog dialog = new AudioStreamDialog();
            dialog.listener = listener;
            return dialog;
        }

        private Factory() {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 lets DialogFragment choose its default theme, and the normal style keeps the
        // title area used by setTitle below.
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.dialog_audio_stream, container, false);

        // Java asserts are off by default on Android, so a null from getDialog would first fail at
        // setTitle.
        Dialog dialog = getDialog();
        assert dialog != null;
        dialog.setTitle(R.string.audio_stream);

        ((Button)view.findViewById(R.id.btn_alarm)).setOnClickListener(view_ -> {
            // A click before any listener is set does nothing, and the dialog stays open.
            if (listener == null) {
                return;
            }
            // The dialog stays open after reporting; the listener decides when to dismiss it.
            listener.onSelected(this, AudioManager.STREAM_ALARM);
        });
        ((Button)view.findViewById(R.id.btn_dtmf)).setOnClickListener(view_ -> {
            if (listener == null) {
                return;
            }
            listener.onSelected(this, AudioManager.STREAM_DTMF);
        });
        ((Button)view.findViewById(R.id.btn_music)).setOnClickListener(view_ -> {
            if (listener == null) {
                return;
            }
            listener.onSelected(this, AudioManager.STREAM_MUSIC);
        });
        ((Button)view.findViewById(R.id.btn_notification)).setOnClickListener(view_ -> {
            if (listener == null) {
                return;
            }
            listener.onSelected(this, AudioManager.STREAM_NOTIFICATION);
        });
        ((Button)view.findViewById(R.id.btn_ring)).setOnClickListener(view_ -> {
            if (listener == null) {
                return;
            }
            listener.onSelected(this, AudioManager.STREAM_RING);
        });
        ((Button)view.findViewById(R.id.btn_system)).setOnClickListener(view_ -> {
            if (listener == null) {
                return;
            }
            listener.onSelected(this, AudioManager.STREAM_SYSTEM);
        });
        ((Button)view.findViewById(R.id.btn_voice_call)).setOnClickListener(view_ -> {
            if (listener == null) {
                return;
            }
            listener.onSelected(this, AudioManager.STREAM_VOICE_CALL);
        });

        ((Button)view.findViewById(R.id.btn_cancel)).setOnClickListener(view_ -> {
            // Cancel with no listener calls dismiss and prints, rather than rethrows, any exception.
            if (listener == null) {
                Log.w(tag, "no listener");
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // With a listener set, cancel does not close the dialog; onCancel has to do that.
            listener.onCancel(this);
        });

        return view;
    }

}
