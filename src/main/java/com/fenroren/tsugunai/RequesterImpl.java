/*
 * Carries out the requests the game runtime makes through the Requester interface by calling on
 * Android services, the shop, credit and config models, and a RuntimeView delegate. Each request
 * that has an ID must end with a matching Mobile.respond call, which the finish helpers make;
 * errors from those calls are only logged. Some answers are sent at once, some only after a
 * callback or after the user dismisses an alert. setDelegate has to be called before most
 * requests, because they call the delegate directly.
 */
package com.fenroren.tsugunai;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.Mobile;
import com.fenroren.runtime.mobile.Requester;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequesterImpl implements Requester {
    private final String TAG = "RequesterImpl";

    /**
     * Passed to delegate.openURL so the delegate can tell which kind of request it is opening.
     */
    public enum RequestType {
        RequestTypeOpenApp,
        RequestTypeOpenURL,
        RequestTypeOpenStore,
        RequestTypeOpenReview,
        RequestTypeShowInterstitial,
        RequestTypeShowRewarded,
    }

    private ConfigModel configModel;
    private LocalizeModel localizeModel;
    private UserModel userModel;
    private ShopService shopService;
    private CreditService creditService;
    /**
     * Stays null until setDelegate is called.
     */
    private RuntimeView delegate;

    public RequesterImpl(ConfigModel configModel, LocalizeModel localizeModel, UserModel userModel, CreditService creditService, ShopService shopService) {
        this.configModel = configModel;
        this.localizeModel = localizeModel;
        this.userModel = userModel;
        this.creditService = creditService;
        this.shopService = shopService;
    }

    public void setDelegate(RuntimeView delegate) {
        this.delegate = delegate;
    }

    @Override
    public void requestOpenURL(final long requestID, final String url) {
        delegate.openURL(requestID, RequestType.RequestTypeOpenURL, url);
        // Analytics is sent after the open request has been handed to the delegate.
        requestSendAnalytics("openLink_Url", url);
    }

    /**
     * Opens the app scheme when an app handles it, and the fallback URL when none does or the
     * delegate rejects it. Both paths report as RequestTypeOpenApp.
     */
    private void twoTiersOpenApp(final long requestID, final String url, final String fallbackUrl) {
        delegate.canOpenURL(url,
            new ResolveCallback() {
                @Override
                public void invoke(Object extra) {
                    // canOpenURL resolves with a Boolean: true opens url, and false opens
                    // fallbackUrl.
                    delegate.openURL(requestID, RequestType.RequestTypeOpenApp, (Boolean) extra ? url : fallbackUrl);
                }
            },
            new RejectCallback() {
                @Override
                public void invoke(String code, String message, Object extra) {
                    delegate.openURL(requestID, RequestType.RequestTypeOpenApp, fallbackUrl);
                }
            }
        );

    }

    @Override
    public void requestOpenApp(final long requestID, final String appName, final String appData) {
        // Both start empty, so qq data without a colon still reaches twoTiersOpenApp with two
        // empty strings.
        String url = "", fallbackUrl = "";
        if(appName.equals("fb")) {
            requestSendAnalytics("openLink_FB", appData);
            url = this.configModel.getFBScheme();
            fallbackUrl = this.configModel.getFBFallbackURL();
        } else if(appName.equals("twitter")) {
            requestSendAnalytics("openLink_Twitter", appData);
            url = this.configModel.getTwitterScheme(appData);
            fallbackUrl = this.configModel.getTwitterFallbackURL(appData);
        } else if(appName.equals("weibo")) {
            requestSendAnalytics("openLink_Weibo", appData);
            url = this.configModel.getWeiboScheme(appData);
            fallbackUrl = this.configModel.getWeiboFallbackURL(appData);
        } else if(appName.equals("qq")) {
            // For "123:abc" the parts are "123" and "abc"; any parts after the second are ignored.
            String[] arr = appData.split(":");
            if (arr.length > 1) {
                requestSendAnalytics("openLink_QQ", appData);
                url = this.configModel.getQQScheme(arr[0], arr[1]);
                fallbackUrl = "";
            }
        } else {
            // Unknown app names get their answer straight away, and no URL is opened.
            finishOpenApp((int)requestID); // Fail
            return;
        }
        twoTiersOpenApp(requestID, url, fallbackUrl);
    }

    @Override
    public void requestOpenStore(final long requestID, final byte[] data) {
        try {
            String jsonStr = new String(data,"UTF-8");
            // optString yields an empty string when "androidId" is absent, so getAppUrl receives
            // "" in that case.
            final String appID = new JSONObject(jsonStr).optString("androidId");
            String appUrl = this.configModel.getAppUrl(appID);
            delegate.openURL(requestID, RequestType.RequestTypeOpenStore, appUrl);
            requestSendAnalytics("openStore", appID);
        } catch (JSONException | UnsupportedEncodingException e) {
            // Malformed JSON still gets an answer, so the runtime is not left waiting on this ID.
            handleError(e);
            finishOpenStore((int)requestID);
        }
    }

    @Override
    public void requestPreloadStore(byte[] data){
    }

    @Override
    public void requestOpenReview(final long requestID) {
        delegate.openURL(requestID, RequestType.RequestTypeOpenReview, configModel.getReviewUrl());
        requestSendAnalytics("openLink_Review", "");
    }

    @Override
    public void requestVibration(String strength) {
        Vibrator v = (Vibrator)delegate.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // An unknown strength leaves both arrays empty and passes them on unchanged.
        long[] pattern = {};
        int[] amplitudes = {};
        switch(strength) {
            case "strong":
                // The pattern is delay and on-time in milliseconds: 0 ms wait, then 50 ms on. The
                // amplitudes 255 and 127 are full and about half strength.
                pattern = new long[]{0, 50};
                amplitudes = new int[]{0, 255};
                break;
            case "weak":
                pattern = new long[]{0, 25};
                amplitudes = new int[]{0, 127};
                break;
            default:
                break;
        }
        // VibrationEffect exists from API 26 and carries amplitudes. Older devices get only the
        // timing pattern. The -1 means the pattern does not repeat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect ve = VibrationEffect.createWaveform(pattern, amplitudes, -1);
            v.vibrate(ve);
        }
        else {
            v.vibrate(pattern, -1);
        }
    }

    @Override
    public void requestPurchase(final long requestID, final String productId) {
        this.requestSendAnalytics("shop_purchase_start", productId);
        this.shopService.purchaseProduct(productId,
                new ResolveCallback() {
                    @Override
                    public void invoke(Object extra) {
                        JSONObject receipt = (JSONObject) extra;
                        // Product IDs from the receipt are mapped through the config, and the JSON
                        // array text is sent to the runtime as bytes.
                        JSONArray array = configModel.mapIAPProducts(UserModel.extractProductIDs(receipt), true);
                        finishPurchase((int)requestID, true, array.toString());
                        // Credit info is refreshed after the runtime has its answer.
                        creditService.fetchCreditInfo();
                    }
                },
                new RejectCallback() {
                    @Override
                    public void invoke(String code, String message, Object extra) {
                        // A cancelled purchase gets an answer at once, with no alert. Any other
                        // code shows a network alert and answers only after it is dismissed.
                        if(code.equals("E_USER_CANCELLED")){
                            requestSendAnalytics(code, productId);
                            finishPurchase((int)requestID, false, null);
                        } else {
                            requestSendAnalytics(code, productId);
                            delegate.showAlert(
                                  localizeModel.getText("no_network_title"),
                                  localizeModel.getText("no_network_body"),
                                  new ResolveCallback() {
                                      @Override
                                      public void invoke(Object extra) {
                                          finishPurchase((int)requestID, false, null);
                                      }
                                  }
                            );
                        }
                    }
                }
        );
    }

    @Override
    public void requestRestorePurchases(final long requestID) {
        this.shopService.restorePurchases(
                new ResolveCallback() {
                    @Override
                    public void invoke(Object extra) {
                        JSONObject receipt = (JSONObject) extra;
                        // A null receipt is treated as a failed restore and takes the same path as
                        // the reject callback.
                        if (receipt != null) {
                            final JSONArray products = configModel.mapIAPProducts(UserModel.extractProductIDs(receipt), true);
                            delegate.showAlert(
                                    localizeModel.getText("restore_success_title"),
                                    localizeModel.getText("restore_success_body"),
                                    new ResolveCallback() {
                                        @Override
                                        public void invoke(Object extra) {
                                            // The runtime gets its answer only after the user
                                            // dismisses the success alert.
                                            finishRestorePurchases((int)requestID, true, products.toString());
                                        }
                                    }
                            );
                            // This runs right away and does not wait for the alert.
                            creditService.fetchCreditInfo();
                        } else {
                            Log.w(TAG, "Empty result for restorePurchases");
                            failRestorePurchases(requestID);
                        }
                    }
                },
                new RejectCallback() {
                    @Override
                    public void invoke(String code, String message, Object obj) {
                        Log.w(TAG, "Restore has failed" + obj);
                        failRestorePurchases(requestID);
                    }
                }
        );
    }

    /**
     * Used by both restore failure paths: shows the failure alert, then answers false once it is
     * dismissed.
     */
    private void failRestorePurchases(final long requestID) {
        this.delegate.showAlert(
                this.localizeModel.getText("restore_fail_title"),
                this.localizeModel.getText("restore_fail_body"),
                new ResolveCallback() {
                    @Override
                    public void invoke(Object extra) {
                        finishRestorePurchases((int)requestID, false, null);
                    }
                }
        );
    }

    @Override
    public void requestAdsInitialize() {
        // Posting to the main Looper runs the delegate call on the main thread, whichever thread
        // made the request.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                delegate.startAds();
            }
        });
    }

    @Override
    public void requestInterstitialAds(final long requestID, final boolean checkAbuse) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                delegate.showInterstitialAds(requestID);
            }
        });
    }

    @Override
    public void requestRewardedAds(final long requestID, final boolean checkAbuse) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // checkAbuse is passed on for rewarded ads. The interstitial request above does
                // not forward it.
                delegate.showRewardedAds(requestID, checkAbuse);
            }
        });
    }

    @Override
    public void requestSaveProgress(final long requestID, final byte[] config){
        // Saves the bytes Base64-encoded under "progress". A null or empty array encodes to "",
        // which removes the key instead. The runtime always gets its answer, even if storage
        // fails.
        String configStr = "";

        if (config != null) {
            configStr = Base64.encodeToString(config, Base64.DEFAULT);
        }

        if (configStr.equals("")) {
            try {
                KeyValueDB.remove("progress");
            } catch (Exception e) {
                handleError(e);
            }
        } else {
            try {
                KeyValueDB.set("progress", configStr);
            } catch (Exception e) {
                handleError(e);
            }
        }

        try {
            // This answer is sent on every path, because storage errors are caught and logged
            // above.
            Mobile.respondSaveProgress(requestID);
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void requestSavePermanent(final long requestID, final byte[] config){
        // Same scheme as requestSaveProgress, but under the "permanent" key.
        String configStr = "";

        if (config != null) {
            configStr = Base64.encodeToString(config, Base64.DEFAULT);
        }

        if (configStr.equals("")) {
            try {
                KeyValueDB.remove("permanent");
            } catch (Exception e) {
                handleError(e);
            }
        } else {
            try {
                KeyValueDB.set("permanent", configStr);
            } catch (Exception e) {
                handleError(e);
            }
        }

        try {
            Mobile.respondSavePermanent(requestID);
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void requestCreditPostPopup(long requestID) {
        delegate.showCreditPostPopup(requestID);
    }

    /**
     * Writes the bitmap as PNG to cache/images/image.png, replacing the file from any earlier
     * share, and returns a FileProvider content URI for it. The authority string must match a
     * provider the app declares. PNG is lossless, so the quality value of 100 has no effect.
     */
    private Uri getImageUri(Bitmap inImage) throws Exception {
        Context inContext = delegate.getContext();
        FileOutputStream fOut = null;
        try {
            File file = new File(inContext.getCacheDir(), "images");
            file.mkdirs();
            fOut = new FileOutputStream(file + "/image.png");
            inImage.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so requestShareImage can answer and return without sharing.
            throw e;
        }
        File imagePath = new File(inContext.getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        try {
            Uri contentUri = FileProvider.getUriForFile(inContext, "com.pujiadev.snowman.fileprovider", newFile);
            return contentUri;
        } catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void requestShareImage(final long requestID, String title, String content, byte[] image) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_SUBJECT, title);
        i.putExtra(Intent.EXTRA_TEXT, content);
        if (image != null && image.length > 0) {
            Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
            int w = 640;
            // The image is scaled to 640 wide and keeps its aspect ratio. 1280×720 gives
            // 720*640/1280 = 360. Multiplying before dividing keeps the integer result exact for
            // such sizes.
            int h = bmp.getHeight() * w / bmp.getWidth();
            bmp = Bitmap.createScaledBitmap(bmp, w, h, false);
            Uri uri = null;
            try {
                uri = getImageUri(bmp);
            } catch (Exception e) {
                // Failure to store the image answers the request and skips the chooser.
                finishShareImage((int)requestID); // Fail
                return;
            }
            i.putExtra(Intent.EXTRA_STREAM, uri);
            i.setType("image/png");
        } else {
            i.setType("text/plain");
        }

        try {
            delegate.startActivity(Intent.createChooser(i, "Share"));
        }
        finally {
            // The answer is sent once the chooser is started, and also if startActivity throws.
            finishShareImage((int) requestID);
        }
    }

    @Override
    public void requestChangeLanguage(long requestID, String language) {
        // getLanguage may itself fall back to "en", so asking for "en" when the stored language is
        // unsupported only sends the answer.
        if (this.localizeModel.getLanguage().equals(language)) {
            finishChangeLanguage((int)requestID);
        } else {
            // Both models are updated, so the text lookup and the user's saved setting agree.
            this.localizeModel.setLanguage(language);
            this.userModel.setLanguage(language);
            finishChangeLanguage((int)requestID);
        }
    }

    @Override
    public void requestTerminateGame(){
        // Ends the process at once: no lifecycle callbacks run and no answer is sent.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void requestReview() {
        // NOT IMPLEMENTED
    }

    @Override
    public void requestSendAnalytics(String eventName, String value) {

        Bundle bundle = new Bundle();
        bundle.putString("value", value);

    }

    public void finishPurchase(int requestId, Boolean success, String purchases) {
        try {
            if (success) {
                // On success the purchases JSON text is sent as bytes in the platform's default
                // charset. On failure null is sent.
                Mobile.respondPurchase(requestId, success, purchases.getBytes());
            } else {
                Mobile.respondPurchase(requestId, success, null);
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void finishRestorePurchases(int requestId, Boolean success, String purchases) {
        try {
            if (success) {
                // Same encoding rule as finishPurchase.
                Mobile.respondRestorePurchases(requestId, success, purchases.getBytes());
            } else {
                Mobile.respondRestorePurchases(requestId, success, null);
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Sends the same answer that requestSavePermanent already sends itself.
     */
    public void finishPermanentSave(int requestId) {
        try {
            Mobile.respondSavePermanent(requestId);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Each finish helper sends exactly one Mobile answer for its ID. A failure there is only
     * logged, so the caller never sees it.
     */
    public void finishInterstitialAds(int requestId, boolean success) {
        try {
            Mobile.respondInterstitialAds(requestId, success);
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void finishRewardedAds(int requestId, boolean rewarded) {
        try {
            Mobile.respondRewardedAds(requestId, rewarded);
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void finishOpenURL(int requestId) {
        try {
            Mobile.respondOpenURL(requestId);
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void finishOpenApp(int requestId) {
        try {
            Mobile.respondOpenApp(requestId);
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void finishOpenStore(int requestId) {
        try {
            Mobile.respondOpenStore(requestId);
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void finishOpenReview(int requestId) {
        try {
            Mobile.respondOpenReview(requestId);
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void finishShareImage(int requestId) {
        try {
            Mobile.respondShareImage(requestId);
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void finishChangeLanguage(int requestId) {
        try {
            Mobile.respondChangeLanguage(requestId);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Passes a key/value pair to the runtime outside of any request ID.
     */
    public void setPlatformDataWithKey(String key, String value) {
        try {
            Mobile.setPlatformData(key, value);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Unlike the others, this takes the full long ID with no cast to int.
     */
    public void finishCreditPostPopup(final long requestID) {
        try {
            Mobile.respondCreditPostPopup(requestID);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Logs only the exception's toString, with no stack trace.
     */
    private void handleError(Exception e) {
        Log.e("Go Error", e.toString());
    }

}
