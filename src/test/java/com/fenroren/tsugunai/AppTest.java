package com.fenroren.tsugunai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fenroren.runtime.mobile.Mobile;
import com.fenroren.runtime.mobile.Requester;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import creditsserver.CreditsServer;

/**
 * Starts each test from a known state: the app's and the stand-ins' static fields are reset, and
 * launch() starts MainActivity as the launcher does and lets the engine stand-in boot.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected CreditsServer server;
    protected ActivityController<MainActivity> controller;

    @Before
    public void resetStatics() throws Exception {
        RuntimeView.isRunGameCalled = false;
        RuntimeView.isRuntimeInitialized = false;
        RuntimeView.hasCrashed = false;
        Field instance = GameExtManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Mobile.requester = null;
        Mobile.platformData.clear();
        Mobile.started.clear();
        Mobile.answers.clear();
        Mobile.assetBytes.reset();
        Mobile.newsPopup = null;
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    protected void startServer() throws Exception {
        server = new CreditsServer(8931);
    }

    protected MainActivity launch() {
        RuntimeView.isRunGameCalled = false;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(200);
        return controller.get();
    }

    protected Requester requester() {
        return Mobile.requester;
    }

    /**
     * The models and services joined as ContentView joins them, on the launched activity, so a
     * test can reach the ones the app keeps private. store stands for the billing library.
     */
    protected class Graph {
        final IAPManager store;
        final ConfigModel config;
        final UserModel user;
        final ShopService shop;
        final CreditService credits;
        final RuntimeView view;
        final RequesterImpl requester;

        Graph(IAPManager store) {
            this(new ActivityManager(controller.get(), "key"), store);
        }

        Graph(ActivityManager activityManager, IAPManager store) {
            this.store = store;
            config = new ConfigModel(activityManager);
            user = new UserModel(activityManager);
            shop = new ShopService(activityManager, store, config, user);
            credits = new CreditService(config, user, shop);
            view = new RuntimeView(controller.get(), config, new LocalizeModel(activityManager), user, credits, shop);
            requester = view.mRequester;
        }
    }

    /** A store that owns what the test puts in owned, has no prices and fails each buy with buyError. */
    protected static class StoreDouble extends IAPManager {
        JSONArray owned = new JSONArray();
        String buyError = "E_USER_CANCELLED";
        boolean pricesFail;
        int priceQueries;

        StoreDouble(Activity activity) {
            super(activity);
        }

        @Override
        public void getItems(String[] productIds, Promise promise) {
            priceQueries++;
            if (pricesFail) {
                promise.reject("E_NETWORK_ERROR", "", null);
            } else {
                promise.resolve(new JSONArray());
            }
        }

        @Override
        public void getAvailableItems(Promise promise) {
            promise.resolve(owned);
        }

        @Override
        public void buyItem(String productId, Promise promise) {
            promise.reject(buyError, "", null);
        }
    }

    /** The app joined after the test's own call has stored a purchase of product. */
    protected Graph buyer(String product, String orderId) throws Exception {
        new UserModel(new ActivityManager(controller.get(), "key"))
                .updatePurchases(new JSONObject().put(product, purchase(product, orderId)));
        return new Graph(new StoreDouble(controller.get()));
    }

    /** A purchase as the store hands it over, already acknowledged. */
    protected static JSONObject purchase(String productId, String orderId) throws Exception {
        return new JSONObject().put("productId", productId).put("orderId", orderId)
                .put("receipt", new JSONObject().put("data", "{}").put("signature", "s"))
                .put("isAcknowledgedAndroid", true);
    }

    protected static final String REMOVE_ADS = "com.fenroren.tsugunai.remove_ads";
    protected static final String BRONZE = "com.fenroren.tsugunai.sponsor_bronze";
    protected static final String SILVER = "com.fenroren.tsugunai.sponsor_silver";

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for background HTTP tasks; 5 s at most. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
