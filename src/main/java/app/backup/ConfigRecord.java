/*
 * Mutable holder for seven values: two int ids, a label, a mode, a level, a timestamp and a
 * duration. They are read and written only through the getters and setters, which do no checks.
 * Fields start at 0 or null until set, and any value, negatives included, is stored as given.
 */
package app.backup;

public final class ConfigRecord {

    private int secondaryId;
    private long timestamp;
    private int primaryId;
    private String label;
    private int mode;
    private int level;
    /**
     * The name gives milliseconds, but the setter stores whatever long it receives without
     * converting units.
     */
    private long durationMs;

    public final int getSecondaryId() {
        return this.secondaryId;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final int getPrimaryId() {
        return this.primaryId;
    }

    public final String getLabel() {
        return this.label;
    }

    public final int getMode() {
        return this.mode;
    }

    public final int getLevel() {
        return this.level;
    }

    public final long getDurationMs() {
        return this.durationMs;
    }

    public final void setSecondaryId(int t) {
        this.secondaryId = t;
    }

    public final void setTimestamp(long t) {
        this.timestamp = t;
    }

    public final void setPrimaryId(int t) {
        this.primaryId = t;
    }

    public final void setLabel(String t) {
        this.label = t;
    }

    public final void setMode(int t) {
        this.mode = t;
    }

    public final void setLevel(int t) {
        this.level = t;
    }

    public final void setDurationMs(long t) {
        this.durationMs = t;
    }
}
