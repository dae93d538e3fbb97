/* Stand-in for Google Play Billing's BillingResult (see BillingClient). */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    /** The response code, one of BillingClient.BillingResponseCode. */
    public int b() {
        return responseCode;
    }

    /** The message that goes with it. */
    public String a() {
        return debugMessage;
    }
}
