// Test code that fills the billing stand-in's store and sets it paid; nothing outside the tests can.
package com.android.billingclient.api;

import static com.android.billingclient.api.BillingClient.*;

import java.util.List;

public final class Store {
    // Adds a subscription whose one offer has pricing phases at these prices, or no offer if none.
    public static void product(String id, String... prices) {
        catalogue.add(new ProductDetails(id, prices.length == 0 ? null : List.of(new ProductDetails.SubscriptionOfferDetails(
                id + "-offer", List.of(prices).stream().map(ProductDetails.PricingPhase::new).toList()))));
    }

    // From now on a launched flow is paid for, and the purchase is pending or purchased.
    public static void pay(boolean asPending) { paid = true; pending = asPending; }

    public static void reset() {
        catalogue.clear();
        purchases.clear();
        paid = pending = false;
    }
}
