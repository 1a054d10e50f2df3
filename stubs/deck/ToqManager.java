/*
 * Stand-in for the Qualcomm Toq watch SDK (DeckOfCards), which is not served here. It models a
 * paired Toq watch: the manager connects, the app's applet installs, and the watch keeps the deck
 * of cards it is given and its last pop-up in the preferences file "toq_watch", so a run shows what
 * was sent. Only the members the app calls.
 */
package deck;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cards.Notification;
import events.CardListener;
import parcel.ParcelUtils;

/**
 * The link to the paired Toq watch. What the watch holds (the applet installed, the deck of cards,
 * the last pop-up's title and text) is kept in "toq_watch".
 */
public class ToqManager {
    private static ToqManager instance;

    private final Context context;
    private ToqListener installListener;
    private ToqListener connectionListener;
    private CardListener cardListener;
    private CardListener menuListener;
    private boolean started;
    private boolean connected;

    private ToqManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** One manager per application. */
    public static synchronized ToqManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ToqManager(context);
        }
        return instance;
    }

    public void setInstallListener(ToqListener listener) { this.installListener = listener; }
    public void setConnectionListener(ToqListener listener) { this.connectionListener = listener; }
    public void setCardListener(CardListener listener) { this.cardListener = listener; }
    public void setMenuListener(CardListener listener) { this.menuListener = listener; }

    /** Starts listening for the watch. */
    public void start() {
        started = true;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The watch is paired, so the connection is made once the manager has started. */
    public void connect() throws ToqException {
        if (!started) {
            throw new ToqException("Toq manager not started");
        }
        connected = true;
        if (connectionListener != null) {
            connectionListener.onConnectionChanged();
        }
    }

    public boolean isAppletInstalled() throws ToqException {
        return watch().getBoolean("applet_installed", false);
    }

    /** Installs the app's applet with the given (empty) deck. */
    public void installApplet(CardDeck deck, CardRequest request) throws ToqException {
        keep(deck).putBoolean("applet_installed", true).apply();
        if (installListener != null) {
            installListener.onInstallSuccess();
        }
    }

    /** Replaces the watch's deck with the given one. */
    public void updateCards(CardDeck deck, CardRequest request) throws ToqException {
        if (!isAppletInstalled()) {
            throw new ToqException("Toq applet not installed");
        }
        keep(deck).apply();
    }

    public void sendNotification(SoundApi request) throws ToqException {
        checkConnected();
        Notification notification = request.getNotification();
        watch().edit().putString("notification_title", notification.getTitle())
                .putString("notification_text", TextUtils.join("\n", notification.getLines())).apply();
    }

    private SharedPreferences watch() {
        return context.getSharedPreferences("toq_watch", Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor keep(CardDeck deck) throws ToqException {
        checkConnected();
        return watch().edit().putString("cards", ParcelUtils.serialize(deck));
    }

    private void checkConnected() throws ToqException {
        if (!connected) {
            throw new ToqException("Toq watch not connected");
        }
    }
}
