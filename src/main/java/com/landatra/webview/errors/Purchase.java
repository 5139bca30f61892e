package com.landatra.webview.errors;

/**
 * A purchase owned: its product, order id, purchase token and the payload it was made with.
 */
public class Purchase {
    private final String sku;
    private final String orderId;
    private final String token;
    private final String payload;

    Purchase(String sku, String orderId, String token, String payload) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.payload = payload;
    }

    public String getId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public String getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "Purchase(" + sku + ", order " + orderId + ", payload " + payload + ")";
    }
}
