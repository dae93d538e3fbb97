/* Stand-in for Google Play Billing's QueryPurchasesParams (see BillingClient). */
package com.android.billingclient.api;

public class QueryPurchasesParams {
    final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    /** A new builder. */
    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private String productType;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        /** Builds the params. */
        public QueryPurchasesParams a() {
            // An unset type is kept as null here, whereas Play's builder throws.
            return new QueryPurchasesParams(productType);
        }
    }
}
