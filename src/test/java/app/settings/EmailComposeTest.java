/*
 * Robolectric tests run the composer, the viewer and the app chooser against the real account and
 * notification tables and a GreenMail SMTP server. setUp finds a free port and starts the server
 * with one user. It then inserts an account that points at that port with encrypted credentials,
 * and one stored message whose subject and body are encrypted with AlertManager.TEXT_KEY; tearDown
 * stops the server. open builds the composer's intent and waits for the subject to load, and send
 * taps send and polls GreenMail for the expected copies. openViewer starts the viewer through
 * ActivityIntents. installApp, openChooser and choose are public and static, so the chooser steps
 * can be driven from outside this class.
 */
package app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import app.alert.AlertManager;
import app.alerts.provider.AlertUris;
import app.backup.ActivityIntents;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.ClientActivity;
import com.pelvofen.mailapplib.activity.EmailComposeActivity;
import com.pelvofen.mailapplib.activity.EmailViewerActivity;
import com.pelvofen.mailapplib.emaileditor.ContactsCompletionView;

import crypto.Crypto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.ServerSocket;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Answering a stored message in the app's composer (EmailComposeActivity + EmailComposeFragment):
 * a reply or a forward goes out over the account's SMTP settings to a GreenMail server on 127.0.0.1;
 * a forward handed to an e-mail app carries the "Fwd:" subject and the quoted original. The viewer's
 * "open e-mail app" asks for the app (ClientActivity) until one is remembered on the account.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailComposeTest {

    /**
     * The key setUp passes to Crypto.encrypt for the account's user name, password and address.
     */
    private static final String ACCOUNT_KEY = "ENCRYPTION_KEY_PLACEHOLDER";

    private Application app;
    private ContentResolver resolver;
    private GreenMail greenMail;
    /**
     * Row ids parsed from the inserted URIs; the composer and viewer intents carry them as extras.
     */
    private int accountId;
    private int notificationId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        resolver = app.getContentResolver();
        // A throwaway query reaches the account provider before the insert below; the cursor is
        // closed at once.
        resolver.query(AlertUris.getAccountTableUri(), null, null, null, null).close();
        int port;
        // Port 0 makes the system pick a free port; the socket is closed before GreenMail binds
        // it, so a port taken in between would make start fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        greenMail.start();
        // The same user name and password the account row holds encrypted, so the composer's SMTP
        // login succeeds.
        greenMail.setUser("me@example.org", "me", "secret");

        ContentValues account = new ContentValues();
        account.put("description", "GreenMail");
        account.put("type", 7);
        account.put("serverType", 1);
        account.put("host", "127.0.0.1");
        account.put("smtp_host", "127.0.0.1");
        account.put("smtp_port", port);
        // Plain SMTP without TLS, with login using the stored user name and password.
        account.put("use_tls", 0);
        account.put("use_password", 1);
        account.put("userName", Crypto.encrypt(app, ACCOUNT_KEY, "me"));
        account.put("password", Crypto.encrypt(app, ACCOUNT_KEY, "secret"));
        account.put("emailAddress", Crypto.encrypt(app, ACCOUNT_KEY, "me@example.org"));
        accountId = Integer.parseInt(resolver.insert(AlertUris.getAccountTableUri(), account).getLastPathSegment());

        // a message as the scan (AlertManager) stores it
        ContentValues row = new ContentValues();
        row.put("accountId", accountId);
        // The address a reply goes to, as the reply test's recipients show.
        row.put("replyTo", "friend@good.org");
        // data4 holds the subject and data3 the body, as the composer's subject and quoted text
        // show; both are encrypted with the key the scan uses.
        row.put("data4", Crypto.encrypt(app, AlertManager.TEXT_KEY, "Lunch on Friday?"));
        row.put("data3", Crypto.encrypt(app, AlertManager.TEXT_KEY, "See you at noon.\nBring a friend."));
        Uri uri = resolver.insert(AlertUris.getNotificationTableUri(), row);
        notificationId = Integer.parseInt(uri.getLastPathSegment());
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    @Test
    public void aReplyWrittenInTheComposerArrivesWithItsRecipientsAndSubject() throws Exception {
        // cmd 0 opens a reply: the subject gets "Re: " and the to and cc extras fill the
        // recipients.
        EmailComposeActivity activity = open(0, new String[]{"friend@good.org"}, new String[]{"boss@example.com"});
        EditText subject = activity.findViewById(R.id.edt_subject);
        assertEquals("Re: Lunch on Friday?", subject.getText().toString());
        ((EditText) activity.findViewById(R.id.edt_body)).setText("Noon suits me.");
        CheckBox attach = activity.findViewById(R.id.chk_attach_body);
        // A reply does not attach the original by default; ticking the box shows the original
        // body.
        assertTrue(!attach.isChecked());
        attach.setChecked(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edt_original_body).getVisibility());

        // Two copies are expected: GreenMail stores one per recipient (one to, one cc).
        MimeMessage mail = send(activity, 2);
        assertEquals("Re: Lunch on Friday?", mail.getSubject());
        assertEquals("me@example.org", ((InternetAddress) mail.getFrom()[0]).getAddress());
        assertArrayEquals(new Object[]{new InternetAddress("friend@good.org")}, mail.getRecipients(Message.RecipientType.TO));
        assertArrayEquals(new Object[]{new InternetAddress("boss@example.com")}, mail.getRecipients(Message.RecipientType.CC));
        // The sent body is HTML: line breaks become <BR> and each original line gets an escaped
        // '>' quote mark.
        assertEquals("Noon suits me.<BR><BR>&gt;See you at noon.<BR>&gt;Bring a friend.",
                String.valueOf(mail.getContent()).trim());
        // The composer finishes after a successful send; polls up to 50 times, 100 ms apart.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aForwardWrittenInTheComposerArrivesOrIsHandedToAnEmailAppQuotingTheOriginalAsText() throws Exception {
        // cmd 2 opens a forward with no recipients yet.
        EmailComposeActivity written = open(2, null, null);
        ContactsCompletionView to = written.findViewById(R.id.edt_to);
        // typed, then closed with the separator
        to.append("pal@example.net");
        // Moves the cursor to the end so the separator is appended after the typed address and
        // turns it into one token.
        to.setSelection(to.length());
        to.append(",");
        assertEquals(1, to.getObjects().size());
        ((EditText) written.findViewById(R.id.edt_body)).setText("FYI");
        // One recipient, so one copy is expected.
        MimeMessage mail = send(written, 1);
        assertEquals("Fwd: Lunch on Friday?", mail.getSubject());
        assertArrayEquals(new Object[]{new InternetAddress("pal@example.net")}, mail.getRecipients(Message.RecipientType.TO));
        assertEquals("FYI<BR><BR>&gt;See you at noon.<BR>&gt;Bring a friend.", String.valueOf(mail.getContent()).trim());

        // A second, fresh composer for the hand-off to an e-mail app.
        EmailComposeActivity activity = open(2, null, null);
        assertEquals("Fwd: Lunch on Friday?", ((EditText) activity.findViewById(R.id.edt_subject)).getText().toString());
        // a forward attaches the original by default
        assertTrue(((CheckBox) activity.findViewById(R.id.chk_attach_body)).isChecked());
        ((EditText) activity.findViewById(R.id.edt_body)).setText("FYI");

        // Hands the draft to an e-mail app: the intent carries plain text, with "\n" for line
        // breaks and an unescaped '>', and an empty address list because no recipient was added;
        // the composer then finishes.
        activity.findViewById(R.id.btn_switch_to_app).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, started.getAction());
        assertEquals("Fwd: Lunch on Friday?", started.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("FYI\n\n>See you at noon.\n>Bring a friend.", started.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(0, started.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aListedMessageOpensInTheViewerWhoseForwardGoesToTheComposerOrAnEmailApp() throws Exception {
        // Waits until the stored message is shown, so the subject below is already decrypted.
        EmailViewerActivity viewer = openViewer();
        assertEquals("Lunch on Friday?", ((android.widget.TextView) viewer.findViewById(R.id.txt_subject)).getText().toString());

        // in the app's composer (the default)
        shadowOf(viewer).clickMenuItem(R.id.menu_forward);
        // By default the forward opens the app's own composer with cmd 2 and the message's
        // account.
        Intent compose = shadowOf(viewer).getNextStartedActivity();
        assertEquals(EmailComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(2, compose.getIntExtra("cmd", -1));
        assertEquals(accountId, compose.getIntExtra("accountId", -1));

        // in the user's e-mail app: the subject is read once, the original quoted
        ((CheckBox) viewer.findViewById(R.id.chk_use_app_reply_forward)).setChecked(false);
        // With the box unticked the forward goes out as ACTION_SENDTO; its text is only the quoted
        // original, as nothing was typed.
        shadowOf(viewer).clickMenuItem(R.id.menu_forward);
        Intent external = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, external.getAction());
        assertEquals("Fwd: Lunch on Friday?", external.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(">See you at noon.\n>Bring a friend.", external.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theViewersOpenAppButtonAsksForTheMailAppOnceAndTheAccountRemembersIt() throws Exception {
        // One installed app that answers mailto, so the chooser lists exactly it besides "None".
        ComponentName mailApp = installApp("org.mail.app", "mailto");
        EmailViewerActivity viewer = openViewer();
        viewer.findViewById(R.id.btn_open_app).performClick();
        // The open-app button starts the chooser, since the account has no app remembered yet.
        ClientActivity chooser = openChooser(shadowOf(viewer).getNextStartedActivity());
        // "None" (the system's chooser) and the one mail app
        assertEquals(2, ((ListView) chooser.findViewById(android.R.id.list)).getCount());
        // Row 0 is the system chooser's label.
        assertEquals(app.getString(R.string.generic_android_email_chooser), label(chooser, 0));
        // Picks the installed app at row 1 with "remember" ticked, which launches it and closes
        // the chooser.
        Intent launched = choose(chooser, 1);
        assertEquals(mailApp, launched.getComponent());
        assertTrue(chooser.isFinishing());
        // The choice is stored in secondaryClientPackageName; clientPackageName stays null.
        try (Cursor c = resolver.query(AlertUris.getAccountTableUri(), new String[]{"secondaryClientPackageName", "clientPackageName"},
                "_id=?", new String[]{String.valueOf(accountId)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("org.mail.app", c.getString(0));
            assertEquals(null, c.getString(1));
        }

        // the next time the remembered app opens at once
        for (int i = 0; i < 20; i++) {
            // Idles the main looper about a second so pending main-thread work finishes before the
            // second tap.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        viewer.findViewById(R.id.btn_open_app).performClick();
        // With an app remembered, the button starts that app directly and no chooser appears.
        assertEquals(mailApp, shadowOf(viewer).getNextStartedActivity().getComponent());
    }

    /** An installed app (its main activity) that opens from the launcher and writes to scheme: addresses. */
    public static ComponentName installApp(String packageName, String scheme) {
        // The app's main activity is named packageName + ".Main".
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(main);
        // A launcher filter makes it an app that opens from the launcher.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        // SENDTO and VIEW on the scheme, with the DEFAULT category that implicit activity intents
        // need to resolve.
        IntentFilter write = new IntentFilter(Intent.ACTION_SENDTO);
        write.addAction(Intent.ACTION_VIEW);
        write.addCategory(Intent.CATEGORY_DEFAULT);
        write.addDataScheme(scheme);
        pm.addIntentFilterForActivity(main, write);
        return main;
    }

    /** The chooser of apps (ClientActivity) the intent starts, once its list is loaded. */
    public static ClientActivity openChooser(Intent intent) throws InterruptedException {
        // The chooser fills its list asynchronously; polls up to 50 times, 100 ms apart, until the
        // adapter is set.
        ClientActivity chooser = Robolectric.buildActivity(ClientActivity.class, intent).setup().get();
        ListView list = chooser.findViewById(android.R.id.list);
        for (int i = 0; i < 50 && list.getAdapter() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return chooser;
    }

    /** Ticks "remember" and taps the app at position; returns what the chooser started. */
    public static Intent choose(ClientActivity chooser, int position) {
        ListView list = chooser.findViewById(android.R.id.list);
        // Clicks the last child of the list layout's parent, the control choose treats as
        // "remember".
        ViewGroup screen = (ViewGroup) chooser.findViewById(R.id.lst_lyt).getParent();
        screen.getChildAt(screen.getChildCount() - 1).performClick();
        // No row view is passed; the position also serves as the item id.
        list.performItemClick(null, position, position);
        return shadowOf(chooser).getNextStartedActivity();
    }

    /**
     * Builds the row view for the position and reads its text.
     */
    private static String label(ClientActivity chooser, int position) {
        ListView list = chooser.findViewById(android.R.id.list);
        View row = list.getAdapter().getView(position, null, list);
        return ((android.widget.TextView) row.findViewById(R.id.txt)).getText().toString();
    }

    /** Opens the viewer as a history row does, and waits until the stored message is shown. */
    private EmailViewerActivity openViewer() throws InterruptedException {
        // A plain host activity records the viewer intent instead of starting it, and the viewer
        // is then built from that intent.
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ActivityIntents.openEmailViewer(host, notificationId, true);
        Intent viewerIntent = shadowOf(host).getNextStartedActivity();
        EmailViewerActivity viewer = Robolectric.buildActivity(EmailViewerActivity.class, viewerIntent).setup().get();
        android.widget.TextView subject = viewer.findViewById(R.id.txt_subject);
        // Waits up to 50 polls, 100 ms apart, for the subject to appear.
        for (int i = 0; i < 50 && subject.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return viewer;
    }

    /** Taps send and waits until GreenMail holds count copies (one per recipient); returns the first. */
    private MimeMessage send(EmailComposeActivity activity, int count) throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.menu_send);
        // Waits up to 150 polls, 100 ms apart (about 15 s); the assertion after the loop fails on
        // too few copies and also on too many.
        for (int i = 0; i < 150 && greenMail.getReceivedMessages().length < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(count, greenMail.getReceivedMessages().length);
        // Each copy carries the same headers and body, so the first stands for all.
        return greenMail.getReceivedMessages()[0];
    }

    /** Opens the composer as the viewer does, and waits until the stored message is loaded. */
    private EmailComposeActivity open(int cmd, String[] to, String[] cc) throws InterruptedException {
        // cmd chooses reply (0) or forward (2); the stored message and account are named by their
        // row ids.
        Intent intent = new Intent(app, EmailComposeActivity.class)
                .putExtra("cmd", cmd)
                .putExtra("notification_info_id", notificationId)
                .putExtra("accountId", accountId);
        // cc is only added together with to; the forward tests pass null for both.
        if (to != null) {
            intent.putExtra("to", to).putExtra("cc", cc);
        }
        EmailComposeActivity activity = Robolectric.buildActivity(EmailComposeActivity.class, intent).setup().get();
        EditText subject = activity.findViewById(R.id.edt_subject);
        for (int i = 0; i < 50 && subject.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return activity;
    }
}
