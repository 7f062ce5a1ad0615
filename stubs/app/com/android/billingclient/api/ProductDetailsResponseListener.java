// Stand-in for Google Play Billing's ProductDetailsResponseListener: told the products a query found.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult r, List<ProductDetails> details);
}
