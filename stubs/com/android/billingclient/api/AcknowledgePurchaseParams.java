/* Stand-in for Google Play Billing's AcknowledgePurchaseParams (see BillingClient). */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /** A new builder. */
    public static Builder b() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /** Builds the params. */
        public AcknowledgePurchaseParams a() {
            // A missing token is built as null here, whereas Play's builder throws.
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
