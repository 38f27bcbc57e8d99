/*
 * Handles Amazon in-app purchasing callbacks for a game activity and checks each consumable
 * purchase with a server before telling the purchasing service it is fulfilled. Each purchase
 * response goes to a background task. That task first stores the purchase as pending in the
 * current user's SharedPreferences under "amazon_pays_neo", then sends an HTTP GET to a URL built
 * from the receipt id and user id. The pending record is removed when the server answers "ok", or
 * "fail" with a msg other than "500". Leftover records are retried once after the first successful
 * user-data response, or whenever retryRoulettePayment is called. All preference access is keyed
 * by the activity's current user, so that user must be set before pending pays are read or
 * written.
 */
package com.amazon.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.syderio.gcp.casinoV3;
import com.syderio.util.C;
import com.syderio.util.CrashHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPayListener implements PurchasingListener {
    private static final String TAG = "Amazon-IAP";

    /**
     * Holds the current user id, which names the SharedPreferences file for pending pays; the
     * user-data and purchase tasks both change it.
     */
    private casinoV3 activity;

    /**
     * Set by the first successful user-data response and never reset, so later user-data responses
     * do not retry pending pays; retryRoulettePayment does not check it.
     */
    private boolean retried = false;

    public AmazonPayListener(casinoV3 activity) {
        this.activity = activity;
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse productDataResponse) {
        Log.v(TAG, "onProductDataResponse recieved");
        Log.v(TAG, "ProductDataResponseStatus:" + productDataResponse.getRequestStatus());
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        Log.d(TAG, "onPurchaseUpdatesResponse: requestId (" + response.getRequestId()
                + ") purchaseUpdatesResponseStatus (" + response.getRequestStatus() + ") userId ("
                + response.getUserData().getUserId() + ")");
        // Any status other than the three listed does nothing.
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                // receipts purchased before this moment are fulfilled without verification
                Calendar threshold = Calendar.getInstance();
                // Only these fields are set, so the milliseconds keep the value from getInstance
                // and the device's default time zone applies.
                threshold.set(Calendar.YEAR, 2016);
                threshold.set(Calendar.MONTH, Calendar.SEPTEMBER);
                threshold.set(Calendar.DAY_OF_MONTH, 5);
                threshold.set(Calendar.HOUR_OF_DAY, 15);
                threshold.set(Calendar.MINUTE, 49);
                threshold.set(Calendar.SECOND, 0);
                Date thresholdDate = threshold.getTime();
                Log.d(TAG, "threshold " + thresholdDate.toString());
                for (final Receipt r : response.getReceipts()) {
                    Log.d(TAG, "getPurchaseDate = " + r.getPurchaseDate().toString());
                    // Receipts on or after the cutoff are neither verified nor fulfilled here.
                    if (r.getPurchaseDate().before(thresholdDate)) {
                        Log.d(TAG, "fulfill the old notify");
                        PurchasingService.notifyFulfillment(r.getReceiptId(),
                                FulfillmentResult.FULFILLED);
                    }
                }
                if (response.hasMore()) {
                    // Passing false continues from the last delivered position rather than
                    // starting over, and this callback runs again with the next batch.
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG, "onProductDataResponse: failed, should retry request");
                break;
        }
    }
    
    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        Log.v(TAG, "onPurchaseResponse recieved");
        Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getRequestStatus());
        // Verification does blocking network I/O, which Android does not allow on the main thread,
        // hence the background task.
        new PurchaseAsyncTask().execute(purchaseResponse);
    }

    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        Log.v(TAG, "onGetUserIdResponse recieved: Response -" + response);
        Log.v(TAG, "RequestId:" + response.getRequestId());
        Log.v(TAG, "IdRequestStatus:" + response.getRequestStatus());
        // The task may call retryPendingPays, which does network I/O, so it too runs off the main
        // thread.
        new GetUserIdAsyncTask().execute(response);
    }

    private SharedPreferences getSharedPreferencesForCurrentUser() {
        // The file name is the current user id, so pending pays stored under one user are not seen
        // after switching to another.
        return casinoV3.context.getSharedPreferences(activity.getCurrentUser(),
                Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getSharedPreferencesEditor() {
        return getSharedPreferencesForCurrentUser().edit();
    }

    private void retryPendingPays() {
        Log.d(TAG, "retryPendingPays");
        // The stored value has the form {"pendings":[{"url":...,"receiptId":...,"sku":...}, ...]};
        // null means nothing was ever stored, which gives an empty array and no work.
        String data = getSharedPreferencesForCurrentUser().getString("amazon_pays_neo", null);
        try {
            JSONArray pendings;
            if (data == null) {
                pendings = new JSONArray();
            } else {
                JSONObject pays = new JSONObject(data);
                pendings = pays.getJSONArray("pendings");
            }

            Log.d(TAG, pendings.toString());

            // Entries are verified one after another on this thread; a JSONException on any entry
            // skips every entry after it.
            for (int i = 0; i < pendings.length(); i++) {
                JSONObject p = pendings.getJSONObject(i);
                // Missing fields default to the empty string; an empty sku matches no roulette
                // sku, so that entry goes through verify2.
                String receiptId = "";
                String url = "";
                String sku = "";
                if (p.has("receiptId")) {
                    receiptId = p.getString("receiptId");
                }
                if (p.has("url")) {
                    url = p.getString("url");
                }
                if (p.has("sku")) {
                    sku = p.getString("sku");
                }
                Log.d(TAG, "retry url = " + url);

                boolean isRoulette = false;

                for (int j = 0; j < casinoV3.rouletteSkus.length; j++) {
                    if (sku.equals(casinoV3.rouletteSkus[j])) {
                        isRoulette = true;
                        break;
                    }
                }

                if (isRoulette) {
                    // On success verifyRoulette has already removed the entry from storage, so
                    // only the fulfillment notice remains to be sent.
                    if (verifyRoulette(url)) {
                        PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
                        C.unlockRoulette();
                        Log.d(TAG, "success");
                    } else {
                        Log.d(TAG, "failed");
                    }
                } else {
                    // verify2 also returns true when the server reports "fail" with a msg other
                    // than "500", so such receipts are fulfilled here too.
                    if (verify2(url, sku)) {
                        PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
                        Log.d(TAG, "success");
                    } else {
                        Log.d(TAG, "failed");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            CrashHandler.getInstance().logException(e);
        }
    }

    /**
     * Returns true only for HTTP 200 with status "ok". A "fail" whose msg is not "500" drops the
     * pending entry but still returns false. A msg of "500", any other status, a non-200 reply or
     * an exception keeps the entry for a later retry.
     */
    private boolean verifyRoulette(String url) {
        Log.d(TAG, "verifyRoulette");
        Log.d(TAG, "url = " + url);
        HttpGet request = new HttpGet(url);
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse response = httpClient.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                final String strResult = EntityUtils.toString(response.getEntity());
                final JSONObject ret = new JSONObject(strResult);
                String status = ret.getString("status");
                if (status.equals("ok")) {
                    // The raw response body is handed to the GL thread, because this method runs
                    // on a background thread.
                    casinoV3.context.runOnGLThread(new Runnable() {

                        @Override
                        public void run() {
                            C.androidRouletteVerifySuccess(strResult);    
                        }
                    });
                    finishPay(url);
                    return true;
                } else if (status.equals("fail")) {
                    String error = ret.getString("msg");
                    if (!"500".equals(error)) {
                        finishPay(url);
                    }
                }
            }
        } catch (ClientProtocolException e) {
            C.androidPurchaseVerifyFailed();
            CrashHandler.getInstance().logException(e);
        } catch (IOException e) {
            C.androidPurchaseVerifyFailed();
            CrashHandler.getInstance().logException(e);
        } catch (JSONException e) {
            C.androidPurchaseVerifyFailed();
            CrashHandler.getInstance().logException(e);
        }
        
        // Reached on every path except "ok", including after the catch blocks above.
        C.androidPurchaseVerifyFailed();
        return false;
    }

    /**
     * Blocks on network I/O, so callers must be off the main thread. The pending record is written
     * before the request, so if the request fails or the process stops, retryPendingPays can
     * repeat it with the same URL.
     */
    public boolean verify(final PurchaseResponse r) {
        Receipt receipt = r.getReceipt();

        boolean isRoulette = false;
        for (int i = 0; i < casinoV3.rouletteSkus.length; i++) {
            String rouletteSku = casinoV3.rouletteSkus[i];
            if (receipt.getSku().equals(rouletteSku)) {
                isRoulette = true;
                break;
            }
        }
        boolean ret = false;
        UserData userData = r.getUserData();
        if (isRoulette) {
            // The URL comes from the receipt id and the purchasing Amazon user id, not from the
            // activity's current user.
            final String url = C.getAmazonRouletteUrl(receipt.getReceiptId(), userData.getUserId());
            Log.d(TAG, "putPendingPay");
            Log.d(TAG, url);

            putPendingPay(url, r);
            ret = verifyRoulette(url);
        } else {
            final String url = C.getAmazonPayUrl(receipt.getReceiptId(), userData.getUserId());
            Log.d(TAG, "putPendingPay");

            putPendingPay(url, r);

            Log.d(TAG, url);

            ret = verify2(url, r.getReceipt().getSku());
        }
        return ret;
    }

    /**
     * Returns true for status "ok", and for "fail" with a msg other than "500"; both cases remove
     * the pending entry. Any other outcome returns false and leaves the entry stored.
     */
    private boolean verify2(final String url, final String sku) {
        Log.d(TAG, "verify2");
        Log.d(TAG, "url = " + url);
        HttpGet request = new HttpGet(url);
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse response = httpClient.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String strResult = EntityUtils.toString(response.getEntity());
                JSONObject ret = new JSONObject(strResult);

                String status = ret.getString("status");
                if (status.equals("ok")) {
                    // The sku is added so the success handler knows which product was bought; for
                    // example, a server reply {"status":"ok"} becomes
                    // {"status":"ok","sku":"<sku>"}.
                    ret.put("sku", sku);
                    final String result = ret.toString();
                    casinoV3.context.runOnGLThread(new Runnable() {

                        @Override
                        public void run() {
                            C.androidPaymentSuccess(result);
                        }
                    });
                    finishPay(url);
                    return true;
                } else if (status.equals("fail")) {
                    String error = ret.getString("msg");
                    if (!"500".equals(error)) {
                        finishPay(url);
                        return true;
                    }
                }
            }
        } catch (ClientProtocolException e) {
            CrashHandler.getInstance().logException(e);
        } catch (IOException e) {
            CrashHandler.getInstance().logException(e);
        } catch (JSONException e) {
            CrashHandler.getInstance().logException(e);
        }

        return false;
    }

    /**
     * Appends without checking for an existing record, so verifying the same receipt twice stores
     * two entries with the same URL; finishPay removes both at once.
     */
    private void putPendingPay(String url, PurchaseResponse r) {
        try {
            String data = getSharedPreferencesForCurrentUser().getString("amazon_pays_neo", null);

            JSONArray pendings;
            JSONObject pay;
            if (data == null) {
                // With nothing stored, a fresh wrapper object and array are created so the first
                // record starts the list.
                pay = new JSONObject();
                pendings = new JSONArray();
            } else {
                pay = new JSONObject(data);
                pendings = pay.getJSONArray("pendings");
            }

            Receipt receipt = r.getReceipt();
            String receiptId = receipt.getReceiptId();
            String sku = receipt.getSku();

            JSONObject purchase = new JSONObject();

            purchase.put("url", url);
            purchase.put("receiptId", receiptId);
            purchase.put("sku", sku);

            pendings.put(purchase);

            pay.put("pendings", pendings);

            // commit writes synchronously, which is acceptable because callers run on background
            // threads.
            getSharedPreferencesEditor().putString("amazon_pays_neo", pay.toString()).commit();
        } catch (JSONException e1) {
            CrashHandler.getInstance().logException(e1);
        }
    }

    /**
     * Removes every pending entry whose url equals the given one, so the URL serves as the
     * record's key.
     */
    private void finishPay(String url) {
        Log.d(TAG, "finishPay");
        String data = getSharedPreferencesForCurrentUser().getString("amazon_pays_neo", null);

        try {
            JSONArray pendings;
            JSONObject pays;
            if (data == null) {
                pays = new JSONObject();
                pendings = new JSONArray();
            } else {
                pays = new JSONObject(data);
                pendings = pays.getJSONArray("pendings");
            }

            // keep every pending purchase except the finished one
            List<JSONObject> remaining = new ArrayList<JSONObject>();
            for (int i = 0; i < pendings.length(); i++) {
                JSONObject purchase = pendings.getJSONObject(i);
                // getString throws if an entry has no "url", which skips the rewrite below and
                // leaves storage unchanged.
                if (!url.equals(purchase.getString("url"))) {
                    remaining.add(purchase);
                }
            }

            // For example, pendings [A, B, A2] where A and A2 share the finished URL become [B].
            pendings = new JSONArray(remaining);

            pays.put("pendings", pendings);

            Log.d(TAG, "getSharedPreferencesEditor().putString");

            getSharedPreferencesEditor().putString("amazon_pays_neo", pays.toString()).commit();
        } catch (JSONException e1) {
            CrashHandler.getInstance().logException(e1);
        }
    }

    /**
     * Print all receipt data to console.
     * 
     * @param receipt
     */
    private void printReceipt(final Receipt receipt) {
        // Logged at verbose level, so it only shows when verbose logging is enabled for this tag.
        Log.v(TAG, String.format("Receipt: ItemType: %s Sku: %s PurchaseDate: %s", receipt
                .getProductType(), receipt.getSku(), receipt.getPurchaseDate()));
    }

    /**
     * Stores the Amazon user id on a background thread and retries pending
     * purchases once.
     */
    private class GetUserIdAsyncTask extends AsyncTask<UserDataResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final UserDataResponse... params) {
            boolean result;
            final UserDataResponse response = params[0];

            // On failure the current user is left as it was and no retry happens.
            if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
                final String userId = response.getUserData().getUserId();
                // The user must be set before the retry, because retryPendingPays reads the
                // preferences file named by the current user.
                activity.setCurrentUser(userId);
                // Only the first successful response on this listener runs the retry.
                if (!retried) {
                    retried = true;
                    retryPendingPays();
                }
                result = true;
            } else {
                Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
                result = false;
            }
            return result;
        }
    }

    /**
     * Provides background thread support for android implementation, handles
     * details of managing item response, and managing the server api calls
     * associated with purchase.
     */
    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(final PurchaseResponse... params) {
            Log.d(TAG, "doInBackground");
            final PurchaseResponse purchaseResponse = params[0];
            // The receipt's user may differ from the stored one, for example after an account
            // switch on the device.
            String originalUserId = activity.getCurrentUser();
            UserData userData = purchaseResponse.getUserData();
            if (!userData.getUserId().equals(originalUserId)) {
                // Switching makes putPendingPay and finishPay use the purchasing user's
                // preferences file; the previous user is not restored afterwards.
                activity.setCurrentUser(userData.getUserId());
            }
            boolean result = false;

            Log.d(TAG, "before purchaseResponse.getRequestStatus()");
            switch (purchaseResponse.getRequestStatus()) {
                case SUCCESSFUL:
                    final Receipt receipt = purchaseResponse.getReceipt();
                    // Only CONSUMABLE receipts are verified and fulfilled; other product types
                    // skip both but still end with result true.
                    switch (receipt.getProductType()) {
                        case CONSUMABLE:
                            // the purchase is fulfilled only after the server
                            // has credited it
                            if(verify(purchaseResponse)){
                                // Fulfillment is sent only when verify returned true, so a pending
                                // record that failed verification stays unfulfilled until a retry
                                // succeeds.
                                PurchasingService.notifyFulfillment(receipt.getReceiptId(),
                                        FulfillmentResult.FULFILLED);
                                
                                String sku = receipt.getSku();
                                // A roulette sku also needs the unlock call after fulfillment,
                                // matching what retryPendingPays does for roulette entries.
                                for (int i = 0; i < casinoV3.rouletteSkus.length; i++) {
                                    if (sku.equals(casinoV3.rouletteSkus[i])) {
                                        C.unlockRoulette();
                                        break;
                                    }
                                }
                            }
                            
                            break;
                    }
                    Log.d(TAG, "printReceipt");
                    printReceipt(purchaseResponse.getReceipt());
                    result = true;
                    break;
                case ALREADY_PURCHASED:
                    // Returns true like a success, but still reports the purchase as failed to the
                    // game.
                    result = true;
                    C.androidPurchaseFailed();
                    break;
                case FAILED:
                    result = false;
                    C.androidPurchaseFailed();
                    break;
                case INVALID_SKU:
                    result = false;
                    Log.v(TAG, "INVALID_SKU");
                    C.androidPurchaseFailed();
                    break;
                case NOT_SUPPORTED:
                    result = false;
                    C.androidPurchaseFailed();
                    break;
                // Any other status leaves result false and reports nothing.
                default:
                    break;
            }
            return result;
        }
    }

    /**
     * Despite the name, this retries every pending entry, roulette or not. It uses a plain thread
     * because verification blocks on network, and it does not check or set retried.
     */
    public void retryRoulettePayment() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                retryPendingPays();
            }
        }).start();
    }
}
