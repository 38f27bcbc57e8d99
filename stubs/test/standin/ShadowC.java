/*
 * Stand-in for the game's native side of com.syderio.util.C (the C++ library "game", not
 * here): a Robolectric shadow, set in robolectric.properties, that records each call that the
 * Java code makes ("name(arguments)") and answers the getters: k() the public key of the Google
 * Play billing stand-in, uid() a user id, and the pay and roulette check URLs on the game-server
 * stand-in.
 */
package standin;

import com.syderio.util.C;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(C.class)
public class ShadowC {
    public static final String UID = "player-1";
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    protected static void a(int id) {
        calls.add("a(" + id + ")");
    }

    @Implementation
    protected static void androidPaymentSuccess(String data) {
        calls.add("androidPaymentSuccess(" + data + ")");
    }

    @Implementation
    protected static void androidPurchaseFailed() {
        calls.add("androidPurchaseFailed()");
    }

    @Implementation
    protected static void androidPurchaseVerifyFailed() {
        calls.add("androidPurchaseVerifyFailed()");
    }

    @Implementation
    protected static void androidRouletteVerifySuccess(String data) {
        calls.add("androidRouletteVerifySuccess(" + data + ")");
    }

    @Implementation
    protected static void b(int points) {
        calls.add("b(" + points + ")");
    }

    @Implementation
    protected static void fbloginfailed() {
        calls.add("fbloginfailed()");
    }

    @Implementation
    protected static void fbloginsuccess(String token) {
        calls.add("fbloginsuccess(" + token + ")");
    }

    @Implementation
    protected static void unlockRoulette() {
        calls.add("unlockRoulette()");
    }

    @Implementation
    protected static void uploadAvatar(int localid, String uid) {
        calls.add("uploadAvatar(" + localid + "," + uid + ")");
    }

    @Implementation
    protected static String k() {
        return PlayBilling.publicKey();
    }

    @Implementation
    protected static String uid() {
        return UID;
    }

    @Implementation
    protected static String getGooglePayUrl(String receipt, String signature) {
        return GameServer.url("/pay/google", "receipt", receipt, "signature", signature);
    }

    @Implementation
    protected static String getGoogleRouletteUrl(String receipt, String signature) {
        return GameServer.url("/roulette/google", "receipt", receipt, "signature", signature);
    }

    @Implementation
    protected static String getAmazonPayUrl(String receiptId, String userId) {
        return GameServer.url("/pay/amazon", "receipt", receiptId, "user", userId);
    }

    @Implementation
    protected static String getAmazonRouletteUrl(String receiptId, String userId) {
        return GameServer.url("/roulette/amazon", "receipt", receiptId, "user", userId);
    }
}
