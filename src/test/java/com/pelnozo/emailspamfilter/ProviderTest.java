/*
 * Registers EmailSpamFilterProvider with Robolectric and checks, through the content resolver, the
 * rows its tables hold when first queried and that an inserted account row can be found again by a
 * selection.
 */
package com.pelnozo.emailspamfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.alerts.provider.AlertUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    private ContentResolver resolver() {
        // Each test calls this itself, so the provider is registered in that test's own
        // application before any query runs.
        Robolectric.setupContentProvider(EmailSpamFilterProvider.class);
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    private int count(ContentResolver resolver, Uri uri, String selection) {
        // Try-with-resources closes the cursor once its count has been read.
        try (Cursor c = resolver.query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void createsItsTablesWithTheirSeedRowsOnFirstUse() {
        ContentResolver resolver = resolver();
        // Seeded tables: 17 popup rows, 12 vibrate rows and 5 canned rows; the notification table
        // starts empty.
        assertEquals(17, count(resolver, AlertUris.getPopupTableUri(), null));
        assertEquals(12, count(resolver, AlertUris.getVibrateTableUri(), null));
        assertEquals(5, count(resolver, AlertUris.getCannedTableUri(), null));
        assertEquals(0, count(resolver, AlertUris.getNotificationTableUri(), null));
    }

    @Test
    public void insertsAndAnswersAQueryOnAnAccount() {
        ContentResolver resolver = resolver();
        ContentValues values = new ContentValues();
        values.put("description", "Work");
        values.put("host", "127.0.0.1");
        Uri row = resolver.insert(AlertUris.getAccountTableUri(), values);
        assertNotNull(row);
        // The inserted values set no hidden column, so a count of 1 means the stored row reads
        // back with hidden=0.
        assertEquals(1, count(resolver, AlertUris.getAccountTableUri(), "hidden=0 AND host='127.0.0.1'"));
    }
}
