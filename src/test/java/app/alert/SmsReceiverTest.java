/*
 * Delivers an SMS broadcast built from a raw PDU and follows it to one stored notification row.
 * The broadcast reaches the app's SMS receiver. The start it asks for is found among the recorded
 * service starts by its ACTION_SEND_SMS action and then run with Robolectric's service controller,
 * because Robolectric only records started services. The test polls the notification table until a
 * row appears, then checks there is exactly one, with type 1, the sender number, the encrypted
 * text and the not-spam status.
 */
package app.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.preference.PreferenceManager;

import app.alerts.provider.AlertUris;
import app.backup.AppConstants;

import com.pelvofen.mailapplib.service.mail.MailAppService;

import crypto.Crypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * An incoming SMS as the system delivers it: SmsReceiver hands it through MailAppServiceStarter to
 * MailAppService, which scans it (alert type 1) with AlertManager.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

    /** A GSM SMS-DELIVER from +31641600986 with the text "How are you?". */
    private static final String PDU = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";

    @Test
    public void oneSmsGivesOneHistoryRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ContentResolver resolver = app.getContentResolver();
        resolver.query(AlertUris.getNotificationTableUri(), null, null, null, null).close();
        // the SMS option of the settings, and the first run's usage allowance
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sms", true).putInt("doze_amount", 20).commit();

        // "pdus" with the raw bytes and "format" 3gpp are the extras the platform's SMS parser
        // reads from this broadcast.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{hex(PDU)});
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        ShadowLooper.idleMainLooper();
        // the app's own start asks the service for other work first (ActivityIntents.startSync)
        Intent started = shadowOf(app).getNextStartedService();
        // Skips recorded starts until the SMS one; if none matches, started ends null and
        // assertNotNull fails.
        while (started != null && !AppConstants.ACTION_SEND_SMS.equals(started.getAction())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);
        // create, then startCommand with flags 0 and startId 1, runs onStartCommand with that
        // intent.
        Robolectric.buildService(MailAppService.class, started).create().startCommand(0, 1);

        long end = System.currentTimeMillis() + 20000;
        int rows = 0;
        // Polls every 100 ms, up to 20 s, for the first row.
        while (rows == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            try (Cursor c = resolver.query(AlertUris.getNotificationTableUri(), null, null, null, null)) {
                rows = c.getCount();
            }
        }
        // The extra 300 ms gives a duplicate row time to appear, so the count of 1 means one row
        // per SMS.
        Thread.sleep(300);
        try (Cursor c = resolver.query(AlertUris.getNotificationTableUri(), null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("type")));
            assertEquals("+31641600986", c.getString(c.getColumnIndexOrThrow("replyTo")));
            // data4 holds the text encrypted under AlertManager.TEXT_KEY, as insertRow stores a
            // mail's subject.
            assertEquals("How are you?", Crypto.decrypt(app, AlertManager.TEXT_KEY, c.getString(c.getColumnIndexOrThrow("data4"))));
            assertEquals(AlertManager.STATUS_NOT_SPAM, c.getInt(c.getColumnIndexOrThrow("spam_status")));
        }
    }

    /**
     * Turns each pair of hex digits into a byte: "7F" gives 127 and "F9" gives -7 after the cast.
     * An odd last digit is dropped, because the length is halved with rounding down.
     */
    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
