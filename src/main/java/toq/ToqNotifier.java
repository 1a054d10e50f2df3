/*
 * Mirrors incoming messages onto a paired accessory as a stack of cards, and turns the accessory's
 * menu choices back into app actions. showCard stores a card in a deck kept in shared preferences,
 * pushes the whole deck through ToqManager and also sends a one-off alert. NotificationListener
 * receives menu selections and hands them to ActivityIntents helpers, to local card removal or to
 * canned replies. One instance is created through Factory; it connects at construction, and a
 * main-thread Handler reconnects it after one minute and then every five minutes. The three
 * methods that rewrite the stored deck are synchronized on the instance, so their load, change and
 * save steps never interleave.
 */
package toq;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import app.backup.ActivityIntents;

import cards.Card;
import cards.CardItem;
import cards.CardList;
import cards.Notification;

import com.pelvofen.mailapplib.R;

import commands.CommandCodes;

import deck.CardDeck;
import deck.CardRequest;
import deck.SoundApi;
import deck.ToqException;
import deck.ToqListener;
import deck.ToqManager;

import events.CardListener;

import icons.CardIcon;

import java.io.InputStream;
import java.util.Objects;

import logging.Logger;

import parcel.ParcelUtils;

public final class ToqNotifier {
   /**
    * Shared instance returned by Factory.getInstance; setInstance can replace it or clear it, and
    * after a clear the next getInstance call builds a fresh notifier.
    */
   private static ToqNotifier instance;
   public static final ToqNotifier.Factory factory = new ToqNotifier.Factory();
   private static final String TAG = ToqNotifier.class.getName();
   /**
    * Registered in registerStatusReceiver for the accessory's bluetooth, pairing and connection
    * broadcasts.
    */
   private final StatusReceiver receiver;
   private final Handler handler;
   /**
    * Fetched again in every connect() call from ToqManager.getInstance; every other method uses it
    * without a null check.
    */
   private ToqManager toqManager;
   private final ToqNotifier.InstallListener installListener;
   private final ToqNotifier.NotificationListener cardListener;
   /**
    * Id of the card from the latest showCard call; it is static, so it outlives a replaced
    * instance, and it is used when a menu choice arrives with the id "notification".
    */
   private static String lastCardId = "";
   /**
    * Gates every Logger call in the class (android Log calls are not gated); it starts false and
    * only the handler ever changes it, and only to true.
    */
   private boolean accessoryActive;
   private final Runnable refreshTask;
   /**
    * Default shared preferences, read for the confirmation_notification toggle, which defaults to
    * true.
    */
   private final SharedPreferences prefs;
   /**
    * Context from the first getInstance call, kept for the life of the instance and used for
    * resources, assets, preferences and receiver registration.
    */
   private final Context context;

   /**
    * Like deleteCard and markCardRead, it delegates to ActivityIntents and broadcasts whether the
    * action succeeded; markHighPriority and openCard report nothing back.
    */
   private final void archiveCard(String cardId) {
      boolean result = ActivityIntents.Companion.archiveCard(this.context, cardId);
      ActivityIntents.Companion.broadcastResult(this.context, result);
   }

   /**
    * Removes one card from the stored deck and pushes the shorter deck to the accessory, with an
    * optional confirmation alert. A load failure is handled like an empty store and is only
    * logged.
    */
   private final synchronized void deleteNotification(String id) {
      if (this.accessoryActive) {
         Logger.debug(TAG, "Toq: onDelete: notification ID: " + id);
      }

      CardItem card = null;
      CardDeck deck;

      try {
         deck = this.loadDeck();
      } catch (Exception e) {
         e.printStackTrace();
         deck = null;
      }

      if (deck != null) {
         CardList cards = deck.getCards();
         int count = cards.size();

         // Linear search for the first card whose id equals id; Objects.equals also lets a null id
         // match a card whose id is null.
         for (int i = 0; i < count; ++i) {
            CardItem it = cards.get(i);
            if (Objects.equals(id, it.getId())) {
               card = it;
               break;
            }
         }

         if (card != null) {
            cards.remove(card);

            try {
               CardRequest builder = new CardRequest();
               // The accessory is updated before the store is written, so if updateCards throws,
               // saveDeck is skipped and the stored deck keeps the card; the next full push sends
               // it again.
               this.toqManager.updateCards(deck, builder);
               this.saveDeck(deck);
               if (this.prefs.getBoolean("confirmation_notification", true)) {
                  String title = this.context.getString(R.string.removed);
                  String message = this.context.getString(R.string.removed_toq);
                  this.sendToastNotification(this.context, title, message);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         } else if (this.accessoryActive) {
            Logger.warning(TAG, "Toq: onDelete: cannot find notification to remove -- aborting: " + id);
         }
      } else if (this.accessoryActive) {
         Logger.warning(TAG, "Toq: onDelete: no notifications found -- aborting: " + id);
      }

   }

   /**
    * Menu path for delete_all and remove_all; it empties both the accessory deck and the stored
    * deck through deleteAllCards.
    */
   private final void clearAllCards() {
      this.deleteAllCards();
   }

   private final void deleteCard(String cardId) {
      boolean result = ActivityIntents.Companion.deleteCard(this.context, cardId);
      ActivityIntents.Companion.broadcastResult(this.context, result);
   }

   private final void markCardRead(String cardId) {
      boolean result = ActivityIntents.Companion.markCardRead(this.context, cardId);
      ActivityIntents.Companion.broadcastResult(this.context, result);
   }

   private final void markHighPriority(String cardId) {
      ActivityIntents.Companion.markHighPriority(this.context, cardId);
   }

   private final void openCard(String cardId) {
      ActivityIntents.Companion.openCard(this.context, cardId);
   }

   /**
    * Sends action as the reply text for the card and, when confirmations are enabled, shows
    * success or failure on the accessory with a short alert.
    */
   private final void sendReply(String cardId, String action) {
      boolean result = ActivityIntents.Companion.sendReply(this.context, null, cardId, action);
      if (this.prefs.getBoolean("confirmation_notification", true)) {
         if (result) {
            String title = this.context.getString(R.string.sent);
            String message = this.context.getString(R.string.send_success_toq);
            this.sendToastNotification(this.context, title, message);
         } else {
            String title = this.context.getString(R.string.failed);
            String message = this.context.getString(R.string.send_fail_toq);
            this.sendToastNotification(this.context, title, message);
         }
      }

   }

   /**
    * Fetches the manager, registers the listeners, re-registers the status receiver, starts the
    * manager and connects if needed. It runs at construction and on every refresh, so the receiver
    * is unregistered before each registration.
    */
   private final void connect() {
      this.toqManager = ToqManager.getInstance(this.context);
      if (this.toqManager != null) {
         // InstallListener serves as both the install and the connection listener, and
         // NotificationListener as both the card and the menu listener.
         this.toqManager.setInstallListener(this.installListener);
      }

      if (this.toqManager != null) {
         this.toqManager.setConnectionListener(this.installListener);
      }

      if (this.toqManager != null) {
         this.toqManager.setCardListener(this.cardListener);
      }

      if (this.toqManager != null) {
         this.toqManager.setMenuListener(this.cardListener);
      }

      this.registerStatusReceiver(this.context);
      if (this.toqManager != null) {
         this.toqManager.start();
      }

      this.reconnect();
   }

   private final void registerStatusReceiver(Context c) {
      try {
         // Unregistering first stops repeated connect() calls from piling up registrations; on the
         // first call nothing is registered yet, so unregisterReceiver throws
         // IllegalArgumentException, which is caught and printed.
         c.unregisterReceiver(this.receiver);
      } catch (Throwable e) {
         e.printStackTrace();
      }

      IntentFilter innerFilter = new IntentFilter();
      innerFilter.addAction("com.qualcomm.toq.smartwatch.bluetooth.enabled");
      innerFilter.addAction("com.qualcomm.toq.smartwatch.bluetooth.disabled");
      innerFilter.addAction("com.qualcomm.toq.smartwatch.paired");
      innerFilter.addAction("com.qualcomm.toq.smartwatch.unpaired");
      innerFilter.addAction("com.qualcomm.toq.smartwatch.connected");
      innerFilter.addAction("com.qualcomm.toq.smartwatch.disconnected");
      // The broadcasts come from the Toq app, so from Android 13 on the receiver is registered as
      // exported (apps targeting Android 14 must say so).
      if (android.os.Build.VERSION.SDK_INT >= 33) {
         c.registerReceiver(this.receiver, innerFilter, Context.RECEIVER_EXPORTED);
      } else {
         c.registerReceiver(this.receiver, innerFilter);
      }
   }

   /**
    * Builds a one-line alert with the given title and message and sends it through ToqManager; a
    * ToqException is only logged, so the caller carries on.
    */
   private final void sendToastNotification(Context context, String title, String message) {
      Notification notification = new Notification(System.currentTimeMillis(), "", new String[]{""});
      notification.setAlert(true);
      notification.setTitle(title);
      notification.setLines(new String[]{message});
      SoundApi NOTIFICATION_DISMISSAL_SOUND = new SoundApi(context, notification);

      try {
         this.toqManager.sendNotification(NOTIFICATION_DISMISSAL_SOUND);
      } catch (ToqException e) {
         Log.e(TAG, "Toq: sendNotification: " + e.getMessage());
      }

   }

   /**
    * Puts a card for a new message at the top of the stored deck, saves the deck and pushes the
    * whole deck if the applet is installed. It reconnects first so the push has a live connection
    * where possible.
    */
   private final synchronized void updateCardDeck(Context context, String card_id, String from_name, String from_address, String message) {
      CardDeck deck = null;
      this.reconnect();

      try {
         deck = this.loadDeck();
         // Nothing stored yet: start from a new empty deck bound to context.
         if (deck == null) {
            CardList emptyCards = new CardList();
            deck = new CardDeck(context, emptyCards);
         }
      } catch (Exception e) {
         if (this.accessoryActive) {
            Logger.error(TAG, "Toq: Exception: " + e.getMessage());
         }

         // A load failure drops the update entirely, so nothing is saved or pushed for this
         // message.
         return;
      }

      CardList cards = deck.getCards();
      // Caps the deck at 20 cards. New cards go to index 0, so the last index holds the oldest;
      // with 20 stored, index 19 is dropped, leaving 19, and the add below brings the count back
      // to 20.
      if (cards.size() == 20) {
         cards.removeAt(cards.size() - 1);
      }

      // showCard passes sender, subject and body, so the card's title is the sender, its footer
      // the subject and its single line the body.
      Card oldNotification = new Card(card_id, from_name, System.currentTimeMillis(), from_address, new String[]{""});
      oldNotification.setAlert(true);
      // These options become the card's menu entries; handleMenuOption matches the selected label
      // against the same strings.
      oldNotification.setOptions(this.getCannedReplies(context));
      oldNotification.setPersistent(true);
      oldNotification.setTitle(from_name);
      oldNotification.setFooter(from_address);
      oldNotification.setLines(new String[]{message});
      oldNotification.setAlert(true);
      oldNotification.setPersistent(true);
      oldNotification.setTimestamp(System.currentTimeMillis());
      cards.add(0, oldNotification);

      try {
         // Saving comes before the push, so the card is kept locally even if the accessory cannot
         // be reached; a failed save is logged and the push still goes ahead.
         this.saveDeck(deck);
      } catch (Exception e) {
         if (this.accessoryActive) {
            Logger.error(TAG, "Toq: Cannot store cards: " + e.getMessage());
         }
      }

      CardRequest builder = new CardRequest();

      try {
         // When the applet is not installed, the deck is stored but not sent.
         if (!this.toqManager.isAppletInstalled()) {
            if (this.accessoryActive) {
               Logger.warning(TAG, "Warning: Toq Applet deactivated: Go to Qualcomm Toq App -> 'More Applets' to reactivate");
            }
         } else {
            if (this.accessoryActive) {
               Logger.debug(TAG, "Toq: installed: updating");
            }

            this.toqManager.updateCards(deck, builder);
         }
      } catch (Exception e) {
         if (this.accessoryActive) {
            Logger.debug(TAG, "Toq: Cannot send notification: " + e.getMessage());
         }
      }

   }

   /**
    * Sends the one-off alert that goes with showCard, with the same reply options; showCard passes
    * the subject in as from_address, so the alert's lines are the subject followed by the body.
    */
   private final void sendNotification(Context context, String from_name, String from_address, String message) {
      Notification card = new Notification(System.currentTimeMillis(), from_name, new String[]{from_address});
      card.setAlert(true);
      card.setOptions(this.getCannedReplies(context));
      card.setVisible(true);
      card.setPersistent(true);
      card.setTitle(from_name);
      card.setLines(new String[]{from_address, message});
      SoundApi NOTIFICATION_SOUND = new SoundApi(context, card);

      try {
         this.toqManager.sendNotification(NOTIFICATION_SOUND);
      } catch (ToqException e) {
         Log.e(TAG, "Toq: sendNotification: " + e.getMessage());
      }

   }

   /**
    * Serializes the deck with ParcelUtils into a string and stores it under deck_of_cards_key in
    * the private file toq_prefs_file (mode 0 is MODE_PRIVATE), along with version 140. apply()
    * writes to disk in the background, but a loadDeck straight after still sees the new value in
    * memory.
    */
   private final void saveDeck(CardDeck deckOfCards) {
      SharedPreferences.Editor editor = this.context.getSharedPreferences("toq_prefs_file", 0).edit();
      String asB64 = ParcelUtils.serialize(deckOfCards);
      editor.putString("deck_of_cards_key", asB64);
      editor.putInt("deck_of_cards_version_key", 140);
      editor.apply();
   }

   /**
    * Decodes a bitmap from the app's assets; try-with-resources closes the stream, and any
    * failure, such as a missing asset, is rethrown with the asset name. BitmapFactory returns null
    * for data it cannot decode, and that null is returned as is.
    */
   private final Bitmap loadIcon(String name) throws Exception {
      try (InputStream stream = this.context.getAssets().open(name)) {
         Bitmap bitmap = BitmapFactory.decodeStream(stream);
         return bitmap;
      } catch (Exception e) {
         throw new Exception("An error occurred getting the icon: " + name, e);
      }
   }

   /**
    * Builds the five reply labels shown as card options, one per command slot from command1 to
    * command5 (name5 holds command4 at index 3, and name4 holds command5 at index 4).
    */
   private final String[] getCannedReplies(Context context) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      // Each slot stores a command code that CommandCodes maps to a label string. With nothing
      // stored, slots 0 to 4 get codes 0, 9, 2, 3 and 6; slot 2 has code 2, so its label becomes
      // accessory_action3_name, or canned_reply_name3 if that is not set.
      int name1 = prefs.getInt("command1", 0);
      int name2 = prefs.getInt("command2", 9);
      int name3 = prefs.getInt("command3", 2);
      int name4 = prefs.getInt("command5", 6);
      int name5 = prefs.getInt("command4", 3);
      String[] receivers = new String[5];
      receivers[0] = context.getString(CommandCodes.INSTANCE.getResourceId(name1));
      receivers[1] = context.getString(CommandCodes.INSTANCE.getResourceId(name2));
      receivers[2] = context.getString(CommandCodes.INSTANCE.getResourceId(name3));
      receivers[3] = context.getString(CommandCodes.INSTANCE.getResourceId(name5));
      receivers[4] = context.getString(CommandCodes.INSTANCE.getResourceId(name4));
      // Command 2 takes the canned reply name stored in the preferences.
      if (name1 == 2) {
         receivers[0] = prefs.getString("accessory_action1_name", this.context.getString(R.string.canned_reply_name1));
      }

      if (name2 == 2) {
         receivers[1] = prefs.getString("accessory_action2_name", this.context.getString(R.string.canned_reply_name2));
      }

      if (name3 == 2) {
         receivers[2] = prefs.getString("accessory_action3_name", this.context.getString(R.string.canned_reply_name3));
      }

      if (name5 == 2) {
         receivers[3] = prefs.getString("accessory_action4_name", this.context.getString(R.string.canned_reply_name4));
      }

      if (name4 == 2) {
         receivers[4] = prefs.getString("accessory_action5_name", this.context.getString(R.string.canned_reply_name5));
      }

      return receivers;
   }

   /**
    * Restores the deck written by saveDeck and returns null when nothing has been stored yet;
    * deserialization errors reach the callers, and both of them catch them.
    */
   private final CardDeck loadDeck() {
      if (!this.isDeckValid()) {
         Log.w("DeckOfCards", "ToqApiDemo.getStoredDeckOfCards - stored deck of cards not valid for this version of the demo, recreating...");
         return null;
      } else {
         SharedPreferences prefs = this.context.getSharedPreferences("toq_prefs_file", 0);
         CardDeck card = null;
         String asB64 = prefs.getString("deck_of_cards_key", null);
         if (asB64 != null) {
            card = (CardDeck) ParcelUtils.deserialize(asB64, CardDeck.CREATOR);
         }

         return card;
      }
   }

   private final boolean isDeckValid() {
      return true;
   }

   /**
    * Entry point for a new message: stores and pushes the card, records its id for menu choices on
    * the alert, then sends the alert. updateCardDeck swallows its own errors, so the id is
    * recorded and the alert is sent even if the deck update failed.
    */
   public final void showCard(Context context, String notificationCardId, String sender, String subject, String body) {
      this.updateCardDeck(context, notificationCardId, sender, subject, body);
      lastCardId = notificationCardId;
      this.sendNotification(context, sender, subject, body);
   }

   /**
    * Connects only when the manager reports no connection; a ToqException is swallowed, so callers
    * go on whether or not the connection came up.
    */
   public final void reconnect() {
      if (!this.toqManager.isConnected()) {
         try {
            this.toqManager.connect();
         } catch (ToqException ignored) {
         }
      }

   }

   /**
    * Replaces the deck with an empty one, both on the accessory and in storage; as in
    * deleteNotification, storage is written only after the push succeeds.
    */
   public final synchronized void deleteAllCards() {
      if (this.accessoryActive) {
         Logger.debug(TAG, "Toq: onDeleteAll");
      }

      this.reconnect();
      CardList cards = new CardList();
      CardDeck deck = new CardDeck(this.context, cards);

      try {
         CardRequest builder = new CardRequest();
         this.toqManager.updateCards(deck, builder);
         this.saveDeck(deck);
         if (this.accessoryActive) {
            Logger.debug(TAG, "Toq: onDeleteAll: Success");
         }
      } catch (Exception e) {
         e.printStackTrace();
         if (this.accessoryActive) {
            Logger.warning(TAG, "Toq: onDeleteAll: Failure: " + e.getMessage());
         }
      }

   }

   /**
    * Installs the applet with an empty deck and two icons from assets (ids 1 and 2) when it is not
    * installed yet. Returns true after installing and also when it was already installed, and
    * false when any step throws, such as a missing icon asset.
    */
   public final boolean install(Context context) {
      try {
         if (!this.toqManager.isAppletInstalled()) {
            CardList cards = new CardList();
            CardDeck deck = new CardDeck(context, cards);
            CardIcon whiteIcon = new CardIcon("white", this.loadIcon("toq_white.png"), 1);
            CardIcon colorIcon = new CardIcon("color", this.loadIcon("toq_color.png"), 2);
            CardRequest builder = new CardRequest();
            deck.setIcons(builder, new CardIcon[]{whiteIcon, colorIcon});
            this.toqManager.installApplet(deck, builder);
         }

         return true;
      } catch (ToqException e) {
         e.printStackTrace();
         return false;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Returns false instead of passing on a ToqException from the manager.
    */
   public final boolean isInstalled() {
      try {
         return this.toqManager.isAppletInstalled();
      } catch (ToqException e) {
         if (this.accessoryActive) {
            Logger.debug(TAG, "Toq: isInstalled: Exception");
         }

         return false;
      }
   }

   /**
    * Sets up the main-thread handler, the refresh task and the listeners, connects at once and
    * schedules the first refresh.
    */
   private ToqNotifier(Context context) {
      this.context = context;
      this.receiver = new StatusReceiver();
      Looper mainLooper = Looper.getMainLooper();
      // Each message starts refreshTask on a new thread, so connecting never blocks the main
      // thread, and then rereads the preferences. Logging turns on only when show_accessory is
      // true and current_accessory is exactly 0; with the defaults (false and -1) it stays off.
      this.handler = new Handler(mainLooper) {
         @Override
         public void handleMessage(Message msg) {
            super.handleMessage(msg);
            (new Thread(ToqNotifier.this.refreshTask)).start();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ToqNotifier.this.context);
            if (prefs.getBoolean("show_accessory", false) && prefs.getInt("current_accessory", -1) == 0) {
               ToqNotifier.this.accessoryActive = true;
            }

         }
      };
      // Reconnects and schedules the next refresh in five minutes.
      this.refreshTask = () -> {
         try {
            this.connect();
         } catch (Exception e) {
            e.printStackTrace();
         }
         // The next refresh is scheduled even when connect throws, so the cycle keeps going; the
         // handler is tied to the main looper, so posting to it from this worker thread is
         // allowed.
         this.handler.sendEmptyMessageDelayed(1, 300000L);
      };
      this.installListener = new ToqNotifier.InstallListener();
      this.cardListener = new ToqNotifier.NotificationListener();
      // Nothing reached directly from connect() reads this.prefs, which is only assigned on the
      // next line.
      this.connect();
      this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
      // First refresh after 60000 ms, one minute; refreshTask schedules each later one.
      this.handler.sendEmptyMessageDelayed(1, 60000L);
   }

   public static final void setInstance(ToqNotifier notifier) {
      instance = notifier;
   }

   public static final class Factory {
      /**
       * Creates the single notifier on first use; the method is synchronized on the factory, so
       * two first calls cannot both build one. Later calls return the existing instance and ignore
       * their context argument.
       */
      public final synchronized ToqNotifier getInstance(Context context) {
         ToqNotifier notifier;
         if (ToqNotifier.instance != null) {
            notifier = ToqNotifier.instance;
         } else {
            notifier = null;
         }

         if (notifier == null) {
            notifier = new ToqNotifier(context);
            ToqNotifier.instance = notifier;
         }

         return notifier;
      }

      private Factory() {
      }
   }

   /**
    * Receives card events from ToqManager. Only menu selections lead to actions; the open,
    * visible, invisible and closed callbacks just log when logging is on.
    */
   private final class NotificationListener implements CardListener {
      @Override
      public void onMenuOptionSelected(String theCardId, String option) {
         Log.i(ToqNotifier.this.TAG, "onMenuOptionSelected: " + option);
         (new Handler(ToqNotifier.this.context.getMainLooper())).post(() -> {
            ToqNotifier.this.reconnect();
            (new Thread(() -> this.handleMenuOption(theCardId, option))).start();
         });
      }

      @Override
      public void onNotificationOpened(String cardId) {
         if (ToqNotifier.this.accessoryActive) {
            Logger.debug(ToqNotifier.this.TAG, "Toq: notification opened: " + cardId);
         }

      }

      @Override
      public void onNotificationInvisible(String cardId) {
         if (ToqNotifier.this.accessoryActive) {
            Logger.debug(ToqNotifier.this.TAG, "Toq: notification invisible: " + cardId);
         }

      }

      @Override
      public void onNotificationVisible(String cardId) {
         if (ToqNotifier.this.accessoryActive) {
            Logger.debug(ToqNotifier.this.TAG, "Toq: notification visible: " + cardId);
         }

      }

      @Override
      public void onNotificationClosed(String arg0) {
         if (ToqNotifier.this.accessoryActive) {
            Logger.debug(ToqNotifier.this.TAG, "Toq: notification closed: " + arg0);
         }

      }

      // Runs the selected menu action for a card on a worker thread.
      private void handleMenuOption(String theCardId, String option) {
         // Done before every option, including those that only change data.
         ActivityIntents.Companion.wakeDevice(ToqNotifier.this.context);
         ActivityIntents.Companion.dismissKeyguard(ToqNotifier.this.context);
         // A menu choice with the id "notification" is applied to the card from the latest
         // showCard call.
         if (Objects.equals(theCardId, "notification")) {
            theCardId = ToqNotifier.lastCardId;
         }

         // Options are matched against localized strings, so a label must equal exactly what the
         // resources and getCannedReplies produce. delete and remove_notice only remove the card
         // from the accessory deck, while delete_message goes to ActivityIntents.deleteCard.
         if (Objects.equals(option, ToqNotifier.this.context.getString(R.string.open))) {
            ToqNotifier.this.openCard(theCardId);
         } else if (!Objects.equals(option, ToqNotifier.this.context.getString(R.string.delete))
               && !Objects.equals(option, ToqNotifier.this.context.getString(R.string.remove_notice))) {
            if (Objects.equals(option, ToqNotifier.this.context.getString(R.string.mark_as_read))) {
               ToqNotifier.this.markCardRead(theCardId);
            } else if (Objects.equals(option, ToqNotifier.this.context.getString(R.string.delete_message))) {
               ToqNotifier.this.deleteCard(theCardId);
            } else if (!Objects.equals(option, ToqNotifier.this.context.getString(R.string.delete_all))
                  && !Objects.equals(option, ToqNotifier.this.context.getString(R.string.remove_all))) {
               if (Objects.equals(option, ToqNotifier.this.context.getString(R.string.mark_high_pri))) {
                  ToqNotifier.this.markHighPriority(theCardId);
               } else if (Objects.equals(option, ToqNotifier.this.context.getString(R.string.archive))) {
                  ToqNotifier.this.archiveCard(theCardId);
               } else {
                  // Any other option is treated as a canned reply. Slots are tried from 1 to 5,
                  // each first by its default resource name and then by its stored custom name;
                  // the first match wins and sends that slot's stored data text, or the default
                  // reply text if none is stored. For example, if slot 2's custom name equals slot
                  // 1's default name, picking it sends slot 1's text.
                  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ToqNotifier.this.context);
                  String reply_1_name = ToqNotifier.this.context.getString(R.string.canned_reply_name1);
                  String reply_2_name = ToqNotifier.this.context.getString(R.string.canned_reply_name2);
                  String reply_3_name = ToqNotifier.this.context.getString(R.string.canned_reply_name3);
                  String reply_4_name = ToqNotifier.this.context.getString(R.string.canned_reply_name4);
                  String reply_5_name = ToqNotifier.this.context.getString(R.string.canned_reply_name5);
                  String cname1 = prefs.getString("accessory_action1_name", "");
                  String cname2 = prefs.getString("accessory_action2_name", "");
                  String cname3 = prefs.getString("accessory_action3_name", "");
                  String cname4 = prefs.getString("accessory_action4_name", "");
                  String cname5 = prefs.getString("accessory_action5_name", "");
                  String cdata1;
                  if (Objects.equals(option, reply_1_name)) {
                     cdata1 = prefs.getString("accessory_action1_data", ToqNotifier.this.context.getString(R.string.canned_quick_reply_default_1));
                     ToqNotifier.this.sendReply(theCardId, cdata1);
                  } else if (Objects.equals(option, cname1)) {
                     cdata1 = prefs.getString("accessory_action1_data", ToqNotifier.this.context.getString(R.string.canned_quick_reply_default_1));
                     ToqNotifier.this.sendReply(theCardId, cdata1);
                  } else if (Objects.equals(option, reply_2_name)) {
                     cdata1 = prefs.getString("accessory_action2_data", ToqNotifier.this.context.getString(R.string.canned_quick_reply_default_2));
                     ToqNotifier.this.sendReply(theCardId, cdata1);
                  } else if (Objects.equals(option, cname2)) {
                     cdata1 = prefs.getString("accessory_action2_data", ToqNotifier.this.context.getString(R.string.canned_quick_reply_default_2));
                     ToqNotifier.this.sendReply(theCardId, cdata1);
                  } else if (Objects.equals(option, reply_3_name)) {
                     cdata1 = prefs.getString("accessory_action3_data", ToqNotifier.this.context.getString(R.string.canned_quick_reply_default_3));
                     ToqNotifier.this.sendReply(theCardId, cdata1);
                  } else if (Objects.equals(option, cname3)) {
                     cdata1 = prefs.getString("accessory_action3_data", ToqNotifier.this.context.getString(R.string.canned_quick_reply_default_3));
                     ToqNotifier.this.sendReply(theCardId, cdata1);
                  } else if (Objects.equals(option, reply_4_name)) {
                     cdata1 = prefs.getString("accessory_action4_data", ToqNotifier.this.context.getString(R.string.canned_quick_reply_default_4));
                     ToqNotifier.this.sendReply(theCardId, cdata1);
                  } else if (Objects.equals(option, cname4)) {
                     cdata1 = prefs.getString("accessory_action4_data", ToqNotifier.this.context.getString(R.string.canned_quick_reply_default_4));
                     ToqNotifier.this.sendReply(theCardId, cdata1);
                  } else if (Objects.equals(option, reply_5_name)) {
                     cdata1 = prefs.getString("accessory_action5_data", ToqNotifier.this.context.getString(R.string.canned_quick_reply_default_5));
                     ToqNotifier.this.sendReply(theCardId, cdata1);
                  } else if (Objects.equals(option, cname5)) {
                     cdata1 = prefs.getString("accessory_action5_data", ToqNotifier.this.context.getString(R.string.canned_quick_reply_default_5));
                     ToqNotifier.this.sendReply(theCardId, cdata1);
                  } else if (ToqNotifier.this.accessoryActive) {
                     Logger.error(ToqNotifier.TAG, "Command not supported: " + option);
                  }
               }
            } else {
               ToqNotifier.this.clearAllCards();
            }
         } else {
            ToqNotifier.this.deleteNotification(theCardId);
         }

         // Logged for every option, after its action has run.
         if (ToqNotifier.this.accessoryActive) {
            Logger.debug(ToqNotifier.TAG, "Toq: option selected: " + option);
         }
      }
   }

   /**
    * Registered as both the install and the connection listener; it only logs, and the app-status
    * and connection callbacks do nothing.
    */
   private final class InstallListener implements ToqListener {
      @Override
      public void onInstallSuccess() {
         if (ToqNotifier.this.accessoryActive) {
            Logger.debug(ToqNotifier.this.TAG, "Toq: Installation successful");
         }

      }

      @Override
      public void onAppStatusChanged() {
      }

      @Override
      public void onConnectionChanged() {
      }

      @Override
      public void onInstallDenied() {
         if (ToqNotifier.this.accessoryActive) {
            Logger.debug(ToqNotifier.this.TAG, "Toq: Installation Denied");
         }

      }

      @Override
      public void onUninstalled() {
         if (ToqNotifier.this.accessoryActive) {
            Logger.debug(ToqNotifier.this.TAG, "Toq: Uninstalled");
         }

      }
   }
}
