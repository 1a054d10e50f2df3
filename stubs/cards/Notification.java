/*
 * Stand-in for the Qualcomm Toq watch SDK (DeckOfCards), which is not served here. It models a
 * paired Toq watch (ToqManager keeps what the watch holds in the preferences file "toq_watch");
 * cards and decks are plain data that the app stores and restores. Only the members the app calls.
 */
package cards;

/** A pop-up alert on the watch: title, text lines and an optional menu of options. */
public class Notification {
    private final long timestamp;
    private String title;
    private String[] lines;
    private String[] options = new String[0];
    private boolean alert;
    private boolean visible;
    private boolean persistent;

    public Notification(long timestamp, String title, String[] lines) {
        this.timestamp = timestamp;
        this.title = title;
        this.lines = lines;
    }

    public long getTimestamp() { return timestamp; }
    public String getTitle() { return title; }
    public String[] getLines() { return lines; }
    public String[] getOptions() { return options; }

    public void setTitle(String title) { this.title = title; }
    public void setLines(String[] lines) { this.lines = lines; }
    public void setOptions(String[] options) { this.options = options; }
    public void setAlert(boolean alert) { this.alert = alert; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
}
