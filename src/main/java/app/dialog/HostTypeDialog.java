/*
 * Shows a dialog titled from the choose_host_type string with IMAP, POP3 and cancel buttons, and
 * reports the tap to a HostTypeListener. FACTORY.create builds the dialog and attaches the
 * listener; onCreateView inflates dialog_other, sets the title and wires each button to a private
 * handler. The two selections go to onSelect as fixed numbers, while cancel goes to onCancel or,
 * with no listener, dismisses the dialog directly.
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
public final class HostTypeDialog extends BaseDialog {
   public interface HostTypeListener {
      void onSelect(DialogFragment dialog, int selection);
      void onCancel(DialogFragment dialog);
   }

   // TAG is used for logging
   private static final String TAG = HostTypeDialog.class.getName();

   //region "none" FACTORY
   public static final Factory FACTORY = new Factory();
   public static final class Factory
   {
      private Factory() {}

      public final HostTypeDialog create(HostTypeListener listener) {
         HostTypeDialog dlg = new HostTypeDialog();
         dlg.attachListener(listener);
         return dlg;
      }
   }
   /**
    * The listener is held only in this field and nothing restores it, so after the framework
    * recreates the dialog from saved state it stays null until this is called again.
    */
   public final void attachListener(HostTypeListener listener)
   {
      this.listener = listener;
   }
   //endregion


   private HostTypeListener listener;

   //region "none" LIFECYCLE
   @Override
   public void onCreate(Bundle savedBundle)
   {
      super.onCreate(savedBundle);
      setStyle(STYLE_NORMAL, 0);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedBundle)
   {
      final View view = inflater.inflate(R.layout.dialog_other, container, false);

      // requireDialog throws if the fragment has no dialog, so this class works only when shown as
      // a dialog, not when embedded in a layout.
      final Dialog dlg = requireDialog();
      dlg.setTitle(R.string.choose_host_type);

      final HostTypeDialog host = this;
      Button btnImap = (Button)view.findViewById(R.id.btn_imap);
      btnImap.setOnClickListener(vw -> host.onImapClick(vw));
      Button btnPop3 = (Button)view.findViewById(R.id.btn_pop3);
      btnPop3.setOnClickListener(vw -> host.onPop3Click(vw));
      Button btnCancel = (Button)view.findViewById(R.id.btn_cancel);
      btnCancel.setOnClickListener(vw -> host.onCancelClick(vw));

      return view;
   }
   //endregion


   //region "none" CALLBACKS

   //region "none" BUTTON CALLBACKS
   private void onImapClick(View view)
   {
      // IMAP reports 1 and POP3 reports 2, so 0 never arrives from this dialog; the dialog stays
      // open until the listener dismisses it.
      if (listener != null) {
         listener.onSelect(this, 1);
      }
   }

   private void onPop3Click(View view)
   {
      if (listener != null) {
         listener.onSelect(this, 2);
      }
   }

   private void onCancelClick(View view)
   {
      // Only this path calls dismiss. Any exception from it is printed and swallowed, so the click
      // never throws.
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
