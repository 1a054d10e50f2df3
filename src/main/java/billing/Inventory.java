package billing;

import W2.i_2;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import products.InAppPurchase;

public final class Inventory {
  private final HashMap productDetailsMap = new HashMap();
  private final HashMap purchasesMap = new HashMap();

  public final void addProductDetails(ProductDetails... productDetail) {
    HashMap map = productDetailsMap;
    i_2.e(productDetail, "productDetail");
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
        if (i_2.a(details.c(), next.getProductId())) {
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
      i_2.e(purchase, "purchase");
      for (Purchase item : purchase) {
        String productId = new JSONObject(item.a()).optString("productId");
        InAppPurchase[] allValues = InAppPurchase.values();
        int length = allValues.length;
        InAppPurchase value = null;
        int index = 0;
        while (true) {
          if (index >= length) {
            break;
          }
          InAppPurchase next = allValues[index];
          if (i_2.a(next.getProductId(), productId)) {
            value = next;
            break;
          }
          index++;
        }
        if (value == null) {
          throw new RuntimeException("Purchase not registered in InAppPurchase enum class");
        }
        map.put(value, toPurchaseRecord(item));
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  private final PurchaseRecord toPurchaseRecord(Purchase purchase) throws JSONException {
    PurchaseRecord purchaseRecord;
    String originalJson = purchase.a();
    i_2.d(originalJson, "this.originalJson");
    String signature = purchase.c();
    i_2.d(signature, "this.signature");
    purchaseRecord = new PurchaseRecord("inapp", originalJson, signature);
    return purchaseRecord;
  }

  public final ProductDetails getProductDetails(InAppPurchase product) {
    i_2.e(product, "product");
    return (ProductDetails) productDetailsMap.get(product);
  }

  public final boolean hasProductDetails(InAppPurchase product) {
    i_2.e(product, "product");
    return productDetailsMap.containsKey(product);
  }

  public final boolean hasPurchase(InAppPurchase product) {
    i_2.e(product, "product");
    return purchasesMap.containsKey(product);
  }

  // Rethrows checked exceptions such as JSONException without declaring them.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
