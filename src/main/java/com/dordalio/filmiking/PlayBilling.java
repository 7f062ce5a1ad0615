/*
 * Connects the page's billing calls to Google Play Billing for subscription products, and reports
 * every outcome back as a JSON object with a "type" field through Events. The page calls products
 * first, which fills the details cache that buy reads, so a plan can be bought only after its id
 * has been queried. Every call goes through connected, which opens the billing connection when
 * needed before it runs. Purchase results arrive later in onPurchasesUpdated rather than from buy,
 * and the page acknowledges tokens through acknowledge.
 */
package com.dordalio.filmiking;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Google Play Billing bridged to the web app through JavascriptInterface calls in,
// and results emitted back as JSON strings through Events.
final class PlayBilling implements PurchasesUpdatedListener {

    // Receives each billing result as a JSON string.
    interface Events {
        void emit(String payload);
    }

    private final Activity act;
    private final Events events;
    private final BillingClient client;
    /**
     * Product details from products queries, keyed by product id; a later query overwrites entries
     * but never removes ids it no longer returns.
     */
    private final Map<String, ProductDetails> details = new HashMap<>();
    // Calls that wait for the connection under way; Play refuses a second startConnection.
    private final List<Runnable> waiting = new ArrayList<>();

    PlayBilling(Activity act, Events events) {
        this.act = act;
        this.events = events;
        // Registers this object as the purchases listener, so the outcomes of launchBillingFlow
        // come back through onPurchasesUpdated; pending one-time purchases are enabled.
        client = BillingClient.newBuilder(act)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    // ---- bridge (page -> native) ----
    void products(String joined) {
        connected(() -> {
            List<QueryProductDetailsParams.Product> qp = new ArrayList<>();
            // Ids are split on commas and trimmed, so "basic, pro" queries "basic" and "pro", and
            // every id is queried as a subscription.
            for (String id : joined.split(",")) {
                qp.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(id.trim()).setProductType(BillingClient.ProductType.SUBS).build());
            }
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(qp).build();
            client.queryProductDetailsAsync(params, (res, list) -> {
                // A failed query emits an error and no products event, and the cache stays
                // unchanged.
                if (res.getResponseCode() != BillingClient.BillingResponseCode.OK) { error(res); return; }
                JSONArray items = new JSONArray();
                for (ProductDetails d : list) {
                    details.put(d.getProductId(), d);
                    try {
                        String price = "";
                        if (d.getSubscriptionOfferDetails() != null && !d.getSubscriptionOfferDetails().isEmpty()) {
                            List<ProductDetails.PricingPhase> ph =
                                    d.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
                            // Takes the last pricing phase of the first offer: for phases [free
                            // trial, monthly], index size-1 = 1 picks the monthly price. A product
                            // without offers is still listed, with price "".
                            price = ph.get(ph.size() - 1).getFormattedPrice();
                        }
                        items.put(new JSONObject().put("id", d.getProductId()).put("price", price));
                    } catch (Exception ignored) { /* skip malformed item */ }
                }
                // One products event carries all items, with an empty array when nothing matched.
                try { emit(new JSONObject().put("type", "products").put("items", items)); } catch (Exception ignored) { /* emit dropped */ }
            });
        });
    }

    void buy(String productId, String hashedAccountId) {
        connected(() -> {
            ProductDetails d = details.get(productId);
            // Emits code -1 when products has not yet returned this id or the product has no
            // offer.
            if (d == null || d.getSubscriptionOfferDetails() == null || d.getSubscriptionOfferDetails().isEmpty()) {
                try {
                    emit(new JSONObject().put("type", "error").put("code", -1)
                            .put("message", "This plan is not available in Google Play yet"));
                } catch (Exception ignored) { /* emit dropped */ }
                return;
            }
            BillingFlowParams.ProductDetailsParams dp = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(d)
                    .setOfferToken(d.getSubscriptionOfferDetails().get(0).getOfferToken()).build();
            // Uses the first offer's token, which is the offer whose price products reported, and
            // passes the account id to Play unchanged.
            BillingFlowParams flow = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(dp))
                    .setObfuscatedAccountId(hashedAccountId).build();
            // launchBillingFlow is posted to the activity's UI thread. Only a failure to launch is
            // reported here; the purchase outcome arrives later in onPurchasesUpdated.
            act.runOnUiThread(() -> {
                BillingResult r = client.launchBillingFlow(act, flow);
                if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) error(r);
            });
        });
    }

    void restore() {
        connected(() -> client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (res, list) -> {
                    if (res.getResponseCode() != BillingClient.BillingResponseCode.OK) { error(res); return; }
                    JSONArray items = new JSONArray();
                    for (Purchase p : list) {
                        // Pending purchases are skipped. A purchase covering several products
                        // yields one item per product id, all sharing the same token.
                        if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                        for (String pid : p.getProducts()) {
                            try { items.put(new JSONObject().put("productId", pid).put("token", p.getPurchaseToken())); }
                            catch (Exception ignored) { /* skip malformed item */ }
                        }
                    }
                    try { emit(new JSONObject().put("type", "owned").put("items", items)); } catch (Exception ignored) { /* emit dropped */ }
                }));
    }

    void acknowledge(String token) {
        // The result code is only logged and nothing is emitted, so the page never learns whether
        // the acknowledgement succeeded.
        connected(() -> client.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(),
                r -> Log.i("Filmiking", "acknowledge " + r.getResponseCode())));
    }

    @Override
    public void onPurchasesUpdated(BillingResult res, List<Purchase> list) {
        // OK with a list emits events per purchase, and USER_CANCELED emits cancelled. Any other
        // code goes to error, and so does OK with a null list, which reports code OK.
        int code = res.getResponseCode();
        try {
            if (code == BillingClient.BillingResponseCode.OK && list != null) {
                for (Purchase p : list) {
                    // A pending purchase emits a bare pending event with no product id or token.
                    if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        emit(new JSONObject().put("type", "pending"));
                    } else if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // Like restore, this emits one purchase event per product id, each with
                        // the same token.
                        for (String pid : p.getProducts()) {
                            emit(new JSONObject().put("type", "purchase").put("productId", pid).put("token", p.getPurchaseToken()));
                        }
                    }
                }
            } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                emit(new JSONObject().put("type", "cancelled"));
            } else {
                error(res);
            }
        } catch (Exception ignored) { /* emit dropped */ }
    }

    // Connect (if needed) then run `then`.
    private void connected(Runnable then) {
        // When the client is already connected, then runs at once on the caller's thread;
        // otherwise it waits, with any calls made meanwhile, for the one setup callback.
        if (client.isReady()) { then.run(); return; }
        synchronized (waiting) { waiting.add(then); if (waiting.size() > 1) return; }
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult r) {
                List<Runnable> calls;
                synchronized (waiting) { calls = new ArrayList<>(waiting); waiting.clear(); }
                for (Runnable c : calls) {
                    if (r.getResponseCode() == BillingClient.BillingResponseCode.OK) c.run(); else error(r);
                }
            }
            // Only logs; the next call starts a new connection if isReady reports false.
            @Override public void onBillingServiceDisconnected() { Log.w("Filmiking", "billing disconnected"); }
        });
    }

    private void error(BillingResult r) {
        // Carries the Play response code and its debug message, while buy uses -1 for its own
        // missing-plan case.
        try { emit(new JSONObject().put("type", "error").put("code", r.getResponseCode()).put("message", r.getDebugMessage())); }
        catch (Exception ignored) { /* emit dropped */ }
    }

    private void emit(JSONObject o) {
        events.emit(o.toString());
    }

    // Object exposed to the page (method names are called from JavaScript).
    Object bridge() {
        // Each annotated method can be called from JavaScript once this object is added to a
        // WebView, and passes its arguments straight to the matching method above.
        return new Object() {
            @JavascriptInterface public void products(String ids) { PlayBilling.this.products(ids); }
            @JavascriptInterface public void buy(String productId, String accountId) { PlayBilling.this.buy(productId, accountId); }
            @JavascriptInterface public void restore() { PlayBilling.this.restore(); }
            @JavascriptInterface public void acknowledge(String token) { PlayBilling.this.acknowledge(token); }
        };
    }
}
