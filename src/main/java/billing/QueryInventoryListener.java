/*
 * A two-argument Kotlin function that ends an inventory query. Given the in-app purchases list, it
 * adds those purchases to the helper's shared Inventory and then passes that Inventory to the
 * caller's callback. invoke casts the raw arguments and returns Unit.
 */
package billing;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.List;

final class QueryInventoryListener extends Lambda implements Function2 {
  final IabHelper iabHelper;
  final Function1 callback;

  QueryInventoryListener(IabHelper iabHelper, Function1 callback) {
    super(2);
    this.iabHelper = iabHelper;
    this.callback = callback;
  }

  public final void onInventoryQueried(BillingResult billingResult, List<Purchase> list) {
    // The billing result is only null-checked; by this point onQueryPurchasesFinished has already
    // passed only OK results.
    Intrinsics.checkNotNullParameter(billingResult, "\u003Canonymous parameter 0\u003E");
    Intrinsics.checkNotNullParameter(list, "list");
    Inventory inventory = IabHelper.getInventoryLazy(iabHelper).getValue();
    Purchase[] purchaseArr = (Purchase[]) list.toArray(new Purchase[0]);
    inventory.addPurchases((Purchase[]) Arrays.copyOf(purchaseArr, purchaseArr.length));
    // The callback receives the same Inventory instance that was just updated, now holding both
    // product details and purchases.
    callback.invoke(IabHelper.getInventoryLazy(iabHelper).getValue());
  }

  @Override
  public Object invoke(Object billingResult, Object items) {
    onInventoryQueried((BillingResult) billingResult, (List) items);
    return Unit.INSTANCE;
  }
}
