/*
 * Tracks which in-app products are owned and answers whether the app, or a single feature, is
 * unlocked. startBillingSetup builds an IabHelper, and on a successful setup it calls
 * queryInventory. That method asks for the SKUs enabled in IapFlags. Its callback clears and
 * refills the purchased and unpurchased lists through updateSkuState, which also writes or removes
 * a preference key per owned SKU, then posts the inventory and notifies the listener. isUnlocked
 * and isFeatureUnlocked read only those preference keys, and at most every five minutes they start
 * a new setup without waiting for it, so each answer reflects the last query that completed.
 * launchPurchaseFlow and queryInventory need billingClient, which only startBillingSetup sets.
 */
package app.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import billing.IabHelper;
import billing.Inventory;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.ApActivity;
import logging.Logger;
import products.InAppPurchase;
import app.util.Toaster;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class BillingManager {

    /**
     * Holds no state or members; it exists only as a static holder.
     */
    public static final Companion Companion = new Companion(null);
    private static final String TAG = BillingManager.class.getName();

    private final Context context;
    /**
     * Null until startBillingSetup runs and again after releaseBillingClient; launchPurchaseFlow
     * and queryInventory require it non-null.
     */
    private IabHelper billingClient;
    /**
     * The last Inventory delivered by queryInventory; written there and by setInventory, never
     * read in this class.
     */
    private Inventory inventory;
    /**
     * Starts with a null value and receives each completed inventory through postValue.
     */
    private final MutableLiveData inventoryData;
    /**
     * Refers to the same object as inventoryData, typed as read-only LiveData.
     */
    private LiveData inventoryLive;
    /**
     * Both detail lists are cleared and refilled on every completed query, and the getters hand
     * out these same list objects, so callers see them change in place.
     */
    private final ArrayList<ProductDetails> unpurchasedDetails;
    private final ArrayList<ProductDetails> purchasedDetails;
    private StatusListener listener;

    /**
     * The default shared preferences; the keys written here are the only unlock state the check
     * methods consult.
     */
    private final SharedPreferences preferences;

    /**
     * SKU ids copied from AppConstants; getColorPrefKey, getBodyResource and getTitleResource
     * compare product ids against them.
     */
    public static final String SKU_MULTIPLE_ACCOUNTS = AppConstants.SKU_MULTIPLE_ACCOUNTS;
    public static final String SKU_WEAR_ONLY = AppConstants.SKU_WEAR_ONLY;
    private static final String SKU_THEME_TEXT = AppConstants.SKU_THEME_TEXT;
    private static final String SKU_THEME_TEXT_HEADER = AppConstants.SKU_THEME_TEXT_HEADER;
    private static final String SKU_THEME_TEXT_FOOTER = AppConstants.SKU_THEME_TEXT_FOOTER;
    private static final String SKU_THEME_OUTSIDE_FOOTER = AppConstants.SKU_THEME_OUTSIDE_FOOTER;
    private static final String SKU_THEME_MATERIAL_OUTSIDE_FOOTER = AppConstants.SKU_THEME_MATERIAL_OUTSIDE_FOOTER;
    public static final String SKU_SOUND = AppConstants.SKU_SOUND;
    public static final String SKU_VIBRATE = AppConstants.SKU_VIBRATE;
    public static final String SKU_CONTACTS = AppConstants.SKU_CONTACTS;
    public static final String SKU_BLOCKER = AppConstants.SKU_BLOCKER;
    public static final String SKU_BLACKLIST = AppConstants.SKU_BLACKLIST;
    private static final String SKU_UNLIMITED_MESSAGES = AppConstants.SKU_UNLIMITED_MESSAGES;
    private static final String SKU_UNLIMITED_ALIASES = AppConstants.SKU_UNLIMITED_ALIASES;
    public static final String SKU_TTS = AppConstants.SKU_TTS;
    public static final String SKU_REPOSITION = AppConstants.SKU_REPOSITION;
    public static final String SKU_LANGUAGES = AppConstants.SKU_LANGUAGES;
    public static final String SKU_WHITELIST = AppConstants.SKU_WHITELIST;

    /**
     * Static, so one five-minute window is shared by every instance; it starts at 0, which makes
     * the first check in a process always count as expired.
     */
    private static long lastCheckTime;

    public BillingManager(Context mContext) {
        context = mContext;
        inventoryData = new MutableLiveData(null);
        inventoryLive = inventoryData;
        unpurchasedDetails = new ArrayList<>();
        purchasedDetails = new ArrayList<>();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        this.preferences = defaultSharedPreferences;
        // Starts with a no-op listener so the query callback can call onStateChanged before anyone
        // has called setListener.
        listener = new BillingManager$DefaultStatusListener();
    }

    // Preference key that records the purchase state of a SKU.
    private final String getColorPrefKey(String sku) {
        // Intrinsics.areEqual is a null-tolerant equals, so a null id just falls through every
        // branch to the null result.
        if (Intrinsics.areEqual(sku, SKU_MULTIPLE_ACCOUNTS)) {
            return "widget_fg_color";
        }
        if (Intrinsics.areEqual(sku, SKU_WEAR_ONLY)) {
            return "widget_bg_color";
        }
        if (Intrinsics.areEqual(sku, SKU_SOUND)) {
            return "widget_material_button_color";
        }
        if (Intrinsics.areEqual(sku, SKU_VIBRATE)) {
            return "widget_button_color";
        }
        if (Intrinsics.areEqual(sku, SKU_CONTACTS)) {
            return "widget_button_text_color";
        }
        if (Intrinsics.areEqual(sku, SKU_BLOCKER)) {
            return "widget_button_selected_text_color";
        }
        if (Intrinsics.areEqual(sku, SKU_THEME_TEXT)) {
            return "widget_text_color";
        }
        if (Intrinsics.areEqual(sku, SKU_THEME_TEXT_HEADER)) {
            return "widget_text_color_header";
        }
        if (Intrinsics.areEqual(sku, SKU_THEME_TEXT_FOOTER)) {
            return "widget_text_color_footer";
        }
        if (Intrinsics.areEqual(sku, SKU_THEME_OUTSIDE_FOOTER)) {
            return "widget_text_outside_border_color_footer";
        }
        if (Intrinsics.areEqual(sku, SKU_THEME_MATERIAL_OUTSIDE_FOOTER)) {
            return "widget_text_material_outside_border_color_footer";
        }
        if (Intrinsics.areEqual(sku, SKU_BLACKLIST)) {
            return "widget_button_selected_text_color_inverted";
        }
        if (Intrinsics.areEqual(sku, SKU_UNLIMITED_MESSAGES)) {
            return "widget_button_checked_text_color_inverted";
        }
        if (Intrinsics.areEqual(sku, SKU_UNLIMITED_ALIASES)) {
            return "widget_text_checked";
        }
        if (Intrinsics.areEqual(sku, SKU_TTS)) {
            return "widget_back_carrot_color";
        }
        if (Intrinsics.areEqual(sku, SKU_REPOSITION)) {
            return "widget_back_carrot_color_light";
        }
        if (Intrinsics.areEqual(sku, SKU_LANGUAGES)) {
            return "widget_back_carrot_material_color_light";
        }
        if (Intrinsics.areEqual(sku, SKU_WHITELIST)) {
            return "widget_tablet_bg_color";
        }
        // Any id outside the eighteen mapped SKUs, such as the donation SKUs, gets null, and
        // updateSkuState then writes no preference.
        return null;
    }

    /**
     * Sorts one SKU's details into the purchased or unpurchased list and syncs its preference key;
     * the caller must clear both lists first, or entries pile up across queries.
     */
    private final void updateSkuState(Inventory inv, InAppPurchase sku) {
        if (inv.hasProductDetails(sku)) {
            ProductDetails details = inv.getProductDetails(sku);
            // Donations unlock nothing, so they have no pref key.
            String prefKey = getColorPrefKey(sku.getProductId());
            if (inv.hasPurchase(sku)) {
                purchasedDetails.add(details);
                if (prefKey != null) {
                    // isUnlocked and isFeatureUnlocked test only whether the key is empty, so the
                    // stored string value itself is never read back; apply() writes it
                    // asynchronously.
                    preferences.edit().putString(prefKey, "#FF000000").apply();
                }
            } else {
                unpurchasedDetails.add(details);
                if (prefKey != null) {
                    // Removing the key makes it read as null, that is empty, so the SKU counts as
                    // locked at the next check.
                    preferences.edit().remove(prefKey).apply();
                }
            }
        } else {
            // With no details, neither list gets an entry and the preference is left as it was, so
            // an unlock stored earlier survives a query that did not return that SKU.
            Log.w(TAG, "No inventory found for sku: " + sku.getProductId());
        }
    }

    /**
     * Picks the dialog body text for a SKU; the theme SKUs are not listed and fall to the generic
     * body, as does any unknown id.
     */
    private final int getBodyResource(String sku) {
        if (Intrinsics.areEqual(sku, SKU_MULTIPLE_ACCOUNTS)) {
            return R.string.iap_body_multiple_accounts;
        }
        if (Intrinsics.areEqual(sku, SKU_WEAR_ONLY)) {
            return R.string.iap_body_wear_app;
        }
        if (Intrinsics.areEqual(sku, SKU_SOUND)) {
            return R.string.iap_sound;
        }
        if (Intrinsics.areEqual(sku, SKU_VIBRATE)) {
            return R.string.iap_vibrate;
        }
        if (Intrinsics.areEqual(sku, SKU_CONTACTS)) {
            return R.string.iap_contacts;
        }
        if (Intrinsics.areEqual(sku, SKU_BLOCKER)) {
            return R.string.iap_blocker;
        }
        if (Intrinsics.areEqual(sku, SKU_BLACKLIST)) {
            return R.string.iap_blacklist;
        }
        if (Intrinsics.areEqual(sku, SKU_UNLIMITED_MESSAGES)) {
            return R.string.iap_unlimited_messages;
        }
        if (Intrinsics.areEqual(sku, SKU_UNLIMITED_ALIASES)) {
            return R.string.iap_unlimited_aliases;
        }
        if (Intrinsics.areEqual(sku, SKU_TTS)) {
            return R.string.iap_tts;
        }
        if (Intrinsics.areEqual(sku, SKU_REPOSITION)) {
            return R.string.iap_reposition;
        }
        if (Intrinsics.areEqual(sku, SKU_LANGUAGES)) {
            return R.string.iap_languages;
        }
        if (Intrinsics.areEqual(sku, SKU_WHITELIST)) {
            return R.string.iap_whitelist;
        }
        return R.string.iap_body_generic;
    }

    /**
     * Only the multiple-accounts and wear SKUs have their own titles; every other id gets the
     * generic title.
     */
    private final int getTitleResource(String sku) {
        if (Intrinsics.areEqual(sku, SKU_MULTIPLE_ACCOUNTS)) {
            return R.string.iap_title_multiple_accounts;
        }
        if (Intrinsics.areEqual(sku, SKU_WEAR_ONLY)) {
            return R.string.iap_title_wear_app;
        }
        return R.string.iap_title_generic;
    }

    // Billing is queried again at most every five minutes.
    private final boolean isCacheExpired() {
        // Example: a check at t sets lastCheckTime to t; a call at t+299999 is not expired, while
        // one at t+300001 is.
        return System.currentTimeMillis() - lastCheckTime > 300000;
    }

    /**
     * Positive-button handler: opens ApActivity through Toaster.startActivity with no extras, then
     * closes the dialog; the button index i is ignored.
     */
    private static final void openProductsPage(Activity activity, DialogInterface dialogInterface, int i) {
        Toaster.startActivity(activity, ApActivity.class, null);
        dialogInterface.dismiss();
    }

    private static final void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Only drops the reference; until startBillingSetup runs again, launchPurchaseFlow throws on
     * its checkNotNull and queryInventory catches that failure and prints it.
     */
    public final void releaseBillingClient() {
        if (this.billingClient != null) {
            this.billingClient = null;
        }
    }

    public final List<ProductDetails> getUnpurchasedDetails() {
        return this.unpurchasedDetails;
    }

    public final StatusListener getListener() {
        return this.listener;
    }

    public final List<ProductDetails> getPurchasedDetails() {
        return this.purchasedDetails;
    }

    /**
     * Returns true if any SKU with a preference key is owned; PRO_VERSION, disabled IAP and a
     * listed test device each unlock everything before any preference is read.
     */
    public final boolean isUnlocked() {
        if (AppConstants.PRO_VERSION) {
            return true;
        }
        if (!IapFlags.IAP_ENABLED) {
            return true;
        }
        try {
            // A failing lookup is printed and ignored, so the check goes on as if the device were
            // not listed.
            String androidId = Settings.Secure.getString(this.context.getContentResolver(), "android_id");
            String[] testDevices = AppConstants.TEST_DEVICES;
            if (Arrays.asList(testDevices).contains(androidId)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isCacheExpired()) {
            // The setup runs asynchronously; this call does not wait for it and answers from the
            // preferences as they stand now.
            startBillingSetup();
            // Set even if the setup later fails, so a failed refresh is not retried for another
            // five minutes.
            lastCheckTime = System.currentTimeMillis();
        }
        // The eighteen keys are exactly those that getColorPrefKey can return, so one owned
        // non-donation SKU is enough to make this true.
        return (TextUtils.isEmpty(this.preferences.getString("widget_text_color", null)) && TextUtils.isEmpty(this.preferences.getString("widget_text_color_header", null)) && TextUtils.isEmpty(this.preferences.getString("widget_text_color_footer", null)) && TextUtils.isEmpty(this.preferences.getString("widget_text_outside_border_color_footer", null)) && TextUtils.isEmpty(this.preferences.getString("widget_text_material_outside_border_color_footer", null)) && TextUtils.isEmpty(this.preferences.getString("widget_fg_color", null)) && TextUtils.isEmpty(this.preferences.getString("widget_bg_color", null)) && TextUtils.isEmpty(this.preferences.getString("widget_material_button_color", null)) && TextUtils.isEmpty(this.preferences.getString("widget_button_color", null)) && TextUtils.isEmpty(this.preferences.getString("widget_button_text_color", null)) && TextUtils.isEmpty(this.preferences.getString("widget_button_selected_text_color", null)) && TextUtils.isEmpty(this.preferences.getString("widget_button_selected_text_color_inverted", null)) && TextUtils.isEmpty(this.preferences.getString("widget_button_checked_text_color_inverted", null)) && TextUtils.isEmpty(this.preferences.getString("widget_text_checked", null)) && TextUtils.isEmpty(this.preferences.getString("widget_back_carrot_color", null)) && TextUtils.isEmpty(this.preferences.getString("widget_back_carrot_color_light", null)) && TextUtils.isEmpty(this.preferences.getString("widget_back_carrot_material_color_light", null)) && TextUtils.isEmpty(this.preferences.getString("widget_tablet_bg_color", null))) ? false : true;
    }

    /**
     * Decides one feature by number; unlike isUnlocked it tests FEATURES_UNLOCKED first and tests
     * IAP_ENABLED only after the refresh has been started, so the refresh runs even when IAP is
     * off.
     */
    public final boolean isFeatureUnlocked(int feature) {
        boolean unlocked;
        if (AppConstants.PRO_VERSION) {
            return true;
        }
        if (AppConstants.FEATURES_UNLOCKED) {
            return true;
        }
        try {
            String androidId = Settings.Secure.getString(this.context.getContentResolver(), "android_id");
            String[] testDevices = AppConstants.TEST_DEVICES;
            if (Arrays.asList(testDevices).contains(androidId)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isCacheExpired()) {
            startBillingSetup();
            lastCheckTime = System.currentTimeMillis();
        }
        if (!IapFlags.IAP_ENABLED) {
            return true;
        }
        // A stored version below PAID_FEATURES_VERSION unlocks every feature, and a missing key
        // reads 0, so it takes that branch whenever PAID_FEATURES_VERSION is above 0.
        if (this.preferences.getInt("sherlock_version", 0) < AppConstants.PAID_FEATURES_VERSION) {
            return true;
        }
        // If any one of the five theme keys is set, the method skips to the final return true and
        // unlocks every feature number.
        if (TextUtils.isEmpty(this.preferences.getString("widget_text_color", null)) && TextUtils.isEmpty(this.preferences.getString("widget_text_color_header", null)) && TextUtils.isEmpty(this.preferences.getString("widget_text_color_footer", null)) && TextUtils.isEmpty(this.preferences.getString("widget_text_outside_border_color_footer", null)) && TextUtils.isEmpty(this.preferences.getString("widget_text_material_outside_border_color_footer", null))) {
            // unlocked is false here unless the package name matches, and the switch starts from
            // that value.
            unlocked = Intrinsics.areEqual(AppConstants.PACKAGE_NAME, "com.hermes.enotify");
            if (unlocked) {
                return true;
            }
            // Each feature number reads one key, and `true ^ isEmpty` just negates the emptiness
            // test. Example: feature 3 reads widget_button_color, the key getColorPrefKey gives
            // SKU_VIBRATE. Feature 13, or any number outside 1 to 14, matches no case and returns
            // false.
            switch (feature) {
                case 1:
                    unlocked = true ^ TextUtils.isEmpty(this.preferences.getString("widget_fg_color", null));
                    break;
                case 2:
                    unlocked = true ^ TextUtils.isEmpty(this.preferences.getString("widget_bg_color", null));
                    break;
                case 3:
                    unlocked = true ^ TextUtils.isEmpty(this.preferences.getString("widget_button_color", null));
                    break;
                case 4:
                    unlocked = true ^ TextUtils.isEmpty(this.preferences.getString("widget_button_text_color", null));
                    break;
                case 5:
                    unlocked = true ^ TextUtils.isEmpty(this.preferences.getString("widget_button_selected_text_color", null));
                    break;
                case 6:
                    unlocked = true ^ TextUtils.isEmpty(this.preferences.getString("widget_button_selected_text_color_inverted", null));
                    break;
                case 7:
                    unlocked = true ^ TextUtils.isEmpty(this.preferences.getString("widget_button_checked_text_color_inverted", null));
                    break;
                case 8:
                    unlocked = true ^ TextUtils.isEmpty(this.preferences.getString("widget_text_checked", null));
                    break;
                case 9:
                    unlocked = true ^ TextUtils.isEmpty(this.preferences.getString("widget_back_carrot_color", null));
                    break;
                case 10:
                    unlocked = true ^ TextUtils.isEmpty(this.preferences.getString("widget_back_carrot_color_light", null));
                    break;
                case 11:
                    unlocked = true ^ TextUtils.isEmpty(this.preferences.getString("widget_material_button_color", null));
                    break;
                case 12:
                    unlocked = true ^ TextUtils.isEmpty(this.preferences.getString("widget_back_carrot_material_color_light", null));
                    break;
                case 14:
                    unlocked = true ^ TextUtils.isEmpty(this.preferences.getString("widget_tablet_bg_color", null));
                    break;
            }
            return unlocked;
        }
        return true;
    }

    /**
     * Does nothing in the pro build; otherwise it builds a new helper when none exists or when
     * both lists are empty.
     */
    public final void startBillingSetup() {
        if (AppConstants.PRO_VERSION) {
            return;
        }
        IabHelper helper = this.billingClient;
        // The lists stay empty until the first query callback fills them, so repeated calls before
        // that, or after a failed setup, each build and start another helper.
        if (helper == null || (this.unpurchasedDetails.size() == 0 && this.purchasedDetails.size() == 0)) {
            IabHelper newHelper = new IabHelper(this.context);
            this.billingClient = newHelper;
            Intrinsics.checkNotNull(newHelper);
            newHelper.startSetup(new Function1<BillingResult, Unit>() {
                @Override
                public Unit invoke(BillingResult result) {
                    // Play Billing uses response code 0 for OK; any other code is only logged,
                    // which leaves the lists empty so a later call sets up again.
                    if (result.getResponseCode() != 0) {
                        Log.d(TAG, "Problem setting up In-App Billing: " + result.getDebugMessage());
                        return Unit.INSTANCE;
                    }
                    Log.d(TAG, "IAP SETUP: " + result.getDebugMessage());
                    queryInventory();
                    return Unit.INSTANCE;
                }
            });
        }
    }

    /**
     * Starts the purchase of one "inapp" product; the helper must already exist, and activity and
     * details must be non-null, or checkNotNull throws before anything starts.
     */
    public final void launchPurchaseFlow(Activity activity, ProductDetails details) {
        IabHelper helper = this.billingClient;
        Intrinsics.checkNotNull(helper);
        Intrinsics.checkNotNull(activity);
        Intrinsics.checkNotNull(details);
        helper.launchPurchaseFlow(activity, details, "inapp", new Function2<BillingResult, List<Purchase>, Unit>() {
            @Override
            public Unit invoke(BillingResult result, List<Purchase> purchases) {
                // Any non-zero code, including a user cancel, is logged as a failure and changes
                // no state.
                if (result.getResponseCode() != 0) {
                    Logger.error(TAG, "Purchase failed: " + result.getDebugMessage());
                    return Unit.INSTANCE;
                }
                // Querying again after a purchase is what moves the product into purchasedDetails
                // and writes its preference key.
                queryInventory();
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Builds the request list from IapFlags and, once the helper answers, rebuilds the detail
     * lists and preferences from the fixed set of SKUs the callback processes.
     */
    public final void queryInventory() {
        boolean proVersion = AppConstants.PRO_VERSION;
        if (proVersion) {
            return;
        }
        ArrayList skuList = new ArrayList();
        // Both names refer to the same list; the request is sent with skuList.
        ArrayList skus = skuList;
        if (IapFlags.MULTIPLE_ACCOUNTS) {
            skus.add(InAppPurchase.SKU_MULTIPLE_ACCOUNTS);
        }
        if (IapFlags.CONTACTS) {
            skus.add(InAppPurchase.SKU_CONTACTS);
        }
        if (IapFlags.WEAR_ONLY) {
            skus.add(InAppPurchase.SKU_WEAR_ONLY);
        }
        if (IapFlags.SOUND) {
            skus.add(InAppPurchase.SKU_SOUND);
        }
        if (IapFlags.VIBRATE) {
            skus.add(InAppPurchase.SKU_VIBRATE);
        }
        if (IapFlags.BLOCKER) {
            skus.add(InAppPurchase.SKU_BLOCKER);
        }
        if (IapFlags.BLACKLIST) {
            skus.add(InAppPurchase.SKU_BLACKLIST);
        }
        if (IapFlags.UNLIMITED_MESSAGES) {
            skus.add(InAppPurchase.SKU_UNLIMITED_MESSAGES);
        }
        if (IapFlags.UNLIMITED_ALIASES) {
            skus.add(InAppPurchase.SKU_UNLIMITED_ALIASES);
        }
        if (IapFlags.TTS) {
            skus.add(InAppPurchase.SKU_TTS);
        }
        if (IapFlags.REPOSITION) {
            skus.add(InAppPurchase.SKU_REPOSITION);
        }
        if (IapFlags.LANGUAGES) {
            skus.add(InAppPurchase.SKU_LANGUAGES);
        }
        if (IapFlags.DONATION) {
            skus.add(InAppPurchase.SKU_DONATION);
        }
        if (IapFlags.DONATION2) {
            skus.add(InAppPurchase.SKU_DONATION2);
        }
        if (IapFlags.DONATION3) {
            skus.add(InAppPurchase.SKU_DONATION3);
        }
        if (IapFlags.DONATION4) {
            skus.add(InAppPurchase.SKU_DONATION4);
        }
        if (IapFlags.DONATION5) {
            skus.add(InAppPurchase.SKU_DONATION5);
        }
        // Catches the checkNotNull failure when billingClient is null, so calling this before
        // setup only prints a stack trace.
        try {
            IabHelper helper = this.billingClient;
            Intrinsics.checkNotNull(helper);
            helper.queryInventoryAsync(skuList, new Function1<Inventory, Unit>() {
                @Override
                public Unit invoke(Inventory inventory) {
                    BillingManager.this.inventory = inventory;
                    Logger.debug(TAG, "Query Inventory Finished");
                    // Clearing both lists before any updateSkuState call keeps each query from
                    // adding to the last one's entries.
                    unpurchasedDetails.clear();
                    purchasedDetails.clear();
                    // This fixed set of seventeen SKUs is processed whatever IapFlags requested; a
                    // SKU that was not requested has no details, so only a warning is logged and
                    // its key is kept. The theme and whitelist SKUs are not handled here at all.
                    updateSkuState(inventory, InAppPurchase.SKU_MULTIPLE_ACCOUNTS);
                    updateSkuState(inventory, InAppPurchase.SKU_CONTACTS);
                    updateSkuState(inventory, InAppPurchase.SKU_VIBRATE);
                    updateSkuState(inventory, InAppPurchase.SKU_WEAR_ONLY);
                    updateSkuState(inventory, InAppPurchase.SKU_BLOCKER);
                    updateSkuState(inventory, InAppPurchase.SKU_BLACKLIST);
                    updateSkuState(inventory, InAppPurchase.SKU_UNLIMITED_MESSAGES);
                    updateSkuState(inventory, InAppPurchase.SKU_UNLIMITED_ALIASES);
                    updateSkuState(inventory, InAppPurchase.SKU_TTS);
                    updateSkuState(inventory, InAppPurchase.SKU_REPOSITION);
                    updateSkuState(inventory, InAppPurchase.SKU_SOUND);
                    updateSkuState(inventory, InAppPurchase.SKU_LANGUAGES);
                    updateSkuState(inventory, InAppPurchase.SKU_DONATION);
                    updateSkuState(inventory, InAppPurchase.SKU_DONATION2);
                    updateSkuState(inventory, InAppPurchase.SKU_DONATION3);
                    updateSkuState(inventory, InAppPurchase.SKU_DONATION4);
                    updateSkuState(inventory, InAppPurchase.SKU_DONATION5);
                    // postValue hands the inventory to the main thread, so observers get it after
                    // this callback, not during it.
                    inventoryData.postValue(inventory);
                    // Always reports TRUE after a completed query, whatever was actually found to
                    // be owned.
                    listener.onStateChanged(Boolean.TRUE);
                    return Unit.INSTANCE;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener must be non-null, because the query callback calls it with no null check.
     */
    public final void setListener(StatusListener statusListener) {
        this.listener = statusListener;
    }

    /**
     * Has no effect while billingClient is null, and a helper built later by startBillingSetup
     * does not receive it, so call it after setup.
     */
    public final void setUpdateListener(PurchasesUpdatedListener listener) {
        IabHelper helper = this.billingClient;
        if (helper != null) {
            Intrinsics.checkNotNull(helper);
            helper.setPurchaseUpdateListener(listener);
        }
    }

    /**
     * Shows a dialog for the SKU with a products button (-1, the positive button) that opens
     * ApActivity and a cancel button (-2, the negative button) that only closes it.
     */
    public final void showProductDialog(Activity activity, String sku) {
        AlertDialog productDialog = new AlertDialog.Builder(activity).create();
        productDialog.setTitle(getTitleResource(sku));
        AlertDialog alertDialog = productDialog;
        alertDialog.setMessage(activity.getString(getBodyResource(sku)));
        productDialog.setButton(-1, activity.getString(R.string.products), (dialog, which) -> openProductsPage(activity, dialog, which));
        productDialog.setButton(-2, activity.getString(R.string.cancel), (dialog, which) -> dismissDialog(dialog, which));
        productDialog.show();
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * The static accessors below give code outside an instance access to its private lists,
     * inventory data and SKU processing.
     */
    public static final ArrayList<ProductDetails> unpurchasedDetailsOf(BillingManager manager) {
        return manager.unpurchasedDetails;
    }

    public static final ArrayList<ProductDetails> purchasedDetailsOf(BillingManager manager) {
        return manager.purchasedDetails;
    }

    public static final String getTag() {
        return TAG;
    }

    public static final MutableLiveData getInventoryData(BillingManager manager) {
        return manager.inventoryData;
    }

    public static final void setInventory(BillingManager manager, Inventory inventory) {
        manager.inventory = inventory;
    }

    /**
     * Runs updateSkuState with the same rule: the caller is responsible for clearing the lists
     * first.
     */
    public static final void applySku(BillingManager manager, Inventory inventory, InAppPurchase sku) {
        manager.updateSkuState(inventory, sku);
    }

    /**
     * Callback that queryInventory calls once each time an inventory query completes.
     */
    public static interface StatusListener {
        void onStateChanged(Boolean unlocked);
    }
}
