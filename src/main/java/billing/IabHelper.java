/*
 * Wraps the Play Billing client for one-time in-app products. startSetup builds and connects the
 * client, records feature support and sets setupDone only after a successful connection; purchase
 * launches and purchase queries require that flag. queryInventoryAsync chains a product-details
 * query, then an in-app purchases query, filling the single Inventory held in a state flow before
 * passing it to the caller. launchPurchaseFlow reports only the immediate launch result to its
 * listener, while later purchase updates from the client are forwarded to the listener set with
 * setPurchaseUpdateListener. Static accessors let the anonymous connection listener and
 * QueryInventoryListener reach private fields.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import kotlin.NotImplementedError;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import products.InAppPurchase;

public final class IabHelper {
  public static final Companion Companion = new Companion(null);
  /**
   * Log tag taken from the companion's class name and used by both logDebug and logError.
   */
  private static final String TAG = Companion.getClass().getName();
  /**
   * Checked by launchPurchaseFlow, queryPurchases and the setup callback; when true, the first two
   * fail their requirement and the setup result is ignored.
   */
  private boolean asyncInProgress;
  private final Context context;
  /**
   * Holds one Inventory created at construction; inventory queries add to that same object in
   * place instead of setting a new value.
   */
  private final MutableStateFlow<Inventory> inventoryLazy;
  private PurchasesUpdatedListener purchaseUpdateListener;
  private BillingClientStateListener serviceConnection;
  private boolean setupDone;
  private boolean subscriptionUpdateSupported;
  private boolean subscriptionsSupported;
  /**
   * Listener from the most recent launchPurchaseFlow call; it receives the launch BillingResult
   * with a null purchase list.
   */
  private Function2 purchaseFlowListener;
  private final CoroutineScope scope;
  private String tag;
  private final String tagPrefix;
  private BillingClient billingClient;
  /**
   * Read-only view over inventoryLazy, exposing the same Inventory instance.
   */
  private final StateFlow<Inventory> inventoryFlow;

  public IabHelper(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    this.context = context;
    logDebug("IAB helper created.");
    this.tag = "IabHelper";
    this.tagPrefix = "";
    this.scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
    this.inventoryLazy = StateFlowKt.MutableStateFlow(new Inventory());
    this.inventoryFlow = FlowKt.asStateFlow(this.inventoryLazy);
  }

  /**
   * Static bridges through which the anonymous listener in startSetup and QueryInventoryListener
   * read and write this helper's private state.
   */
  public static final BillingClient getBillingClient(IabHelper helper) {
    return helper.billingClient;
  }

  public static final Context getContext(IabHelper helper) {
    return helper.context;
  }

  public static final boolean isAsyncInProgress(IabHelper helper) {
    return helper.asyncInProgress;
  }

  public static final MutableStateFlow<Inventory> getInventoryLazy(IabHelper helper) {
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

  public final void launchPurchaseFlow(Activity activity, ProductDetails productDetails, String itemType, Function2 listener) {
    BillingResult result;
    BillingFlowParams.ProductDetailsParams productDetailsParams;
    Intrinsics.checkNotNullParameter(activity, "activity");
    Intrinsics.checkNotNullParameter(productDetails, "productDetails");
    Intrinsics.checkNotNullParameter(itemType, "itemType");
    // The listener is stored before the checks below, so a call that fails a requirement still
    // replaces the previous listener.
    this.purchaseFlowListener = listener;
    // Both requirements throw IllegalArgumentException: setup must have finished successfully and
    // no async operation may be marked in progress.
    if (!this.setupDone) {
      throw new IllegalArgumentException("Failed requirement.".toString());
    }
    if (this.asyncInProgress) {
      throw new IllegalArgumentException("Failed requirement.".toString());
    }
    // Subscription purchases are rejected outright; only other item types, such as "inapp",
    // continue.
    if (Intrinsics.areEqual(itemType, "subs")) {
      throw new NotImplementedError();
    }
    // A product with a one-time offer gets that offer's token attached; otherwise only the product
    // details go into the parameters.
    if (productDetails.getOneTimePurchaseOfferDetails() != null) {
      BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
      ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
      Intrinsics.checkNotNull(offerDetails);
      productDetailsParams = builder.setOfferToken(offerDetails.getOfferToken()).build();
    } else {
      productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build();
    }
    Intrinsics.checkNotNullExpressionValue(productDetailsParams, "if (productDetails.oneTi\u2026   .build()\n            }");
    // The billing flow always carries exactly one product.
    BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(CollectionsKt.listOf(productDetailsParams)).build();
    Intrinsics.checkNotNullExpressionValue(params, "if (itemType == ITEM_TYP\u2026       .build()\n        }");
    // If startSetup never ran, there is no client and result stays null, which the check below
    // treats as a failure.
    BillingClient client = this.billingClient;
    if (client != null) {
      result = client.launchBillingFlow(activity, params);
    } else {
      result = null;
    }
    // Response code 0 is the billing library's OK; any other code, or no result, logs the debug
    // message and reports the result to the listener with a null list.
    if (result == null || result.getResponseCode() != 0) {
      logError("Unable to but item, Error response: " + (result != null ? result.getDebugMessage() : null));
      if (this.purchaseFlowListener != null) {
        Function2 flowListener = this.purchaseFlowListener;
        if (flowListener != null) {
          Intrinsics.checkNotNull(result);
          flowListener.invoke(result, (List) null);
          return;
        }
        return;
      }
      return;
    }
    // On success the listener also gets a null list; the actual purchases arrive later through
    // onPurchasesUpdated.
    Function2 flowListener = this.purchaseFlowListener;
    if (flowListener != null) {
      flowListener.invoke(result, null);
    }
  }

  public final void queryInventoryAsync(List<InAppPurchase> products, Function1 callback) {
    Intrinsics.checkNotNullParameter(products, "products");
    Intrinsics.checkNotNullParameter(callback, "callback");
    BillingClient client = this.billingClient;
    // Requires a connected, ready client and throws IllegalArgumentException otherwise; setupDone
    // itself is checked later by queryPurchases.
    if (client == null || !client.isReady()) {
      throw new IllegalArgumentException("Failed requirement.".toString());
    }
    InAppPurchase[] productArray = (InAppPurchase[]) products.toArray(new InAppPurchase[0]);
    // The list is copied into an array for the details query, and its completion is handled by
    // onQueryInventoryFinished, which starts the purchases query.
    queryProductDetailsAsync((InAppPurchase[]) Arrays.copyOf(productArray, productArray.length), (billingResult, items) -> {
      onQueryInventoryFinished(this, callback, billingResult, items);
    });
  }

  private final void queryProductDetailsAsync(InAppPurchase[] products, ProductDetailsResponseListener callback) {
    BillingClient client = this.billingClient;
    if (client == null || !client.isReady()) {
      throw new IllegalArgumentException("Failed requirement.".toString());
    }
    // Builds one query entry per product from its ID and product type; a null ID throws before any
    // request is sent, so nothing is queried for a partly bad list.
    ArrayList productList = new ArrayList();
    for (InAppPurchase product : products) {
      String productId = product.getProductId();
      if (productId == null) {
        throw new IllegalArgumentException("Required value was null.".toString());
      }
      QueryProductDetailsParams.Product productParams = QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(product.getProductType()).build();
      Intrinsics.checkNotNullExpressionValue(productParams, "newBuilder()\n           \u2026                 .build()");
      productList.add(productParams);
    }
    QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
    Intrinsics.checkNotNullExpressionValue(queryProductDetailsParams, "newBuilder()\n           \u2026\n                .build()");
    // The field is read again, so the request is sent only if a client is still present.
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

  public final void setPurchaseUpdateListener(PurchasesUpdatedListener purchaseUpdateListener) {
    this.purchaseUpdateListener = purchaseUpdateListener;
  }

  public final void startSetup(Function1 onIabSetupFinished) {
    Intrinsics.checkNotNullParameter(onIabSetupFinished, "onIabSetupFinished");
    boolean notSetUp = false;
    // Setup may start only while setupDone is false; a helper that already connected successfully
    // throws IllegalStateException.
    if (!this.setupDone) {
      notSetUp = true;
    }
    if (!notSetUp) {
      throw new IllegalStateException("IAB helper is already set up.".toString());
    }
    logDebug("Starting in-app billing setup.");
    this.serviceConnection = new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult result) {
        Intrinsics.checkNotNullParameter(result, "billingResult");
        // If an async operation is marked in progress, this setup result is dropped: setupDone
        // stays false and the caller's callback is not invoked.
        if (IabHelper.isAsyncInProgress(IabHelper.this)) {
          return;
        }
        String packageName = IabHelper.getContext(IabHelper.this).getPackageName();
        IabHelper.logDebugFor(IabHelper.this, "Billing service connected");
        // A non-OK connection result is only logged; setupDone stays false and onIabSetupFinished
        // is never called, so the caller gets no failure callback.
        if (result.getResponseCode() != 0) {
          IabHelper helper = IabHelper.this;
          String debugMessage = result.getDebugMessage();
          Intrinsics.checkNotNullExpressionValue(debugMessage, "billingResult.debugMessage");
          IabHelper.logDebugFor(helper, debugMessage);
          return;
        }
        IabHelper.logDebugFor(IabHelper.this, "In-app billing supported for " + packageName);
        BillingClient client = IabHelper.getBillingClient(IabHelper.this);
        // A missing client or a non-OK response to the "subscriptions" feature check marks
        // subscriptions unsupported.
        BillingResult subscriptionsResult = client != null ? client.isFeatureSupported("subscriptions") : null;
        if (subscriptionsResult == null || subscriptionsResult.getResponseCode() != 0) {
          IabHelper.setSubscriptionsSupported(IabHelper.this, false);
          IabHelper.logDebugFor(IabHelper.this, "Subscriptions NOT AVAILABLE. Response: " + (subscriptionsResult != null ? subscriptionsResult.getDebugMessage() : null));
        } else {
          IabHelper.setSubscriptionsSupported(IabHelper.this, true);
          IabHelper.logDebugFor(IabHelper.this, "Subscriptions AVAILABLE.");
        }
        BillingClient client2 = IabHelper.getBillingClient(IabHelper.this);
        // The "subscriptionsUpdate" check works the same way and sets the subscription-update
        // flag.
        BillingResult subscriptionUpdateResult = client2 != null ? client2.isFeatureSupported("subscriptionsUpdate") : null;
        if (subscriptionUpdateResult == null || subscriptionUpdateResult.getResponseCode() != 0) {
          IabHelper.logDebugFor(IabHelper.this, "Subscription re-signup not available.");
          IabHelper.setSubscriptionUpdateSupported(IabHelper.this, false);
        } else {
          IabHelper.setSubscriptionUpdateSupported(IabHelper.this, true);
          IabHelper.logDebugFor(IabHelper.this, "Subscription re-signup AVAILABLE.");
        }
        // setupDone is set before the callback runs, so the callback can immediately launch
        // purchases or query purchases.
        IabHelper.setSetupDone(IabHelper.this, true);
        onIabSetupFinished.invoke(result);
      }

      @Override
      public void onBillingServiceDisconnected() {
        // Disconnection is only logged; setupDone keeps its value and no reconnection is attempted
        // here.
        IabHelper.logDebugFor(IabHelper.this, "Billing service disconnected.");
      }
    };
    // Pending purchases are enabled, and every purchase update from the client is routed to
    // onPurchasesUpdated.
    BillingClient client = BillingClient.newBuilder(this.context).enablePendingPurchases().setListener((billingResult, items) -> {
      onPurchasesUpdated(billingResult, items);
    }).build();
    // The client is stored before startConnection, so the connection listener can reach it through
    // getBillingClient when it checks features.
    this.billingClient = client;
    if (client != null) {
      BillingClientStateListener connection = this.serviceConnection;
      Intrinsics.checkNotNull(connection);
      client.startConnection(connection);
    }
  }

  private final void queryPurchases(Function2 callback) {
    // Same requirements as a purchase launch: setup finished and no async operation in progress,
    // otherwise IllegalArgumentException.
    if (this.asyncInProgress) {
      throw new IllegalArgumentException("Failed requirement.".toString());
    }
    if (!this.setupDone) {
      throw new IllegalArgumentException("Failed requirement.".toString());
    }
    // Only in-app purchases are queried; subscriptions are never included.
    QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType("inapp").build();
    Intrinsics.checkNotNullExpressionValue(params, "newBuilder()\n           \u2026\n                .build()");
    BillingClient client = this.billingClient;
    if (client != null) {
      client.queryPurchasesAsync(params, (billingResult, items) -> {
        onQueryPurchasesFinished(callback, this, billingResult, items);
      });
    }
  }

  private static final void onQueryInventoryFinished(IabHelper iabHelper, Function1 callback, BillingResult billingResult, List<ProductDetails> items) {
    Intrinsics.checkNotNullParameter(iabHelper, "this$0");
    Intrinsics.checkNotNullParameter(callback, "$callback");
    Intrinsics.checkNotNullParameter(billingResult, "billingResult");
    Intrinsics.checkNotNullParameter(items, "items");
    // A non-OK details result throws RuntimeException from the billing callback, so neither the
    // purchases query nor the caller's callback runs.
    if (billingResult.getResponseCode() != 0) {
      throw new RuntimeException("Error getting inventory " + billingResult.getDebugMessage());
    }
    Inventory inventory = iabHelper.inventoryLazy.getValue();
    ProductDetails[] detailsArray = (ProductDetails[]) items.toArray(new ProductDetails[0]);
    // The details are added to the shared Inventory before purchases are queried, so when the
    // caller's callback finally runs the inventory holds both.
    inventory.addProductDetails((ProductDetails[]) Arrays.copyOf(detailsArray, detailsArray.length));
    iabHelper.queryPurchases(new QueryInventoryListener(iabHelper, callback));
  }

  private static final void onQueryPurchasesFinished(Function2 callback, IabHelper iabHelper, BillingResult billingResult, List<Purchase> items) {
    Intrinsics.checkNotNullParameter(callback, "$callback");
    Intrinsics.checkNotNullParameter(iabHelper, "this$0");
    Intrinsics.checkNotNullParameter(billingResult, "billingResult");
    Intrinsics.checkNotNullParameter(items, "items");
    // Only an OK result passes the purchases on to QueryInventoryListener; otherwise the error is
    // logged and the caller's inventory callback is never called.
    if (billingResult.getResponseCode() == 0) {
      callback.invoke(billingResult, items);
    } else {
      iabHelper.logError("Unable to query purchases");
    }
  }

  private final void onPurchasesUpdated(BillingResult p0, List<Purchase> items) {
    Intrinsics.checkNotNullParameter(p0, "p0");
    PurchasesUpdatedListener listener = this.purchaseUpdateListener;
    // Without a registered listener, purchase updates from the client are dropped.
    if (listener != null) {
      listener.onPurchasesUpdated(p0, items);
    }
  }

  /**
   * Holds no members; it serves only as the source of the log tag.
   */
  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker defaultConstructorMarker) {
      this();
    }
  }
}
