// Stand-in for Google Play Billing's ProductDetails: a subscription product with its offers.
package com.android.billingclient.api;

import java.util.List;

public class ProductDetails {
    private final String id;
    private final List<SubscriptionOfferDetails> offers;

    /**
     * Built only within this package and has no product type, title or one-time offer, all of
     * which Play Billing's ProductDetails also carries.
     */
    ProductDetails(String id, List<SubscriptionOfferDetails> offers) { this.id = id; this.offers = offers; }

    public String getProductId() { return id; }
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }

    public static class SubscriptionOfferDetails {
        private final String token;
        private final PricingPhases phases;

        SubscriptionOfferDetails(String token, List<PricingPhase> phases) {
            this.token = token;
            this.phases = new PricingPhases(phases);
        }

        public String getOfferToken() { return token; }
        public PricingPhases getPricingPhases() { return phases; }
    }

    public static class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) { this.list = list; }

        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static class PricingPhase {
        private final String price;

        PricingPhase(String price) { this.price = price; }

        public String getFormattedPrice() { return price; }
    }
}
