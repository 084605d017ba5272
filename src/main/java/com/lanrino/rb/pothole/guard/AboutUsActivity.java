/*
 * About screen that fills a toolbar title, underlined contact, privacy-policy and website labels,
 * and the installed version name. It opens mail or browser intents when those labels are tapped.
 * onCreate must call initViews before setupListeners and addData, because both use the view fields
 * it looks up. The public handlers that take a View start ACTION_VIEW intents, and the mail one
 * uses mailUri, which only exists once addData has run.
 */
package com.lanrino.rb.pothole.guard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class AboutUsActivity extends AppCompatActivity {

    Animation animation;
    TextView titleText;
    TextView emailText;
    TextView privacyPolicyText;
    TextView websiteText;
    TextView versionText;
    ImageButton backButton;
    /**
     * Tap counter for the version label; only the listener set up in setupListeners reads or
     * writes it.
     */
    int clickCount = 0;
    Context context;
    SpannableString spannable;
    String mailUri;

    private void initViews() {
        context = this;
        titleText = findViewById(R.id.toolbar_title);
        titleText.setTextColor(ContextCompat.getColor(context, R.color.white));
        titleText.setText("About Us");
        emailText = findViewById(R.id.email);
        privacyPolicyText = findViewById(R.id.privacy_policy);
        websiteText = findViewById(R.id.website);
        versionText = findViewById(R.id.version_name);
        backButton = findViewById(R.id.toolbar_back_image);
    }

    private void setupListeners(){

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Counts taps on the version label; the count resets after seven taps or seven seconds.
        versionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCount+=1;
                Log.d("AboutUsActivity", "onClick: "+clickCount);
                if(clickCount==7){
                    clickCount=0;
                }
                // Each tap posts its own delayed reset on this thread's looper. Seven seconds
                // after any tap the counter goes back to zero, even if later taps came in between.
                // For example, with taps at 0 s and 5 s, the reset queued by the first tap clears
                // both taps at 7 s.
                Handler handler=new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clickCount=0;
                        Log.d("AboutUsActivity", "onClick delay: "+clickCount);
                    }
                }, 7000);
            }
        });

    }


    private void addData() {
        // The address, subject and empty body are each encoded with Uri.encode, so reserved
        // characters cannot break the mailto query string.
        mailUri = "mailto:" + Uri.encode("contacts@company.example") +
                "?subject=" + Uri.encode("Enquiry") +
                "&body=" + Uri.encode("");

        emailText.setClickable(true);
        privacyPolicyText.setClickable(true);
        emailText.setMovementMethod(LinkMovementMethod.getInstance());

        spannable = new SpannableString("contacts@company.example");
        // Each underline spans the whole text. The end offsets 24, 31 and 18 are the lengths of
        // the three strings, so changing a text needs its end offset changed too; setSpan throws
        // if the end passes the text length.
        spannable.setSpan(new UnderlineSpan(), 0, 24, 0);
        emailText.setText(spannable);

        spannable = new SpannableString("RB Pothole Guard Privacy Policy");
        spannable.setSpan(new UnderlineSpan(), 0, 31, 0);
        privacyPolicyText.setText(spannable);

        animation = AnimationUtils.loadAnimation(this, R.anim.blink);


        spannable = new SpannableString("www.vendor.example");
        spannable.setSpan(new UnderlineSpan(), 0, 18, 0);
        websiteText.setText(spannable);


        // If the package lookup fails, the stack trace is printed and the version label keeps the
        // text from the layout.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText("Version " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void addGAEventBusiness(View v) {
        // ACTION_VIEW on the mailto URI built in addData lets a mail app open with the address and
        // subject already filled in.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mailUri)));
    }

    public void addGAEventKnow(View v) {
        // Opens the website in whatever app handles http links; no check is made that one exists.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example")));
    }

    public void addGAEventKnowPrivacyPolicy(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/privacy-policy-for-potholeguard-app/")));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        initViews();
        setupListeners();
        addData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
