package com.landatra.webview.errors;

/**
 * A product of the store with its price text, such as "€1.99".
 */
public class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails(" + sku + ": " + price + ")";
    }
}
