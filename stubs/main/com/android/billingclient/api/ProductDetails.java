// Stand-in for Google Play Billing's ProductDetails: a product that the stand-in client lists.
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId + "}";
    }
}
