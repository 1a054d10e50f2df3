/*
 * Shows a dialog for picking the kind of trigger, with one button per trigger type plus cancel,
 * and reports the pick to a Listener as an integer code. onCreateView hides or wires each button
 * according to the Features flags and, for the custom button, the mode argument read in onCreate.
 * A CursorLoader started in onActivityCreated then queries the account table; when it returns no
 * rows, it hides the account button in the view kept from onCreateView. Every handler reads the
 * listener at click time; without one, it logs and dismisses instead of reporting.
 */
package app.dialog;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.alerts.provider.AlertUris;
import app.backup.Features;
import app.main.BaseDialog;

import com.pelvofen.mailapplib.R;

/**
 * Dialog that lets the user choose a trigger type.
 */

public final class TriggerDialogFragment extends BaseDialog implements LoaderManager.LoaderCallbacks<Cursor> {
    private final static String TAG = TriggerDialogFragment.class.getName();

    public static final Factory Companion = new Factory();

    public static final class Factory {
        private Factory() {}

        /**
         * Returns a new fragment with the listener attached before it is shown; a null listener
         * leads each click to the log-and-dismiss branch.
         */
        public final TriggerDialogFragment create(Listener listener) {
            TriggerDialogFragment instance =  new TriggerDialogFragment();
            TriggerDialogFragment.assignListener(instance, listener);
            return instance;
        }
    }

    /**
     * Taken from the Class object's hash code, so it is the same for every instance within one
     * process; initLoader then hands back an existing loader with this id instead of making a new
     * one.
     */
    private static final int LOADER_ID = TriggerDialogFragment.class.hashCode();
    /**
     * Only _id is fetched, because updateAccountButton looks at the row count and never at column
     * values.
     */
    private final static String[] COLUMNS = { "_id" };
    /**
     * Read by every click handler when the click happens; it is only set by create, assignListener
     * or setListener.
     */
    private Listener listener;
    /**
     * Stays 0 when onCreate gets no bundle from getArguments(). Otherwise it holds the "mode" value, or 1 when that
     * key is absent. Only mode 1 enables the custom button.
     */
    private int mode;
    /**
     * Kept from onCreateView so that updateAccountButton can reach the account button when the
     * loader finishes later.
     */
    private View view;

    //-----------------------------------------------------------------------

    public interface Listener {
        void onOptionSelected(DialogFragment dialog, int which);
        void onCancel(DialogFragment dialog);
    }

    //---------------------------------------------

    @SuppressWarnings("UnusedDeclaration")
    public final void setListener(Listener listener) {
        // Replaces the listener used by later clicks; it can be called before or after the view is
        // built.
        this.listener = listener;
    }

    //---------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 is STYLE_NORMAL and theme 0 selects the default theme, keeping the title area
        // that onCreateView sets.
        setStyle(0, 0);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // For example, arguments holding mode=0 leave btn_custom untouched in onCreateView,
            // while a bundle without "mode" gives 1 and lets Features.customTrigger decide.
            mode = arguments.getInt("mode", 1);
        }
    }

    //---------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        view = inflater.inflate(R.layout.dialog_trigger, container, false);
        // The title is a fixed string resource; no argument changes it.
        Dialog dialog = getDialog();
        assert dialog != null;
        dialog.setTitle(R.string.dialog_trigger_title);
        Button button;

        // Each block below looks up one button and, if it is found, either wires it or hides it; a
        // button missing from the layout is skipped rather than failing.
        if (view != null) {
            button = (Button)view.findViewById(R.id.btn_domain);
        } else {
            button = null;
        }
        // When a Features flag is off, the button is set GONE and never gets a click listener, so
        // its code cannot be reported. Sender, subject, email body and cancel have no flag and are
        // wired whenever they exist.
        if (Features.domainTrigger) {
            if (button != null) {
                final TriggerDialogFragment that = this;
                button.setOnClickListener(view1 -> onDomainClick(that, view1));
            }
        } else {
            if (button != null) {
                button.setVisibility(View.GONE);
            }
        }

        if (view != null) {
            button = (Button)view.findViewById(R.id.btn_account);
        } else {
            button = null;
        }
        // Even with accountTrigger on, updateAccountButton may hide this button later when the
        // account table is empty.
        if (Features.accountTrigger) {
            if (button != null) {
                final TriggerDialogFragment that = this;
                button.setOnClickListener(view1 -> onAccountClick(that, view1));
            }
        } else {
            if (button != null) {
                button.setVisibility(View.GONE);
            }
        }

        if (view != null) {
            button = (Button)view.findViewById(R.id.btn_sender);
        } else {
            button = null;
        }
        if (button != null) {
            final TriggerDialogFragment that = this;
            button.setOnClickListener(view1 -> onSenderClick(that, view1));
        }

        if (view != null) {
            button = (Button)view.findViewById(R.id.btn_sender_contact);
        } else {
            button = null;
        }
        if (Features.senderContactTrigger) {
            if (button != null) {
                final TriggerDialogFragment that = this;
                button.setOnClickListener(view1 -> onSenderContactClick(that, view1));
            }
        } else {
            if (button != null) {
                button.setVisibility(View.GONE);
            }
        }

        if (view != null) {
            button = (Button)view.findViewById(R.id.btn_sender_favorite_contact);
        } else {
            button = null;
        }
        if (Features.senderFavoriteContactTrigger) {
            if (button != null) {
                final TriggerDialogFragment that = this;
                button.setOnClickListener(view1 -> onSenderFavoriteClick(that, view1));
            }
        } else {
            if (button != null) {
                button.setVisibility(View.GONE);
            }
        }

        if (view != null) {
            button = (Button)view.findViewById(R.id.btn_subject);
        } else {
            button = null;
        }
        if (button != null) {
            final TriggerDialogFragment that = this;
            button.setOnClickListener(view1 -> onSubjectClick(that, view1));
        }

        if (view != null) {
            button = (Button)view.findViewById(R.id.btn_recipient);
        } else {
            button = null;
        }
        if (Features.recipientTrigger) {
            if (button != null) {
                final TriggerDialogFragment that = this;
                button.setOnClickListener(view1 -> onRecipientClick(that, view1));
            }
        } else {
            if (button != null) {
                button.setVisibility(View.GONE);
            }
        }

        if (view != null) {
            button = (Button)view.findViewById(R.id.btn_email_body);
        } else {
            button = null;
        }
        if (button != null) {
            // Email body is forced VISIBLE, which overrides the visibility in the layout, and is
            // then wired.
            button.setVisibility(View.VISIBLE);
        }
        if (button != null) {
            final TriggerDialogFragment that = this;
            button.setOnClickListener(view1 -> onEmailBodyClick(that, view1));
        }

        if (view != null) {
            button = (Button)view.findViewById(R.id.btn_priority);
        } else {
            button = null;
        }
        if (Features.priorityTrigger) {
            if (button != null) {
                final TriggerDialogFragment that = this;
                button.setOnClickListener(view1 -> onPriorityClick(that, view1));
            }
        } else {
            if (button != null) {
                button.setVisibility(View.GONE);
            }
        }

        // In mode 1, btn_custom shows and is wired when customTrigger is on, and is hidden when it
        // is off. For mode 0 or any other value it keeps the visibility set in the layout.
        if (mode == 1) {
            if (view != null) {
                button = (Button)view.findViewById(R.id.btn_custom);
            } else {
                button = null;
            }
            if (Features.customTrigger) {
                if (button != null) {
                    button.setVisibility(View.VISIBLE);
                }
                if (button != null) {
                    final TriggerDialogFragment that = this;
                    button.setOnClickListener(view1 -> onCustomClick(that, view1));
                }
            } else {
                if (button != null) {
                    button.setVisibility(View.GONE);
                }
            }
        }

        if (view != null) {
            button = (Button)view.findViewById(R.id.btn_cancel);
        } else {
            button = null;
        }
        if (button != null) {
            final TriggerDialogFragment that = this;
            button.setOnClickListener(view1 -> onCancelClick(that, view1));
        }

        // The same view is also stored in the field for the loader callback.
        return view;
    }

    //---------------------------------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The loader starts here, after onCreateView has run, so the view field is already set
        // when results arrive.
        super.onActivityCreated(savedInstanceState);
        LoaderManager lm = LoaderManager.getInstance(this);
        // No args Bundle is passed because onCreateLoader builds a fixed query; if a loader with
        // LOADER_ID already exists, its data is delivered again without a new query.
        lm.initLoader(LOADER_ID, null, this);
    }

    //---------------------------------------------

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader: Loading");
        // No selection, selection arguments or sort order, so every row of the account table
        // counts toward the total.
        return new CursorLoader(
                requireActivity(),
                AlertUris.INSTANCE.getAccountTableUri(),
                COLUMNS,
                null,
                null,
                null
        );
    }

    //---------------------------------------------

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
        // Delegates so that the check also stays callable outside the loader callback.
        updateAccountButton(arg0, arg1);
    }

    // Hides the account button when there are no accounts.
    @SuppressWarnings("UnusedParameters")
    public void updateAccountButton(Loader<Cursor> arg0, Cursor cursor) {
        Log.i(TAG, "onLoadFinished(): Finishing");
        // This only ever hides the button. For example, a count of 0 (or a null cursor) sets
        // btn_account to GONE, while a count of 3 leaves it as onCreateView set it. No code here
        // makes it visible again.
        if (cursor == null || cursor.getCount() == 0) {
            assert view != null;
            Button btn = (Button)view.findViewById(R.id.btn_account);
            btn.setVisibility(View.GONE);
        }
    }

    //---------------------------------------------

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // The cursor is not stored anywhere, so there is no reference to clear on reset.
        Log.i(TAG, "onLoadFinished(): reset");
    }

    //---------------------------------------------

    public static final void assignListener(TriggerDialogFragment owner, Listener listener) {
        // The static path used by Factory.create; it replaces any listener set earlier.
        owner.listener = listener;
    }

    //---------------------------------------------

    @SuppressWarnings("UnusedDeclaration")
    private static void onDomainClick(TriggerDialogFragment that, View v) {
        // With no listener the click reports nothing. It logs an error and calls dismiss, and any
        // exception from dismiss is printed and swallowed. The other option handlers below follow the
        // same pattern.
        if (that.listener == null) {
            Log.e(TAG, "no listener");
            try {
                that.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        assert that.listener != null;
        // Codes sent by this dialog: domain 0, account 1, sender 2, subject 3, recipient 4, custom
        // 5, priority 6, sender contact 9, email body 10, sender favorite 11. No handler sends 7
        // or 8.
        that.listener.onOptionSelected(that, 0);
    }

    //---------------------------------------------

    @SuppressWarnings("UnusedDeclaration")
    private static void onAccountClick(TriggerDialogFragment that, View v) {
        if (that.listener == null) {
            Log.e(TAG, "no listener");
            try {
                that.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        assert that.listener != null;
        that.listener.onOptionSelected(that, 1);
    }

    //---------------------------------------------

    @SuppressWarnings("UnusedDeclaration")
    private static void onSenderClick(TriggerDialogFragment that, View v) {
        if (that.listener == null) {
            Log.e(TAG, "no listener");
            try {
                that.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        assert that.listener != null;
        that.listener.onOptionSelected(that, 2);
    }

    //---------------------------------------------

    @SuppressWarnings("UnusedDeclaration")
    private static void onSenderContactClick(TriggerDialogFragment that, View v) {
        if (that.listener == null) {
            Log.e(TAG, "no listener");
            try {
                that.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        assert that.listener != null;
        // Sender contact sends 9, not the next number after priority's 6, so listeners must match
        // exact values rather than button positions.
        that.listener.onOptionSelected(that, 9);
    }

    //---------------------------------------------

    @SuppressWarnings("UnusedDeclaration")
    private static void onSenderFavoriteClick(TriggerDialogFragment that, View v) {
        if (that.listener == null) {
            Log.e(TAG, "no listener");
            try {
                that.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        assert that.listener != null;
        that.listener.onOptionSelected(that, 11);
    }

    //---------------------------------------------

    @SuppressWarnings("UnusedDeclaration")
    private static void onSubjectClick(TriggerDialogFragment that, View v) {
        if (that.listener == null) {
            Log.e(TAG, "no listener");
            try {
                that.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        assert that.listener != null;
        that.listener.onOptionSelected(that, 3);
    }

    //---------------------------------------------

    @SuppressWarnings("UnusedDeclaration")
    private static void onRecipientClick(TriggerDialogFragment that, View v) {
        if (that.listener == null) {
            Log.e(TAG, "no listener");
            try {
                that.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        assert that.listener != null;
        that.listener.onOptionSelected(that, 4);
    }

    //---------------------------------------------

    @SuppressWarnings("UnusedDeclaration")
    private static void onEmailBodyClick(TriggerDialogFragment that, View v) {
        if (that.listener == null) {
            Log.e(TAG, "no listener");
            try {
                that.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        assert that.listener != null;
        // Email body's 10 can be sent whenever btn_email_body exists in the layout, because no
        // Features flag gates it.
        that.listener.onOptionSelected(that, 10);
    }

    //---------------------------------------------

    @SuppressWarnings("UnusedDeclaration")
    private static void onPriorityClick(TriggerDialogFragment that, View v) {
        if (that.listener == null) {
            Log.e(TAG, "no listener");
            try {
                that.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        assert that.listener != null;
        that.listener.onOptionSelected(that, 6);
    }

    //---------------------------------------------

    @SuppressWarnings("UnusedDeclaration")
    private static void onCustomClick(TriggerDialogFragment that, View v) {
        if (that.listener == null) {
            Log.e(TAG, "no listener");
            try {
                that.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        assert that.listener != null;
        // Custom sends 5 and is reachable only when mode is 1 and Features.customTrigger is on;
        // otherwise btn_custom never gets this handler.
        that.listener.onOptionSelected(that, 5);
    }

    //---------------------------------------------

    @SuppressWarnings("UnusedDeclaration")
    private static void onCancelClick(TriggerDialogFragment that, View v) {
        if (that.listener == null) {
            // Cancel logs at warning level, while the option handlers log at error level, but it
            // falls back to dismiss in the same way.
            Log.w(TAG, "no listener");
            try {
                that.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        assert that.listener != null;
        // With a listener present, closing is up to the listener's onCancel; this handler does not
        // dismiss.
        that.listener.onCancel(that);
    }
}
