/*
 * Shows a dialog with two size choices plus cancel and reports the choice to a DimenListener.
 * FACTORY.create builds the dialog and attaches the listener; onCreateView inflates the layout,
 * sets a title only when the arguments carry a non-empty "title" string, and wires each button to
 * a handler that forwards a fixed selection number.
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

import com.pelvofen.mailapplib.R;

import app.main.BaseDialog;

//---------------------------------------------------------------------------------------|100-col-ruler|
public final class DimenDialog extends BaseDialog {
   public interface DimenListener {
      void onSelect(DialogFragment dialog, int selection);
      void onCancel(DialogFragment dialog);
   }

   private static final String TAG = DimenDialog.class.getName();

   //region "none" FACTORY
   public static final Factory FACTORY = new Factory();
   public static final class Factory
   {
      private Factory() {}

      public final DimenDialog create(DimenListener listener) {
         DimenDialog dlg = new DimenDialog();
         dlg.attachListener(listener);
         return dlg;
      }
   }
   /**
    * The listener lives only in this field and is not restored, so a dialog recreated by the
    * framework from saved state has a null listener and all three buttons do nothing until this is
    * called again.
    */
   public final void attachListener(DimenListener listener)
   {
      this.listener = listener;
   }
   //endregion


   private DimenListener listener;

   //region "none" LIFECYCLE
   @Override
   public void onCreate(Bundle savedBundle)
   {
      super.onCreate(savedBundle);
      // Style 0 equals DialogFragment.STYLE_NORMAL, and theme 0 lets DialogFragment choose its
      // default theme for that style.
      setStyle(0, 0);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
       Bundle savedBundle)
   {
      final View view = inflater.inflate(R.layout.dialog_dimen, container, false);

      // optional title passed in the arguments
      final Bundle args = getArguments();
      // With no arguments, or a null or empty title, neither requireDialog nor setTitle runs, so
      // the title stays as the dialog was created.
      if (args != null) {
         final String title = args.getString("title");
         if (!TextUtils.isEmpty(title)) {
            final Dialog dlg = requireDialog();
            dlg.setTitle(title);
         }
      }

      final DimenDialog host = this;
      Button btnNormal = (Button)view.findViewById(R.id.btn_normal);
      btnNormal.setOnClickListener(vw -> host.onNormalClick(vw));
      Button btnFillScreen = (Button)view.findViewById(R.id.btn_fill_screen);
      btnFillScreen.setOnClickListener(vw -> host.onFillScreenClick(vw));
      Button btnCancel = (Button)view.findViewById(R.id.btn_cancel);
      btnCancel.setOnClickListener(vw -> host.onCancelClick(vw));

      return view;
   }
   //endregion


   //region "none" CALLBACKS

   //region "none" BUTTON CALLBACKS
   private void onNormalClick(View view)
   {
      // Normal reports -1000 and Fill screen reports -1; both values are negative, so a listener
      // must not treat negative selections as invalid.
      if (listener != null) {
         listener.onSelect(this, -1000);
      }
   }

   private void onFillScreenClick(View view)
   {
      if (listener != null) {
         listener.onSelect(this, -1);
      }
   }

   private void onCancelClick(View view)
   {
      // There is no dismiss fallback here, unlike the other dialogs: without a listener, cancel
      // does nothing.
      if (listener != null) {
         listener.onCancel(this);
      }
   }
   //endregion

   //endregion
}
