/*
 * Runs the app's home screen, which gates every route into the detector behind a stored pair of
 * config values, the needed permissions and GPS. LoadInitialDataTask reads the pair and the
 * premium flag from the local RbDatabaseHelper. If the pair is missing or the app version changed,
 * it fetches a new value from Firestore, and SaveInitialiserTask encrypts it with an Android
 * keystore key and writes it back. In parallel, onCreate may query Google Play Billing
 * subscriptions, and handlePurchases records each purchase's order, token and computed expiry in
 * the same database. The card taps then lead through a chain of dialogs that ends in openDetector,
 * which hands the pair to DetectorActivity.
 */
package com.lanrino.rb.pothole.guard;

import com.google.android.gms.tasks.OnFailureListener;

import com.android.billingclient.api.QueryPurchasesParams;

import util.Logger;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.lanbevel.RbDatabaseHelper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import model.SystemConfig;
import util.AppUtils;
import util.PreferenceType;

/**
 * Implements the navigation listener so that drawer item taps arrive at onNavigationItemSelected,
 * which setupDrawer registers.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static final Logger LOGGER = new Logger();

    /**
     * Created in initViews. It is read and written by both background tasks and by the billing
     * callback for purchase records, the purchase status and the system config rows.
     */
    RbDatabaseHelper dataStore;
    /**
     * Set on the background thread by LoadInitialDataTask from dataStore.isPurchased().
     * setupDrawer reads it afterwards to choose between the trial card and the premium layout.
     */
    boolean premium = false;
    /**
     * An empty initialiser means the config is not loaded, and every path towards the detector
     * checks for that and reloads instead. After a database load the pair holds stored rows 0 and
     * 1. After a Firestore fetch initialiser briefly holds the fetched text, until
     * SaveInitialiserTask replaces it with Base64 ciphertext and sets publicInitialiser to the
     * Base64 IV.
     */
    String initialiser = "", publicInitialiser = "";
    private CardView cardPrimary, cardSecondary, cardSavedTrips, cardTrial;
    private ImageButton buttonMenu;
    Button buttonBilling;
    LinearLayout premiumLayout;
    FirebaseFirestore firestore;
    /**
     * Mirrors the three severity preferences. showSeverityDialog loads them and its checkbox
     * listeners keep them in sync. At least one must be true before the detector can be opened.
     */
    boolean detectHigh, detectMedium, detectLow;
    Context context;
    DrawerLayout drawerLayout;
    Toolbar toolbar;
    TextView titleView;
    NavigationView navigationView;
    View navHeader;
    private Integer threshold = 90;
    protected int pendingCount = 0;
    protected int completedCount = 0;
    /**
     * Passed to startActivityForResult for the location settings screen so that onActivityResult
     * can resume the right flow. 4300 continues the primary card's route to
     * showResolutionDialog(false), and 4301 continues the secondary card's route to
     * showImageResolutionDialog.
     */
    int locationRequestCode = 4300, resolutionRequestCode = 4301;
    /**
     * handlePurchases overwrites these for each purchase in turn, so after a query they describe
     * the last purchase in the returned list.
     */
    boolean reserved = false, subscribed = false, isPurchaseValid = false;
    String subscriptionId = "";

    /**
     * Must run after setContentView, since it looks up views in the inflated layout. The task it
     * starts later calls setupDrawer, which relies on toolbar, navigationView, cardTrial and
     * premiumLayout being bound here.
     */
    private void initViews() {
        context = this;
        dataStore = new RbDatabaseHelper(this);

        cardPrimary = findViewById(R.id.cardPrimary);
        cardSecondary = findViewById(R.id.cardSecondary);
        cardSavedTrips = findViewById(R.id.cardSavedTrips);
        buttonMenu = findViewById(R.id.buttonMenu);
        buttonBilling = findViewById(R.id.button_billing);
        toolbar = findViewById(R.id.toolbar);
        navigationView = findViewById(R.id.navigation_view);
        titleView = findViewById(R.id.txtTitle);
        cardTrial = findViewById(R.id.cardTrial);
        premiumLayout = findViewById(R.id.layout_premium);

        // Runs asynchronously. onCreate goes on to set listeners and check purchases while the
        // non-cancelable progress dialog is showing.
        new LoadInitialDataTask().execute();
    }


    // true only when every result is PERMISSION_GRANTED
    private static boolean allPermissionsGranted(@NonNull int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    private void setClickListeners() {
        // Gate order for the primary route: config loaded, then permissions, then GPS on, then the
        // resolution tip dialog.
        cardPrimary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the config pair is still empty, a tap only reloads it and does not
                // continue. The user has to tap again once loading finishes.
                if (initialiser.equalsIgnoreCase("")) {
                    new LoadInitialDataTask().execute();
                } else {
                    if (hasRequiredPermissions()) {
                        if (isLocationDisabled()) {
                            // The request code makes onActivityResult re-check GPS and resume this
                            // same route after the user returns from settings.
                            showLocationDialog(locationRequestCode);
                        } else {
                            // false is carried through the tip and severity dialogs into
                            // openDetector as the "isPremium" extra. The secondary route passes
                            // true instead, via showImageResolutionDialog.
                            showResolutionDialog(false);
                        }
                    } else {
                        requestAppPermissions();
                    }
                }
            }
        });

        // Same gates as the primary card, but this route first asks for the image resolution and
        // uses resolutionRequestCode when GPS is off.
        cardSecondary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (initialiser.equalsIgnoreCase("")) {
                    new LoadInitialDataTask().execute();
                } else {
                    if (hasRequiredPermissions()) {
                        if (isLocationDisabled()) {
                            showLocationDialog(resolutionRequestCode);
                        } else {
                            showImageResolutionDialog();
                        }
                    } else {
                        requestAppPermissions();
                    }
                }
            }
        });

        cardSavedTrips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SavedTripsActivity.class));
            }
        });

        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        // Closes the drawer before starting BillingActivity, so the drawer is already shut when
        // the user comes back.
        buttonBilling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(MainActivity.this,BillingActivity.class));
            }
        });
    }

    /**
     * Only the GPS provider counts, so a device with network location alone is treated as
     * disabled. If the check throws, gps_enabled stays false and location is reported as disabled.
     */
    private boolean isLocationDisabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            Log.d("MainActivity", "checkLocationSetting: GPS Provider Enabler check failed : ");
            ex.printStackTrace();
        }

        return !gps_enabled;
    }

    /**
     * Builds a new BillingClient on each call and connects. When setup succeeds, it queries "subs"
     * purchases and hands them to handlePurchases. onCreate calls this only when the device is
     * online, when no end time is stored, or when the stored end time has passed.
     */
    private void queryPurchases() {
        BillingClient billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener((billingResult, list) -> onPurchasesUpdated(billingResult, list))
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // If setup does not return OK, nothing is queried or written, so the previously
                // stored purchase status stays in force.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                            .setProductType("subs")
                            .build(), (queryResult, purchases) -> handlePurchases(queryResult, purchases));
                }
            }

            // Records every purchase in the list, each one overwriting the last, so the final
            // purchase decides the stored state. An empty list clears the record and stores a
            // false status. A non-OK result writes nothing at all.
            private void handlePurchases(BillingResult result, List list) {
                //check billing responseCode OK
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    //check list is >0
                    if (list.size() > 0) {
                        //loop through each purchase details
                        for (Object purchaseItem : list) {
                            // The list is raw, so each item is cast to Purchase.
                            Purchase purchase = (Purchase) purchaseItem;
                            Log.d("MainActivity", "onBillingSetupFinished: " + purchase.getProducts());

                            //check subscription is getting active or not
                            if (purchase.isAutoRenewing()) {
                                // Auto-renewing sets the monthly id even when the purchased
                                // product is weekly.
                                subscriptionId = "subscribe_pdf_monthly";
                                subscribed = true;
                            } else {
                                subscriptionId = "";
                                subscribed = false;
                            }

                            isPurchaseValid = acknowledgePurchase(purchase);

                            //purchase is valid or not
                            if (isPurchaseValid) {
                                //to get purchase date and time in ms and convert it to date
                                Date strPurDate = new Date(Long.parseLong((String.valueOf(purchase.getPurchaseTime()))));
                                //current date
                                Date strCurrentDate = Calendar.getInstance().getTime();

                                // creating a instance of Calendar and setting the date to it.
                                Calendar c = Calendar.getInstance();
                                // The calendar starts at the purchase time and is advanced by one
                                // plan period to get the first expiry: seven days for the weekly
                                // product, one month for the monthly one. For example, a monthly
                                // plan bought on 10 Jan first expires on 10 Feb.
                                c.setTime(strPurDate);

                                //it add up Days or Month to that instance of calendar object with Purchased date...on the basis of plan
                                if (purchase.getProducts().get(0).equalsIgnoreCase("subscribe_pdf_weekly")) {
                                    c.add(Calendar.DAY_OF_WEEK, 7);
                                } else if (purchase.getProducts().get(0).equalsIgnoreCase("subscribe_pdf_monthly")) {
                                    c.add(Calendar.MONTH, 1);
                                }
                                // get the Calendar date as date object
                                Date expairedDate = c.getTime();

                                Log.d("MainActivity", "onCreate: strCurrentDate " + strCurrentDate);
                                // Past the first period, the subscription is rolled forward only
                                // when the device is online and the purchase state is PURCHASED.
                                // Otherwise it is recorded as expired with an empty end time.
                                if (strCurrentDate.after(expairedDate)) {
                                    int purchaseState = purchase.getPurchaseState();
                                    if (AppUtils.isNetworkAvailable(context) && (purchaseState == Purchase.PurchaseState.PURCHASED)) {
                                        //add plan periods until the expiry date is after the current date
                                        do {
                                            // Keeps adding whole periods until expiry is strictly
                                            // after now; an exact tie adds one more. Example: a
                                            // weekly plan bought 1 Mar and checked 20 Mar gives 8
                                            // Mar, then 15 Mar, then 22 Mar, where the loop stops.
                                            if (purchase.getProducts().get(0).equalsIgnoreCase("subscribe_pdf_weekly")) {
                                                c.add(Calendar.DAY_OF_WEEK, 7);
                                            } else if (purchase.getProducts().get(0).equalsIgnoreCase("subscribe_pdf_monthly")) {
                                                c.add(Calendar.MONTH, 1);
                                            }
                                            expairedDate = c.getTime();
                                        } while (strCurrentDate.after(expairedDate) || strCurrentDate.compareTo(expairedDate) == 0);

                                        // Both dates are stored as Date.toString text. onCreate
                                        // parses the end time back on the next launch to decide
                                        // whether to query billing again.
                                        dataStore.updatePurchase(purchase.getOrderId(), purchase.getPurchaseToken(), String.valueOf(strPurDate), String.valueOf(expairedDate));
                                        dataStore.updatePurchaseStatus(true);
                                        Log.d("MainActivity", "onCreate: subscription valid");
                                        Log.d("MainActivity", "onCreate: end time " + expairedDate);
                                    } else {
                                        // The no-internet dialog is offered, but the purchase is
                                        // still written as expired below.
                                        if(!AppUtils.isNetworkAvailable(context)){
                                            showNoInternetDialog();
                                        }

                                        // The empty end time makes onCreate query billing again on
                                        // the next launch, whether or not the device is online.
                                        dataStore.updatePurchase(purchase.getOrderId(), purchase.getPurchaseToken(), String.valueOf(strPurDate), "");
                                        dataStore.updatePurchaseStatus(false);
                                        Log.d("MainActivity", "onCreate: subscription expired");
                                    }
                                } else {
                                    // Still inside the first period, so the first expiry is stored
                                    // as it is, with no rolling forward.
                                    dataStore.updatePurchase(purchase.getOrderId(), purchase.getPurchaseToken(), String.valueOf(strPurDate), String.valueOf(expairedDate));
                                    dataStore.updatePurchaseStatus(true);
                                    Log.d("MainActivity", "onCreate: subscription valid");
                                }
                            } else {
                                dataStore.updatePurchase("", "", "", "");
                                dataStore.updatePurchaseStatus(false);
                            }
                        }
                    } else {
                        // No subscription was returned, so the stored purchase data is cleared and
                        // the status is set to not purchased.
                        dataStore.updatePurchase("", "", "", "");
                        dataStore.updatePurchaseStatus(false);
                        Log.d("MainActivity", "queryPurchasesAsync: Oops, No purchase found.");
                    }
                }
            }
        });
    }

    boolean acknowledgePurchase(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            return true;
        } else {
            return true;
        }
    }

    /**
     * Camera and fine location are always required. Write-storage is checked only below API 33
     * (TIRAMISU), from which point it is treated as granted.
     */
    private boolean hasRequiredPermissions() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            return true;
        } else {
            return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    private static void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
    }


    /**
     * The flag becomes the "isPremium" extra, and the pair goes out as "initialiseK" and
     * "initialiseI". If the pair is empty by now, it reloads instead and the detector is not
     * started.
     */
    private void openDetector(boolean isResolutionDialogShown) {
        if (initialiser.equalsIgnoreCase("")) {
            new LoadInitialDataTask().execute();
        } else {
            startActivity(new Intent(MainActivity.this, DetectorActivity.class).putExtra("isPremium", isResolutionDialogShown).putExtra("initialiseK", initialiser).putExtra("initialiseI", publicInitialiser));
        }
    }

    private void requestAppPermissions() {
        // The explanatory toast appears only when the system reports a rationale for all three
        // permissions.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, "Camera,Location & Storage permission is required for this application", Toast.LENGTH_LONG).show();
        }
        // Request code 3 is the value onRequestPermissionsResult checks. From API 33 only camera
        // and location are requested, matching hasRequiredPermissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION}, 3);
            // No need to request writer permission
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        }
    }

    /**
     * Each checkbox saves its preference as soon as it is toggled, so choices persist even if the
     * dialog is dismissed without submitting. The views map one level down: checkSevere to
     * detectPotholeHigh, checkHigh to detectPotholeMedium, and checkMedium to detectPotholeLow.
     */
    private void showSeverityDialog(boolean isResolutionDialogShown) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_detection_severity, null));
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog is shown before its views are looked up, since the builder-set layout is only
        // installed when the dialog is shown. The show at the end is called on a dialog that is
        // already showing.
        dialog.show();
        final CheckBox checkSevere = dialog.findViewById(R.id.check_severe);
        final CheckBox checkHigh = dialog.findViewById(R.id.check_high);
        final CheckBox checkMedium = dialog.findViewById(R.id.check_medium);
        final ImageView iconSevere = dialog.findViewById(R.id.iconSevere);
        final ImageView iconHigh = dialog.findViewById(R.id.iconHigh);
        final ImageView iconMedium = dialog.findViewById(R.id.iconMedium);
        final Button buttonSubmit = dialog.findViewById(R.id.buttonSubmit);

        // All three default to true, so on first use every level starts selected.
        detectHigh = (boolean) AppUtils.getPreference(context, "detectPotholeHigh", PreferenceType.BOOLEAN, true);
        detectMedium = (boolean) AppUtils.getPreference(context, "detectPotholeMedium", PreferenceType.BOOLEAN, true);
        detectLow = (boolean) AppUtils.getPreference(context, "detectPotholeLow", PreferenceType.BOOLEAN, true);

        if (iconSevere != null) {
            Glide.with(context).load(R.drawable.a05_color_scheme_pothole_red2).into(iconSevere);
        }
        if (iconHigh != null) {
            Glide.with(context).load(R.drawable.a07_color_scheme_pothole_yellow).into(iconHigh);
        }
        if (iconMedium != null) {
            Glide.with(context).load(R.drawable.a06_color_scheme_pothole_green2).into(iconMedium);
        }
        if (checkSevere != null) {
            checkSevere.setChecked(detectHigh);
            checkSevere.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    AppUtils.savePreference(context, isChecked, "detectPotholeHigh");
                    detectHigh = isChecked;
                }
            });
        }
        if (checkHigh != null) {
            checkHigh.setChecked(detectMedium);
            checkHigh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    AppUtils.savePreference(context, isChecked, "detectPotholeMedium");
                    detectMedium = isChecked;
                }
            });
        }
        if (checkMedium != null) {
            checkMedium.setChecked(detectLow);
            checkMedium.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    AppUtils.savePreference(context, isChecked, "detectPotholeLow");
                    detectLow = isChecked;
                }
            });
        }
        if (buttonSubmit != null) {
            buttonSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tests the fields rather than the checkboxes; the listeners keep the two
                    // equal. With all three off, the dialog stays open with a hint.
                    if (!detectHigh && !detectMedium && !detectLow) {
                        Toast.makeText(context, "Please select at least one severity level..", Toast.LENGTH_SHORT).show();
                    } else {
                        dialog.cancel();
                        openDetector(isResolutionDialogShown);
                    }
                }
            });
        }
        dialog.show();
    }

    /**
     * Runs on every LoadInitialDataTask completion, so listeners are set again and visibility
     * follows the latest premium value. drawerLayout is assigned only here, so it is null until
     * the first load finishes.
     */
    private void setupDrawer() {
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        navHeader = navigationView.getHeaderView(0);

        if (premium) {
            cardTrial.setVisibility(View.GONE);
            premiumLayout.setVisibility(View.VISIBLE);
        } else {
            cardTrial.setVisibility(View.VISIBLE);
            premiumLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the tip step. Submit moves on to the severity dialog, carrying the flag along, and
     * close ends the flow without opening the detector.
     */
    private void showResolutionDialog(boolean isResolutionDialogShown) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_camera_resolution, null));
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        final ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);
        final ImageView iconTip = dialog.findViewById(R.id.iconTip);
        final Button buttonSubmit = dialog.findViewById(R.id.buttonSubmit);

        if (iconTip != null) {
            Glide.with(context).load(R.drawable.a04_detection_severity).into(iconTip);
        }
        if (buttonSubmit != null) {
            buttonSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    showSeverityDialog(isResolutionDialogShown);
                }
            });
        }
        if (buttonClose != null) {
            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });
        }
        dialog.show();
    }

    /**
     * Reuses the confirm-exit layout with its texts replaced. Retry runs LoadInitialDataTask
     * again, and Exit finishes the activity. It is used when the Firestore fetch or the
     * subscription rollover needs a connection.
     */
    private void showNoInternetDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_confirm_exit, null));
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        final TextView title = dialog.findViewById(R.id.layout_title);
        final TextView message = dialog.findViewById(R.id.layout_text);
        final Button confirm = dialog.findViewById(R.id.btn_confirm);
        final Button cancel = dialog.findViewById(R.id.btn_cancel);

        // Looks up the views only after show, when the layout is in place; these calls are not
        // null-checked.
        title.setVisibility(View.GONE);
        message.setText("Please connect your device to internet and try again.");
        confirm.setText("Retry");
        cancel.setText("Exit");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                new LoadInitialDataTask().execute();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Preselects from the isHighImageResolution preference, which defaults to low. Tapping a radio
     * button or its row saves the choice, closes the dialog and continues to
     * showResolutionDialog(true). Close ends the flow.
     */
    private void showImageResolutionDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_camera_resolution_image, null));
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        boolean isHighImageResolution = (boolean) AppUtils.getPreference(context, "isHighImageResolution", PreferenceType.BOOLEAN, Boolean.FALSE);

        final LinearLayout layoutHigh = dialog.findViewById(R.id.layoutHigh);
        final RadioButton radioHigh = dialog.findViewById(R.id.radioHigh);
        final LinearLayout layoutLow = dialog.findViewById(R.id.layoutLow);
        final RadioButton radioLow = dialog.findViewById(R.id.radioLow);
        final ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);

        if (isHighImageResolution) {
            radioHigh.setChecked(true);
        } else {
            radioLow.setChecked(true);
        }
        radioHigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioHigh.setChecked(true);
                radioLow.setChecked(false);
                AppUtils.savePreference(context, Boolean.TRUE, "isHighImageResolution");
                dialog.cancel();
                showResolutionDialog(true);
            }
        });
        layoutHigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radioHigh.setChecked(true);
                radioLow.setChecked(false);
                AppUtils.savePreference(context, Boolean.TRUE, "isHighImageResolution");
                dialog.cancel();
                showResolutionDialog(true);
            }
        });
        radioLow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radioHigh.setChecked(false);
                radioLow.setChecked(true);
                AppUtils.savePreference(context, Boolean.FALSE, "isHighImageResolution");
                dialog.cancel();
                showResolutionDialog(true);
            }
        });
        layoutLow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radioHigh.setChecked(false);
                radioLow.setChecked(true);
                AppUtils.savePreference(context, Boolean.FALSE, "isHighImageResolution");
                dialog.cancel();
                showResolutionDialog(true);
            }
        });
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Unknown item ids start nothing, but the drawer still closes and true is returned.
        int id = menuItem.getItemId();
        Intent newIntent;
        if (id == R.id.nav_trips) {
            newIntent = new Intent(this, SavedTripsActivity.class);
            startActivity(newIntent);
        } else if (id == R.id.nav_support) {
            newIntent = new Intent(this, ContactSupportActivity.class);
            startActivity(newIntent);
        } else if (id == R.id.nav_about) {
            newIntent = new Intent(this, AboutUsActivity.class);
            startActivity(newIntent);
        }
        drawerLayout.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * The request code passed in decides which flow onActivityResult resumes when the settings
     * screen returns.
     */
    public void showLocationDialog(int request) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_confirm_exit, null));
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        final TextView title = dialog.findViewById(R.id.layout_title);
        final TextView message = dialog.findViewById(R.id.layout_text);
        final Button confirm = dialog.findViewById(R.id.btn_confirm);
        final Button cancel = dialog.findViewById(R.id.btn_cancel);

        title.setVisibility(View.GONE);
        message.setText("Please enable your Location to start.");
        confirm.setText("Settings");
        cancel.setText("Cancel");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, request);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not used. GPS is re-checked directly, and a still-disabled state gives a
        // toast instead of a loop back into settings.
        if (requestCode == resolutionRequestCode) {
            if (isLocationDisabled()) {
                Toast.makeText(MainActivity.this, "Please manually enable Location.", Toast.LENGTH_SHORT).show();
            } else {
                showImageResolutionDialog();
            }
        } else if (requestCode == locationRequestCode) {
            // The primary route checks that the config pair is loaded before GPS, matching the
            // order of the card tap.
            if (initialiser.equalsIgnoreCase("")) {
                new LoadInitialDataTask().execute();
            } else if (isLocationDisabled()) {
                Toast.makeText(MainActivity.this, "Please manually enable Location.", Toast.LENGTH_SHORT).show();
            } else {
                showResolutionDialog(false);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: the layout must exist before initViews binds views, and the listeners
        // need those views bound.
        setContentView(R.layout.activity_main);

        initViews();

        setClickListeners();

        try {
            dataStore.isPurchased();
            String endTime = dataStore.getPurchaseEndTime();
            Log.d("MainActivity", "onCreate: end time " + endTime);
            // Queries billing when the device is online, or when no end time is stored (null, the
            // text "null", or empty). Offline with a stored end time, it queries only once that
            // time has passed. For example, offline with an end time of tomorrow gives no query,
            // and the stored status stays as it is.
            if (AppUtils.isNetworkAvailable(context) || endTime == null || endTime.equalsIgnoreCase("null") || endTime.equals("")) {
                queryPurchases();
            } else {
                // The pattern matches the Date.toString text written by handlePurchases;
                // Locale.ENGLISH lets the day and month names parse. A parse failure only logs and
                // toasts the exception.
                Date oldDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).parse(endTime);
                if (Calendar.getInstance().getTime().after(oldDate)) {
                    queryPurchases();
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
            Toast.makeText(this, "" + e, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A refusal is told, not asked again at once, so the user is not held in the prompt
        if (requestCode == 3 && !allPermissionsGranted(grantResults)) {
            Toast.makeText(this, "Camera,Location & Storage permission is required for this application", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The background step loads the premium flag and the config pair from the database.
     * onPostExecute builds the drawer and, if nothing was loaded or the installed version code
     * differs from the one saved last, fetches the initializer from Firestore.
     */
    private class LoadInitialDataTask extends AsyncTask<Void, Void, Boolean> {
        ArrayList initialData = null;
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please Wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            try {
                premium = dataStore.isPurchased();
                initialData = dataStore.getSystemConfigs();
                // Index 0 is taken as the initializer and index 1 as its IV, the order in which
                // SaveInitialiserTask inserts them. With only one row, get(1) throws, the
                // exception is logged and false is returned, though initialiser has already been
                // set from row 0.
                if (initialData != null && initialData.size() > 0) {
                    initialiser = ((SystemConfig) initialData.get(0)).getConfigValue();
                    publicInitialiser = ((SystemConfig) initialData.get(1)).getConfigValue();
                    return true;
                }
            } catch (Exception ex) {
                Log.e("MainActivity", "Initialise Data: " + ex);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            progressDialog.dismiss();
            setupDrawer();

            // A version code stored after a successful fetch; any difference from the installed
            // code forces a new fetch.
            int lastVersionCode = (int) AppUtils.getPreference(context, "lastVersionCode", PreferenceType.INT, 18);
            String version = "";
            int versionCode = 0;
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // The document id combines name and code, so versionName "2.1" with code 25 reads
                // document "2.1_25".
                version = packageInfo.versionName + "_" + packageInfo.versionCode;
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // fetch the initializer again when nothing is stored or the app version changed
            if (!success || lastVersionCode != versionCode)
                if (AppUtils.isNetworkAvailable(context)) {
                    // Firestore is contacted only when the device is online. When offline, the
                    // no-internet dialog offers a retry of this task.
                    firestore = FirebaseFirestore.getInstance();
                    // If the package lookup failed, version is empty and nothing is fetched, so
                    // initialiser keeps whatever was loaded.
                    if (!version.equalsIgnoreCase("")) {
                        final int currentVersionCode = versionCode;
                        firestore
                                .collection("DTInitializer")
                                .document(version)
                                .get()
                                .addOnSuccessListener(new OnSuccessListener() {
                                    // When the document exists, the version code is saved, the
                                    // plain initializer is taken and SaveInitialiserTask encrypts
                                    // and stores it. A missing document clears initialiser, so the
                                    // next card tap reloads.
                                    public void onDocumentLoaded(DocumentSnapshot documentSnapshot) {
                                        if (documentSnapshot.exists()) {
                                            AppUtils.savePreference(context, currentVersionCode, "lastVersionCode");
                                            initialiser = documentSnapshot.getString("initializer");
                                            new SaveInitialiserTask().execute();
                                        } else {
                                            initialiser = "";
                                        }
                                    }

                                    @Override
                                    public void onSuccess(Object result) {
                                        // The listener is raw, so the result is cast to
                                        // DocumentSnapshot before being handled.
                                        onDocumentLoaded((DocumentSnapshot) result);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        // Any failure clears initialiser so that later taps
                                        // reload, and a toast names the error kind.
                                        initialiser = "";
                                        Log.d("MainActivity", "onFailure: " + e);
                                        if (e instanceof FirebaseFirestoreException) {
                                            FirebaseFirestoreException error = (FirebaseFirestoreException) e;
                                            if (error.getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                                                Toast.makeText(context, "Permission Denied..", Toast.LENGTH_SHORT).show();
                                            } else if (error.getCode() == FirebaseFirestoreException.Code.UNAUTHENTICATED) {
                                                Toast.makeText(context, "Unauthenticated User..", Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(context, "Something Went Wrong.." + e, Toast.LENGTH_SHORT).show();
                                            }
                                        } else if (e instanceof TimeoutException) {
                                            Toast.makeText(context, "Connection Timeout..", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(context, "Something Went Wrong.." + e, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                    }
                } else {
                    showNoInternetDialog();
                }
        }

    }

    // Encrypts the initializer with a keystore AES key and stores it together with its IV
    private class SaveInitialiserTask extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please Wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... args) {
            try {

                // The key is generated once under its alias and reused by every later run of this
                // task.
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);

                if (!ks.containsAlias("potholeGuardInitializer")) {
                    KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                    kg.init(
                            new KeyGenParameterSpec.Builder("potholeGuardInitializer", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                                    .setRandomizedEncryptionRequired(false)
                                    .build()
                    );

                    kg.generateKey();
                }

                // A fresh random IV of one cipher block is made on each run. The IV and the
                // ciphertext are stored and passed on together, since each one is only usable with
                // the other.
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                SecretKey secretKey = (SecretKey) ks.getKey("potholeGuardInitializer", null);

                byte[] iv = new byte[cipher.getBlockSize()];
                SecureRandom secureRandom = new SecureRandom();

                secureRandom.nextBytes(iv);

                // The cipher is initialised with the keystore key and this IV before the config
                // text is encrypted.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));

                byte[] bytes = cipher.doFinal(initialiser.getBytes("UTF-8"));

                String eValue = "", iValue = "";
                // java.util.Base64 exists from API 26 (O). Older devices use android.util.Base64
                // with flag 0 (DEFAULT), whose output can contain line breaks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    eValue = Base64.getEncoder().encodeToString(bytes);
                    iValue = Base64.getEncoder().encodeToString(iv);
                } else {
                    eValue = android.util.Base64.encodeToString(bytes, 0);
                    iValue = android.util.Base64.encodeToString(iv, 0);
                }
                Date currentTime = new Date();
                String dateString = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(currentTime);

                // The fields take the encoded values at once, so openDetector hands
                // DetectorActivity the same pair that is stored below.
                initialiser = eValue;
                publicInitialiser = iValue;
                SystemConfig initialiserCon, publicCon;
                initialiserCon = new SystemConfig("", "initializer", eValue, dateString);
                publicCon = new SystemConfig("", "pub_initializer", iValue, dateString);

                // The old rows are cleared first, then the initializer and its IV are inserted in
                // that order, which gives LoadInitialDataTask indices 0 and 1. Any exception is
                // only logged.
                dataStore.clearSystemConfig();


                dataStore.insertSystemConfig(initialiserCon);

                dataStore.insertSystemConfig(publicCon);
            } catch (Exception ex) {
                Log.e("MainActivity", "Initialise Data: " + ex);
            }
            // The return value carries nothing; onPostExecute only dismisses the progress dialog.
            return "";
        }

        @Override
        protected void onPostExecute(String success) {
            super.onPostExecute(success);
            progressDialog.dismiss();
        }

    }
}
