/*
 * Shows the license renewal screen; onCreate only inflates activity_renew_license and adds no
 * other behaviour.
 */
package com.lanrino.rb.pothole.guard;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class RenewLicenseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renew_license);
    }
}
