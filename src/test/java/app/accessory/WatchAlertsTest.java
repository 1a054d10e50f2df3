package app.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import app.alerts.provider.AlertUris;
import app.backup.AppConstants;
import app.prefs.PrefsProvider;

import com.pelvofen.mailapplib.service.mail.MailAppService;

import cards.Card;
import deck.CardDeck;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import parcel.ParcelUtils;

import pebble.PebbleManager;

import sony.SonyAlertService;

import toq.ToqNotifier;

@RunWith(RobolectricTestRunner.class)
public class WatchAlertsTest {

    /** The Pebble phone app's state table: connected, app messages supported. */
    public static class PebbleState extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"connected", "appmsg", "dl", "major", "minor", "point", "tag"});
            cursor.addRow(new Object[]{1, 1, 1, 4, 0, 0, ""});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private int sends(Application app) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.getpebble.action.app.SEND".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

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
        Thread.sleep(2600);
    }

    private static Intent last(Application app, String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    /** Job: a battery alert row whose accessory setting is on sends the alert to the watches. */
    @Test
    public void alertRowWithAccessorySendsToTheWatches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        PrefsProvider.getPreferences(app).edit().putInt("doze_amount", 20).putInt("vibrate", 300).commit();
        app.getContentResolver().query(AlertUris.getBatteryAlertTableUri(), null, null, null, null).close();
        ContentValues cv = new ContentValues();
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
        for (int level : new int[]{62, 25}) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
            ShadowLooper.idleMainLooper();
            Intent forwarded;
            do {
                forwarded = shadowOf(app).getNextStartedService();
            } while (forwarded != null && !AppConstants.ACTION_BATTERY.equals(forwarded.getAction()));
            service.withIntent(forwarded).startCommand(0, start++);
            ShadowLooper.idleMainLooper();
        }
        Intent pebble = last(app, "com.getpebble.action.SEND_NOTIFICATION");
        assertNotNull("Pebble notification sent", pebble);
        Intent metaWatch = last(app, "org.metawatch.manager.NOTIFICATION");
        assertNotNull("MetaWatch notification sent", metaWatch);
        assertEquals(metaWatch.getStringExtra("text"),
                new JSONArray(pebble.getStringExtra("notificationData")).getJSONObject(0).getString("body"));
        assertEquals(300, metaWatch.getIntExtra("vibrate_on", 0));
        Intent sony = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && SonyAlertService.class.getName().equals(started.getComponent().getClassName())) {
                sony = started;
            }
        }
        assertNotNull("Sony service started", sony);
        Robolectric.buildService(SonyAlertService.class, sony).create().startCommand(0, 1);
        assertEquals(metaWatch.getStringExtra("text"), app.getSharedPreferences("sony_alerts", 0).getString("message", null));
        service.destroy();
    }

    @Test
    public void pebbleResendsOnNackAndDropsAfterEightRetries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PebbleState.class, "com.getpebble.android.provider.basalt");
        PebbleManager.setInstance(null);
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
        ToqNotifier.setInstance$cp(null);
        ToqNotifier toq = ToqNotifier.factory.getInstance(app);
        for (int i = 1; i <= 21; i++) {
            toq.showCard(app, "card" + i, "Sender " + i, "Subject " + i, "Body " + i);
        }
        SharedPreferences prefs = app.getSharedPreferences("toq_prefs_file", 0);
        CardDeck deck = (CardDeck) ParcelUtils.deserialize(prefs.getString("deck_of_cards_key", null), CardDeck.CREATOR);
        assertEquals(20, deck.getCards().size());
        Card newest = (Card) deck.getCards().get(0);
        assertEquals("card21", newest.getId());
        assertEquals("Sender 21", newest.getTitle());
        assertEquals("card2", ((Card) deck.getCards().get(19)).getId());
        assertEquals(5, newest.getOptions().length);
    }
}
