/*
 * Drives the launched activity and BingoDataProvider through the player-facing features and checks
 * what each one visibly leaves behind. The features are the rating chooser for the market page, a
 * resized JPEG avatar and its upload, versioned loading of the saved player data from preferences
 * and file, pay statistics, buying a product, and the count of rating requests. Each test first
 * calls launch() from AppTest. It then reads results from Robolectric shadows, from recorders such
 * as ShadowC.calls, GameServer.requests and play, or from the provider's getters.
 * BingoDataProvider state persists between calls: preferences under SHARED_KEY, userData.gg under
 * ROOT_PATH, and productMap. For that reason some tests clear it first, and others measure changes
 * from a value read beforehand.
 */
package com.syderio.gcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syderio.util.BingoDataProvider;
import com.syderio.util.U;
import com.syderio.util.Utils;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

import standin.GameServer;

/** Rate, avatar and the player's data. */
public class PlayerTest extends AppTest {

    @Test
    public void rateOpensAChooserForTheMarketPage() {
        launch();
        activity.rate();
        // rate() is expected to start exactly one chooser, and the chooser's EXTRA_INTENT carries
        // the view intent for the market URI of the app's package.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("market://details?id=com.fennonor.doubleluckyslots", view.getDataString());
    }

    @Test
    public void saveBitmapWritesA200SquareJpegAndUploadsIt() throws Exception {
        launch();
        // The 640x480 source must come out as 200x200, so the saved avatar does not keep the 4:3
        // shape of its source.
        activity.saveBitmap(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        String path = U.getAvatarPath() + "IMAGE_upload.jpg";
        // called() looks for this exact call text, so the upload must use 1 as its first argument
        // and the very path that was written.
        assertTrue(called("uploadAvatar(1," + path + ")"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates
        // no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        assertEquals(200, options.outWidth);
        assertEquals(200, options.outHeight);
        byte[] jpeg = Files.readAllBytes(new File(path).toPath());
        // 0xFF followed by 0xD8 is the JPEG start-of-image marker, so these two bytes prove the
        // file really is JPEG and not just named .jpg.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void initLoadsTheHigherVersionedCopyAndSavesTheNextVersion() throws Exception {
        launch();
        // The preferences copy has ver 7 and the file copy has ver 4, so init must pick the
        // preferences copy and report its pay stats {"1":1}.
        activity.getSharedPreferences(BingoDataProvider.SHARED_KEY, 0).edit()
            .putString("data", Utils.encode("{\"ver\":7,\"pay\":{\"1\":1}}")).commit();
        BingoDataProvider.saveDataToFile(Utils.encode("{\"ver\":4,\"pay\":{\"2\":2}}"));
        BingoDataProvider.init(activity);
        assertEquals("{\"1\":1}", BingoDataProvider.getPayStat());

        // The file now holds ver 9, which beats the preferences copy, so the file's stats win.
        // init then writes ver 10 (9 + 1) to preferences, and the same string goes to the file.
        BingoDataProvider.saveDataToFile(Utils.encode("{\"ver\":9,\"pay\":{\"3\":3}}"));
        BingoDataProvider.init(activity);
        assertEquals("{\"3\":3}", BingoDataProvider.getPayStat());
        String saved = activity.getSharedPreferences(BingoDataProvider.SHARED_KEY, 0).getString("data", null);
        assertEquals(10, new JSONObject(Utils.decode(saved)).getInt("ver"));
        assertEquals(saved, BingoDataProvider.loadDataFromFile());

        // With the file deleted and preferences holding a value that Utils.encode never produced,
        // init is expected to start from empty data, giving null stats and a count of 0, rather
        // than failing.
        new File(BingoDataProvider.ROOT_PATH + "userData.gg").delete();
        activity.getSharedPreferences(BingoDataProvider.SHARED_KEY, 0).edit().putString("data", "%%%").commit();
        BingoDataProvider.init(activity);
        assertNull(BingoDataProvider.getPayStat());
        assertEquals(0, BingoDataProvider.getPayCount());
    }

    @Test
    public void payStatsCountEachItem() throws Exception {
        launch();
        // Both stores are emptied so that the counts below start from nothing.
        new File(BingoDataProvider.ROOT_PATH + "userData.gg").delete();
        activity.getSharedPreferences(BingoDataProvider.SHARED_KEY, 0).edit().clear().commit();
        BingoDataProvider.init(activity);
        // Each call adds one to the total and one to that item's entry: 7 twice and 8 once give a
        // total of 3 and {"7":2,"8":1}.
        BingoDataProvider.addPayStat("7");
        BingoDataProvider.addPayStat("7");
        BingoDataProvider.addPayStat("8");
        assertEquals(3, BingoDataProvider.getPayCount());
        // Building the expected text with JSONObject's own toString avoids depending on key order
        // in a hand-written string.
        assertEquals(new JSONObject("{\"7\":2,\"8\":1}").toString(), BingoDataProvider.getPayStat());
    }

    @Test
    public void finishBuyPaysKnownProductsOnly() throws Exception {
        launch();
        BingoDataProvider.productMap.put("com.fennonor.doubleluckyslots.coins.000005", 5);
        // The count is read here rather than assumed to be 0, because the provider's state
        // outlives earlier calls.
        int count = BingoDataProvider.getPayCount();
        BingoDataProvider.finishBuy("unknown.product");
        BingoDataProvider.finishBuy("com.fennonor.doubleluckyslots.coins.000005");
        idleFor(10);
        // The unknown product must leave no call and no pay, so only a(5) is recorded and the
        // count rises by exactly one.
        assertEquals("[a(5)]", standin.ShadowC.calls.toString());
        assertEquals(count + 1, BingoDataProvider.getPayCount());
    }

    @Test
    public void buyProductStartsThePurchaseOfItsSku() {
        launch();
        BingoDataProvider.productMap.put("com.fennonor.doubleluckyslots.coins.000003", 3);
        play.paid("com.fennonor.doubleluckyslots.coins.000003");
        // buyProduct(3) has to find the sku through productMap's value 3, which was marked paid
        // just above.
        BingoDataProvider.buyProduct(3);
        play.answerBuyScreen(activity);
        await(() -> GameServer.requests.size() == 1);
        assertTrue(play.owned.values().iterator().next().contains("coins.000003"));
    }

    @Test
    public void rateRequestsAreCountedUntilTheRatingPromptWasShown() {
        launch();
        // Each request made before setPopedComment raises the count. Once the prompt is marked as
        // shown, a further request leaves it at 2.
        BingoDataProvider.showRateDlg(1);
        BingoDataProvider.showRateDlg(1);
        assertEquals(2, BingoDataProvider.getRequsetComment());
        assertFalse(BingoDataProvider.isPopedComment());
        BingoDataProvider.setPopedComment();
        BingoDataProvider.showRateDlg(1);
        assertTrue(BingoDataProvider.isPopedComment());
        assertEquals(2, BingoDataProvider.getRequsetComment());
    }
}
