/*
 * Keeps the user's purchases, preferences and sponsor credit names in memory and persists each one
 * as a JSON string in KeyValueDB under "purchases", "userPref" and "credits". All three are loaded
 * in the constructor, defaulting to empty objects. Setters write to storage and then call the
 * matching listener, so listeners observe state that is already saved. The credit nickname and its
 * first-load flag live only in memory and drive the credit listeners.
 */
package com.fenroren.tsugunai;

import android.util.Log;

import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.Mobile;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserModel {
    private final static String TAG = "UserModel";
    public interface OnCreditInfoUpdate{
        void invoke();
    }
    public interface OnCreditsUpdate{
        void invoke();
    }
    public interface OnPurchaseUpdate{
        void invoke();
    }

    private String creditNickname = "";
    private boolean creditNicknameLoaded;
    private JSONObject purchases;
    private JSONObject userPref;
    private JSONObject sponsorCredits;
    private String notifiedNewsKey;
    private OnPurchaseUpdate onPurchaseUpdate;
    private OnCreditsUpdate onCreditsUpdate;
    private OnCreditInfoUpdate onCreditInfoUpdate;

    /**
     * Current time in whole seconds, since the Date value is in milliseconds.
     */
    private long getCurrentTime()
    {
        return new Date().getTime() / 1000;
    }


    /**
     * Each store is loaded in its own try, so a corrupt entry leaves only that field unset and the
     * others still load.
     */
    UserModel(ActivityManager activityManager){
        try {
            String data = KeyValueDB.get("purchases", "{}");
            purchases = new JSONObject(data);
        }catch(Exception e){
            Log.e(TAG,"Error getting purchases: " + e.toString());
        }

        try {
            String data = KeyValueDB.get("userPref", "{}");
            userPref = new JSONObject(data);
            // A fresh or older preference object gets an empty news list and a last-checked time
            // of now, and is saved at once so these defaults persist.
            if (!userPref.has("news")){
                userPref.put("news", new JSONArray());
            }
            if (!userPref.has("newsLastCheckedAt")){
                userPref.put("newsLastCheckedAt", getCurrentTime());
            }
            saveUserPref();
        }catch(Exception e){
            Log.e(TAG,"Error getting userPref: " + e.toString());
        }

        try {
            String data = KeyValueDB.get("credits", "{}");
            sponsorCredits = new JSONObject(data);
        }catch(Exception e){
            Log.e(TAG,"Error getting sponsorCredits: " + e.toString());
        }
    }

    public void setOnPurchaseUpdate(OnPurchaseUpdate onPurchaseUpdate){
        this.onPurchaseUpdate = onPurchaseUpdate;
    }

    public void setOnCreditsUpdate(OnCreditsUpdate onCreditsUpdate){
        this.onCreditsUpdate = onCreditsUpdate;
    }

    public void setOnCreditInfoUpdate(OnCreditInfoUpdate onCreditInfoUpdate){
        this.onCreditInfoUpdate = onCreditInfoUpdate;
    }

    public String getLanguage(){
        return userPref.optString("lang");
    }

    public void setLanguage(String lang){
        try {
            userPref.put("lang", lang);
        } catch (Exception e) {
            Log.e(TAG,"setLanguage:"+e.toString());
        }
        saveUserPref();
    }


    public JSONObject getSponsorCredits(){
        return sponsorCredits;
    }

    /**
     * Replaces the credits and calls the credits listener only when the save succeeds.
     */
    public void setSponsorCredits(JSONObject sponsorCredits){
        this.sponsorCredits = sponsorCredits;
        if (saveSponsorCredits()){
            if (onCreditsUpdate != null) onCreditsUpdate.invoke();
        }
    }

    public boolean saveSponsorCredits(){
        try {
            KeyValueDB.set("credits", sponsorCredits.toString());
        } catch (Exception e) {
            Log.e(TAG,"saveSponsorCredits error: " + e.toString());
            return false;
        }
        return true;
    }

    public boolean isCreditNameLoaded(){
        return creditNicknameLoaded;
    }


    public String getCreditNickname(){
        return creditNickname;
    }

    /**
     * The first call marks the nickname as loaded. A null or unchanged name returns early,
     * notifying the credit-info listener only on that first load. An empty name is stored but
     * edits no credits. A non-empty name with a tier above zero is written into that tier's credit
     * list.
     */
    public void setCreditNickname(String nickname, int tier){
        boolean firstLoad = !creditNicknameLoaded;
        creditNicknameLoaded = true;
        if (nickname == null || nickname.equals(creditNickname)) {
            // A first load with no name still moves a waiting popup on to its form.
            if (firstLoad && this.onCreditInfoUpdate != null) this.onCreditInfoUpdate.invoke();
            return;
        }
        String oldNickname = creditNickname;
        creditNickname = nickname;
        if ( creditNickname.isEmpty()) return;
        if ( !nickname.isEmpty() && tier > 0){

            // Tier numbers are 1-based, so tier 1 selects the first entry of Const.Tiers.
            String tierKey = Const.Tiers[tier-1];

            Iterator<String> keys = sponsorCredits.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                JSONArray names = sponsorCredits.optJSONArray(key);
                if (tierKey.equals(key)){
                    names = updateSponsorCreditName(names, nickname, oldNickname);
                }
                try {
                    sponsorCredits.put(key, names);
                }catch(Exception e){
                    Log.e(TAG, "Failed to put credit name: " + e.toString());
                }
            }

            // Notify listeners of the update
            if (this.onCreditsUpdate != null) this.onCreditsUpdate.invoke();
            // The credit-info listener fires only when the user goes from having no nickname to
            // having one.
            if ( oldNickname.isEmpty() && this.onCreditInfoUpdate != null) {
                this.onCreditInfoUpdate.invoke();
            }
        }
    }

    /**
     * Returns a new array rather than editing the input. An existing old name is replaced in
     * place: with [a, b, c], old b and new x, the result is [a, x, c]. If the old name is missing,
     * the new one is inserted before an index instead. With an empty old name it goes first,
     * giving [x, a, b, c]. Otherwise it goes 50 places from the end: with 60 names it lands before
     * index 10, and with fewer than 50 names before index 0.
     */
    private JSONArray updateSponsorCreditName(JSONArray names, String newNickname, String oldNickname){
        // Find to replace index, insert if it doesn't exist
        JSONArray newNames = new JSONArray();
        int replacedIndex = -1;
        boolean replaceExisting = false;
        for (int i=0; i<names.length(); i++){
            if (names.opt(i).equals(oldNickname)){
                replacedIndex = i;
                replaceExisting = true;
                break;
            }
        }
        if (replacedIndex < 0){
            if (oldNickname.isEmpty()){
                replacedIndex = 0;
            }else{
                replacedIndex = names.length() - 50;
                if (replacedIndex < 0) replacedIndex = 0;
            }
        }
        try {
            for (int i = 0; i < names.length(); i++) {
                if (i == replacedIndex) {
                    newNames.put(newNickname);
                    if (!replaceExisting) {
                        newNames.put(names.getString(i));
                    }
                } else {
                    newNames.put(names.getString(i));
                }
            }
        }catch(Exception e){
            Log.e(TAG, String.format("Failed to replace nickname at %d : %s", replacedIndex, e.toString()));
        }
        // With an empty input the loop adds nothing, so the new name becomes the only entry.
        if (names.length() == 0) newNames.put(newNickname);
        return newNames;


    }

    /**
     * Replaces the in-memory purchases, then saves them. The listener fires and true is returned
     * only when saving succeeded; ShopService.restorePurchases relies on this flag.
     */
    public boolean updatePurchases(JSONObject purchases){
        this.purchases = purchases;
        boolean success = savePurchases();
        if (success){
            if (onPurchaseUpdate != null) onPurchaseUpdate.invoke();
        }
        return success;
    }

    public JSONArray getPurchases(){
        return extractProductIDs(purchases);
    }

    public JSONObject getRawPurchases(){
        return purchases;
    }


    /**
     * When purchases never loaded this returns an empty object rather than null; otherwise an
     * unowned name gives null.
     */
    public JSONObject getPurchase(String name){
        if (purchases == null) return new JSONObject();
        return purchases.optJSONObject(name);
    }



    private boolean savePurchases(){
        try {
            KeyValueDB.set("purchases", purchases.toString());
        } catch (Exception e) {
            Log.e(TAG,"savePurchases error: " + e.toString());
            return false;
        }
        return true;
    }

    public void notifyNews(String key){
        notifiedNewsKey = key;
    }

    /**
     * Passes the noted news key to Mobile, then clears it, so later calls pass an empty key until
     * notifyNews sets a new one.
     */
    public void showNewsPopupIfNeeded(boolean forTitle){
        Mobile.showNewsPopupIfNeeded(notifiedNewsKey, forTitle);
        notifiedNewsKey = "";
    }

    private boolean saveUserPref(){
        try {
            KeyValueDB.set("userPref", userPref.toString());
        } catch (Exception e) {
            Log.e(TAG,"saveUserPref error: " + e.toString());
            return false;
        }
        return true;
    }


    /**
     * Collects the productId field of each stored purchase, in the object's key iteration order.
     */
    public static JSONArray extractProductIDs(JSONObject purchases){
        JSONArray arr = new JSONArray();
        Iterator<String> keys = purchases.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            arr.put(purchases.optJSONObject(key).optString("productId"));
        }
        return arr;
    }
}
