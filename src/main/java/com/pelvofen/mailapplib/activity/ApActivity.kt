/*
 * Lists in-app products in two sections, available and purchased, and starts a purchase when an
 * available product is tapped. onCreate builds a FolderBinding of headers and two ProductAdapters,
 * creates the BillingManager and asks it for inventory. When the manager reports it is ready, a
 * listener copies the unpurchased and purchased details into the adapters on the main thread and
 * caches them for click lookup. Each product row carries its product id as its view tag, which the
 * click handler matches against the cached available list.
 */
package com.pelvofen.mailapplib.activity

import app.adapter.FolderBinding
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.android.billingclient.api.ProductDetails
import com.pelvofen.mailapplib.R
import app.backup.ActivityIntents
import app.backup.BillingManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.main.BaseActivity

class ApActivity : BaseActivity() {
    private var billingHelper: BillingManager? = null
    private var availableAdapter: ProductAdapter? = null
    private var purchasedAdapter: ProductAdapter? = null
    private var availableProducts: List<ProductDetails?> =
        emptyList()
    private var purchasedProducts: List<ProductDetails?> =
        emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ap)
        val actionBar = supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setTitle(R.string.purchase)
        val list = findViewById<ListView>(android.R.id.list)
        val adapter = FolderBinding()
        // initBilling must run before queryPurchases, which skips all its work when billingHelper
        // is null.
        initBilling()
        adapter.addView(ActivityIntents.RowViews.header(this, R.string.available), false)
        availableAdapter = ProductAdapter(this, ArrayList())
        adapter.addAdapter(availableAdapter)
        adapter.addView(ActivityIntents.RowViews.header(this, R.string.purchased), false)
        purchasedAdapter = ProductAdapter(this, ArrayList())
        queryPurchases()
        adapter.addAdapter(purchasedAdapter)
        list.adapter = adapter
        list.onItemClickListener =
            AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View, position: Int, id: Long ->
                val productId = view.tag as String
                val productDetail =
                    availableProducts.firstOrNull { it?.productId == productId }
                if (productDetail != null) billingHelper?.launchPurchaseFlow(
                    this,
                    productDetail
                )
            }
    }

    override fun onDestroy() {
        // Releases the billing connection opened in initBilling before the activity goes away.
        if (billingHelper != null) billingHelper!!.releaseBillingClient()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            closeScreen()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun closeScreen() {
        finish()
    }

    private fun initBilling() {
        billingHelper = BillingManager(this)
        billingHelper!!.startBillingSetup()
        if (billingHelper != null) {
            // After a purchases update whose response code is 0, the billing library's OK value,
            // the inventory is queried again; any other code is ignored.
            billingHelper!!.setUpdateListener { result, purchases ->
                if (result.responseCode == 0) billingHelper?.queryInventory()
            }
        }
    }

    private fun queryPurchases() {
        if (billingHelper != null) {
            billingHelper!!.setListener(object : BillingManager.StatusListener {
                override fun onStateChanged(ready: Boolean?) {
                    // Only a true state triggers a refresh; false and null leave both lists as
                    // they are.
                    if (ready == true) {
                        // Refresh both product lists on the main thread
                        CoroutineScope(Dispatchers.Main).launch {
                            if (availableAdapter != null) {
                                // Clearing first makes the section mirror the latest details
                                // instead of appending duplicates on every ready callback.
                                availableAdapter!!.clear()
                                val currentProducts = billingHelper?.unpurchasedDetails
                                if (currentProducts != null) {
                                    availableAdapter!!.addAll(currentProducts)
                                }
                                // The cached list is what the click handler searches, so it is
                                // refreshed together with the adapter.
                                availableProducts = billingHelper!!.unpurchasedDetails
                            }
                            if (purchasedAdapter != null) {
                                purchasedAdapter!!.clear()
                                val purchasedProducts = billingHelper?.purchasedDetails
                                if (purchasedProducts != null) {
                                    purchasedAdapter!!.addAll(purchasedProducts)
                                }
                                this@ApActivity.purchasedProducts = billingHelper!!.purchasedDetails
                            }
                        }
                    }
                }
            })
        }
        billingHelper?.queryInventory()
    }

    inner class ProductAdapter(context: Context?, objects: ArrayList<ProductDetails?>?) :
        ArrayAdapter<ProductDetails?>(
            context!!, 0, objects!!
        ) {
        /**
         * A new row is inflated on every call; convertView is not reused.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view =
                LayoutInflater.from(context).inflate(R.layout.row_ap, parent, false)
            val productDetails = getItem(position)
            if (productDetails != null) {
                val title = view.findViewById<TextView>(R.id.txt)
                val description = view.findViewById<TextView>(R.id.txt_hint)
                val price = view.findViewById<TextView>(R.id.txt_preview)
                var sworch = productDetails.title
                // Text from the character before the first "(" onward is dropped: "Pro Pack (My
                // App)" has "(" at index 9, so substring(0, 8) keeps "Pro Pack".
                if (sworch.contains("(")) {
                    sworch = sworch.substring(0, sworch.indexOf("(") - 1)
                }
                title.text = sworch
                description.text = productDetails.description
                val pricingInfo = productDetails.oneTimePurchaseOfferDetails
                // With no one-time offer, as for a subscription, the price text is set to null and
                // shows empty.
                price.text = pricingInfo?.formattedPrice
            }
            if (productDetails != null) {
                view.tag = productDetails.productId
            }
            return view
        }
    }
}
