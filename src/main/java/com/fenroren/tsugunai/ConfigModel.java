/*
 * Loads config.json once through ActivityManager and answers typed lookups on it: plain strings,
 * strings whose ${n} placeholders are filled from arguments, arrays and objects. A missing key
 * gives an empty value rather than null. It also maps in-app product ids between the store's ids,
 * which are the keys of "products", and the game's ids, which are their values.
 */
package com.fenroren.tsugunai;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's settings from config.json. In URL and scheme templates "${0}", "${1}" stand for the
 * arguments.
 */
public class ConfigModel {
    /**
     * Never null, because loadJSONObject gives an empty object when the asset can't be read or
     * parsed.
     */
    private JSONObject config;

    ConfigModel(ActivityManager activityManager) {
        this.config = activityManager.loadJSONObject("config.json");
    }

    /**
     * Replaces each ${i} with args[i] in turn. For example, "a/${0}/b" with "42" gives "a/42/b". A
     * missing key gives "", and a placeholder with no matching argument stays as it is.
     */
    private String format(String key, String... args) {
        String text = config.optString(key);
        for (int i = 0; i < args.length; i++) {
            text = text.replace("${" + i + "}", args[i]);
        }
        return text;
    }

    private JSONArray array(String key) {
        JSONArray array = config.optJSONArray(key);
        // An absent or non-array value gives a fresh empty array, so callers can loop without a
        // null check; object() below does the same for objects.
        return array == null ? new JSONArray() : array;
    }

    private JSONObject object(String key) {
        JSONObject object = config.optJSONObject(key);
        return object == null ? new JSONObject() : object;
    }

    public JSONArray getTags() {
        return array("tags");
    }

    public boolean hasTag(String tag) {
        JSONArray tags = getTags();
        for (int i = 0; i < tags.length(); i++) {
            // tag must not be null, since equals is called on it; an empty or missing "tags" array
            // gives false.
            if (tag.equals(tags.optString(i))) return true;
        }
        return false;
    }

    public String getNewsUrl() {
        return format("news_url");
    }

    public String getPrivacyPolicyUrl() {
        return format("privacy_policy_url");
    }

    public String getReviewUrl() {
        return format("review_url");
    }

    public String getInterstitialAdUnitID() {
        return format("interstitial_ad_unit_id");
    }

    public String getRewardedAdUnitID() {
        return format("rewarded_ad_unit_id");
    }

    public String getCreditsGetUrl() {
        return format("credits_get_url");
    }

    public String getCreditOrderUrl(String orderId) {
        return format("credit_order_url", orderId);
    }

    public String getCreditsPostUrl() {
        return format("credits_post_url");
    }

    /**
     * [title, [names]] pairs.
     */
    public JSONArray getCredits() {
        return array("credits");
    }

    /**
     * The store's product ids: the keys of "products", each mapped to the id the game knows.
     */
    public String[] getIapProductStrings() {
        // names() gives null for an empty object, which is why the array length falls back to
        // zero.
        JSONArray names = object("products").names();
        String[] ids = new String[names == null ? 0 : names.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = names.optString(i);
        }
        return ids;
    }

    /**
     * toGame maps store ids to the game's ids, otherwise the game's ids to the store's; an id that
     * config does not name is kept as it is.
     */
    public JSONArray mapIAPProducts(JSONArray ids, boolean toGame) {
        // Example with products {"com.x.remove_ads":"remove_ads"}: toGame turns "com.x.remove_ads"
        // into "remove_ads", and the reverse direction turns "remove_ads" back into
        // "com.x.remove_ads".
        JSONObject products = object("products");
        JSONArray mapped = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i);
            String result = id;
            if (toGame) {
                result = products.optString(id, id);
            } else {
                Iterator<String> keys = products.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // The loop does not stop at a match, so if two store ids map to the same game
                    // id, the key iterated last wins.
                    if (id.equals(products.optString(key))) result = key;
                }
            }
            mapped.put(result);
        }
        return mapped;
    }

    public JSONObject getMockPrices() {
        return object("mock_prices");
    }

    public JSONArray getRewardedAdsRemoves() {
        return array("rewarded_ads_removes");
    }

    public JSONArray getForcedAdsRemoves() {
        return array("forced_ads_removes");
    }

    /**
     * Store product ids of the sponsor tiers, lowest first.
     */
    public JSONArray getSponsorTiers() {
        return array("sponsor_tiers");
    }

    public String getFBScheme() {
        return format("fb_scheme");
    }

    public String getFBFallbackURL() {
        return format("fb_fallback_url");
    }

    public String getTwitterScheme(String appData) {
        return format("twitter_scheme", appData);
    }

    public String getTwitterFallbackURL(String appData) {
        return format("twitter_fallback_url", appData);
    }

    public String getWeiboScheme(String appData) {
        return format("weibo_scheme", appData);
    }

    public String getWeiboFallbackURL(String appData) {
        return format("weibo_fallback_url", appData);
    }

    public String getQQScheme(String a, String b) {
        return format("qq_scheme", a, b);
    }

    public String getAppUrl(String appId) {
        return format("app_url", appId);
    }
}
