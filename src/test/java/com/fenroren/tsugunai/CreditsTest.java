/*
 * Tests the sponsor credit-name flow against a local credits server. It covers the popup opened
 * through the requester, the nickname field's filtering, posting and its warnings, a fetch retried
 * after the server comes up, clearing of the name when a higher tier is owned, and the order of
 * merged credit sections. Each test launches MainActivity, joins the app through buyer or Graph,
 * and waits on background HTTP tasks with await.
 */
package com.fenroren.tsugunai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenroren.runtime.mobile.Mobile;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CreditsTest extends AppTest {
    /** The app as openPopupAsSilverSponsor or popupAfterARetriedFetch joined it. */
    private Graph app;

    /**
     * Launches as the silver sponsor of order GPA.9, with the credits server holding heldOrder's
     * name if one is given, and opens the popup once the credit name has loaded.
     */
    private AlertDialog openPopupAsSilverSponsor(long requestID, String heldOrder, String heldName, int heldTier) throws Exception {
        startServer();
        // The order is stored before launch, so the first fetch of the credit name already finds
        // it.
        if (heldOrder != null) server.orders.put(heldOrder, new JSONObject().put("nickname", heldName).put("tier", heldTier));
        launch();
        // buyer stores a silver purchase for GPA.9 and joins a fresh graph; the await below waits
        // until that graph's credit name has loaded.
        app = buyer(SILVER, "GPA.9");
        await(app.user::isCreditNameLoaded);
        return showPopup(app, requestID);
    }

    private AlertDialog showPopup(Graph app, long requestID) {
        app.requester.requestCreditPostPopup(requestID);
        // Runs the pending main-looper tasks so the popup is shown before getLatestAlertDialog
        // reads it.
        idle(0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(AlertDialog popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    @Test
    public void creditPopupPostsTheNameToTheCreditsServer() throws Exception {
        AlertDialog popup = openPopupAsSilverSponsor(51, null, null, 0);
        assertEquals("作为银牌赞助者，您的名字将出现在制作人员名单中。请输入不超过24个字符的名字。", text(popup, R.id.bodyTextView));
        ((EditText) popup.findViewById(R.id.nicknameInput)).setText("Carol");
        popup.findViewById(R.id.postButton).performClick();
        // The popup closes only after the background post returns, hence await rather than a
        // single idle.
        await(() -> !popup.isShowing());
        // Silver is tier 2: it is Const.Tiers[1], and tier n is Tiers[n-1].
        assertEquals(new JSONObject().put("nickname", "Carol").put("tier", 2).toString(), server.orders.get("GPA.9").toString());
        assertEquals(Arrays.asList("CreditPostPopup"), Mobile.answers.get(51L));
        assertEquals("Carol", app.user.getCreditNickname());
        // The credits platform data now lists the new name under the silver header and its colour.
        assertTrue(Mobile.platformData.get("credits").contains("\"header\":\"SILVER SPONSOR\",\"headerColor\":\"#c0c0c0\",\"body\":[\"Carol\"]"));
    }

    @Test
    public void nicknameFieldTakesAllowedCharactersUpToTwentyFourAndANewName() throws Exception {
        // The server already holds Carol at tier 2 for GPA.9, so the field opens filled, and Post
        // stays disabled while the name is unchanged.
        AlertDialog popup = openPopupAsSilverSponsor(52, "GPA.9", "Carol", 2);
        EditText input = popup.findViewById(R.id.nicknameInput);
        Button post = popup.findViewById(R.id.postButton);
        assertEquals("Carol", input.getText().toString());
        assertFalse(post.isEnabled());
        // A string with a disallowed character is rejected whole, leaving the field empty rather
        // than trimmed to "abc".
        input.setText("abcあ");
        assertEquals("", input.getText().toString());
        assertFalse(post.isEnabled());
        // Twenty-six letters are cut to the first twenty-four, and a name that differs from the
        // stored one enables Post.
        input.setText("abcdefghijklmnopqrstuvwxyz");
        assertEquals("abcdefghijklmnopqrstuvwx", input.getText().toString());
        assertTrue(post.isEnabled());
    }

    @Test
    public void takenNameAndFailedPostShowTheirWarningsAndCloseAnswers() throws Exception {
        // GPA.1 already holds Dup, so posting Dup for GPA.9 is refused as a taken name, and the
        // form stays visible.
        AlertDialog popup = openPopupAsSilverSponsor(53, "GPA.1", "Dup", 1);
        EditText input = popup.findViewById(R.id.nicknameInput);
        input.setText("Dup");
        popup.findViewById(R.id.postButton).performClick();
        await(() -> !text(popup, R.id.warningTextView).isEmpty());
        assertEquals("该名字已被使用。请换一个。", text(popup, R.id.warningTextView));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.formView).getVisibility());

        // With the server stopped, the next post fails; nulling the field keeps stopServer from
        // stopping it a second time.
        server.stop();
        server = null;
        input.setText("Other");
        popup.findViewById(R.id.postButton).performClick();
        await(() -> text(popup, R.id.warningTextView).equals("名字发送失败。请稍后重试。"));
        assertEquals("名字发送失败。请稍后重试。", text(popup, R.id.warningTextView));

        // Closing with the negative button still answers the request once, with the popup's name.
        popup.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(Arrays.asList("CreditPostPopup"), Mobile.answers.get(53L));
    }

    /**
     * Opens the popup as the silver sponsor of GPA.9 while the credits server is down, then starts
     * it holding heldName for the order, if one is given, and lets the failed fetch be retried.
     */
    private AlertDialog popupAfterARetriedFetch(long requestID, String heldName) throws Exception {
        launch();
        app = buyer(SILVER, "GPA.9");
        AlertDialog popup = showPopup(app, requestID);
        // No server is listening yet, so the popup stays in its loading view.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.loadingView).getVisibility());
        assertEquals("连接中...", text(popup, R.id.connectingTextView));
        // The sleep gives the background fetch time to fail while nothing listens on the port.
        Thread.sleep(300);
        idle(0);

        startServer();
        if (heldName != null) server.orders.put("GPA.9", new JSONObject().put("nickname", heldName).put("tier", 2));
        // Advancing the clock by a minute reaches the retry of the failed fetch, which now finds
        // the started server.
        idle(60_000);
        await(() -> popup.findViewById(R.id.formView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, popup.findViewById(R.id.loadingView).getVisibility());
        return popup;
    }

    @Test
    public void popupWaitingOnTheNameShowsTheFormOnceAFailedFetchIsRetried() throws Exception {
        popupAfterARetriedFetch(54, "Carol");
        assertEquals("Carol", app.user.getCreditNickname());
    }

    @Test
    public void popupWaitingOnASponsorWithNoNameYetShowsTheForm() throws Exception {
        popupAfterARetriedFetch(56, null);
        // With no name stored for the order, the nickname stays empty, yet the form still opens.
        assertEquals("", app.user.getCreditNickname());
    }

    @Test
    public void changingTheCreditNameKeepsEverySponsorName() throws Exception {
        launch();
        Graph app = new Graph(new StoreDouble(controller.get()));
        app.user.setSponsorCredits(new JSONObject().put("silver", new JSONArray().put("A").put("B")));
        app.user.setCreditNickname("C", 2);
        // The player's own name goes first; replacing it keeps A and B, so each call swaps only
        // that leading entry.
        assertEquals("[\"C\",\"A\",\"B\"]", app.user.getSponsorCredits().getJSONArray("silver").toString());
        app.user.setCreditNickname("D", 2);
        assertEquals("[\"D\",\"A\",\"B\"]", app.user.getSponsorCredits().getJSONArray("silver").toString());
    }

    @Test
    public void ownedHigherTierClearsTheOldCreditName() throws Exception {
        launch();
        Graph app = buyer(BRONZE, "GPA.5");
        app.user.setCreditNickname("Old", 1);
        ((StoreDouble) app.store).owned.put(purchase(SILVER, "GPA.6"));
        app.requester.requestPurchase(55, SILVER);
        // The answer lists the game-side id, mapped from the store id through config's products.
        assertEquals(Arrays.asList("Purchase", true, "[\"sponsor_silver\"]"), Mobile.answers.get(55L));
        // Moving up from bronze to silver clears the name set for tier 1.
        assertEquals("", app.user.getCreditNickname());
    }

    @Test
    public void mergedCreditsPutConfigFirstThenTiersFromPlatinumAndSkipEmptyOnes() throws Exception {
        launch();
        Graph app = new Graph(new StoreDouble(controller.get()));
        // The tiers are passed in mixed order, and gold is empty.
        JSONArray lines = app.credits.mergeCredits(new JSONObject()
                .put("bronze", new JSONArray().put("B")).put("gold", new JSONArray())
                .put("platinum", new JSONArray().put("P")).put("silver", new JSONArray().put("S")));
        StringBuilder headers = new StringBuilder();
        for (int i = 0; i < lines.length(); i++) {
            headers.append(lines.getJSONObject(i).getString("header")).append(';');
        }
        // Config's own sections come first, then the tiers from platinum down, and the empty gold
        // tier gets no section.
        assertEquals("GAME DESIGN;MUSIC;PLATINUM SPONSOR;SILVER SPONSOR;BRONZE SPONSOR;", headers.toString());
    }
}
