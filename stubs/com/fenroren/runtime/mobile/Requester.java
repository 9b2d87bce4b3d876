// Stand-in for the game engine's gomobile binding (the Go engine is not rebuilt here): the
// requests the engine makes of the app, as RequesterImpl implements them.
package com.fenroren.runtime.mobile;

public interface Requester {
    void requestOpenURL(long requestID, String url);

    void requestOpenApp(long requestID, String appName, String appData);

    void requestOpenStore(long requestID, byte[] data);

    void requestPreloadStore(byte[] data);

    void requestOpenReview(long requestID);

    void requestVibration(String strength);

    void requestPurchase(long requestID, String productId);

    void requestRestorePurchases(long requestID);

    void requestAdsInitialize();

    void requestInterstitialAds(long requestID, boolean checkAbuse);

    void requestRewardedAds(long requestID, boolean checkAbuse);

    void requestSaveProgress(long requestID, byte[] config);

    void requestSavePermanent(long requestID, byte[] config);

    void requestCreditPostPopup(long requestID);

    void requestShareImage(long requestID, String title, String content, byte[] image);

    void requestChangeLanguage(long requestID, String language);

    void requestTerminateGame();

    void requestReview();

    void requestSendAnalytics(String eventName, String value);
}
