/*
 * Stand-in for the Google Play Billing client, which is not served here. There is no store: the
 * client connects at once, knows each product it is asked about by its id only (no title, price or
 * offer), holds no purchases, and every purchase flow ends not bought (USER_CANCELED). Only the
 * members the app calls.
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
