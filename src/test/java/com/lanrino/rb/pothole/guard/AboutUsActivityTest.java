package com.lanrino.rb.pothole.guard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    @Test
    public void showsVersionAndLinksOpenMailSiteAndPrivacyPolicy() {
        AboutUsActivity activity = Robolectric.setupActivity(AboutUsActivity.class);
        assertEquals("Version 1.0.18", ((TextView) activity.findViewById(R.id.version_name)).getText().toString());

        int[] links = {R.id.email, R.id.website, R.id.privacy_policy};
        String[] texts = {"contacts@company.example", "www.vendor.example", "RB Pothole Guard Privacy Policy"};
        String[] uris = {"mailto:contacts%40company.example?subject=Enquiry&body=", "http://www.vendor.example",
                "https://vendor.example/privacy-policy-for-potholeguard-app/"};
        for (int i = 0; i < links.length; i++) {
            TextView link = activity.findViewById(links[i]);
            assertEquals(texts[i], link.getText().toString());
            link.performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(uris[i], intent.getDataString());
        }
    }
}
