package app.backup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.util.Collections;

/**
 * Test only: a store in which the vibration feature has been bought. It replaces the billing
 * stand-in's purchase query (which always answers "nothing bought") for the tests that name it.
 */
@Implements(BillingClient.class)
public class PaidStore {
    @Implementation
    protected void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) throws Exception {
        Constructor<BillingResult> ok = BillingResult.class.getDeclaredConstructor(int.class, String.class);
        ok.setAccessible(true);
        Purchase vibrate = new Purchase("{\"productId\":\"" + AppConstants.SKU_VIBRATE + "\"}", "test");
        listener.onQueryPurchasesResponse(ok.newInstance(0, ""), Collections.singletonList(vibrate));
    }
}
