/*
 * Robolectric tests of the support form. Fields are filled through their view ids, the send card
 * is clicked, and the next started activity is read back as a chooser that wraps a send intent. A
 * purchase token written through RbDatabaseHelper must appear in the mail body. A compose activity
 * registered for that send intent makes it explicit. With required fields empty, no activity
 * starts and each empty field shows its own error text.
 */
package com.lanrino.rb.pothole.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.lanbevel.RbDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ContactSupportActivityTest {

    /**
     * Built in the field initializer, so each test method gets its own fully created and resumed
     * activity from a fresh test-class instance.
     */
    private ContactSupportActivity activity = Robolectric.setupActivity(ContactSupportActivity.class);

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    /**
     * Clicks the send card, runs what the click posted to the main looper, then takes the next
     * started activity. It returns null when validation stopped the send, and each call consumes
     * one started intent.
     */
    private Intent send() {
        activity.findViewById(R.id.sendCard).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void fullFormMailsDetailsWithPurchaseToken() {
        // The activity was created before this row existed, so the token in the body shows the
        // activity reads the purchase at send time.
        new RbDatabaseHelper(RuntimeEnvironment.getApplication()).updatePurchase("GPA.1", "tok-123", "t", "e");
        field(R.id.etName).setText("Ann");
        field(R.id.etPhone).setText("555 0101");
        field(R.id.etDescription).setText("Map is blank");

        Intent chooser = send();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // No component yet: nothing is registered for the intent, so it stays implicit for the
        // chooser.
        assertNull(mail.getComponent());
        assertEquals("support@streetwise.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Each fragment is checked with contains, so the order of the body lines is not fixed, and
        // only the device id's label is checked, not its value.
        for (String part : new String[]{"Name: Ann", "Phone: 555 0101", "Map is blank", "Device Info:",
                "API level: " + Build.VERSION.SDK_INT, "Model: " + Build.MODEL, "Device id: ",
                "Purchase token: tok-123"}) {
            assertTrue(part + " in " + body, body.contains(part));
        }

        // With a Gmail app installed the mail goes to it
        ResolveInfo gmail = new ResolveInfo();
        gmail.activityInfo = new ActivityInfo();
        gmail.activityInfo.packageName = "com.google.android.gm";
        gmail.activityInfo.name = "com.google.android.gm.ComposeActivityGmail";
        // setComponent(null) returns the same intent, so the resolve info is registered for
        // exactly the send intent the activity built.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(mail.setComponent(null), gmail);
        // The fields keep their text, so the second send passes validation again and its inner
        // intent now names the registered activity.
        mail = send().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.gm.ComposeActivityGmail", mail.getComponent().getClassName());
    }

    @Test
    public void eachEmptyRequiredFieldShowsItsError() {
        // Nothing is filled, so the click starts no activity.
        assertNull(send());
        assertEquals("Enter name", field(R.id.etName).getError().toString());
        assertEquals("Enter number", field(R.id.etPhone).getError().toString());
        assertEquals("Enter description", field(R.id.etDescription).getError().toString());
        // The email field is optional: left empty, it gets no error.
        assertNull(field(R.id.etEmail).getError());

        // A field filled since the last tap loses its error; the others keep theirs
        field(R.id.etName).setText("Ann");
        field(R.id.etDescription).setText("Crash");
        // The phone field is still empty, so this send is refused too.
        assertNull(send());
        assertNull(field(R.id.etName).getError());
        assertNull(field(R.id.etDescription).getError());
        assertNotNull(field(R.id.etPhone).getError());
    }
}
