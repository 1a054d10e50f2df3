package billing;

/** A purchase the store reported (Inventory): its type ("inapp"), its JSON and the store's signature. */
public final class PurchaseRecord {
    private final String itemType;
    private final String originalJson;
    private final String signature;

    public PurchaseRecord(String itemType, String originalJson, String signature) {
        this.itemType = itemType;
        this.originalJson = originalJson;
        this.signature = signature;
    }
}
