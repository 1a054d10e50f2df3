/*
 * Lets the user pick a repeat count of 1 to 4, or -1 for the until-app-opens choice, and passes it
 * to a Listener, or cancels. onCreateView reads the optional "infinite" and "title" arguments.
 * "infinite" replaces the label on the until-app-opens button, and "title" replaces the default
 * title. Every handler logs instead of calling back when no listener is set. The dialog never
 * dismisses itself, not even on cancel.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.main.BaseDialog;

import com.pelvofen.mailapplib.R;

import java.util.Objects;

public final class RepeatCountDialog extends BaseDialog {
  private static final String TAG;

  public static final Factory Companion;

  private Listener listener;

  // string resource shown on the "until app opens" button
  private int repeatCount;

  static {
    Companion = new Factory();

    TAG = RepeatCountDialog.class.getName();
  }

  /**
   * The count handlers differ only in the value they send. With no listener they log at error
   * level and the press has no effect.
   */
  private static final void onOneClicked(RepeatCountDialog fragment, View it) {
    if (fragment.listener == null) {
      Log.e(TAG, "no listener");
    } else {
      Listener listener = fragment.listener;
      listener.onCountSelected(fragment, 1);
    }

  }

  /**
   * Sends 2 under the same rule.
   */
  private static final void onTwoClicked(RepeatCountDialog fragment, View it) {
    if (fragment.listener == null) {
      Log.e(TAG, "no listener");
    } else {
      Listener listener = fragment.listener;
      listener.onCountSelected(fragment, 2);
    }

  }

  /**
   * Sends 3 under the same rule.
   */
  private static final void onThreeClicked(RepeatCountDialog fragment, View it) {
    if (fragment.listener == null) {
      Log.e(TAG, "no listener");
    } else {
      Listener listener = fragment.listener;
      listener.onCountSelected(fragment, 3);
    }

  }

  /**
   * Sends 4 under the same rule.
   */
  private static final void onFourClicked(RepeatCountDialog fragment, View it) {
    if (fragment.listener == null) {
      Log.e(TAG, "no listener");
    } else {
      Listener listener = fragment.listener;
      listener.onCountSelected(fragment, 4);
    }

  }

  private static final void onUntilAppOpensClicked(RepeatCountDialog fragment, View it) {
    if (fragment.listener == null) {
      Log.e(TAG, "no listener");
    } else {
      Listener listener = fragment.listener;
      // -1 stands for "until the app opens"
      listener.onCountSelected(fragment, -1);
    }

  }

  /**
   * No dismiss fallback here, unlike cancel in the sibling dialogs. Without a listener the dialog
   * stays open and only a warning is logged.
   */
  private static final void onCancelClicked(RepeatCountDialog fragment, View it) {
    if (fragment.listener == null) {
      Log.w(TAG, "no listener");
    } else {
      Listener listener = fragment.listener;
      listener.onCancel(fragment);
    }

  }

  /**
   * Sets a default label so the button has text even when no "infinite" argument arrives.
   */
  public RepeatCountDialog() {
    this.repeatCount = R.string.until_app_opens;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setStyle(0, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_repeat_count, container, false);
    // Arguments are optional. When there are none, both the label and the title keep their
    // defaults.
    Bundle extras = this.getArguments();
    String title = "";
    if (extras != null) {
      if (extras.containsKey("infinite")) {
        // The stored value is a string resource id, not a count. Because containsKey was checked
        // first, the default is used only when the key holds a value that is not an int.
        this.repeatCount = extras.getInt("infinite", R.string.until_app_opens);
      }

      if (extras.containsKey("title")) {
        // requireNonNull throws if the key is present with a null value. An empty string falls
        // through to the default title below.
        title = Objects.requireNonNull(extras.getString("title"));
      }
    }

    // Covers both a missing key and an empty value. Example: a title of "" becomes the
    // dialog_repeat_count_title string.
    if (TextUtils.isEmpty(title)) {
      title = this.getString(R.string.dialog_repeat_count_title);
    }

    Dialog dialog = this.getDialog();
    dialog.setTitle(title);
    Button button = (Button)view.findViewById(R.id.btn_one);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        RepeatCountDialog.onOneClicked(RepeatCountDialog.this, it);
      }
    });
    button = (Button)view.findViewById(R.id.btn_two);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        RepeatCountDialog.onTwoClicked(RepeatCountDialog.this, it);
      }
    });
    button = (Button)view.findViewById(R.id.btn_three);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        RepeatCountDialog.onThreeClicked(RepeatCountDialog.this, it);
      }
    });
    button = (Button)view.findViewById(R.id.btn_four);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        RepeatCountDialog.onFourClicked(RepeatCountDialog.this, it);
      }
    });
    button = (Button)view.findViewById(R.id.btn_until_app_opens);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        RepeatCountDialog.onUntilAppOpensClicked(RepeatCountDialog.this, it);
      }
    });
    // setText(int) treats repeatCount as a resource id, so an "infinite" value must name an
    // existing string resource.
    button.setText(this.repeatCount);
    Button cancelButton = (Button)view.findViewById(R.id.btn_cancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        RepeatCountDialog.onCancelClicked(RepeatCountDialog.this, it);
      }
    });
    return view;
  }

  public final void setListener(Listener listener) {
    this.listener = listener;
  }

  public static final class Factory {
    private Factory() {
    }

    /**
     * Sets only the listener. The "infinite" and "title" arguments are optional and must be
     * attached separately.
     */
    public final RepeatCountDialog create(Listener listener) {
      RepeatCountDialog it = new RepeatCountDialog();
      it.setListener(listener);
      return it;
    }
  }

  /**
   * howMany is 1 to 4 from the numbered buttons, or -1 from the until-app-opens button. No other
   * value is ever sent.
   */
  public interface Listener {
    void onCountSelected(DialogFragment fragment, int howMany);

    void onCancel(DialogFragment fragment);
  }
}
