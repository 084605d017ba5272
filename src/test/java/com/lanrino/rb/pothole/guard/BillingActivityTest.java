package com.lanrino.rb.pothole.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import app.lanbevel.RbDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    private final RbDatabaseHelper db = new RbDatabaseHelper(RuntimeEnvironment.getApplication());

    @After
    public void clearPurchases() {
        BillingClient.clearTestPurchases();
    }

    private static BillingActivity open() {
        BillingActivity activity = Robolectric.setupActivity(BillingActivity.class);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String text(BillingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(BillingActivity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    // The unselected plan's background and text colours
    private static void assertUnselected(BillingActivity activity, int buttonId) {
        Button button = activity.findViewById(buttonId);
        assertEquals(activity.getColor(R.color.plan_unselected), ((ColorDrawable) button.getBackground()).getColor());
        assertEquals(activity.getColor(R.color.linesCol), button.getCurrentTextColor());
    }

    @Test
    public void plansPricesAndSwitchThenFlowEndsUnpaid() {
        BillingActivity activity = open();
        assertEquals("$1.49", text(activity, R.id.price_tv));
        assertEquals("per week", text(activity, R.id.period_tv));
        assertTrue(text(activity, R.id.description_text).contains(" $1.49 per week "));

        click(activity, R.id.btnPayonemonth);
        assertEquals("$4.99", text(activity, R.id.price_tv));
        assertEquals("per month", text(activity, R.id.period_tv));
        assertEquals("1st Month FREE", text(activity, R.id.title_tv));
        assertTrue(text(activity, R.id.description_text).contains(" $4.99 per month "));
        assertUnselected(activity, R.id.btnPayweekly);

        click(activity, R.id.btnPayweekly);
        assertEquals("$1.49", text(activity, R.id.price_tv));
        assertEquals("1st Week FREE", text(activity, R.id.title_tv));
        assertUnselected(activity, R.id.btnPayonemonth);

        click(activity, R.id.btnsub_layout);
        assertEquals("User cancelled..", ShadowToast.getTextOfLatestToast());
        assertFalse(db.isPurchased());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deliveredPurchaseIsAcknowledgedSavedAndOpensMain() throws Exception {
        long time = 1704067200000L;
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.9\",\"productIds\":[\"subscribe_pdf_weekly\"],\"purchaseTime\":"
                + time + ",\"purchaseToken\":\"tok-w\",\"purchaseState\":1}", "sig");
        BillingClient.addTestPurchase(purchase);
        BillingActivity activity = open();
        click(activity, R.id.btnsub_layout);

        assertTrue(purchase.isAcknowledged());
        assertTrue(db.isPurchased());
        assertEquals("tok-w", db.getPurchaseToken());
        assertEquals(String.valueOf(new Date(time)), db.getPurchaseTime());
        // A weekly plan ends seven days after the purchase
        assertEquals(String.valueOf(new Date(time + 7 * 86400000L)), db.getPurchaseEndTime());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noNetworkShowsDialogWhoseRetryReopens() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        BillingActivity activity = open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please connect your device to internet and try again.",
                ((TextView) dialog.findViewById(R.id.claim_tv)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.subscribe_tv).getVisibility());

        dialog.findViewById(R.id.second_tv).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(BillingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
