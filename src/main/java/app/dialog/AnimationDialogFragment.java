/*
 * Shows a dialog of seven animation buttons plus a cancel button, and reports the pressed one to a
 * Listener as an integer code. Callers build it through Companion.create, which stores the
 * listener via assignListener, or they set it later with setListener. The listener lives only in a
 * field and is never written to a Bundle. onCreateView inflates the layout, optionally sets a
 * title from the "title" argument, and wires each button to a static handler that forwards a fixed
 * code. No code here calls dismiss, so closing the dialog is left to the listener.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.main.BaseDialog;

import com.pelvofen.mailapplib.R;

/**
 * Dialog that lets the user choose an animation.
 */

public final class AnimationDialogFragment extends BaseDialog {
    private static final String TAG = AnimationDialogFragment.class.getName();

    /**
     * The single shared factory instance; because Factory has a private constructor, this field is
     * the only way to reach create.
     */
    public static final Factory Companion = new Factory();

    public static final class Factory {
        private Factory() {}

        /**
         * Returns a fresh fragment with the listener already in place, so a caller can show it
         * without a separate setListener call; a null listener is stored as is and leaves every
         * button silent.
         */
        public final AnimationDialogFragment create(Listener listener) {
            AnimationDialogFragment instance =  new AnimationDialogFragment();
            AnimationDialogFragment.assignListener(instance, listener);
            return instance;
        }
    }

    /**
     * Read by each click handler at the moment of the click, so a listener set after the view
     * exists still receives later clicks.
     */
    private Listener listener;

    //-----------------------------------------------------------------------

    public interface Listener {
        /**
         * Codes passed as which: 0 fade in, 1 slide left, 2 slide right, 3 slide down, 4 slide up,
         * 5 bounce, 6 zoom.
         */
        void onOptionSelected(DialogFragment dialog, int which);
        void onCancel(DialogFragment dialog);
    }

    //---------------------------------------------

    public final void setListener(Listener listener) {
        this.listener = listener;
    }


    //---------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 is STYLE_NORMAL, and theme 0 lets DialogFragment pick its default theme, so the
        // dialog keeps its normal frame and title area for the title set in onCreateView.
        setStyle(0, 0);
    }

    //---------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_animation, container, false);

        // The title comes only from the "title" argument. With no arguments, or with a null or
        // empty string, setTitle is skipped and the dialog keeps whatever title it already has.
        Bundle args = getArguments();
        String title;
        if (args != null) {
            title = args.getString("title");
            if (!TextUtils.isEmpty(title)) {
                // requireDialog throws IllegalStateException when there is no dialog, so a title
                // argument needs the fragment to be shown as a dialog.
                Dialog dialog = requireDialog();
                assert dialog != null;
                dialog.setTitle(title);
            }
        }

        ((Button)view.findViewById(R.id.btn_fade_in)).setOnClickListener(
                v -> onFadeInClick(AnimationDialogFragment.this,v)
        );
        ((Button)view.findViewById(R.id.btn_slide_right)).setOnClickListener(
                v -> onSlideRightClick(AnimationDialogFragment.this,v)
        );
        ((Button)view.findViewById(R.id.btn_slide_left)).setOnClickListener(
                v -> onSlideLeftClick(AnimationDialogFragment.this,v)
        );
        ((Button)view.findViewById(R.id.btn_slide_down)).setOnClickListener(
                v -> onSlideDownClick(AnimationDialogFragment.this,v)
        );
        ((Button)view.findViewById(R.id.btn_slide_up)).setOnClickListener(
                v -> onSlideUpClick(AnimationDialogFragment.this,v)
        );
        ((Button)view.findViewById(R.id.btn_bounce)).setOnClickListener(
                v -> onBounceClick(AnimationDialogFragment.this,v)
        );
        ((Button)view.findViewById(R.id.btn_zoom)).setOnClickListener(
                v -> onZoomClick(AnimationDialogFragment.this,v)
        );
        ((Button)view.findViewById(R.id.btn_cancel)).setOnClickListener(
                v -> onCancelClick(AnimationDialogFragment.this,v)
        );

        return view;
    }

    //---------------------------------------------

    public static final void assignListener(AnimationDialogFragment owner, Listener listener) {
        // The static path used by Factory.create; like setListener, it replaces any listener
        // already stored.
        owner.listener = listener;
    }

    //---------------------------------------------

    private static void onFadeInClick(AnimationDialogFragment that, View v) {
        // Without a listener, option clicks do nothing at all. No log is written and dismiss is not
        // called.
        if (that.listener != null) {
            assert that.listener != null;
            that.listener.onOptionSelected(that, 0);
        }
    }

    //---------------------------------------------

    private static void onSlideLeftClick(AnimationDialogFragment that, View v) {
        // onCreateView wires slide right before slide left, but the code comes from the handler:
        // slide left sends 1 and slide right sends 2.
        if (that.listener != null) {
            assert that.listener != null;
            that.listener.onOptionSelected(that, 1);
        }
    }

    //---------------------------------------------

    private static void onSlideRightClick(AnimationDialogFragment that, View v) {
        if (that.listener != null) {
            assert that.listener != null;
            that.listener.onOptionSelected(that, 2);
        }
    }

    //---------------------------------------------

    private static void onSlideDownClick(AnimationDialogFragment that, View v) {
        if (that.listener != null) {
            assert that.listener != null;
            that.listener.onOptionSelected(that, 3);
        }
    }

    //---------------------------------------------

    private static void onSlideUpClick(AnimationDialogFragment that, View v) {
        if (that.listener != null) {
            assert that.listener != null;
            that.listener.onOptionSelected(that, 4);
        }
    }

    //---------------------------------------------

    private static void onBounceClick(AnimationDialogFragment that, View v) {
        if (that.listener != null) {
            assert that.listener != null;
            that.listener.onOptionSelected(that, 5);
        }
    }

    //---------------------------------------------

    private static void onZoomClick(AnimationDialogFragment that, View v) {
        if (that.listener != null) {
            assert that.listener != null;
            that.listener.onOptionSelected(that, 6);
        }
    }

    //---------------------------------------------

    private static void onCancelClick(AnimationDialogFragment that, View v) {
        if (that.listener != null) {
            assert that.listener != null;
            // Cancel reports through onCancel rather than through a code, so a listener can tell
            // it apart from the options. Without a listener it does nothing, not even dismiss.
            that.listener.onCancel(that);
        }
    }
}
