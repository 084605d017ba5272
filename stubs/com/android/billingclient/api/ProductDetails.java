// Stand-in for Google Play Billing's ProductDetails (com.android.billingclient.api), a billing
// service this host does not have. BillingClient makes one per product id found in
// catalogue.properties: one subscription offer with one pricing phase at the catalogue's price.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class ProductDetails {
    private final String productId;
    private final List<SubscriptionOfferDetails> offers = new ArrayList<>();

    ProductDetails(String productId, String formattedPrice) {
        this.productId = productId;
        // Every product gets one subscription offer here, even in-app ones, for which the
        // library's getSubscriptionOfferDetails returns null; the token is the id plus ":offer".
        offers.add(new SubscriptionOfferDetails(productId + ":offer", formattedPrice));
    }

    public String getProductId() {
        return productId;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    public static class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, String formattedPrice) {
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(new PricingPhase(formattedPrice));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> phases = new ArrayList<>();

        PricingPhases(PricingPhase phase) {
            phases.add(phase);
        }

        public List<PricingPhase> getPricingPhaseList() {
            return phases;
        }
    }

    public static class PricingPhase {
        private final String formattedPrice;

        PricingPhase(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
