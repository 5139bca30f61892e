/*
 * Collects what one store query returned: the product details keyed by product code, in the order
 * they were first added, and the purchases in the order they came. The getters hand out new lists,
 * so a caller that changes them leaves the inventory as it was.
 */
package com.landatra.webview.errors;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The products and purchases a store query returned.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuDetails = new LinkedHashMap<>();
    private final List<Purchase> purchases = new ArrayList<>();

    void addSkuDetails(SkuDetails details) {
        // A second details object for the same code replaces the first but keeps the first one's
        // place in the order.
        skuDetails.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    public List<SkuDetails> getAllSkuDetails() {
        return new ArrayList<>(skuDetails.values());
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases);
    }

    public SkuDetails getSkuDetails(String sku) {
        // Gives null for a code that was never added.
        return skuDetails.get(sku);
    }

    @Override
    public String toString() {
        return "Inventory(products: " + skuDetails.values() + ", purchases: " + purchases + ")";
    }
}
