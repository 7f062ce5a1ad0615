// Stand-in for Google Play Billing's BillingFlowParams: the products a purchase flow is for.
package com.android.billingclient.api;

import java.util.List;

/**
 * The offer token is dropped here, unlike Play Billing, which uses it to pick the subscription
 * offer bought.
 */
public class BillingFlowParams {
    List<ProductDetailsParams> products;

    public static BillingFlowParams newBuilder() { return new BillingFlowParams(); }
    public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> l) { products = l; return this; }
    public BillingFlowParams setObfuscatedAccountId(String id) { return this; }
    public BillingFlowParams build() { return this; }

    public static class ProductDetailsParams {
        ProductDetails details;

        public static ProductDetailsParams newBuilder() { return new ProductDetailsParams(); }
        public ProductDetailsParams setProductDetails(ProductDetails d) { details = d; return this; }
        public ProductDetailsParams setOfferToken(String token) { return this; }
        public ProductDetailsParams build() { return this; }
    }
}
