// Stand-in for Google Play Billing's Purchase: the stand-in client only completes purchased ones.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final List<String> products;

    Purchase(String productId) {
        products = List.of(productId);
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public List<String> getProducts() {
        return products;
    }
}
