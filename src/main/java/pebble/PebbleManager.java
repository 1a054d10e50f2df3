/*
 * Sends notifications to a Pebble watch app and acts on commands the watch sends back.
 * sendNotification builds a summary dictionary and a body dictionary, stores them as a pending
 * Transaction, and sends the summary using the notification id as its transaction id. Each ack
 * from the watch moves that transaction forward: the first ack sends the body and the second
 * removes the transaction. A nack starts a background resend of every pending transaction and
 * drops one transaction that has failed too often. Data messages from the watch carry a command
 * that deletes, replies to or clears the notification, and each one is acked back.
 */
package pebble;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.backup.AppConstants;
import app.backup.ActivityIntents;

import app.alerts.provider.AlertUris;

import androidx.preference.PreferenceManager;

import logging.Logger;

import crypto.Crypto;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public final class PebbleManager {
    /**
     * Shared instance, created lazily by Companion.obtain and reused on later calls.
     */
    private static PebbleManager instance;
    public static final Companion Companion = new Companion(null);
    private static final String TAG = PebbleManager.class.getName();
    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Pending two-phase sends, matched by notification id. Adds and removes lock on the manager,
     * and readers walk a copy rather than the live list.
     */
    private final ArrayList transactions;
    /**
     * Controls diagnostic logging. Only obtain turns it on, so it stays false while the
     * constructor runs.
     */
    private boolean verbose;

    public static final class Companion {
        private Companion() {
        }

        /**
         * Synchronized so two first-time callers cannot build two managers. Preferences are read
         * again on every call, so verbose can switch on after the instance already exists.
         */
        public final synchronized PebbleManager obtain(Context context) {
            PebbleManager pebbleManager;
            boolean showAccessory;
            Intrinsics.checkNotNullParameter(context, "context");
            if (PebbleManager.getInstance() != null) {
                pebbleManager = PebbleManager.getInstance();
            } else {
                pebbleManager = null;
            }
            if (pebbleManager == null) {
                PebbleManager pebbleManager2 = new PebbleManager(context, null);
                PebbleManager.setInstance(pebbleManager2);
                pebbleManager = pebbleManager2;
            }
            SharedPreferences preferences2 = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences2.getBoolean("show_accessory", false)) {
                showAccessory = true;
            } else {
                showAccessory = false;
            }
            // Verbose is switched on only when show_accessory is true and current_accessory equals
            // 3. No branch here switches it back off.
            if (showAccessory && preferences2.getInt("current_accessory", -1) == 3) {
                PebbleManager.setVerbose(pebbleManager, true);
            }
            return pebbleManager;
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Holds one notification's two dictionaries and its progress. bodyPhase is false while the
     * summary is awaiting an ack and true once the body has been sent. resendTransactions raises
     * retries and removeFailedTransactions reads it.
     */
    public final class Transaction {
        private boolean bodyPhase;
        private PebbleDictionary body;
        private int notificationId;
        private int retries;
        private PebbleDictionary summary;

        public final PebbleDictionary getBody() {
            return this.body;
        }

        public final int getNotificationId() {
            return this.notificationId;
        }

        public final PebbleDictionary getSummary() {
            return this.summary;
        }

        public final boolean isBodyPhase() {
            return this.bodyPhase;
        }

        public final int getRetries() {
            return this.retries;
        }

        public final void setBody(PebbleDictionary pebbleDictionary) {
            this.body = pebbleDictionary;
        }

        public final void setBodyPhase(boolean bodyPhase) {
            this.bodyPhase = bodyPhase;
        }

        public final void setNotificationId(int notificationId) {
            this.notificationId = notificationId;
        }

        public final void setRetries(int retries) {
            this.retries = retries;
        }

        public final void setSummary(PebbleDictionary pebbleDictionary) {
            this.summary = pebbleDictionary;
        }
    }

    private final void clearNotificationData(final int notificationId) {
        // The notification id is passed as a string key, matching how the other ActivityIntents
        // calls here identify a notification.
        ActivityIntents.Companion.clearData(this.context, String.valueOf(notificationId));
    }

    private final void deleteNotificationInBackground(final int notificationId) {
        new Thread(new Runnable() {
            public final void run() {
                // Keeps the deleteCard call off the thread that delivered the watch message.
                PebbleManager.deleteNotificationNow(PebbleManager.this, notificationId);
            }
        }).start();
    }

    /**
     * Runs on its own thread; the delete result is handed to broadcastResult.
     */
    private static final void deleteNotificationNow(PebbleManager pebbleManager, int notificationId) {
        Intrinsics.checkNotNullParameter(pebbleManager, "this$0");
        Context context2 = pebbleManager.context;
        // The boolean result is broadcast whether the delete succeeded or not.
        boolean deleteNotification = ActivityIntents.Companion.deleteCard(context2, String.valueOf(notificationId));
        ActivityIntents.Companion.broadcastResult(context2, deleteNotification);
    }

    private final void sendAccessoryAction1(int notificationId) {
        // The action data stored under this preference key is passed on unchanged and sent as the
        // reply for this notification.
        runAccessoryActionAsync(notificationId, this.preferences.getString("accessory_action1_data", ""));
    }

    private final void sendAccessoryAction2(int notificationId) {
        runAccessoryActionAsync(notificationId, this.preferences.getString("accessory_action2_data", ""));
    }

    /**
     * Failure to create or start the thread is caught, including Errors through the Throwable
     * branch. In that case no resend happens for this nack, and the failure is logged only in
     * verbose mode.
     */
    private final void startRetryThread() {
        try {
            new Thread(new Runnable() {
                public final void run() {
                    PebbleManager.resendTransactions(PebbleManager.this);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            if (this.verbose) {
                Logger.error(TAG, "Cannot start pebble retry thread 001 -- memory leak in pebble SDK?");
            }
        } catch (Throwable th) {
            th.printStackTrace();
            if (this.verbose) {
                Logger.error(TAG, "Cannot start pebble retry thread 002 -- memory leak in pebble SDK?");
            }
        }
    }

    private static final void resendTransactions(PebbleManager pebbleManager) {
        Intrinsics.checkNotNullParameter(pebbleManager, "this$0");
        Iterator it;
        synchronized (pebbleManager) {
            // A snapshot is taken under the lock, so the slow sends below run without holding it
            // and other threads can still add or remove transactions.
            it = new ArrayList(pebbleManager.transactions).iterator();
        }
        while (it.hasNext()) {
            Transaction transaction = (Transaction) it.next();
            try {
                // Waits two seconds before each resend, so three pending transactions take about
                // six seconds in total. An interrupt is printed and the loop carries on.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (transaction != null) {
                try {
                    // The dictionary to resend depends on the phase: the summary until its ack
                    // arrives, then the body. The notification id is reused as the transaction id
                    // so later acks still match.
                    if (!transaction.isBodyPhase()) {
                        PebbleKit.sendDataToPebbleWithTransactionId(pebbleManager.context, AppConstants.PEBBLE_UUID, transaction.getSummary(), transaction.getNotificationId());
                    } else {
                        PebbleKit.sendDataToPebbleWithTransactionId(pebbleManager.context, AppConstants.PEBBLE_UUID, transaction.getBody(), transaction.getNotificationId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (transaction != null) {
                synchronized (pebbleManager) {
                    // The count goes up even when the send threw, so every pass over the snapshot
                    // counts as one attempt toward the threshold in removeFailedTransactions.
                    transaction.setRetries(transaction.getRetries() + 1);
                }
            } else {
                Logger.warn(TAG, "Warning: transaction is null");
            }
        }
    }

    private final void sendToWatch(final int notificationId, PebbleDictionary pebbleDictionary) {
        // Unlike sendNotification, an unsupported firmware only produces a log message here and
        // the send still goes ahead.
        if (!PebbleKit.areAppMessagesSupported(this.context) && this.verbose) {
            Log.i(TAG, "Sorry pebble firmware too old cannot send message to the watch app");
        }
        PebbleKit.startAppOnPebble(this.context, AppConstants.PEBBLE_UUID);
        PebbleKit.sendDataToPebbleWithTransactionId(this.context, AppConstants.PEBBLE_UUID, pebbleDictionary, notificationId);
    }

    private final void sendPing() {
        if (!PebbleKit.areAppMessagesSupported(this.context) && this.verbose) {
            Log.i(TAG, "Sorry pebble firmware too old cannot send message to the watch app");
        }
        PebbleDictionary pebbleDictionary = new PebbleDictionary();
        // Key 6 with value 1 makes up the whole ping message. Its fixed transaction id 2147483646
        // is not added as a Transaction, so an ack for it finds nothing unless a notification has
        // that same id.
        pebbleDictionary.addInt8(6, (byte) 1);
        PebbleKit.sendDataToPebbleWithTransactionId(this.context, AppConstants.PEBBLE_UUID, pebbleDictionary, 2147483646);
    }

    /**
     * The static methods from here to setVerbose let the anonymous receivers and runnables reach
     * private members. Each one forwards to a single instance method or field.
     */
    public static final void pruneFailedTransactions(PebbleManager pebbleManager) {
        pebbleManager.removeFailedTransactions();
    }

    public static final void completeTransaction(PebbleManager pebbleManager, int notificationId) {
        pebbleManager.removeTransaction(notificationId);
    }

    public static final Transaction lookupTransaction(PebbleManager pebbleManager, int notificationId) {
        return pebbleManager.findTransaction(notificationId);
    }

    public static final Context getContext(PebbleManager pebbleManager) {
        return pebbleManager.context;
    }

    public static final PebbleManager getInstance() {
        return instance;
    }

    public static final boolean isVerbose(PebbleManager pebbleManager) {
        return pebbleManager.verbose;
    }

    public static final String getTag() {
        return TAG;
    }

    public static final void deleteNotificationAsync(PebbleManager pebbleManager, int notificationId) {
        pebbleManager.deleteNotificationInBackground(notificationId);
    }

    public static final void clearNotification(PebbleManager pebbleManager, int notificationId) {
        pebbleManager.clearNotificationData(notificationId);
    }

    public static final void triggerAccessoryAction1(PebbleManager pebbleManager, int notificationId) {
        pebbleManager.sendAccessoryAction1(notificationId);
    }

    public static final void triggerAccessoryAction2(PebbleManager pebbleManager, int notificationId) {
        pebbleManager.sendAccessoryAction2(notificationId);
    }

    public static final void startRetry(PebbleManager pebbleManager) {
        pebbleManager.startRetryThread();
    }

    public static final void sendDictionary(PebbleManager pebbleManager, int notificationId, PebbleDictionary pebbleDictionary) {
        pebbleManager.sendToWatch(notificationId, pebbleDictionary);
    }

    public static final void setInstance(PebbleManager pebbleManager) {
        instance = pebbleManager;
    }

    public static final void setVerbose(PebbleManager pebbleManager, boolean verbose) {
        pebbleManager.verbose = verbose;
    }

    // Drops the first transaction found that has been retried 8 times or more
    private final void removeFailedTransactions() {
        synchronized (this) {
            // The lock is already held for the whole method, so the inner lock below re-enters the
            // same monitor. Java monitors are reentrant, so this does not deadlock.
            ArrayList<Transaction> arrayList = new ArrayList<>(this.transactions);
            ArrayList<Transaction> arrayList2 = new ArrayList<>();
            for (Transaction transaction : arrayList) {
                // Retries are raised only by resendTransactions, so a transaction reaches this
                // threshold only after at least eight resend passes.
                if (transaction.getRetries() >= 8) {
                    arrayList2.add(transaction);
                    break;
                }
            }
            for (Transaction transaction : arrayList2) {
                synchronized (this) {
                    this.transactions.remove(transaction);
                }
            }
        }
    }

    private final void addTransaction(Transaction transaction) {
        synchronized (this) {
            synchronized (this) {
                this.transactions.add(transaction);
            }
        }
    }

    private final void removeTransaction(final int notificationId) {
        try {
            // Matching on a copy keeps the search free of concurrent changes. The lock is taken
            // only for the removal, and when several transactions share an id only the first is
            // removed.
            Iterator it = new ArrayList(this.transactions).iterator();
            Object obj;
            while (true) {
                if (!it.hasNext()) {
                    obj = null;
                    break;
                }
                Object next = it.next();
                if (((Transaction) next).getNotificationId() == notificationId) {
                    obj = next;
                    break;
                }
            }
            Transaction transaction = (Transaction) obj;
            // An id with no match, such as a duplicate ack, leaves the list unchanged.
            if (transaction != null) {
                synchronized (this) {
                    this.transactions.remove(transaction);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final Transaction findTransaction(final int notificationId) {
        // Returns the first transaction with this id, or null when none is pending. The ack
        // handler treats null as an unknown transaction.
        Iterator it = new ArrayList(this.transactions).iterator();
        while (true) {
            if (!it.hasNext()) {
                return null;
            }
            Object next = it.next();
            if (((Transaction) next).getNotificationId() == notificationId) {
                return (Transaction) next;
            }
        }
    }

    private final void runAccessoryActionAsync(final int notificationId, final String actionData) {
        new Thread(new Runnable() {
            public final void run() {
                PebbleManager.runAccessoryAction(PebbleManager.this, notificationId, actionData);
            }
        }).start();
    }

    /**
     * Runs off the calling thread; the reply result is handed to broadcastResult.
     */
    private static final void runAccessoryAction(PebbleManager pebbleManager, int notificationId, String actionData) {
        Intrinsics.checkNotNullParameter(pebbleManager, "this$0");
        Context context2 = pebbleManager.context;
        // Sends the stored action data as a reply to the notification identified by its id string.
        // The null argument is passed as given.
        boolean runAccessory = ActivityIntents.Companion.sendReply(context2, null, String.valueOf(notificationId), actionData);
        ActivityIntents.Companion.broadcastResult(context2, runAccessory);
    }

    private final void fillFromCursor(int notificationId, PebbleDictionary pebbleDictionary, PebbleDictionary pebbleDictionary2) {
        ContentResolver contentResolver = this.context.getContentResolver();
        Uri notificationTableUri = AlertUris.INSTANCE.getNotificationTableUri();
        // Looks up the single alert row whose _id equals the notification id.
        Cursor cursor = contentResolver.query(notificationTableUri, null, "_id=?", new String[]{String.valueOf(notificationId)}, null);
        try {
            // When the cursor is null or has no rows, both dictionaries stay empty, and
            // sendNotification still sends the empty summary.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                pebbleDictionary.addString(0, String.valueOf(notificationId));
                // Time is sent as whole seconds since the epoch, narrowed to int.
                pebbleDictionary.addInt32(1, (int) (System.currentTimeMillis() / 1000));
                String string = cursor.getString(cursor.getColumnIndex("replyTo"));
                pebbleDictionary.addString(2, string);
                String string2 = cursor.getString(cursor.getColumnIndex("data4"));
                try {
                    Context context2 = this.context;
                    Intrinsics.checkNotNullExpressionValue(string2, "subject");
                    // Both subject and body are decrypted with the same fixed key string. If the
                    // decrypt throws, the stored value is kept and the subject is not shortened.
                    string2 = Crypto.INSTANCE.decrypt(context2, "alrt_lg_snd_40_drellf_gl_4a1_5b2_90a_", string2);
                    int length = string2.length();
                    // Keeps at most 64 characters, so an 80-character subject becomes its first 64
                    // and a 20-character subject is kept whole.
                    int end = length > 64 ? 64 : length;
                    Intrinsics.checkNotNullExpressionValue(string2, "subject");
                    String substring = string2.substring(0, end);
                    Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String…ing(startIndex, endIndex)");
                    string2 = substring;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pebbleDictionary.addString(3, string2);
                // The stored int is narrowed to a byte, so values above 127 wrap around; for
                // example, 200 becomes -56.
                pebbleDictionary.addInt8(5, (byte) this.preferences.getInt("accessory_pebble_vibration_pattern", 0));
                // getOffset gives milliseconds including daylight saving; dividing by 1000 sends
                // seconds, so UTC+2 gives 7200000 ms, sent as 7200.
                pebbleDictionary.addInt32(7, TimeZone.getDefault().getOffset(new Date().getTime()) / 1000);
                pebbleDictionary.addString(8, String.valueOf(notificationId));
                String string3 = cursor.getString(cursor.getColumnIndex("data3"));
                try {
                    Context context2 = this.context;
                    Intrinsics.checkNotNullExpressionValue(string3, "body");
                    String decrypt2 = Crypto.INSTANCE.decrypt(context2, "alrt_lg_snd_40_drellf_gl_4a1_5b2_90a_", string3);
                    string3 = decrypt2;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A null body is replaced so that the length check below cannot throw.
                if (string3 == null) {
                    string3 = "";
                }
                pebbleDictionary2.addString(0, String.valueOf(notificationId));
                // Body text is limited to 100 characters, so a 250-character body becomes its
                // first 100.
                if (string3.length() > 100) {
                    String substring2 = string3.substring(0, 100);
                    Intrinsics.checkNotNullExpressionValue(substring2, "this as java.lang.String…ing(startIndex, endIndex)");
                    string3 = substring2;
                }
                pebbleDictionary2.addString(4, string3);
            }
            Unit unit = Unit.INSTANCE;
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(cursor, th);
            }
        }
        CloseableKt.closeFinally(cursor, null);
    }

    /**
     * Uses the same keys as fillFromCursor, with fixed text in place of a database row, so the
     * watch handles a welcome message like any other notification.
     */
    private final void fillWelcome(int notificationId, PebbleDictionary pebbleDictionary, PebbleDictionary pebbleDictionary2) {
        pebbleDictionary.addString(0, String.valueOf(notificationId));
        pebbleDictionary.addInt32(1, (int) (System.currentTimeMillis() / 1000));
        pebbleDictionary.addString(2, "Welcome");
        pebbleDictionary.addString(3, "Pebble app setup ok!");
        pebbleDictionary.addInt8(5, (byte) this.preferences.getInt("accessory_pebble_vibration_pattern", 0));
        pebbleDictionary.addInt32(7, TimeZone.getDefault().getOffset(new Date().getTime()) / 1000);
        pebbleDictionary.addString(8, String.valueOf(notificationId));
        String str = "Hello. Welcome to the " + AppConstants.APP_NAME + " Pebble app";
        pebbleDictionary2.addString(0, String.valueOf(notificationId));
        // The body text grows with AppConstants.APP_NAME, so it is cut to the same 100-character
        // limit as a normal body.
        if (str.length() > 100) {
            str = str.substring(0, 100);
            Intrinsics.checkNotNullExpressionValue(str, "this as java.lang.String…ing(startIndex, endIndex)");
        }
        pebbleDictionary2.addString(4, str);
    }

    private PebbleManager(final Context context) {
        this.context = context;
        SharedPreferences preferences2 = PreferenceManager.getDefaultSharedPreferences(context);
        Intrinsics.checkNotNullExpressionValue(preferences2, "getDefaultSharedPreferences(mContext)");
        this.preferences = preferences2;
        this.transactions = new ArrayList();
        // The connect and disconnect receivers only log, and only in verbose mode.
        PebbleKit.registerPebbleConnectedReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                if (PebbleManager.isVerbose(PebbleManager.this)) {
                    Logger.info(PebbleManager.getTag(), "Pebble connected: Device in range");
                }
            }
        });
        PebbleKit.registerPebbleDisconnectedReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                if (PebbleManager.isVerbose(PebbleManager.this)) {
                    Logger.info(PebbleManager.getTag(), "Pebble Disconnected: Device out of range");
                }
            }
        });
        PebbleKit.registerReceivedAckHandler(context, new PebbleKit.PebbleAckReceiver(AppConstants.PEBBLE_UUID) {
            @Override
            public void receiveAck(Context context, int transactionId) {
                Intrinsics.checkNotNullParameter(context, "context");
                if (PebbleManager.isVerbose(PebbleManager.this)) {
                    Logger.debug(PebbleManager.getTag(), "Pebble ack for transaction " + transactionId);
                }
                // Transaction ids are notification ids, because both sendNotification and the
                // resends use the id as the transaction id.
                Transaction findTransaction = PebbleManager.lookupTransaction(PebbleManager.this, transactionId);
                if (findTransaction == null) {
                    if (PebbleManager.isVerbose(PebbleManager.this)) {
                        Logger.error(PebbleManager.getTag(), "Pebble: no transaction");
                    }
                } else if (!findTransaction.isBodyPhase()) {
                    if (PebbleManager.isVerbose(PebbleManager.this)) {
                        Logger.debug(PebbleManager.getTag(), "Pebble: Summary delivered");
                    }
                    // The phase is flipped before the body is sent, so a resend triggered by a
                    // later nack sends the body rather than the summary.
                    findTransaction.setBodyPhase(true);
                    PebbleManager.sendDictionary(PebbleManager.this, transactionId, findTransaction.getBody());
                } else {
                    if (PebbleManager.isVerbose(PebbleManager.this)) {
                        Logger.debug(PebbleManager.getTag(), "Pebble: body delivered");
                    }
                    // The second ack for an id means the body arrived, so the transaction is
                    // removed from the pending list.
                    PebbleManager.completeTransaction(PebbleManager.this, transactionId);
                }
            }
        });
        PebbleKit.registerReceivedNackHandler(context, new PebbleKit.PebbleNackReceiver(AppConstants.PEBBLE_UUID) {
            @Override
            public void receiveNack(Context context, int transactionId) {
                Intrinsics.checkNotNullParameter(context, "context");
                Logger.debug(PebbleManager.getTag(), "Pebble nack for transaction " + transactionId);
                // The resend runs on a new thread while pruning runs right away on this thread, so
                // pruning only sees retry counts left by earlier resend passes.
                PebbleManager.startRetry(PebbleManager.this);
                PebbleManager.pruneFailedTransactions(PebbleManager.this);
            }
        });
        PebbleKit.registerReceivedDataHandler(context, new PebbleKit.PebbleDataReceiver(AppConstants.PEBBLE_UUID) {
            @Override
            public void receiveData(Context context, int transactionId, PebbleDictionary data) {
                int notificationId;
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(data, "data");
                if (PebbleManager.isVerbose(PebbleManager.this)) {
                    Log.i(PebbleManager.getTag(), "Received data for transaction ID: " + transactionId);
                }
                if (PebbleManager.isVerbose(PebbleManager.this)) {
                    Log.i(PebbleManager.getTag(), "Received data: " + data.toJsonString());
                }
                try {
                    // Key 0 holds the notification id as text. A missing or non-numeric value
                    // falls back to the marker below, and every command handler skips the marker.
                    String string = data.getString(0);
                    Intrinsics.checkNotNullExpressionValue(string, "data.getString(0)");
                    notificationId = Integer.parseInt(string);
                } catch (Exception unused) {
                    if (PebbleManager.isVerbose(PebbleManager.this)) {
                        Logger.warn(PebbleManager.getTag(), "Pebble failed: No notificationId available");
                    }
                    // -49152 marks a missing notification id
                    notificationId = -49152;
                }
                Number integer = data.getInteger(9);
                Intrinsics.checkNotNullExpressionValue(integer, "data.getInteger(9)");
                // Key 9 selects the command: 0 deletes, 1 and 2 send the stored accessory actions,
                // 3 clears the notification data, and any other value is only logged.
                int longValue = (int) integer.longValue();
                if (longValue != 0) {
                    if (longValue == 1) {
                        if (PebbleManager.isVerbose(PebbleManager.this)) {
                            Log.i(PebbleManager.getTag(), "Pebble: CMD_REPLY1");
                        }
                        if (notificationId != -49152) {
                            PebbleManager.triggerAccessoryAction1(PebbleManager.this, notificationId);
                        }
                    } else if (longValue == 2) {
                        if (PebbleManager.isVerbose(PebbleManager.this)) {
                            Log.i(PebbleManager.getTag(), "Pebble: CMD_REPLY2");
                        }
                        if (notificationId != -49152) {
                            PebbleManager.triggerAccessoryAction2(PebbleManager.this, notificationId);
                        }
                    } else if (longValue != 3) {
                        if (PebbleManager.isVerbose(PebbleManager.this)) {
                            Log.i(PebbleManager.getTag(), "Pebble: UNKNOWN COMMAND");
                        }
                    } else {
                        if (PebbleManager.isVerbose(PebbleManager.this)) {
                            Log.i(PebbleManager.getTag(), "Pebble: CMD_OPEN");
                        }
                        if (notificationId != -49152) {
                            PebbleManager.clearNotification(PebbleManager.this, notificationId);
                        }
                    }
                } else {
                    if (PebbleManager.isVerbose(PebbleManager.this)) {
                        Log.i(PebbleManager.getTag(), "Pebble: CMD_DELETE");
                    }
                    if (notificationId != -49152) {
                        PebbleManager.deleteNotificationAsync(PebbleManager.this, notificationId);
                    }
                }
                // Each message is acked after it is handled, including unknown commands and
                // messages that had no usable id.
                PebbleKit.sendAckToPebble(PebbleManager.getContext(PebbleManager.this), transactionId);
            }
        });
        // The data-log request is made both before and after LogReceiver is registered, so the
        // second request is made with the receiver in place.
        PebbleKit.requestDataLogsForApp(context, AppConstants.PEBBLE_UUID);
        if (PebbleKit.isDataLoggingSupported(context) && this.verbose) {
            Logger.debug(TAG, "Pebble logging supported");
        }
        PebbleKit.registerDataLogReceiver(context, new LogReceiver(AppConstants.PEBBLE_UUID));
        PebbleKit.requestDataLogsForApp(context, AppConstants.PEBBLE_UUID);
    }

    public PebbleManager(Context context, DefaultConstructorMarker defaultConstructorMarker) {
        this(context);
    }

    /**
     * When welcome is true the notification table is not queried and fixed welcome text is sent
     * under the given id.
     */
    public final void sendNotification(int notificationId, boolean welcome) {
        // Returns without building or recording anything when the phone reports no app-message
        // support.
        if (!PebbleKit.areAppMessagesSupported(this.context)) {
            if (this.verbose) {
                Log.i(TAG, "Sorry pebble firmware too old cannot send message to the watch app");
                return;
            }
            return;
        }
        PebbleKit.startAppOnPebble(this.context, AppConstants.PEBBLE_UUID);
        // The ping goes out before the summary, using its own fixed transaction id.
        sendPing();
        PebbleDictionary pebbleDictionary = new PebbleDictionary();
        PebbleDictionary pebbleDictionary2 = new PebbleDictionary();
        if (!welcome) {
            fillFromCursor(notificationId, pebbleDictionary, pebbleDictionary2);
        } else {
            fillWelcome(notificationId, pebbleDictionary, pebbleDictionary2);
        }
        Transaction transaction2 = new Transaction();
        transaction2.setSummary(pebbleDictionary);
        transaction2.setBody(pebbleDictionary2);
        transaction2.setRetries(0);
        transaction2.setNotificationId(notificationId);
        // The transaction is recorded before the send, so the ack for this id can be matched when
        // it arrives. A second call with the same id adds another entry, and lookups find the
        // earlier one first.
        addTransaction(transaction2);
        try {
            PebbleKit.sendDataToPebbleWithTransactionId(this.context, AppConstants.PEBBLE_UUID, pebbleDictionary, notificationId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
