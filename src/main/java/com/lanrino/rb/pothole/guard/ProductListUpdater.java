/*
 * Runnable that BillingActivity.showProducts posts to the UI thread once the products arrive. It
 * reads the first pricing phase of each product's first offer and stores the formatted prices back
 * into the activity. It then shows the weekly plan as the default, matching selectedPlan 1, which
 * is set just before posting.
 */
package com.lanrino.rb.pothole.guard;

import com.android.billingclient.api.ProductDetails;

import java.util.Objects;

import util.AppUtils;

class ProductListUpdater implements Runnable {
    final BillingActivity activity;

    ProductListUpdater(BillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Index 1 is read as the weekly product and index 0 as the monthly one, so both must be
        // present or get throws.
        String weeklyPriceText = ((ProductDetails) activity.products.get(1)).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        Objects.requireNonNull(weeklyPriceText);
        activity.weeklyPrice = weeklyPriceText;
        activity.priceView.setText(weeklyPriceText);
        activity.periodView.setText("per week");
        activity.trialView.setText("1st Week FREE");

        String monthlyPriceText = ((ProductDetails) activity.products.get(0)).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        Objects.requireNonNull(monthlyPriceText);
        activity.monthlyPrice = monthlyPriceText;

        if (AppUtils.isNetworkAvailable(activity.context)) {
            activity.descriptionView.setText(activity.getString(R.string.before_saving_rate) + " " + activity.weeklyPrice + " per week " + activity.getString(R.string.saving_text));
        }

    }
}
