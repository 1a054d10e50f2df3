/*
 * Tests the history screen over notification rows written straight into the provider before
 * MainActivity is built. Before each test, openHistory opens history through the drawer and waits
 * until the three rows with markDeleted 0 are listed. The helpers read rows through the adapter,
 * shifting by the header count, and read spam_status back from the provider, so each test compares
 * what the screen shows with what is stored. The tests cover order and row details, training
 * through the icon and change buttons, deleting and clearing, the help dialog, and opening an
 * email or an SMS app.
 */
package app.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.alert.AlertManager;
import app.alerts.provider.AlertUris;
import app.dialogs.TrainingHelpDialog;
import app.prefs.PrefsProvider;
import app.settings.EmailComposeTest;
import crypto.Crypto;

import com.google.android.material.navigation.NavigationView;
import com.pelnozo.emailspamfilter.R;
import com.pelnozo.emailspamfilter.activity.MainActivity;
import com.pelvofen.mailapplib.activity.ClientActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;


/** The history screen, opened from MainActivity's drawer, on notification rows inserted here. */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    /**
     * These fields are set by openHistory before each test and shared by all helpers.
     */
    private Application app;
    private ContentResolver resolver;
    private MainActivity activity;
    private ListView list;

    @Before
    public void openHistory() {
        app = SpamScreens.app();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setup_accounts_shown", true).commit();
        resolver = app.getContentResolver();
        // Dates rise from 1000 to 4000, so newest first is Carol, Bob, Alice, Spammer; Carol has
        // markDeleted 1 and stays out of the default list, leaving three rows. The statuses 1, 2,
        // 4 and 8 are distinct, so every row's status can be told apart in the training tests.
        insert(1, "Spammer", "Win money", 1000, 0, 0.95, 1);
        insert(2, "Alice", "Lunch", 2000, 0, 0.10, 0);
        insert(4, "Bob", "Offer", 3000, 0, 0, 2);
        insert(8, "Carol", "Minutes", 4000, 1, 0, 0);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_history));
        ShadowLooper.idleMainLooper();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frg_container);
        assertTrue(shown instanceof HistoryFragment);
        list = ((HistoryFragment) shown).getListView();
        SpamScreens.settle(() -> rows() == 3);
    }

    /**
     * The subject is stored encrypted in data4 under AlertManager.TEXT_KEY; the list shows it in
     * plain text, as the details test checks.
     */
    private void insert(int status, String sender, String subject, long date, int hidden, double confidence, int reason) {
        ContentValues values = new ContentValues();
        values.put("type", 0);
        values.put("senderName", sender);
        values.put("data4", Crypto.encrypt(app, AlertManager.TEXT_KEY, subject));
        values.put("date", date);
        values.put("markDeleted", hidden);
        values.put("spam_status", status);
        values.put("spam_confidence", confidence);
        values.put("spam_reason", reason);
        resolver.insert(AlertUris.getNotificationTableUri(), values);
    }

    /** The message rows the list shows (without its header and footers). */
    private int rows() {
        // The adapter count includes header and footer views, so only the difference counts
        // message rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private View row(int index) {
        ListAdapter adapter = list.getAdapter();
        // Adapter positions include the headers, so the message index is shifted by the header
        // count; a null convertView makes getView build a fresh row.
        return adapter.getView(list.getHeaderViewsCount() + index, null, list);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int status(String sender) {
        try (Cursor c = resolver.query(AlertUris.getNotificationTableUri(), new String[]{"spam_status"},
                "senderName=?", new String[]{sender}, null)) {
            // Returns -1 when no row has this sender, which the tests use to prove a row was
            // removed from the provider.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /**
     * Searches the shown rows by sender text and fails the test if none matches.
     */
    private int senderRow(String sender) {
        for (int i = 0; i < rows(); i++) {
            if (text(row(i), R.id.txt_sender).equals(sender)) {
                return i;
            }
        }
        throw new AssertionError("no row of " + sender);
    }

    /** The spam_status of a sender's row as the list's cursor holds it. */
    private int shownStatus(String sender) {
        // Reads the list's loaded cursor, not the provider, so the value lags a write until the
        // list reloads.
        Cursor c = (Cursor) list.getAdapter().getItem(list.getHeaderViewsCount() + senderRow(sender));
        return c.getInt(c.getColumnIndexOrThrow("spam_status"));
    }

    private Menu options() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void showHidden(int expectedRows) {
        // The toolbar item toggles hidden rows; the wait covers the reload that follows.
        options().performIdentifierAction(R.id.menu_show_hidden, 0);
        SpamScreens.settle(() -> rows() == expectedRows);
        assertEquals(expectedRows, rows());
    }

    @Test
    public void listsTheVisibleRowsNewestFirstWithTheirDetails() {
        // Bob, at 3000, is newest among the visible rows since Carol at 4000 is hidden; Spammer,
        // at 1000, is last at index 2. Its confidence of 0.95 shows as "95%", and Bob's reason 2
        // shows the blacklist text.
        assertEquals(3, rows());
        View newest = row(0);
        assertEquals("Bob", text(newest, R.id.txt_sender));
        assertEquals("Offer", text(newest, R.id.txt_subject));
        assertEquals(app.getString(R.string.spam_reason_blacklist), text(newest, R.id.txt_reason));
        View oldest = row(2);
        assertEquals("Spammer", text(oldest, R.id.txt_sender));
        assertEquals("Win money", text(oldest, R.id.txt_subject));
        assertEquals("95%", text(oldest, R.id.txt_spam_confidence));
        assertTrue(text(oldest, R.id.txt_date).length() > 0);

        // Showing hidden rows adds Carol, whose date of 4000 puts her at the top.
        showHidden(4);
        assertEquals("Carol", text(row(0), R.id.txt_sender));
    }

    @Test
    public void theIconTrainsAndChangeFlipsTheVerdict() {
        showHidden(4);
        String[] senders = {"Spammer", "Alice", "Bob", "Carol"};
        // Pairs each sender's starting status with the expected result of an icon click: 1 becomes
        // 4, 2 becomes 8, 4 becomes 1, and 8 becomes 2.
        int[] trained = {4, 8, 1, 2};
        for (int i = 0; i < senders.length; i++) {
            row(senderRow(senders[i])).findViewById(R.id.img_icon).performClick();
            assertEquals(senders[i], trained[i], status(senders[i]));
        }
        // The change button works from the status the list holds, so this waits until the reloaded
        // cursor shows Carol's new status 2.
        SpamScreens.settle(() -> shownStatus("Carol") == 2);
        // Now 4, 8, 1, 2: change trains an untrained verdict the other way and flips a trained one.
        int[] changed = {8, 4, 8, 4};
        for (int i = 0; i < senders.length; i++) {
            row(senderRow(senders[i])).findViewById(R.id.img_change).performClick();
            assertEquals(senders[i], changed[i], status(senders[i]));
        }
    }

    @Test
    public void deletingSelectedRowsKeepsTheTrainedOnesHidden() {
        // Long-presses every visible row so that the action mode holds all three as selected.
        for (int i = 0; i < 3; i++) {
            View row = row(i);
            list.getOnItemLongClickListener().onItemLongClick(list, row, list.getHeaderViewsCount() + i, 0);
        }
        ShadowLooper.idleMainLooper();
        View delete = activity.getWindow().getDecorView().findViewById(R.id.menu_delete);
        assertNotNull(delete);
        delete.performClick();
        SpamScreens.settle(() -> rows() == 0);
        // Spammer and Alice are gone; Bob (trained) is only hidden, and shows again with Carol.
        assertEquals(0, rows());
        // Status 1 and 2 rows are removed from the provider (-1), while Bob's status-4 row stays
        // stored.
        assertEquals(-1, status("Spammer"));
        assertEquals(-1, status("Alice"));
        assertEquals(4, status("Bob"));
        // The hidden view then lists two rows: Bob and the originally hidden Carol.
        showHidden(2);
    }

    @Test
    public void theMenuClearsAllAndShowsTheTrainingHelp() {
        // Clear asks for confirmation, and the positive button confirms it.
        options().performIdentifierAction(R.id.menu_clear, 0);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SpamScreens.settle(() -> rows() == 0);
        assertEquals(0, rows());
        // Clearing leaves the same result as deleting: Alice's row is removed and Bob's status 4
        // is kept.
        assertEquals(-1, status("Alice"));
        assertEquals(4, status("Bob"));

        // The help item shows TrainingHelpDialog under the tag "training-dialog".
        options().performIdentifierAction(R.id.menu_help_history, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("training-dialog") instanceof TrainingHelpDialog);
    }

    @Test
    public void tappingARowOpensTheEmailViewer() {
        View row = row(0);
        // Clicks row 0 (Bob) at its header-shifted position.
        list.performItemClick(row, list.getHeaderViewsCount(), 0);
        SpamScreens.settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.pelvofen.mailapplib.activity.EmailViewerActivity", viewer.getComponent().getClassName());
        // The row's tag holds the notification id that the viewer receives as
        // "notification_info_id".
        assertEquals(row.getTag(), viewer.getIntExtra("notification_info_id", -1));
    }

    @Test
    public void tappingAnSmsRowAsksForTheSmsAppOnceThenOpensTheConversationInIt() throws Exception {
        // Installs an app that handles smsto through EmailComposeTest's helper.
        ComponentName smsApp = EmailComposeTest.installApp("org.sms.app", "smsto");
        ContentValues values = new ContentValues();
        // A type 1 row with a replyTo number becomes the fourth visible row.
        values.put("type", 1);
        values.put("senderName", "Dave");
        values.put("replyTo", "+15550100");
        values.put("data4", Crypto.encrypt(app, AlertManager.TEXT_KEY, "Running late"));
        resolver.insert(AlertUris.getNotificationTableUri(), values);
        SpamScreens.settle(() -> rows() == 4);

        // With no SMS package saved yet, the first tap starts the ClientActivity chooser. Choosing
        // entry 0 returns the installed app and stores its package under "sms_package_name".
        Intent chooser = tap("Dave");
        assertEquals(ClientActivity.class.getName(), chooser.getComponent().getClassName());
        ClientActivity client = EmailComposeTest.openChooser(chooser);
        assertEquals(smsApp, EmailComposeTest.choose(client, 0).getComponent());
        assertEquals("org.sms.app", PrefsProvider.getPreferences(app).getString("sms_package_name", null));

        // With the package saved, the second tap goes straight to ACTION_VIEW on smsto plus the
        // number, restricted to that package.
        Intent conversation = tap("Dave");
        assertEquals(Intent.ACTION_VIEW, conversation.getAction());
        assertEquals("smsto:+15550100", conversation.getDataString());
        assertEquals("org.sms.app", conversation.getPackage());
    }

    /** Taps the row of a sender; returns what the history started. */
    private Intent tap(String sender) {
        // The header shift matches the one row() applies, so the click position and the row view
        // agree.
        int index = senderRow(sender);
        list.performItemClick(row(index), list.getHeaderViewsCount() + index, 0);
        SpamScreens.settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
