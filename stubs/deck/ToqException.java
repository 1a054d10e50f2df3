/*
 * Stand-in for the Qualcomm Toq watch SDK (DeckOfCards), which is not served here. There is no Toq
 * watch: the manager never connects and every send fails with ToqException; cards and decks are
 * plain data that the app stores and restores. Only the members the app calls.
 */
package deck;

/** A request the watch could not carry out. */
public class ToqException extends Exception {
    public ToqException(String message) {
        super(message);
    }
}
