/*
 * Robolectric tests of the home screen's start-up and card flows. Each test seeds state through
 * RbDatabaseHelper, the billing test purchases, the firestore.dir folder, connectivity, location
 * and permissions. launch() then builds a fresh MainActivity and idles the main looper so start-up
 * checks and AsyncTask results have landed. Assertions read the database rows, the activity's
 * initialiser fields, the latest dialog or toast, and the next started activity. Process-wide
 * state is reset after each test so tests stay independent.
 */
package com.lanrino.rb.pothole.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import app.lanbevel.RbDatabaseHelper;
import model.SystemConfig;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, kept as a long so 60 * DAY cannot overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private RbDatabaseHelper db;

    @Before
    public void setUp() {
        Host.register();
        // AsyncTask work runs at once; its results still go through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // Built on the same application context, so it sees the rows the activity writes.
        db = new RbDatabaseHelper(app);
    }

    @After
    public void tearDown() {
        // The property and the billing test purchases are process-wide and would otherwise reach
        // the next test.
        System.clearProperty("firestore.dir");
        BillingClient.clearTestPurchases();
    }

    private MainActivity launch() {
        // Each call builds a new activity. A second call in one test re-runs start-up against the
        // state the first left behind.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private void storeInitializer() {
        // launch() exposes these two rows as initialiser and publicInitialiser. The empty first
        // field and the fixed date are not checked.
        db.insertSystemConfig(new SystemConfig("", "initializer", "K1", "01-01-2024 00:00:00"));
        db.insertSystemConfig(new SystemConfig("", "pub_initializer", "I1", "01-01-2024 00:00:00"));
    }

    private static String configValue(ArrayList rows, int i) {
        return ((SystemConfig) rows.get(i)).getConfigValue();
    }

    private static Purchase purchase(String product, long time, int state) throws Exception {
        // purchaseTime is epoch milliseconds and the token is always tok-1. The tests pass state 1
        // for a purchase that counts and 2 for one that must not.
        return new Purchase("{\"orderId\":\"GPA.1\",\"productIds\":[\"" + product + "\"],\"purchaseTime\":" + time
                + ",\"purchaseToken\":\"tok-1\",\"purchaseState\":" + state + ",\"acknowledged\":true,\"autoRenewing\":true}", "sig");
    }

    private static Dialog click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        // Returns the latest dialog after the click, which is the same dialog when the click
        // opened nothing new.
        return ShadowDialog.getLatestDialog();
    }

    private void noNetwork() {
        // A null active network is what the activity sees as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    // No stored initializer, document missing: nothing kept; once it is there, the card fetches
    // it and stores it encrypted with the key store's key (value and IV)
    @Test
    public void startFetchesInitializerAndCardFetchesAgain() throws Exception {
        // An empty folder as the document store, so the first launch finds no initializer
        // document.
        File store = folder.newFolder("firestore");
        System.setProperty("firestore.dir", store.getPath());
        MainActivity activity = launch();
        assertEquals("", activity.initialiser);
        assertEquals(0, db.getSystemConfigs().size());

        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // The document path is keyed by the installed versionName and versionCode.
        File doc = new File(store, "DTInitializer/" + info.versionName + "_" + info.versionCode + ".properties");
        doc.getParentFile().mkdirs();
        Files.write(doc.toPath(), "initializer=plain-secret\n".getBytes(StandardCharsets.UTF_8));
        // The click fetches again now that the document exists.
        activity.findViewById(R.id.cardPrimary).performClick();
        ShadowLooper.idleMainLooper();

        ArrayList rows = db.getSystemConfigs();
        // Row 0 holds the Base64 ciphertext and row 1 the Base64 IV.
        assertEquals(2, rows.size());
        assertNotEquals("plain-secret", configValue(rows, 0));
        // The activity keeps the stored ciphertext, not the plain value.
        assertEquals(configValue(rows, 0), activity.initialiser);
        // Works because Host.register installed the key store provider.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, (SecretKey) keyStore.getKey("potholeGuardInitializer", null),
                new IvParameterSpec(Base64.getDecoder().decode(configValue(rows, 1))));
        // Decrypting row 0 with row 1 as the IV must restore the document's plain value, which
        // shows that the pair and the key match.
        assertEquals("plain-secret", new String(cipher.doFinal(Base64.getDecoder().decode(configValue(rows, 0))), StandardCharsets.UTF_8));
    }

    // A stored initializer is read from SYSTEM_CONFIG; the trial card shows for an unpaid user
    @Test
    public void startReadsStoredInitializer() {
        storeInitializer();
        MainActivity activity = launch();
        assertEquals("K1", activity.initialiser);
        assertEquals("I1", activity.publicInitialiser);
        // No purchase row is stored, so the user is unpaid.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.cardTrial).getVisibility());
    }

    // No network and nothing stored: the no-internet dialog
    @Test
    public void startWithoutNetworkShowsNoInternetDialog() {
        noNetwork();
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The no-internet dialog is shown during launch.
        assertTrue(dialog.isShowing());
        assertEquals("Please connect your device to internet and try again.",
                ((TextView) dialog.findViewById(R.id.layout_text)).getText().toString());
    }

    // Unpaid clears the purchase row; a purchase within its period is stored as active
    @Test
    public void subscriptionCheckClearsUnpaidAndStoresActivePurchase() throws Exception {
        // A purchase row marked paid while billing reports no purchase.
        db.updatePurchase("GPA.0", "old-token", "t", "");
        db.updatePurchaseStatus(true);
        launch();
        // Start-up clears both the token and the paid flag.
        assertEquals("", db.getPurchaseToken());
        assertFalse(db.isPurchased());

        // One day old, inside a monthly period, so it is stored as active with its token.
        BillingClient.addTestPurchase(purchase("subscribe_pdf_monthly", System.currentTimeMillis() - DAY, 1));
        launch();
        assertTrue(db.isPurchased());
        assertEquals("tok-1", db.getPurchaseToken());
    }

    // A purchase beyond its period: renewed (end time moved past now) when purchased, else inactive
    @Test
    public void expiredPurchaseRenewedOnlyWhenPurchased() throws Exception {
        long old = System.currentTimeMillis() - 60 * DAY;
        BillingClient.addTestPurchase(purchase("subscribe_pdf_weekly", old, 1));
        launch();
        assertTrue(db.isPurchased());
        // The end time is stored in Date.toString form, which this pattern parses; after renewal
        // it lies in the future.
        assertTrue(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH).parse(db.getPurchaseEndTime()).after(new Date()));

        BillingClient.clearTestPurchases();
        // The same old purchase with state 2 is marked inactive and its end time cleared, but its
        // token is kept.
        BillingClient.addTestPurchase(purchase("subscribe_pdf_weekly", old, 2));
        launch();
        assertFalse(db.isPurchased());
        assertEquals("tok-1", db.getPurchaseToken());
        assertEquals("", db.getPurchaseEndTime());
    }

    // Offline start: the stored end time decides; before it the row stays, after it purchases are queried
    @Test
    public void offlineStartQueriesPurchasesOnlyAfterStoredEndTime() {
        noNetwork();
        // String.valueOf(Date) writes the form the activity parses. A day ahead keeps the paid row
        // without any query.
        db.updatePurchase("GPA.0", "old-token", "t", String.valueOf(new Date(System.currentTimeMillis() + DAY)));
        db.updatePurchaseStatus(true);
        launch();
        assertTrue(db.isPurchased());

        // A day in the past: purchases are queried, none exist, and the row is cleared.
        db.updatePurchase("GPA.0", "old-token", "t", String.valueOf(new Date(System.currentTimeMillis() - DAY)));
        launch();
        assertFalse(db.isPurchased());
        assertEquals("", db.getPurchaseToken());
    }

    // First card: GPS off → location dialog; on → tip → severity (none → toast) → DetectorActivity
    @Test
    public void primaryCardStartsTripAfterTipAndSeverity() {
        storeInitializer();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the card stops at the location dialog.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = launch();

        activity.findViewById(R.id.cardPrimary).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Please enable your Location to start.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.layout_text)).getText().toString());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.findViewById(R.id.cardPrimary).performClick();
        ShadowLooper.idleMainLooper();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("Next", ((Button) tip.findViewById(R.id.buttonSubmit)).getText().toString());
        // Next on the tip opens the severity dialog.
        Dialog severity = click(tip, R.id.buttonSubmit);
        ((CheckBox) severity.findViewById(R.id.check_severe)).setChecked(false);
        ((CheckBox) severity.findViewById(R.id.check_high)).setChecked(false);
        ((CheckBox) severity.findViewById(R.id.check_medium)).setChecked(false);
        // With these boxes unchecked, submit only shows a toast and starts nothing.
        click(severity, R.id.buttonSubmit);
        assertEquals("Please select at least one severity level..", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((CheckBox) severity.findViewById(R.id.check_high)).setChecked(true);
        // One box checked again is enough to start a trip.
        click(severity, R.id.buttonSubmit);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetectorActivity.class.getName(), started.getComponent().getClassName());
        // The first card passes isPremium false, with both stored initializer values as extras.
        assertFalse(started.getBooleanExtra("isPremium", true));
        assertEquals("K1", started.getStringExtra("initialiseK"));
        assertEquals("I1", started.getStringExtra("initialiseI"));
    }

    // Refused permissions are told, not asked for again at once
    @Test
    public void refusedPermissionsAreNotAskedAgainAtOnce() {
        storeInitializer();
        MainActivity activity = launch();
        // No permission is granted, so the click requests them.
        activity.findViewById(R.id.cardPrimary).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Both permissions are denied in the result delivered to the activity.
        activity.onRequestPermissionsResult(3, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The same request object means the denial made no new request.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    // Second card: image resolution first (kept), then tip and severity → isPremium true
    @Test
    public void secondaryCardAsksImageResolutionFirst() {
        storeInitializer();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = launch();

        activity.findViewById(R.id.cardSecondary).performClick();
        ShadowLooper.idleMainLooper();
        // Choosing high resolution stores isHighImageResolution and opens the tip dialog.
        Dialog tip = click(ShadowDialog.getLatestDialog(), R.id.layoutHigh);
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isHighImageResolution", false));
        Dialog severity = click(tip, R.id.buttonSubmit);
        // Submitting with the default boxes starts the trip.
        click(severity, R.id.buttonSubmit);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetectorActivity.class.getName(), started.getComponent().getClassName());
        // The second card passes isPremium true.
        assertTrue(started.getBooleanExtra("isPremium", false));
        assertEquals("K1", started.getStringExtra("initialiseK"));
    }
}
