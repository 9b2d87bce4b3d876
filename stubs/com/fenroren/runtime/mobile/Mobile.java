// Stand-in for the game engine's gomobile binding (the Go engine is not rebuilt here). It keeps
// what the app hands the engine, so that a run or a test can read it, and prints start's inputs.
package com.fenroren.runtime.mobile;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each respond method does nothing but record its request id, its name and its arguments in
 * answers, and a repeated id replaces the earlier entry. start stores purchases, tags and params
 * as UTF-8 text, but keeps the other byte arrays as they were given. assetBytes grows with each
 * append until something resets it.
 */
public class Mobile {
    public static Requester requester;
    public static LocalStorage localStorage;
    public static final Map<String, String> platformData = new HashMap<>();
    public static final ByteArrayOutputStream assetBytes = new ByteArrayOutputStream();
    /** start's inputs by name: width, height, gameData, progress, permanent, purchases, tags, params, cacheDir. */
    public static final Map<String, Object> started = new HashMap<>();
    /** Each answer by request id: the request's name, then its arguments (bytes as UTF-8 text). */
    public static final Map<Long, List<Object>> answers = new HashMap<>();
    /** The last showNewsPopupIfNeeded call: the news key, then forTitle. */
    public static List<Object> newsPopup;

    public static void appendAssetBytes(byte[] data) {
        assetBytes.write(data, 0, data.length);
    }

    public static void start(long width, long height, Requester requester, byte[] gameData, byte[] progress,
                             byte[] permanent, byte[] purchases, byte[] tags, byte[] params, String cacheDir) {
        Mobile.requester = requester;
        started.put("width", width);
        started.put("height", height);
        started.put("gameData", gameData);
        started.put("progress", progress);
        started.put("permanent", permanent);
        started.put("purchases", text(purchases));
        started.put("tags", text(tags));
        started.put("params", text(params));
        started.put("cacheDir", cacheDir);
        System.out.println("Mobile.start " + width + "x" + height + " gameData=" + length(gameData)
                + " bytes, assets=" + assetBytes.size() + " bytes, progress=" + length(progress)
                + " bytes, permanent=" + length(permanent) + " bytes, purchases=" + text(purchases)
                + ", tags=" + text(tags) + ", params=" + text(params));
    }

    public static void setLocalStorage(LocalStorage storage) {
        localStorage = storage;
    }

    public static synchronized void setPlatformData(String key, String value) {
        platformData.put(key, value);
        System.out.println("Mobile.setPlatformData " + key + " = " + value);
    }

    public static void showNewsPopupIfNeeded(String key, boolean forTitle) {
        newsPopup = Arrays.asList(key, forTitle);
    }

    public static void respondSaveProgress(long id) {
        answer(id, "SaveProgress");
    }

    public static void respondSavePermanent(long id) {
        answer(id, "SavePermanent");
    }

    public static void respondPurchase(long id, boolean success, byte[] purchases) {
        answer(id, "Purchase", success, text(purchases));
    }

    public static void respondRestorePurchases(long id, boolean success, byte[] purchases) {
        answer(id, "RestorePurchases", success, text(purchases));
    }

    public static void respondInterstitialAds(long id, boolean success) {
        answer(id, "InterstitialAds", success);
    }

    public static void respondRewardedAds(long id, boolean rewarded) {
        answer(id, "RewardedAds", rewarded);
    }

    public static void respondOpenURL(long id) {
        answer(id, "OpenURL");
    }

    public static void respondOpenApp(long id) {
        answer(id, "OpenApp");
    }

    public static void respondOpenStore(long id) {
        answer(id, "OpenStore");
    }

    public static void respondOpenReview(long id) {
        answer(id, "OpenReview");
    }

    public static void respondShareImage(long id) {
        answer(id, "ShareImage");
    }

    public static void respondChangeLanguage(long id) {
        answer(id, "ChangeLanguage");
    }

    public static void respondCreditPostPopup(long id) {
        answer(id, "CreditPostPopup");
    }

    private static synchronized void answer(long id, Object... answer) {
        answers.put(id, Arrays.asList(answer));
    }

    private static String text(byte[] data) {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    private static int length(byte[] data) {
        return data == null ? 0 : data.length;
    }
}
