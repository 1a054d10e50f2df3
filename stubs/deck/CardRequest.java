/*
 * Stand-in for the Qualcomm Toq watch SDK (DeckOfCards), which is not served here. It models a
 * paired Toq watch (ToqManager keeps what the watch holds in the preferences file "toq_watch");
 * cards and decks are plain data that the app stores and restores. Only the members the app calls.
 */
package deck;

import java.util.ArrayList;
import java.util.List;

import icons.CardIcon;

/** The resources (icons) that go with a deck update or an applet install. */
public class CardRequest {
    private final List<CardIcon> icons = new ArrayList<>();

    public void addIcon(CardIcon icon) {
        icons.add(icon);
    }
}
