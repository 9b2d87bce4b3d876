/*
 * Wraps one BillingClient built with this object as its purchase listener and with pending
 * purchases enabled. Each public call goes through whenConnected. That method runs the action at
 * once when the client is ready; otherwise it connects first and rejects the Promise if setup
 * fails. getItems caches SkuDetails by product id, and buyItem needs a cached entry. A purchase
 * result arrives later in onPurchasesUpdated, which answers the single pending purchasePromise.
 * Billing response codes become E_ strings through errorCode.
 */
package com.fenroren.tsugunai;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app purchases through the Play billing library. Every call connects first when needed and
 * answers through its Promise; errors are rejected with an E_ code.
 */
public class IAPManager implements PurchasesUpdatedListener {
    private Activity activity;
    private BillingClient billingClient;
    /**
     * Filled by getItems and read by buyItem and getSkuDetails; entries stay across calls and are
     * replaced when the same product is fetched again.
     */
    private Map<String, SkuDetails> skuDetails = new HashMap<>();
    /**
     * Only one buy is tracked at a time: a later buyItem replaces this field, and
     * onPurchasesUpdated takes it and clears it.
     */
    private Promise purchasePromise;

    public IAPManager(Activity activity) {
        this.activity = activity;
        this.billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
    }

    /**
     * Codes not listed here, such as DEVELOPER_ERROR or ERROR, give E_UNKNOWN; the three
     * connection-related codes all share E_NETWORK_ERROR.
     */
    private static String errorCode(int responseCode) {
        switch (responseCode) {
            case BillingResponseCode.USER_CANCELED:
                return "E_USER_CANCELLED";
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                return "E_ALREADY_OWNED";
            case BillingResponseCode.ITEM_UNAVAILABLE:
                return "E_ITEM_UNAVAILABLE";
            case BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingResponseCode.SERVICE_TIMEOUT:
                return "E_NETWORK_ERROR";
            case BillingResponseCode.BILLING_UNAVAILABLE:
                return "E_SERVICE_ERROR";
            default:
                return "E_UNKNOWN";
        }
    }

    /**
     * Rejects the promise and gives true unless the result is OK.
     */
    private static boolean rejected(BillingResult result, Promise promise) {
        if (result.getResponseCode() == BillingResponseCode.OK) return false;
        // The raw response code goes along as the extra, so a caller can still tell apart codes
        // that share one E_ string.
        promise.reject(errorCode(result.getResponseCode()), result.getDebugMessage(), result.getResponseCode());
        return true;
    }

    private void whenConnected(final Promise promise, final Runnable action) {
        if (billingClient.isReady()) {
            action.run();
            return;
        }
        // When the client is not ready, the action runs only after setup reports OK; a failed
        // setup rejects the promise, and the action never runs.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (!rejected(result, promise)) action.run();
            }

            // Nothing is done on disconnect here; a later call that finds the client not ready
            // starts a new connection.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Builds the object the game receives for one product of a purchase; dataAndroid and
     * signatureAndroid carry the purchase's original JSON and its signature.
     */
    private static JSONObject toJSON(String productId, Purchase purchase) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("productId", productId);
        item.put("orderId", purchase.getOrderId());
        item.put("dataAndroid", purchase.getOriginalJson());
        item.put("signatureAndroid", purchase.getSignature());
        item.put("purchaseToken", purchase.getPurchaseToken());
        item.put("isAcknowledgedAndroid", purchase.isAcknowledged());
        return item;
    }

    /**
     * Resolves a JSONArray of {productId, localizedPrice} and keeps each SkuDetails for buyItem.
     */
    public void getItems(final String[] productIds, final Promise promise) {
        whenConnected(promise, new Runnable() {
            @Override
            public void run() {
                // The ids are queried as INAPP products only.
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Arrays.asList(productIds)).setType(BillingClient.SkuType.INAPP).build();
                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                        if (rejected(result, promise)) return;
                        JSONArray items = new JSONArray();
                        try {
                            // Each returned SkuDetails is cached before it goes into the answer,
                            // so buyItem can launch any product the game has just priced.
                            for (SkuDetails details : list) {
                                skuDetails.put(details.getSku(), details);
                                // For example, one entry is
                                // {"productId":"com.x.remove_ads","localizedPrice":"$0.99"}, where
                                // the price is the store's formatted string.
                                items.put(new JSONObject().put("productId", details.getSku()).put("localizedPrice", details.getPrice()));
                            }
                        } catch (JSONException e) {
                            promise.reject("E_UNKNOWN", e.toString(), e);
                            return;
                        }
                        promise.resolve(items);
                    }
                });
            }
        });
    }

    public SkuDetails getSkuDetails(String productId) {
        return skuDetails.get(productId);
    }

    /**
     * Resolves the owned purchases as a JSONArray, one entry for each product of each purchase.
     */
    public void getAvailableItems(final Promise promise) {
        whenConnected(promise, new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                        if (rejected(result, promise)) return;
                        JSONArray items = new JSONArray();
                        try {
                            for (Purchase purchase : purchases) {
                                // A purchase can cover several products, so one purchase with two
                                // skus gives two entries that share orderId and purchaseToken.
                                for (String productId : purchase.getSkus()) {
                                    items.put(toJSON(productId, purchase));
                                }
                            }
                        } catch (JSONException e) {
                            promise.reject("E_UNKNOWN", e.toString(), e);
                            return;
                        }
                        promise.resolve(items);
                    }
                });
            }
        });
    }

    /**
     * Runs the billing flow for a product that getItems has fetched; onPurchasesUpdated answers.
     */
    public void buyItem(final String productId, final Promise promise) {
        whenConnected(promise, new Runnable() {
            @Override
            public void run() {
                // The lookup happens inside the connected action, after any connection has
                // finished; a product that getItems has not fetched is rejected before any flow
                // starts.
                SkuDetails details = skuDetails.get(productId);
                if (details == null) {
                    promise.reject("E_ITEM_UNAVAILABLE", "Unknown product " + productId, null);
                    return;
                }
                // The field is set before launchBillingFlow so that onPurchasesUpdated finds it
                // whenever the result comes.
                purchasePromise = promise;
                BillingResult result = billingClient.launchBillingFlow(activity,
                        BillingFlowParams.newBuilder().setSkuDetails(details).build());
                // A launch that fails at once is answered here, and clearing the field keeps
                // onPurchasesUpdated from answering the same promise a second time.
                if (rejected(result, promise)) purchasePromise = null;
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // The pending promise is taken and cleared first, so each buy is answered at most once; an
        // update that arrives with no buy pending is ignored.
        Promise promise = purchasePromise;
        purchasePromise = null;
        if (promise == null || rejected(result, promise)) return;
        try {
            // Only the first product of the first purchase is answered; an empty or null list
            // throws, and the catch rejects it as E_UNKNOWN.
            Purchase purchase = purchases.get(0);
            promise.resolve(toJSON(purchase.getSkus().get(0), purchase));
        } catch (Exception e) {
            promise.reject("E_UNKNOWN", e.toString(), e);
        }
    }

    public void acknowledgePurchase(final String purchaseToken, final String developerPayload, final Promise promise) {
        whenConnected(promise, new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                        // Resolves with true once the store confirms the acknowledgement.
                        if (!rejected(result, promise)) promise.resolve(true);
                    }
                });
            }
        });
    }

    public void destroy() {
        billingClient.endConnection();
    }
}
