/*
 * Seeds four counter preferences and seven notification rows with spam_status values, opens the
 * stats screen through the drawer, and reads each row's right-hand text. The counters are checked
 * right after opening, while the training counts are waited for because they fill in later.
 */
package app.alerts;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.alerts.provider.AlertUris;

import com.google.android.material.navigation.NavigationView;
import com.pelnozo.emailspamfilter.R;
import com.pelnozo.emailspamfilter.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The stats screen, opened from the drawer: the scan's counters and the training progress. */
@RunWith(RobolectricTestRunner.class)
public class StatsFragmentTest {

    @Test
    public void showsTheCountersAndTheTrainingCounts() {
        Application app = SpamScreens.app();
        // The counters show exactly as stored: 40, 9, 6 and 3.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setup_accounts_shown", true)
                .putInt("stat_emails_checked", 40).putInt("stat_spam_filtered", 9)
                .putInt("stat_auto_detected", 6).putInt("stat_blacklisted", 3).commit();
        // Three rows have status 4 and two have status 8, which gives 5 digested, 3 spam and 2
        // ham; the rows with statuses 1 and 2 are not counted.
        int[] statuses = {4, 4, 4, 8, 8, 1, 2};
        for (int status : statuses) {
            ContentValues values = new ContentValues();
            values.put("spam_status", status);
            app.getContentResolver().insert(AlertUris.getNotificationTableUri(), values);
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_stats));
        ShadowLooper.idleMainLooper();
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.frg_container).getView();
        assertEquals("40", value(screen, R.id.row_emails_checked));
        assertEquals("9", value(screen, R.id.row_spam_filtered));
        assertEquals("6", value(screen, R.id.row_auto_detected));
        assertEquals("3", value(screen, R.id.row_blacklisted));

        // The training counts are waited for until the digested row reads "5".
        SpamScreens.settle(() -> "5".equals(value(screen, R.id.row_emails_digested)));
        assertEquals("5", value(screen, R.id.row_emails_digested));
        assertEquals("3", value(screen, R.id.row_spam));
        assertEquals("2", value(screen, R.id.row_ham));
        // With 5 digested, the status reads "0.5% Complete" and the progress bar sits at 5.
        assertEquals("0.5% Complete", value(screen, R.id.row_status));
        assertEquals(5, ((ProgressBar) screen.findViewById(R.id.prb)).getProgress());
    }

    /**
     * Each stat row holds its value in its txt_rhs view.
     */
    private static String value(View screen, int row) {
        return ((TextView) screen.findViewById(row).findViewById(R.id.txt_rhs)).getText().toString();
    }
}
