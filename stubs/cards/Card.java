/*
 * Stand-in for the Qualcomm Toq watch SDK (DeckOfCards), which is not served here. It models a
 * paired Toq watch (ToqManager keeps what the watch holds in the preferences file "toq_watch");
 * cards and decks are plain data that the app stores and restores. Only the members the app calls.
 */
package cards;

/** A card of the app's deck: sender (title), address (footer), text lines and a menu of options. */
public class Card extends CardItem {
    private String title;
    private long timestamp;
    private String footer;
    private String[] lines;
    private String[] options = new String[0];
    private boolean alert;
    private boolean persistent;

    public Card(String id, String title, long timestamp, String footer, String[] lines) {
        super(id);
        this.title = title;
        this.timestamp = timestamp;
        this.footer = footer;
        this.lines = lines;
    }

    public String getTitle() { return title; }
    public long getTimestamp() { return timestamp; }
    public String getFooter() { return footer; }
    public String[] getLines() { return lines; }
    public String[] getOptions() { return options; }
    public boolean isAlert() { return alert; }
    public boolean isPersistent() { return persistent; }

    public void setTitle(String title) { this.title = title; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public void setFooter(String footer) { this.footer = footer; }
    public void setLines(String[] lines) { this.lines = lines; }
    public void setOptions(String[] options) { this.options = options; }
    public void setAlert(boolean alert) { this.alert = alert; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
}
