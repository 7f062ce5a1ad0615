// Stand-in for Google Play Billing's QueryProductDetailsParams: the product ids a details query asks for.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class QueryProductDetailsParams {
    final List<String> ids = new ArrayList<>();

    public static QueryProductDetailsParams newBuilder() { return new QueryProductDetailsParams(); }
    public QueryProductDetailsParams setProductList(List<Product> l) {
        for (Product p : l) ids.add(p.id);
        return this;
    }
    public QueryProductDetailsParams build() { return this; }

    public static class Product {
        String id;

        public static Product newBuilder() { return new Product(); }
        public Product setProductId(String id) { this.id = id; return this; }
        /**
         * The type is dropped here, while Play Billing keeps it with the product for the query.
         */
        public Product setProductType(String type) { return this; }
        public Product build() { return this; }
    }
}
