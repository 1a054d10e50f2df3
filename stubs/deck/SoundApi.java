/*
 * Stand-in for the Qualcomm Toq watch SDK (DeckOfCards), which is not served here. It models a
 * paired Toq watch (ToqManager keeps what the watch holds in the preferences file "toq_watch");
 * cards and decks are plain data that the app stores and restores. Only the members the app calls.
 */
package deck;

import android.content.Context;

import cards.Notification;

/** A request to show a pop-up notification on the watch. */
public class SoundApi {
    private final Context context;
    private final Notification notification;

    public SoundApi(Context context, Notification notification) {
        this.context = context;
        this.notification = notification;
    }

    public Notification getNotification() {
        return notification;
    }
}
