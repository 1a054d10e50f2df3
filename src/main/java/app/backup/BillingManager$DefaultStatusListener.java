/*
 * A no-op StatusListener that BillingManager installs until setListener replaces it.
 */
package app.backup;

public final class BillingManager$DefaultStatusListener implements BillingManager.StatusListener {
    BillingManager$DefaultStatusListener() {
    }

    @Override
    public void onStateChanged(Boolean unlocked) {
    }
}
