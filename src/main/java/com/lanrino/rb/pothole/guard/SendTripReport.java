/*
 * Shows one recorded trip's pothole readings in a table and exports them as PDF reports that are
 * then handed to an email chooser. onCreate reads the trip id from the intent and checks the
 * licence end date. It then runs LoadTripTask, which reads the trip and its readings in the
 * background and fills the header and the table rows on the UI thread. The export button starts
 * ExportPdfTask, which picks a batch size, calls writePdf once per batch and, on success, calls
 * sendReportEmail to find the written files and attach them. Export reads the trip and potholes
 * fields that the load fills, so it must run after the load has finished.
 */
package com.lanrino.rb.pothole.guard;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.lanbevel.RbDatabaseHelper;
import com.bumptech.glide.request.RequestOptions;
import model.PotholeRecord;
import model.Trip;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

public class SendTripReport extends AppCompatActivity {

    TextView fromView;
    TextView toView;
    TextView dateView;
    Button exportButton;
    TableLayout potholeTable;

    RequestOptions requestOptions = new RequestOptions().override(60, 60);

    /**
     * Raw list filled by LoadTripTask; each element is cast to PotholeRecord wherever it is read,
     * and its order gives the serial numbers on screen and in the PDFs.
     */
    ArrayList potholes = null;
    Trip trip = null;
    RbDatabaseHelper store;
    RelativeLayout containerLayout;
    /**
     * The activity itself, assigned in onCreate before the database helper, the views and the
     * tasks use it for dialogs, toasts and rows.
     */
    Context context;

    /**
     * Created in initViews; the page-event class uses titleFont for its contents heading and
     * smallFont for the footer, so initViews must run before any PDF is written.
     */
    private Font titleFont;
    private Font smallFont;

    /**
     * Comes from the "tripID" intent extra and is the key for both database reads and for deleting
     * an empty trip.
     */
    String tripId;

    // The running tasks, whose dialogs are dismissed when the screen is destroyed
    LoadTripTask loadTask;
    ExportPdfTask exportTask;

    /**
     * Reads the trip from the database off the UI thread; the views are only touched in
     * onPostExecute, which runs on the UI thread after doInBackground returns.
     */
    private class LoadTripTask extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Fetching Data..");
            // The user cannot dismiss the dialog, so the screen stays blocked until onPostExecute
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // AsyncTask makes these field writes visible to onPostExecute, which reads trip and
            // potholes without further locking.
            trip = store.getTripMaster(tripId);
            potholes = store.getTripReadings(tripId);
            return "";
        }

        @Override
        protected void onPostExecute(String results) {
            super.onPostExecute(results);
            progressDialog.dismiss();
            // A null list and an empty list are treated alike and both lead to deletion below.
            if (potholes != null && potholes.size() > 0) {
                // Expects the stored date-time to have at least five underscore-separated parts,
                // in the order year, month, day, hour, minute. The screen shows them as
                // day/month/year hour:minute.
                // With fewer parts the layout's "Date:" stays.
                String[] dateparts = trip.getCreatedDate().split("_");
                if (dateparts.length >= 5) {
                    String date = dateparts[2] + "/" + dateparts[1] + "/" + dateparts[0];
                    String ampm = "AM";
                    // The hour keeps its 24-hour form and only the suffix is derived: an hour part
                    // "14" with minute "05" shows as "14:05 PM", and "09" with "30" as "09:30 AM".
                    int hour = Integer.parseInt(dateparts[3]);
                    if (hour >= 12) ampm = "PM";
                    String time = dateparts[3] + ":" + dateparts[4] + " " + ampm;
                    dateView.setText("Date: " + date + " " + time);
                }
                fromView.setText("From: " + trip.getFromTripName());
                toView.setText("To: " + trip.getToTripName());

                // Serial numbers start at 1, and rows are appended after whatever rows the layout
                // already holds, in list order.
                for (int i = 0; i < potholes.size(); i++) {
                    double lat = ((PotholeRecord) potholes.get(i)).getLatitude();
                    double lon = ((PotholeRecord) potholes.get(i)).getLongitude();
                    String uri = ((PotholeRecord) potholes.get(i)).getImagePath();
                    String timestamp = ((PotholeRecord) potholes.get(i)).getCreatedDate();
                    addPotholeRow(i + 1, lat, lon, uri, timestamp);
                }
            } else {
                // A trip without readings is removed from the database and the screen closes,
                // returning to the screen that started it.
                store.deleteTripMaster(tripId);
                Toast.makeText(context, "No potholes found in this trip..", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    private void initViews() {
        potholeTable = findViewById(R.id.potholeTable);
        dateView = findViewById(R.id.dateView);
        fromView = findViewById(R.id.fromView);
        toView = findViewById(R.id.toView);
        containerLayout = findViewById(R.id.containerLayout);
        exportButton = findViewById(R.id.exportButton);
        // Bold 14-point Helvetica in the RGB blue (0, 112, 192), used for the contents heading on
        // report pages.
        titleFont = new Font(Font.FontFamily.HELVETICA, 14, Font.BOLD, new BaseColor(0, 112, 192));
        smallFont = new Font(Font.FontFamily.HELVETICA, 9);
    }

    // Flags the licence as expired once the fixed end date has passed
    private boolean isLicenseExpired() {
        Date date = new Date();
        // The current time is formatted to whole seconds and parsed back below, so both dates are
        // compared at one-second precision.
        String activationNowDateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(date);
        String activationExpDateString = "2023-11-30 00:00:00";

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date tillNowDate = new Date();
        // These fallbacks hold the current moment; if parsing fails, the current time is not after
        // expiryDate, so the check does not report expiry.
        Date expiryDate = new Date();
        try {
            tillNowDate = simpleDateFormat.parse(activationNowDateString);
            expiryDate = simpleDateFormat.parse(activationExpDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // after() is strict, so a current time exactly equal to the end moment still counts as not
        // expired.
        if (tillNowDate.after(expiryDate)) {
            // Stores flag 1 through the database helper; nothing in this class clears it.
            store.updateExpiryFlag(1);
            return true;
        }
        return false;
    }

    /**
     * Builds one table row of three cells: serial number, coordinates and image thumbnail, each
     * cell bordered by the same drawable.
     */
    private void addPotholeRow(int sn, double lat, double lon, String uri, String ts) {
        TableRow row = new TableRow(context);
        row.setPadding(10, 25, 10, 25);
        row.setBackground(ContextCompat.getDrawable(context, R.drawable.table_border));
        TextView col1 = new TextView(context);
        col1.setText(String.valueOf(sn));
        col1.setTextColor(Color.BLACK);
        col1.setGravity(Gravity.CENTER);
        col1.setPadding(5, 0, 5, 0);
        row.addView(col1);
        TextView col2 = new TextView(context);
        // The comma and line break put latitude and longitude on two lines in the narrow column.
        col2.setText(lat + "," + "\n" + lon);
        col2.setTextColor(Color.BLACK);
        col2.setGravity(Gravity.CENTER);
        row.addView(col2);
        ImageView col3 = new ImageView(context);
        col3.setBackground(ContextCompat.getDrawable(context, R.drawable.table_border));
        // From API 29 on, the stored image path is a content URI string; below that it is a file
        // path. createImageCell and ExportPdfTask make the same split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Glide.with(this) ties the image load to this activity's lifecycle, so loads stop
            // when it is destroyed.
            Glide.with(this)
                    .load(Uri.parse(uri))
                    .into(col3);
        } else {
            Glide.with(this)
                    .load(Uri.fromFile(new File(uri)))
                    .into(col3);
        }
        row.addView(col3);
        potholeTable.addView(row);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_trip);
        // Must be set before the helper, the views and the tasks are created, since all of them
        // take this context.
        context = this;
        store = new RbDatabaseHelper(context);
        initViews();
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent.
        tripId = intent.getStringExtra("tripID");
        // When expired, the renewal screen is started and the trip is not loaded.
        if (isLicenseExpired()) {
            Intent mIntent = new Intent(this, RenewLicenseActivity.class);
            startActivity(mIntent);
        } else {
            (loadTask = new LoadTripTask()).execute();
        }

        // The listener is attached in both branches above.
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (exportTask = new ExportPdfTask()).execute();
            }
        });
    }

    /**
     * Writes the PDF batches in the background and then, on the UI thread, either starts the email
     * chooser or shows the error text.
     */
    private class ExportPdfTask extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please Wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // An empty string means every batch was written; any exception's toString() replaces
            // it and is shown to the user.
            String results = "";
            try {
                // Number of potholes written per PDF; smaller batches for non-JPEG images
                int reportSize = 200;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    // Only the first record's image decides the batch size for the whole trip; its
                    // content URI is resolved to a file path, or to "Not Found" when the query
                    // returns no rows.
                    String extension = getImagePath(Uri.parse(((PotholeRecord) potholes.get(0)).getImagePath()));
                    int otherSize = 10;
                    // Example: a path ending in ".png" gives extension "png" and a batch size of
                    // 10, while "Not Found" has no dot, so getFileExtension returns "" and the
                    // batch size becomes 200.
                    if (extension.equalsIgnoreCase("Not Found")) {
                        otherSize = 200;
                    }
                    extension = getFileExtension(extension);
                    if ("jpg".equalsIgnoreCase(extension) || "jpeg".equalsIgnoreCase(extension)) {
                        reportSize = 200;
                    } else {
                        reportSize = otherSize;
                    }
                } else {

                    // Below API 29 the stored value is already a file path, so its extension is
                    // read directly.
                    String extension = getFileExtension(((PotholeRecord) potholes.get(0)).getImagePath());
                    if ("jpg".equalsIgnoreCase(extension) || "jpeg".equalsIgnoreCase(extension)) {
                        reportSize = 200;
                    } else {
                        reportSize = 10;
                    }
                }

                // Splits the records into consecutive batches and writes one PDF per batch. With
                // 45 records and a batch size of 10, the sublists are 0–10, 10–20, 20–30, 30–40
                // and 40–45, giving five writePdf calls, numbered 1 to 5 in the trip's folder.
                for (int i = 0; i < potholes.size(); i += reportSize) {
                    List list = potholes.subList(i, Math.min(potholes.size(), i + reportSize));
                    // The trip's id is the base name of every batch file and the name of their
                    // folder.
                    writePdf(trip.getId(), i / reportSize + 1, list);

                }
            } catch (Exception e) {
                // A RuntimeException thrown by writePdf when a file cannot be created ends up
                // here, and its text is shown by onPostExecute.
                results = e.toString();
            }
            return results;
        }

        protected void onPostExecute(String results) {
            super.onPostExecute(results);
            progressDialog.dismiss();

            if (results.equalsIgnoreCase("Not Found")) {
                Toast.makeText(context, "No Detected Images Found On Disk..", Toast.LENGTH_SHORT).show();
            } else if (results.equalsIgnoreCase("")) {
                // An empty result means every batch was written without an exception; the trip
                // name is passed as both folder name and file base name of the batches.
                sendReportEmail("", trip.getId());
            } else {
                Toast.makeText(context, "" + results, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Resolves a MediaStore content URI to the file path in its DATA column, returning "Not Found"
     * when the query yields no rows.
     */
    private String getImagePath(Uri uri) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
        // getColumnIndexOrThrow throws IllegalArgumentException if the result lacks the DATA
        // column.
        int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        String path = "Not Found";
        // The count is checked before getString because moveToFirst on an empty cursor leaves no
        // row to read.
        if (cursor.getCount() > 0) {
            path = cursor.getString(pathIndex);
        }
        cursor.close();
        return path;
    }

    /**
     * Returns the lower-cased text after the last dot: "img.JPG" gives "jpg", while "photo." and a
     * string without a dot both give "".
     */
    private String getFileExtension(String uri) {
        String results = "";
        int index = uri.lastIndexOf(".");
        if (index >= 0 && index < uri.length() - 1) {
            results = uri.substring(index + 1).toLowerCase();
        }
        return results;
    }

    /**
     * Collects content URIs for every PDF batch of one trip and offers them to an email app
     * through a send-multiple intent.
     */
    private void sendReportEmail(String toEmail, String filePath) {
        Uri uri = null;
        ArrayList uris = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmail});
        intent.putExtra(Intent.EXTRA_SUBJECT, "RB Detection Report PDF");
        intent.putExtra(Intent.EXTRA_TEXT, "Check out this Pothole report I just recorded using LanbeVel.");
        // Lets the receiving app read the attached content URIs without holding storage permission
        // itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri collectionUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);

                // The trailing slash is needed because RELATIVE_PATH is compared for exact
                // equality and writePdf stores the path with one.
                String folder = Environment.DIRECTORY_DOCUMENTS + "/" + "LanbeVel" + "/" + "PDF" + "/" + filePath + "/";
                String selection = MediaStore.Files.FileColumns.RELATIVE_PATH + "=?";
                String[] selectionArgsPdf = new String[]{folder};

                Cursor cursor = getContentResolver().query(
                        collectionUri, null,
                        selection,
                        selectionArgsPdf,
                        null);
                // On API 29 and above, the PDFs are located by their MediaStore folder and then
                // matched by display name, so the names must be the trip name plus ".pdf" and
                // "_<batch>.pdf", exactly as writePdf inserts them.
                if (cursor == null || cursor.getCount() == 0) {
                    if (cursor != null) cursor.close();
                    Toast.makeText(context, "No file found in " + selectionArgsPdf[0], Toast.LENGTH_LONG).show();
                    return;
                } else {
                    while (cursor.moveToNext()) {
                        String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
                        String tPdf = filePath + ".pdf";
                        // Matches batch 1 by its exact name and the later batches by the "<trip>_"
                        // prefix, so any other file in the folder with that prefix is attached
                        // too.
                        if (fileName.equals(tPdf) || fileName.startsWith(filePath + "_")) {
                            uri = ContentUris.withAppendedId(
                                    collectionUri,
                                    cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)));
                            uris.add(uri);
                        }
                    }
                    cursor.close();

                    // uri holds the last match, so null here means no file in the folder matched
                    // the trip name.
                    if (uri == null) {
                        Toast.makeText(this.context, filePath + ".pdf" + " Not Found", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            } else {
                // Below API 29 content URIs of the app's FileProvider (a file URI may not leave the
                // app) are built from the same folder layout that writePdf uses, the first without
                // checking that the file exists, then one for each further batch that exists.
                File folder = new File(Environment.getExternalStorageDirectory() + "/LanbeVel/PDF/" + filePath + "/");
                File pdfFile = new File(folder, filePath + ".pdf");
                // getUriForFile needs a provider declared under the "<package>.fileprovider"
                // authority, and the file must lie under one of that provider's configured paths.
                uri = FileProvider.getUriForFile(context, getPackageName() + ".fileprovider", pdfFile);
                uris.add(uri);
                // Stops at the first missing batch number: with batches 2 and 3 present and 4
                // absent, three URIs are attached in all.
                for (int batch = 2; (pdfFile = new File(folder, filePath + "_" + batch + ".pdf")).exists(); batch++) {
                    uris.add(FileProvider.getUriForFile(context, getPackageName() + ".fileprovider", pdfFile));
                }
            }
        } catch (Exception ex) {
            // After a failure, execution continues to the null check below with whatever URIs were
            // collected before it.
            Log.d("SendTripReport", "URI: " + uri + ex);
            Toast.makeText(context, "Failed to link file", Toast.LENGTH_SHORT).show();
        }
        // The chooser starts only if no collected URI is null.
        if (!uris.contains(null)) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(intent, "Pick an Email provider"));
        } else {
            Toast.makeText(context, "Uncaught Exception : URI NULL", Toast.LENGTH_SHORT).show();
        }
    }

    // Batch 1 is written as "<filename>.pdf", each later batch n as "<filename>_<n>.pdf"
    private void writePdf(String filename, int batch, List pdfData) {
        String pdfFileName = filename + (batch > 1 ? "_" + batch : "") + ".pdf";
        Document document = new Document();
        DecimalFormat df = new DecimalFormat("0.00");

        PdfWriter writer = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                ContentResolver resolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, pdfFileName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                // Each trip gets its own folder under the Documents directory; sendReportEmail
                // queries this exact path string.
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/" + "LanbeVel" + "/" + "PDF" + "/" + filename + "/");
                Uri pdfUri = resolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
                // The output stream comes from the newly inserted MediaStore entry, so the PDF
                // bytes land in that entry.
                writer = PdfWriter.getInstance(document, this.getContentResolver().openOutputStream(pdfUri));
            } catch (Exception ex) {
                Log.d("SendTripReport", "createFile: " + ex);
                // This runs in ExportPdfTask's background, whose result shows the cause
                throw new RuntimeException("Failed to create file", ex);
            }
        } else {
            try {
                File folder = new File(Environment.getExternalStorageDirectory() + "/LanbeVel/PDF/" + filename + "/");
                if (!folder.isDirectory()) {
                    // mkdirs also creates missing parent folders of the trip's folder.
                    folder.mkdirs();
                }
                File file = new File(folder, pdfFileName);
                writer = PdfWriter.getInstance(document, new FileOutputStream(file));
            } catch (Exception ex) {
                Log.d("SendTripReport", "createFile: " + ex);
                throw new RuntimeException("Failed to create file", ex);
            }
        }

        document.addAuthor("Northwind Apps");
        document.addCreationDate();
        document.addProducer();
        document.addCreator("northwind.example");
        document.addTitle("LanbeVel Report");
        // Set before open so that the first page already uses A4.
        document.setPageSize(PageSize.A4);
        ReportPageEvents event = new ReportPageEvents();
        event.footerText = "Generated by Bumpwise - www.bumpwise.example";
        event.isContentsPage = false;
        // The event handler must be registered before document.open, because opening fires
        // onOpenDocument, which creates the page-count template.
        writer.setPageEvent(event);

        document.open();

        try {
            Font reportTitleFont = new Font(Font.FontFamily.HELVETICA,
                    16, Font.BOLD);

            Paragraph pTitle = new Paragraph("LanbeVel Report", reportTitleFont);
            pTitle.setAlignment(Element.ALIGN_CENTER);

            String[] dateparts = trip.getCreatedDate().split("_");
            String date = "-";
            String time = "";
            if (dateparts.length >= 5) {
                // Unlike the screen header, the PDF shows year/month/day in 24-hour time without
                // AM or PM, and "-" when the stored date has fewer than five parts.
                date = dateparts[0] + "/" + dateparts[1] + "/" + dateparts[2];
                int hour = Integer.parseInt(dateparts[3]);
                time = dateparts[3] + ":" + dateparts[4];
            }
            Paragraph pInfo = new Paragraph("\nFrom: " + trip.getFromTripName() + "\nTo: " + trip.getToTripName() + "\nDate: " + date + " " + time);
            document.add(pTitle);
            document.add(pInfo);
            document.add(new Paragraph("\n"));

            // Relative column widths 10:30:60 spread across the full page width set below.
            PdfPTable table = new PdfPTable(new float[]{10, 30, 60});
            table.setWidthPercentage(100);
            table.addCell(createTextCell("Sr No."));
            table.addCell(createTextCell("Coordinate"));
            table.addCell(createTextCell("Image"));
            for (int i = 0; i < pdfData.size(); i++) {
                // Row numbers restart at 1 in each batch, since i indexes the sublist.
                table.addCell(createTextCell("" + (i + 1)));
                table.addCell(createTextCell(((PotholeRecord) pdfData.get(i)).getLatitude() + "," + "\n" +
                        ((PotholeRecord) pdfData.get(i)).getLongitude() + "," + "\n" +
                        ((PotholeRecord) pdfData.get(i)).getCreatedDate()));
                // An image that cannot be loaded leaves an empty cell rather than stopping the
                // table.
                table.addCell(createImageCell(((PotholeRecord) pdfData.get(i)).getImagePath()));
            }

            document.add(table);
        } catch (Exception ex) {
            // Exceptions while building content are only printed, so the batch still counts as
            // written and the caller sees no error.
            ex.printStackTrace();
        } finally {
            // Closing the document writes the last page and fires onCloseDocument, which fills in
            // the total page count on every footer.
            document.close();
            writer.close();
        }
    }

    @Override
    protected void onDestroy() {
        // A task still running (rotation, back) must not leave its dialog on the destroyed
        // window; its later dismiss() is then a no-op.
        if (loadTask != null) loadTask.progressDialog.dismiss();
        if (exportTask != null) exportTask.progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Draws a "Page n of N" footer on each page; N lives in one shared template that is drawn on
     * every page and written only when the document closes, once the total is known.
     */
    class ReportPageEvents extends PdfPageEventHelper {

        PdfContentByte cb;
        /**
         * A 30 by 16 point template, wrapped in totalPagesImage so it can sit in a footer table
         * cell.
         */
        PdfTemplate totalPagesTempate;
        Image totalPagesImage;
        String footerText;
        boolean isContentsPage;

        // we override the onOpenDocument method
        public void onOpenDocument(PdfWriter writer, Document document) {
            totalPagesTempate = writer.getDirectContent().createTemplate(30, 16);
            cb = writer.getDirectContent();
            try {
                totalPagesImage = Image.getInstance(totalPagesTempate);
                totalPagesImage.setRole(PdfName.ASCENT);
            } catch (DocumentException de) {
                throw new ExceptionConverter(de);
            }
        }

        public void onStartPage(PdfWriter writer, Document document) {
            PdfContentByte cb = writer.getDirectContent();
            // writePdf sets isContentsPage to false, so this heading is not drawn on these
            // reports.
            if (isContentsPage) {
                ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase("Contents", titleFont), document.left(), document.top() + 10, 0);
            }
        }

        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            PdfPTable table = new PdfPTable(3);
            try {
                if (!isContentsPage) {
                    // Relative widths 9:2:1 for the footer text, the "Page n of" label and the
                    // total-page cell.
                    table.setWidths(new int[]{9, 2, 1});
                    // writeSelectedRows places the table at absolute coordinates, which requires a
                    // fixed total width.
                    table.setTotalWidth(document.getPageSize().getWidth());
                    table.getDefaultCell().setFixedHeight(20);
                    table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                    table.addCell(new Phrase(footerText, smallFont));
                    table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_RIGHT);
                    table.addCell(new Phrase(String.format("Page %d of", writer.getPageNumber()), smallFont));
                    PdfPCell totalPageCell = new PdfPCell(totalPagesImage);
                    totalPageCell.setBorder(Rectangle.NO_BORDER);
                    table.addCell(totalPageCell);
                    PdfContentByte cb = writer.getDirectContent();
                    // Marking the footer as an artifact keeps it out of the document's tagged
                    // content.
                    cb.beginMarkedContentSequence(PdfName.ARTIFACT);
                    // All rows are written with their top-left corner 25 points from the left and
                    // bottom edges of the page.
                    table.writeSelectedRows(0, -1, 25f, 25, cb);
                    cb.endMarkedContentSequence();
                }
            } catch (DocumentException de) {
                throw new ExceptionConverter(de);
            }
        }

        @Override
        public void onCloseDocument(PdfWriter writer, Document document) {
            if (!isContentsPage) {
                // At close getPageNumber gives the final page count, which is written once into
                // the shared template and so appears on every footer.
                ColumnText.showTextAligned(totalPagesTempate, Element.ALIGN_LEFT, new Phrase(String.valueOf(writer.getPageNumber()), smallFont), 2, 5, 0);
            }
        }
    }

    /**
     * Centres the text both ways in a cell that uses the default font.
     */
    public PdfPCell createTextCell(String text) {
        PdfPCell cell = new PdfPCell(new Phrase(text));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        return cell;
    }

    public PdfPCell createImageCell(String path) {
        PdfPCell cell = new PdfPCell();
        try {
            Image img;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 on, the URI is first resolved to a file path; a "Not Found" result
                // makes getInstance throw, and the cell stays empty.
                img = Image.getInstance(getImagePath(Uri.parse(path)));
            } else {
                img = Image.getInstance(path);
            }
            cell.addElement(img);
        } catch (Exception ex) {
            Log.d("SendTripReport", "insertImageCell: " + ex);
        }
        return cell;
    }
}
