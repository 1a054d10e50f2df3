/*
 * Drives the three account screens through Robolectric and checks what they do to the app's
 * content provider, to started intents, to dialogs and to a GreenMail server. Each test seeds
 * account rows through the content resolver, opens an activity, and acts through helpers that find
 * list rows by view id or label, tap them and then drain the main looper so queued work runs
 * before any assertion. Results that arrive later are awaited with waitFor, which keeps draining
 * the looper until a dialog with the expected title shows, or fails after twenty seconds. A
 * GreenMail server is started only by the tests that need one and is stopped in tearDown.
 */
package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import app.alerts.provider.AlertUris;
import app.backup.AppConstants;
import app.backup.MailApp;
import app.settings.AccountSettingsFragment;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.fragment.AccountFragment;
import com.pelvofen.mailapplib.fragment.AccountTypeFragment;
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter;

import crypto.Crypto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The mail account screens as a user meets them: the account list (AccountActivity), the type
 * choice (AccountTypeActivity) and the editor (AccountEditActivity), checked against a GreenMail
 * IMAP server on 127.0.0.1 (MailHelper uses the protocol's default port, 143).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /** The key both the editor and the reply sender use for the account's credentials. */
    private static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER";

    /**
     * The Robolectric application; one test casts it to MailApp, so the test application has to be
     * that class.
     */
    private Application app;
    private ContentResolver resolver;
    /**
     * Null unless a test calls startGreenMail, which also resets it to null after a failed start,
     * so tearDown only stops a server that is running.
     */
    private GreenMail greenMail;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The licence gate exempts a debug build; only this test code marks the build as one.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        resolver = app.getContentResolver();
        // Queries the account table once and closes the cursor straight away; only the call
        // matters, and its rows are never read.
        resolver.query(AlertUris.getAccountTableUri(), null, null, null, null).close();
    }

    @After
    public void tearDown() {
        if (greenMail != null) {
            greenMail.stop();
        }
    }

    // ---------------------------------------------------------------------------------------
    // The account list
    // ---------------------------------------------------------------------------------------

    @Test
    public void listShowsVisibleAccountsOpensOneAndDeletesItWithItsRows() throws Exception {
        // Only this row has hidden set to 0; the hidden row inserted next must not show, so the
        // list should count exactly 1 of the 2 accounts.
        int shown = insertAccount("Work", "127.0.0.1", "me", "secret", 0);
        insertAccount("Being set up", "127.0.0.1", "me", "secret", 1);
        // A folder row and an EWS row tied to the shown account let the delete below prove that
        // rows in other tables go with it; the EWS table uses the account id as its own _id.
        ContentValues folder = new ContentValues();
        folder.put("account_id", shown);
        folder.put("name", "INBOX");
        resolver.insert(AlertUris.getFolderTableUri(), folder);
        ContentValues ews = new ContentValues();
        ews.put("_id", shown);
        ews.put("subscription", "s");
        resolver.insert(AlertUris.getEwsTableUri(), ews);

        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // Lets the list's loading, posted to the main looper, finish before the adapter is read.
        idle();
        AccountFragment fragment = (AccountFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frg_account);
        ListView list = fragment.getListView();
        // Header views come before the data rows in the adapter, so the first account sits at the
        // header count; the adapter count minus headers and footers leaves only data rows.
        int first = list.getHeaderViewsCount();
        assertEquals(1, list.getAdapter().getCount() - first - list.getFooterViewsCount());
        View row = list.getAdapter().getView(first, null, list);
        assertEquals("Work", ((TextView) row.findViewById(R.id.txt)).getText().toString());

        // Both the position and the id passed are the same index; the editor intent must carry the
        // clicked account's id.
        list.performItemClick(row, first, first);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(shown, edit.getIntExtra("account_id", -1));

        // long-press selects the row; the action bar's delete removes it
        list.getOnItemLongClickListener().onItemLongClick(list, row, first, first);
        // The delete item belongs to the action mode's menu, which is read by reflection;
        // performIdentifierAction returns true only when the item was handled.
        assertTrue(actionMode(fragment).getMenu().performIdentifierAction(R.id.menu_delete, 0));
        idle();
        // After the delete, no row with that id is left in the account, folder or EWS tables,
        // while the hidden account survives, so exactly one account row remains.
        assertEquals(0, count(AlertUris.getAccountTableUri(), "_id=" + shown));
        assertEquals(0, count(AlertUris.getFolderTableUri(), "account_id=" + shown));
        assertEquals(0, count(AlertUris.getEwsTableUri(), "_id=" + shown));
        assertEquals(1, count(AlertUris.getAccountTableUri(), null));
        // The last broadcast sent must be the reload-accounts action, addressed to the service
        // starter component.
        Intent reload = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(AppConstants.ACTION_RELOAD_ACCOUNTS, reload.getAction());
        assertEquals(MailAppServiceStarter.class.getName(), reload.getComponent().getClassName());
    }

    @Test
    public void firstAccountIsFreeAndASecondOneNeedsThePurchase() {
        // the first run records the installed version, so this install is not one from before the paid features
        ((MailApp) app).new PrefsInitializer(app).run();
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        idle();
        // With no accounts yet, the add item goes straight to the type choice.
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        assertEquals(AccountTypeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        insertAccount("Work", "127.0.0.1", "me", "secret", 0);
        // Empties the queue of started activities so the null check below sees only what the
        // second tap starts.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        idle();
        // unpaid: the purchase offer instead of the type list
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The purchase offer appears as an alert dialog; getLatestAlertDialog would be null if
        // nothing had been shown.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    // ---------------------------------------------------------------------------------------
    // The account type choice
    // ---------------------------------------------------------------------------------------

    @Test
    public void eachTypeLeadsToTheEditorWithItsExtrasAndPop3IsRefused() {
        // clickRowLabelled idles after each tap, so dialogs and started intents are ready to
        // inspect straight after it.
        AccountTypeActivity activity = Robolectric.buildActivity(AccountTypeActivity.class).setup().get();
        idle();
        ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frg_account_type)).getListView();

        clickRowLabelled(list, "Yahoo");
        // assertEditorStarted takes the intent off the queue, so each later check sees only the
        // next start.
        assertEditorStarted(activity, 4, 1);

        clickRowLabelled(list, "Other (IMAP / POP3)");
        // The generic row opens a dialog fragment offering IMAP or POP3; choosing IMAP leads to
        // type 7.
        clickDialogButton(activity, "other_dialog_tag", R.id.btn_imap);
        assertEditorStarted(activity, 7, 1);

        clickRowLabelled(list, "Other (IMAP / POP3)");
        clickDialogButton(activity, "other_dialog_tag", R.id.btn_pop3);
        // the spam filter needs IMAP: a notice first, the editor only after OK
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.title_pop_spam_not_supported), shadowOf(notice).getTitle().toString());
        // Nothing is started while the notice is open, and the test leaves it unanswered.
        assertNull(shadowOf(activity).getNextStartedActivity());

        clickRowLabelled(list, "Exchange");
        clickDialogButton(activity, "exchange_dialog_tag", R.id.btn_imap);
        // In this row's dialog, IMAP leads to type 0 with server type 1.
        assertEditorStarted(activity, 0, 1);
    }

    // ---------------------------------------------------------------------------------------
    // The editor, the connection check, the folder list and the saved credentials
    // ---------------------------------------------------------------------------------------

    @Test
    public void newAccountIsFilledFromThePresetsAndLeavesNoRowUnsaved() {
        // Opening the editor for a new account already inserts a row, filled in from type 4's
        // presets.
        ActivityController<AccountEditActivity> editor = openEditor(newAccount(4, 1));
        ContentValues row = onlyAccount();
        assertEquals("My Yahoo", row.getAsString("description"));
        assertEquals("imap.mail.yahoo.com", row.getAsString("host"));
        assertEquals("smtp.mail.yahoo.com", row.getAsString("smtp_host"));
        assertEquals("587", row.getAsString("smtp_port"));
        assertEquals(1, (int) row.getAsInteger("use_tls"));
        // 900000 ms is a check every 15 minutes.
        assertEquals(900000, (int) row.getAsInteger("checkInterval"));
        assertEquals("INBOX", row.getAsString("primaryFolderName"));
        // hidden until saved, with its inbox row ready for the folder choice
        assertEquals(1, (int) row.getAsInteger("hidden"));
        // One folder named INBOX, matching the primaryFolderName above.
        assertEquals(1, count(AlertUris.getFolderTableUri(), "name='INBOX'"));

        // Closing the editor without saving removes the hidden row, leaving the table empty.
        editor.pause().stop().destroy();
        assertEquals(0, count(AlertUris.getAccountTableUri(), null));
    }

    @Test
    public void imapAccountIsCheckedItsFoldersListedItsSendingCheckedAndSaved() throws Exception {
        // Starts IMAP on port 143 and SMTP on port 3025, both on the loopback address.
        startGreenMail();
        greenMail.setUser("me@example.org", "me", "secret");
        // Adds a second mailbox beside INBOX, so the server holds two folders; both the folder
        // table and the picker below expect 2.
        greenMail.getManagers().getImapHostManager().createMailbox(greenMail.getManagers().getUserManager().getUser("me"), "Spam");

        AccountEditActivity activity = openEditor(newAccount(7, 1)).get();
        ListView rows = rows(activity);
        // Tapping a text row shows an edit dialog under a tag made from the field's name; typeInto
        // fills it in and presses OK.
        clickRow(rows, R.id.host);
        typeInto(activity, "host_dialog_tag", "127.0.0.1");
        clickRow(rows, R.id.user_name);
        typeInto(activity, "user_name_dialog_tag", "me");
        clickRow(rows, R.id.password);
        typeInto(activity, "password_dialog_tag", "secret");
        clickRow(rows, R.id.email_address);
        typeInto(activity, "email_address_dialog_tag", "me@example.org");
        clickRow(rows, R.id.smtp_host);
        typeInto(activity, "smtp_host_dialog_tag", "127.0.0.1");
        clickRow(rows, R.id.smtp_port);
        // 3025 is the SMTP port that startGreenMail opens.
        typeInto(activity, "smtp_port_dialog_tag", "3025");
        // GreenMail talks plain IMAP and SMTP
        clickRow(rows, R.id.use_tls);

        // sending: a test mail to the account's own address
        clickRow(rows, R.id.check_smtp_connection);
        // Waits for the success dialog and closes it; by then the server must have received
        // exactly one message.
        waitForDialog(R.string.check_smtp_connection_success_title).dismiss();
        assertEquals(1, greenMail.getReceivedMessages().length);

        clickRow(rows, R.id.check_connection);
        // A successful check also stores the server's folders: INBOX and Spam give 2 rows for this
        // account.
        AlertDialog result = waitForDialog(R.string.check_connection_success_title);
        assertEquals(app.getString(R.string.check_connection_success_message), shadowOf(result).getMessage().toString());
        int id = onlyAccount().getAsInteger("_id");
        assertEquals(2, count(AlertUris.getFolderTableUri(), "account_id=" + id));

        // the spam folder picker lists the server's folders
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // OK on the result leads to the spam folder picker under the tag spam_folder, which lists
        // the same two folders.
        FolderPickerList picker = new FolderPickerList(activity, "spam_folder");
        assertEquals(2, picker.list.getAdapter().getCount());
        picker.click("Spam");
        idle();

        // clickMenuItem returns true when the save item was handled; the activity may finish
        // later, so waitFor polls isFinishing.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_save));
        waitFor(activity::isFinishing);
        ContentValues saved = onlyAccount();
        // Saving clears hidden, so the account now appears in the list.
        assertEquals(0, (int) saved.getAsInteger("hidden"));
        assertEquals("127.0.0.1", saved.getAsString("host"));
        // The tap on use_tls above unchecked it, so it is saved as 0.
        assertEquals(0, (int) saved.getAsInteger("use_tls"));
        assertEquals("Spam", saved.getAsString("spamFolderName"));
        // the credentials are stored encrypted and read back with the same key
        assertNotEquals("secret", saved.getAsString("password"));
        // Decrypting with KEY gives back the typed values, so the editor encrypts with the same
        // key that insertAccount uses.
        assertEquals("secret", Crypto.decrypt(app, KEY, saved.getAsString("password")));
        assertEquals("me", Crypto.decrypt(app, KEY, saved.getAsString("userName")));
        assertEquals("me@example.org", Crypto.decrypt(app, KEY, saved.getAsString("emailAddress")));
    }

    @Test
    public void wrongPasswordGivesTheFailureMessageAndNoFolders() throws Exception {
        startGreenMail();
        greenMail.setUser("me@example.org", "me", "secret");
        // The stored password differs from the one the server user has, so the login fails.
        int id = insertAccount("Work", "127.0.0.1", "me", "wrong", 0);

        AccountEditActivity activity = openEditor(existingAccount(id)).get();
        clickRow(rows(activity), R.id.check_connection);
        AlertDialog result = waitForDialog(R.string.check_connection_fail_title);
        // The failure text is not matched exactly; it only has to be non-empty.
        assertFalse(shadowOf(result).getMessage().toString().isEmpty());
        // A failed check stores no folders.
        assertEquals(0, count(AlertUris.getFolderTableUri(), "account_id=" + id));
    }

    @Test
    public void gmailPasswordTurnsOffOnlyForAGoogleAccountOnTheDevice() {
        AccountEditActivity activity = openEditor(newAccount(1, 1)).get();
        ListView rows = rows(activity);
        View row = null;
        // Walks the adapter until it finds the row whose id is has_password; the loop has no
        // bound, so a missing row runs past the adapter's end.
        for (int i = 0; row == null || row.getId() != R.id.has_password; i++) {
            row = rows.getAdapter().getView(i, null, rows);
        }
        CompoundButton box = row.findViewById(R.id.chk);
        // a new Gmail account logs in with a password; the tap asks to turn it off
        assertTrue(box.isChecked());
        clickRow(rows, R.id.has_password);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // With no user name set, the tap shows this warning instead of changing the box.
        assertEquals(app.getString(R.string.has_password_off_no_username), shadowOf(warning).getMessage().toString());
        warning.dismiss();

        // a user name no Google account on the device matches
        clickRow(rows, R.id.user_name);
        typeInto(activity, "user_name_dialog_tag", "me@gmail.com");
        clickRow(rows, R.id.has_password);
        // The dialog offers to add the Google account, and the box stays checked.
        waitForDialog(R.string.add_gmail_account);
        assertTrue(box.isChecked());

        // with that Google account on the device the tap turns the password off
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@gmail.com", "com.google"));
        clickRow(rows, R.id.has_password);
        assertFalse(box.isChecked());
    }

    @Test
    public void savingWithoutEditsWritesBackEveryColumnAsLoaded() {
        // Seeds a row, then sets every column the editor handles to a non-default value, so a save
        // that drops or resets any of them shows up as a mismatch.
        int id = insertAccount("Work", "mail.example.org", "jane", "pa55", 0);
        ContentValues all = new ContentValues();
        all.put("type", 7);
        all.put("serverType", 1);
        all.put("domain", "CORP");
        all.put("checkInterval", 600000);
        all.put("serviceUrl", "https://mail.example.org/EWS/Exchange.asmx");
        all.put("clientPackageName", "com.example.mail");
        all.put("secondaryClientPackageName", "com.example.other");
        all.put("smtp_host", "smtp.example.org");
        all.put("smtp_port", 465);
        all.put("primaryFolderId", 7);
        all.put("primaryFolderName", "Work");
        all.put("archiveFolderId", 8);
        all.put("archiveFolderName", "Archive");
        all.put("spamFolderId", 9);
        all.put("spamFolderName", "Junk");
        all.put("use_tls", 0);
        all.put("accept_all_certs2", 1);
        all.put("disable_auth_plain", 1);
        all.put("disable_auth_ntlm", 1);
        all.put("wakelock", 1);
        all.put("icon", 3);
        all.put("use_password", 1);
        all.put("emailAddress", Crypto.encrypt(app, KEY, "jane@example.org"));
        resolver.update(AlertUris.getAccountTableUri(), all, "_id=" + id, null);
        // A snapshot of every column, taken before the editor opens.
        ContentValues before = onlyAccount();

        AccountEditActivity activity = openEditor(existingAccount(id)).get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_save));
        waitFor(activity::isFinishing);
        // The saved toast shows that the save path ran to its end.
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        ContentValues after = onlyAccount();
        // Goes over the snapshot's keys one column at a time; the column name is the assertion
        // message, so a failure names what changed.
        for (String column : before.keySet()) {
            String was = before.getAsString(column);
            String is = after.getAsString(column);
            if (column.equals("userName") || column.equals("password") || column.equals("emailAddress")) {
                // encrypted again with a fresh IV: the same text under the same key
                assertEquals(column, Crypto.decrypt(app, KEY, was), Crypto.decrypt(app, KEY, is));
            } else {
                assertEquals(column, was, is);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Exchange (EWS) accounts
    // ---------------------------------------------------------------------------------------

    @Test
    public void exchangeCheckRunsAutodiscoverAndReportsTheDriversError() {
        // The host is left empty, so the check has to find the server from the e-mail address.
        int id = insertAccount("Exchange", "", "jane", "pa55", 0);
        ContentValues ews = new ContentValues();
        ews.put("type", 0);
        // Server type 3 with type 0 selects the EWS path.
        ews.put("serverType", 3);
        ews.put("domain", "CORP");
        ews.put("emailAddress", Crypto.encrypt(app, KEY, "jane@example.org"));
        resolver.update(AlertUris.getAccountTableUri(), ews, "_id=" + id, null);

        AccountEditActivity activity = openEditor(existingAccount(id)).get();
        clickRow(rows(activity), R.id.check_connection);
        AlertDialog result = waitForDialog(R.string.check_connection_fail_title);
        // The failure message must name the service URL built from the domain after the at sign of
        // the stored address, example.org here, followed by the fixed EWS path.
        assertTrue(shadowOf(result).getMessage().toString().contains("https://example.org/EWS/Exchange.asmx"));
    }

    // ---------------------------------------------------------------------------------------

    private int insertAccount(String description, String host, String user, String password, int hidden) {
        // Builds a generic IMAP account row, type 7 with server type 1, no TLS and a password
        // login; user name and password are encrypted with KEY, just as the editor stores them.
        // Returns the new row id, read from the last path segment of the URI the insert returns.
        ContentValues values = new ContentValues();
        values.put("type", 7);
        values.put("serverType", 1);
        values.put("description", description);
        values.put("host", host);
        values.put("userName", Crypto.encrypt(app, KEY, user));
        values.put("password", Crypto.encrypt(app, KEY, password));
        values.put("use_tls", 0);
        values.put("use_password", 1);
        values.put("hidden", hidden);
        return Integer.parseInt(resolver.insert(AlertUris.getAccountTableUri(), values).getLastPathSegment());
    }

    /**
     * Extras for a new account, which the editor builds from the type's presets.
     */
    private Intent newAccount(int type, int serverType) {
        return new Intent(app, AccountEditActivity.class).putExtra("type", type).putExtra("server_type", serverType);
    }

    /**
     * Extras for an existing row: only its id.
     */
    private Intent existingAccount(int id) {
        return new Intent(app, AccountEditActivity.class).putExtra("account_id", id);
    }

    /**
     * setup runs create, start and resume; idle then lets loading posted to the main looper
     * finish. The controller is returned so a test can drive the rest of the lifecycle.
     */
    private ActivityController<AccountEditActivity> openEditor(Intent intent) {
        ActivityController<AccountEditActivity> controller = Robolectric.buildActivity(AccountEditActivity.class, intent).setup();
        idle();
        return controller;
    }

    private ListView rows(AccountEditActivity activity) {
        return ((AccountSettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("accountFragment")).getListView();
    }

    /**
     * Finds the row by its view id rather than its position, since the rows on offer can differ
     * from one account type to another; each view is inflated fresh with no view to reuse. Fails
     * with the id's resource name when no row has it.
     */
    private void clickRow(ListView list, int rowId) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, list);
            if (view.getId() == rowId) {
                list.performItemClick(view, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + app.getResources().getResourceEntryName(rowId));
    }

    /**
     * The same search, matched on the text of the row's txt view; rows without that view are
     * skipped.
     */
    private void clickRowLabelled(ListView list, String label) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, list);
            TextView text = view.findViewById(R.id.txt);
            if (text != null && label.contentEquals(text.getText())) {
                list.performItemClick(view, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /**
     * The dialog fragment must be attached under tag; the click's effects run during the idle that
     * follows.
     */
    private void clickDialogButton(FragmentActivity activity, String tag, int buttonId) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        ((Button) dialog.getView().findViewById(buttonId)).performClick();
        idle();
    }

    /**
     * Every edit dialog uses the ids edt and btn_ok; OK hands the text to the row, and idle lets
     * that run.
     */
    private void typeInto(FragmentActivity activity, String tag, String text) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        ((EditText) dialog.getView().findViewById(R.id.edt)).setText(text);
        dialog.getView().findViewById(R.id.btn_ok).performClick();
        idle();
    }

    private void assertEditorStarted(FragmentActivity activity, int type, int serverType) {
        // Takes the intent off the shadow's queue, so calls in sequence each see the next start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountEditActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getIntExtra("type", -1));
        assertEquals(serverType, intent.getIntExtra("server_type", -1));
    }

    /** The list's multi-select action bar (its menu is the action mode's, not the activity's). */
    private static ActionMode actionMode(AccountFragment fragment) throws ReflectiveOperationException {
        // Reads the private field by its name; renaming it makes this throw NoSuchFieldException.
        Field field = AccountFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(fragment);
    }

    /**
     * Requires the dialog to be showing with a matching title, because an earlier dialog stays the
     * latest until the awaited one appears.
     */
    private AlertDialog waitForDialog(int titleRes) {
        String title = app.getString(titleRes);
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && shadowOf(dialog).getTitle() != null
                    && title.contentEquals(shadowOf(dialog).getTitle());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Each round drains the main looper, moves its clock on by 50 ms so delayed posts run, then
     * sleeps 20 ms of real time so other threads can post their results.
     */
    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void idle() {
        ShadowLooper.idleMainLooper();
    }

    private void startGreenMail() throws InterruptedException {
        // 143 is IMAP's port, which MailHelper always uses; another run may still hold it
        for (int attempt = 0; ; attempt++) {
            // Builds a new instance on each attempt; attempts 0 to 30 give up to 31 starts, one
            // second apart, before the last failure is rethrown.
            greenMail = new GreenMail(new ServerSetup[]{new ServerSetup(143, "127.0.0.1", "imap"),
                    new ServerSetup(3025, "127.0.0.1", "smtp")});
            try {
                greenMail.start();
                return;
            } catch (RuntimeException e) {
                greenMail = null;
                if (attempt == 30) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /**
     * Asserts that exactly one account row exists and returns all its columns, so leftover or
     * duplicate rows fail the test.
     */
    private ContentValues onlyAccount() {
        try (Cursor c = resolver.query(AlertUris.getAccountTableUri(), null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, values);
            return values;
        }
    }

    /**
     * Number of rows matching selection; a null selection counts the whole table.
     */
    private int count(android.net.Uri table, String selection) {
        try (Cursor c = resolver.query(table, null, selection, null, null)) {
            return c.getCount();
        }
    }

    /** The list of a FolderPickerDialog shown under tag. */
    private static final class FolderPickerList {
        /**
         * Looked up by the id lst inside the dialog's view.
         */
        final ListView list;

        FolderPickerList(FragmentActivity activity, String tag) {
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            assertNotNull(tag, dialog);
            list = dialog.getView().findViewById(R.id.lst);
        }

        /**
         * Clicks the first row whose txt view matches name exactly and does not idle afterwards,
         * so callers do that themselves.
         */
        void click(String name) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (name.contentEquals(((TextView) row.findViewById(R.id.txt)).getText())) {
                    list.performItemClick(row, i, i);
                    return;
                }
            }
            throw new AssertionError("no folder " + name);
        }
    }
}
