/*
 * Hosts the game runtime in an Android view and links it to the shop, credits, ads, URL opening
 * and key-value storage. The constructor wires the requester, the ad services and their callbacks.
 * The first onLayout works out the view size in dp and calls runGame, which posts a main-thread
 * task that reads bundled data and saved state and passes them to Mobile.start. Results go back to
 * the game through mRequester, either as platform data by key or as finish calls keyed by request
 * ID. Requests that leave the app or show an ad store waitingRequestID and waitingRequestType, and
 * the ad close callback or resumeGame, whichever runs first, finishes the request and clears the
 * ID.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.EbitenView;
import com.fenroren.runtime.mobile.LocalStorage;
import com.fenroren.runtime.mobile.Mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuntimeView extends EbitenView implements ShopService.PriceUpdateDelegate {
    static final String TAG = "RuntimeView";
    /**
     * These flags are static, so once set they stay set for every later RuntimeView instance as
     * well; isRunGameCalled makes runGame start the runtime at most once.
     */
    static boolean isRunGameCalled = false;
    /**
     * Set only after Mobile.start returns, and onStart does nothing until then.
     */
    static boolean isRuntimeInitialized = false;
    /**
     * Set by the first handleError call and not reset anywhere in this class.
     */
    static boolean hasCrashed = false;
    private final Object mutex = new Object();
    /**
     * Zero means the display density has not been read yet; pxToDp fills it on first use.
     */
    private double mDeviceScale = 0;
    /**
     * View size in dp, rounded up, written by onLayout and passed to Mobile.start.
     */
    private int mWidth, mHeight;
    private Activity activity;

    // for config
    private ConfigModel configModel;

    // for shop
    RequesterImpl mRequester;
    private ShopService shopService;

    // for credits
    CreditPostPopupController mCreditPostPopupController;
    private UserModel userModel;
    private CreditService creditService;

    // for launch app / open URL
    private long waitingRequestID;
    private RequesterImpl.RequestType waitingRequestType;

    /**
     * Starts the intent through the hosting activity; openURL relies on this.
     */
    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }

    // for language
    private String bootupLanguage;

    // for ads
    static final int readChunkSize = 1024 * 16;
    private InterstitialAdsService interstitialAdsService;
    private RewardedAdsService rewardedAdsService;

    /**
     * Reads until read returns -1 and gathers every chunk in memory, so an empty stream gives an
     * empty array. The stream is not closed here, so the caller must close it.
     */
    private static byte[] inputStreamToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[readChunkSize];
        int nRead;
        while ((nRead = is.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        buffer.flush();
        return buffer.toByteArray();
    }

    /**
     * Feeds an asset to the runtime one chunk at a time instead of buffering it whole. A full read
     * passes the shared buffer as it is, and the next read refills that same array. A short read
     * is copied to exactly nRead bytes, so a 40000-byte asset read in full chunks arrives as
     * 16384, 16384 and a copied 7232.
     */
    private static void appendAssetBytes(InputStream is) throws IOException {
        byte[] data = new byte[readChunkSize];
        int nRead;
        while ((nRead = is.read(data, 0, data.length)) != -1) {
            if (nRead == data.length) {
                Mobile.appendAssetBytes(data);
            } else {
                Mobile.appendAssetBytes(Arrays.copyOfRange(data, 0, nRead));
            }
        }
    }

    /**
     * Order matters: mRequester must exist before the ad and credit callbacks, which report
     * through it. This view becomes the price delegate of both the requester and shopService, and
     * syncPrices runs last so that updates land in updatedIAPPrices.
     */
    public RuntimeView(Activity activity, ConfigModel configModel, LocalizeModel localizeModel, UserModel userModel, CreditService creditService, ShopService shopService) {
        super(activity);
        this.activity = activity;
        this.configModel = configModel;

        // for shop
        this.userModel = userModel;
        this.creditService = creditService;
        this.shopService = shopService;
        mRequester = new RequesterImpl(configModel, localizeModel, this.userModel, this.creditService, shopService);
        mRequester.setDelegate(this);

        // for credits
        mCreditPostPopupController = new CreditPostPopupController(activity, localizeModel, userModel, creditService, shopService);

        // for language
        bootupLanguage = localizeModel.getLanguage();

        // for pricing
        shopService.setDelegate(this);

        // for ads
        interstitialAdsService = new InterstitialAdsService(activity);
        interstitialAdsService.setAdUnitId(configModel.getInterstitialAdUnitID());
        interstitialAdsService.setOnClose(new InterstitialAdsService.OnClose() {
            @Override
            public void invoke(boolean isAdsSucces) {
                // Reports only when a request is waiting. Clearing the ID stops resumeGame from
                // finishing the same request a second time, and the next ad is then preloaded.
                if (waitingRequestID > 0) {
                    interstitialAdsClosed(waitingRequestID, isAdsSucces);
                    waitingRequestID = 0;
                    interstitialAdsService.loadAd();
                }
            }
        });
        interstitialAdsService.setOnLoaded(new InterstitialAdsService.OnLoad() {
            @Override
            public void invoke() {
                interstitialAdsLoaded();
            }
        });
        // Preloading is skipped when the shop reports interstitials removed; showInterstitialAds
        // then finishes right away without showing an ad.
        if (!shopService.isInterstitialAdsRemoved()) {
            interstitialAdsService.loadAd();
        }

        rewardedAdsService = new RewardedAdsService(activity);
        rewardedAdsService.setAdUnitId(configModel.getRewardedAdUnitID());
        rewardedAdsService.setOnClose(new RewardedAdsService.OnClose() {
            @Override
            public void invoke(boolean isRewarded) {
                if (waitingRequestID > 0) {
                    rewardedAdsClosed(waitingRequestID, isRewarded);
                    waitingRequestID = 0;
                    rewardedAdsService.loadAd();
                }
            }
        });
        rewardedAdsService.setOnLoaded(new RewardedAdsService.OnLoad() {
            @Override
            public void invoke() {
                rewardedAdsLoaded();
            }
        });
        if (!shopService.isRewardedAdsRemoved()) {
            rewardedAdsService.loadAd();
        }
        // Every change to the credits publishes the full credits JSON to the game again.
        this.userModel.setOnCreditsUpdate(new UserModel.OnCreditsUpdate() {
            @Override
            public void invoke() {
                updateCredits();
            }
        });
        this.shopService.syncPrices();


        Mobile.setLocalStorage(new LocalStorageImpl());
    }

    /**
     * Uses false on later starts. The first boot shows the popup with true from initService, and
     * before the runtime boots nothing is shown.
     */
    public void onStart() {
        if (!isRuntimeInitialized) {
            return;
        }
        userModel.showNewsPopupIfNeeded(false);
    }

    /**
     * Coming back to the foreground finishes whichever pending request sent the user away. If an
     * ad close callback has not run yet, an interstitial is reported as successful, and a rewarded
     * ad uses the service's isRewarded state. Request types not listed in the switch only clear
     * the ID.
     */
    public void resumeGame() {
        super.resumeGame();

        // resume from background
        if (waitingRequestID > 0) {
            switch (waitingRequestType) {
                case RequestTypeOpenApp: {
                    mRequester.finishOpenApp((int) waitingRequestID);
                    break;
                }
                case RequestTypeOpenURL: {
                    mRequester.finishOpenURL((int) waitingRequestID);
                    break;
                }
                case RequestTypeOpenStore: {
                    mRequester.finishOpenStore((int) waitingRequestID);
                    break;
                }
                case RequestTypeOpenReview: {
                    mRequester.finishOpenReview((int) waitingRequestID);
                    break;
                }
                case RequestTypeShowInterstitial: {
                    interstitialAdsClosed(waitingRequestID, true);
                    interstitialAdsService.loadAd();
                    break;
                }
                case RequestTypeShowRewarded: {
                    rewardedAdsClosed(waitingRequestID, rewardedAdsService.isRewarded());
                    rewardedAdsService.loadAd();
                    break;
                }
            }
            waitingRequestID = 0;
        }
    }

    /**
     * Loads a rewarded ad without checking isRewardedAdsRemoved.
     */
    public void startAds() {
        rewardedAdsService.loadAd();
    }

    /**
     * Bytes are stored as UTF-8 strings in KeyValueDB. A missing key gives null, and any exception
     * goes to handleError, after which get returns null and set drops the write.
     */
    class LocalStorageImpl implements LocalStorage {
        @Override
        public byte[] get(String name) {
            try {
                String value = KeyValueDB.get(name, null);
                if (value == null) {
                    return null;
                }
                return value.getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                handleError(e);
                return null;
            }
        }

        @Override
        public void set(String name, byte[] data) {
            try {
                String value = new String(data, StandardCharsets.UTF_8);
                KeyValueDB.set(name, value);
            } catch (Exception e) {
                handleError(e);
            }
        }
    }

    @Override
    protected void onErrorOnGameUpdate(Exception err) {
        handleError(err);
    }

    /**
     * Logs under the tag "Go Error" and does not rethrow, so every caller carries on after a
     * failure.
     */
    private void handleError(Exception e) {
        String message = e.toString();
        Log.e("Go Error", message);
        if (!hasCrashed) {
            hasCrashed = true;
        }
    }

    /**
     * Pixel extents become dp, rounded up; for example, 1080 px at density 2.625 gives 411.43,
     * which becomes 412. runGame is called on every layout, but only the first call does any work.
     */
    public void onLayout(boolean changed, int left, int top, int right,
                         int bottom) {
        mWidth = (int) Math.ceil(pxToDp(right - left));
        mHeight = (int) Math.ceil(pxToDp(bottom - top));
        super.onLayout(changed, left, top, right, bottom);
        runGame();
    }

    /**
     * Posts to the main looper so that callers on other threads can show the dialog. The dialog
     * cannot be cancelled, so the positive button, which resolves with null, is the only way to
     * close it.
     */
    public void showAlert(final String title, final String body, final ResolveCallback resolve) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getContext())
                        .setTitle(title)
                        .setMessage(body)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        resolve.invoke(null);
                                    }
                                })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    /// interstitial ads

    private void interstitialAdsLoaded() {
        // Sets the flag to "true" only; nothing in this class sets it back.
        mRequester.setPlatformDataWithKey("interstitial_ads_loaded", "true");
    }

    private void interstitialAdsClosed(long requestID, boolean isAdsSuccess) {
        mRequester.finishInterstitialAds((int) requestID, isAdsSuccess);
    }

    private void rewardedAdsLoaded() {
        mRequester.setPlatformDataWithKey("rewarded_ads_loaded", "true");
    }

    private void rewardedAdsClosed(long requestID, boolean isAdsSuccess) {
        Log.w("rewardedAds", "333");
        mRequester.finishRewardedAds((int) requestID, isAdsSuccess);
    }

    /**
     * When interstitials are removed, the request finishes at once as successful and no waiting
     * state is stored.
     */
    public void showInterstitialAds(long requestID) {
        if (shopService.isInterstitialAdsRemoved()) {
            mRequester.finishInterstitialAds((int) requestID, true);
            return;
        }
        waitingRequestID = requestID;
        waitingRequestType = RequesterImpl.RequestType.RequestTypeShowInterstitial;
        interstitialAdsService.show();
    }

    /**
     * forceAds bypasses removal, so a rewarded ad is shown even after ads have been bought off.
     */
    public void showRewardedAds(long requestID, boolean forceAds) {
        if (!forceAds && shopService.isRewardedAdsRemoved()) {
            mRequester.finishRewardedAds((int) requestID, true);
            return;
        }
        waitingRequestID = requestID;
        waitingRequestType = RequesterImpl.RequestType.RequestTypeShowRewarded;
        rewardedAdsService.show();
    }

    @Override
    public void updatedIAPPrices(JSONObject prices) {
        // The prices object goes to the game as its JSON string under "prices".
        mRequester.setPlatformDataWithKey("prices", prices.toString());
    }

    /**
     * Wraps the credit sections as {"sections": [...]}. If building it fails, the error is only
     * logged and the game keeps the value it had before.
     */
    private void updateCredits() {
        JSONArray credits = creditService.generateFullCredits();
        JSONObject rootObject = new JSONObject();
        try {
            rootObject.put("sections", credits);
            mRequester.setPlatformDataWithKey("credits", rootObject.toString());
        } catch (Exception e) {
            Log.e(TAG, "Failed to create credit data");
        }
    }

    /**
     * Finishes when the popup resolves and ignores its result. This request does not use
     * waitingRequestID, so resumeGame has no effect on it.
     */
    public void showCreditPostPopup(long requestID) {
        mCreditPostPopupController.show(new ResolveCallback() {
            @Override
            public void invoke(Object res) {
                mRequester.finishCreditPostPopup(requestID);
            }
        });
    }

    public void openURL(final long requestID, final RequesterImpl.RequestType requestType, String url) {
        // The waiting state is stored only after startActivity returns. If the intent throws, such
        // as with ActivityNotFoundException, nothing is recorded.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
        waitingRequestID = requestID;
        waitingRequestType = requestType;
    }

    /**
     * Resolves with a Boolean that tells whether any activity handles the URL. A null or empty URL
     * is rejected with "invalid_url", and any other exception is rejected with "unknown".
     */
    public void canOpenURL(String url, ResolveCallback resolve, RejectCallback reject) {
        if (url == null || url.isEmpty()) {
            reject.invoke("invalid_url", "Invalid URL: " + url, null);
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            boolean canOpen = intent.resolveActivity(activity.getPackageManager()) != null;
            resolve.invoke(canOpen);
        } catch (Exception e) {
            reject.invoke("unknown", "Could not check if URL '" + url + "' can be opened: " + e.getMessage(), e);
        }
    }

    /**
     * Runs 100 ms after Mobile.start. It publishes the credits, shows the news popup with the
     * first-boot flag true, and shows the top banner.
     */
    private void initService() {
        updateCredits();
        userModel.showNewsPopupIfNeeded(true);

        // top banner
        GameExtManager.getInstance().getAdExtensionFragment().showBannerAd();
    }

    /**
     * Each input is loaded in its own try, so a failure leaves that input null and boot goes on.
     * Only an exception from Mobile.start, or from a later step, skips the rest. If start throws,
     * isRuntimeInitialized stays false, and isRunGameCalled is already true, so runGame does not
     * try again.
     */
    private void runGame() {
        if (isRunGameCalled) {
            return;
        }
        isRunGameCalled = true;

        final AssetManager assetManager = getContext().getAssets();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                byte[] gameData = null;
                try {
                    // If the project file cannot be read, gameData stays null and null is passed
                    // to Mobile.start.
                    InputStream inputStream = assetManager.open("data/project.msgpack");
                    gameData = inputStreamToByteArray(inputStream);
                    inputStream.close();
                } catch (Exception e) {
                    handleError(e);
                }
                try {
                    try {
                        // Assets are streamed to the runtime before Mobile.start is called.
                        InputStream inputStream = assetManager.open("data/assets.msgpack");
                        appendAssetBytes(inputStream);
                        inputStream.close();
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] loadedData = null;
                    try {
                        // Saved progress and permanent data are stored as Base64 strings and
                        // decoded back to bytes here.
                        String loadedValue = KeyValueDB.get("progress", null);
                        if (loadedValue != null) {
                            loadedData = Base64.decode(loadedValue, Base64.DEFAULT);
                        }
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] initialPermanent = null;
                    try {
                        String permanentValue = KeyValueDB.get("permanent", null);
                        if (permanentValue != null) {
                            initialPermanent = Base64.decode(permanentValue, Base64.DEFAULT);
                        }
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] purchases = null;
                    try {
                        // Purchases, tags and params are turned into JSON text and encoded with
                        // getBytes(), which uses the platform default charset.
                        purchases = configModel.mapIAPProducts(userModel.getPurchases(), true).toString().getBytes();
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] tags = null;
                    try {
                        JSONArray tag_json = configModel.getTags();
                        tags = tag_json.toString().getBytes();
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] params = null;
                    try {
                        JSONObject jsonparams = new JSONObject();
                        jsonparams.put("lang", bootupLanguage);
                        jsonparams.put("news_url", configModel.getNewsUrl());
                        jsonparams.put("privacy_policy_url", configModel.getPrivacyPolicyUrl());
                        params = jsonparams.toString().getBytes();
                    } catch (Exception e) {
                        handleError(e);
                    }

                    // The dp size from onLayout, the decoded saves and the app cache directory
                    // path are handed to the runtime here.
                    Mobile.start(mWidth, mHeight, mRequester, gameData, loadedData, initialPermanent, purchases, tags, params, getContext().getCacheDir().getAbsolutePath());
                    RuntimeView.isRuntimeInitialized = true;
                    // start the services shortly after the runtime has booted
                    Handler handler = new Handler(Looper.getMainLooper());
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            initService();
                        }
                    };
                    // initService is deferred by 100 ms on the main looper instead of running
                    // right after start.
                    handler.postDelayed(runnable, 100);
                    mRequester.requestSendAnalytics("bootup_language", bootupLanguage);
                } catch (Exception e) {
                    handleError(e);
                }
            }
        });
    }

    /**
     * Reads the density once and caches it; for example, at density 3.0, 1080 px becomes 360 dp.
     */
    private double pxToDp(double x) {
        if (mDeviceScale == 0) {
            mDeviceScale = getResources().getDisplayMetrics().density;
        }
        return x / mDeviceScale;
    }
}
