/*
 * Shows a dialog titled from the alert_state string with five buttons and reports which one was
 * tapped to an AlertStateListener. FACTORY.create builds the dialog and attaches the listener;
 * onCreateView inflates the layout, sets the title and wires each button to a private handler.
 * Four handlers pass a fixed number to onSelect, and the cancel handler forwards to onCancel or,
 * with no listener, dismisses the dialog itself.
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

import com.pelvofen.mailapplib.R;

import app.main.BaseDialog;

//---------------------------------------------------------------------------------------|100-col-ruler|
public final class AlertStateDialog extends BaseDialog {
   /**
    * Each call passes the dialog itself, which the listener needs in order to dismiss it, because
    * the selection handlers never close the dialog.
    */
   public interface AlertStateListener {
      void onSelect(DialogFragment dialog, int selection);
      void onCancel(DialogFragment dialog);
   }

   // TAG is used for logging
   private static final String TAG = AlertStateDialog.class.getName();

   //region "none" FACTORY
   public static final Factory FACTORY = new Factory();
   public static final class Factory
   {
      private Factory() {}

      /**
       * Builds a new dialog on every call; a null listener is accepted and makes the four
       * selection buttons do nothing.
       */
      public final AlertStateDialog create(AlertStateListener listener) {
         AlertStateDialog dlg = new AlertStateDialog();
         dlg.attachListener(listener);
         return dlg;
      }
   }
   /**
    * The listener is kept only in this field and nothing in the class restores it, so a dialog
    * that the framework recreates from saved state has a null listener until this is called again.
    */
   public final void attachListener(AlertStateListener listener)
   {
      this.listener = listener;
   }
   //endregion


   private AlertStateListener listener;

   //region "none" LIFECYCLE
   @Override
   public void onCreate(Bundle savedBundle)
   {
      super.onCreate(savedBundle);
      setStyle(0, 0);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
       Bundle savedBundle)
   {
      final View view = inflater.inflate(R.layout.dialog_alert_state, container, false);

      // requireDialog throws when the fragment has no dialog, so this class must be shown as a
      // dialog rather than added as an embedded fragment.
      final Dialog dlg = requireDialog();
      dlg.setTitle(R.string.alert_state);

      final AlertStateDialog host = this;
      Button btnEnabled = (Button)view.findViewById(R.id.btn_enabled);
      btnEnabled.setOnClickListener(vw -> host.onEnabledClick(vw));
      Button btnDisabled = (Button)view.findViewById(R.id.btn_disabled);
      btnDisabled.setOnClickListener(vw -> host.onDisabledClick(vw));
      Button btnDoNothing = (Button)view.findViewById(R.id.btn_do_nothing);
      btnDoNothing.setOnClickListener(vw -> host.onDoNothingClick(vw));
      Button btnNonFinal = (Button)view.findViewById(R.id.btn_non_final);
      btnNonFinal.setOnClickListener(vw -> host.onNonFinalClick(vw));
      Button btnCancel = (Button)view.findViewById(R.id.btn_cancel);
      btnCancel.setOnClickListener(vw -> host.onCancelClick(vw));

      return view;
   }
   //endregion


   //region "none" CALLBACKS

   //region "none" BUTTON CALLBACKS
   private void onEnabledClick(View view)
   {
      // Selections map as Enabled 1, Disabled 0, Do nothing 2 and Non final 3; with no listener
      // the tap is dropped.
      if (listener != null) {
         listener.onSelect(this, 1);
      }
   }

   private void onDisabledClick(View view)
   {
      if (listener != null) {
         listener.onSelect(this, 0);
      }
   }

   private void onDoNothingClick(View view)
   {
      if (listener != null) {
         listener.onSelect(this, 2);
      }
   }

   private void onNonFinalClick(View view)
   {
      if (listener != null) {
         listener.onSelect(this, 3);
      }
   }

   private void onCancelClick(View view)
   {
      // Only this path calls dismiss. Exceptions from it are printed and swallowed, so the click never
      // throws.
      if (listener == null) {
         Log.w(TAG, "no listener");
         // alternate cancel implementation
         try {
            dismiss();
         }
         catch (Exception ex) {
            ex.printStackTrace();
         }
      } else {
         listener.onCancel(this);
      }
   }
   //endregion

   //endregion
}
