/*
 * Robolectric tests that drive in-app billing through the page's bridge. Each test seeds the store
 * singleton with products and prices, calls the bridge, runs the main looper and then reads the
 * page functions the activity called. BillingHelper answers its listeners through posts to the
 * main looper, so every bridge call is followed by Harness.idle before anything is checked. The
 * store is a singleton, so its products and purchases outlive a test unless the test empties them.
 */
package com.landatra.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.android.vending.billing.BillingStore;
import com.android.vending.billing.PurchaseScreen;
import com.landatra.webview.errors.BillingHelper;
import com.landatra.webview.errors.BillingResult;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The same singleton that BillingHelper.startSetup fetches, so whatever a test puts here is
     * what the activity's helper sees.
     */
    final BillingStore store = BillingStore.getInstance();

    @After
    public void emptyStore() {
        // Turns paying off again, so a later test's purchase screen does not pay unless that test
        // turns paying on itself.
        store.setPaying(false);
        // Consumes each owned purchase by its token, so the next test starts with an empty
        // purchase list.
        for (Bundle purchase : store.getPurchases()) {
            store.consume(purchase.getString(BillingStore.TOKEN));
        }
    }

    /**
     * Builds the request that getCurrentProductPrices reads: one object with a code field for each
     * sku, inside a list. For example, products("gold") yields a list holding {"code":"gold"}, and
     * products() yields an empty list, which the test at 448 expects to be refused with 501.
     */
    private static String products(String... skus) throws Exception {
        JSONArray list = new JSONArray();
        for (String sku : skus) {
            list.put(new JSONObject().put("code", sku));
        }
        return new JSONObject().put("", list).toString();
    }

    // the app started, with the page's prices asked for the given skus
    private static Simcountry withPrices(String... skus) throws Exception {
        Simcountry activity = Harness.start();
        // 200 only means that the bridge accepted the request; the prices reach the page once the
        // looper has run.
        assertEquals(200, Harness.bridge(activity).getCurrentProductPrices(products(skus)));
        Harness.idle();
        return activity;
    }

    // the host's part: runs the purchase screen the activity opened and hands its answer back
    private static void answerPurchaseScreen(Simcountry activity) {
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        // 10001 is the request code the activity is expected to use for its purchase flow.
        assertEquals(10001, opened.requestCode);
        // The screen decides the result code and data from the intent, for example whether the
        // store is paying.
        PurchaseScreen screen = Robolectric.buildActivity(PurchaseScreen.class, opened.intent).setup().get();
        // Hands the screen's answer to the activity's onActivityResult, and idle then runs
        // whatever that posted.
        shadowOf(activity).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Harness.idle();
    }

    /**
     * Splits the last evaluated script into the page function's name and its first argument as
     * text. For example, a script that calls scjs_StoreUnknownProduct with "bronze" gives
     * [scjs_StoreUnknownProduct, bronze], and a call with no arguments gives just the name.
     */
    private static List<String> call(Simcountry activity) throws Exception {
        String script = Harness.lastScript(activity);
        String name = script.substring("javascript:try{".length(), script.indexOf('('));
        JSONArray args = Harness.args(script);
        return args.length() == 0 ? Arrays.asList(name) : Arrays.asList(name, args.get(0).toString());
    }

    @Test
    public void pricesReachThePage() throws Exception {
        store.putProduct("gold", "€1.99");
        store.putProduct("silver", "€0.99");
        Simcountry activity = withPrices("gold", "silver");
        assertEquals("scjs_StoreNewSkuPrices", call(activity).get(0));
        JSONArray prices = new JSONObject(call(activity).get(1)).getJSONArray("prices");
        // The prices come back in the order the skus were asked for.
        assertEquals("{\"code\":\"gold\",\"price\":\"€1.99\"}", prices.get(0).toString());
        assertEquals("{\"code\":\"silver\",\"price\":\"€0.99\"}", prices.get(1).toString());

        WebAppBridge bridge = Harness.bridge(activity);
        assertEquals(200, bridge.getCurrentProductPrices(products("unknown")));
        Harness.idle();
        // A sku the store doesn't know leads to a call with no arguments.
        assertEquals(Arrays.asList("scjs_StoreMissingSkuPrices"), call(activity));
        // A request that isn't valid JSON gets 500, and an empty list gets 501.
        assertEquals(500, bridge.getCurrentProductPrices("{\"\":[{\"code\""));
        assertEquals(501, bridge.getCurrentProductPrices(products()));
    }

    @Test
    public void purchaseIsConfirmedAndConsumedOnlyWhenPaid() throws Exception {
        store.putProduct("gold", "€1.99");
        Simcountry activity = withPrices("gold");
        WebAppBridge bridge = Harness.bridge(activity);

        assertEquals(200, bridge.preparePayment("gold"));
        Harness.idle();
        assertEquals("scjs_StorePurchaseStarted", call(activity).get(0));
        // The start call carries the sku and the price found by the earlier price query.
        assertEquals("[\"gold\",\"€1.99\"]", Harness.args(Harness.lastScript(activity)).toString());
        answerPurchaseScreen(activity);
        // With paying off, the screen returns without a purchase, and the page gets neither a
        // confirmation nor an error.
        assertFalse(Harness.calls().contains("scjs_StorePurchaseConfirmed"));
        assertFalse(Harness.calls().contains("scjs_StorePurchaseError"));

        store.setPaying(true);
        assertEquals(200, bridge.preparePayment2("gold", "key"));
        Harness.idle();
        answerPurchaseScreen(activity);
        List<String> calls = Harness.calls();
        // The purchase is confirmed first and consumed after, and both calls are the last ones
        // made.
        assertEquals("scjs_StorePurchaseConsumed", calls.get(calls.size() - 1));
        assertEquals("scjs_StorePurchaseConfirmed", calls.get(calls.size() - 2));
        JSONObject consumed = new JSONObject(call(activity).get(1));
        assertEquals("€1.99", consumed.getString("price"));
        // The payload the purchase was made with comes back unchanged.
        assertEquals(consumed.getString("payload1"), consumed.getString("payload2"));
        assertTrue(store.getPurchases().isEmpty());
    }

    @Test
    public void purchaseErrorsReachThePage() throws Exception {
        store.putProduct("gold", "€1.99");
        store.putProduct("bronze", "€0.49");
        Simcountry activity = withPrices("gold");
        WebAppBridge bridge = Harness.bridge(activity);

        bridge.preparePayment("bronze");
        Harness.idle();
        // bronze has a price in the store, but the page never asked for it, so it counts as
        // unknown to the page.
        assertEquals(Arrays.asList("scjs_StoreUnknownProduct", "bronze"), call(activity));
        bridge.preparePayment("unknown");
        Harness.idle();
        // A sku that is in neither the store nor the page's list ends as a purchase error with
        // 404.
        assertEquals(Arrays.asList("scjs_StorePurchaseError", "404"), call(activity));
        store.putProduct("gold", "€2.49");
        bridge.preparePayment("gold");
        Harness.idle();
        // The store's price changed after the page's query, so the purchase is stopped and the
        // page is told.
        assertEquals(Arrays.asList("scjs_StoreProductChangedPrice", "gold"), call(activity));

        store.putProduct("gold", "€1.99");
        store.setPaying(true);
        // Makes gold owned already, so the next purchase of it is answered with error 406.
        store.buy("gold", "bought before");
        bridge.preparePayment("gold");
        Harness.idle();
        answerPurchaseScreen(activity);
        List<String> calls = Harness.calls();
        assertTrue(ShadowLog.getLogsForTag("Simcountry").stream().anyMatch(log -> log.msg.equals("mPurchaseError(406)")));
        // The owned purchase is still consumed, but it is never confirmed to the page.
        assertEquals("scjs_StorePurchaseConsumed", calls.get(calls.size() - 1));
        assertTrue(store.getPurchases().isEmpty());
        assertFalse(calls.contains("scjs_StorePurchaseConfirmed"));
    }

    @Test
    public void startConsumesAPurchaseOwnedFromBefore() {
        store.putProduct("gold", "€1.99");
        store.setPaying(true);
        store.buy("gold", "bought before");
        Harness.start();
        // Starting the activity alone is enough to consume a purchase that was owned from before.
        assertTrue(Harness.calls().contains("scjs_StorePurchaseConsumed"));
        assertTrue(store.getPurchases().isEmpty());
    }

    @Test
    public void destroyDisposesTheHelper() {
        ActivityController<Simcountry> controller = Robolectric.buildActivity(Simcountry.class).setup();
        Harness.idle();
        // The helper is kept before destroy so it can still be called after the activity has
        // dropped it.
        BillingHelper helper = Simcountry.billingHelper;
        controller.destroy();
        assertNull(Simcountry.billingHelper);

        // A one-element array, because the lambda can only capture a variable that is effectively
        // final.
        BillingResult[] answer = new BillingResult[1];
        helper.queryInventoryAsync((result, inventory) -> answer[0] = result);
        Harness.idle();
        // After dispose clears the store, begin refuses the query with NOT_SET_UP, and the answer
        // still arrives through the looper.
        assertTrue(answer[0].isFailure());
    }
}
