/*
 * Drives in-app billing through Play's bound billing service: startSetup binds it and reports
 * whether version 3 "inapp" billing is supported, and only after that succeeds can
 * launchPurchaseFlow, queryInventoryAsync and consumeAsync run. A busy flag, set by flagStartAsync
 * and cleared by flagEndAsync, lets only one of these operations run at a time; a purchase holds
 * it from launch until handleActivityResult sees the matching request code. Inventory and consume
 * work runs on a new thread and posts its listener call to the main looper, while setup and
 * purchase listeners are called directly. Purchase data is handed out only when its signature
 * checks against the RSA public key given to the constructor.
 */
package com.syderio.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Binds Google Play's in-app billing service (API version 3, "inapp" items) and runs
 * setup, inventory queries, purchase flows and consumption against it.
 */
public class IabHelper {
    /**
     * Codes 0 and 3 are service replies; the negative codes from -1001 on are made by this helper
     * for failures on its own side of the binder.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    static final int API_VERSION = 3;

    boolean mDebugLog = false;
    String mDebugTag = "IabHelper";
    boolean mSetupDone = false;
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";
    Context mContext;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Request code of the last launched purchase; handleActivityResult ignores results that carry
     * any other code.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;
    String mSignatureBase64;
    /**
     * Worker threads of queryInventoryAsync and consumeAsync post their listener calls through
     * this, so listeners run on the main thread.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Thrown by flagStartAsync when another operation holds the busy flag; a caller has to wait
     * for that operation's listener before starting another.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Only the application context is kept, so the helper doesn't hold the Activity. The key isn't
     * decoded until verifyPurchase, so a bad key shows up as failed verification, not here.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Throws only if setup has already succeeded and dispose hasn't run since. The listener hears
     * back either synchronously with BILLING_UNAVAILABLE, when no service resolves or bindService
     * fails, or later from onServiceConnected with the isBillingSupported reply.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // mSetupDone stays true; later calls fail through service() with a
                // DeadObjectException, a RemoteException, which the operations report as
                // IABHELPER_REMOTE_EXCEPTION.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only an OK reply completes setup; a remote failure (-1001) or any other code is
                // passed to the listener and leaves checkSetupDone throwing for every later
                // operation.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                logDebug("In-app billing supported: " + mSetupDone);
                listener.onIabSetupFinished(new IabResult(response,
                    mSetupDone ? "Setup successful." : "Error checking for billing v3 support."));
            }
        };
        // The intent is pinned to the Play Store package; queryIntentServices must find a service
        // for it first, and the short-circuiting condition means bindService isn't tried when none
        // is found.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services == null || services.isEmpty()
            || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so dispose won't unbind a connection that was never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing service unavailable on device."));
        }
    }

    /** Unbinds the billing service; the helper can't be used after this. */
    public void dispose() {
        logDebug("Disposing.");
        // Clearing this first makes checkSetupDone reject any later operation; the busy flag is
        // left as it is.
        mSetupDone = false;
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Only the launch is synchronous. On an OK buy intent it stores the request code and listener
     * and returns with the busy flag still set, leaving handleActivityResult to clear it and
     * report. Any failure to get or send the intent clears the flag here and reports at once with
     * a null purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
        throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // Stored before the buy screen starts, so its result finds the code and listener
                // already in place.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        } catch (SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        flagEndAsync();
        if (listener != null) listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Returns false for other request codes without touching any state, so the Activity can pass
     * every result here. On a match it throws if not set up, releases the busy flag, hands out the
     * stored listener once, and takes the first case that fits: cancel, non-OK result or missing
     * data, non-OK RESPONSE_CODE, then parse and signature check.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode) return false;
        checkSetupDone("handleActivityResult");
        flagEndAsync();
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        IabResult result;
        Purchase purchase = null;
        // A null data gives a null bundle, which getResponseCode reads as OK; the data == null
        // branch below catches that case before the code is used.
        int response = getResponseCode(data == null ? null : data.getExtras());
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            try {
                // Parsed first so the failure message can name the sku; a JSONException or any
                // other exception becomes IABHELPER_BAD_RESPONSE. Data that parses but fails its
                // signature gives -1003, and the listener then gets a null purchase.
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                result = verifyPurchase(purchaseData, signature)
                    ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                    : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
            } catch (Exception e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase finished: " + result);
        if (listener != null) listener.onIabPurchaseFinished(result, result.isSuccess() ? purchase : null);
        return true;
    }

    /**
     * The busy flag is claimed on the caller's thread, so a clash throws at once. The worker
     * clears it before posting, so the listener can start the next operation, such as a consume.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
        throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                final IabResult result = queryPurchases(inv);
                flagEndAsync();
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Pages through owned "inapp" purchases, following the continuation token until it is null or
     * empty, and adds only purchases whose signature verifies. A bad signature is logged and
     * skipped without stopping the loop, and the result is then -1003 while inv keeps the verified
     * entries. A non-OK page, remote error or JSON error returns at once, and inv keeps whatever
     * earlier pages added.
     */
    IabResult queryPurchases(Inventory inv) {
        String continueToken = null;
        boolean verificationFailed = false;
        try {
            do {
                Bundle owned = service().getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> purchaseData = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                // The two lists are paired by index: signature i belongs to purchase i.
                for (int i = 0; i < purchaseData.size(); i++) {
                    if (verifyPurchase(purchaseData.get(i), signatures.get(i))) {
                        inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData.get(i), signatures.get(i)));
                    } else {
                        logDebug("Purchase signature verification FAILED: " + purchaseData.get(i));
                        verificationFailed = true;
                    }
                }
                continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return verificationFailed
            ? new IabResult(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (verifying purchases).")
            : new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Takes and releases the busy flag like queryInventoryAsync. An empty token gives
     * IABHELPER_MISSING_TOKEN without calling the service; otherwise the service's reply code
     * becomes the result, so any code but 0 is a failure.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
        throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                String token = purchase.getToken();
                try {
                    if (TextUtils.isEmpty(token)) {
                        result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                    } else {
                        int response = service().consumePurchase(API_VERSION, mContext.getPackageName(), token);
                        result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase);
                }
                flagEndAsync();
                final IabResult consumeResult = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, consumeResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Rebuilds the RSA key from its Base64 X.509 form on each call and checks a SHA1withRSA
     * signature over the JSON's bytes. Any exception, such as a bad key, a null or undecodable
     * signature, or null data, is logged and returns false.
     */
    boolean verifyPurchase(String purchaseData, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(android.util.Base64.decode(mSignatureBase64, android.util.Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(purchaseData.getBytes());
            return sig.verify(android.util.Base64.decode(signature, android.util.Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature verification failed: " + e);
            return false;
        }
    }

    /** The bound service; a disconnected one fails like a dead binder. */
    IInAppBillingService service() throws RemoteException {
        // Read once into a local, so a disconnect on the main thread between the check and the
        // return can't hand back null.
        IInAppBillingService service = mService;
        if (service == null) throw new DeadObjectException();
        return service;
    }

    /**
     * A null bundle, a missing RESPONSE_CODE or a value that isn't a Number all count as 0 (OK);
     * any boxed number is narrowed with intValue, for example a Long 6 gives 6.
     */
    static int getResponseCode(Bundle b) {
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        return o instanceof Number ? ((Number) o).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Misuse before setup succeeds, or after dispose, reaches the caller as an unchecked exception
     * and not through any listener.
     */
    void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Synchronized with flagEndAsync because worker threads clear the flag; the check and the set
     * happen under one lock, so two callers can't both claim it.
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(mDebugTag, msg);
    }
}
