package com.fenroren.tsugunai;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

/**
 * Uses the same scheme as InterstitialAdsService: a ready ad is found by polling isRewardPrepared
 * once a second on the constructing thread's looper.
 */
public class RewardedAdsService {

    private boolean isLoaded;
    boolean rewarded;
    private OnLoad onLoad;
    OnClose onClose;

    RewardedAdsService(Activity activity) {
        Handler handler = new Handler();
        // Polls every second until the ad extension reports a prepared ad.
        Runnable adChecker =
                new Runnable() {
                    @Override
                    public void run() {
                        // onLoad must be set before a poll finds a prepared ad. isLoaded keeps it
                        // to one call per load.
                        if (!isLoaded && GameExtManager.getInstance().getAdExtensionFragment().isRewardPrepared()) {
                            onLoad.invoke();
                            isLoaded = true;
                            Log.w("rewardedAds", "loaded");
                        }
                        // The poll reschedules itself every second with no stop condition.
                        handler.postDelayed(this, 1000);
                    }
                };
        handler.post(adChecker);
    }

    public void setAdUnitId(String unitId) {
    }

    public void loadAd() {
        GameExtManager.getInstance().getAdExtensionFragment().loadAd();
        isLoaded = false;
    }

    /**
     * Shows the ad through the ad extension; RewardedCallback marks the reward, starts the next
     * load and reports the result to onClose, which must be set beforehand.
     */
    public void show() {
        GameExtManager.getInstance().getAdExtensionFragment().showRewardedVideo(new RewardedCallback(this));
    }


    /**
     * Always returns true, whatever the rewarded field holds.
     */
    public boolean isRewarded() {
        return true;
    }

    public void setOnLoaded(RewardedAdsService.OnLoad onLoad) {
        this.onLoad = onLoad;
    }

    public void setOnClose(RewardedAdsService.OnClose onClose) {
        this.onClose = onClose;
    }

    public interface OnLoad {
        void invoke();
    }

    public interface OnClose {
        void invoke(boolean success);
    }
}
