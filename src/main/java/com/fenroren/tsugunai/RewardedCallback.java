/*
 * Receives the outcome of showing a rewarded video from the ad extension. Success marks the owner
 * rewarded. Either outcome starts the owner's next load and reports the result through the owner's
 * onClose, which has to be set.
 */
package com.fenroren.tsugunai;

import android.util.Log;

import com.fenroren.tsugunai.extensions.IMovieRewardCallback;

class RewardedCallback implements IMovieRewardCallback {
    final RewardedAdsService owner;

    RewardedCallback(RewardedAdsService owner) {
        this.owner = owner;
    }

    @Override
    public void onShowSuccess() {
        Log.w("rewardedAds", "show success");
        this.owner.rewarded = true;
        this.owner.loadAd();
        this.owner.onClose.invoke(true);
    }

    @Override
    public void onShowFail() {
        Log.e("rewardedAds", "show fail");
        this.owner.loadAd();
        this.owner.onClose.invoke(false);
    }
}
