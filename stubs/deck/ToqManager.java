/*
 * Stand-in for the Qualcomm Toq watch SDK (DeckOfCards), which is not served here. There is no Toq
 * watch: the manager never connects and every send fails with ToqException; cards and decks are
 * plain data that the app stores and restores. Only the members the app calls.
 */
package deck;

import android.content.Context;

import events.CardListener;

/** The link to the Toq watch. With no watch it never connects and no applet is installed. */
public class ToqManager {
    private static ToqManager instance;

    private final Context context;
    private ToqListener installListener;
    private ToqListener connectionListener;
    private CardListener cardListener;
    private CardListener menuListener;
    private boolean started;

    private ToqManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ToqManager getInstance(Context context) {
        if (instance == null) {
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
        return false;
    }

    public void connect() throws ToqException {
        throw new ToqException("No Toq watch");
    }

    public boolean isAppletInstalled() throws ToqException {
        return false;
    }

    public void installApplet(CardDeck deck, CardRequest request) throws ToqException {
        throw new ToqException("No Toq watch: applet not installed");
    }

    public void updateCards(CardDeck deck, CardRequest request) throws ToqException {
        throw new ToqException("No Toq watch: cards not sent");
    }

    public void sendNotification(SoundApi request) throws ToqException {
        throw new ToqException("No Toq watch: notification not sent");
    }
}
