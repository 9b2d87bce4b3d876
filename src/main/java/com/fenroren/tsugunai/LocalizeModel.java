/*
 * Looks up UI text for the current language in the localize.json dictionary, which is loaded once
 * through ActivityManager. The language comes from setLanguage, or else from getDeviceLang, and it
 * falls back to "en" when the dictionary has no entry for it. getText returns the key itself when
 * the language or the key is missing.
 */
package com.fenroren.tsugunai;

import org.json.JSONObject;

public class LocalizeModel {
    private static final String TAG = "LocalizeModel";

    private JSONObject dictionary;
    private ActivityManager activityManager;
    private String lang;

    LocalizeModel(ActivityManager activityManager) {
        this.activityManager = activityManager;
        this.dictionary = this.activityManager.loadJSONObject("localize.json");
        this.lang = null;
    }

    /**
     * Always returns the fixed tag "zh-Hans".
     */
    public String getDeviceLang() {
        return "zh-Hans";
    }

    public String getLanguage() {
        if (this.lang == null) {
            this.lang = getDeviceLang();
        }
        // An unsupported language is replaced and stored: after setLanguage("fr") with no "fr"
        // entry, the next call sets and returns "en".
        if (!this.dictionary.has(this.lang)) {
            this.lang = "en";
        }
        return this.lang;
    }

    public void setLanguage(String lang) {
        this.lang = lang;
    }

    public String getCountry() {
        return this.activityManager.getCurrentCountry();
    }

    public String getText(String key) {
        JSONObject obj = this.dictionary.optJSONObject(this.getLanguage());
        if (obj != null && obj.has(key)) {
            return obj.optString(key);
        } else {
            // A missing entry returns the key, so getText("ok") with no "ok" entry yields "ok".
            return key;
        }
    }
}
