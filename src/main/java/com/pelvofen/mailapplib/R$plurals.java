/*
 * Maps plural string resource names to fixed int IDs, which Android's getQuantityString takes to
 * pick wording that fits a count.
 */
package com.pelvofen.mailapplib;

public final class R$plurals {
    public static int accounts = 2131689472;
    public static int alerts = 2131689473;
    public static int num_selected = 2131689475;
    public static int recent_messages = 2131689476;
    public static int secs = 2131689477;
    public static int secs_float = 2131689478;

    private R$plurals() {
    }
}
