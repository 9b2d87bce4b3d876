/*
 * Checks that launching MainActivity hands the engine its start inputs, restores saved state on a
 * later launch, and routes lifecycle, key and exit events to the game view and extensions. Every
 * test launches through launch() and then reads what Mobile recorded: start inputs in started,
 * answers in answers keyed by request id, platform data and the last news popup call. Engine
 * requests go through requester(), and their answers are looked up by the id each request passed
 * in.
 */
package com.fenroren.tsugunai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.Mobile;
import com.moogle.gameworks_adsdk.GameworksAds;
import com.moogle.gameworks_payment_java.Elysium;
import com.zenbevio.exit.ExitHelper;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class LaunchTest extends AppTest {

    @Test
    public void launchBootsTheEngineAndStartsTheServices() throws Exception {
        // The server and its order must exist before launch, because the credits built at launch
        // are expected to name Alice.
        startServer();
        server.orders.put("GPA.1", new JSONObject().put("nickname", "Alice").put("tier", 4));
        // bannersShown is a static count, so the test compares it with its value before launch
        // rather than with a fixed number.
        int banners = GameworksAds.bannersShown;
        launch();
        assertEquals(1, ((byte[]) Mobile.started.get("gameData")).length);
        assertEquals(1, Mobile.assetBytes.size());
        // No purchase is stored yet, so the purchase list starts empty.
        assertEquals("[]", Mobile.started.get("purchases"));
        assertEquals("[\"iap\",\"sponsor_credits\"]", Mobile.started.get("tags"));
        JSONObject params = new JSONObject((String) Mobile.started.get("params"));
        assertEquals("zh-Hans", params.getString("lang"));
        assertEquals("https://studio.example/news", params.getString("news_url"));
        assertEquals("https://studio.example/privacy", params.getString("privacy_policy_url"));
        // At launch the popup is asked for the title screen with no news key.
        assertEquals(Arrays.asList(null, true), Mobile.newsPopup);
        assertEquals(banners + 1, GameworksAds.bannersShown);
        // The credits arrive after launch, so the test polls until Alice appears before reading
        // them.
        await(() -> Mobile.platformData.get("credits").contains("Alice"));
        String credits = Mobile.platformData.get("credits");
        // The music section must come before the platinum sponsor section in the credits text.
        assertTrue(credits.indexOf("MUSIC") < credits.indexOf("PLATINUM SPONSOR"));
        assertTrue(credits.contains("\"body\":[\"Alice\"]"));
    }

    @Test
    public void savedProgressLanguageAndPurchasesComeBackAtTheNextLaunch() throws Exception {
        launch();
        // Each request id gets its own answer, so ids 1, 2 and 3 are checked one by one below.
        requester().requestSaveProgress(1, new byte[]{1, 2, 3});
        requester().requestSavePermanent(2, new byte[]{4});
        requester().requestChangeLanguage(3, "en");
        assertEquals(Arrays.asList("SaveProgress"), Mobile.answers.get(1L));
        assertEquals(Arrays.asList("SavePermanent"), Mobile.answers.get(2L));
        assertEquals(Arrays.asList("ChangeLanguage"), Mobile.answers.get(3L));
        // The progress bytes {1, 2, 3} are kept as Base64 text, "AQID", with a trailing newline.
        assertEquals("AQID\n", KeyValueDB.get("progress", null));
        // A purchase written through a separate UserModel reaches storage, and the second launch
        // must read it back.
        new UserModel(new ActivityManager(controller.get(), "key"))
                .updatePurchases(new JSONObject().put(REMOVE_ADS, purchase(REMOVE_ADS, "GPA.3")));

        // The second launch must return everything stored above, including the language switched
        // to English.
        launch();
        assertEquals("[\"remove_ads\"]", Mobile.started.get("purchases"));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) Mobile.started.get("progress"));
        assertArrayEquals(new byte[]{4}, (byte[]) Mobile.started.get("permanent"));
        assertEquals("en", new JSONObject((String) Mobile.started.get("params")).getString("lang"));
    }

    @Test
    public void emptySaveRemovesTheStoredValue() {
        launch();
        requester().requestSaveProgress(1, new byte[]{1});
        // An empty array deletes the progress saved by request 1. A null permanent value at
        // request 3 is answered in the same way.
        requester().requestSaveProgress(2, new byte[0]);
        requester().requestSavePermanent(3, null);
        assertNull(KeyValueDB.get("progress", null));
        assertEquals(Arrays.asList("SaveProgress"), Mobile.answers.get(2L));
        assertEquals(Arrays.asList("SavePermanent"), Mobile.answers.get(3L));
    }

    @Test
    public void engineLocalStorageKeepsBytesInKeyValueDB() {
        launch();
        // Unlike progress, bytes from the engine's local storage are kept as plain text, so
        // "hello" reads back unchanged.
        Mobile.localStorage.set("slot", "hello".getBytes());
        assertEquals("hello", KeyValueDB.get("slot", null));
        assertArrayEquals("hello".getBytes(), Mobile.localStorage.get("slot"));
        // An unknown key gives null rather than an empty array.
        assertNull(Mobile.localStorage.get("missing"));
    }

    @Test
    public void privacyDialogShowsAtLaunchAndOkClosesIt() {
        launch();
        AlertDialog privacy = null;
        // Several dialogs may be showing, so the privacy one is found by the Chinese words for
        // "privacy policy" in its message. If none matches, privacy stays null and the next check
        // fails.
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
            if (message != null && message.toString().contains("隐私政策")) privacy = (AlertDialog) dialog;
        }
        assertTrue(privacy.isShowing());
        assertTrue(shadowOf(privacy).getMessage().toString().contains("support@studio.example"));
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(privacy.isShowing());
    }

    @Test
    public void backKeyNeedsASecondPressWithinTwoSeconds() throws Exception {
        MainActivity activity = launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // lastKeyCode is static, so it is cleared before it is counted on.
        Elysium.lastKeyCode = 0;
        // The first press only shows the "press back again to leave the game" toast and forwards
        // nothing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出键离开游戏", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Elysium.lastKeyCode);

        Thread.sleep(2100); // MainActivity reads the wall clock
        // More than two seconds after the first press, this press counts as a first press again: a
        // second toast and still no forward.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(0, Elysium.lastKeyCode);
        assertEquals(2, ShadowToast.shownToastCount());

        // This press comes within two seconds of the previous one, so the back key now reaches
        // Elysium.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(KeyEvent.KEYCODE_BACK, Elysium.lastKeyCode);
    }

    @Test
    public void backPressGoesToTheGameView() {
        MainActivity activity = launch();
        // onBackPressed forwards KEYCODE_BACK to the game view instead of closing the activity.
        activity.onBackPressed();
        assertEquals(KeyEvent.KEYCODE_BACK, runtimeView(activity).lastKeyDown);
    }

    @Test
    public void lifecyclePausesAndResumesTheGameAndReachesTheChannelExtension() {
        MainActivity activity = launch();
        controller.pause();
        assertTrue(runtimeView(activity).suspended);
        controller.resume();
        assertFalse(runtimeView(activity).suspended);
        // A landscape change must keep the same activity, which assertSame checks, rather than
        // recreate it.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertSame(activity, controller.get());
        // An open-URL request is answered only after the activity pauses and resumes.
        requester().requestOpenURL(16, "https://studio.example/page");
        controller.pause().resume();
        assertEquals(Arrays.asList("OpenURL"), Mobile.answers.get(16L));
        controller.pause().stop().destroy();
        // The channel extension must log its destroy message once the activity is destroyed.
        assertTrue(ShadowLog.getLogsForTag("ChannelExtension").stream().anyMatch(log -> log.msg.equals("onDestory")));
    }

    @Test
    public void newsPopupOnStartCarriesTheNotifiedKeyOnce() {
        launch();
        // The Graph gets its own UserModel and view, so the key notified here is consumed by the
        // first onStart only.
        Graph app = new Graph(new StoreDouble(controller.get()));
        app.user.notifyNews("news-7");
        app.view.onStart();
        assertEquals(Arrays.asList("news-7", false), Mobile.newsPopup);
        app.view.onStart();
        // The second start passes an empty key, which shows the key is given out once.
        assertEquals(Arrays.asList("", false), Mobile.newsPopup);
    }

    @Test
    public void scheduleExitQueuesAnExitRunnableOnTheMainThread() {
        ExitHelper.scheduleExit(launch());
        boolean queued = false;
        // Walks the queue without running it: the ExitRunnable would end the test JVM.
        for (Message message = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
                message != null; message = ReflectionHelpers.getField(message, "next")) {
            // Messages are matched by the runnable's class name.
            Runnable callback = message.getCallback();
            queued |= callback != null && callback.getClass().getName().equals("com.zenbevio.exit.ExitRunnable");
        }
        assertTrue(queued);
    }

    /**
     * Relies on the layout nesting content, then a ViewGroup, then the RuntimeView as its first
     * child. If that nesting changes, the cast throws.
     */
    private static RuntimeView runtimeView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (RuntimeView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }
}
