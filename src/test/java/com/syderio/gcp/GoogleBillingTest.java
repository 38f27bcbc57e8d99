/*
 * Drives casinoV3's Google billing through PlayBilling and GameServer. An owned or newly paid item
 * is sent to the server, and only an OK answer leads to consumption and a success call; a refused
 * purchase stays owned, and a cancelled or badly signed one never reaches the server. Coin and
 * roulette items, the retry path and the purchases-updated broadcast that IabBroadcastReceiver
 * handles are all covered.
 */
package com.syderio.gcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.syderio.billing.util.IabBroadcastReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.GameServer;
import standin.ShadowC;

public class GoogleBillingTest extends AppTest {
    static final String ROULETTE = casinoV3.rouletteSkus[0];

    @Test
    public void launchChecksAndConsumesAnOwnedPurchase() throws Exception {
        play.own(COINS, ShadowC.UID);
        GameServer.answer(OK);
        launch();
        // The item owned before launch is picked up during startup; owned becoming empty means it
        // has been consumed.
        await(() -> play.owned.isEmpty());
        assertTrue(GameServer.requests.get(0).startsWith("/pay/google?receipt="));
        // Strips the androidPaymentSuccess(...) wrapper from the first recorded call to read its
        // JSON argument.
        JSONObject paid = new JSONObject(ShadowC.calls.get(0).replaceAll("^androidPaymentSuccess\\((.*)\\)$", "$1"));
        assertEquals(COINS, paid.getString("sku"));
        assertEquals(1000, paid.getInt("coins"));
    }

    @Test
    public void buyItemPaidIsVerifiedThenConsumed() {
        launch();
        play.paid(COINS);
        GameServer.answer(OK);
        activity.buyItem(COINS, ShadowC.UID);
        play.answerBuyScreen(activity);
        await(() -> play.owned.isEmpty());
        assertTrue(ShadowC.calls.get(0).startsWith("androidPaymentSuccess("));
        assertTrue(ShadowC.calls.get(0).contains("\"sku\":\"" + COINS + "\""));
    }

    @Test
    public void buyItemCancelledOrRefusedByTheServer() {
        launch();
        // Without paid(), the buy screen answers as a failure and nothing is sent. The second buy
        // is paid, but no server answer is set, so it is refused, the item stays owned and no
        // further call is recorded.
        activity.buyItem(COINS, ShadowC.UID);
        play.answerBuyScreen(activity);
        assertTrue(called("androidPurchaseFailed()"));
        assertTrue(GameServer.requests.isEmpty());

        play.paid(COINS);
        activity.buyItem(COINS, ShadowC.UID);
        play.answerBuyScreen(activity);
        await(() -> GameServer.requests.size() == 1);
        idleFor(200);
        assertEquals(1, play.owned.size());
        assertEquals(1, ShadowC.calls.size());
    }

    @Test
    public void buyRouletteUnlocksAfterConsumption() {
        launch();
        play.paid(ROULETTE);
        GameServer.answer(OK);
        activity.buyRoulette(ROULETTE, ShadowC.UID);
        play.answerBuyScreen(activity);
        await(() -> called("unlockRoulette()"));
        assertTrue(play.owned.isEmpty());
        assertTrue(GameServer.requests.get(0).startsWith("/roulette/google?"));
        assertTrue(ShadowC.calls.get(0).startsWith("androidRouletteVerifySuccess("));
    }

    @Test
    public void buyRouletteRefusedByTheServerIsNotConsumed() {
        launch();
        play.paid(ROULETTE);
        activity.buyRoulette(ROULETTE, ShadowC.UID);
        play.answerBuyScreen(activity);
        await(() -> called("androidPurchaseVerifyFailed()"));
        idleFor(200);
        assertEquals(1, play.owned.size());
        assertFalse(called("unlockRoulette()"));
    }

    @Test
    public void retryAndPurchasesUpdatedConsumeWhatIsStillOwned() {
        launch();
        GameServer.answer(OK);
        play.own(ROULETTE, ShadowC.UID);
        // retryRoulettePayment consumes a roulette item that is already owned; the broadcast then
        // makes the app pick up the coin item as well, which makes a second server request.
        activity.retryRoulettePayment();
        await(() -> called("unlockRoulette()"));
        assertTrue(play.owned.isEmpty());

        play.own(COINS, ShadowC.UID);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(IabBroadcastReceiver.ACTION));
        await(() -> play.owned.isEmpty());
        assertEquals(2, GameServer.requests.size());
    }

    @Test
    public void purchaseWithABadSignatureIsRefused() {
        launch();
        play.paid(COINS);
        activity.buyItem(COINS, ShadowC.UID);
        // Swapping the sku inside the signed purchase JSON breaks its signature, so verification
        // fails before anything is sent.
        play.buyScreenResult.putExtra("INAPP_PURCHASE_DATA",
            play.buyScreenResult.getStringExtra("INAPP_PURCHASE_DATA").replace(COINS, ROULETTE));
        play.answerBuyScreen(activity);
        assertTrue(called("androidPurchaseFailed()"));
        idleFor(100);
        assertTrue(GameServer.requests.isEmpty());
    }
}
