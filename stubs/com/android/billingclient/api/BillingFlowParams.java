/* Stand-in for Google Play Billing's BillingFlowParams (see BillingClient). */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParamsList;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList) {
        this.productDetailsParamsList = productDetailsParamsList;
    }

    /** A new builder. */
    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private List<ProductDetailsParams> productDetailsParamsList;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            this.productDetailsParamsList = productDetailsParamsList;
            return this;
        }

        /** Builds the params. */
        public BillingFlowParams a() {
            // An unset or empty list is kept here, whereas Play's builder throws; an empty list
            // only fails later, at get(0) in launchBillingFlow.
            return new BillingFlowParams(productDetailsParamsList);
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        /** A new builder. */
        public static Builder a() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails productDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            /** Builds the params. */
            public ProductDetailsParams a() {
                // Unset product details are kept as null here, whereas Play's builder throws.
                return new ProductDetailsParams(productDetails);
            }
        }
    }
}
