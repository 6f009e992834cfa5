// Stand-in for Google Play Billing's client, which reaches no store: it connects OK, lists each product
// asked for, owns nothing, and its billing flow ends USER_CANCELED with a null list unless a test's own
// call to startPaying(context) has set it to pay; then the flow completes a purchase that stays owned.
// Both live in the app's SharedPreferences, so each test starts unpaid with nothing owned.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    private static final String STORE = "billing-stand-in";
    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK);
    private final SharedPreferences store;
    private PurchasesUpdatedListener listener;

    private BillingClient(Context context) {
        store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    // For tests only: from now on the billing flow pays.
    public static void startPaying(Context context) {
        new BillingClient(context).store.edit().putBoolean("paying", true).commit();
    }

    // The client is its own builder.
    public static BillingClient newBuilder(Context context) {
        return new BillingClient(context);
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases() {
        return this;
    }

    public BillingClient build() {
        return this;
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(OK);
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId));
        }
        listener.onProductDetailsResponse(OK, details);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        for (String productId : store.getStringSet("owned", Set.of())) {
            purchases.add(new Purchase(productId));
        }
        listener.onQueryPurchasesResponse(OK, purchases);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!store.getBoolean("paying", false)) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            return OK;
        }
        List<Purchase> purchases = new ArrayList<>();
        Set<String> owned = new HashSet<>(store.getStringSet("owned", Set.of()));
        for (BillingFlowParams.ProductDetailsParams item : params.productDetailsParamsList) {
            owned.add(item.productDetails.getProductId());
            purchases.add(new Purchase(item.productDetails.getProductId()));
        }
        store.edit().putStringSet("owned", owned).commit();
        listener.onPurchasesUpdated(OK, purchases);
        return OK;
    }
}
