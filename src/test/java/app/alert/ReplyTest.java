/*
 * Sends replies to a stored notification row and reads them back from a local GreenMail SMTP
 * server. setUp starts the server on a free port and inserts an account pointing at it, with no
 * TLS or password and its address encrypted. It then links a notification row to that account
 * through accountId, and both tests reach the account only through that row. One test drives
 * ReplyActivity through its preset list and send button. The other builds WearReplyActivity with a
 * RemoteInput result, as a watch returns it. received waits for the single message the send
 * delivers.
 */
package app.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.app.RemoteInput;
import androidx.fragment.app.DialogFragment;

import app.alerts.provider.AlertUris;
import app.backup.ActivityIntents;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.PopupActivity;
import com.pelvofen.mailapplib.activity.ReplyActivity;
import com.pelvofen.mailapplib.activity.WearReplyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

/**
 * Replies to a new mail's sender: the quick reply screen (ReplyActivity, command 8) and a reply
 * picked on a watch (WearReplyActivity, the string command 100), both sent over SMTP with the
 * account's settings to a GreenMail server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplyTest {
    private Application app;
    private GreenMail greenMail;
    private int row;

    @Before
    public void setUp() throws Exception {
        app = AlertSoundTest.startApp();
        app.getContentResolver().query(AlertUris.getNotificationTableUri(), null, null, null, null).close();
        // Port 0 with dynamicPort lets GreenMail pick a free port, read back below for smtp_port.
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        greenMail.start();

        ContentValues account = new ContentValues();
        account.put("description", "GreenMail");
        account.put("serverType", 1);
        account.put("smtp_host", "127.0.0.1");
        account.put("smtp_port", greenMail.getSmtp().getPort());
        account.put("use_tls", 0);
        account.put("use_password", 0);
        // Stored encrypted, the address is expected in clear as the From of the sent mail.
        account.put("emailAddress", crypto.Crypto.encrypt(app, "ENCRYPTION_KEY_PLACEHOLDER", "me@example.org"));
        Uri uri = app.getContentResolver().insert(AlertUris.getAccountTableUri(), account);
        row = NewMailAlertTest.insertRow(app, "ann@example.com", "Lunch");
        ContentValues values = new ContentValues();
        values.put("accountId", Integer.parseInt(uri.getLastPathSegment()));
        // insertRow leaves the row without an account; this update links it so the reply can find
        // its SMTP settings.
        app.getContentResolver().update(AlertUris.getNotificationTableUri(), values, "_id=?", new String[]{String.valueOf(row)});
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    @Test
    public void theQuickReplyGoesToTheSender() throws Exception {
        Intent open = new Intent(app, ReplyActivity.class).putExtra("notification_info_id", row);
        ActivityController<ReplyActivity> controller = Robolectric.buildActivity(ReplyActivity.class, open).setup();
        ReplyActivity activity = controller.get();
        // The screen's title is the row's sender.
        assertEquals("ann@example.com", activity.getTitle().toString());
        // a preset reply picked from the list fills the text
        activity.findViewById(R.id.btn_canned).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment canned = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("canned_dialog_tag");
        ListView list = canned.requireView().findViewById(R.id.lst);
        // The list fills off the main thread, so wait up to 10 s for a non-empty adapter.
        long end = System.currentTimeMillis() + 10000;
        while ((list.getAdapter() == null || list.getAdapter().getCount() == 0) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        shadowOf(list).performItemClick(0);
        EditText text = activity.findViewById(R.id.edt);
        // Picking item 0 copies the first preset reply into the field, which is then overwritten.
        assertEquals(ActivityIntents.getPresetReplies(app)[0], text.getText().toString());
        text.setText("On my way");
        activity.findViewById(R.id.btn_send).performClick();
        // Send finishes the activity at once; the mail goes out afterwards, so received waits for
        // it.
        assertTrue(activity.isFinishing());

        MimeMessage sent = received();
        assertEquals("ann@example.com", sent.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("me@example.org", sent.getFrom()[0].toString());
        // The subject is "Re: " plus the row's subject.
        assertEquals("Re: Lunch", sent.getSubject());
        assertEquals("On my way", sent.getContent().toString().trim());
        // closing the reply shows what the popup still holds
        controller.pause().stop().destroy();
        assertEquals(PopupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aReplyPickedOnTheWatchIsSentToo() throws Exception {
        Intent picked = new Intent(app, WearReplyActivity.class);
        picked.putExtra("notification_id", 8192);
        picked.putExtra("notification_info_id", row);
        Bundle results = new Bundle();
        // The picked reply carries HTML; the mail body is expected to hold only its text, "Yes,
        // see you".
        results.putCharSequence("extra_reply", "<b>Yes</b>, see you");
        // Stores the bundle where RemoteInput results are read, under the reply key extra_reply.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("extra_reply").build()}, picked, results);
        WearReplyActivity activity = Robolectric.buildActivity(WearReplyActivity.class, picked).setup().get();
        // The activity finishes inside setup, having only handed the reply on.
        assertTrue(activity.isFinishing());
        ShadowLooper.idleMainLooper();

        MimeMessage sent = received();
        assertEquals("ann@example.com", sent.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("Yes, see you", sent.getContent().toString().trim());
    }

    private MimeMessage received() throws InterruptedException {
        // the send runs off the main thread, started from it
        long end = System.currentTimeMillis() + 20000;
        while (greenMail.getReceivedMessages().length == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            greenMail.waitForIncomingEmail(100, 1);
        }
        // Exactly one message must arrive; a duplicate send would fail here.
        assertEquals(1, greenMail.getReceivedMessages().length);
        return greenMail.getReceivedMessages()[0];
    }
}
