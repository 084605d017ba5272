/*
 * Displays a PDF passed in the launching intent and lets the user share it. initViews reads the
 * "FileName" extra as the title and the "FileUri" extra as the document, then loads it into the
 * PDFView. If reading or loading throws, errorView is shown. fileUri is kept for sharePdf, which
 * sends it through a chooser, or shows a toast when it is null.
 */
package com.lanrino.rb.pothole.guard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.github.barteksc.pdfviewer.PDFView;

import java.util.ArrayList;

public class PDFViewerActivity extends AppCompatActivity {

    PDFView pdfView;
    ImageButton backButton, shareButton;
    /**
     * Set in initViews and read by sharePdf; null when the intent carries no "FileUri" extra.
     */
    Uri fileUri;
    private Context context;
    TextView errorView, titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        initViews();

        setupListeners();
    }

    private void initViews(){

        context = PDFViewerActivity.this;

        backButton = findViewById(R.id.pdfBackB);
        shareButton = findViewById(R.id.shareB);
        titleView = findViewById(R.id.titleT);
        errorView = findViewById(R.id.errorT);
        pdfView = findViewById(R.id.pdfView);

        Intent intent = getIntent();

        String pdfName = intent.getStringExtra("FileName");

        titleView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        titleView.setText(pdfName);


        // Any exception from reading the extra or starting the load is logged and shown through
        // errorView instead of closing the screen.
        try {
            fileUri = intent.getParcelableExtra("FileUri");

            pdfView.fromUri(fileUri).load();
        } catch (Exception ex) {
            Log.d("PDFViewerActivity", "init: " + ex);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    private void setupListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharePdf("");
            }
        });
    }

    /**
     * The uri is wrapped in a list because ACTION_SEND_MULTIPLE takes EXTRA_STREAM as an array
     * list, and the read-permission flag lets the receiving app open it.
     */
    private void sharePdf(String emailAddress) {

        ArrayList uris = new ArrayList();

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        intent.putExtra(Intent.EXTRA_SUBJECT, "SW Pothole Guard Report");
        intent.putExtra(Intent.EXTRA_TEXT, "Check out this Pothole report I just recorded using Streetwise Pothole Guard.");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        uris.add(fileUri);

        // A null fileUri leaves the list holding null, so the share is skipped with a toast.
        if (!uris.contains(null)) {

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(intent, "Pick an Email provider"));
        } else {
            Toast.makeText(context, "Failed to attach report..", Toast.LENGTH_SHORT).show();
        }
    }
}
