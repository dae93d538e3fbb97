/* Stand-in for Google Play Billing's Purchase (see BillingClient). */
package com.android.billingclient.api;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    final String productId;
    final String purchaseToken;
    boolean acknowledged;

    Purchase(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    /** The purchase state; every purchase the stand-in holds is paid. */
    public int b() {
        // Play can also report PENDING, which this stub never does.
        return PurchaseState.PURCHASED;
    }

    /** The purchase token. */
    public String c() {
        return purchaseToken;
    }

    /** Whether the purchase was acknowledged. */
    public boolean e() {
        return acknowledged;
    }
}
