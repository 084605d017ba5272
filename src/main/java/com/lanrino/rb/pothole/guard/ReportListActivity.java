/*
 * Lists the PDF reports saved for one trip and lets the user pick some to share by email, or open
 * one in the viewer screen. onCreate builds the views, wires the adapter to the shared reports
 * list and starts ReportLoadTask. On Android 10 and later the task finds the trip's PDFs through
 * MediaStore; on older versions it lists the folder directly. Loaded items join reports on the UI
 * thread, and a progress dialog then stays up two more seconds before the empty state, total size
 * and share-card colour are set. Checkbox changes come back through onReportChecked, which updates
 * the selection, the total and the card colour; the card's click checks the same total before
 * sending.
 */
package com.lanrino.rb.pothole.guard;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ReportAdapter;
import app.lanbevel.RbDatabaseHelper;
import model.ReportItem;

import java.io.File;
import java.util.ArrayList;

public class ReportListActivity extends AppCompatActivity implements ReportAdapter.OnReportActionListener {
    /**
     * Set to this activity in initViews. The task's dialog, the adapter and the dialogs all use
     * it, so initViews must run before any of them.
     */
    private Context context;
    RbDatabaseHelper database;

    String tripId;
    TextView titleView, emptyView, totalSizeView;
    ImageButton backButton;

    ReportAdapter adapter;
    RecyclerView recyclerView;

    /**
     * Its isSelected flags, changed in onReportChecked, are what getTotalSize and sendEmail read.
     */
    ArrayList<ReportItem> reports = new ArrayList<>();

    CardView emailCard;

    // The load, whose dialog is dismissed when the screen is destroyed
    ReportLoadTask loadTask;

    /**
     * Must run after setContentView, since every findViewById here needs the inflated layout. It
     * also starts the load, so loadTask is set before onDestroy reads it.
     */
    private void initViews() {

        Intent intent = getIntent();
        // The "tripID" extra names the folder to scan, <...>/LanbeVel/PDF/<tripId>/.
        tripId = intent.getStringExtra("tripID");

        // Assigned before setupRecyclerView and the task, which both pass it on.
        context = this;
        database = new RbDatabaseHelper(context);

        backButton = findViewById(R.id.btn_back_reports);
        titleView = findViewById(R.id.tv_toolbar_title);
        recyclerView = findViewById(R.id.rv_reports);
        emptyView = findViewById(R.id.tv_empty);
        totalSizeView = findViewById(R.id.tv_total_size);
        emailCard = findViewById(R.id.card_share);

        titleView.setTextColor(ContextCompat.getColor(context, R.color.white));
        titleView.setText("PDF Reports");

        setupRecyclerView();
        // The adapter is built first and holds this same reports list, which the task then fills
        // on the UI thread, so reports must never be reassigned.
        (loadTask = new ReportLoadTask()).execute();

    } //end initViews()

    private void setListeners() {

        emailCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Totals the selected reports in MB. Only a total above 0 and below 25 sends
                // directly, e.g. 12.3 MB. Nothing selected (0), or 25 MB and over, opens the
                // warning dialog instead.
                double totalSize = getTotalSize();

                if (totalSize > 0 && totalSize < 25) {
                    sendEmail("");
                } else {
                    showSizeWarningDialog(totalSize);
                }


            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new ReportAdapter(reports, context, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds a multi-attachment share intent from each selected report's URI and opens a chooser.
     * Both callers pass an empty recipient.
     */
    private void sendEmail(String recipient) {

        ArrayList<Uri> imageUris = new ArrayList<>();

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("application/pdf");

        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient } );
        intent.putExtra(Intent.EXTRA_SUBJECT, "RB Pothole Guard Report");
        intent.putExtra(Intent.EXTRA_TEXT, "Check out this Pothole report I just recorded using RoadBounce Pothole Guard.");


        // Lets the chosen app read the content URIs in EXTRA_STREAM, which come from MediaStore or
        // the app's FileProvider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        for (int i=0; i<reports.size(); i++) {

            if (reports.get(i).isSelected()) {
                imageUris.add(reports.get(i).getUri());
            }

        }

        // The chooser opens unless a selected item has a null URI; an empty selection has none.
        // The card click sends an empty selection to the dialog first.
        if (!imageUris.contains(null)) {

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

            startActivity(Intent.createChooser(intent, "Pick an Email provider"));
        } else {
            Toast.makeText(context, "Reports not selected..", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Adds getSizeMb of the selected reports only, e.g. 10.5 + 8.2 + 7.0 = 25.7 MB. With none
     * selected it returns 0.
     */
    public double getTotalSize() {

        double total = 0;

        for (int i=0; i<reports.size(); i++) {
            if (reports.get(i).isSelected()) {
                total += reports.get(i).getSizeMb();
            }
        }

        return total;

    } //end getTotalSize()

    /**
     * Reached from the card click when the total is 0 or at least 25 MB. The first case shows a
     * notice with only Cancel; the second asks whether to proceed.
     */
    private void showSizeWarningDialog(double totalSize) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        View dialogLayout = getLayoutInflater().inflate(R.layout.custom_dialog, null);

        alertDialogBuilder.setView(dialogLayout);

        alertDialogBuilder.setCancelable(true);

        final AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Shown before the lookups below because the dialog's content views are only attached once
        // it is shown; before that, findViewById would return null.
        alertDialog.show();

        TextView titleView = alertDialog.findViewById(R.id.tv_dialog_title);
        TextView bodyView = alertDialog.findViewById(R.id.tv_dialog_body);
        Button btnPositive = alertDialog.findViewById(R.id.btn_dialog_positive);
        Button btnNegative = alertDialog.findViewById(R.id.btn_dialog_negative);

        // At exactly 25 MB neither branch applies, and the layout's own texts stay.
        if (totalSize > 25) {
            titleView.setText("Selected files are larger than 25MB");
            bodyView.setText("Some email services may not support the attachments larger than 25MB, do you want to proceed?");
            btnPositive.setText("Proceed");
        } else if (totalSize <= 0) {
            titleView.setVisibility(View.GONE);
            bodyView.setText("Please select at least 1 PDF report to proceed");
            // With the positive button hidden, sendEmail is not reached from here with nothing
            // selected.
            btnPositive.setVisibility(View.GONE);
        }

        btnPositive.setTextColor(Color.parseColor("#4F4F4F"));

        btnPositive.setBackgroundResource(R.drawable.gray_button_background);

        btnNegative.setText("Cancel");

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail("");
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });


        alertDialog.show();

    } //end showSizeWarningDialog()

    /**
     * Shows the list when reports has at least one item, else the empty message. It runs after the
     * delayed dismiss in onPostExecute.
     */
    public void updateEmptyState() {
        if (reports.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    } //end updateEmptyState()

    /**
     * Finds the trip's PDF files off the UI thread and collects them in loaded. It then merges
     * them into reports and updates the screen on the UI thread.
     */
    private class ReportLoadTask extends AsyncTask<Void, Void, Boolean> {

        ProgressDialog progressDialog;

        // Filled off the UI thread, then handed to the adapter's list in onPostExecute
        ArrayList<ReportItem> loaded = new ArrayList<>();

        protected Boolean doInBackground(final Void... params)
        {
            try
            {

                // Android 10 and later use scoped storage, so files are found through MediaStore
                // by relative path. Older versions read the folder directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    Uri collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);

                    String whereClause = MediaStore.Files.FileColumns.RELATIVE_PATH + "=?";

                    // RELATIVE_PATH must match exactly, including the trailing slash, e.g.
                    // "Documents/LanbeVel/PDF/42/".
                    String[] whereArgs = new String[]{Environment.DIRECTORY_DOCUMENTS + "/LanbeVel/PDF/" + tripId + "/"};

                    // A null projection returns all columns. The ones read below are taken by name
                    // with getColumnIndexOrThrow, which throws into the catch if a column is
                    // missing.
                    Cursor cursor = getContentResolver().query(
                            collection,
                            null,
                            whereClause,
                            whereArgs,
                            null
                    );

                    // No cursor or no rows ends the load with false and nothing added, and the
                    // screen then shows the empty state.
                    if (cursor == null || cursor.getCount() == 0) {
                        if (cursor != null) cursor.close();
                        return false;
                    }

                    while (cursor.moveToNext()) {

                        String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));

                        // The match is case-sensitive: only names ending in lower-case .pdf are
                        // kept, so REPORT.PDF is skipped.
                        if (name.endsWith(".pdf")) {

                            long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
                            long sizeBytes = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));

                            // Converts bytes to MB by dividing by 1024 squared, e.g. 2,621,440
                            // bytes gives 2.5 MB.
                            double sizeMb = sizeBytes / (1024.0 * 1024.0);

                            // The content URI is the collection URI plus the row id. It feeds both
                            // the share intent and the viewer.
                            Uri uri = ContentUris.withAppendedId(collection, id);

                            ReportItem reportItem = new ReportItem(name, sizeMb, uri);

                            // Every report starts unselected, so the total right after a load is
                            // 0.
                            reportItem.setSelected(false);

                            loaded.add(reportItem);

                        }

                    }
                    cursor.close();


                } else {

                    // Uses the same folder layout as the MediaStore path, but under the root of
                    // external storage instead of Documents.
                    File folder = new File(Environment.getExternalStorageDirectory() + "/LanbeVel/PDF/" + tripId + "/");

                    if (folder.exists() && folder.isDirectory()) {

                        // listFiles returns null on an I/O error, hence the check below.
                        File[] files = folder.listFiles();

                        if (files != null) {
                            for (File file : files) {
                                if (file.isFile() && file.getName().endsWith(".pdf")) {

                                    // A content URI of the app's FileProvider: a file URI may not
                                    // leave the app (Android 7 and later).
                                    Uri uri = FileProvider.getUriForFile(context, getPackageName() + ".fileprovider", file);
                                    double sizeMb = file.length() / (1024.0 * 1024.0);

                                    ReportItem reportItem = new ReportItem(file.getName(), sizeMb, uri);

                                    reportItem.setSelected(false);

                                    loaded.add(reportItem);

                                }
                            }
                        }

                    }


                }


            } catch (final Exception e) {

                // Items added to loaded before the failure are kept and are still shown by
                // onPostExecute.
                Log.e("ReportListActivity", "GetDataAsync: " + e);

                // doInBackground runs on a worker thread, so the Toast is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Error: " + e, Toast.LENGTH_SHORT).show();
                    }
                });


                return false;
            }

            return true;

        } //end doInBackground()

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user waits for the delayed dismiss in onPostExecute or for
            // onDestroy.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please Wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
        } //end onPreExecute()

        /**
         * Runs on the UI thread, where reports is changed and the adapter refreshed. Success and
         * failure take the same path: a failed or empty load adds nothing, which leads to the
         * empty state.
         */
        protected void onPostExecute(final Boolean success)
        {

            super.onPostExecute(success);

            reports.addAll(loaded);
            adapter.refresh();

            // Two seconds in milliseconds. The list is already filled, and the dialog covers it
            // for this time.
            double fakeDelay = 2000;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    progressDialog.dismiss();

                    Log.d("ReportListActivity", "onPostExecute: " + reports.toString());

                    updateEmptyState();

                    // Every item starts unselected, so this is 0 after a load and the card turns
                    // gray.
                    double totalSize = getTotalSize();

                    totalSizeView.setText("Total size: " + String.format("%.2f", totalSize) + " MB");

                    if (totalSize > 0 && totalSize < 25) {
                        emailCard.setCardBackgroundColor(Color.parseColor("#49960C"));
                    } else if (totalSize <= 0) {
                        emailCard.setCardBackgroundColor(Color.parseColor("#808080")); //gray color
                    } else {
                        emailCard.setCardBackgroundColor(Color.parseColor("#808080")); //gray color
                        Toast.makeText(context, "Some email services may not support the attachments larger than 25MB", Toast.LENGTH_SHORT).show();
                    }

                }
            }, (long) fakeDelay);


        } //end onPostExecute()

    } //end ReportLoadTask

    /**
     * Called by the adapter when a report's checkbox changes, and position indexes reports. It
     * recomputes the total and card colour, e.g. 20 MB plus a 6 MB report gives 26 MB: a gray card
     * and a toast.
     */
    @Override
    public void onReportChecked(CompoundButton button, boolean isChecked, int position) {

        reports.get(position).setSelected(isChecked);

        adapter.refresh();

        double totalSize = getTotalSize();

        totalSizeView.setText("Total size: " + String.format("%.2f", totalSize) + " MB");

        if (totalSize > 0 && totalSize < 25) {
            emailCard.setCardBackgroundColor(Color.parseColor("#49960C"));
        } else if (totalSize <= 0) {
            emailCard.setCardBackgroundColor(Color.parseColor("#808080")); //gray color
        } else {

            emailCard.setCardBackgroundColor(Color.parseColor("#808080")); //gray color

            Toast.makeText(context, "Some email services may not support the attachments larger than 25MB", Toast.LENGTH_SHORT).show();
        }

    } //end onReportChecked()

    /**
     * Only the view button is handled. It passes the report's URI and name to PDFViewerActivity as
     * the FileUri and FileName extras.
     */
    @Override
    public void onReportClick(View view, int position) {

        switch (view.getId()) {

            case R.id.btn_view_pdf :
                Intent intent = new Intent(context, PDFViewerActivity.class);
                intent.putExtra("FileUri", reports.get(position).getUri());
                intent.putExtra("FileName" ,reports.get(position).getName());
                startActivity(intent);
                break;

        }

    } //end onReportClick()

    /**
     * setContentView must come before initViews, which looks up views and starts the load.
     * setListeners needs emailCard and backButton, which are found there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_list);

        initViews();

        setListeners();
    }

    @Override
    protected void onDestroy() {
        // The dialog stays up 2 seconds after the load: it must not outlive the screen (rotation,
        // back); the delayed dismiss() is then a no-op.
        loadTask.progressDialog.dismiss();
        super.onDestroy();
    }

} //end ReportListActivity
