package com.landatra.webview.errors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.BillingStore;

import java.util.List;

/**
 * Abstracted In-App Billing helper: sets up the connection to the store, queries products and
 * purchases, runs the purchase flow and consumes purchases. Every listener is answered on the
 * main thread after the call has returned. One asynchronous operation runs at a time: while it
 * runs, another one is answered with a failure.
 */
public class BillingHelper {

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;
    static final int BAD_RESPONSE = -1002;
    public static final int USER_CANCELLED = -1005;
    static final int NOT_SET_UP = -1009;
    static final int BUSY = -1010;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BillingStore store = null;			// the store, null before setup and after dispose
    private boolean debugLogging = false;
    private String asyncOperation = null;		// the asynchronous operation that runs, null if none
    private int purchaseRequestCode = 0;
    private PurchaseFinishedListener purchaseListener = null;	// the purchase flow waiting for its result

    /**
     * @param context the app's context
     * @param key the app's key for the store; this helper checks no signatures with it
     */
    public BillingHelper(Context context, String key) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final SetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BillingStore s = BillingStore.getInstance();
                if (!s.isBillingSupported()) {
                    listener.onSetupFinished(new BillingResult(BILLING_UNAVAILABLE, "Billing unavailable"));
                    return;
                }
                store = s;
                logDebug("Setup finished");
                listener.onSetupFinished(new BillingResult(OK, "Setup successful"));
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryListener listener) {
        queryProductsAsync(false, null, listener);
    }

    public void queryProductsAsync(final boolean querySkuDetails, final List<String> skus,
                                   final QueryInventoryListener listener) {
        final BillingResult refused = begin("query inventory");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (refused != null) {
                    listener.onQueryInventoryFinished(refused, null);
                    return;
                }
                Inventory inventory = new Inventory();
                for (Bundle p : store.getPurchases()) {
                    inventory.addPurchase(toPurchase(p));
                }
                if (querySkuDetails && skus != null) {
                    for (String sku : skus) {
                        String price = store.getPrice(sku);
                        if (price != null) {
                            inventory.addSkuDetails(new SkuDetails(sku, price));
                        }
                    }
                }
                asyncOperation = null;
                logDebug("Query inventory finished: " + inventory);
                listener.onQueryInventoryFinished(new BillingResult(OK, "Inventory refreshed"), inventory);
            }
        });
    }

    public void resetAsyncState() {
        asyncOperation = null;
    }

    /**
     * Opens the store's purchase screen for a result with the given request code; the result
     * reaches the listener through {@link #handleActivityResult}.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final PurchaseFinishedListener listener, String payload) {
        final BillingResult refused = begin("launch purchase flow");
        if (refused != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchaseFinished(refused, null);
                }
            });
            return;
        }
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        logDebug("Launching purchase flow for " + sku);
        activity.startActivityForResult(store.getBuyIntent(activity, sku, payload), requestCode);
    }

    /**
     * Hands the purchase screen's answer to the waiting purchase flow.
     * @return false if the result is not for a purchase flow that this helper started
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        asyncOperation = null;

        BillingResult result;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new BillingResult(USER_CANCELLED, "User cancelled");
        } else if (data == null || data.getExtras() == null) {
            result = new BillingResult(BAD_RESPONSE, "No data in purchase result");
        } else {
            int response = data.getIntExtra(BillingStore.RESPONSE_CODE, BAD_RESPONSE);
            if (response == OK) {
                purchase = toPurchase(data.getExtras());
                result = new BillingResult(OK, "Purchase successful");
            } else {
                result = new BillingResult(response, "Purchase failed");
            }
        }
        logDebug("Purchase finished: " + result);
        listener.onPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) {
        final BillingResult refused = begin("consume");
        handler.post(new Runnable() {
            @Override
            public void run() {
                BillingResult result = refused;
                if (result == null) {
                    asyncOperation = null;
                    int response = store.consume(purchase.getToken());
                    result = new BillingResult(response, response == OK ? "Consumed" : "Error consuming " + purchase);
                }
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * Ends the connection to the store; answers still pending are dropped.
     */
    public void dispose() {
        logDebug("Disposing");
        handler.removeCallbacksAndMessages(null);
        store = null;
        asyncOperation = null;
        purchaseListener = null;
    }

    // marks an asynchronous operation as running, or returns the failure that refuses it
    private BillingResult begin(String operation) {
        if (store == null) {
            return new BillingResult(NOT_SET_UP, "Billing not set up or disposed: can't " + operation);
        }
        if (asyncOperation != null) {
            return new BillingResult(BUSY, "Can't " + operation + " while " + asyncOperation + " runs");
        }
        asyncOperation = operation;
        return null;
    }

    private Purchase toPurchase(Bundle p) {
        return new Purchase(p.getString(BillingStore.SKU), p.getString(BillingStore.ORDER_ID),
                p.getString(BillingStore.TOKEN), p.getString(BillingStore.PAYLOAD));
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d("BillingHelper", message);
        }
    }
}
