/*
 * Checks each request the engine makes of the app: opening URLs, reviews, apps and store pages,
 * vibration, purchase and restore with their alerts, ads, image sharing and ending the process.
 * Requests that leave the app are answered only when the activity resumes, so those tests pause
 * and resume controller before reading Mobile.answers. Started intents are taken from the
 * activity's shadow one at a time. A Graph built over StoreDouble is used wherever a store must be
 * present.
 */
package com.fenroren.tsugunai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Process;
import android.os.Vibrator;

import com.fenroren.runtime.mobile.Mobile;
import com.moogle.gameworks_adsdk.GameworksAds;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class RequesterTest extends AppTest {

    private Intent nextStarted() {
        // Robolectric removes the intent it returns and gives null when no activity was started,
        // so each call sees the next intent in order.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    /** Clicks OK on the alert the app shows, checks its title and gives the answer it led to. */
    private void answerAlert(String title) {
        idle(0);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The title check fails if a different alert is the latest one, which guards against
        // clicking the wrong dialog.
        assertEquals(title, shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void openUrlStartsAViewIntentAndIsAnsweredOnResume() {
        launch();
        requester().requestOpenURL(11, "https://studio.example/page");
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://studio.example/page", intent.getDataString());
        // No answer is given while the app is away; it is given on resume.
        assertNull(Mobile.answers.get(11L));
        controller.pause().resume();
        assertEquals(Arrays.asList("OpenURL"), Mobile.answers.get(11L));
    }

    @Test
    public void openReviewIsAnsweredAsAReview() {
        launch();
        requester().requestOpenReview(12);
        assertEquals("market://details?id=com.fenroren.tsugunai", nextStarted().getDataString());
        controller.pause().resume();
        assertEquals(Arrays.asList("OpenReview"), Mobile.answers.get(12L));
    }

    @Test
    public void openAppUsesTheSchemeWhenAnAppHandlesItElseTheFallback() {
        launch();
        // No installed app handles the twitter scheme yet, so the https profile page is opened
        // instead.
        requester().requestOpenApp(13, "twitter", "fenroren");
        assertEquals("https://twitter.com/fenroren", nextStarted().getDataString());
        controller.pause().resume();
        assertEquals(Arrays.asList("OpenApp"), Mobile.answers.get(13L));

        // The filter needs CATEGORY_DEFAULT, since Android resolves implicit activity intents only
        // to filters that include it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("twitter");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName twitterApp = new ComponentName("com.twitter.android", "Main");
        shadowOf(controller.get().getPackageManager()).addActivityIfNotPresent(twitterApp);
        shadowOf(controller.get().getPackageManager()).addIntentFilterForActivity(twitterApp, filter);
        requester().requestOpenApp(14, "twitter", "fenroren");
        // Once an app handles the scheme, the twitter: user link is opened instead of the web
        // page.
        assertEquals("twitter://user?screen_name=fenroren", nextStarted().getDataString());
    }

    @Test
    public void unknownAppAndBadStoreDataAreAnsweredAtOnce() {
        launch();
        // An app name with no known link and store data that is not JSON are both answered at
        // once, and neither starts an activity.
        requester().requestOpenApp(15, "line", "x");
        requester().requestOpenStore(16, "not json".getBytes());
        assertEquals(Arrays.asList("OpenApp"), Mobile.answers.get(15L));
        assertEquals(Arrays.asList("OpenStore"), Mobile.answers.get(16L));
        assertNull(nextStarted());
    }

    @Test
    public void openStoreOpensTheStorePageOfTheGivenApp() {
        launch();
        // The androidId in the JSON becomes the id of the market page.
        requester().requestOpenStore(17, "{\"androidId\":\"com.fenroren.other\"}".getBytes());
        assertEquals("market://details?id=com.fenroren.other", nextStarted().getDataString());
        controller.pause().resume();
        assertEquals(Arrays.asList("OpenStore"), Mobile.answers.get(17L));
    }

    @Test
    public void vibrationPlaysTheStrongPattern() {
        launch();
        requester().requestVibration("strong");
        Vibrator vibrator = (Vibrator) controller.get().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The strong pattern waits 0 ms and then vibrates for 50 ms.
        assertArrayEquals(new long[]{0, 50}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void purchaseWithoutAStoreShowsTheAlertThenAnswersFailure() {
        launch();
        // Without a store the purchase is not answered until the connection-error alert is
        // confirmed, and then it is answered as a failure with no purchase list.
        requester().requestPurchase(21, REMOVE_ADS);
        idle(0);
        assertNull(Mobile.answers.get(21L));
        answerAlert("连接错误");
        assertEquals(Arrays.asList("Purchase", false, null), Mobile.answers.get(21L));
    }

    @Test
    public void cancelledPurchaseIsAnsweredWithoutAnAlert() {
        launch();
        Graph app = new Graph(new StoreDouble(controller.get()));
        // The latest dialog is saved first, so that an unchanged value afterwards shows that the
        // cancel raised no alert.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        app.requester.requestPurchase(22, REMOVE_ADS);
        idle(0);
        assertEquals(Arrays.asList("Purchase", false, null), Mobile.answers.get(22L));
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void restoreAnswersSuccessOrFailureAfterItsAlert() {
        launch();
        requester().requestRestorePurchases(23);
        // Without a store, restore shows the restore-failed alert and answers failure.
        answerAlert("恢复失败");
        assertEquals(Arrays.asList("RestorePurchases", false, null), Mobile.answers.get(23L));

        Graph app = new Graph(new StoreDouble(controller.get()));
        app.requester.requestRestorePurchases(24);
        // With StoreDouble, restore shows the restore-complete alert and answers success with an
        // empty purchase list.
        answerAlert("恢复完成");
        assertEquals(Arrays.asList("RestorePurchases", true, "[]"), Mobile.answers.get(24L));
    }

    @Test
    public void adsAreShownThroughTheAdExtensionAndAnswered() {
        launch();
        // The ad counters are static, so only the increase of one is checked.
        int rewarded = GameworksAds.rewardedShown;
        int interstitials = GameworksAds.interstitialsShown;
        requester().requestAdsInitialize();
        requester().requestRewardedAds(31, false);
        requester().requestInterstitialAds(32, false);
        idle(0);
        assertEquals(rewarded + 1, GameworksAds.rewardedShown);
        assertEquals(interstitials + 1, GameworksAds.interstitialsShown);
        assertEquals(Arrays.asList("RewardedAds", true), Mobile.answers.get(31L));
        assertEquals(Arrays.asList("InterstitialAds", true), Mobile.answers.get(32L));
        // Showing the ads also records that both ad kinds are loaded.
        assertEquals("true", Mobile.platformData.get("rewarded_ads_loaded"));
        assertEquals("true", Mobile.platformData.get("interstitial_ads_loaded"));
    }

    @Test
    public void adsRemovedByPurchaseAreAnsweredAtOnce() throws Exception {
        launch();
        Graph app = new Graph(new StoreDouble(controller.get()));
        // Once remove_ads is owned, an interstitial request shows no ad but is still answered as a
        // success.
        app.user.updatePurchases(new JSONObject().put(REMOVE_ADS, purchase(REMOVE_ADS, "GPA.2")));
        int interstitials = GameworksAds.interstitialsShown;
        app.view.showInterstitialAds(33);
        assertEquals(interstitials, GameworksAds.interstitialsShown);
        assertEquals(Arrays.asList("InterstitialAds", true), Mobile.answers.get(33L));
    }

    @Test
    public void shareImageSendsThePngThroughTheFileProvider() {
        launch();
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        requester().requestShareImage(41, "Title", "Text", png.toByteArray());
        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser does.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        // The PNG reaches the share as a content URI from the file provider, not as raw bytes.
        assertEquals(Uri.parse("content://com.pujiadev.snowman.fileprovider/images/image.png"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(Arrays.asList("ShareImage"), Mobile.answers.get(41L));

        // Without image bytes the share falls back to text/plain and carries only the content as
        // EXTRA_TEXT.
        requester().requestShareImage(42, "Title", "Text", null);
        share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("Text", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void terminateGameKillsTheProcess() {
        launch();
        requester().requestTerminateGame();
        // Robolectric records the kill of the test's own process id instead of ending the JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
