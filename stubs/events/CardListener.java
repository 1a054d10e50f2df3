/*
 * Stand-in for the Qualcomm Toq watch SDK (DeckOfCards), which is not served here. It models a
 * paired Toq watch (ToqManager keeps what the watch holds in the preferences file "toq_watch");
 * cards and decks are plain data that the app stores and restores. Only the members the app calls.
 */
package events;

/** Events from the watch: a menu option chosen on a card, and the life of a pop-up. */
public interface CardListener {
    void onMenuOptionSelected(String cardId, String option);

    void onNotificationOpened(String cardId);

    void onNotificationInvisible(String cardId);

    void onNotificationVisible(String cardId);

    void onNotificationClosed(String cardId);
}
