/*
 * Asks the user to pick one of two data alert types and reports the choice as an integer code to a
 * Listener, or cancels. onCreateView sets the title and wires the MB, percent and cancel buttons
 * to static handlers that take this fragment. The MB button sends 1 and the percent button sends
 * 2. When a listener is present, no press dismisses the dialog.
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

public final class DataAlertTypeDialog extends BaseDialog {
  private static final String TAG;

  public static final Factory Companion;

  private Listener listener;

  static {
    Companion = new Factory();

    TAG = DataAlertTypeDialog.class.getName();
  }

  /**
   * Sends code 1. With no listener, the press is ignored and nothing is logged.
   */
  private static final void onMbClicked(DataAlertTypeDialog fragment, View it) {
    if (fragment.listener != null) {
      Listener listener = fragment.listener;
      listener.onTypeSelected(fragment, 1);
    }

  }

  /**
   * Sends code 2 under the same null rule as the MB button.
   */
  private static final void onPercentClicked(DataAlertTypeDialog fragment, View it) {
    if (fragment.listener != null) {
      Listener listener = fragment.listener;
      listener.onTypeSelected(fragment, 2);
    }

  }

  /**
   * Without a listener only cancel reacts. It falls back to dismiss and prints any exception from it,
   * while the type buttons do nothing.
   */
  private static final void onCancelClicked(DataAlertTypeDialog fragment, View it) {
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
   * Handlers read this field when clicked, so replacing the listener affects every later press.
   */
  public final void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setStyle(STYLE_NORMAL, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_data_alert_type, container, false);
    Dialog dialog = this.requireDialog();
    dialog.setTitle(R.string.choose_data_alert_type);
    // The lookups are not null-checked, so the layout must define btn_mb, btn_percent and
    // btn_cancel.
    Button button = (Button)view.findViewById(R.id.btn_mb);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        DataAlertTypeDialog.onMbClicked(DataAlertTypeDialog.this, it);
      }
    });
    button = (Button)view.findViewById(R.id.btn_percent);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        DataAlertTypeDialog.onPercentClicked(DataAlertTypeDialog.this, it);
      }
    });
    button = (Button)view.findViewById(R.id.btn_cancel);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        DataAlertTypeDialog.onCancelClicked(DataAlertTypeDialog.this, it);
      }
    });
    return view;
  }

  public static final class Factory {
    private Factory() {
    }

    /**
     * The new dialog carries no arguments and reads none, so the listener is its only setup.
     */
    public final DataAlertTypeDialog create(Listener listener) {
      DataAlertTypeDialog it = new DataAlertTypeDialog();
      it.setListener(listener);
      return it;
    }
  }

  public interface Listener {
    // type: 1 = MB, 2 = percent
    void onTypeSelected(DialogFragment fragment, int type);

    /**
     * Closing the dialog after either callback is the receiver's job.
     */
    void onCancel(DialogFragment fragment);
  }
}
