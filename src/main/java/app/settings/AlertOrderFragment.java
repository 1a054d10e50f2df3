/*
 * Lets the user reorder the alerts stored for one profile and message type by dragging them, then
 * writes the new order back to the alert table. onCreate reads the ids from the arguments, and
 * onCreateView inflates the layout. onActivityCreated wires up the drag list and starts a cursor
 * loader. When loading finishes, bindAlerts copies the rows into AlertEntry objects held by an
 * AlertOrderAdapter, and the drag and remove listeners edit that adapter in place. The save menu
 * item runs saveOrder, which numbers entries by list position, updates the provider and finishes
 * the activity.
 */
package app.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;

import app.backup.ActivityIntents;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import app.alerts.provider.AlertUris;
import app.util.Toaster;

import com.commonsware.cwac.tlv.TouchListView;
import com.pelvofen.mailapplib.R;

import java.util.List;
import java.util.Vector;

public final class AlertOrderFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final Companion COMPANION = new Companion(null);
    private static final String TAG = AlertOrderFragment.class.getName();
    /**
     * The id comes from the class hash, so every instance uses the same id in the activity's
     * LoaderManager, and initLoader reuses a loader already registered under it.
     */
    private static final int LOADER_ID = AlertOrderFragment.class.hashCode();
    /**
     * Set in onCreateView and read in onActivityCreated to find the list view, so the view must be
     * inflated first.
     */
    private View contentView;
    /**
     * Null until the first load is bound; if it is still null, saveOrder's checkNotNull throws.
     */
    private AlertOrderAdapter adapter;
    /**
     * Read from the message_type argument, or -1 when that argument is absent; the loader passes
     * it as text in its selection.
     */
    private int messageType;
    private String profileId;
    private final TouchListView.DropListener reorderListener;
    private final TouchListView.RemoveListener removeListener;

    /**
     * Holds a copy of one alert row, so the list keeps its data after the cursor is closed or
     * reset. fireOrder is stored but never read back, because saveOrder takes the order from list
     * position instead.
     */
    public final class AlertEntry {
        private int entryId;
        private String name;
        private int fireOrder;
        private String displayName;

        public AlertEntry() {
        }

        public final int getEntryId() {
            return this.entryId;
        }

        public final String getName() {
            return this.name;
        }

        public final String getDisplayName() {
            return this.displayName;
        }

        public final void setEntryId(int i) {
            this.entryId = i;
        }

        public final void setName(String str) {
            this.name = str;
        }

        public final void setFireOrder(int i) {
            this.fireOrder = i;
        }

        public final void setDisplayName(String str) {
            this.displayName = str;
        }

    }


    /**
     * The listeners are created once here so that onActivityCreated can register them on the list view.
     */
    public AlertOrderFragment() {
        final AlertOrderFragment fragment = this;
        this.reorderListener = (from, to) -> moveAlert(fragment, from, to);
        this.removeListener = position -> removeAlert(fragment, position);
    }

    /**
     * Builds one entry per row, in cursor order, which the loader sorts by fireOrder ascending. A
     * null or empty cursor gives an empty list.
     */
    private final List<AlertEntry> cursorToList(Cursor cursor) {
        Vector<AlertEntry> vector = new Vector<>();
        if (cursor != null && cursor.getCount() != 0) {
            // Rewinds to before the first row, so every row is read even if the cursor was already
            // walked.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                AlertEntry alertEntry = new AlertEntry();
                alertEntry.setEntryId(cursor.getInt(cursor.getColumnIndex("_id")));
                alertEntry.setName(cursor.getString(cursor.getColumnIndex("name")));
                alertEntry.setDisplayName(cursor.getString(cursor.getColumnIndex("displayName")));
                alertEntry.setFireOrder(cursor.getInt(cursor.getColumnIndex("fireOrder")));
                vector.add(alertEntry);
            }
        }
        return vector;
    }

    private final void finishActivity() {
        requireActivity().finish();
    }

    /**
     * Stores each entry's list position as its fireOrder, counting from 1. Example: alerts shown
     * as C, A, B get fireOrder 1, 2, 3. Rows are updated one at a time by _id. A count other than
     * 1 shows an error and the loop goes on to the next row. Once every row is stored, "saved" is
     * shown and the alerts are refreshed. The activity is finished after the loop in every case.
     */
    private final void saveOrder() {
        ContentValues contentValues = new ContentValues();
        Intrinsics.checkNotNull(this.adapter);
        // Only the adapter's current entries are written. An entry dropped by the remove listener
        // is not updated and keeps whatever fireOrder it already had in the provider.
        int count = this.adapter.getCount();
        boolean allSaved = true;
        for (int i = 0; i < count; i++) {
            ContentResolver contentResolver = requireActivity().getContentResolver();
            AlertEntry item = (AlertEntry) this.adapter.getItem(i);
            if (item != null) {
                // One ContentValues object is reused for every row, so it is cleared first to stop
                // a previous row's values carrying over.
                contentValues.clear();
                contentValues.put("fireOrder", Integer.valueOf(i + 1));
                contentValues.put("_id", Integer.valueOf(item.getEntryId()));
                // Matches on _id, with the id passed as a string argument, so exactly one row is
                // expected per entry.
                int update = contentResolver.update(AlertUris.INSTANCE.getAlertTableUri(), contentValues,
                        "_id=?", new String[]{Integer.toString(item.getEntryId())});
                if (update != 1) {
                    Log.e(TAG, "update error: " + update);
                    FragmentActivity activity = requireActivity();
                    Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
                    Toaster.INSTANCE.showError(activity);
                    allSaved = false;
                }
            }
        }
        if (allSaved) {
            Toaster.show(getActivity(), requireActivity().getString(R.string.saved), Toast.LENGTH_SHORT);
            Context applicationContext = requireActivity().getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "requireActivity().applicationContext");
            ActivityIntents.refreshAlerts(applicationContext);
        }
        requireActivity().finish();
    }

    /**
     * Removes the entry, then inserts it at the drop index, which counts positions in the list
     * after the removal. Example: A, B, C, D with from 0 and to 2 becomes B, C, D and then B, C,
     * A, D.
     */
    private static final void moveAlert(AlertOrderFragment alertOrderFragment,
                                        int from, int to) {
        Intrinsics.checkNotNullParameter(alertOrderFragment, "this$0");
        AlertEntry item = (AlertEntry) alertOrderFragment.adapter.getItem(from);
        alertOrderFragment.adapter.remove(item);
        alertOrderFragment.adapter.insert(item, to);
    }
    /**
     * Drops the entry from the adapter only; no provider row is deleted here.
     */
    private static final void removeAlert(AlertOrderFragment alertOrderFragment,
                                          int position) {
        Intrinsics.checkNotNullParameter(alertOrderFragment, "this$0");
        alertOrderFragment.adapter.remove(alertOrderFragment.adapter.getItem(position));
    }
    /**
     * Home finishes the activity without saving. The save item runs saveOrder, which also finishes
     * the activity. Any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intrinsics.checkNotNullParameter(menuItem, "item");
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            finishActivity();
            return true;
        } else if (itemId != R.id.menu_save) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            saveOrder();
            return true;
        }
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Intrinsics.checkNotNullParameter(menu, "menu");
    }
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "outState");
        super.onSaveInstanceState(bundle);
        setUserVisibleHint(true);
    }
    public void bindAlerts(Loader<Cursor> loader, Cursor cursor) {
        Intrinsics.checkNotNullParameter(loader, "loader");
        Intrinsics.checkNotNullParameter(cursor, "cursor");
        Log.i(TAG, "onLoadFinished(): Finishing");
        // Once the list has entries, a later load returns here, so an unsaved order the user is
        // editing is not replaced. If every entry was removed, the next load rebuilds the list
        // from the provider.
        if (this.adapter != null && this.adapter.getCount() != 0) {
            return;
        }
        List<AlertEntry> cursorToList = cursorToList(cursor);
        // The field and the list share one new adapter, so the listeners and saveOrder work on
        // exactly what is shown.
        setListAdapter(this.adapter = new AlertOrderAdapter(getActivity(), cursorToList));
        BaseAdapter baseAdapter = this.adapter;
        Intrinsics.checkNotNull(baseAdapter);
        baseAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Intrinsics.checkNotNullParameter(loader, "cursor");
        Log.i(TAG, "onLoadFinished(): reset");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Log.i(TAG, "onCreateLoader: Loading");
        return new CursorLoader(requireActivity(), AlertUris.INSTANCE.getAlertTableUri(), null,
                "type!=1 AND profile_id=? AND messageType=?",
                new String[]{profileId, Integer.toString(messageType)},
                "fireOrder ASC");
    }
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        Intrinsics.checkNotNull(appCompatActivity);
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setTitle(R.string.reorder_alerts);
        Intrinsics.checkNotNull(this.contentView);
        TouchListView listView = this.contentView.findViewById(android.R.id.list);
        listView.setGrabberId(R.id.icon);
        listView.setDropListener(this.reorderListener);
        listView.setRemoveListener(this.removeListener);
        listView.setSelector(android.R.color.transparent);
        LoaderManager loaderManager = requireActivity().getSupportLoaderManager();
        Intrinsics.checkNotNullExpressionValue(loaderManager, "requireActivity().supportLoaderManager");
        loaderManager.initLoader(LOADER_ID, null, this);
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor obj) {
        bindAlerts(loader, obj);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        Intrinsics.checkNotNull(arguments);
        this.messageType = arguments.getInt("message_type", -1);
        this.profileId = arguments.getString("profile_id");
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(menuInflater, "inflater");
        menuInflater.inflate(R.menu.fragment_alert_order, menu);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        this.contentView = layoutInflater.inflate(R.layout.fragment_alert_order, null);
        return this.contentView;
    }

    /**
     * getView is overridden, so the resource id 0 passed to ArrayAdapter is not used for rows.
     */
    public final class AlertOrderAdapter extends ArrayAdapter {
        public AlertOrderAdapter(Context context, List list) {
            super(context, 0, list);
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            Activity activity = AlertOrderFragment.this.getActivity();
            Intrinsics.checkNotNull(activity);
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            Intrinsics.checkNotNullExpressionValue(layoutInflater, "activity!!.layoutInflater");
            View inflate = layoutInflater.inflate(R.layout.row_alert_order, parent, false);
            Intrinsics.checkNotNullExpressionValue(inflate, "inflater.inflate(R.layou\u2026ert_order, parent, false)");
            AlertOrderFragment.AlertEntry alertEntry = (AlertOrderFragment.AlertEntry) getItem(i);
            if (alertEntry != null) {
                ((TextView) inflate.findViewById(R.id.txt_name)).setText(alertEntry.getName());
                ((TextView)  inflate.findViewById(R.id.txt_sound)).setText(alertEntry.getDisplayName());
            }
            return inflate;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

    }

}
