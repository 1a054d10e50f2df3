/*
 * Runs a whole mail check end to end under Robolectric against a local GreenMail IMAP server. Each
 * check test fills the server and the app's provider, moves the shadow clock past the account's
 * check interval, sends the check broadcast, then builds the service from the start intent
 * Robolectric recorded. The scan runs on its own threads, so waitForRows polls the notification
 * table until the verdict rows appear. Only after that are folder contents, verdict reasons and
 * usage counters read back. setUp creates the provider and preferences on the main thread, and
 * tearDown stops the server so the next run can bind port 143 again.
 */
package app.account.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import app.alert.AlertManager;
import app.alerts.provider.AlertUris;
import app.backup.ActivityIntents;
import app.backup.AppConstants;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelvofen.mailapplib.service.mail.MailAppService;
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter;

import crypto.Crypto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Checking mail as the app does it: the broadcast reaches MailAppServiceStarter, which starts
 * MailAppService, whose AccountManager2 scans each due account (AccountThread) against a GreenMail
 * server on 127.0.0.1 and lets AlertManager judge each message.
 */
@RunWith(RobolectricTestRunner.class)
public class MailScanTest {

    private Application app;
    private ContentResolver resolver;
    private SharedPreferences prefs;
    /**
     * Set only by startGreenMail and left null in tests that need no server, which is why tearDown
     * checks it before stopping.
     */
    private GreenMail greenMail;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The licence gate exempts a debug build; only this test code marks the build as one.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        resolver = app.getContentResolver();
        // the provider is made on first use: on the main thread, before the scan threads
        resolver.query(AlertUris.getAccountTableUri(), null, null, null, null).close();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // the first run's usage allowance (MailApp's PrefsInitializer)
        prefs.edit().putInt("doze_amount", 20).commit();
    }

    @After
    public void tearDown() {
        if (greenMail != null) {
            greenMail.stop();
        }
    }

    @Test
    public void checkMailJudgesEachNewMessageAndMovesSpamToTheSpamFolder() throws Exception {
        startGreenMail();
        GreenMailUser user = greenMail.setUser("me@example.org", "me", "secret");
        ImapHostManager imap = greenMail.getManagers().getImapHostManager();
        imap.createMailbox(user, "Spam");
        // Four unseen messages, one for each rule the check should apply: whitelist, blacklist by
        // domain, Cyrillic text and trained-word confidence.
        deliver(user, "friend@good.org", "Lunch on Friday?", "See you at noon.");
        deliver(user, "promo@spam.biz", "Hello", "Just saying hello.");
        deliver(user, "ivan@example.net", "Привет, как дела", "Это письмо написано кириллицей.");
        deliver(user, "deals@example.com", "Cheap pharmacy pills discount", "Best pills at a discount.");

        AlertUris.WhitelistStore.addWhitelistEntry(app, "friend@good.org");
        // The blacklist entry is a bare domain, yet the test expects REASON_BLACKLIST for a sender
        // at that domain, so entries match on the domain part.
        AlertUris.BlacklistStore.addBlacklistEntry(app, "spam.biz");
        // Two spam and two not-spam training rows; the fourth message shares pharmacy, pills and
        // discount with the spam rows only, so it must reach the confidence of 90 set below.
        train(AlertManager.STATUS_TRAINED_SPAM, "Cheap pills from our pharmacy");
        train(AlertManager.STATUS_TRAINED_SPAM, "Pharmacy discount: pills for less");
        train(AlertManager.STATUS_TRAINED_NOT_SPAM, "Agenda of the project meeting");
        train(AlertManager.STATUS_TRAINED_NOT_SPAM, "Photos from the weekend");
        // Phrase matching is off, so the fourth message can only be caught by confidence;
        // auto-move sends spam to the Spam folder and marks it read on the way.
        prefs.edit().putBoolean("spam_block_cyrillic", true).putBoolean("spam_spam_phrases", false)
                .putBoolean("auto_move_spam", true).putBoolean("move_mark_read", true)
                .putInt("spam_confidence", 90).commit();
        // 300000 ms is a five-minute interval, so the ten-minute clock advance below makes the
        // account due.
        insertAccount(app, 300000);
        // the phone has been up longer than the account's check interval
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        ActivityIntents.checkAccounts(app);
        // The starter's start of the service is only recorded by Robolectric; this helper finds
        // that intent and runs the service with it.
        startTheServiceTheStarterAsksFor(app, AppConstants.ACTION_CHECK_MAIL);
        // Only verdict statuses 1 and 2 are counted, so the wait ends once all four delivered
        // messages are judged, whatever status the training rows hold.
        waitForRows("spam_status=1 OR spam_status=2", 4);

        // Keyed by sender, each value holding the status and the reason.
        Map<String, int[]> verdicts = new HashMap<>();
        try (Cursor c = resolver.query(AlertUris.getNotificationTableUri(),
                new String[]{"replyTo", "spam_status", "spam_reason", "folder"}, "spam_status<4", null, null)) {
            while (c.moveToNext()) {
                verdicts.put(c.getString(0), new int[]{c.getInt(1), c.getInt(2)});
                // With auto_move_spam on, a spam row (status 1) must record the Spam folder and
                // any other row the inbox.
                assertEquals(c.getInt(1) == 1 ? "Spam" : "INBOX", c.getString(3));
            }
        }
        assertVerdict(verdicts, "friend@good.org", AlertManager.STATUS_NOT_SPAM, AlertManager.REASON_WHITELIST);
        assertVerdict(verdicts, "promo@spam.biz", AlertManager.STATUS_SPAM, AlertManager.REASON_BLACKLIST);
        assertVerdict(verdicts, "ivan@example.net", AlertManager.STATUS_SPAM, AlertManager.REASON_LANGUAGE);
        assertVerdict(verdicts, "deals@example.com", AlertManager.STATUS_SPAM, AlertManager.REASON_CONFIDENCE);

        // Three of the four are spam and moved, leaving only the whitelisted message in the inbox.
        assertEquals(1, imap.getInbox(user).getMessageCount());
        assertEquals(3, imap.getFolder(user, "Spam").getMessageCount());
        // move_mark_read marks each moved message seen on the way.
        assertEquals(0, imap.getFolder(user, "Spam").getUnseenCount());
        // the message left in the inbox was read without being marked read
        assertEquals(1, imap.getInbox(user).getUnseenCount());
        // Every delivered message counts as checked and every spam verdict as filtered; the
        // blacklist and auto-detection counters each end at one.
        assertEquals(4, prefs.getInt("stat_emails_checked", 0));
        assertEquals(3, prefs.getInt("stat_spam_filtered", 0));
        assertEquals(1, prefs.getInt("stat_blacklisted", 0));
        assertEquals(1, prefs.getInt("stat_auto_detected", 0));
    }

    @Test
    public void aLaterCheckJudgesOnlyWhatArrivedSinceAndCountsSpamPhrases() throws Exception {
        startGreenMail();
        GreenMailUser user = greenMail.setUser("me@example.org", "me", "secret");
        ImapHostManager imap = greenMail.getManagers().getImapHostManager();
        // Phrase detection at sensitivity 1 with auto-move off, so a phrase verdict is recorded
        // but its message stays in the inbox.
        prefs.edit().putBoolean("spam_spam_phrases", true).putInt("spam_spam_sensitivity", 1)
                .putBoolean("auto_move_spam", false).commit();
        insertAccount(app, 300000);
        deliver(user, "boss@example.com", "Weekly report", "The figures are attached below.");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        ActivityIntents.checkAccounts(app);
        startTheServiceTheStarterAsksFor(app, AppConstants.ACTION_CHECK_MAIL);
        // The first check must judge the report before the second message exists, so the second
        // check has exactly one new message.
        waitForRows("spam_status=2", 1);

        deliver(user, "win@example.net", "Act now", "Click here for your free gift!");
        // the next check comes once the interval has passed again
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        ActivityIntents.checkAccounts(app);
        startTheServiceTheStarterAsksFor(app, AppConstants.ACTION_CHECK_MAIL);
        // Waits for the phrase verdict on the second message only.
        waitForRows("spam_status=1 AND spam_reason=" + AlertManager.REASON_SPAM_PHRASES, 1);
        // Gives the scan threads time to write any further row, so the count below would catch the
        // first message being judged twice.
        Thread.sleep(500);
        // the report of the first check is not judged again; without auto_move_spam spam stays put
        try (Cursor c = resolver.query(AlertUris.getNotificationTableUri(), null, null, null, null)) {
            // One row per message; a second verdict on the first message would make it 3.
            assertEquals(2, c.getCount());
        }
        assertEquals(2, imap.getInbox(user).getMessageCount());
    }

    @Test
    public void reloadingTheAccountsSetsTheNextAlarmAtTheirCommonInterval() {
        // Intervals of 10 and 15 minutes.
        insertAccount(app, 600000);
        insertAccount(app, 900000);

        // what the account list sends after a change
        app.sendBroadcast(new Intent(AppConstants.ACTION_RELOAD_ACCOUNTS).setComponent(new ComponentName(app, MailAppServiceStarter.class)));
        // A reload is answered with a scan request, not a mail check.
        startTheServiceTheStarterAsksFor(app, AppConstants.ACTION_SCAN);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertNotNull(next);
        // An elapsed-realtime wake-up alarm, so its trigger time is compared with
        // SystemClock.elapsedRealtime.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.getType());
        // every 5 minutes: the largest step that meets both 10 and 15 minutes
        assertEquals(SystemClock.elapsedRealtime() + 300000, next.getTriggerAtMs());
        // The alarm's PendingIntent sends ACTION_ALARM back to the starter.
        Intent fired = shadowOf(next.operation).getSavedIntent();
        assertEquals(AppConstants.ACTION_ALARM, fired.getAction());
        assertEquals(MailAppServiceStarter.class.getName(), fired.getComponent().getClassName());
    }

    private void startGreenMail() throws InterruptedException {
        greenMail = imapServer();
    }

    /** GreenMail's IMAP on 127.0.0.1, started. */
    public static GreenMail imapServer() throws InterruptedException {
        // 143 is IMAP's port, which MailHelper always uses; another run may still hold it
        for (int attempt = 0; ; attempt++) {
            // A new server on each attempt; after 31 failed starts, about a second apart, the last
            // exception is thrown.
            GreenMail server = new GreenMail(new ServerSetup(143, "127.0.0.1", "imap"));
            try {
                server.start();
                return server;
            } catch (RuntimeException e) {
                if (attempt == 30) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    public static void startTheServiceTheStarterAsksFor(Application app, String action) {
        // Runs the pending main-thread work first, so the broadcast has reached the starter and
        // its service starts are recorded.
        ShadowLooper.idleMainLooper();
        // the app's own start asks the service for other work first (ActivityIntents.startSync)
        Intent started = shadowOf(app).getNextStartedService();
        // Recorded starts are taken in order, and any ahead of the wanted action are dropped.
        while (started != null && !action.equals(started.getAction())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);
        assertEquals(MailAppService.class.getName(), started.getComponent().getClassName());
        // Creates the service, then delivers one start command with flags 0 and start id 1.
        Robolectric.buildService(MailAppService.class, started).create().startCommand(0, 1);
    }

    private void waitForRows(String selection, int expected) throws InterruptedException {
        // Polls every 100 ms for up to 30 seconds of wall time, idling the main looper each round
        // so work posted there can run.
        long end = System.currentTimeMillis() + 30000;
        int count = 0;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try (Cursor c = resolver.query(AlertUris.getNotificationTableUri(), null, selection, null, null)) {
                count = c.getCount();
            }
            if (count >= expected) {
                break;
            }
            Thread.sleep(100);
        }
        // The loop stops at count >= expected, so a count above expected still fails here; on
        // timeout the last count is reported.
        assertEquals(expected, count);
    }

    private static void assertVerdict(Map<String, int[]> verdicts, String sender, int status, int reason) {
        int[] verdict = verdicts.get(sender);
        assertNotNull("no row for " + sender, verdict);
        assertEquals("status of " + sender, status, verdict[0]);
        assertEquals("reason of " + sender, reason, verdict[1]);
    }

    public static void deliver(GreenMailUser user, String from, String subject, String text) throws Exception {
        // GreenMailUser.deliver stores the message straight into the user's inbox, so a bare
        // session with empty properties is enough.
        MimeMessage message = new MimeMessage(Session.getInstance(new java.util.Properties()));
        message.setFrom(new InternetAddress(from));
        message.setRecipients(MimeMessage.RecipientType.TO, "me@example.org");
        // UTF-8 for subject and body keeps Cyrillic text intact for the language rule.
        message.setSubject(subject, "UTF-8");
        message.setText(text, "UTF-8");
        // Unseen on delivery, so the later unseen counts start from every message.
        message.setFlag(Flags.Flag.SEEN, false);
        user.deliver(message);
    }

    /** A history row that the user has confirmed (HistoryFragment's training). */
    private void train(int status, String subject) {
        ContentValues values = new ContentValues();
        values.put("type", 0);
        values.put("replyTo", "someone@example.org");
        // The subject goes into data4 encrypted with AlertManager.TEXT_KEY, and the trained status
        // makes this row training data.
        values.put("data4", Crypto.encrypt(app, AlertManager.TEXT_KEY, subject));
        values.put("spam_status", status);
        resolver.insert(AlertUris.getNotificationTableUri(), values);
    }

    /** An IMAP account on 127.0.0.1 as the account screen saves it (credentials encrypted). */
    public static void insertAccount(Application app, int checkInterval) {
        ContentValues values = new ContentValues();
        values.put("description", "GreenMail");
        values.put("type", 7);
        values.put("serverType", 1);
        values.put("host", "127.0.0.1");
        values.put("use_tls", 0);
        // Encrypted with the same key as the other two credentials; the values match the GreenMail
        // user the tests create.
        values.put("userName", Crypto.encrypt(app, "ENCRYPTION_KEY_PLACEHOLDER", "me"));
        values.put("password", Crypto.encrypt(app, "ENCRYPTION_KEY_PLACEHOLDER", "secret"));
        values.put("emailAddress", Crypto.encrypt(app, "ENCRYPTION_KEY_PLACEHOLDER", "me@example.org"));
        values.put("spamFolderName", "Spam");
        // In milliseconds: 300000 is five minutes.
        values.put("checkInterval", checkInterval);
        // A null URI means the provider refused the row.
        assertTrue(app.getContentResolver().insert(AlertUris.getAccountTableUri(), values) != null);
    }
}
