/*
 * Stand-in for Amazon's in-app purchasing service (com.amazon.device.iap, not served by Maven
 * Central). It answers later on the main thread, as the SDK does, for one signed-in user.
 * Unpaid by default: purchase(sku) fails unless a test's own call to paid(sku) said that the
 * user paid for it; then it gives a consumable receipt, held until notifyFulfillment.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PurchasingService {
    public static final String USER_ID = "amzn1.account.standin";
    public static final List<String> fulfilled = new ArrayList<String>();

    private static final UserData user = new UserData(USER_ID);
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<String> paidSkus = new HashSet<String>();
    private static final List<Receipt> held = new ArrayList<Receipt>();
    private static PurchasingListener listener;
    private static int receipts;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        RequestId id = new RequestId();
        final UserDataResponse response = new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, user);
        main.post(new Runnable() {
            public void run() {
                listener.onUserDataResponse(response);
            }
        });
        return id;
    }

    public static synchronized RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(id,
            PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, new ArrayList<Receipt>(held), false);
        main.post(new Runnable() {
            public void run() {
                listener.onPurchaseUpdatesResponse(response);
            }
        });
        return id;
    }

    public static synchronized RequestId purchase(String sku) {
        RequestId id = new RequestId();
        Receipt receipt = null;
        if (paidSkus.remove(sku)) {
            receipt = new Receipt("receipt-" + ++receipts, sku, ProductType.CONSUMABLE, new Date());
            held.add(receipt);
        }
        final PurchaseResponse response = new PurchaseResponse(id, receipt == null
            ? PurchaseResponse.RequestStatus.FAILED : PurchaseResponse.RequestStatus.SUCCESSFUL, user, receipt);
        main.post(new Runnable() {
            public void run() {
                listener.onPurchaseResponse(response);
            }
        });
        return id;
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        for (Receipt r : held) {
            if (r.getReceiptId().equals(receiptId) && result == FulfillmentResult.FULFILLED) {
                held.remove(r);
                fulfilled.add(receiptId);
                return;
            }
        }
    }

    /** A test's own call: the user paid for the next purchase of this sku. */
    public static synchronized void paid(String sku) {
        paidSkus.add(sku);
    }

    /** A test's own call: a receipt of an earlier purchase, not yet fulfilled. */
    public static synchronized void hold(Receipt receipt) {
        held.add(receipt);
    }
}
