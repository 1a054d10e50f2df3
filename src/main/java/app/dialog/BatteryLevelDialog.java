/*
 * Shows one numeric field prefilled from the required "level" argument. On OK it validates the
 * text, passes the parsed integer to a Listener, and then dismisses itself. onCreateView takes the
 * optional "title" and "hint" arguments, and a "percent" key turns on range checking and a
 * three-character limit. isValidLevel shows a toast for each rejected input and leaves the dialog
 * open. Cancel goes to the listener.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.main.BaseDialog;

import com.pelvofen.mailapplib.R;

import app.util.Toaster;

public final class BatteryLevelDialog extends BaseDialog {
  private static final String TAG;

  public static final Factory Companion;

  private Listener listener;

  /**
   * Initial value shown in the field, taken from the "level" argument. It is 0 when that key is
   * missing.
   */
  private int level;

  /**
   * Assigned in onCreateView and null-checked wherever it is used.
   */
  private EditText levelInput;

  /**
   * Reassigned in onCreateView from the "percent" argument, so this initial true only holds until the view
   * is built.
   */
  private boolean percentMode = true;

  static {
    Companion = new Factory();

    TAG = BatteryLevelDialog.class.getName();
  }

  /**
   * Dismisses through the underlying Dialog. requireDialog throws when there is none, and that
   * exception is printed rather than passed on.
   */
  private final void dismissDialog() {
    try {
      Dialog dialog = this.requireDialog();
      dialog.dismiss();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * With no listener, the click does nothing, not even validation. Example: "42" reports 42 and
   * closes the dialog, while "0" in percent mode shows the toast and keeps the dialog open.
   */
  private static final void onOkClicked(BatteryLevelDialog fragment, View it) {
    if (fragment.listener != null) {
      EditText input = fragment.levelInput;
      // If the field is null, String.valueOf turns the null into the text "null". That text fails
      // parsing, so OK then always shows the error toast.
      String text = String.valueOf(input != null ? input.getText() : null);
      if (fragment.isValidLevel(text)) {
        int level = Integer.parseInt(text);
        Listener listener = fragment.listener;
        listener.onLevelSet(fragment, level);
        fragment.dismissDialog();
      }
    }

  }

  /**
   * Without a listener the dialog falls back to dismiss. Any exception from it is only printed, so
   * cancel never throws.
   */
  private static final void onCancelClicked(BatteryLevelDialog fragment, View it) {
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
   * Rejects empty text and text that is not an int. In percent mode only, it also rejects values
   * outside 1 to 100, such as "101". All rejections show the same long toast. Outside percent mode
   * any int passes, including negatives such as "-5".
   */
  private final boolean isValidLevel(String text) {
    if (TextUtils.isEmpty(text)) {
      Toaster.show(this.getActivity(), this.requireActivity().getString(R.string.battery_level_incorrect), Toast.LENGTH_LONG);
      return false;
    } else {
      int level;
      try {
        level = Integer.parseInt(text);
      } catch (NumberFormatException e) {
        Toaster.show(this.getActivity(), this.requireActivity().getString(R.string.battery_level_incorrect), Toast.LENGTH_LONG);
        return false;
      }
      if (this.percentMode && (level < 1 || level > 100)) {
        Toaster.show(this.getActivity(), this.requireActivity().getString(R.string.battery_level_incorrect), Toast.LENGTH_LONG);
        return false;
      } else {
        Log.i(TAG, "valid");
        return true;
      }
    }
  }

  public final void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setStyle(STYLE_NORMAL, 0);
    // requireArguments throws when no bundle was set, so the dialog must be given one before it is
    // created.
    Bundle args = this.requireArguments();
    this.level = args.getInt("level");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_level, container, false);
    Bundle args = this.requireArguments();
    String title = args.getString("title");
    // A missing or empty title falls back to the default title resource.
    if (!TextUtils.isEmpty(title)) {
      Dialog dialog = this.requireDialog();
      dialog.setTitle(title);
    } else {
      Dialog dialog = this.requireDialog();
      dialog.setTitle(R.string.battery_level_title);
    }

    this.levelInput = (EditText)view.findViewById(R.id.edt_level);
    EditText input = this.levelInput;
    if (input != null) {
      // InputType.TYPE_CLASS_PHONE
      input.setRawInputType(3);
    }

    String hint = args.getString("hint");
    if (!TextUtils.isEmpty(hint)) {
      input = this.levelInput;
      if (input != null) {
        input.setHint(hint);
      }
    } else {
      input = this.levelInput;
      if (input != null) {
        input.setHint(R.string.battery_level_hint);
      }
    }

    // The prefilled text is level passed through the format string resource x.
    String format1 = this.getString(R.string.x);
    String initStg = String.format(format1, this.level);
    input = this.levelInput;
    if (input != null) {
      input.setText(initStg);
    }

    // Only the presence of the "percent" key matters, not its value. The three-character limit is
    // just enough for 100.
    if (args.containsKey("percent")) {
      this.percentMode = true;
      input = this.levelInput;
      if (input != null) {
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
      }
    } else {
      this.percentMode = false;
    }

    Button button = (Button)view.findViewById(R.id.btn_ok);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        BatteryLevelDialog.onOkClicked(BatteryLevelDialog.this, it);
      }
    });
    button = (Button)view.findViewById(R.id.btn_cancel);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        BatteryLevelDialog.onCancelClicked(BatteryLevelDialog.this, it);
      }
    });
    return view;
  }

  /**
   * create sets only the listener. The arguments bundle that onCreate requires must be attached
   * separately.
   */
  public static final class Factory {
    private Factory() {
    }

    public final BatteryLevelDialog create(Listener listener) {
      BatteryLevelDialog it = new BatteryLevelDialog();
      it.setListener(listener);
      return it;
    }
  }

  /**
   * onLevelSet fires only with a validated value, and the dialog then closes itself. After
   * onCancel, closing is left to the receiver.
   */
  public interface Listener {
    void onLevelSet(DialogFragment fragment, int level);

    void onCancel(DialogFragment fragment);
  }
}
