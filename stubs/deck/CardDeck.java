/*
 * Stand-in for the Qualcomm Toq watch SDK (DeckOfCards), which is not served here. It models a
 * paired Toq watch (ToqManager keeps what the watch holds in the preferences file "toq_watch");
 * cards and decks are plain data that the app stores and restores. Only the members the app calls.
 */
package deck;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import cards.Card;
import cards.CardItem;
import cards.CardList;
import icons.CardIcon;

/** The app's deck of cards; parcelable, so the app can store it (ParcelUtils). */
public class CardDeck implements Parcelable {
    private final CardList cards;
    private CardIcon[] icons = new CardIcon[0];

    public CardDeck(Context context, CardList cards) {
        this.cards = cards;
    }

    public CardList getCards() {
        return cards;
    }

    /** The applet's icons; their images go with the request. */
    public void setIcons(CardRequest request, CardIcon[] icons) {
        this.icons = icons;
        for (CardIcon icon : icons) {
            request.addIcon(icon);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(cards.size());
        for (int i = 0; i < cards.size(); i++) {
            Card card = (Card) cards.get(i);
            out.writeString(card.getId());
            out.writeString(card.getTitle());
            out.writeLong(card.getTimestamp());
            out.writeString(card.getFooter());
            out.writeStringArray(card.getLines());
            out.writeStringArray(card.getOptions());
            out.writeInt(card.isAlert() ? 1 : 0);
            out.writeInt(card.isPersistent() ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<CardDeck> CREATOR = new Parcelable.Creator<CardDeck>() {
        @Override
        public CardDeck createFromParcel(Parcel in) {
            CardList cards = new CardList();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                Card card = new Card(in.readString(), in.readString(), in.readLong(), in.readString(), in.createStringArray());
                card.setOptions(in.createStringArray());
                card.setAlert(in.readInt() == 1);
                card.setPersistent(in.readInt() == 1);
                cards.add(card);
            }
            return new CardDeck(null, cards);
        }

        @Override
        public CardDeck[] newArray(int size) {
            return new CardDeck[size];
        }
    };
}
