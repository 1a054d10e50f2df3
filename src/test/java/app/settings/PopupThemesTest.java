/*
 * Exercises the popup theme list and the theme editor against an EmailSpamFilterProvider
 * registered before each test. The first test picks a theme with its radio button and follows the
 * started intent into an editor built by hand. It then changes three rows through their dialogs,
 * previews and saves from the menu, reads the saved row back through the provider and reopens the
 * editor. The second test inserts an account, deletes one theme through the list's action mode and
 * checks that only that popup row went away. setUp fills the shared resolver, which count and the
 * direct queries both use.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.ActionMode;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import app.alerts.provider.AlertUris;
import app.backup.ActivityExtras;
import app.prefs.PrefsProvider;

import com.pelnozo.emailspamfilter.EmailSpamFilterProvider;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.PopupEditorActivity;
import com.pelvofen.mailapplib.activity.PopupListActivity;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Popup themes: PopupListActivity (choose the active theme, delete) and PopupEditorActivity (edit, save). */
@RunWith(RobolectricTestRunner.class)
public class PopupThemesTest {

    /**
     * Resolver of the test application; it reaches the provider that setUp registers.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // The licence gate exempts a debug build; only test code marks the build as one.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Registered before any activity is built, so the list's loaders and the count helper read
        // the same provider.
        Robolectric.setupContentProvider(EmailSpamFilterProvider.class);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static ListFragment listOf(FragmentActivity activity) {
        // Idles first so the activity's fragment transaction has committed before the container is
        // looked up.
        ShadowLooper.idleMainLooper();
        return (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frg_container);
    }

    /**
     * Counts every row at the URI with no selection; try-with-resources closes the cursor on
     * return.
     */
    private int count(android.net.Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void themeIsChosenEditedAndSaved() {
        FragmentActivity activity = Robolectric.buildActivity(PopupListActivity.class).setup().get();
        ListView list = listOf(activity).getListView();
        // Waits until the loader has delivered more than one theme, because the test uses the
        // second data row.
        SettingsRowsTest.waitFor(() -> SettingsRowsTest.rows(list) > 1);
        // Data rows start after the header views, so positions are offset by the header count;
        // with one header, the second theme is at position 2.
        int first = list.getHeaderViewsCount();
        // The radio of the second theme makes it the active one.
        View row = list.getAdapter().getView(first + 1, null, list);
        row.findViewById(R.id.rbn).performClick();
        // Clicking the radio button is expected to store the theme's row id, which equals the
        // adapter's item id at that position.
        int active = PrefsProvider.getPreferences(activity).getInt("active_popup_id", 0);
        assertEquals(list.getAdapter().getItemId(first + 1), active);

        // A tap opens the theme in the editor.
        list.performItemClick(row, first + 1, list.getAdapter().getItemId(first + 1));
        // The editor does not start by itself; the intent is taken from the shadow and used below
        // to build the editor by hand.
        Intent editorIntent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PopupEditorActivity.class.getName(), editorIntent.getComponent().getClassName());
        // The row id travels as a string extra, so it is compared with the stored int turned into
        // text.
        assertEquals(String.valueOf(active), editorIntent.getStringExtra(ActivityExtras.ROW_ID));

        FragmentActivity editor = Robolectric.buildActivity(PopupEditorActivity.class, editorIntent).setup().get();
        ListFragment rows = listOf(editor);
        // The editor fills its rows asynchronously; tapping before the adapter exists would find
        // no row.
        SettingsRowsTest.waitFor(() -> rows.getListAdapter() != null);
        SettingsRowsTest.tap(rows, R.id.title_text_size);
        DialogFragment sizes = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_title_SIZE");
        sizes.requireView().findViewById(R.id.btn_largest).performClick();
        SettingsRowsTest.tap(rows, R.id.button_style);
        DialogFragment styles = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_button_style");
        styles.requireView().findViewById(R.id.btn_icons).performClick();
        SettingsRowsTest.tap(rows, R.id.divider_color);
        // The colour row shows a plain dialog, not a tagged fragment, so it is taken as the latest
        // dialog. Confirming keeps the picker's current colour, which the check below compares
        // with.
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Preview is expected to put up a dialog before the save is pressed.
        LogScreenTest.tap(editor, LogScreenTest.menuOf(editor), R.id.menu_preview);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        LogScreenTest.tap(editor, LogScreenTest.menuOf(editor), R.id.menu_save);

        // Reads the same row back by _id: the largest title size is expected as 33 in
        // sender_text_size and the icon style as 1 in button_style.
        try (Cursor c = resolver.query(AlertUris.getPopupTableUri(), null, "_id=?", new String[]{String.valueOf(active)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(33, c.getInt(c.getColumnIndexOrThrow("sender_text_size")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("button_style")));
            assertEquals(picker.getColor(), c.getInt(c.getColumnIndexOrThrow("separator_color")));
        }
        // Reopened, the editor shows the saved values.
        ListFragment again = listOf(Robolectric.buildActivity(PopupEditorActivity.class, editorIntent).setup().get());
        SettingsRowsTest.waitFor(() -> again.getListAdapter() != null);
        assertEquals(editor.getString(R.string.font_largest),
                ((TextView) AdvancedSettingsTest.find(again, R.id.title_text_size).findViewById(R.id.txt_preview)).getText().toString());
    }

    @Test
    public void deleteRemovesThePickedThemesOnly() {
        // An account row is inserted before the themes are counted, so the final count can tell
        // the popup table from the account table.
        ContentValues account = new ContentValues();
        account.put("description", "Work");
        resolver.insert(AlertUris.getAccountTableUri(), account);
        int themes = count(AlertUris.getPopupTableUri());

        FragmentActivity activity = Robolectric.buildActivity(PopupListActivity.class).setup().get();
        ListFragment fragment = listOf(activity);
        ListView list = fragment.getListView();
        SettingsRowsTest.waitFor(() -> SettingsRowsTest.rows(list) > 1);
        int first = list.getHeaderViewsCount();
        // Remembered before the delete, because the row leaves the adapter afterwards.
        long picked = list.getAdapter().getItemId(first);
        // Calls the long-click listener directly, which starts the fragment's action mode and
        // checks the row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(first, null, list), first, 0);
        assertTrue(((Checkable) list.getAdapter().getView(first, null, list)).isChecked());
        // The action mode is private to the fragment, so it is read through the reflection helper
        // in PresetRepliesTest.
        ActionMode mode = (ActionMode) PresetRepliesTest.field(fragment, "actionMode");
        assertTrue(mode.getMenu().performIdentifierAction(R.id.menu_delete, 0));
        // Lets the delete and the list reload finish before the counts are taken.
        ShadowLooper.idleMainLooper();

        assertEquals(themes - 1, count(AlertUris.getPopupTableUri()));
        try (Cursor c = resolver.query(AlertUris.getPopupTableUri(), null, "_id=?", new String[]{String.valueOf(picked)}, null)) {
            assertEquals(0, c.getCount());
        }
        // The account whose _id is the same number is untouched.
        assertEquals(1, count(AlertUris.getAccountTableUri()));
    }
}
