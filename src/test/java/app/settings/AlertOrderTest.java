/*
 * Tests the alert-order screen against the real provider. Six alerts are seeded, but only three of
 * them match profile 7, message type 0 and type 0, so only those three are listed. A drag built
 * from synthetic touch events on a row's handle moves the last row to the top. Saving renumbers
 * the listed alerts to `fireOrder` 1 to 3 and leaves the others at 9. A second open checks that
 * the list is read back in the saved order.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import app.alerts.provider.AlertUris;

import com.pelnozo.emailspamfilter.EmailSpamFilterProvider;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.AlertOrderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** AlertOrderActivity: drag a profile's alerts into a new order and save it as fireOrder 1..n. */
@RunWith(RobolectricTestRunner.class)
public class AlertOrderTest {

    /**
     * Set in `setUp` before each test and shared by the insert and query helpers.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // The licence gate exempts a debug build; only test code marks the build as one.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Registers the provider so resolver inserts and queries on the alert URIs reach it.
        Robolectric.setupContentProvider(EmailSpamFilterProvider.class);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Fields not given here are left to whatever the provider's table supplies; `displayName` is
     * built from the name.
     */
    private void alert(String name, int profile, int type, int messageType, int fireOrder) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("displayName", name + " sound");
        values.put("profile_id", profile);
        values.put("type", type);
        values.put("messageType", messageType);
        values.put("fireOrder", fireOrder);
        resolver.insert(AlertUris.getAlertTableUri(), values);
    }

    /**
     * The names are unique within the test, so the first matching row is the alert asked for; a
     * missing name fails the assertion.
     */
    private int fireOrder(String name) {
        try (Cursor c = resolver.query(AlertUris.getAlertTableUri(), new String[]{"fireOrder"}, "name=?", new String[]{name}, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    /**
     * The profile goes in as the string "7", matching the integer 7 stored by `alert`. The
     * fragment is found by container id, not by tag.
     */
    private ListFragment open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertOrderActivity.class);
        intent.putExtra("message_type", 0);
        intent.putExtra("profile_id", "7");
        AlertOrderActivity activity = Robolectric.buildActivity(AlertOrderActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frg_container);
    }

    /**
     * Reads a laid-out child view, not the adapter, so a position equals a child index only while
     * the list starts at its first row.
     */
    private static String nameAt(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.txt_name)).getText().toString();
    }

    /** Presses the drag handle of one row and lets go over another. */
    private static void drag(ListView list, int from, int to) {
        // Coordinates are in the list's frame: the row's top, plus the handle's offset within the
        // row, plus half its height. For instance, with 100 px rows and a 40 px handle at top 30,
        // dragging from row 2 starts at y 250, and dropping on row 0 ends at its middle, y 50.
        View handle = list.getChildAt(from).findViewById(R.id.icon);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float fromY = list.getChildAt(from).getTop() + handle.getTop() + handle.getHeight() / 2f;
        float toY = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() / 2f;
        // All three events share one down time and are 0, 50 and 100 ms into the gesture, so they
        // read as a single press, move and release.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, toY, 0));
        // Lets the drop's posted work finish before the caller saves.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void draggedOrderIsSavedAsFireOrderOneToN() {
        // These three alerts start with `fireOrder` 1, 2 and 3 in name order.
        alert("A", 7, 0, 0, 1);
        alert("B", 7, 0, 0, 2);
        alert("C", 7, 0, 0, 3);
        // Not in this list: the profile's default alert (type 1), other message types and profiles.
        alert("Default", 7, 1, 0, 9);
        alert("Sms", 7, 0, 1, 9);
        alert("Other", 8, 0, 0, 9);

        ListFragment order = open();
        ListView list = order.getListView();
        // Waits until three rows are laid out, since `nameAt` and `drag` read child views.
        SettingsRowsTest.waitFor(() -> list.getChildCount() == 3);
        // An adapter count of 3 shows the three excluded alerts are filtered out, not merely
        // scrolled off.
        assertEquals(3, list.getAdapter().getCount());
        // Moving row 2 to the top turns A, B, C into C, A, B.
        drag(list, 2, 0);
        LogScreenTest.tap(order.requireActivity(), LogScreenTest.menuOf(order.requireActivity()), R.id.menu_save);

        assertEquals(1, fireOrder("C"));
        assertEquals(2, fireOrder("A"));
        assertEquals(3, fireOrder("B"));
        // An untouched 9 shows the save rewrote only the listed alerts.
        assertEquals(9, fireOrder("Default"));
        assertEquals(9, fireOrder("Sms"));
        assertEquals(9, fireOrder("Other"));
        assertTrue(order.requireActivity().isFinishing());

        // Reopened, the list shows the saved order.
        ListView again = open().getListView();
        SettingsRowsTest.waitFor(() -> again.getChildCount() == 3);
        assertEquals("C", nameAt(again, 0));
        // With C first and B last, A must be in the middle.
        assertEquals("B", nameAt(again, 2));
    }
}
