/*
 * Stand-in for Google Play's in-app billing service and its purchase screen. install() makes it
 * the service that IabHelper binds under Robolectric. It says that billing is supported, gives
 * buy intents, holds the purchases made until they are consumed, and signs purchase data with
 * its own key pair, whose public key C.k() gives. Unpaid by default: the purchase screen
 * (answerBuyScreen) ends cancelled unless a test's own call to paid(sku) said the user paid.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class PlayBilling extends IInAppBillingService.Stub {
    private static KeyPair keys;

    /** Purchases owned and not yet consumed: token to purchase data. */
    public final Map<String, String> owned = new LinkedHashMap<String, String>();
    /** What the purchase screen answers to the last buy intent. */
    public Intent buyScreenResult;
    private final Set<String> paidSkus = new HashSet<String>();
    private int orders;

    private static synchronized KeyPair keys() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        }
        return keys;
    }

    public static String publicKey() {
        try {
            return Base64.encodeToString(keys().getPublic().getEncoded(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static PlayBilling install() {
        PlayBilling service = new PlayBilling();
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
            new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), service);
        return service;
    }

    /** A test's own call: the user pays for the next purchase of this sku. */
    public synchronized void paid(String sku) {
        paidSkus.add(sku);
    }

    /** A test's own call: a purchase made earlier and not yet consumed. */
    public synchronized String own(String sku, String payload) {
        try {
            String token = "token-" + ++orders;
            String data = new JSONObject().put("orderId", "GPA." + orders).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", payload).put("purchaseToken", token).toString();
            owned.put(token, data);
            return data;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys().getPrivate());
            signature.update(data.getBytes());
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The purchase screen finishes: its result goes to the activity that started it. */
    public void answerBuyScreen(Activity activity) {
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        boolean ok = buyScreenResult.hasExtra("INAPP_PURCHASE_DATA");
        shadowOf(activity).callOnActivityResult(requestCode, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
            buyScreenResult);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        buyScreenResult = new Intent();
        if (paidSkus.remove(sku)) {
            String data = own(sku, developerPayload);
            buyScreenResult.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", sign(data));
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        Bundle bundle = new Bundle();
        // Always 0 here; Play's service answers 7 for a sku already owned.
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
            screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Ignores type and continuationToken, gives every purchase at once, and leaves out
        // INAPP_PURCHASE_ITEM_LIST, unlike Play's service.
        ArrayList<String> data = new ArrayList<String>(owned.values());
        ArrayList<String> signatures = new ArrayList<String>();
        for (String d : data) {
            signatures.add(sign(d));
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
