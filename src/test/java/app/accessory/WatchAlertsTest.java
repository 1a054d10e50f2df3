/*
 * Follows the app's watch paths end to end under Robolectric. Battery alerts, and new mail found
 * on a GreenMail IMAP server, are traced to their Pebble, MetaWatch, Sony, Wear and Toq outputs.
 * Commands coming back from the watches are traced to the notification table, the system
 * notifications and the mail server. The tests share the Robolectric application, and the
 * PebbleManager and ToqNotifier singletons are reset with setInstance(null) so they are built on
 * it. Outputs are found by scanning the shadow application's recorded broadcasts and started
 * services. Work done off the main thread is awaited by loops that idle the main looper and give
 * up after a timeout.
 */
package app.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.content.pm.ApplicationInfo;
import android.os.BatteryManager;
import android.os.Looper;

import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import app.account.scan.MailScanTest;
import app.alerts.provider.AlertUris;
import app.backup.ActivityIntents;
import app.backup.AppConstants;
import app.prefs.PrefsProvider;

import com.getpebble.android.kit.util.PebbleDictionary;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.ConfigureAccessoriesActivity;
import com.pelvofen.mailapplib.androidnotification.WearAppReceiveService;
import com.pelvofen.mailapplib.androidnotification.WearAppSendService;
import com.pelvofen.mailapplib.receiver.CommandReceiver;
import com.pelvofen.mailapplib.service.mail.MailAppService;

import cards.Card;

import commands.CommandKeys;
import commands.PendingIntentActions;
import deck.CardDeck;

import events.CardListener;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import notifications.AlertSender;

import parcel.ParcelUtils;

import pebble.PebbleManager;

import sony.SonyAlertService;

import toq.ToqNotifier;

/**
 * Robolectric runs each test on an emulated framework whose shadow application records every
 * broadcast sent and every service start requested, which the helpers below search.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchAlertsTest {

    /** The Pebble phone app's state table: connected, app messages supported. */
    public static class PebbleState extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Every query gets this same single row, whatever its uri, projection or selection;
            // the write methods change nothing and report zero rows.
            MatrixCursor cursor = new MatrixCursor(new String[]{"connected", "appmsg", "dl", "major", "minor", "point", "tag"});
            cursor.addRow(new Object[]{1, 1, 1, 4, 0, 0, ""});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Counts every app-message send broadcast recorded since the application started, so callers
     * compare a count taken before an action with one taken after it.
     */
    private int sends(Application app) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.getpebble.action.app.SEND".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Each nack names transaction 5, the one the resend test opens with sendNotification(5, true),
     * and is delivered by idling the main looper.
     */
    private void nack(Application app, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Intent intent = new Intent("com.getpebble.action.app.RECEIVE_NACK");
            intent.putExtra("uuid", AppConstants.PEBBLE_UUID);
            intent.putExtra("transaction_id", 5);
            app.sendBroadcast(intent);
            shadowOf(Looper.getMainLooper()).idle();
            // Staggered so that the retry threads count one after another.
            Thread.sleep(150);
        }
        // The closing wait lets resends started by the nacks broadcast before the caller counts
        // them; seven nacks take about 7 × 150 ms + 2600 ms, roughly 3.65 s.
        Thread.sleep(2600);
    }

    /**
     * A later match overwrites an earlier one, so the most recent broadcast with the action is
     * returned, or null when none was sent.
     */
    private static Intent last(Application app, String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    /** Picks the device in the given row of the accessory screen's device list. */
    private static void chooseAccessory(int device) {
        // A fresh activity is built and set up on each call, so the choice goes through the
        // screen's own list rather than through preferences.
        FragmentManager fm = Robolectric.buildActivity(ConfigureAccessoriesActivity.class).setup().get().getSupportFragmentManager();
        ListView rows = ((ListFragment) fm.findFragmentByTag("configureAccessoriesFragment")).getListView();
        ListAdapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is inflated anew through getView to read its id, and only the row whose id
            // is R.id.accessory is clicked, which opens the device dialog.
            if (adapter.getView(i, null, rows).getId() == R.id.accessory) rows.performItemClick(adapter.getView(i, null, rows), i, i);
        }
        // Idling commits the dialog fragment, so findFragmentByTag can find it on the next line.
        ShadowLooper.idleMainLooper();
        ListView devices = fm.findFragmentByTag("accessory_dialog").getView().findViewById(R.id.lst);
        // The device index is a row position in the dialog's list; in the tests, row 1 stores 3 in
        // current_accessory and row 2 stores 0.
        devices.performItemClick(devices.getAdapter().getView(device, null, devices), device, device);
    }

    /** Ann's mail in the inbox of an account on GreenMail, whose check the app starts. */
    private static GreenMailUser checkANewMail(Application app, GreenMail greenMail) throws Exception {
        GreenMailUser me = greenMail.setUser("me@example.org", "me", "secret");
        // The mail is in the inbox and its sender is whitelisted before the account exists and the
        // check starts, so both are in place for the first scan.
        MailScanTest.deliver(me, "ann@example.com", "Lunch on Friday?", "See you at noon.");
        AlertUris.WhitelistStore.addWhitelistEntry(app, "ann@example.com");
        MailScanTest.insertAccount(app, 300000);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        ActivityIntents.checkAccounts(app);
        // The service the check asks for is run by hand; the scan's results arrive later, which is
        // why callers poll for them.
        MailScanTest.startTheServiceTheStarterAsksFor(app, AppConstants.ACTION_CHECK_MAIL);
        return me;
    }

    /** A changed data item as the watch wrote it. */
    private static DataEvent dataEvent(PutDataRequest request) {
        // The item returns the request's uri and bytes unchanged and has no assets; setData
        // throws, so any attempt to change the item fails the test.
        DataItem item = new DataItem() {
            @Override public Uri getUri() { return request.getUri(); }
            @Override public byte[] getData() { return request.getData(); }
            @Override public DataItem setData(byte[] data) { throw new UnsupportedOperationException(); }
            @Override public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
            @Override public DataItem freeze() { return this; }
            @Override public boolean isDataValid() { return true; }
        };
        // Each event reports TYPE_CHANGED and serves as its own frozen copy.
        return new DataEvent() {
            @Override public DataItem getDataItem() { return item; }
            @Override public int getType() { return DataEvent.TYPE_CHANGED; }
            @Override public DataEvent freeze() { return this; }
            @Override public boolean isDataValid() { return true; }
        };
    }

    /** Job: a battery alert row whose accessory setting is on sends the alert to the watches. */
    @Test
    public void alertRowWithAccessorySendsToTheWatches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        PrefsProvider.getPreferences(app).edit().putInt("doze_amount", 20).putInt("vibrate", 300).commit();
        app.getContentResolver().query(AlertUris.getBatteryAlertTableUri(), null, null, null, null).close();
        ContentValues cv = new ContentValues();
        // The row triggers at 30, is enabled but not yet active, and has showAccessory set to 1,
        // which is the setting under test.
        cv.put("triggerLevel", 30);
        cv.put("displayName", "Chime");
        cv.put("soundFile", "Alerts/Default/Chime.wav");
        cv.put("soundType", 8);
        cv.put("active", 0);
        cv.put("enabled", 1);
        cv.put("overrideNotifications", 1);
        cv.put("showAccessory", 1);
        app.getContentResolver().insert(AlertUris.getBatteryAlertTableUri(), cv);
        ServiceController<MailAppService> service = Robolectric.buildService(MailAppService.class).create();
        int start = 1;
        // The level reads 62 of 100, above the trigger of 30, and then 25, below it, so it drops
        // across the row's level between the two readings.
        for (int level : new int[]{62, 25}) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
            ShadowLooper.idleMainLooper();
            Intent forwarded;
            // The battery broadcast makes the app request services; requests before the
            // ACTION_BATTERY one are skipped, and the found intent is passed to the service by
            // hand because Robolectric does not start services itself.
            do {
                forwarded = shadowOf(app).getNextStartedService();
            } while (forwarded != null && !AppConstants.ACTION_BATTERY.equals(forwarded.getAction()));
            // startId rises 1, 2, as it would for repeated starts of one service.
            service.withIntent(forwarded).startCommand(0, start++);
            ShadowLooper.idleMainLooper();
        }
        Intent pebble = last(app, "com.getpebble.action.SEND_NOTIFICATION");
        assertNotNull("Pebble notification sent", pebble);
        Intent metaWatch = last(app, "org.metawatch.manager.NOTIFICATION");
        assertNotNull("MetaWatch notification sent", metaWatch);
        // The MetaWatch text must equal the body of the first entry in the Pebble notification's
        // JSON array, so both watches received the same message.
        assertEquals(metaWatch.getStringExtra("text"),
                new JSONArray(pebble.getStringExtra("notificationData")).getJSONObject(0).getString("body"));
        // 300 is the vibrate preference written at the start of the test.
        assertEquals(300, metaWatch.getIntExtra("vibrate_on", 0));
        Intent sony = null;
        // Drains the remaining service starts and keeps the last SonyAlertService one; the other
        // starts are ignored.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && SonyAlertService.class.getName().equals(started.getComponent().getClassName())) {
                sony = started;
            }
        }
        assertNotNull("Sony service started", sony);
        Robolectric.buildService(SonyAlertService.class, sony).create().startCommand(0, 1);
        // The Sony service stores its message in the sony_alerts preferences, where it must match
        // the text sent to the other watches.
        assertEquals(metaWatch.getStringExtra("text"), app.getSharedPreferences("sony_alerts", 0).getString("message", null));
        service.destroy();
    }

    /**
     * Done-when: the Pebble chosen in the accessory screen, a mail check finds a new mail; its
     * sender and subject reach PebbleKit's send, the watch's clear command marks the row, and the Toq
     * card's "Delete message" deletes the mail on its server.
     */
    @Test
    public void newMailReachesThePebbleAndItsCommandChangesTheRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The fake state table is registered under the authority the Pebble library reads, and the
        // manager singleton is dropped so that it is rebuilt against that table.
        Robolectric.setupContentProvider(PebbleState.class, "com.getpebble.android.provider.basalt");
        PebbleManager.setInstance(null);
        // the first run turns watch alerts on when it finds a watch; the Wear app is on too
        PrefsProvider.getPreferences(app).edit().putInt("doze_amount", 20).putBoolean("show_accessory", true)
                .putBoolean("enable_watch_app", true).commit();
        chooseAccessory(1); // Pebble
        // Row 1 of the device dialog stores accessory 3.
        assertEquals(3, PrefsProvider.getPreferences(app).getInt("current_accessory", -1));

        GreenMail greenMail = MailScanTest.imapServer();
        try {
            GreenMailUser me = checkANewMail(app, greenMail);
            PebbleDictionary summary = null;
            // Polls for up to 30 s, idling the main looper each round; the whole broadcast list is
            // rescanned each time, and the last send that carries a string under key 3 wins.
            for (long end = System.currentTimeMillis() + 30000; summary == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
                ShadowLooper.idleMainLooper();
                for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                    PebbleDictionary data = "com.getpebble.action.app.SEND".equals(intent.getAction())
                            ? PebbleDictionary.fromJson(intent.getStringExtra("msg_data")) : null;
                    if (data != null && data.getString(3) != null) summary = data;
                }
            }
            assertNotNull("summary sent to the Pebble app", summary);
            // As the assertions show, key 2 holds the sender, key 3 the subject and key 0 the
            // notification row's id.
            assertEquals("ann@example.com", summary.getString(2));
            assertEquals("Lunch on Friday?", summary.getString(3));
            Intent wear = null;
            // Keeps the last WearAppSendService start, whose text extra must be the subject.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (WearAppSendService.class.getName().equals(started.getComponent().getClassName())) wear = started;
            }
            assertEquals("Lunch on Friday?", wear.getStringExtra("text"));

            // the watch's "clear" (key 9 = 3) for the row in key 0
            String row = summary.getString(0);
            PebbleDictionary command = new PebbleDictionary();
            command.addString(0, row);
            command.addInt8(9, (byte) 3);
            // The app has to echo transaction 7 in its ACK broadcast, as checked below.
            app.sendBroadcast(new Intent("com.getpebble.action.app.RECEIVE").putExtra("uuid", AppConstants.PEBBLE_UUID)
                    .putExtra("transaction_id", 7).putExtra("msg_data", command.toJsonString()));
            ShadowLooper.idleMainLooper();
            // The id from key 0 is the notification table's _id; after the clear command,
            // cancelled is 1 and replyTo still holds the sender.
            try (Cursor c = app.getContentResolver().query(AlertUris.getNotificationTableUri(), new String[]{"cancelled", "replyTo"},
                    "_id=?", new String[]{row}, null)) {
                c.moveToFirst();
                assertEquals(1, c.getInt(0));
                assertEquals("ann@example.com", c.getString(1));
            }
            assertEquals(7, last(app, "com.getpebble.action.app.ACK").getIntExtra("transaction_id", -1));

            // the Toq's menu on that row's card: "Delete message" deletes the mail on its server
            MailFolder inbox = greenMail.getManagers().getImapHostManager().getInbox(me);
            assertEquals(1, inbox.getMessageCount());
            // The notifier is rebuilt on this application, and its private cardListener field is
            // read by reflection so the test can invoke the menu callback the Toq side would call.
            ToqNotifier.setInstance(null);
            Field menu = ToqNotifier.class.getDeclaredField("cardListener");
            menu.setAccessible(true);
            ((CardListener) menu.get(ToqNotifier.factory.getInstance(app))).onMenuOptionSelected(row, app.getString(R.string.delete_message));
            // The delete on the server finishes off the main thread, so the inbox count is polled
            // for up to 10 s.
            for (long end = System.currentTimeMillis() + 10000; inbox.getMessageCount() > 0 && System.currentTimeMillis() < end; Thread.sleep(100)) {
                ShadowLooper.idleMainLooper();
            }
            assertEquals(0, inbox.getMessageCount());
        } finally {
            // Stopped in finally so the server stops even when an assertion fails.
            greenMail.stop();
        }
    }

    /**
     * The Wear app's data items as Play services hands them on: op 4 (the watch dismissed it)
     * cancels the phone's notification, op 3 (a command or reply picked on the watch) goes to
     * CommandReceiver as the watch's string command.
     */
    @Test
    public void wearAppCommandsReachThePhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Both data items name 8192, so 8193 staying posted shows that only the named notification
        // is cancelled.
        nm.notify(8192, new Notification());
        nm.notify(8193, new Notification());
        List<DataEvent> events = new ArrayList<>();
        // The op 4 item comes first, then op 3, each with the same fields; the map also carries
        // the command action under the app's action key.
        for (int op : new int[]{4, 3}) {
            PutDataMapRequest item = PutDataMapRequest.create("/watch-only");
            item.getDataMap().putInt("op", op);
            item.getDataMap().putInt("notification_id", 8192);
            item.getDataMap().putInt("notification_info_id", 5);
            item.getDataMap().putInt("cmd_id", 100);
            // The command that arrives carries "On my way", so the bold markup is removed on the
            // way.
            item.getDataMap().putString("string_data", "<b>On my way</b>");
            item.getDataMap().putString(CommandKeys.INSTANCE.actionKey(app), PendingIntentActions.INSTANCE.getCommandAction(app));
            events.add(dataEvent(item.asPutDataRequest()));
        }
        // Play services (not on this machine) would bind the service and hand the items on; its
        // own buffer rows fail under the JVM's access checks (DataBufferRef.getString), so the
        // events are plain ones
        Robolectric.buildService(WearAppReceiveService.class).get().onDataChanged(new DataEventBuffer(DataHolder.empty(0)) {
            @Override public Iterator<DataEvent> iterator() { return events.iterator(); }
        });

        assertNull(shadowOf(nm).getNotification(8192));
        assertNotNull(shadowOf(nm).getNotification(8193));
        // The last command broadcast must target CommandReceiver and carry the item's cmd_id and
        // notification_info_id, with is_wear_app_cmd set to 1.
        Intent command = last(app, PendingIntentActions.INSTANCE.getCommandAction(app));
        assertEquals(CommandReceiver.class.getName(), command.getComponent().getClassName());
        assertEquals(100, command.getIntExtra("cmd_id", -1));
        assertEquals(5, command.getIntExtra("notification_info_id", -1));
        assertEquals(1, command.getIntExtra("is_wear_app_cmd", 0));
        assertEquals("On my way", command.getStringExtra("string_data"));
    }

    /**
     * Both Wear services are created and a new mail's send starts; with no Play services here the
     * connection fails and the service ends that as its callback says, with no crash.
     */
    @Test
    public void wearServicesStartAndANewMailSendEndsOnTheFailedConnection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(WearAppReceiveService.class).create().startCommand(0, 1);
        // The send requests WearAppSendService; its start intent is taken from the shadow list and
        // run by hand.
        AlertSender.INSTANCE.sendWatchAppNotification(app, 8192, 5, "ann@example.com", "ann@example.com", "Lunch on Friday?", null);
        Robolectric.buildService(WearAppSendService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        boolean failed = false;
        // Play services' availability check runs off the main thread
        for (long end = System.currentTimeMillis() + 10000; !failed && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(WearAppSendService.class.getName())) {
                failed |= item.msg.startsWith("Failed to connect to Google API Client");
            }
        }
        assertTrue("the failed connection reached the service's callback", failed);
    }

    /** Done-when: the Toq chosen in the accessory screen, a new mail's sender and subject reach its deck. */
    @Test
    public void newMailReachesTheToqDeck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ToqNotifier.setInstance(null);
        PrefsProvider.getPreferences(app).edit().putInt("doze_amount", 20).putBoolean("show_accessory", true).commit();
        // Row 2 of the device dialog stores accessory 0.
        chooseAccessory(2); // Toq
        assertEquals(0, PrefsProvider.getPreferences(app).getInt("current_accessory", -1));

        GreenMail greenMail = MailScanTest.imapServer();
        try {
            checkANewMail(app, greenMail);
            // The Toq deck sits in the toq_watch preferences as a parcel string, which is polled
            // for up to 30 s until it holds a card; the first card's title is the sender and its
            // footer the subject.
            SharedPreferences watch = app.getSharedPreferences("toq_watch", 0);
            Card card = null;
            for (long end = System.currentTimeMillis() + 30000; card == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
                ShadowLooper.idleMainLooper();
                String cards = watch.getString("cards", null);
                CardDeck deck = cards == null ? null : (CardDeck) ParcelUtils.deserialize(cards, CardDeck.CREATOR);
                if (deck != null && deck.getCards().size() > 0) card = (Card) deck.getCards().get(0);
            }
            assertNotNull("a card on the Toq's deck", card);
            assertEquals("ann@example.com", card.getTitle());
            assertEquals("Lunch on Friday?", card.getFooter());
        } finally {
            greenMail.stop();
        }
    }

    /**
     * Seven nacks leave seven retries and seven extra sends; after that, one more nack still keeps
     * transaction 5, and the one after it drops the transaction.
     */
    @Test
    public void pebbleResendsOnNackAndDropsAfterEightRetries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PebbleState.class, "com.getpebble.android.provider.basalt");
        PebbleManager.setInstance(null);
        // The manager is obtained on this application; sendNotification(5, true) opens transaction
        // 5, and its first send sets the baseline count.
        PebbleManager manager = PebbleManager.Companion.obtain(app);
        manager.sendNotification(5, true);
        int first = sends(app);

        nack(app, 7);
        PebbleManager.Transaction transaction = PebbleManager.lookupTransaction(manager, 5);
        assertNotNull(transaction);
        assertEquals(7, transaction.getRetries());
        // Each nack resends the unacknowledged summary.
        assertEquals(first + 7, sends(app));

        // The eighth resend wears it out; the next nack drops it.
        nack(app, 1);
        assertNotNull(PebbleManager.lookupTransaction(manager, 5));
        nack(app, 1);
        assertNull(PebbleManager.lookupTransaction(manager, 5));
    }

    @Test
    public void toqDeckKeepsTheNewestTwentyCards() {
        Application app = RuntimeEnvironment.getApplication();
        // The notifier is one per process; start it on this test's application.
        ToqNotifier.setInstance(null);
        ToqNotifier toq = ToqNotifier.factory.getInstance(app);
        // Twenty-one cards go into a deck that keeps twenty, newest first: index 0 is card21 and
        // index 19 is card2, so card1, the oldest, is dropped.
        for (int i = 1; i <= 21; i++) {
            toq.showCard(app, "card" + i, "Sender " + i, "Subject " + i, "Body " + i);
        }
        SharedPreferences prefs = app.getSharedPreferences("toq_prefs_file", 0);
        // The deck is read back from toq_prefs_file, where showCard stored it, and rebuilt with
        // the CardDeck creator.
        CardDeck deck = (CardDeck) ParcelUtils.deserialize(prefs.getString("deck_of_cards_key", null), CardDeck.CREATOR);
        assertEquals(20, deck.getCards().size());
        Card newest = (Card) deck.getCards().get(0);
        assertEquals("card21", newest.getId());
        assertEquals("Sender 21", newest.getTitle());
        assertEquals("card2", ((Card) deck.getCards().get(19)).getId());
        // The newest card carries five menu options.
        assertEquals(5, newest.getOptions().length);
    }
}
