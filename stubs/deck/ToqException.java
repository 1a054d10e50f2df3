/*
 * Stand-in for the Qualcomm Toq watch SDK (DeckOfCards), which is not served here. It models a
 * paired Toq watch (ToqManager keeps what the watch holds in the preferences file "toq_watch");
 * cards and decks are plain data that the app stores and restores. Only the members the app calls.
 */
package deck;

/** A request the watch could not carry out. */
public class ToqException extends Exception {
    public ToqException(String message) {
        super(message);
    }
}
