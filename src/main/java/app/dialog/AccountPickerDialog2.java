/*
 * Shows a list of profile rows, each with an id and a name, and leaves out one row whose id comes
 * from the "exclude_id" argument. When a row is tapped, its id goes to a Listener. The rows are
 * loaded by a CursorLoader. onCreate builds an empty adapter, onCreateView wires the clicks, and
 * onActivityCreated attaches the adapter and starts the loader. onLoadFinished then swaps the
 * cursor into the adapter, and onLoaderReset clears it again. The listener is set through
 * Factory.create or setListener.
 */
package app.dialog;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.main.BaseDialog;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.fragment.AccountFragment;

import adapter.AccountCursorAdapter;
import app.alerts.provider.AlertUris;

public final class AccountPickerDialog2 extends BaseDialog implements LoaderManager.LoaderCallbacks {
  private static final String TAG;

  /**
   * Key for the loader in the activity's loader manager. It is computed once in the static block
   * from a class hash code, so every instance uses the same key within one process.
   */
  private static final int LOADER_ID;

  public static final Factory Companion;

  /**
   * Receives selection and cancel callbacks. It stays null until setListener or Factory.create is
   * called, and both click handlers check it before use.
   */
  private Listener listener;

  private AccountCursorAdapter accountAdapter;

  private ListView listView;

  /**
   * Id of the profile row to leave out of the query. It is 0 when there are no arguments or the
   * "exclude_id" key is missing, because getInt falls back to 0.
   */
  private int excludedId;

  static {
    Companion = new Factory();

    TAG = AccountPickerDialog2.class.getName();

    LOADER_ID = AccountFragment.class.hashCode();
  }

  /**
   * Moves the adapter's cursor to the clicked position and reads its "_id" column as an int.
   * Example: tapping position 2 reports the id of the third row in the loaded cursor. With no
   * listener, or before any cursor has loaded, it only logs an error and reports nothing.
   */
  private static final void onItemClicked(AccountPickerDialog2 fragment, AdapterView<?> parent, View view, int position, long id) {
    if (fragment.listener == null) {
      Log.e(TAG, "no listener");
    } else {
      AccountCursorAdapter adapter = fragment.accountAdapter;
      Cursor cursor = adapter.getCursor();
      if (cursor == null) {
        Log.e(TAG, "no data");
      } else {
        cursor.moveToPosition(position);
        int columnIndex = cursor.getColumnIndex("_id");
        int accountId = cursor.getInt(columnIndex);
        Listener listener = fragment.listener;
        if (listener != null) {
          listener.onAccountSelected(fragment, accountId);
        }
      }
    }
  }

  /**
   * Without a listener, the dialog dismisses itself and only prints any exception. With a
   * listener, closing the dialog is left to that listener's onCancel.
   */
  private static final void onCancelClicked(AccountPickerDialog2 fragment, View it) {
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
  public void onLoaderReset(Loader arg0) {
    Log.i(TAG, "onLoadFinished(): reset");
    AccountCursorAdapter adapter = this.accountAdapter;
    adapter.swapCursor(null);
  }

  @Override
  public Loader onCreateLoader(int id, Bundle args) {
    Log.i(TAG, "onCreateLoader: Loading");
    String[] projection = new String[]{"_id", "name"};
    String restrictClause = "_id!=?";
    String[] restrictArgs = new String[]{Integer.toString(this.excludedId)};

    return new CursorLoader(this.requireActivity(), AlertUris.INSTANCE.getProfileTableUri(), projection, restrictClause, restrictArgs, null);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    ListView list = this.listView;
    list.setAdapter(this.accountAdapter);
    LoaderManager loaderManager = this.requireActivity().getSupportLoaderManager();
    loaderManager.initLoader(LOADER_ID, null, this);
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    this.onCursorLoaded(loader, (Cursor)data);
  }

  public void onCursorLoaded(Loader arg0, Cursor cursor) {
    Log.i(TAG, "onLoadFinished(): Finishing");
    AccountCursorAdapter adapter = this.accountAdapter;
    adapter.swapCursor(cursor);
  }

  public final void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setStyle(0, 0);
    Bundle args = this.getArguments();
    if (args != null) {
      this.excludedId = args.getInt("exclude_id");
    }
    this.accountAdapter = new AccountCursorAdapter(this.getContext(), (Cursor)null);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_list, container, false);
    Dialog dialog = this.requireDialog();
    dialog.setTitle(R.string.dialog_profile_title);
    this.listView = (ListView)view.findViewById(R.id.lst);
    ListView list = this.listView;
    if (list != null) {
      list.setSelector(android.R.color.transparent);
    }

    list = this.listView;
    if (list != null) {
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          AccountPickerDialog2.onItemClicked(AccountPickerDialog2.this, parent, view, position, id);
        }
      });
    }

    // The cancel button is used without a null check, so the layout must define btn_cancel.
    Button cancelButton = (Button)view.findViewById(R.id.btn_cancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        AccountPickerDialog2.onCancelClicked(AccountPickerDialog2.this, it);
      }
    });
    return view;
  }

  /**
   * create sets only the listener and attaches no arguments bundle, so "exclude_id" has to be
   * supplied separately.
   */
  public static final class Factory {
    private Factory() {
    }

    public final AccountPickerDialog2 create(Listener listener) {
      AccountPickerDialog2 it = new AccountPickerDialog2();
      it.setListener(listener);
      return it;
    }
  }

  /**
   * The dialog never closes itself when a listener is present. Each callback passes the fragment
   * so the receiver can dismiss it.
   */
  public interface Listener {
    void onAccountSelected(DialogFragment fragment, int accountId);

    void onCancel(DialogFragment fragment);
  }
}
