/*
 * Stand-in for the Google Play Billing client, which is not served here. There is no store: the
 * client connects at once, knows each product it is asked about by its id only (no title, price or
 * offer), holds no purchases, and every purchase flow ends not bought (USER_CANCELED). Only the
 * members the app calls.
 */
package com.android.billingclient.api;

/** A product of the store. The stand-in knows only its id and type: the title is the id. */
public final class ProductDetails {
    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return productId;
    }

    public String getDescription() {
        return "";
    }

    /** The one-time offer (price); none, as there is no store. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return null;
    }

    public interface OneTimePurchaseOfferDetails {
        String getFormattedPrice();

        String getOfferToken();
    }
}
