/*
 * Runs the preset replies screen against the registered provider. The test counts the seeded
 * replies and checks that the list shows them all. It then adds a reply, edits the first one and
 * deletes it, checking the canned table after each step. An add or an edit goes out as a
 * started-for-result intent: edit builds that editor, saves and returns its result, and the test
 * hands the result back to the list with receiveResult. field, also used by PopupThemesTest, reads
 * a screen's private action mode so a test can press its delete item.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import app.alerts.provider.AlertUris;

import com.pelnozo.emailspamfilter.EmailSpamFilterProvider;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.CannedActivity;
import com.pelvofen.mailapplib.activity.EditorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** CannedActivity (CannedFragment): the preset replies listed, added and edited through EditorActivity, deleted. */
@RunWith(RobolectricTestRunner.class)
public class PresetRepliesTest {

    /**
     * Runs before each test, so the flag is set before any activity is built.
     */
    @Before
    public void behindTheLicenceGate() {
        // The licence gate exempts a debug build; only test code marks the build as one.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /** Runs the editor the list started, types the text and saves; returns the editor's result. */
    private static Intent edit(Intent started, String text) {
        // Built from the very intent the list started, so any id extra it carries reaches the
        // editor.
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, started).setup().get();
        EditText field = editor.findViewById(R.id.editor);
        field.setText(text);
        LogScreenTest.tap(editor, LogScreenTest.menuOf(editor), R.id.menu_save);
        ShadowActivity shadow = Shadows.shadowOf(editor);
        // A save is expected to finish with RESULT_OK; any other code fails here, before a result
        // is passed back.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent();
    }

    private static int count(ContentResolver resolver) {
        // Counts all canned rows with no selection; the cursor closes on return.
        try (Cursor c = resolver.query(AlertUris.getCannedTableUri(), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void repliesAreListedAddedEditedAndDeleted() {
        Robolectric.setupContentProvider(EmailSpamFilterProvider.class);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Counted before the screen opens, so later checks are relative to whatever the provider
        // seeds.
        int seeded = count(resolver);
        FragmentActivity activity = Robolectric.buildActivity(CannedActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListFragment replies = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frg_container);
        ListView list = replies.getListView();
        SettingsRowsTest.waitFor(() -> SettingsRowsTest.rows(list) == seeded);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Header and footer views are subtracted so only reply rows are compared.
        assertEquals(seeded, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        // Add: the + item opens the editor; its result is inserted.
        LogScreenTest.tap(activity, LogScreenTest.menuOf(activity), R.id.menu_add);
        // The shadow pops the intent when read, so each later step reads only the activity it
        // started itself.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = edit(started, "On my way");
        // The editor's result is handed to the list's result handler by hand; one new row is
        // expected afterwards.
        Shadows.shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        assertEquals(seeded + 1, count(resolver));

        // Edit: a tap on the first reply opens it in the editor; the result replaces its text.
        int first = list.getHeaderViewsCount();
        View row = list.getAdapter().getView(first, null, list);
        list.performItemClick(row, first, list.getAdapter().getItemId(first));
        started = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        // The id extra is what the query below uses to find the edited row.
        assertNotNull(started.getStringExtra("id"));
        Shadows.shadowOf(activity).receiveResult(started, Activity.RESULT_OK, edit(started, "Call you back"));
        ShadowLooper.idleMainLooper();
        try (Cursor c = resolver.query(AlertUris.getCannedTableUri(), new String[]{"message"}, "_id=?", new String[]{started.getStringExtra("id")}, null)) {
            assertTrue(c.moveToFirst());
            // Checked with contains rather than equals, so the stored message may hold more than
            // the typed text.
            assertTrue(c.getString(0).contains("Call you back"));
        }

        // Delete: long-press selects, the action mode's delete removes it.
        row = list.getAdapter().getView(first, null, list);
        // Invokes the long-click listener directly with a new row view and id 0, which starts the
        // action mode.
        list.getOnItemLongClickListener().onItemLongClick(list, row, first, 0);
        ActionMode mode = (ActionMode) field(replies, "actionMode");
        assertTrue(mode.getMenu().performIdentifierAction(R.id.menu_delete, 0));
        ShadowLooper.idleMainLooper();
        // One add and one delete bring the table back to the seeded count.
        assertEquals(seeded, count(resolver));
    }

    /** A private field of a screen (e.g. its open action mode, whose menu a test taps). */
    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses, so
            // the field must be declared on the owner's own class.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become assertion errors, so the test fails and callers need no
            // checked exception.
            throw new AssertionError(e);
        }
    }
}
