/*
 * Keeps product details and purchase records keyed by InAppPurchase enum constants, matching Play
 * Billing product IDs to enum entries. IabHelper's inventory query fills details first and then,
 * through QueryInventoryListener, purchases; the get and has methods read the maps afterwards.
 * Adding an entry for a constant that is already present overwrites the earlier one.
 */
package billing;

import kotlin.jvm.internal.Intrinsics;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import products.InAppPurchase;

public final class Inventory {
  private final HashMap productDetailsMap = new HashMap();
  private final HashMap purchasesMap = new HashMap();

  /**
   * Each detail is matched by a linear scan of InAppPurchase.values() comparing product IDs, and
   * the first match wins. An unmatched ID throws RuntimeException, leaving details from earlier in
   * the same call already stored.
   */
  public final void addProductDetails(ProductDetails... productDetail) {
    HashMap map = productDetailsMap;
    Intrinsics.checkNotNullParameter(productDetail, "productDetail");
    for (ProductDetails details : productDetail) {
      InAppPurchase[] allValues = InAppPurchase.values();
      int length = allValues.length;
      InAppPurchase value = null;
      int index = 0;
      while (true) {
        if (index >= length) {
          break;
        }
        InAppPurchase next = allValues[index];
        if (Intrinsics.areEqual(details.getProductId(), next.getProductId())) {
          value = next;
          break;
        }
        index++;
      }
      if (value == null) {
        throw new RuntimeException("ProductDetail not registered in InAppPurchase enum class");
      }
      map.put(value, details);
    }
  }

  public final void addPurchases(Purchase... purchase) {
    try {
      HashMap map = purchasesMap;
      Intrinsics.checkNotNullParameter(purchase, "purchase");
      for (Purchase item : purchase) {
        // The product ID is read from the purchase's original JSON under "productId"; a purchase
        // whose ID matches no enum constant throws.
        String productId = new JSONObject(item.getOriginalJson()).optString("productId");
        InAppPurchase[] allValues = InAppPurchase.values();
        int length = allValues.length;
        InAppPurchase value = null;
        int index = 0;
        while (true) {
          if (index >= length) {
            break;
          }
          InAppPurchase next = allValues[index];
          if (Intrinsics.areEqual(next.getProductId(), productId)) {
            value = next;
            break;
          }
          index++;
        }
        if (value == null) {
          throw new RuntimeException("Purchase not registered in InAppPurchase enum class");
        }
        // Each purchase is stored as a PurchaseRecord built from its raw JSON and signature,
        // replacing any earlier record for the same product.
        map.put(value, toPurchaseRecord(item));
      }
    } catch (Throwable thrown) {
      // Any throwable, including a checked JSONException from parsing, is rethrown unchanged, even
      // though the method declares no checked exceptions.
      throw sneakyThrow(thrown);
    }
  }

  private final PurchaseRecord toPurchaseRecord(Purchase purchase) throws JSONException {
    PurchaseRecord purchaseRecord;
    String originalJson = purchase.getOriginalJson();
    Intrinsics.checkNotNullExpressionValue(originalJson, "this.originalJson");
    String signature = purchase.getSignature();
    Intrinsics.checkNotNullExpressionValue(signature, "this.signature");
    // The record's type is fixed to "inapp", matching the only product type that IabHelper queries
    // for purchases.
    purchaseRecord = new PurchaseRecord("inapp", originalJson, signature);
    return purchaseRecord;
  }

  public final ProductDetails getProductDetails(InAppPurchase product) {
    Intrinsics.checkNotNullParameter(product, "product");
    // Returns null when no details have been stored for this product.
    return (ProductDetails) productDetailsMap.get(product);
  }

  public final boolean hasProductDetails(InAppPurchase product) {
    Intrinsics.checkNotNullParameter(product, "product");
    return productDetailsMap.containsKey(product);
  }

  public final boolean hasPurchase(InAppPurchase product) {
    Intrinsics.checkNotNullParameter(product, "product");
    // Only the key is checked, so any stored record, whatever its purchase state in the JSON,
    // counts as a purchase.
    return purchasesMap.containsKey(product);
  }

  // Rethrows checked exceptions such as JSONException without declaring them.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked, so the original throwable is thrown as-is; the RuntimeException
    // return type is never produced and only lets callers write "throw sneakyThrow(...)".
    throw (T) thrown;
  }
}
