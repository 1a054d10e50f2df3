/*
 * Stand-in for the Qualcomm Toq watch SDK (DeckOfCards), which is not served here. It models a
 * paired Toq watch (ToqManager keeps what the watch holds in the preferences file "toq_watch");
 * cards and decks are plain data that the app stores and restores. Only the members the app calls.
 */
package cards;

/** One card of a deck, found by its id. */
public abstract class CardItem {
    private final String id;

    protected CardItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
