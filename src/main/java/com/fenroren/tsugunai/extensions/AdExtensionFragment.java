package com.fenroren.tsugunai.extensions;

import android.app.Activity;
import android.app.Fragment;
import android.util.Log;

import com.fenroren.tsugunai.GameExtManager;
import com.moogle.gameworks_adsdk.GameworksAds;

/**
 * Headless fragment for the ad extension: loads and shows ads through the ad SDK.
 */
public class AdExtensionFragment extends Fragment {

    /**
     * Adds the fragment to the activity, so the activity's lifecycle reaches it.
     */
    public void bind(GameExtManager manager, Activity activity) {
        activity.getFragmentManager().beginTransaction().add(this, "GWAdExtension").commit();
    }

    public void initialize() {
        Log.d("AdExtension", "initialize");
    }

    public void loadAd() {
        GameworksAds.loadRewardedAd();
    }

    public boolean isRewardPrepared() {
        return GameworksAds.isRewardedAdReady();
    }

    public void showInterstitial() {
        GameworksAds.showInterstitialAd();
    }

    public void showBannerAd() {
        GameworksAds.showBannerAd();
    }

    public void showRewardedVideo(final IMovieRewardCallback callback) {
        GameworksAds.showRewardedAd(new GameworksAds.ShowListener() {
            @Override
            public void onShown() {
                callback.onShowSuccess();
            }

            @Override
            public void onFailed() {
                callback.onShowFail();
            }
        });
    }
}
