// Stand-in for the publisher's ad SDK (no ad service is reached here): a load is ready at once,
// a show is reported shown, and it counts what it showed.
package com.moogle.gameworks_adsdk;

public class GameworksAds {
    public interface ShowListener {
        void onShown();

        void onFailed();
    }

    private static boolean rewardedReady;
    public static int bannersShown;
    public static int interstitialsShown;
    public static int rewardedShown;

    public static void loadRewardedAd() {
        rewardedReady = true;
    }

    public static boolean isRewardedAdReady() {
        return rewardedReady;
    }

    public static void showBannerAd() {
        bannersShown++;
    }

    public static void showInterstitialAd() {
        interstitialsShown++;
    }

    public static void showRewardedAd(ShowListener listener) {
        if (!rewardedReady) {
            listener.onFailed();
            return;
        }
        rewardedReady = false;
        rewardedShown++;
        listener.onShown();
    }
}
