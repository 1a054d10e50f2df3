/*
 * Offers a fixed choice of copy, move or cancel and forwards each press to a Listener.
 * onCreateView inflates the layout, sets the title, and wires each button to a static handler that
 * takes the fragment. The dialog does not close itself after copy or move. The receiver gets the
 * fragment so it can dismiss it.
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

public final class CopyMoveDialog extends BaseDialog {
  private static final String TAG;

  public static final Factory Companion;

  private Listener listener;

  static {
    Companion = new Factory();

    TAG = CopyMoveDialog.class.getName();
  }

  /**
   * Silent when no listener is set, so the button then seems to do nothing.
   */
  private static final void onCopyClicked(CopyMoveDialog fragment, View it) {
    if (fragment.listener != null) {
      Listener listener = fragment.listener;
      listener.onCopy(fragment);
    }

  }

  /**
   * Same null handling as copy. The dialog stays open after the callback.
   */
  private static final void onMoveClicked(CopyMoveDialog fragment, View it) {
    if (fragment.listener != null) {
      Listener listener = fragment.listener;
      listener.onMove(fragment);
    }

  }

  /**
   * Only cancel has a fallback when no listener is set. It calls dismiss and prints, rather than
   * throws, any exception.
   */
  private static final void onCancelClicked(CopyMoveDialog fragment, View it) {
    if (fragment.listener == null) {
      Log.w(TAG, "no listener");

      try {
        fragment.dismiss();
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      Listener listener = fragment.listener;
      listener.onCancel(fragment);
    }

  }

  /**
   * Handlers read this field at click time, so a listener set after create replaces the earlier
   * one for later presses.
   */
  public final void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Style 0 is the normal style, and theme 0 keeps the default theme.
    this.setStyle(0, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_copy_move, container, false);
    Dialog dialog = this.requireDialog();
    dialog.setTitle(R.string.dialog_copy_move_title);
    // The lookups are not null-checked, so the layout must define btn_copy, btn_move and
    // btn_cancel.
    Button button = (Button)view.findViewById(R.id.btn_copy);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        CopyMoveDialog.onCopyClicked(CopyMoveDialog.this, it);
      }
    });
    button = (Button)view.findViewById(R.id.btn_move);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        CopyMoveDialog.onMoveClicked(CopyMoveDialog.this, it);
      }
    });
    button = (Button)view.findViewById(R.id.btn_cancel);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        CopyMoveDialog.onCancelClicked(CopyMoveDialog.this, it);
      }
    });
    return view;
  }

  public static final class Factory {
    private Factory() {
    }

    /**
     * Attaches the listener at construction. Without one, only cancel reacts.
     */
    public final CopyMoveDialog create(Listener listener) {
      CopyMoveDialog it = new CopyMoveDialog();
      it.setListener(listener);
      return it;
    }
  }

  /**
   * Every callback passes the dialog itself, and closing it is up to the receiver.
   */
  public interface Listener {
    void onMove(DialogFragment fragment);

    void onCopy(DialogFragment fragment);

    void onCancel(DialogFragment fragment);
  }
}
