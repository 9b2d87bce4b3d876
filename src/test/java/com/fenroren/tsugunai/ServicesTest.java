/*
 * Checks the app's services: where prices come from and how they are retried, the alert helper,
 * the URL fetch helper, and how HttpGet and HttpPost reject. startServer starts the local server
 * on port 8931; until then, fetches to it fail with a network error. Results that arrive on other
 * threads are polled with await.
 */
package com.fenroren.tsugunai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.fenroren.runtime.mobile.Mobile;
import com.fenroren.tsugunai.extensions.INetworkFetchCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ServicesTest extends AppTest {

    @Test
    public void mockPricesAreUsedWithoutTheIapTag() throws Exception {
        launch();
        // The subclass rewrites the tags in config.json to drop iap. The store must then never be
        // asked for prices, and the mock prices from the unchanged config are published instead.
        ActivityManager withoutIap = new ActivityManager(controller.get(), "key") {
            @Override
            public JSONObject loadJSONObject(String assetName) {
                JSONObject json = super.loadJSONObject(assetName);
                try {
                    // JSONObject.put throws a checked JSONException, so it is wrapped to fit
                    // loadJSONObject's signature.
                    if (assetName.equals("config.json")) json.put("tags", new JSONArray().put("sponsor_credits"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return json;
            }
        };
        StoreDouble store = new StoreDouble(controller.get());
        new Graph(withoutIap, store);
        assertEquals(0, store.priceQueries);
        assertEquals(new ActivityManager(controller.get(), "key").loadJSONObject("config.json").getJSONObject("mock_prices").toString(),
                Mobile.platformData.get("prices"));
    }

    @Test
    public void storePricesAreRetriedEverySixtySecondsOnFailure() {
        launch();
        StoreDouble store = new StoreDouble(controller.get());
        store.pricesFail = true;
        // The prices from launch are removed, so the final check can only see the value written by
        // the retry.
        Mobile.platformData.remove("prices");
        new Graph(store);
        assertEquals(1, store.priceQueries);
        // At 59 s no retry has happened yet. The query that succeeds comes at 60 s and publishes
        // the empty price set.
        idle(59_000);
        assertEquals(1, store.priceQueries);
        store.pricesFail = false;
        idle(1_000);
        assertEquals(2, store.priceQueries);
        assertEquals("{}", Mobile.platformData.get("prices"));
    }

    @Test
    public void showAlertDialogShowsTitleMessageAndAnOkThatClosesIt() {
        launch();
        GameExtManager.getInstance().showAlertDialog("Title", "Body");
        idle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Body", shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.isShowing());
        // The button that closes this dialog is the negative one.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Each callback adds one line of the form "kind code result", and the helper waits for the
     * first line.
     */
    private static List<String> fetch(String url) throws Exception {
        List<String> results = new ArrayList<>();
        GameExtManager.getUrlRequest(url, new INetworkFetchCallback() {
            @Override
            public void OnSuccess(Map<String, String> args) {
                results.add("OnSuccess " + args.get("code") + " " + args.get("result"));
            }

            @Override
            public void OnFail(Map<String, String> args) {
                results.add("OnFail " + args.get("code") + " " + args.get("result"));
            }
        });
        await(() -> !results.isEmpty());
        return results;
    }

    @Test
    public void getUrlRequestAnswersTheBodyOnOkElseTheCodeOrUnknown() throws Exception {
        launch();
        // Before the server starts, the connection fails and the result is "unknown". Once it is
        // up, a 404 puts the status code in the result.
        assertEquals("[OnFail network_err unknown]", fetch("http://127.0.0.1:8931/credits").toString());
        startServer();
        assertEquals("[OnSuccess success {\"body\":{\"bronze\":[],\"silver\":[],\"gold\":[],\"platinum\":[]}}]",
                fetch("http://127.0.0.1:8931/credits").toString());
        assertEquals("[OnFail network_err 404]", fetch("http://127.0.0.1:8931/missing").toString());
    }

    @Test
    public void nonSuccessAnswersAreRejected() throws Exception {
        startServer();
        launch();
        List<String> codes = new ArrayList<>();
        ResolveCallback resolve = new ResolveCallback() {
            @Override
            public void invoke(Object extra) {
                codes.add("resolved");
            }
        };
        RejectCallback reject = new RejectCallback() {
            @Override
            public void invoke(String code, String message, Object extra) {
                codes.add(code);
            }
        };
        // Each request waits for its answer before the next starts, so the rejection codes are
        // listed in request order.
        new HttpGet("http://127.0.0.1:8931/missing", resolve, reject).execute();
        await(() -> codes.size() == 1);
        new HttpPost("http://127.0.0.1:8931/credit", new JSONObject(), resolve, reject).execute();
        await(() -> codes.size() == 2);
        assertEquals("[network_error, network_error]", codes.toString());
    }
}
