/*
 * Talks to the credits backend for the sponsor feature and caches the results in UserModel. The
 * constructor creates and starts two HttpFetchRequest pollers, one for the full sponsor list and
 * one for the player's own nickname and tier, and each retries every 60 seconds after a failure.
 * Every network entry point returns early unless ConfigModel has the sponsor_credits tag. The
 * player's own record is keyed by the order id of ShopService's highest-tier purchase, and
 * postCredit also needs that id, a non-zero tier and a receipt before it posts. mergeCredits and
 * generateFullCredits turn the configured names and the cached sponsor names into display lines.
 */
package com.fenroren.tsugunai;

import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditService {
    private final String TAG = "CreditService";
    private ConfigModel configModel;
    private UserModel userModel;
    private ShopService shopService;
    private HttpFetchRequest creditsFetchRequest;
    private HttpFetchRequest creditInfoFetchRequest;

    public CreditService(ConfigModel configModel, UserModel userModel, ShopService shopService) {
        this.configModel = configModel;
        this.userModel = userModel;
        this.shopService = shopService;
        
        this.creditsFetchRequest  = new HttpFetchRequest(this.TAG, 60, new HttpFetchRequest.OnFetch() {
            @Override
            public void invoke(String data) {
                onCreditsFetched(data);
            }
        });

        this.creditInfoFetchRequest = new HttpFetchRequest(this.TAG, 60, new HttpFetchRequest.OnFetch() {
            @Override
            public void invoke(String data) {
                onCreditInfoFetched(data);
            }
        });
    
        // Both requests start as soon as the service exists, so UserModel can be filled before any
        // dialog asks for it.
        this.fetchCreditInfo();
        this.fetchCredits();
    }

    /**
     * Prefers a top-level orderId; otherwise it parses receipt.data, which holds JSON as text.
     * Example: {"receipt":{"data":"{\"orderId\":\"A1\"}"}} yields A1. optString gives an empty
     * string for a missing key, and a data string that fails to parse is only logged, so the
     * result is empty when no id is found.
     */
    private String extractOrderId(JSONObject purchase) {
        String orderId = purchase.optString("orderId");
        if (!orderId.isEmpty()) {
            return orderId;
        }
        JSONObject receipt = purchase.optJSONObject("receipt");
        if (receipt == null) {
            Log.e(TAG, "postCredit: no receipt data exists");
            return orderId;
        }

        // Here we need to extract "orderId" from "receipt", however 
        // the actual receipt is a String not a Object
        // so we need to parse it
        String data = receipt.optString("data");
        try {
            JSONObject receiptJson = new JSONObject(data);
            orderId = receiptJson.optString("orderId");
        } catch (Exception e) {
            Log.e(TAG, "postCredit: receipt does not include orderId");
        }

        return orderId;
    }

    public void fetchCredits() {
        // Without the sponsor_credits tag no request is made, and UserModel keeps whatever sponsor
        // credits it already had.
        if (!configModel.hasTag("sponsor_credits")) return;
        
        String url = configModel.getCreditsGetUrl();
        this.creditsFetchRequest.fetch(url);
    }

    public void onCreditsFetched(String data) {
        try {
            // The response must wrap the credits in a body object. A missing body or unparsable
            // text is only logged and leaves the cached credits unchanged.
            JSONObject json = new JSONObject(data);
            JSONObject body = json.getJSONObject("body");
            userModel.setSponsorCredits(body);
        } catch (Exception e) {
            Log.w(TAG, "Credits Fetch Failed : " + e.toString());
        }
    }

    public void fetchCreditInfo() {
        if (!configModel.hasTag("sponsor_credits")) return;

        JSONObject highestTierPurchase = this.shopService.getHighestTierPurchase();
        // No purchase means there is no order id to look up, so no request is made.
        if (highestTierPurchase == null) return;

        String orderId = this.extractOrderId(highestTierPurchase);
        String url = configModel.getCreditOrderUrl(orderId);
        this.creditInfoFetchRequest.fetch(url);
    }

    public void onCreditInfoFetched(String data) {
        try {
            JSONObject json = new JSONObject(data);
            JSONObject body = json.getJSONObject("body");
            // Missing fields fall back to an empty nickname and tier 0 rather than failing, and
            // UserModel receives them either way.
            String nickname = body.optString("nickname");
            int tier = body.optInt("tier");
            userModel.setCreditNickname(nickname, tier);
        } catch (Exception e) {
            Log.w(TAG, "Credits Fetch Failed : " + e.toString());
        }
    }

    /**
     * The guards run in order and each rejects with its own id: feature off, no purchase, tier 0,
     * missing receipt, empty order id. Example: a purchase with tier 3 but no receipt rejects with
     * post_credits_empty_receipt.
     */
    public void postCredit(final String nickname, final ResolveCallback resolve, final RejectCallback reject) {
        if (!configModel.hasTag("sponsor_credits")) {
            String msg = "Sponsor feture is not active";
            reject.invoke("credits_not_supported", msg, null);
            return;
        }
    
        JSONObject purchase = shopService.getHighestTierPurchase();
        if (purchase == null) {
            String msg = "postCredit: no sponsor tier is available";
            Log.e(TAG, msg);
            reject.invoke("no_tier", "No tier", null);
            return;
        }

        int tier = purchase.optInt("tier");
        JSONObject receipt = purchase.optJSONObject("receipt");
        if (tier == 0) {
            String msg = "postCredit: tier is empty";
            Log.e(TAG, msg);
            reject.invoke("post_credits_empty_tier", "No Tier", null);
            return;
        }
        if (receipt == null) {
            String msg = "postCredit: receipt is empty";
            Log.e(TAG, msg);
            reject.invoke("post_credits_empty_receipt", "No Receipt", null);
            return;
        }
        String orderId = this.extractOrderId(purchase);
        if (orderId.isEmpty()) {
            String msg  = "postCredit: OrderID is empty";
            Log.e(TAG, msg);
            reject.invoke("post_credits_empty_order", "No OrderID", null);
            return;
        }
        
        JSONObject params = new JSONObject();
        try {
            params.put("platform", "android");
            params.put("orderId", orderId);
            params.put("receipt", purchase.optJSONObject("receipt"));
            params.put("tier", tier);
            // The nickname is URL-encoded as UTF-8 before it goes into the JSON, so "Ann B" is
            // sent as "Ann+B".
            params.put("nickname", URLEncoder.encode(nickname, "utf-8"));
        }
        catch (Exception e) {
            String msg = "failed to create PostCredit Params: " + e.toString();
            Log.e(TAG, msg);
            reject.invoke("failed_params", msg, e);
            return;
        }

        String url = configModel.getCreditsPostUrl();
        Log.w(TAG, "Post Credit: " + url);

        ResolveCallback callback = new ResolveCallback() {
            public void invoke(Object data) {
                try {
                    JSONObject obj = new JSONObject(data.toString());
                    Log.w(TAG, "[Success] postCredit()");

                    // Any parsable reply whose error is not already_exists counts as success. The
                    // nickname and tier are then written to UserModel before resolve runs.
                    String error = obj.optString("error");
                    if (error.equals("already_exists")) {
                        reject.invoke("already_exists", "The name already exists", null);
                    }
                    else {
                        userModel.setCreditNickname(nickname, tier);
                        resolve.invoke(null);
                    }
                } 
                catch (Exception e) {
                    reject.invoke("failed_to_parse", "failed to parse result", null);
                }
            }
        };

        // HttpPost also receives reject, so failures reported by the task reach the caller
        // directly; this catch handles only exceptions thrown by execute itself.
        HttpPost task = new HttpPost(url, params, callback, reject);
        try {
            task.execute();
        } 
        catch (Exception e) {
            reject.invoke("network_error", "Failed to post credit", null);
        }
    }

    public JSONObject createLine(String title, String color, JSONArray names) {
        // Returns null for a missing or empty name list, so no header is added without names.
        // Otherwise the line has the shape {header, headerColor, body}.
        if (names == null || names.length() == 0) return null;

        try {
            JSONObject line = new JSONObject();
            line.put("header", title);
            line.put("headerColor", color);
            line.put("body", names);
            return line;
        } 
        catch (Exception e) {
            Log.e(TAG, "Failed to add credit line");
        }

        return null;
    }

    public JSONArray mergeCredits(JSONObject sponsorCredits) {
        JSONArray credits = new JSONArray();

        // Default / Normal Contributors
        JSONArray normal = this.configModel.getCredits();
        // ConfigModel credits are read as [title, names] pairs. An entry that is not an array is
        // skipped, and one whose names are missing or empty adds nothing.
        for (int i = 0; i < normal.length(); i++) {
            JSONArray pair = normal.optJSONArray(i);
            if (pair == null) continue;

            JSONObject line = this.createLine(pair.optString(0), "#ccffcc", pair.optJSONArray(1));
            if (line != null) credits.put(line);
        }

        // 優先順にセット
        // platinum, gold, silver, bronze suppoters
        JSONArray platinumCredits = sponsorCredits.optJSONArray("platinum");
        // Example: one configured pair ["Staff",["A"]] plus sponsor credits {"gold":["B"]} yield
        // two lines, Staff and then GOLD SPONSOR; tiers absent from the object are skipped.
        if (platinumCredits != null && platinumCredits.length() > 0) {
            JSONObject line = this.createLine("PLATINUM SPONSOR", "#eeeeee", platinumCredits);
            if (line != null) credits.put(line);
        }
        JSONArray goldCredits = sponsorCredits.optJSONArray("gold");
        if (goldCredits != null && goldCredits.length() > 0) {
            JSONObject line = this.createLine("GOLD SPONSOR", "#ffd700", goldCredits);
            if (line != null) credits.put(line);
        }
        JSONArray silverCredits = sponsorCredits.optJSONArray("silver");
        if (silverCredits != null && silverCredits.length() > 0) {
            JSONObject line = this.createLine("SILVER SPONSOR", "#c0c0c0", silverCredits);
            if (line != null) credits.put(line);
        }
        JSONArray bronzeCredits = sponsorCredits.optJSONArray("bronze");
        if (bronzeCredits != null && bronzeCredits.length() > 0) {
            JSONObject line = this.createLine("BRONZE SPONSOR", "#cd7f32", bronzeCredits);
            if (line != null) credits.put(line);
        }
        
        return credits;
    }

    public JSONArray generateFullCredits() {
        // Uses the sponsor credits cached by the last successful fetchCredits, so no network call
        // happens here.
        JSONObject sponsorCredits = this.userModel.getSponsorCredits();
        JSONArray credits = this.mergeCredits(sponsorCredits);
        
        return credits;
    }
}
