package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import app.prefs.PrefsProvider;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.PopupBlockerActivity;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** PopupBlockerActivity: a switch per app writes the set of apps over which no popup shows. */
@RunWith(RobolectricTestRunner.class)
public class PopupBlockerTest {

    @Before
    public void behindTheLicenceGate() {
        // The licence gate exempts a debug build; only test code marks the build as one.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    private static ListView loadedList(FragmentActivity activity) throws InterruptedException {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNotNull(list.getAdapter());
        return list;
    }

    private static View tapApp(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        ShadowLooper.idleMainLooper();
        return row;
    }

    @Test
    public void switchedOnAppIsStoredBehindThePurchaseGate() throws Exception {
        // The app list loads in an AsyncTask; run it in line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FragmentActivity activity = Robolectric.buildActivity(PopupBlockerActivity.class).setup().get();
        SharedPreferences prefs = PrefsProvider.getPreferences(activity);
        ListView list = loadedList(activity);
        // First entry of the installed-app list is the "None" choice; the app itself follows.
        assertTrue(list.getAdapter().getCount() > 2);

        // An install set up at the paid features' version: the blocker is a paid feature.
        prefs.edit().putInt("sherlock_version", 1).commit();
        View row = tapApp(list, 1);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(prefs.contains("popup_blocker_list"));
        assertFalse(((CompoundButton) row.findViewById(R.id.chk)).isChecked());

        // An install that predates them has every feature.
        prefs.edit().putInt("sherlock_version", 0).commit();
        row = tapApp(list, 1);
        Set<String> blocked = prefs.getStringSet("popup_blocker_list", null);
        assertEquals(1, blocked.size());
        assertTrue(((CompoundButton) row.findViewById(R.id.chk)).isChecked());

        // Reopened, the app's switch shows on; off again, the app leaves the set.
        ListView again = loadedList(Robolectric.buildActivity(PopupBlockerActivity.class).setup().get());
        View shown = again.getAdapter().getView(1, null, again);
        assertTrue(((CompoundButton) shown.findViewById(R.id.chk)).isChecked());
        again.performItemClick(shown, 1, 1);
        assertTrue(prefs.getStringSet("popup_blocker_list", null).isEmpty());
    }
}
