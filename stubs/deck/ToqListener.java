/*
 * Stand-in for the Qualcomm Toq watch SDK (DeckOfCards), which is not served here. There is no Toq
 * watch: the manager never connects and every send fails with ToqException; cards and decks are
 * plain data that the app stores and restores. Only the members the app calls.
 */
package deck;

/** Events of the applet's installation and of the watch connection. */
public interface ToqListener {
    void onInstallSuccess();

    void onAppStatusChanged();

    void onConnectionChanged();

    void onInstallDenied();

    void onUninstalled();
}
