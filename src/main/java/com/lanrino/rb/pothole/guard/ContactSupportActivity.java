/*
 * Collects a support request and hands it to a mail app as a plain-text message. onCreate binds
 * the views in initViews before setupListeners attaches the click handlers, because the handlers
 * read those fields. On a send click, name, phone and description are checked. If all are filled,
 * the body is built and sent with ACTION_SEND through a chooser, pointed at a matching mail app
 * when one is installed. onRestart finishes the activity, so coming back to it after it was
 * stopped closes the form.
 */
package com.lanrino.rb.pothole.guard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.lanbevel.RbDatabaseHelper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Support form that mails the user's name, phone and description, followed by device details, the
 * ANDROID_ID and the purchase token stored in RbDatabaseHelper.
 */
public class ContactSupportActivity extends AppCompatActivity {

    /**
     * Bound in initViews; the send handler reads name, phone and description from these, while
     * emailField is only bound.
     */
    private EditText nameField;
    private EditText phoneField;
    private EditText emailField;
    private EditText descriptionField;
    /**
     * Recomputed on every send click from the three required fields, so a result from an earlier
     * click never carries over.
     */
    private boolean hasErrors = false;
    TextView titleView;
    ImageButton backButton;
    CardView sendCard;
    Context context;
    /**
     * Source of the purchase token appended to each message; created in initViews, which must run
     * before any send click.
     */
    private RbDatabaseHelper database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_support);

        initViews();

        setupListeners();
    }

    private void initViews() {
        context = ContactSupportActivity.this;

        database = new RbDatabaseHelper(this);
        titleView = findViewById(R.id.titleT);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        titleView.setText("Contact Support");
        backButton = findViewById(R.id.backB);
        sendCard = findViewById(R.id.sendCard);
        nameField = findViewById(R.id.etName);
        phoneField = findViewById(R.id.etPhone);
        emailField = findViewById(R.id.etEmail);
        descriptionField = findViewById(R.id.etDescription);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Any return from the stopped state ends the activity, for example after the chooser or
        // mail app was in front.
        finish();
    }

    private void setupListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactSupportActivity.this.finish();
            }
        });

        sendCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each field sets or clears its own error, so every empty field is flagged in one
                // click; with name filled and phone and description empty, two errors show and
                // nothing is sent.
                if (nameField.getText().toString().isEmpty()) {
                    nameField.setError("Enter name");
                } else nameField.setError(null);

                if (phoneField.getText().toString().isEmpty()) {
                    phoneField.setError("Enter number");
                } else phoneField.setError(null);

                if (descriptionField.getText().toString().isEmpty()) {
                    descriptionField.setError("Enter description");
                } else descriptionField.setError(null);


                // The same emptiness tests decide whether anything is sent, so an error shown
                // above always means no message.
                hasErrors = nameField.getText().toString().isEmpty() ||
                        phoneField.getText().toString().isEmpty() ||
                        descriptionField.getText().toString().isEmpty();


                if (!hasErrors) {
                    // Device details sit on one line after the header, each value followed by a
                    // space, taken from the os.version system property and the Build constants.
                    String deviceInfo = "Device Info:" + "\n";
                    deviceInfo += "OS version: " + System.getProperty("os.version") + " ";
                    deviceInfo += "API level: " + Build.VERSION.SDK_INT + " ";
                    deviceInfo += "Manufacturer: " + Build.MANUFACTURER + " ";
                    deviceInfo += "Device: " + Build.DEVICE + " ";
                    deviceInfo += "Model: " + Build.MODEL + " ";
                    deviceInfo += "Product: " + Build.PRODUCT + " ";

                    // Body order: a leading newline, name, phone, a blank line, the description,
                    // then device info, device id and purchase token, each block separated by a
                    // blank line.
                    String messageBody = "\n" + "Name: " + nameField.getText().toString();
                    messageBody += "\n";
                    messageBody += "Phone: " + phoneField.getText().toString();
                    messageBody += "\n";
                    messageBody += "\n" + descriptionField.getText().toString();

                    messageBody += "\n";
                    messageBody += "\n";
                    messageBody += deviceInfo;

                    messageBody += "\n";
                    messageBody += "\n";
                    // The ANDROID_ID value is read through Settings.Secure with this activity's
                    // content resolver.
                    String deviceID = "Device id: " + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    messageBody += deviceID;
                    messageBody += "\n";
                    messageBody += "\n";
                    // String concatenation turns a null token into the text "null" instead of
                    // failing.
                    String purchase = "Purchase token: " + database.getPurchaseToken();
                    messageBody += purchase;
                    messageBody += "\n";
                    messageBody += "\n";

                    ResolveInfo best = null;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@streetwise.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Streetwise support");
                    intent.putExtra(Intent.EXTRA_TEXT, messageBody);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Prefer the Gmail app when it is installed
                    final PackageManager pm = context.getPackageManager();
                    // Lists every activity that can take this intent. The loop does not break, so
                    // the last entry whose package ends in ".gm" or whose activity name contains
                    // "gmail" wins. With no match the intent stays implicit.
                    final List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
                    for (final ResolveInfo info : matches)
                        if (info.activityInfo.packageName.endsWith(".gm") ||
                                info.activityInfo.name.toLowerCase().contains("gmail"))
                            best = info;
                    if (best != null)
                        intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
                    // The chooser is started with request code 1.
                    startActivityForResult(Intent.createChooser(intent, "Send mail..."), 1);
                }
            }
        });
    }
}
