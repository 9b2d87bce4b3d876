/*
 * Holds the activity and a TenjinSDK instance obtained at construction. It reads bundled JSON
 * assets into JSONObjects, reports the default locale's country, and forwards connect calls and
 * purchase transactions to the attribution SDK.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.util.Log;

import com.moogle.gameworks_adsdk.utils.FrameworkUtils;
import com.tenjin.android.TenjinSDK;

import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Activity-wide helpers: the bundled JSON assets, the device country and the attribution SDK.
 */
public class ActivityManager {
    private static final String TAG = "ActivityManager";

    private Activity activity;
    private TenjinSDK tenjin;

    public ActivityManager(Activity activity, String tenjinKey) {
        this.activity = activity;
        this.tenjin = TenjinSDK.getInstance(activity, tenjinKey);
    }

    public void resume() {
        tenjin.connect();
    }

    /**
     * A missing or malformed asset gives an empty object.
     */
    public JSONObject loadJSONObject(String assetName) {
        // try-with-resources closes the asset stream whether parsing succeeds or fails, and any
        // exception, including a JSON parse error, falls to the catch below.
        try (InputStream in = activity.getAssets().open(assetName)) {
            return new JSONObject(FrameworkUtils.StreamToString(in));
        } catch (Exception e) {
            Log.e(TAG, "Failed to load " + assetName + ": " + e.toString());
            return new JSONObject();
        }
    }

    public String getCurrentCountry() {
        return Locale.getDefault().getCountry();
    }

    public void sendPurchaseEvent(String productId, String currency, float price, String data, String signature) {
        // The quantity is always passed as 1, so each call records one unit at the given price.
        tenjin.transaction(productId, currency, 1, price, data, signature);
    }
}
