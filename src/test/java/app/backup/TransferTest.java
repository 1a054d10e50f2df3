/*
 * Tests settings backup and restore through the app's content provider and a backup file on
 * external storage. setUp touches the provider and deletes any earlier file. seed adds one row of
 * each kind. snapshot reads rows back as id-free strings, each nested under its parent's name, so
 * the state before and after an import can be compared even though the import assigns new ids. The
 * tests drive the Transfer screen's rows and also call BackupManager's export and import directly.
 * They check the status code import returns for files it refuses. They also start MailAppService
 * to see that the auto backup keeps to its 48-hour interval.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import app.alerts.provider.AlertUris;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.TransferActivity;
import com.pelvofen.mailapplib.service.mail.MailAppService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Settings transfer: the Transfer screen, BackupManager's export and import, the auto backup. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    private Application app;
    private ContentResolver resolver;
    private SharedPreferences prefs;
    /**
     * The one file that exports write and imports read in these tests; its name comes from
     * AppConstants.BACKUP_FILE_NAME.
     */
    private File backup;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        resolver = app.getContentResolver();
        // The cursor is closed at once. The query only makes sure the provider has been reached
        // before any test inserts rows.
        resolver.query(AlertUris.getAccountTableUri(), null, null, null, null).close();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        backup = new File(Environment.getExternalStorageDirectory(), AppConstants.BACKUP_FILE_NAME);
        // Starting without the file means that its existence or length later proves an export took
        // place, as the auto backup test relies on.
        backup.delete();
    }

    /**
     * Polls for about 5 seconds, idling the main looper between tries, and fails the test if the
     * condition never holds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * pairs alternates column name and value. Each value is stored as its String.valueOf text, so
     * startHour 9 goes in as "9". An odd count of arguments throws on pairs[i + 1]. The returned
     * URI's last segment is the new row's id.
     */
    private Uri insert(Uri table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return resolver.insert(table, values);
    }

    /**
     * The nine tables that are emptied before an import to imitate a fresh install.
     */
    private Uri[] tables() {
        return new Uri[]{AlertUris.getAccountTableUri(), AlertUris.getFolderTableUri(), AlertUris.getProfileTableUri(),
                AlertUris.getAlertTableUri(), AlertUris.getTriggerTableUri(), AlertUris.getScheduleTableUri(),
                AlertUris.getWhitelistTableUri(), AlertUris.getHistoryTableUri(), AlertUris.getNotificationTableUri()};
    }

    /** Every row of the transferred tables without its ids; children are named under their parent. */
    private List<String> snapshot() {
        // Accounts are listed with their folders nested under them, and profiles with their
        // alerts.
        List<String> rows = new ArrayList<>();
        rows("", AlertUris.getAccountTableUri(), null, "description", rows, AlertUris.getFolderTableUri(), "account_id", "name");
        rows("", AlertUris.getProfileTableUri(), null, "name", rows, AlertUris.getAlertTableUri(), "profile_id", "name");
        // Triggers and schedules are keyed by their alert's name, not its id, because ids change
        // on import.
        try (Cursor c = resolver.query(AlertUris.getAlertTableUri(), null, null, null, null)) {
            while (c.moveToNext()) {
                String alert = c.getString(c.getColumnIndexOrThrow("name"));
                String id = c.getString(c.getColumnIndexOrThrow("_id"));
                rows(alert + "/trigger ", AlertUris.getTriggerTableUri(), "alert_id=" + id, "triggerValue", rows, null, null, null);
                rows(alert + "/schedule ", AlertUris.getScheduleTableUri(), "alert_id=" + id, "startHour", rows, null, null, null);
            }
        }
        rows("whitelist ", AlertUris.getWhitelistTableUri(), null, "email_address", rows, null, null, null);
        rows("history ", AlertUris.getHistoryTableUri(), null, "subject", rows, null, null, null);
        rows("notification ", AlertUris.getNotificationTableUri(), null, "body", rows, null, null, null);
        return rows;
    }

    /**
     * Queries the table with the given selection, sorted by the named column, and appends prefix
     * plus that column's value. When children is given, it recurses once with selection
     * "parentColumn=<this row's _id>" and prefix "name/". The recursive call passes null children,
     * so nesting stops at two levels. For example, account Work with folder INBOX yields "Work"
     * and then "Work/INBOX".
     */
    private void rows(String prefix, Uri table, String selection, String column, List<String> out, Uri children, String parentColumn, String childColumn) {
        try (Cursor c = resolver.query(table, null, selection, null, column)) {
            while (c.moveToNext()) {
                String name = prefix + c.getString(c.getColumnIndexOrThrow(column));
                out.add(name);
                if (children != null) {
                    rows(name + "/", children, parentColumn + "=" + c.getString(c.getColumnIndexOrThrow("_id")), childColumn, out, null, null, null);
                }
            }
        }
    }

    /** A new install's rows (its Default profile, the main screen's default alert) and one row of each other kind. */
    private void seed() {
        // The returned URI supplies the account id for the folder row.
        Uri account = insert(AlertUris.getAccountTableUri(), "description", "Work", "host", "127.0.0.1", "userName", "me");
        insert(AlertUris.getFolderTableUri(), "account_id", account.getLastPathSegment(), "name", "INBOX");
        // The alert's URI supplies alert_id for the trigger and schedule rows below.
        Uri alert = AlertUris.AlertRules.createDefaultAlert(app, 1, 0);
        insert(AlertUris.getTriggerTableUri(), "alert_id", alert.getLastPathSegment(), "triggerValue", "boss@example.com");
        insert(AlertUris.getScheduleTableUri(), "alert_id", alert.getLastPathSegment(), "startHour", 9);
        insert(AlertUris.getWhitelistTableUri(), "email_address", "friend@example.com");
        // The non-ASCII subject makes the round-trip comparison cover UTF-8 text.
        insert(AlertUris.getHistoryTableUri(), "subject", "Grüße aus Köln");
        insert(AlertUris.getNotificationTableUri(), "body", "Training mail");
    }

    /**
     * Overwrites the backup file with the content as UTF-8 and returns importBackup's status code.
     * 0 marks success in these tests.
     */
    private int importFile(String content) throws Exception {
        try (FileOutputStream out = new FileOutputStream(backup)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return BackupManager.importBackup(app, Uri.fromFile(backup));
    }

    private int accounts() {
        try (Cursor c = resolver.query(AlertUris.getAccountTableUri(), null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Unlike the vibration tap in the billing test, this passes the adapter's own item id with the
     * click.
     */
    private void clickRow(ListFragment fragment, int rowId) {
        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getView(i, null, list).getId() == rowId) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + rowId);
    }

    /**
     * Returns "" while no dialog exists, so waitFor keeps polling instead of failing on a null
     * dialog.
     */
    private String latestDialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    @Test
    public void transferScreenExportsImportsAndKeepsItsSwitches() throws Exception {
        seed();
        TransferActivity activity = Robolectric.buildActivity(TransferActivity.class).setup().get();
        ListFragment fragment = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("transferFragment");

        clickRow(fragment, R.id.transfer_auto_backup);
        assertTrue(BackupManager.isAutoBackupEnabled(app));
        clickRow(fragment, R.id.transfer_disable_encryption);
        // The disable-encryption switch is checked through the raw preference key, not through
        // BackupManager.
        assertTrue(prefs.getBoolean("transfer_disable_encryption", false));

        clickRow(fragment, R.id.transfer_export_now);
        // The expected message embeds the file's absolute path, so it must match exactly.
        String exported = app.getString(R.string.transfer_export_done, backup.getAbsolutePath());
        waitFor(() -> latestDialogText().equals(exported));
        assertTrue(new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8).contains("db_version"));

        clickRow(fragment, R.id.transfer_import_file);
        Intent picker = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The picker's answer is delivered as if the user had chosen the backup file.
        org.robolectric.Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        String imported = app.getString(R.string.transfer_import_done);
        waitFor(() -> latestDialogText().equals(imported));
        // Two accounts: the seeded Work account and the one read back from the file.
        assertEquals(2, accounts());
    }

    @Test
    public void exportThenImportOnAFreshInstallGivesTheSameRowsEncryptedOrPlain() throws Exception {
        seed();
        for (boolean plain : new boolean[]{false, true}) {
            // commit writes the setting synchronously, so the export right after it reads the new
            // value.
            prefs.edit().putBoolean("transfer_disable_encryption", plain).commit();
            List<String> before = snapshot();
            assertTrue(before.contains("Default/Default"));
            BackupManager.exportBackup(app, 2 | 4 | 8 | 16);
            String file = new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8);
            // The whitelist address is readable in the file only in the plain pass.
            assertEquals(plain, file.contains("friend@example.com"));

            for (Uri table : tables()) {
                resolver.delete(table, null, null);
            }
            // Import must report 0 into the emptied tables and rebuild exactly the rows captured
            // before the export.
            assertEquals(0, BackupManager.importBackup(app, Uri.fromFile(backup)));
            assertEquals(before, snapshot());
        }
    }

    @Test
    public void importRefusesAFileItCannotUseAndSaysWhy() throws Exception {
        seed();
        String accounts = ",\"accounts\":[{\"description\":\"Other\",\"folders\":[]}]}";
        assertEquals(4, importFile("{\"header\":{\"db_version\":59}" + accounts));
        assertEquals(2, importFile("{\"header\":{\"db_version\":57}" + accounts));
        assertEquals(3, importFile("not a backup"));
        assertEquals(1, importFile("{\"header\":{\"db_version\":58},\"accounts\":\"Other\"}"));
        // Only the seeded account remains, so none of the four refused files added a row.
        assertEquals(1, accounts());
    }

    @Test
    public void serviceBacksUpAutomaticallyOnceEvery48Hours() throws Exception {
        seed();
        // The app's first-run setup (run once a process) fills the service's usage tank.
        ((MailApp) app).new PrefsInitializer(app).run();
        // The last backup 47 hours ago is not yet due, so after a 300 ms pause the file must still
        // be absent.
        prefs.edit().putBoolean("transfer_auto_backup", true)
                .putLong("transfer_last_auto_backup_time", System.currentTimeMillis() - 47 * 3600_000L).commit();
        Robolectric.buildService(MailAppService.class).create().startCommand(0, 1);
        Thread.sleep(300);
        assertFalse(backup.exists());

        // At 49 hours the backup is due. The file must appear, and the stored time must move off
        // dueSince.
        long dueSince = System.currentTimeMillis() - 49 * 3600_000L;
        prefs.edit().putLong("transfer_last_auto_backup_time", dueSince).commit();
        // A fresh service is created with start id 2, so this run's onCreate also sees the updated
        // time.
        Robolectric.buildService(MailAppService.class).create().startCommand(0, 2);
        waitFor(() -> backup.length() > 0);
        assertNotEquals(dueSince, prefs.getLong("transfer_last_auto_backup_time", dueSince));
    }
}
