// Stand-in for Google Play Billing (com.android.billingclient.api), a billing service this host
// does not have: see BillingClient.java for what it answers.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
