/*
 * Offers three notice actions, none, app and mail, plus cancel. It reports the choice to a
 * Listener as code 0, 1 or 2. onCreateView sets the title and connects each of the four buttons to
 * a static handler that receives this fragment. With a listener present, the dialog stays open
 * after every press, so dismissal is left to the receiver.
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

public final class NoticeActionDialog extends BaseDialog {
  private static final String TAG;

  public static final Factory Companion;

  private Listener listener;

  static {
    Companion = new Factory();

    TAG = NoticeActionDialog.class.getName();
  }

  /**
   * Code 0 is still a real selection, so the listener gets a callback just as for the other
   * actions.
   */
  private static final void onNoneClicked(NoticeActionDialog fragment, View it) {
    if (fragment.listener != null) {
      Listener listener = fragment.listener;
      listener.onActionSelected(fragment, 0);
    }
  }

  /**
   * Sends 1. Ignored silently when no listener is set.
   */
  private static final void onAppClicked(NoticeActionDialog fragment, View it) {
    if (fragment.listener != null) {
      Listener listener = fragment.listener;
      listener.onActionSelected(fragment, 1);
    }

  }

  /**
   * Sends 2 under the same rule as the other action buttons.
   */
  private static final void onMailClicked(NoticeActionDialog fragment, View it) {
    if (fragment.listener != null) {
      Listener listener = fragment.listener;
      listener.onActionSelected(fragment, 2);
    }

  }

  /**
   * Without a listener, cancel falls back to dismiss and only prints an exception from it. The action
   * buttons do nothing in that case.
   */
  private static final void onCancelClicked(NoticeActionDialog fragment, View it) {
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

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // STYLE_NORMAL with theme 0 keeps the default dialog theme.
    this.setStyle(STYLE_NORMAL, 0);
  }

  /**
   * Handlers read the field at click time, so the most recently set listener receives every later
   * press.
   */
  public final void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_notice_action, container, false);
    Dialog dialog = this.requireDialog();
    dialog.setTitle(R.string.dlg_title_notice_action);
    // The lookups are not null-checked, so the layout must define btn_none, btn_app, btn_mail and
    // btn_cancel.
    Button button = (Button)view.findViewById(R.id.btn_none);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        NoticeActionDialog.onNoneClicked(NoticeActionDialog.this, it);
      }
    });
    button = (Button)view.findViewById(R.id.btn_app);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        NoticeActionDialog.onAppClicked(NoticeActionDialog.this, it);
      }
    });
    button = (Button)view.findViewById(R.id.btn_mail);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        NoticeActionDialog.onMailClicked(NoticeActionDialog.this, it);
      }
    });
    button = (Button)view.findViewById(R.id.btn_cancel);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        NoticeActionDialog.onCancelClicked(NoticeActionDialog.this, it);
      }
    });
    return view;
  }

  public static final class Factory {
    private Factory() {
    }

    /**
     * Sets only the listener. The dialog reads no arguments.
     */
    public final NoticeActionDialog create(Listener listener) {
      NoticeActionDialog it = new NoticeActionDialog();
      it.setListener(listener);
      return it;
    }
  }

  public interface Listener {
    // action: 0 = none, 1 = app, 2 = mail
    void onActionSelected(DialogFragment fragment, int action);

    /**
     * Called only when a listener exists. The dialog does not close itself afterwards.
     */
    void onCancel(DialogFragment fragment);
  }
}
