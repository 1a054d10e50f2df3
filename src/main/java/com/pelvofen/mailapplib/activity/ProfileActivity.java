/*
 * Lists every row of the profile table in a list and, when a row is tapped, selects that profile
 * in the profile store and closes the screen. A CursorLoader started in onCreate fetches the rows,
 * and each cursor it delivers reaches onCursorLoaded. That method keeps the cursor in a field and
 * hands it to the list adapter. The click listener then reads the tapped row's "_id" from that
 * same cursor.
 */
package com.pelvofen.mailapplib.activity;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import adapter.AccountCursorAdapter;
import app.alert.ProfileStore;
import app.alerts.provider.AlertUris;
import app.main.BaseActivity;

import com.pelvofen.mailapplib.R;

public final class ProfileActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Keys this screen's loader in its LoaderManager; initLoader with the same id reuses an
     * existing loader instead of starting a new one.
     */
    private static final int LOADER_ID = ProfileActivity.class.hashCode();

    private ListView listView;
    private AccountCursorAdapter adapter;
    private Cursor cursor;
    private ProfileStore store;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.dark_bg);

        setContentView(R.layout.activity_profile);

        listView = findViewById(android.R.id.list);
        if (listView != null) {
            listView.setSelector(android.R.color.transparent);
        }
        if (listView != null) {
            // The list position is also the cursor row, because the adapter is built on this same
            // cursor.
            listView.setOnItemClickListener((parent, view, position, id) -> {
                cursor.moveToPosition(position);
                int profileId = cursor.getInt(cursor.getColumnIndex("_id"));
                store.select(profileId);
                finish();
            });
        }

        LoaderManager mgr = getSupportLoaderManager();
        // Calls onCreateLoader only when no loader with this id exists yet; otherwise the loader's
        // existing data is delivered again.
        mgr.initLoader(LOADER_ID, null, this);

        store = new ProfileStore(getApplicationContext());
        store.load(null);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int i, @Nullable Bundle bundle) {
        Log.i(BaseActivity.getLogTag(), "onCreateLoader");
        Uri uri = AlertUris.INSTANCE.getProfileTableUri();

        // A null projection, selection and sort order ask for every column of every row in the
        // provider's default order.
        return new CursorLoader(
                this, uri, null, null, null, null);

    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> arg0, Cursor data) {
        onCursorLoaded(arg0, data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> arg0) {
        Log.d(BaseActivity.getLogTag(), "onLoaderReset");
        // The adapter is still null if the reset comes before any load has finished.
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    /**
     * The first load creates the adapter and attaches it to the list, and later loads only swap in
     * the new cursor.
     */
    public void onCursorLoaded(@NonNull Loader<Cursor> arg0, Cursor cursor) {
        Log.i(BaseActivity.getLogTag(), "onCreateLoader");
        this.cursor = cursor;

        if (adapter == null) {
            adapter = new AccountCursorAdapter(this, this.cursor);
            listView.setAdapter(adapter);
        } else {
            adapter.swapCursor(this.cursor);
        }
    }

    /**
     * Holds nothing; its private constructor leaves the static field below as its only instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }

    public static final ProfileActivity.Companion Companion = new ProfileActivity.Companion();
}
