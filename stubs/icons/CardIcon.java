/*
 * Stand-in for the Qualcomm Toq watch SDK (DeckOfCards), which is not served here. It models a
 * paired Toq watch (ToqManager keeps what the watch holds in the preferences file "toq_watch");
 * cards and decks are plain data that the app stores and restores. Only the members the app calls.
 */
package icons;

import android.graphics.Bitmap;

/** An icon of the app's applet on the watch. */
public class CardIcon {
    private final String id;
    private final Bitmap bitmap;
    private final int type;

    public CardIcon(String id, Bitmap bitmap, int type) {
        this.id = id;
        this.bitmap = bitmap;
        this.type = type;
    }

    public String getId() { return id; }
}
