// Stand-in for Google Play Billing's Purchase (com.android.billingclient.api), a billing service
// this host does not have. A purchase exists only when a test builds one and hands it to
// BillingClient.addTestPurchase. Its JSON holds: orderId, productIds (array), purchaseTime (ms),
// purchaseToken, purchaseState (a PurchaseState value), acknowledged, autoRenewing.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final JSONObject json;
    boolean acknowledged;

    /**
     * The signature is dropped, and there is no getSignature as the library has.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        json = new JSONObject(jsonPurchaseInfo);
        acknowledged = json.optBoolean("acknowledged");
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            products.add(ids.optString(i));
        }
        return products;
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing");
    }
}
