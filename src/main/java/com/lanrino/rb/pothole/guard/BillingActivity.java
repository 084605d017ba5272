/*
 * Subscription screen offering a weekly and a monthly plan through the Play Billing library.
 * onCreate builds the billing client and connects only when a network is available. A successful
 * connection queries both products, and showProducts stores them and posts ProductListUpdater to
 * fill the price views. Tapping the card launches the purchase flow for the chosen plan. Each
 * purchase returned to the listener is acknowledged in handlePurchase, and a successful
 * acknowledgement reaches saveSubscription. That method records start and end dates in
 * RbDatabaseHelper and opens MainActivity. The products list, selectedPlan and the price strings
 * are shared between these callbacks and ProductListUpdater.
 */
package com.lanrino.rb.pothole.guard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.bumptech.glide.Glide;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import app.lanbevel.RbDatabaseHelper;
import util.AppUtils;

public class BillingActivity extends AppCompatActivity {

    Context context;
    private ProgressDialog progressDialog;
    Button weeklyButton;
    Button monthlyButton;
    ImageButton closeButton;
    CardView purchaseCard;
    ImageView backgroundImage;
    TextView priceView;
    TextView periodView;
    TextView trialView;
    TextView descriptionView;
    /**
     * Local store that saveSubscription writes the purchase record and the purchased flag into.
     */
    RbDatabaseHelper subscriptionManager;
    boolean subscribed = false;
    /**
     * Filled by showProducts from the query result. Index 0 is read as the monthly product and
     * index 1 as the weekly one, the order queryProducts requests them in.
     */
    List products = new ArrayList();
    private BillingClient billingClient;
    /**
     * 0 means no plan chosen, 1 weekly and 2 monthly. showProducts sets it to 1 once prices
     * arrive, and the purchase card reads it to pick the product.
     */
    private int selectedPlan = 0;
    /**
     * Written by ProductListUpdater; it stays empty until the products load, so a weekly tap
     * before then shows a blank price.
     */
    String weeklyPrice = "";
    String monthlyPrice = "";

    private void initViews() {
        subscriptionManager = new RbDatabaseHelper(this);
        context = this;
        progressDialog = new ProgressDialog(context);
        weeklyButton = findViewById(R.id.btnPayweekly);
        monthlyButton = findViewById(R.id.btnPayonemonth);
        closeButton = findViewById(R.id.btn_close);
        purchaseCard = findViewById(R.id.btnsub_layout);
        backgroundImage = findViewById(R.id.img_background);
        priceView = findViewById(R.id.price_tv);
        periodView = findViewById(R.id.period_tv);
        trialView = findViewById(R.id.title_tv);
        descriptionView = findViewById(R.id.description_text);
        Glide.with(context).load(R.drawable.background).into(backgroundImage);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        initViews();
        initListeners();
        // Without a network the billing client is never built and only the dialog appears; its
        // Retry button restarts this activity, so this check runs again.
        if (AppUtils.isNetworkAvailable(context)) {
            initBillingClient();
            startConnection();
            return;
        }
        showNoInternetDialog();
    }

    private void initListeners() {
        weeklyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                weeklyButton.setBackgroundResource(R.drawable.round_corner_buttons);
                weeklyButton.setTextColor(getResources().getColor(R.color.white));
                monthlyButton.setTextColor(getResources().getColor(R.color.linesCol));
                monthlyButton.setBackgroundResource(R.color.plan_unselected);
                // Besides restyling both buttons, this records the weekly choice, so the purchase
                // card launches products.get(1).
                selectedPlan = 1;
                priceView.setText(weeklyPrice);
                periodView.setText("per week");
                trialView.setText("1st Week FREE");
                if (AppUtils.isNetworkAvailable(context)) {
                    // The description is rewritten only while a network is available; otherwise it
                    // keeps its previous text.
                    descriptionView.setText(getString(R.string.before_saving_rate) + " " + weeklyPrice + " per week " + getString(R.string.saving_text));
                }
            }
        });
        monthlyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                monthlyButton.setBackgroundResource(R.drawable.round_corner_buttons);
                monthlyButton.setTextColor(getResources().getColor(R.color.white));
                weeklyButton.setTextColor(getResources().getColor(R.color.linesCol));
                weeklyButton.setBackgroundResource(R.color.plan_unselected);
                selectedPlan = 2;
                // Reads the first pricing phase of the first offer of products.get(0) directly, so
                // showProducts must already have filled the list. requireNonNull throws if the
                // formatted price is null.
                String price = ((ProductDetails) products.get(0)).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                Objects.requireNonNull(price);
                priceView.setText(price);
                periodView.setText("per month");
                trialView.setText("1st Month FREE");
                if (AppUtils.isNetworkAvailable(context)) {
                    descriptionView.setText(getString(R.string.before_saving_rate) + " " + price + " per month " + getString(R.string.saving_text));
                }
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        purchaseCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (AppUtils.isNetworkAvailable(context)) {
                    // An empty list means the product query has not returned yet. The connection
                    // is started again, which leads to a fresh query, instead of launching a flow.
                    if (products.size() > 0) {
                        if (selectedPlan == 1) {
                            launchPurchaseFlow((ProductDetails) products.get(1));
                        } else if (selectedPlan == 2) {
                            launchPurchaseFlow((ProductDetails) products.get(0));
                        } else {
                            Toast.makeText(context, "Please select a plan!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        startConnection();
                        Toast.makeText(context, "Product list not initialised yet..", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showNoInternetDialog();
                }
            }
        });
    }

    private void initBillingClient() {
        subscribed = subscriptionManager.isPurchased();
        // Pending purchases are enabled on the builder, and every purchase update from the library
        // is routed to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener((billingResult, list) -> onPurchasesUpdated(billingResult, list)).build();
    }

    private void onPurchasesUpdated(BillingResult billingResult, List list) {
        Log.d("BillingActivity", "onCreate: billing client listener");
        // Only response code 0 with a non-null list is treated as purchases. Code 1 shows a
        // cancellation toast, code 3 a payment-failure toast, and any other code shows the
        // result's own text.
        if (billingResult.getResponseCode() != 0 || list == null) {
            if (billingResult.getResponseCode() == 1) {
                Toast.makeText(context, "User cancelled..", Toast.LENGTH_SHORT).show();
                Log.d("BillingActivity", "onCreate: User cancelled purchase");
            } else if (billingResult.getResponseCode() == 3) {
                Toast.makeText(context, "Payment Failed.. Please try later", Toast.LENGTH_SHORT).show();
                Log.d("BillingActivity", "onCreate: Payment failed");
            } else {
                Toast.makeText(context, "" + billingResult.toString(), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Each purchase in the update is acknowledged on its own; the log line prints its
            // product ID list.
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Purchase purchase = (Purchase) it.next();
                Log.d("BillingActivity", "Order ID: " + purchase.getProducts());
                handlePurchase(purchase);
            }
        }
    }

    private void showProducts(BillingResult billingResult, List productDetailsList) {
        // Clearing first means that repeated queries, such as one after a reconnect, replace the
        // entries instead of duplicating them.
        products.clear();
        products.addAll(productDetailsList);
        selectedPlan = 1;
        // UI changes go through runOnUiThread because this runs from the query callback;
        // ProductListUpdater reads the list back by index.
        runOnUiThread(new ProductListUpdater(this));
        Log.d("BillingActivity", "showProducts: list after " + products);
    }

    private void onPurchaseAcknowledged(AcknowledgePurchaseParams acknowledgePurchaseParams, Purchase purchase, BillingResult billingResult) {
        Log.d("BillingActivity", "verifySubPurchase: " + acknowledgePurchaseParams.toString() + " billingResult - " + billingResult.toString());
        // Only response code 0 leads to saving; any other result leaves the purchase unrecorded
        // locally, with only the log line above.
        if (billingResult.getResponseCode() == 0) {
            saveSubscription(purchase);
        }
    }

    private void showNoInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(getLayoutInflater().inflate(R.layout.checkresponse_dialog, null));
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        TextView headingTv = dialog.findViewById(R.id.subscribe_tv);
        TextView descriptionTv = dialog.findViewById(R.id.claim_tv);
        Button retryButton = dialog.findViewById(R.id.second_tv);
        Button exitButton = dialog.findViewById(R.id.first_tv);
        // The shared dialog layout is reused: its heading is hidden and its two buttons are
        // relabelled Retry and Exit.
        headingTv.setVisibility(View.GONE);
        descriptionTv.setText("Please connect your device to internet and try again.");
        retryButton.setText("Retry");
        exitButton.setText("Exit");
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.cancel();
                finish();
                // Finishing and starting a new BillingActivity reruns onCreate, which repeats the
                // network check and, if it passes, connects billing.
                startActivity(new Intent(BillingActivity.this, BillingActivity.class));
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.cancel();
                finish();
            }
        });
        dialog.show();
    }

    void startConnection() {
        Log.d("BillingActivity", "establishConnection: start connection ");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("BillingActivity", "onBillingSetupFinished: " + billingResult.toString());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProducts();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects straight away on disconnect; each successful setup queries the
                // products again.
                startConnection();
            }
        });
    }

    void launchPurchaseFlow(ProductDetails productDetails) {
        // The purchase is tied to the product's first subscription offer through that offer's
        // token.
        ImmutableList productDetailsParamsList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken()).build());
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
        // The outcome arrives later in onPurchasesUpdated, not as this call's return value.
        billingClient.launchBillingFlow(this, billingFlowParams);
    }


    void saveSubscription(Purchase purchase) {
        // Any exception in this block is only logged, and the navigation to MainActivity at its
        // end is then skipped.
        try {
            Log.d("BillingActivity", "saveData: inside");
            progressDialog.setMessage("Please wait..");
            progressDialog.setCancelable(false);
            // The progress dialog and the toast below are posted to the UI thread because this
            // runs from the acknowledgement callback.
            runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog.show();
                }
            });
            Log.d("BillingActivity", "saveData: productID: " + purchase.getProducts());
            // Purchase time is in epoch milliseconds, and the string round trip gives back the
            // same long.
            Date purchaseStartDate = new Date(Long.parseLong(String.valueOf(purchase.getPurchaseTime())));
            Calendar purchaseEndDate = Calendar.getInstance();
            purchaseEndDate.setTime(purchaseStartDate);
            // Weekly plans end seven days after purchase, monthly plans one month after.
            if (purchase.getProducts().get(0).equalsIgnoreCase("subscribe_pdf_weekly")) {
                purchaseEndDate.add(Calendar.DAY_OF_WEEK, 7);
            } else if (purchase.getProducts().get(0).equalsIgnoreCase("subscribe_pdf_monthly")) {
                purchaseEndDate.add(Calendar.MONTH, 1);
            }
            // Both dates are stored as Date.toString text. A product ID matching neither plan
            // leaves the end date equal to the start. For the monthly plan, a start on day 31
            // lands on the last day of a shorter month, because Calendar.add clamps the day.
            subscriptionManager.updatePurchase(purchase.getOrderId(), purchase.getPurchaseToken(), String.valueOf(purchaseStartDate), String.valueOf(purchaseEndDate.getTime()));
            subscriptionManager.updatePurchaseStatus(true);
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, "Subscription Activated, Enjoy!", Toast.LENGTH_SHORT).show();
                }
            });
            Log.d("BillingActivity", "saveData: saved");
            Log.d("BillingActivity", "saveData: purchaseEndDate:" + purchaseEndDate.getTime());
            // Once saved, MainActivity opens and this screen finishes, so returning does not show
            // the subscription screen again.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } catch (Exception e) {
            Log.d("BillingActivity", "saveData: " + e);
        }
    }

    void queryProducts() {
        // This order sets the indexes the rest of the class relies on: monthly first, weekly
        // second. Both are requested as subscription products.
        ImmutableList productList = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder().setProductId("subscribe_pdf_monthly").setProductType("subs").build(), QueryProductDetailsParams.Product.newBuilder().setProductId("subscribe_pdf_weekly").setProductType("subs").build());
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(productList).build(), (billingResult, list) -> showProducts(billingResult, list));
    }

    void handlePurchase(Purchase purchase) {
        // Acknowledges by purchase token; the callback also gets the params and the purchase, so
        // onPurchaseAcknowledged can save it on success.
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> onPurchaseAcknowledged(acknowledgePurchaseParams, purchase, billingResult));
    }
}
