package app.backup;

/** Names of intent extras that one screen hands another. */
public final class ActivityExtras {
    /** The _id of the table row a screen opens (e.g. the popup theme the popup editor edits). */
    public static final String ROW_ID = "row_id";

    private ActivityExtras() {
    }
}
