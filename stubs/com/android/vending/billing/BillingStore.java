// Stand-in for Google Play's in-app billing service, which can't be had here. It holds a product
// catalogue (sku -> price text, filled by a caller in the store console's place), the purchases
// owned, and a paying switch that is off: unpaid, its purchase screen answers "cancelled". Only a
// test's own call turns paying on.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class BillingStore {
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String SKU = "SKU";
    public static final String ORDER_ID = "ORDER_ID";
    public static final String TOKEN = "TOKEN";
    public static final String PAYLOAD = "PAYLOAD";

    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;

    private static final BillingStore instance = new BillingStore();

    private final Map<String, String> catalogue = new TreeMap<>();
    private final Map<String, Bundle> owned = new LinkedHashMap<>();	// sku -> purchase
    private boolean paying = false;

    public static BillingStore getInstance() {
        return instance;
    }

    public boolean isBillingSupported() {
        return true;
    }

    public synchronized void putProduct(String sku, String price) {
        catalogue.put(sku, price);
    }

    public synchronized void setPaying(boolean paying) {
        this.paying = paying;
    }

    // the price text of a sku, null for a sku outside the catalogue
    public synchronized String getPrice(String sku) {
        return catalogue.get(sku);
    }

    public synchronized List<Bundle> getPurchases() {
        return new ArrayList<>(owned.values());
    }

    // the intent that opens the purchase screen for a sku
    public Intent getBuyIntent(Context context, String sku, String payload) {
        return new Intent(context, PurchaseScreen.class).putExtra(SKU, sku).putExtra(PAYLOAD, payload);
    }

    // buys a sku: the answer holds the response code and, when paid, the purchase
    public synchronized Bundle buy(String sku, String payload) {
        Bundle answer = new Bundle();
        if (!catalogue.containsKey(sku)) {
            answer.putInt(RESPONSE_CODE, ITEM_UNAVAILABLE);
        } else if (owned.containsKey(sku)) {
            answer.putInt(RESPONSE_CODE, ITEM_ALREADY_OWNED);
        } else if (!paying) {
            answer.putInt(RESPONSE_CODE, USER_CANCELED);
        } else {
            Bundle purchase = new Bundle();
            purchase.putString(SKU, sku);
            purchase.putString(ORDER_ID, "GPA." + UUID.randomUUID());
            purchase.putString(TOKEN, UUID.randomUUID().toString());
            purchase.putString(PAYLOAD, payload);
            owned.put(sku, purchase);
            answer.putAll(purchase);
            answer.putInt(RESPONSE_CODE, OK);
        }
        return answer;
    }

    public synchronized int consume(String token) {
        for (Map.Entry<String, Bundle> e : owned.entrySet()) {
            if (e.getValue().getString(TOKEN).equals(token)) {
                owned.remove(e.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }
}
