/*
 * Opens the app's launcher activity and taps rows of its spam settings fragment. A switch row must
 * flip both its preference and its check box, and three other rows must each start their own
 * activity. The static helpers waitFor, rows and tap are shared with the other settings tests:
 * they wait on background loading, count data rows and click a row by its view id.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import app.alerts.SpamSettingsFragment;
import app.prefs.PrefsProvider;

import com.pelnozo.emailspamfilter.activity.MainActivity;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.AccountActivity;
import com.pelvofen.mailapplib.activity.AdvancedActivity;
import com.pelvofen.mailapplib.activity.LogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The general rows of the spam settings screen (SettingsFragment's, as SpamSettingsFragment shows them). */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowsTest {

    /**
     * The test application, set before each test and used for the launch intent and the
     * preferences.
     */
    private Application app;

    @Before
    public void behindTheGate() {
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /** Lets the main looper and the loaders' background threads run until done holds (at most 5 s). */
    static void waitFor(java.util.function.BooleanSupplier done) {
        // Stops early once the condition holds; otherwise the loop runs out and the final assert
        // fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure rather than as a checked exception.
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** The rows a list shows besides its header and footer views. */
    static int rows(ListView list) {
        // Zero while no adapter is set, so conditions built on it stay false until loading ends.
        // For example, 5 adapter items with one header and one footer give 3.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Taps the list row that carries the view id, as a finger would. */
    static View tap(ListFragment fragment, int rowId) {
        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is inflated anew with no convert view, and matching uses the row's own id,
            // not a child view's id.
            View row = adapter.getView(i, null, list);
            if (row.getId() == rowId) {
                // Passes the adapter's item id, as a real click would.
                list.performItemClick(row, i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return row;
            }
        }
        // A missing row fails the test and names the id.
        throw new AssertionError("no row " + rowId);
    }

    private SpamSettingsFragment open() {
        // MainActivity is built from the package's launch intent, so it starts as it would from
        // the launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        // The container id comes from the app module's R, not the library's.
        return (SpamSettingsFragment) activity.getSupportFragmentManager().findFragmentById(com.pelnozo.emailspamfilter.R.id.frg_container);
    }

    @Test
    public void eachRowWritesItsPreferenceOrOpensItsScreen() {
        SpamSettingsFragment settings = open();
        SharedPreferences prefs = PrefsProvider.getPreferences(app);
        // Reads the current value with default true, so the test holds whatever the starting
        // state. After the tap, both the preference and the check box must show the opposite.
        boolean before = prefs.getBoolean("alerts_enabled", true);
        View row = tap(settings, R.id.alerts_enabled);
        assertEquals(!before, prefs.getBoolean("alerts_enabled", before));
        assertEquals(!before, ((CompoundButton) row.findViewById(R.id.chk)).isChecked());

        tap(settings, R.id.email_accounts);
        // The shadow pops the started intent, so each row's check sees only the activity that row
        // started.
        assertEquals(AccountActivity.class.getName(), Shadows.shadowOf(settings.requireActivity()).getNextStartedActivity().getComponent().getClassName());
        tap(settings, R.id.advanced_settings);
        assertEquals(AdvancedActivity.class.getName(), Shadows.shadowOf(settings.requireActivity()).getNextStartedActivity().getComponent().getClassName());
        tap(settings, R.id.view_log);
        assertEquals(LogActivity.class.getName(), Shadows.shadowOf(settings.requireActivity()).getNextStartedActivity().getComponent().getClassName());
    }
}
