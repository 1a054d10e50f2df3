package billing;

import L2.t_2;

import V2.l_2;
import V2.p_2;

import W2.i_2;
import W2.j_2;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.List;

final class QueryInventoryListener extends j_2 implements p_2 {
  final IabHelper iabHelper;
  final l_2 callback;

  QueryInventoryListener(IabHelper iabHelper, l_2 callback) {
    super(2);
    this.iabHelper = iabHelper;
    this.callback = callback;
  }

  public final void onInventoryQueried(BillingResult billingResult, List<Purchase> list) {
    i_2.e(billingResult, "\u003Canonymous parameter 0\u003E");
    i_2.e(list, "list");
    Inventory inventory = (Inventory) IabHelper.getInventoryLazy(iabHelper).getValue();
    Purchase[] purchaseArr = (Purchase[]) list.toArray(new Purchase[0]);
    inventory.addPurchases((Purchase[]) Arrays.copyOf(purchaseArr, purchaseArr.length));
    callback.g(IabHelper.getInventoryLazy(iabHelper).getValue());
  }

  @Override
  public Object f(Object billingResult, Object items) {
    onInventoryQueried((BillingResult) billingResult, (List) items);
    return t_2.a;
  }
}
