/*
 * Fetches store prices, restores and buys in-app products, and answers whether a purchase removes
 * ads or which sponsor tier the user holds. Each store call goes through IAPManager with a Promise
 * that wraps a ResolveCallback and a RejectCallback, so results come back in nested callbacks
 * rather than as return values. Restore and buy both acknowledge purchases before mapping them
 * into a JSON object keyed by product id, and that object is saved through
 * UserModel.updatePurchases. When ConfigModel has the "mock_iap" tag, prices come from config and
 * purchases are read and written straight in UserModel without the store.
 */
package com.fenroren.tsugunai;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopService{

    final private String TAG = "ShopService";

    /**
     * Receives the product-id to localized-price map built by syncPrices, or the mock prices from
     * config.
     */
    public interface PriceUpdateDelegate{
        public void updatedIAPPrices(JSONObject sc);
    }

    private ConfigModel configModel;
    private ActivityManager activityManager;
    private IAPManager iapManager;
    private UserModel userModel;
    private PriceUpdateDelegate delegate;
    /**
     * Optional; syncPrices skips the callback on the store path while no delegate is set.
     */
    public void setDelegate(PriceUpdateDelegate delegate){
        this.delegate = delegate;
    }

    public ShopService(ActivityManager activityManager, IAPManager iapManager, ConfigModel configModel, UserModel userModel){
        this.configModel = configModel;
        this.activityManager = activityManager;
        this.iapManager = iapManager;
        this.userModel = userModel;
    }

    /**
     * Uses the store only when the "iap" tag is set and "mock_iap" is not; any other tag
     * combination takes the mock branch.
     */
    public void syncPrices(){
        if (!configModel.hasTag("mock_iap") && configModel.hasTag("iap") ){
            Log.v(TAG, "Start syncing IAP price");
            iapManager.getItems(configModel.getIapProductStrings(),
                    new Promise(new ResolveCallback() {
                        @Override
                        public void invoke(Object earg) {
                            Log.v(TAG, "Successfully sync prices");
                            // Save prices information
                            JSONObject resultPrices = new JSONObject();
                            // The store result is read as an array of objects, each carrying
                            // "productId" and "localizedPrice"; missing fields become empty
                            // strings through optString.
                            JSONArray purchases = (JSONArray)earg;
                            try{
                                for (int i = 0; i < purchases.length(); i++){
                                    JSONObject jo = purchases.optJSONObject(i);
                                    resultPrices.put(jo.optString("productId"), jo.optString("localizedPrice"));
                                }
                            }catch (Exception e){
                                Log.e(TAG, e.toString());
                            }
                            if (delegate != null) delegate.updatedIAPPrices(resultPrices);
                        }
                    }, new RejectCallback() {
                        @Override
                        public void invoke(String code, String message, Object earg) {
                            Log.w(TAG, code + " : " + message);
                            // On failure the whole sync is posted to the main looper and retried
                            // after 60000 ms (one minute), and it keeps retrying after each later
                            // failure.
                            Handler handler = new Handler(Looper.getMainLooper());
                            Runnable runnable = new Runnable() {
                                public void run() {
                                    syncPrices();
                                }
                            };
                            handler.postDelayed(runnable, 60000);
                        }
                    }));
        }else{
            JSONObject resultPrices = configModel.getMockPrices();
            delegate.updatedIAPPrices(resultPrices);
        }
    }


    /**
     * Converts a store purchase into the stored shape: productId, orderId and a nested receipt
     * holding the Android data and signature. Fields absent from the input become empty strings,
     * so a purchase built from a product id alone still yields this full shape.
     */
    private JSONObject mapPurchase(JSONObject purchase){
        JSONObject result = new JSONObject();
        try {
            JSONObject receipt = new JSONObject();
            receipt.put("data", purchase.optString("dataAndroid"));
            receipt.put("signature", purchase.optString("signatureAndroid"));
            result.put("productId", purchase.optString("productId"));
            result.put("orderId", purchase.optString("orderId"));
            result.put("receipt", receipt);
        }catch(Exception e){
            Log.e(TAG, "Failed to map purchaases: " + e.toString());
        }
        return result;
    }

    /**
     * A purchase the store already reports as acknowledged resolves at once without a store call;
     * otherwise the store's own resolve or reject is passed straight through.
     */
    private void acknowledgePurchase(JSONObject purchaseResult, ResolveCallback resolve, RejectCallback reject){
        if (purchaseResult.optBoolean("isAcknowledgedAndroid")){
            resolve.invoke(null);
            return;
        }
        iapManager.acknowledgePurchase(purchaseResult.optString("purchaseToken"), null, new Promise(resolve, reject));
    }

    /**
     * Resolves only after every purchase in the array has been acknowledged; any single failure
     * goes to reject.
     */
    private void acknowledgePurchases(JSONArray purchases, ResolveCallback resolve, RejectCallback reject){
        // An empty array would start no acknowledgments, so no callback would ever resolve; this
        // check resolves at once instead.
        if (purchases.length() == 0){
            resolve.invoke(null);
            return;
        }
        // A one-element array serves as a mutable counter, because the anonymous callbacks can
        // only capture effectively final locals.
        final int[] counter = {0};
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject purchase = purchases.optJSONObject(i);
            acknowledgePurchase(purchase, new ResolveCallback() {
                @Override
                public void invoke(Object earg) {
                    counter[0]++;
                    // For example, with three purchases the third successful acknowledgment makes
                    // the counter 3 and triggers the single resolve.
                    if (counter[0] == purchases.length()){
                        resolve.invoke(null);
                    }
                }
            }, reject);
        }
    }

    /**
     * Produces the restored purchases as a JSON object keyed by product id; in mock mode it hands
     * back the purchases already stored in UserModel.
     */
    private void _restorePurchases(ResolveCallback resolve, RejectCallback reject){
        if ( configModel.hasTag("mock_iap") ){
            resolve.invoke(userModel.getRawPurchases());
            return;
        }
        iapManager.getAvailableItems(
                new Promise(new ResolveCallback() {
                    @Override
                    public void invoke(Object earg) {
                        JSONArray purchases = (JSONArray)earg;
                        acknowledgePurchases(purchases, new ResolveCallback() {
                            @Override
                            public void invoke(Object earg) {
                                JSONObject resultPurchases = new JSONObject();
                                try {
                                    for (int i = 0; i < purchases.length(); i++) {
                                        JSONObject purchase = purchases.optJSONObject(i);
                                        // getString throws when a purchase has no productId, which
                                        // aborts the whole restore with "restore_purchases_error"
                                        // instead of storing an entry under an empty key.
                                        resultPurchases.put(purchase.getString("productId"), mapPurchase(purchase));
                                    }
                                }catch(Exception e){
                                    Log.e(TAG, "restorePurchases: " + e.toString());
                                    reject.invoke("restore_purchases_error", e.toString(), null);
                                    return;
                                }
                                resolve.invoke(resultPurchases);
                            }
                        }, reject);
                    }
                }, reject));
    }

    /**
     * Saves the restored map through UserModel and resolves with it, or resolves with null when
     * saving fails.
     */
    public void restorePurchases(ResolveCallback resolve, RejectCallback reject){
        _restorePurchases(new ResolveCallback() {
            @Override
            public void invoke(Object earg) {
                JSONObject purchases = (JSONObject) earg;
                resolve.invoke(userModel.updatePurchases(purchases) ? purchases : null);
            }
        }, reject);
    }

    /**
     * Buys one product, acknowledges it, adds it to the given purchases map, reports the sale to
     * ActivityManager and saves the map. The caller passes the map that _restorePurchases
     * produced, so the new entry joins the restored ones.
     */
    public void _purchaseProduct(String productId, JSONObject purchases, ResolveCallback resolve, RejectCallback reject){
        iapManager.buyItem(productId,
                new Promise(new ResolveCallback() {
                        @Override
                        public void invoke(Object earg) {
                            JSONObject purchaseResult = (JSONObject)earg;
                            acknowledgePurchase(purchaseResult, new ResolveCallback() {
                                @Override
                                public void invoke(Object earg) {
                                    try {
                                            purchases.put(productId, mapPurchase(purchaseResult));
                                    }catch(Exception e){
                                            Log.e(TAG, "Failed to put productID" + e.toString());
                                    }

                                    SkuDetails skuDetails = iapManager.getSkuDetails(productId);
                                    // Price micros are divided by one million to get the amount in
                                    // currency units, e.g. 1990000 micros becomes 1.99.
                                    activityManager.sendPurchaseEvent(productId, skuDetails.getPriceCurrencyCode(), (float) skuDetails.getPriceAmountMicros() / 1000000, purchaseResult.optString("dataAndroid"), purchaseResult.optString("signatureAndroid"));

                                    userModel.updatePurchases(purchases);
                                    resolve.invoke(purchases);
                                }
                            }, reject);
                        }
                }, new RejectCallback()
                    {
                        @Override
                        public void invoke(String code, String message, Object earg) {
                                // An already-owned product counts as a success: it is recorded
                                // with only its product id, so orderId and the receipt fields are
                                // empty strings.
                                if ( code.equals("E_ALREADY_OWNED") ){
                                    try {
                                        JSONObject newPurchase = new JSONObject();
                                        newPurchase.put("productId", productId);
                                        purchases.put(productId, mapPurchase(newPurchase));
                                    } catch (Exception e) {
                                        Log.e(TAG, "Failed to put productID" + e.toString());
                                    }
                                    userModel.updatePurchases(purchases);
                                    resolve.invoke(purchases);
                                    return;
                                }
                                reject.invoke(code, message, earg);
                        }
                }));
    }

    /**
     * Restores first, then asks the store for the product's details, then either buys it or, if
     * restore already showed it as owned, just saves and resolves. In mock mode the product is
     * recorded as owned at once with only its product id.
     */
    public void purchaseProduct(String productId, ResolveCallback resolve, RejectCallback reject){

        if ( configModel.hasTag("mock_iap") ){
            JSONObject purchases = userModel.getRawPurchases();
            JSONObject jo = new JSONObject();
            try {
                jo.put("productId", productId);
                purchases.put(productId, jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            userModel.updatePurchases(purchases);
            resolve.invoke(purchases);
            return;
        }
        _restorePurchases(new ResolveCallback() {
            @Override
            public void invoke(Object earg) {
                JSONObject purchases = (JSONObject)earg;
                iapManager.getItems(new String[]{productId}, new Promise(new ResolveCallback() {
                        @Override
                        public void invoke(Object earg) {
                            // Check if owned
                            JSONObject originalPurchase = null;
                            // Matches on the purchase's productId field rather than on the map
                            // key.
                            Iterator<String> keys = purchases.keys();
                            while(keys.hasNext()) {
                                String key = keys.next();
                                JSONObject purchase = purchases.optJSONObject(key);
                                if (productId.equals(purchase.optString("productId"))){
                                    originalPurchase = purchase;
                                }
                            }
                            if (originalPurchase == null){
                                 _purchaseProduct(productId, purchases, resolve, reject);
                            }else{
                                // An owned product whose tier is above the user's current highest
                                // tier triggers setCreditNickname with an empty name and that
                                // tier.
                                int tier = getSponsorTierByProduct(productId);
                                if (tier > getHighestTier()){
                                    userModel.setCreditNickname("", tier);
                                }
                                userModel.updatePurchases(purchases);
                                resolve.invoke(purchases);
                            }
                        }
                    }, new RejectCallback() {
                        @Override
                        public void invoke(String code, String message, Object earg)
                        {
                            reject.invoke(code, message, earg);
                        }
                    }));
            }
        }, reject);
    }

    /**
     * True when the user owns any product listed in the config's rewarded-ads-removal list; an
     * empty list gives false.
     */
    public boolean isRewardedAdsRemoved(){
        JSONArray arr = configModel.getRewardedAdsRemoves();
        for (int i = 0; i < arr.length(); i ++){
            String name = arr.optString(i);
            if ( userModel.getPurchase(name) != null ){
                return true;
            }
        }
        return false;
    }

    public boolean isForcedAdsRemoved(){
        JSONArray arr = configModel.getForcedAdsRemoves();
        for (int i = 0; i < arr.length(); i ++){
            String name = arr.optString(i);
            if ( userModel.getPurchase(name) != null ){
                return true;
            }
        }
        return false;
    }

    /**
     * Interstitial and banner ads follow the same rule as forced ads.
     */
    public boolean isInterstitialAdsRemoved(){
        return isForcedAdsRemoved();
    }

    public boolean isBannerAdsRemoved(){
        return isForcedAdsRemoved();
    }

    /**
     * Returns -1 when no sponsor tier product is owned.
     */
    public int getHighestTier(){
        JSONObject purchase = getHighestTierPurchase();
        if (purchase == null) return -1;
        return purchase.optInt("tier",-1);
    }

    /**
     * Walks the configured sponsor tiers from last to first, so the last-listed owned product
     * wins; its 1-based tier is written into the returned purchase as "tier". For example, with
     * tiers [a, b, c] and only b owned, the result is b's purchase with tier 2.
     */
    public JSONObject getHighestTierPurchase(){
        JSONArray tiers = configModel.getSponsorTiers();
        for (int i=tiers.length()-1; i >= 0; i--){
            JSONObject purchase = userModel.getPurchase(tiers.optString(i));
            if (purchase != null){
                try{
                    purchase.put("tier", i+1);
                }catch(Exception e){
                    Log.e("Failed to put tier", e.toString());
                }
                return purchase;
            }
        }
        return null;
    }


    /**
     * Gives the 1-based position of the product in the sponsor tier list, or -1 if it is absent.
     */
    private int getSponsorTierByProduct(String productId){
        JSONArray tiers = configModel.getSponsorTiers();
        for (int i=tiers.length()-1; i >= 0; i--){
            if ( tiers.optString(i).equals(productId) ) return i+1;
        }
        return -1;
    }


}
