/*
 * Stand-in for Google Play Billing's BillingClient: a store that answers unpaid. It connects on the
 * main thread and, like Play's client, refuses a second connect while one is under way. Its
 * catalogue and purchases are empty and it takes no payment (a launched flow reports
 * USER_CANCELED) unless code among the tests fills them or sets it paid. Every answer is posted to
 * the main thread, as Play's client delivers them.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public interface ProductType { String SUBS = "subs"; }

    public interface BillingResponseCode { int OK = 0, USER_CANCELED = 1, DEVELOPER_ERROR = 5, ITEM_NOT_OWNED = 8; }

    // The store, shared by every client; only test code changes the catalogue and the paid flags.
    static final List<ProductDetails> catalogue = new ArrayList<>();
    static final List<Purchase> purchases = new ArrayList<>();
    static boolean paid, pending;

    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready, connecting;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context c) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams p) { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener l) {
        if (connecting) {
            l.onBillingSetupFinished(new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "already connecting"));
            return;
        }
        connecting = true;
        main.post(() -> { connecting = false; ready = true; l.onBillingSetupFinished(OK); });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams q, ProductDetailsResponseListener l) {
        main.post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            for (ProductDetails d : catalogue) if (q.ids.contains(d.getProductId())) found.add(d);
            l.onProductDetailsResponse(OK, found);
        });
    }

    // Answers OK; the outcome follows in onPurchasesUpdated: a purchase of the flow's products,
    // kept among the purchases, when the store is paid, else USER_CANCELED.
    public BillingResult launchBillingFlow(Activity a, BillingFlowParams f) {
        main.post(() -> {
            if (!paid) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "cancelled"), null);
                return;
            }
            List<String> ids = new ArrayList<>();
            for (BillingFlowParams.ProductDetailsParams p : f.products) ids.add(p.details.getProductId());
            Purchase p = new Purchase(ids, "token" + purchases.size(),
                    pending ? Purchase.PurchaseState.PENDING : Purchase.PurchaseState.PURCHASED);
            purchases.add(p);
            listener.onPurchasesUpdated(OK, List.of(p));
        });
        return OK;
    }

    public void queryPurchasesAsync(QueryPurchasesParams q, PurchasesResponseListener l) {
        main.post(() -> l.onQueryPurchasesResponse(OK, new ArrayList<>(purchases)));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams a, AcknowledgePurchaseResponseListener l) {
        main.post(() -> {
            int code = BillingResponseCode.ITEM_NOT_OWNED;
            for (Purchase p : purchases) if (p.getPurchaseToken().equals(a.token)) code = BillingResponseCode.OK;
            l.onAcknowledgePurchaseResponse(new BillingResult(code, ""));
        });
    }
}
