/*
 * Stand-in for the Qualcomm Toq watch SDK (DeckOfCards), which is not served here. It models a
 * paired Toq watch (ToqManager keeps what the watch holds in the preferences file "toq_watch");
 * cards and decks are plain data that the app stores and restores. Only the members the app calls.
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
