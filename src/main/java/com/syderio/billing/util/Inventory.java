/*
 * Holds purchases keyed by sku. Adding a second purchase of the same sku replaces the first, and
 * getPurchase gives null for an sku that was never added.
 */
package com.syderio.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<String> getAllOwnedSkus() {
        // The list is a copy, so changing it leaves the map untouched.
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
