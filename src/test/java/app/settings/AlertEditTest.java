/*
 * Tests the alert editor against the real content provider. A new alert is named and given a
 * sender trigger and a subject trigger through chained dialogs, then set to match both, repeat
 * three times and repeat every five minutes. After saving, the alert table and the trigger table
 * are queried directly to check the stored columns and the trigger order. The alert is then
 * reopened by its `_id`, one trigger row is tapped to remove it, and the save is checked in the
 * trigger table. The helpers look dialogs up by tag and drain the main looper after each click, so
 * each next dialog exists before the test asks for it.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import app.alerts.provider.AlertUris;

import com.pelnozo.emailspamfilter.EmailSpamFilterProvider;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.AlertEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** AlertEditActivity (AlertEditFragment): one alert row and its triggers, edited through the dialogs. */
@RunWith(RobolectricTestRunner.class)
public class AlertEditTest {

    /**
     * Runs before the test so both editor activities it builds start with the flag set.
     */
    @Before
    public void behindTheLicenceGate() {
        // The licence gate exempts a debug build; only test code marks the build as one.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /**
     * Drains the main looper after setup so work posted during creation has run before the
     * fragment is returned; the fragment is found by tag and is null if the tag does not match.
     */
    private static ListFragment open(Intent intent) {
        AlertEditActivity activity = Robolectric.buildActivity(AlertEditActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("alertEditFragment");
    }

    /**
     * Returns null when no dialog with that tag is showing, and the next `press` then fails.
     */
    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * `requireView` throws if the dialog has no view yet. The looper is drained afterwards so the
     * follow-up dialog or dismissal posted by the click exists before the next lookup.
     */
    private static void press(DialogFragment dialog, int buttonId) {
        dialog.requireView().findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The name, sender and subject prompts all share the `alert_text_dialog` tag and the `edt`
     * field, so this one helper serves all three.
     */
    private static void type(DialogFragment dialog, String text) {
        ((EditText) dialog.requireView().findViewById(R.id.edt)).setText(text);
        press(dialog, R.id.btn_ok);
    }

    @Test
    public void newAlertIsSavedWithItsTriggersAndShownAgain() {
        // Registers the provider so resolver queries on the alert URIs reach it.
        Robolectric.setupContentProvider(EmailSpamFilterProvider.class);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertEditActivity.class);
        // The profile id goes in as the string "3", yet the stored column is read back as the
        // integer 3.
        intent.putExtra("profile_id", "3");
        intent.putExtra("message_type", 0);
        ListFragment editor = open(intent);
        FragmentActivity activity = editor.requireActivity();

        SettingsRowsTest.tap(editor, R.id.alert_name);
        DialogFragment nameDialog = dialog(activity, "alert_text_dialog");
        // The name is typed as plain text, not in a masked password field.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) nameDialog.requireView().findViewById(R.id.edt)).getInputType());
        type(nameDialog, "Boss");
        // A sender, typed in.
        SettingsRowsTest.tap(editor, R.id.add_trigger);
        // Sender entry takes three dialogs in turn: the trigger kind, then sender source, then
        // manual text entry.
        press(dialog(activity, "alert_trigger_dialog"), R.id.btn_sender);
        press(dialog(activity, "alert_sender_dialog"), R.id.btn_manually);
        type(dialog(activity, "alert_text_dialog"), "boss@example.com");
        // A subject text.
        SettingsRowsTest.tap(editor, R.id.add_trigger);
        press(dialog(activity, "alert_trigger_dialog"), R.id.btn_subject);
        type(dialog(activity, "alert_text_dialog"), "urgent");
        // Both must match (trigger_mode 1).
        SettingsRowsTest.tap(editor, R.id.trigger_mode);
        SettingsRowsTest.tap(editor, R.id.repeat_count);
        // The three-times button is what the `repeatCount` of 3 is checked against below.
        press(dialog(activity, "alert_repeat_count_dialog"), R.id.btn_three);
        SettingsRowsTest.tap(editor, R.id.repeat_interval);
        press(dialog(activity, "alert_repeat_interval_dialog"), R.id.btn_five_minutes);
        LogScreenTest.tap(activity, LogScreenTest.menuOf(activity), R.id.menu_save);
        // Saving also finishes the activity, so the screen closes once the rows are written.
        assertTrue(activity.isFinishing());

        String id;
        // The alert's `_id` is kept as a string because the trigger query below passes it as a
        // selection argument.
        try (Cursor c = resolver.query(AlertUris.getAlertTableUri(), null, "name='Boss'", null, null)) {
            assertTrue(c.moveToFirst());
            id = c.getString(c.getColumnIndexOrThrow("_id"));
            assertEquals(3, c.getInt(c.getColumnIndexOrThrow("profile_id")));
            assertEquals(3, c.getInt(c.getColumnIndexOrThrow("repeatCount")));
            // 300000 ms is 5 × 60 × 1000, the five-minute button's value.
            assertEquals(300000, c.getInt(c.getColumnIndexOrThrow("repeatInterval")));
            // The count of 2 matches the two triggers added through the dialogs.
            assertEquals(2, c.getInt(c.getColumnIndexOrThrow("trigger_count")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("trigger_mode")));
        }
        // Sorted by `fireOrder`, the sender comes first and the subject second, following the
        // order in which they were added.
        try (Cursor c = resolver.query(AlertUris.getTriggerTableUri(), new String[]{"triggerType", "triggerValue", "fireOrder"}, "alert_id=?", new String[]{id}, "fireOrder")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(2, c.getInt(0));
            assertEquals("boss@example.com", c.getString(1));
            c.moveToNext();
            assertEquals(3, c.getInt(0));
            assertEquals("urgent", c.getString(1));
            // The subject trigger, added second, carries `fireOrder` 2.
            assertEquals(2, c.getInt(2));
        }

        // Reopened by id, it shows what was saved; a tap on a trigger removes it.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), AlertEditActivity.class);
        // Only the id is passed here; profile and message type come from the stored row, not from
        // extras.
        edit.putExtra("id", id);
        ListFragment again = open(edit);
        assertEquals("Boss", ((TextView) AdvancedSettingsTest.find(again, R.id.alert_name).findViewById(R.id.txt_preview)).getText().toString());
        // Only "urgent" survives the save, so the trigger row that was tapped was the sender's,
        // the first one.
        SettingsRowsTest.tap(again, R.id.alert_trigger);
        LogScreenTest.tap(again.requireActivity(), LogScreenTest.menuOf(again.requireActivity()), R.id.menu_save);
        try (Cursor c = resolver.query(AlertUris.getTriggerTableUri(), new String[]{"triggerValue"}, "alert_id=?", new String[]{id}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("urgent", c.getString(0));
        }
    }
}
