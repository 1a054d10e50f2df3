/*
 * Inserts a profile named Work through the provider and opens the profile list. The test taps the
 * row whose text is Work, then checks three things: the activity finishes, active_profile_id holds
 * the inserted row's id, and a ProfileStore loaded afterwards reports that name.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import app.alert.ProfileStore;
import app.alerts.provider.AlertUris;
import app.prefs.PrefsProvider;

import com.pelnozo.emailspamfilter.EmailSpamFilterProvider;
import com.pelvofen.mailapplib.activity.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** ProfileActivity: lists the alert profiles; a tap makes one the active profile (ProfileStore). */
@RunWith(RobolectricTestRunner.class)
public class ProfilePickerTest {

    @Test
    public void tappedProfileBecomesTheActiveOne() {
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Robolectric.setupContentProvider(EmailSpamFilterProvider.class);
        ContentValues values = new ContentValues();
        values.put("name", "Work");
        Uri work = RuntimeEnvironment.getApplication().getContentResolver().insert(AlertUris.getProfileTableUri(), values);
        // The new row's id is the last path segment of the URI that insert returns; a URI ending
        // in /5 gives 5.
        int workId = Integer.parseInt(work.getLastPathSegment());

        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(android.R.id.list);
        // Waits until the adapter is set and holds at least one row.
        SettingsRowsTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is expected to be a plain TextView whose text is the profile name.
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            if (row.getText().toString().equals("Work")) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                // Stops at the first match; if no row reads Work, nothing is clicked and the
                // checks below fail.
                break;
            }
        }
        assertTrue(activity.isFinishing());
        assertEquals(workId, PrefsProvider.getPreferences(activity).getInt("active_profile_id", -1));
        ProfileStore store = new ProfileStore(activity);
        // A new store is loaded, so the name it reports comes from what the tap stored.
        store.load(null);
        assertEquals("Work", store.getProfileName());
    }
}
