/*
 * Runs casinoV3 with the Amazon pay type and checks how PurchasingService receipts reach
 * GameServer: a paid item is fulfilled and recorded as androidPaymentSuccess after an OK answer, a
 * refused report stays in a per-user "pendings" list in shared preferences until it is retried,
 * and an unpaid purchase never reaches the server. JUnit runs this class's @Before after
 * AppTest's, so the Amazon pay type overrides the Google default, and the fulfilled set starts
 * empty in each test.
 */
package com.syderio.gcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.syderio.util.C;

import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.GameServer;
import standin.ShadowC;

public class AmazonBillingTest extends AppTest {

    @Before
    public void amazonBuild() {
        casinoV3.PAY_TYPE = casinoV3.PAY_TYPE_AMAZON;
        PurchasingService.fulfilled.clear();
    }

    /**
     * Reads the pendings array from the preferences file named after the user id, and gives an
     * empty array when nothing has been saved yet.
     */
    static JSONArray pendings() throws Exception {
        String data = RuntimeEnvironment.getApplication().getSharedPreferences(PurchasingService.USER_ID,
            Context.MODE_PRIVATE).getString("amazon_pays_neo", "{\"pendings\":[]}");
        return new JSONObject(data).getJSONArray("pendings");
    }

    /**
     * Returns only once the activity reports PurchasingService.USER_ID as its current user, so
     * later steps run with that user set.
     */
    void launchAmazon() {
        launch();
        await(() -> PurchasingService.USER_ID.equals(activity.getCurrentUser()));
    }

    @Test
    public void userDataSetsTheUserAndRetriesPendingPaysOnce() throws Exception {
        // A held receipt plus a saved pending pay for the same receipt id: launching should resend
        // it once, fulfil r-1 and empty the list.
        PurchasingService.hold(new Receipt("r-1", COINS, ProductType.CONSUMABLE, new Date()));
        String url = C.getAmazonPayUrl("r-1", PurchasingService.USER_ID);
        JSONObject pay = new JSONObject().put("url", url).put("receiptId", "r-1").put("sku", COINS);
        RuntimeEnvironment.getApplication().getSharedPreferences(PurchasingService.USER_ID, Context.MODE_PRIVATE)
            .edit().putString("amazon_pays_neo", new JSONObject().put("pendings", new JSONArray().put(pay)).toString())
            .commit();
        GameServer.answer(OK);
        launchAmazon();
        await(() -> PurchasingService.fulfilled.contains("r-1"));
        assertEquals(0, pendings().length());
        assertTrue(called("androidPaymentSuccess({\"status\":\"ok\",\"coins\":1000,\"sku\":\"" + COINS + "\"})"));

        // A pause and resume must not resend the pay: after 200 ms the server has still seen only
        // one request.
        controller.pause().resume();
        idleFor(200);
        assertEquals(1, GameServer.requests.size());
    }

    @Test
    public void buyItemPaidIsFulfilledAndAServerErrorStaysPendingUntilRetried() throws Exception {
        launchAmazon();
        PurchasingService.paid(COINS);
        GameServer.answer(OK);
        activity.buyItem(COINS, ShadowC.UID);
        await(() -> PurchasingService.fulfilled.size() == 1);
        assertTrue(called("androidPaymentSuccess({\"status\":\"ok\",\"coins\":1000,\"sku\":\"" + COINS + "\"})"));
        assertEquals(0, pendings().length());

        // This time the server answers fail, so the fulfilled count stays at 1 and one pending
        // entry is kept; retryRoulettePayment then resends it, and the OK answer fulfils it and
        // clears the list.
        PurchasingService.paid(COINS);
        GameServer.answer("{\"status\":\"fail\",\"msg\":\"500\"}");
        activity.buyItem(COINS, ShadowC.UID);
        await(() -> GameServer.requests.size() == 2);
        idleFor(200);
        assertEquals(1, PurchasingService.fulfilled.size());
        assertEquals(1, pendings().length());

        GameServer.answer(OK);
        activity.retryRoulettePayment();
        await(() -> PurchasingService.fulfilled.size() == 2);
        assertEquals(0, pendings().length());
    }

    @Test
    public void buyRoulettePaidIsFulfilledAndUnlocked() {
        launchAmazon();
        PurchasingService.paid(casinoV3.rouletteSkus[2]);
        GameServer.answer(OK);
        activity.buyRoulette(casinoV3.rouletteSkus[2], ShadowC.UID);
        await(() -> called("unlockRoulette()"));
        assertEquals(1, PurchasingService.fulfilled.size());
        assertTrue(called("androidRouletteVerifySuccess(" + OK + ")"));
        // Roulette purchases go to the /roulette/amazon endpoint rather than the one used for
        // coins.
        assertTrue(GameServer.requests.get(0).startsWith("/roulette/amazon?"));
    }

    @Test
    public void unpaidPurchaseFails() {
        launchAmazon();
        // With no paid() first, the purchase fails with no fulfilment and no server request.
        activity.buyItem(COINS, ShadowC.UID);
        await(() -> called("androidPurchaseFailed()"));
        assertTrue(PurchasingService.fulfilled.isEmpty());
        assertTrue(GameServer.requests.isEmpty());
    }

    @Test
    public void purchaseUpdatesFulfilOnlyReceiptsBeforeTheThreshold() {
        // Two receipts two minutes apart, with the threshold between them: only "old" is
        // fulfilled, and neither leads to an androidPaymentSuccess call.
        PurchasingService.hold(new Receipt("old", COINS, ProductType.CONSUMABLE,
            new GregorianCalendar(2016, 8, 5, 15, 48).getTime()));
        PurchasingService.hold(new Receipt("new", COINS, ProductType.CONSUMABLE,
            new GregorianCalendar(2016, 8, 5, 15, 50).getTime()));
        launchAmazon();
        idleFor(100);
        assertEquals("[old]", PurchasingService.fulfilled.toString());
        assertFalse(called("androidPaymentSuccess"));
    }
}
