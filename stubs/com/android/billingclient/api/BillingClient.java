// Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api), a billing
// service this host does not have. It answers as an unpaid user's phone would:
// - startConnection: onBillingSetupFinished with OK;
// - queryPurchasesAsync: OK with no purchases, unless a test added one with addTestPurchase;
// - queryProductDetailsAsync: the ProductDetails of each asked id found in catalogue.properties
//   (id=formatted price), in the order asked;
// - launchBillingFlow: the flow ends unpaid, USER_CANCELED goes to the PurchasesUpdatedListener,
//   unless a test added a purchase of that product, which then arrives with OK;
// - acknowledgePurchase: OK.
// Every answer is posted to the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
    }

    private static final List<Purchase> testPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored, and build binds no service, unlike the library, which connects
        // to Google Play.
        return new Builder();
    }

    // TEST ONLY: the one way a purchase comes into being here; queries and purchase flows of
    // every client see it until clearTestPurchases
    public static void addTestPurchase(Purchase purchase) {
        synchronized (testPurchases) {
            testPurchases.add(purchase);
        }
    }

    // TEST ONLY
    public static void clearTestPurchases() {
        synchronized (testPurchases) {
            testPurchases.clear();
        }
    }

    private static List<Purchase> testPurchases(String productId) {
        List<Purchase> found = new ArrayList<>();
        synchronized (testPurchases) {
            for (Purchase purchase : testPurchases) {
                if (productId == null || purchase.getProducts().contains(productId)) {
                    found.add(purchase);
                }
            }
        }
        return found;
    }

    /**
     * Setup always succeeds here, and onBillingServiceDisconnected is never called; the library
     * can report failures and disconnects.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        // The product type in params is ignored and every added purchase is reported; the library
        // returns only purchases of the asked type.
        final List<Purchase> purchases = testPurchases(null);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases);
            }
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        Properties catalogue = new Properties();
        final List<ProductDetails> details = new ArrayList<>();
        int code = BillingResponseCode.OK;
        try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.properties")) {
            if (in != null) {
                catalogue.load(new java.io.InputStreamReader(in, "UTF-8"));
            }
            for (QueryProductDetailsParams.Product product : params.productList) {
                String price = catalogue.getProperty(product.productId);
                if (price != null) {
                    details.add(new ProductDetails(product.productId, price.trim()));
                }
            }
        } catch (IOException e) {
            code = BillingResponseCode.ITEM_UNAVAILABLE;
        }
        final BillingResult result = new BillingResult(code, "");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onProductDetailsResponse(result, details);
            }
        });
    }

    /**
     * The activity and offer token are not used and no purchase screen shows; the answer comes at
     * once through the listener, where the library opens Google Play's purchase UI.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> purchases = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams productParams : params.productDetailsParamsList) {
            purchases.addAll(testPurchases(productParams.productDetails.getProductId()));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchases.isEmpty()) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
                } else {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        synchronized (testPurchases) {
            for (Purchase purchase : testPurchases) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledged = true;
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            // Does nothing here; the library's build throws unless pending purchases are enabled.
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
