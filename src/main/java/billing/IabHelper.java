package billing;

import M2.k_2;

import Q.b_2;

import V2.l_2;
import V2.p_2;

import W2.i_2;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import e3.F_2;
import e3.u_2;
import e3.v_2;

import g3.c_2;
import g3.g_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import products.InAppPurchase;

public final class IabHelper {
  public static final Companion Companion = new Companion(null);
  private static final String TAG = Companion.getClass().getName();
  private boolean asyncInProgress;
  private final Context context;
  private final c_2 inventoryLazy;
  private Q.e_2 purchaseUpdateListener;
  private b_2 serviceConnection;
  private boolean setupDone;
  private boolean subscriptionUpdateSupported;
  private boolean subscriptionsSupported;
  private p_2 purchaseFlowListener;
  private final u_2 scope;
  private String tag;
  private final String tagPrefix;
  private BillingClient billingClient;
  private final g3.e_2 inventoryFlow;

  public IabHelper(Context context) {
    i_2.e(context, "context");
    this.context = context;
    logDebug("IAB helper created.");
    this.tag = "IabHelper";
    this.tagPrefix = "";
    this.scope = v_2.a(F_2.b());
    this.inventoryLazy = g_2.a(new Inventory());
    this.inventoryFlow = g3.a_2.a(this.inventoryLazy);
  }

  public static final BillingClient getBillingClient(IabHelper helper) {
    return helper.billingClient;
  }

  public static final Context getContext(IabHelper helper) {
    return helper.context;
  }

  public static final boolean isAsyncInProgress(IabHelper helper) {
    return helper.asyncInProgress;
  }

  public static final c_2 getInventoryLazy(IabHelper helper) {
    return helper.inventoryLazy;
  }

  public static final int logDebugFor(IabHelper helper, String msg) {
    return helper.logDebug(msg);
  }

  public static final void setSetupDone(IabHelper helper, boolean setupDone) {
    helper.setupDone = setupDone;
  }

  public static final void setSubscriptionUpdateSupported(IabHelper helper, boolean supported) {
    helper.subscriptionUpdateSupported = supported;
  }

  public static final void setSubscriptionsSupported(IabHelper helper, boolean supported) {
    helper.subscriptionsSupported = supported;
  }

  public final void launchPurchaseFlow(Activity activity, ProductDetails productDetails, String itemType, p_2 listener) {
    BillingResult result;
    BillingFlowParams.ProductDetailsParams productDetailsParams;
    i_2.e(activity, "activity");
    i_2.e(productDetails, "productDetails");
    i_2.e(itemType, "itemType");
    this.purchaseFlowListener = listener;
    if (!this.setupDone) {
      throw new IllegalArgumentException("Failed requirement.".toString());
    }
    if (this.asyncInProgress) {
      throw new IllegalArgumentException("Failed requirement.".toString());
    }
    if (i_2.a(itemType, "subs")) {
      throw new L2.l_2(null, 1, null);
    }
    if (productDetails.b() != null) {
      BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.a().setProductDetails(productDetails);
      ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.b();
      i_2.b(offerDetails);
      productDetailsParams = builder.b(offerDetails.b()).a();
    } else {
      productDetailsParams = BillingFlowParams.ProductDetailsParams.a().setProductDetails(productDetails).a();
    }
    i_2.d(productDetailsParams, "if (productDetails.oneTi\u2026   .build()\n            }");
    BillingFlowParams params = BillingFlowParams.a().b(k_2.a(productDetailsParams)).a();
    i_2.d(params, "if (itemType == ITEM_TYP\u2026       .build()\n        }");
    BillingClient client = this.billingClient;
    if (client != null) {
      result = client.launchBillingFlow(activity, params);
    } else {
      result = null;
    }
    if (result == null || result.b() != 0) {
      logError("Unable to but item, Error response: " + (result != null ? result.a() : null));
      if (this.purchaseFlowListener != null) {
        p_2 flowListener = this.purchaseFlowListener;
        if (flowListener != null) {
          i_2.b(result);
          flowListener.f(result, (List) null);
          return;
        }
        return;
      }
      return;
    }
    p_2 flowListener = this.purchaseFlowListener;
    if (flowListener != null) {
      flowListener.f(result, null);
    }
  }

  public final void queryInventoryAsync(List<InAppPurchase> products, l_2 callback) {
    i_2.e(products, "products");
    i_2.e(callback, "callback");
    BillingClient client = this.billingClient;
    if (client == null || !client.b()) {
      throw new IllegalArgumentException("Failed requirement.".toString());
    }
    InAppPurchase[] productArray = (InAppPurchase[]) products.toArray(new InAppPurchase[0]);
    queryProductDetailsAsync((InAppPurchase[]) Arrays.copyOf(productArray, productArray.length), (billingResult, items) -> {
      onQueryInventoryFinished(this, callback, billingResult, items);
    });
  }

  private final void queryProductDetailsAsync(InAppPurchase[] products, Q.c_2 callback) {
    BillingClient client = this.billingClient;
    if (client == null || !client.b()) {
      throw new IllegalArgumentException("Failed requirement.".toString());
    }
    ArrayList productList = new ArrayList();
    for (InAppPurchase product : products) {
      String productId = product.getProductId();
      if (productId == null) {
        throw new IllegalArgumentException("Required value was null.".toString());
      }
      QueryProductDetailsParams.Product productParams = QueryProductDetailsParams.Product.a().b(productId).c(product.getProductType()).a();
      i_2.d(productParams, "newBuilder()\n           \u2026                 .build()");
      productList.add(productParams);
    }
    QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.a().b(productList).a();
    i_2.d(queryProductDetailsParams, "newBuilder()\n           \u2026\n                .build()");
    BillingClient client2 = this.billingClient;
    if (client2 != null) {
      client2.queryProductDetailsAsync(queryProductDetailsParams, callback);
    }
  }

  private final int logDebug(String msg) {
    return Log.d(TAG, msg);
  }

  private final int logError(String msg) {
    return Log.e(TAG, msg);
  }

  public final void setPurchaseUpdateListener(Q.e_2 purchaseUpdateListener) {
    this.purchaseUpdateListener = purchaseUpdateListener;
  }

  public final void startSetup(l_2 onIabSetupFinished) {
    i_2.e(onIabSetupFinished, "onIabSetupFinished");
    boolean notSetUp = false;
    if (!this.setupDone) {
      notSetUp = true;
    }
    if (!notSetUp) {
      throw new IllegalStateException("IAB helper is already set up.".toString());
    }
    logDebug("Starting in-app billing setup.");
    this.serviceConnection = new b_2() {
      @Override
      public void a(BillingResult result) {
        i_2.e(result, "billingResult");
        if (IabHelper.isAsyncInProgress(IabHelper.this)) {
          return;
        }
        String packageName = IabHelper.getContext(IabHelper.this).getPackageName();
        IabHelper.logDebugFor(IabHelper.this, "Billing service connected");
        if (result.b() != 0) {
          IabHelper helper = IabHelper.this;
          String debugMessage = result.a();
          i_2.d(debugMessage, "billingResult.debugMessage");
          IabHelper.logDebugFor(helper, debugMessage);
          return;
        }
        IabHelper.logDebugFor(IabHelper.this, "In-app billing supported for " + packageName);
        BillingClient client = IabHelper.getBillingClient(IabHelper.this);
        BillingResult subscriptionsResult = client != null ? client.a("subscriptions") : null;
        if (subscriptionsResult == null || subscriptionsResult.b() != 0) {
          IabHelper.setSubscriptionsSupported(IabHelper.this, false);
          IabHelper.logDebugFor(IabHelper.this, "Subscriptions NOT AVAILABLE. Response: " + (subscriptionsResult != null ? subscriptionsResult.a() : null));
        } else {
          IabHelper.setSubscriptionsSupported(IabHelper.this, true);
          IabHelper.logDebugFor(IabHelper.this, "Subscriptions AVAILABLE.");
        }
        BillingClient client2 = IabHelper.getBillingClient(IabHelper.this);
        BillingResult subscriptionUpdateResult = client2 != null ? client2.a("subscriptionsUpdate") : null;
        if (subscriptionUpdateResult == null || subscriptionUpdateResult.b() != 0) {
          IabHelper.logDebugFor(IabHelper.this, "Subscription re-signup not available.");
          IabHelper.setSubscriptionUpdateSupported(IabHelper.this, false);
        } else {
          IabHelper.setSubscriptionUpdateSupported(IabHelper.this, true);
          IabHelper.logDebugFor(IabHelper.this, "Subscription re-signup AVAILABLE.");
        }
        IabHelper.setSetupDone(IabHelper.this, true);
        onIabSetupFinished.g(result);
      }

      @Override
      public void b() {
        IabHelper.logDebugFor(IabHelper.this, "Billing service disconnected.");
      }
    };
    BillingClient client = BillingClient.newBuilder(this.context).b().c((billingResult, items) -> {
      onPurchasesUpdated(billingResult, items);
    }).a();
    this.billingClient = client;
    if (client != null) {
      b_2 connection = this.serviceConnection;
      i_2.b(connection);
      client.g(connection);
    }
  }

  private final void queryPurchases(p_2 callback) {
    if (this.asyncInProgress) {
      throw new IllegalArgumentException("Failed requirement.".toString());
    }
    if (!this.setupDone) {
      throw new IllegalArgumentException("Failed requirement.".toString());
    }
    Q.f_2 params = Q.f_2.a().b("inapp").a();
    i_2.d(params, "newBuilder()\n           \u2026\n                .build()");
    BillingClient client = this.billingClient;
    if (client != null) {
      client.f(params, (billingResult, items) -> {
        onQueryPurchasesFinished(callback, this, billingResult, items);
      });
    }
  }

  private static final void onQueryInventoryFinished(IabHelper iabHelper, l_2 callback, BillingResult billingResult, List<ProductDetails> items) {
    i_2.e(iabHelper, "this$0");
    i_2.e(callback, "$callback");
    i_2.e(billingResult, "billingResult");
    i_2.e(items, "items");
    if (billingResult.b() != 0) {
      throw new RuntimeException("Error getting inventory " + billingResult.a());
    }
    Inventory inventory = (Inventory) iabHelper.inventoryLazy.getValue();
    ProductDetails[] detailsArray = (ProductDetails[]) items.toArray(new ProductDetails[0]);
    inventory.addProductDetails((ProductDetails[]) Arrays.copyOf(detailsArray, detailsArray.length));
    iabHelper.queryPurchases(new QueryInventoryListener(iabHelper, callback));
  }

  private static final void onQueryPurchasesFinished(p_2 callback, IabHelper iabHelper, BillingResult billingResult, List<Purchase> items) {
    i_2.e(callback, "$callback");
    i_2.e(iabHelper, "this$0");
    i_2.e(billingResult, "billingResult");
    i_2.e(items, "items");
    if (billingResult.b() == 0) {
      callback.f(billingResult, items);
    } else {
      iabHelper.logError("Unable to query purchases");
    }
  }

  private final void onPurchasesUpdated(BillingResult p0, List<Purchase> items) {
    i_2.e(p0, "p0");
    Q.e_2 listener = this.purchaseUpdateListener;
    if (listener != null) {
      listener.a(p0, items);
    }
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(W2.g_2 defaultConstructorMarker) {
      this();
    }
  }
}
