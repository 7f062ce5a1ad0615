// Stand-in for Google Play Billing's Purchase: the products bought, the purchase token and its state.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public interface PurchaseState { int PURCHASED = 1, PENDING = 2; }

    private final List<String> products;
    private final String token;
    private final int state;

    Purchase(List<String> products, String token, int state) {
        this.products = products;
        this.token = token;
        this.state = state;
    }

    public List<String> getProducts() { return products; }
    public String getPurchaseToken() { return token; }
    public int getPurchaseState() { return state; }
}
