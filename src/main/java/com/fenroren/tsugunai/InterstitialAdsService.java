/*
 * Wraps the ad extension fragment's interstitial calls for one Activity and reports readiness and
 * closing through two callbacks. The constructor starts a once-a-second poll on a Handler. The
 * first time the extension reports a prepared ad, the poll fires onLoad. loadAd asks the extension
 * for a new ad and clears isLoaded, so the next prepared ad fires onLoad again. show asks the
 * extension to show its interstitial, starts the next load and reports success to onClose.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

class InterstitialAdsService {
    private Handler handler;
    private Runnable runnable;
    private Activity activity;
    /**
     * Set by the poll and cleared by loadAd, so onLoad fires at most once per load.
     */
    private boolean isLoaded;
    private boolean success;
    private InterstitialAdsService.OnClose onClose;
    private InterstitialAdsService.OnLoad onLoad;

    InterstitialAdsService(Activity activity) {
        this.activity = activity;
        // The Handler binds to the Looper of the constructing thread, so construction must happen
        // on a thread that has one, such as the main thread.
        Handler handler = new Handler();
        // Polls every second until the ad extension reports a prepared ad.
        Runnable adChecker =
                new Runnable() {
                    @Override
                    public void run() {
                        if (!isLoaded && GameExtManager.getInstance().getAdExtensionFragment().isRewardPrepared()) {
                            // onLoad has to be set through setOnLoaded before the extension first
                            // reports a prepared ad.
                            onLoad.invoke();
                            isLoaded = true;
                            Log.w("rewardedAds", "loaded");
                        }
                        // The poll reschedules itself on every run, so it keeps running for as
                        // long as the Handler's thread lives.
                        handler.postDelayed(this, 1000);
                    }
                };
        handler.post(adChecker);
    }

    public void setAdUnitId(String unitId) {
    }

    private void create(String unitId) {
    }

    public void loadAd() {

        Log.w("interstitialAd", "loadAd");
        GameExtManager.getInstance().getAdExtensionFragment().loadAd();
        isLoaded = false;
    }

    public void show() {
        Log.w("interstitialAd", "show");
        // success is set to true before showing, and show reports this value to onClose.
        success = true;

        GameExtManager.getInstance().getAdExtensionFragment().showInterstitial();

        loadAd();
        // onClose has to be set through setOnClose beforehand. It is called right after the show
        // request, and show does not wait for the ad to close.
        onClose.invoke(success);


    }

    public void setOnLoaded(InterstitialAdsService.OnLoad onLoad) {
        this.onLoad = onLoad;
    }

    public void setOnClose(InterstitialAdsService.OnClose onClose) {
        this.onClose = onClose;
    }

    public boolean isSuccess() {
        return success;
    }

    public interface OnClose {
        void invoke(boolean success);
    }

    public interface OnLoad {
        void invoke();
    }
}
