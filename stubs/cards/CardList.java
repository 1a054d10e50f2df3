/*
 * Stand-in for the Qualcomm Toq watch SDK (DeckOfCards), which is not served here. It models a
 * paired Toq watch (ToqManager keeps what the watch holds in the preferences file "toq_watch");
 * cards and decks are plain data that the app stores and restores. Only the members the app calls.
 */
package cards;

import java.util.ArrayList;

/** The cards of a deck, newest first as the app inserts them. */
public class CardList {
    private final ArrayList<CardItem> items = new ArrayList<>();

    public int size() { return items.size(); }
    public CardItem get(int index) { return items.get(index); }
    public void add(int index, CardItem item) { items.add(index, item); }
    public void add(CardItem item) { items.add(item); }
    public boolean remove(CardItem item) { return items.remove(item); }
    public CardItem removeAt(int index) { return items.remove(index); }
}
