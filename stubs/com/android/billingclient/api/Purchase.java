/*
 * Stand-in for the Google Play Billing client, which is not served here. There is no store: the
 * client connects at once, knows each product it is asked about by its id only (no title, price or
 * offer), holds no purchases, and every purchase flow ends not bought (USER_CANCELED). Only the
 * members the app calls.
 */
package com.android.billingclient.api;

/** A purchase as the store reports it: its JSON (with "productId") and the store's signature. */
public final class Purchase {
    private final String originalJson;
    private final String signature;

    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
