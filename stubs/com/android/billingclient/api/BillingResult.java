// Stand-in for Google Play Billing (com.android.billingclient.api), a billing service this host
// does not have: see BillingClient.java for what it answers.
package com.android.billingclient.api;

/**
 * Unlike the library, there is no getDebugMessage or newBuilder.
 */
public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
    }
}
