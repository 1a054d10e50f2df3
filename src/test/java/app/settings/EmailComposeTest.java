package app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import app.alert.AlertManager;
import app.alerts.provider.AlertUris;
import app.backup.ActivityIntents;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.EmailComposeActivity;

import crypto.Crypto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Answering a stored message in the app's composer (EmailComposeActivity + EmailComposeFragment):
 * the reply goes out over the account's SMTP settings to a GreenMail server on 127.0.0.1; a forward
 * handed to an e-mail app carries the "Fwd:" subject and the quoted original.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailComposeTest {

    private static final String ACCOUNT_KEY = "ENCRYPTION_KEY_PLACEHOLDER";

    private Application app;
    private ContentResolver resolver;
    private GreenMail greenMail;
    private int accountId;
    private int notificationId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        resolver = app.getContentResolver();
        resolver.query(AlertUris.getAccountTableUri(), null, null, null, null).close();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        greenMail.start();
        greenMail.setUser("me@example.org", "me", "secret");

        ContentValues account = new ContentValues();
        account.put("description", "GreenMail");
        account.put("type", 7);
        account.put("serverType", 1);
        account.put("host", "127.0.0.1");
        account.put("smtp_host", "127.0.0.1");
        account.put("smtp_port", port);
        account.put("use_tls", 0);
        account.put("use_password", 1);
        account.put("userName", Crypto.encrypt(app, ACCOUNT_KEY, "me"));
        account.put("password", Crypto.encrypt(app, ACCOUNT_KEY, "secret"));
        account.put("emailAddress", Crypto.encrypt(app, ACCOUNT_KEY, "me@example.org"));
        accountId = Integer.parseInt(resolver.insert(AlertUris.getAccountTableUri(), account).getLastPathSegment());

        // a message as the scan (AlertManager) stores it
        ContentValues row = new ContentValues();
        row.put("accountId", accountId);
        row.put("replyTo", "friend@good.org");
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
        EmailComposeActivity activity = open(0, new String[]{"friend@good.org"}, new String[]{"boss@example.com"});
        EditText subject = activity.findViewById(R.id.edt_subject);
        assertEquals("Re: Lunch on Friday?", subject.getText().toString());
        ((EditText) activity.findViewById(R.id.edt_body)).setText("Noon suits me.");
        CheckBox attach = activity.findViewById(R.id.chk_attach_body);
        assertTrue(!attach.isChecked());
        attach.setChecked(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edt_original_body).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.menu_send);
        for (int i = 0; i < 150 && greenMail.getReceivedMessages().length < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(2, greenMail.getReceivedMessages().length);
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("Re: Lunch on Friday?", mail.getSubject());
        assertEquals("me@example.org", ((InternetAddress) mail.getFrom()[0]).getAddress());
        assertArrayEquals(new Object[]{new InternetAddress("friend@good.org")}, mail.getRecipients(Message.RecipientType.TO));
        assertArrayEquals(new Object[]{new InternetAddress("boss@example.com")}, mail.getRecipients(Message.RecipientType.CC));
        assertEquals("Noon suits me.<BR><BR>&gt;See you at noon.<BR>&gt;Bring a friend.",
                String.valueOf(mail.getContent()).trim());
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aForwardHandedToAnEmailAppQuotesTheOriginalAsText() throws Exception {
        EmailComposeActivity activity = open(2, null, null);
        assertEquals("Fwd: Lunch on Friday?", ((EditText) activity.findViewById(R.id.edt_subject)).getText().toString());
        // a forward attaches the original by default
        assertTrue(((CheckBox) activity.findViewById(R.id.chk_attach_body)).isChecked());
        ((EditText) activity.findViewById(R.id.edt_body)).setText("FYI");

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
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ActivityIntents.openEmailViewer(host, notificationId, true);
        Intent viewerIntent = shadowOf(host).getNextStartedActivity();
        com.pelvofen.mailapplib.activity.EmailViewerActivity viewer = Robolectric.buildActivity(
                com.pelvofen.mailapplib.activity.EmailViewerActivity.class, viewerIntent).setup().get();
        android.widget.TextView subject = viewer.findViewById(R.id.txt_subject);
        for (int i = 0; i < 50 && subject.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals("Lunch on Friday?", subject.getText().toString());

        // in the app's composer (the default)
        shadowOf(viewer).clickMenuItem(R.id.menu_forward);
        Intent compose = shadowOf(viewer).getNextStartedActivity();
        assertEquals(EmailComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(2, compose.getIntExtra("cmd", -1));
        assertEquals(accountId, compose.getIntExtra("accountId", -1));

        // in the user's e-mail app: the subject is read once, the original quoted
        ((CheckBox) viewer.findViewById(R.id.chk_use_app_reply_forward)).setChecked(false);
        shadowOf(viewer).clickMenuItem(R.id.menu_forward);
        Intent external = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, external.getAction());
        assertEquals("Fwd: Lunch on Friday?", external.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(">See you at noon.\n>Bring a friend.", external.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Opens the composer as the viewer does, and waits until the stored message is loaded. */
    private EmailComposeActivity open(int cmd, String[] to, String[] cc) throws InterruptedException {
        Intent intent = new Intent(app, EmailComposeActivity.class)
                .putExtra("cmd", cmd)
                .putExtra("notification_info_id", notificationId)
                .putExtra("accountId", accountId);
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
