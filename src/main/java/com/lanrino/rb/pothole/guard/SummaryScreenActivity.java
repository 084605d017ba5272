/*
 * Shows one recorded trip: a background task loads the trip and its pothole readings from the
 * database helper, resolves placeholder start and end names into addresses, and then fills the
 * summary views with either severity counts or an image pager, depending on whether the readings
 * carry image paths. The map is requested only after that load finishes, so onMapReady and
 * drawTripOnMap can rely on trip and potholes being set. The markers list keeps a fixed order:
 * trip start, trip end, then one marker per pothole. That order lets highlightMarker map pager
 * position i to marker i + 2 and enlarge the selected one. Tapping the PDF card merges readings
 * that share an image into one row and writes an iText report, split across numbered files once
 * the estimated size passes 13 MB. Deleting removes the database record plus the trip's detection
 * images and PDFs, and each long task shows a blocking progress dialog.
 */
package com.lanrino.rb.pothole.guard;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.itextpdf.text.Anchor;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.DocumentException;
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

import adapter.ImagePagerAdapter;
import app.lanbevel.RbDatabaseHelper;
import model.PotholeRecord;
import model.Trip;
import util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the map callback: getMapAsync is called with this activity from
 * LoadTripTask.onPostExecute, so onMapReady runs after the trip data exists.
 */
public class SummaryScreenActivity extends AppCompatActivity implements OnMapReadyCallback {
    TextView sectionLabel;
    CardView imageCard;
    CardView severityCard;
    TextView pageCounter;
    ViewPager imagePager;
    /**
     * markerIcon, lowMarkerIcon and mediumMarkerIcon are the normal pothole icons; highMarkerIcon,
     * lowMarkerLarge and mediumMarkerLarge are the enlarged ones for the selected pothole. Types
     * starting with pothole_1 use the low pair, pothole_2 the medium pair, and every other type
     * uses markerIcon with highMarkerIcon.
     */
    Bitmap markerIcon;
    Bitmap lowMarkerIcon;
    Bitmap mediumMarkerIcon;
    Bitmap highMarkerIcon;
    Bitmap lowMarkerLarge;
    Bitmap mediumMarkerLarge;
    NestedScrollView scrollView;
    ImageView mapOverlay;
    TextView titleView;
    TextView startAddressView;
    TextView endAddressView;
    TextView distanceView;
    TextView potholeCountView;
    TextView detailsView;
    TextView highCountView;
    TextView mediumCountView;
    TextView lowCountView;
    CardView pdfCard;
    CardView billingCard;
    CardView noPdfCard;
    ImageButton backButton;
    ImageButton deleteButton;
    SupportMapFragment mapFragment;
    /**
     * Readings of the trip, null until LoadTripTask fills them; they stay null if the load throws,
     * and onPostExecute treats null the same as an empty list.
     */
    ArrayList<PotholeRecord> potholes = null;
    /**
     * Set by LoadTripTask and then read by the map, the PDF writer and the summary text views.
     */
    Trip trip = null;
    /**
     * Order matters: index 0 is the trip start marker, index 1 the end marker, and index k + 2 the
     * marker of potholes.get(k); highlightMarker relies on this offset.
     */
    ArrayList<Marker> markers = new ArrayList<>();
    RbDatabaseHelper tripRepository;
    String tripId;
    private Context context;
    /**
     * Position in potholes of the marker currently drawn with the large icon; it starts at 0
     * because drawTripOnMap draws the first pothole large.
     */
    int selectedIndex = 0;
    /**
     * isFreeTrip is read from the helper's isPurchased() and chooses between the billing card and
     * the PDF card; isImageMode records which summary layout was chosen.
     */
    boolean isFreeTrip, isImageMode;
    /**
     * Fonts used by the page footer helper: headingFont for the optional Contents heading,
     * bodyFont for the footer text and page numbers.
     */
    private Font headingFont;
    private Font bodyFont;

    /**
     * Null until onMapReady stores the map; drawTripOnMap adds every marker through it.
     */
    private GoogleMap mapController;

    // The running tasks, whose dialogs are dismissed when the screen is destroyed
    LoadTripTask loadTask;
    /**
     * exportTask and deleteTask stay null until their card or button is first used, which is why
     * onDestroy checks them; each new tap replaces the reference with a fresh task.
     */
    PdfExportTask exportTask;
    DeleteTripTask deleteTask;

    /**
     * Binds views and loads resources, and must run after setContentView so that findViewById
     * finds the layout. context is set first because every task's ProgressDialog is built from it,
     * and the load task is started last so that every field its onPostExecute touches is already
     * assigned.
     */
    private void initViews() {
        context = this;
        tripRepository = new RbDatabaseHelper(this);
        scrollView = findViewById(R.id.summary_scroll_view);
        mapOverlay = findViewById(R.id.map_touch_overlay);
        backButton = findViewById(R.id.backButton);
        deleteButton = findViewById(R.id.deleteBtn);
        titleView = findViewById(R.id.titleTxt);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.white));
        titleView.setText("Summary");
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.reports_mapView);
        // Key of the trip in the database and the name of its storage folders; it is null if the
        // launching intent lacks the tripID extra.
        tripId = getIntent().getStringExtra("tripID");
        startAddressView = findViewById(R.id.summaryStartTimeTV);
        endAddressView = findViewById(R.id.pageCounterTV);
        potholeCountView = findViewById(R.id.summaryPotholeCountTV);
        distanceView = findViewById(R.id.summaryTripLengthTV);
        highCountView = findViewById(R.id.severityHighValue);
        mediumCountView = findViewById(R.id.severityMediumValue);
        lowCountView = findViewById(R.id.severityLowValue);
        billingCard = findViewById(R.id.billingCard);
        pdfCard = findViewById(R.id.pdfCard);
        detailsView = findViewById(R.id.pdf_details_button);
        noPdfCard = findViewById(R.id.noPdfCard);
        headingFont = new Font(Font.FontFamily.HELVETICA, 14, Font.BOLD, new BaseColor(0, 112, 192));
        bodyFont = new Font(Font.FontFamily.HELVETICA, 9);
        sectionLabel = findViewById(R.id.sectionLabelTV);
        imageCard = findViewById(R.id.imageCard);
        severityCard = findViewById(R.id.severityCard);
        pageCounter = findViewById(R.id.current_image);
        imagePager = findViewById(R.id.imagePager);

        // Each icon is decoded and scaled once here, without bitmap filtering, and then shared by
        // every marker; normal icons are 25x50 pixels and selected ones 50x100.
        markerIcon = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(getResources(), R.mipmap.pothole_marker),
                25, 50, false);
        lowMarkerIcon = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(getResources(), R.mipmap.pothole_marker_low),
                25, 50, false);
        mediumMarkerIcon = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(getResources(), R.mipmap.pothole_marker_medium),
                25, 50, false);
        highMarkerIcon = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(getResources(), R.mipmap.pothole_marker_high),
                50, 100, false);
        lowMarkerLarge = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(getResources(), R.mipmap.pothole_marker_low_selected),
                50, 100, false);
        mediumMarkerLarge = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(getResources(), R.mipmap.pothole_marker_medium_selected),
                50, 100, false);
        // Keep the scroll view from stealing gestures while the map is being dragged
        mapOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false on down and move lets the map below receive the drag, while the
                // scroll view is told not to intercept.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        return false;
                    // When the finger lifts, the scroll view may intercept again, and the overlay
                    // consumes the up event.
                    case MotionEvent.ACTION_UP:
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        return true;
                    default:
                        return true;
                }
            }
        });
        (loadTask = new LoadTripTask()).execute();
    }

    /**
     * Wires the static controls. The cards are shown or hidden later by LoadTripTask, so a hidden
     * card's listener simply never fires.
     */
    private void setUpListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });
        billingCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SummaryScreenActivity.this, BillingActivity.class));
            }
        });
        // Each tap starts a new export and overwrites exportTask; the non-cancelable progress
        // dialog covers the screen until that export ends.
        pdfCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (exportTask = new PdfExportTask()).execute();
            }
        });
        // Explains why no report exists; LoadTripTask hides this card whenever it finds readings.
        noPdfCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "This trip is recorded as a free survey. PDF report is not available for this trip.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * iText page event handler that draws the per-page footer and logo and keeps a running size
     * estimate. All footers share one template, so the total page count, unknown while pages are
     * written, can be filled in once at close and appear on every page.
     */
    class PdfPageFooter extends PdfPageEventHelper {
        String footerText;
        PdfTemplate pageTemplate;
        Image templateImage;
        PdfContentByte directContent;
        /**
         * When true, pages get a Contents heading and no footer; writeReportPdf sets it to false,
         * so reports get the footer.
         */
        boolean showContents;
        /**
         * Rough size budget in MB, grown by 0.1 for each footer page; writeReportPdf adds image
         * sizes to it to decide when to split.
         */
        double pagesSizeMb = 0.0;

        /**
         * Encodes a drawable's bitmap as lossless PNG bytes for Image.getInstance; the drawable
         * must be a BitmapDrawable or the cast throws.
         */
        private byte[] drawableToPng(Drawable drawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            ByteArrayOutputStream bitmapData = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapData);
            return bitmapData.toByteArray();
        }

        @Override
        public void onOpenDocument(PdfWriter writer, Document document) {
            // Created once when the document opens: a 30 by 16 point placeholder for the total
            // page count, filled later by onCloseDocument.
            pageTemplate = writer.getDirectContent().createTemplate(30.0f, 16.0f);
            directContent = writer.getDirectContent();
            try {
                // Wrapping the template in an Image lets it be placed inside a table cell in each
                // footer.
                templateImage = Image.getInstance(pageTemplate);
                templateImage.setRole(PdfName.ASCENT);
            } catch (DocumentException e) {
                // The override cannot declare DocumentException, so it is rethrown unchecked
                // through iText's ExceptionConverter.
                throw new ExceptionConverter(e);
            }
        }

        @Override
        public void onStartPage(PdfWriter writer, Document document) {
            PdfContentByte cb = writer.getDirectContent();
            // Draws a Contents heading 10 points above the top margin, but only in showContents
            // mode.
            if (showContents) {
                ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase("Contents", headingFont),
                        document.left(), document.top() + 10, 0);
            }
        }

        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            // Builds and writes a fresh three-column footer table at the end of every page: the
            // footer text, the Page N of label, and the shared page-count template.
            PdfPTable footer = new PdfPTable(3);
            try {
                if (!showContents) {
                    // Relative widths 9:2:1 over the full page width; on A4, which is 595 points
                    // wide, that gives about 446, 99 and 50 points.
                    footer.setWidths(new int[]{9, 2, 1});
                    footer.setTotalWidth(document.getPageSize().getWidth());
                    PdfPCell cell;

                    // Default cell settings apply to cells added as phrases; the template cell is
                    // built separately, so it sets its own border.
                    footer.getDefaultCell().setFixedHeight(20);
                    footer.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                    footer.addCell(new Phrase(footerText, bodyFont));
                    // Changing the default after the first cell keeps the footer text left-aligned
                    // and right-aligns only the page label.
                    footer.getDefaultCell().setHorizontalAlignment(Element.ALIGN_RIGHT);
                    footer.addCell(new Phrase(String.format("Page %d of", writer.getPageNumber()), bodyFont));
                    cell = new PdfPCell(templateImage);
                    cell.setBorder(Rectangle.NO_BORDER);
                    footer.addCell(cell);
                    PdfContentByte directContent = writer.getDirectContent();
                    // The footer is marked as an artifact so it is tagged as page decoration
                    // rather than document content.
                    directContent.beginMarkedContentSequence(PdfName.ARTIFACT);
                    // Rows 0 to -1 mean all rows, placed with the table's top-left corner 25
                    // points from the left and bottom edges.
                    footer.writeSelectedRows(0, -1, 25.0f, 25.0f, directContent);
                    directContent.endMarkedContentSequence();
                    // The logo is decoded and added again for each page, placed 36 points from the
                    // left and 30 points below the top of an A4 page, and scaled to fit 95 by 50
                    // points.
                    Image logoImage = Image.getInstance(drawableToPng(ContextCompat.getDrawable(context, R.mipmap.ic_app_logo)));
                    logoImage.setAbsolutePosition(36.0f, PageSize.A4.getHeight() - 30);
                    logoImage.scaleToFit(95.0f, 50.0f);
                    writer.getDirectContent().addImage(logoImage);
                    // Each page counts as 0.1 MB toward the split threshold, so ten pages add 1
                    // MB.
                    this.pagesSizeMb += 0.1;
                }
            } catch (DocumentException de) {
                throw new ExceptionConverter(de);
            } catch (Exception e) {
            }
        }

        @Override
        public void onCloseDocument(PdfWriter writer, Document document) {
            if (!showContents) {
                // Writes the final page number, as the writer reports it at close, into the shared
                // template at offset (2, 5); every footer references that template, so every page
                // shows the same total.
                ColumnText.showTextAligned(pageTemplate, Element.ALIGN_LEFT, new Phrase(String.valueOf(writer.getPageNumber()), bodyFont),
                        2, 5, 0);
            }
        }
    }

    /**
     * Writes one PDF part named partNumber.pdf that holds the rows of list, in list order, until
     * the running size estimate passes 13 MB. Rows not yet placed are passed to a recursive call
     * for part partNumber + 1 in the trip's folder, so one export yields 1.pdf, 2.pdf and so on. A
     * failure to create the output throws RuntimeException to the caller; failures while filling
     * the document are logged, and the part is closed with whatever was added.
     */
    private void writeReportPdf(int partNumber, String folderName, List<PotholeRecord> list) {
        ContentResolver contentResolver;
        ContentValues contentValues;
        Uri insert;
        File file;
        PdfWriter pdfWriter;
        String fileName = partNumber + ".pdf";
        Document document = new Document();
        // Starts as a copy of all rows, and one row is removed on each loop pass, so it ends up
        // holding the rows meant for the next part.
        List potholesCopy = new ArrayList(list);
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // On API 29 and above the file is created through MediaStore under
        // Documents/LanbeVel/PDF/<folder>/. Older versions write directly to external storage,
        // creating the directory if needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                contentResolver = context.getContentResolver();
                contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/LanbeVel/PDF/" + folderName + "/");
                // Inserting the row creates the MediaStore entry and returns the Uri whose output
                // stream the writer fills.
                insert = contentResolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
                pdfWriter = PdfWriter.getInstance(document, getContentResolver().openOutputStream(insert));
            } catch (Exception e) {
                Log.d("SummaryScreenActivity", "createFile: " + e);
                // PdfExportTask shows the cause instead of a report
                throw new RuntimeException(e);
            }
        } else {
            try {
                file = new File(Environment.getExternalStorageDirectory() + "/LanbeVel/PDF/" + folderName + "/");
                if (!file.isDirectory()) {
                    file.mkdirs();
                }
                pdfWriter = PdfWriter.getInstance(document, new FileOutputStream(new File(file, fileName)));
            } catch (Exception e2) {
                Log.d("SummaryScreenActivity", "createFile: " + e2);
                throw new RuntimeException(e2);
            }
        }

        // Metadata and page size are set before document.open(), because iText applies them when
        // the document opens.
        document.addAuthor("Sample Labs");
        document.addCreationDate();
        document.addProducer();
        document.addCreator("samplelabs.example");
        document.addTitle("Pothole Guard Report");
        document.setPageSize(PageSize.A4);

        // The page event must be registered before open() so that onOpenDocument creates the
        // page-count template before any onEndPage uses it.
        PdfPageFooter pdfPageFooter = new PdfPageFooter();
        pdfPageFooter.footerText = "Generated by Pothole Guard - www.potholeguard.example";
        pdfPageFooter.showContents = false;
        pdfWriter.setPageEvent(pdfPageFooter);

        document.open();
        try {
            Font titleFont = new Font(Font.FontFamily.HELVETICA, 16, Font.BOLD);
            Paragraph titleParagraph = new Paragraph("Pothole Guard Report", titleFont);
            titleParagraph.setAlignment(Element.ALIGN_CENTER);
            // createdDate is read as underscore-separated parts. With at least five parts,
            // a_b_c_d_e becomes the date a/b/c and the time d:e; otherwise the date shows - and
            // the time stays empty.
            String[] dateParts = this.trip.getCreatedDate().split("_");
            String dateStr = "-";
            String timeStr = "";
            if (dateParts.length >= 5) {
                dateStr = dateParts[0] + "/" + dateParts[1] + "/" + dateParts[2];
                // The parsed value is discarded, but a non-numeric fourth part throws here, and
                // the outer catch then skips everything below, including the title and the table.
                Integer.parseInt(dateParts[3]);
                timeStr = dateParts[3] + ":" + dateParts[4];
            }
            Paragraph tripParagraph = new Paragraph();
            Font labelFont = new Font(Font.FontFamily.HELVETICA, 13, Font.BOLD);
            Font valueFont = new Font(Font.FontFamily.HELVETICA, 13, Font.ITALIC);
            Chunk fromLabel = new Chunk("\nFrom: ", labelFont);
            Chunk toLabel = new Chunk("To: ", labelFont);
            Chunk dateLabel = new Chunk("Date: ", labelFont);
            Phrase datePhrase = new Phrase();
            datePhrase.add(dateLabel);
            datePhrase.add(new Chunk(dateStr + "  ", valueFont));
            datePhrase.add(new Chunk(timeStr, valueFont));
            Phrase totalPhrase = new Phrase();
            Chunk totalLabel;
            // Part 1 labels the count as the trip total; later parts label it as their own total.
            if (partNumber == 1) {
                totalLabel = new Chunk("Trip Total Potholes: ", labelFont);
            } else {
                totalLabel = new Chunk("Total Potholes: ", labelFont);
            }
            totalPhrase.add(totalLabel);
            // Counts the rows passed to this part, including rows that will spill over: with 10
            // rows and a split after 6, part 1 shows 10 and part 2 shows 4.
            totalPhrase.add(new Chunk(list.size() + "", valueFont));
            tripParagraph.add(fromLabel);
            tripParagraph.add(this.trip.getFromTripName() + "\n");
            tripParagraph.add(toLabel);
            tripParagraph.add(this.trip.getToTripName() + "\n");
            document.add(titleParagraph);
            document.add(tripParagraph);
            // Two borderless cells side by side, with the total on the left and the date and time
            // on the right.
            PdfPTable headerTable = new PdfPTable(2);
            headerTable.setWidthPercentage(100.0f);
            headerTable.setSpacingBefore(10.0f);
            PdfPCell totalCell = new PdfPCell(totalPhrase);
            totalCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            totalCell.setBorder(Rectangle.NO_BORDER);
            headerTable.addCell(totalCell);
            PdfPCell dateCell = new PdfPCell(datePhrase);
            dateCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            dateCell.setBorder(Rectangle.NO_BORDER);
            headerTable.addCell(dateCell);
            document.add(headerTable);
            document.add(new Paragraph("\n"));
            // Four columns in relative widths 10:15:25:50 for Count, Type, Coordinate and Image,
            // headed by the four text cells below.
            PdfPTable potholeTable = new PdfPTable(new float[]{10.0f, 15.0f, 25.0f, 50.0f});
            potholeTable.setWidthPercentage(100.0f);
            potholeTable.addCell(buildTextCell("Count"));
            potholeTable.addCell(buildTextCell("Type"));
            potholeTable.addCell(buildTextCell("Coordinate"));
            potholeTable.addCell(buildTextCell("Image"));
            int index = 0;
            double fileSize = 0.0;
            while (index < list.size()) {
                // A merged row's type holds comma-separated asset types, so its count column is
                // the number of types; pothole_1,pothole_3 gives 2.
                String[] types = list.get(index).getAssetType().split(",");
                potholeTable.addCell(buildTextCell("" + types.length));
                PdfPCell typesCell = new PdfPCell();
                PdfPTable typeTable = new PdfPTable(1);
                typeTable.setWidthPercentage(100.0f);
                for (String type : types) {
                    // Known codes get readable labels, matched after trimming and ignoring case:
                    // pothole_1 becomes Low, pothole_2 Medium and pothole_3 High; any other type
                    // is shown as written.
                    PdfPCell typeCell = type.trim().equalsIgnoreCase("pothole_1") ? buildTextCell("Pothole Low") : type.trim().equalsIgnoreCase("pothole_2") ? buildTextCell("Pothole Medium") : type.trim().equalsIgnoreCase("pothole_3") ? buildTextCell("Pothole High") : buildTextCell(type);
                    typeTable.addCell(typeCell);
                }
                // The labels are stacked in a one-column nested table so each type gets its own
                // line inside the row's Type cell.
                typesCell.addElement(typeTable);
                typesCell.setUseAscender(true);
                typesCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                typesCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                potholeTable.addCell(typesCell);
                potholeTable.addCell(buildCoordinateCell(list.get(index).getLatitude() + "", list.get(index).getLongitude() + ""));
                potholeTable.addCell(buildImageCell(list.get(index).getImagePath()));
                // Removed before the size check, so after a break potholesCopy holds exactly the
                // rows not yet placed in potholeTable. The finally block passes them to the next part.
                potholesCopy.remove(0);
                // Adds the size of this row's detection image, looked up in the Detections folder,
                // to the running estimate.
                fileSize += computeFileSizeMb("Detections", tripId, list.get(index).getImagePath());
                // The remaining potholes go into the next PDF file once this one grows too large
                if (pdfPageFooter.pagesSizeMb + fileSize > 13.0) {
                    break;
                }
                index++;
            }
            // The table is added once, after the loop, so rows reach the pages only here; the row
            // that triggered the break is included in this part.
            document.add(potholeTable);
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            // Closing the document fires onCloseDocument, which writes the page count, before the
            // writer is closed.
            document.close();
            pdfWriter.close();
            // This runs even after an error, so any rows left in potholesCopy still go into the
            // next numbered part.
            if (potholesCopy.size() > 0) {
                writeReportPdf(partNumber + 1, this.trip.getId(), potholesCopy);
            }
        }
    }

    /**
     * Builds the standard centered cell with 5 points of padding used for headers, counts and type
     * labels; the text is trimmed first.
     */
    public PdfPCell buildTextCell(String str) {
        PdfPCell cell = new PdfPCell(new Phrase(str.trim()));
        // Blank text gets a 10pt minimum height so the cell does not collapse.
        if (str.trim().equalsIgnoreCase("")) {
            cell.setMinimumHeight(10.0f);
        }
        cell.setPadding(5.0f);
        cell.setUseAscender(true);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        return cell;
    }

    /**
     * Builds a blue underlined link cell. For latitude 12.5 and longitude 77.25, the text is 12.5,
     * a blank line, then 77.25, and the link targets the Google Maps search URL with query
     * 12.5%2C77.25, where the comma is percent-encoded.
     */
    public PdfPCell buildCoordinateCell(String latitude, String longitude) {
        Font font = new Font(Font.FontFamily.HELVETICA, 12.0f, Font.UNDERLINE, new BaseColor(51, 102, 204));
        String coordinateText = latitude + ",\n\n" + longitude;
        String mapsUrl = "https://www.google.com/maps/search/?api=1&query=" + latitude + "%2C" + longitude;
        Anchor clickablePhrase = new Anchor(new Phrase(coordinateText.trim(), font));
        clickablePhrase.setReference(mapsUrl);
        PdfPCell cell = new PdfPCell(clickablePhrase);
        if (coordinateText.trim().equalsIgnoreCase("")) {
            cell.setMinimumHeight(10.0f);
        }
        cell.setPadding(5.0f);
        cell.setUseAscender(true);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        return cell;
    }

    /**
     * Always returns exactly one cell, even on failure, so every potholeTable row keeps its four
     * columns.
     */
    public PdfPCell buildImageCell(String imagePath) {
        Image image;
        PdfPCell cell = new PdfPCell();
        cell.setPadding(5.0f);
        cell.setUseAscender(true);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        PdfPCell notFoundCell = null;
        try {
            // On API 29 and above, imagePath holds a content Uri string, which getFilePath
            // resolves here to a file path; older versions store a plain file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String filePath = getFilePath(Uri.parse(imagePath));
                // getFilePath answers Not Found when the Uri matches no row, and that case gets a
                // padded text cell instead of an image.
                if (filePath.equalsIgnoreCase("Not Found")) {
                    notFoundCell = new PdfPCell(new Phrase("Pothole Image Not Found"));
                    notFoundCell.setPadding(5.0f);
                    notFoundCell.setUseAscender(true);
                    notFoundCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    notFoundCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    return notFoundCell;
                }
                image = Image.getInstance(filePath);
            } else {
                File imageFile = new File(imagePath);
                // A missing path or a directory gets a text cell, which, unlike the one above, has
                // no padding.
                if (imageFile.exists() && !imageFile.isDirectory()) {
                    image = Image.getInstance(imagePath);
                } else {
                    PdfPCell missingFileCell = new PdfPCell(new Phrase("Pothole Image Not Found"));
                    missingFileCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    missingFileCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    return missingFileCell;
                }
            }
            cell.addElement(image);
            return cell;
        } catch (Exception e) {
            // Any failure, such as an unreadable image, leaves the prepared empty cell in place of
            // the image.
            Log.d("SummaryScreenActivity", "insertImageCell: " + e);
            return cell;
        }
    }

    /**
     * Removes the stored files of one trip folder, where folderType is Detections or PDF. On API
     * 29 and above it deletes every MediaStore row whose relative path equals the folder; older
     * versions delete the folder's plain files and then the folder itself. Errors are printed and
     * swallowed, so deletion goes as far as it can without stopping the caller.
     */
    private void deleteTripFiles(String folderType, String tripFolder) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver contentResolver = context.getContentResolver();
                String relativePath = Environment.DIRECTORY_DOCUMENTS + "/LanbeVel/" + folderType + "/" + tripFolder + "/";
                if (folderType.equalsIgnoreCase("Detections")) {
                    // Detection images live under Pictures and everything else under Documents,
                    // matching writeReportPdf and computeFileSizeMb.
                    relativePath = Environment.DIRECTORY_PICTURES + "/LanbeVel/" + folderType + "/" + tripFolder + "/";
                }
                Uri contentUri = MediaStore.Files.getContentUri("external");
                Cursor query = contentResolver.query(contentUri, null, "relative_path=?", new String[]{relativePath}, null);
                if (query != null) {
                    while (query.moveToNext()) {
                        // Each row is deleted by its _id appended to the same collection Uri.
                        contentResolver.delete(ContentUris.withAppendedId(contentUri, query.getLong(query.getColumnIndexOrThrow("_id"))), null, null);
                    }
                    query.close();
                }
            } else {
                File directory = new File(Environment.getExternalStorageDirectory() + "/LanbeVel/" + folderType + "/" + tripFolder + "/");
                if (directory.exists() && directory.isDirectory()) {
                    File[] currents = directory.listFiles();
                    if (currents != null) {
                        for (File file : currents) {
                            if (file.isFile()) {
                                file.delete();
                            }
                        }
                    }
                    // File.delete removes a directory only when it is empty, so a folder that
                    // still holds subdirectories is left in place.
                    directory.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the trip in the background behind a non-cancelable dialog and closes the screen when
     * done.
     */
    private class DeleteTripTask extends AsyncTask<Void, Void, String> {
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
        protected String doInBackground(Void... params) {
            // The database record goes first, then the detection images, then the PDFs;
            // deleteTripFiles swallows file errors, so the screen closes even if some files
            // remain.
            tripRepository.deleteTripMaster(tripId);
            deleteTripFiles("Detections", tripId);
            deleteTripFiles("PDF", tripId);
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            finish();
        }
    }

    /**
     * Adds a green start marker, a red end marker and one pothole marker per reading to
     * mapController, in that order, then fits the camera. It needs trip, potholes and
     * mapController to be set, and the map is requested only after loading, so onMapReady meets
     * that need.
     */
    private void drawTripOnMap() {
        LatLng startPoint = new LatLng(trip.getStartLatitude(), trip.getStartLongitude());
        LatLng endPoint = new LatLng(trip.getEndLatitude(), trip.getEndLongitude());

        MarkerOptions roadStartMarker = new MarkerOptions();
        roadStartMarker.position(startPoint);
        roadStartMarker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));

        MarkerOptions roadEndMarker = new MarkerOptions();
        roadEndMarker.position(endPoint);
        roadEndMarker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));

        // These two are added before the pothole loop so that pothole i ends up at markers index i
        // + 2.
        markers.add(mapController.addMarker(roadStartMarker));
        markers.add(mapController.addMarker(roadEndMarker));
        for (int i = 0; i < potholes.size(); i++) {
            LatLng potholeLatLng = new LatLng(
                    potholes.get(i).getLatitude(),
                    potholes.get(i).getLongitude());
            MarkerOptions potholeMarker = new MarkerOptions();
            potholeMarker.position(potholeLatLng);
            Bitmap markerBitmap;

            // The first pothole starts out selected and gets the large icon
            if (potholes.get(i).getAssetType().startsWith("pothole_1")) {
                markerBitmap = (i == 0) ? lowMarkerLarge : lowMarkerIcon;
            } else if (potholes.get(i).getAssetType().startsWith("pothole_2")) {
                markerBitmap = (i == 0) ? mediumMarkerLarge : mediumMarkerIcon;
            } else {
                // Types other than pothole_1 and pothole_2, including pothole_3, use the high
                // pair.
                markerBitmap = (i == 0) ? highMarkerIcon : markerIcon;
            }

            potholeMarker.icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));

            markers.add(mapController.addMarker(potholeMarker));
        }
        // The bounds include both trip ends and every pothole.
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (Marker marker : markers) {
            boundsBuilder.include(marker.getPosition());
        }
        final LatLngBounds bounds = boundsBuilder.build();
        // The camera moves wait for the map load callback because newLatLngBounds without a size
        // needs the map to have been laid out.
        mapController.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Fits every marker with 150 pixels of padding, then animates to the trip start at
                // zoom 15, which is the view the user ends up with.
                mapController.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
                mapController.getUiSettings().setAllGesturesEnabled(true);
                mapController.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(startPoint, 15.0f));
            }
        });
    }

    /**
     * Moves the enlarged icon from the pothole at selectedIndex to pothole i, the pager position;
     * pothole k is at markers index k + 2. Inside the loop the previous marker gets its small icon
     * back, and when j reaches i + 2 that marker gets the large icon and the loop stops. If the
     * markers are not drawn yet, the loop has nothing to visit and only selectedIndex changes.
     */
    private void highlightMarker(int i) {
        Bitmap iconBitmap;
        for (int j = 2; j < markers.size(); j++) {
            Marker previousMarker;
            // Restore the small icon of the previously selected pothole
            if (potholes.get(this.selectedIndex).getAssetType().startsWith("pothole_1")) {
                previousMarker = markers.get(this.selectedIndex + 2);
                iconBitmap = this.lowMarkerIcon;
            } else if (potholes.get(this.selectedIndex).getAssetType().startsWith("pothole_2")) {
                previousMarker = markers.get(this.selectedIndex + 2);
                iconBitmap = this.mediumMarkerIcon;
            } else {
                previousMarker = markers.get(this.selectedIndex + 2);
                iconBitmap = this.markerIcon;
            }
            previousMarker.setIcon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
            Marker marker = markers.get(j);
            if (j == i + 2) {
                Bitmap selectedIcon;
                if (potholes.get(i).getAssetType().startsWith("pothole_1")) {
                    selectedIcon = this.lowMarkerLarge;
                } else if (potholes.get(i).getAssetType().startsWith("pothole_2")) {
                    selectedIcon = this.mediumMarkerLarge;
                } else {
                    selectedIcon = this.highMarkerIcon;
                }
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(selectedIcon));
                break;
            }
        }
        // Updated last so that the next call restores this marker.
        this.selectedIndex = i;
    }

    /**
     * Regenerates the trip's PDF report in the background: it deletes old PDFs, merges readings
     * per image and writes the parts. The result string is empty on success and holds the
     * exception text otherwise.
     */
    private class PdfExportTask extends AsyncTask<Void, Void, String> {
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
        protected String doInBackground(Void... params) {
            try {
                // Old parts are removed first so that files from an earlier, longer export do not
                // sit beside the new ones.
                deleteTripFiles("PDF", tripId);
                List<PotholeRecord> potholesToSave = new ArrayList<>();
                // LinkedHashMap keeps image paths in first-seen order, so rows follow the reading
                // order: readings A(pothole_1), B(pothole_2), A(pothole_3) give row A, then row B.
                Map<String, List<PotholeRecord>> groupedByImage = new LinkedHashMap<>();
                for (PotholeRecord pothole : potholes) {
                    String photoKey = pothole.getImagePath();
                    List<PotholeRecord> photoGroup = groupedByImage.get(photoKey);
                    if (photoGroup == null) {
                        photoGroup = new ArrayList<>();
                        groupedByImage.put(photoKey, photoGroup);
                    }
                    photoGroup.add(pothole);
                }

                // One row per image, listing every pothole type seen in it
                for (List<PotholeRecord> group : groupedByImage.values()) {
                    StringBuilder typesBuilder = new StringBuilder();
                    for (PotholeRecord record : group) {
                        if (typesBuilder.length() > 0) typesBuilder.append(",");
                        typesBuilder.append(record.getAssetType());
                    }
                    // Apart from the types, the merged row copies the id, coordinates, image path,
                    // trip master id and creation time of the group's first reading; in the
                    // example above, row A has the type pothole_1,pothole_3.
                    String tripIdValue = group.get(0).getId();
                    double latitude = group.get(0).getLatitude();
                    double longitude = group.get(0).getLongitude();
                    String typeAndCount = typesBuilder.toString();
                    String imagePath = group.get(0).getImagePath();
                    String potholeFile = group.get(0).getTripMasterId();
                    String potholeTimestamp = group.get(0).getCreatedDate();

                    PotholeRecord mergedRecord = new PotholeRecord(tripIdValue, latitude, longitude, imagePath, potholeFile, potholeTimestamp);
                    mergedRecord.setAssetType(typeAndCount);
                    potholesToSave.add(mergedRecord);
                }
                // Part 1 goes into the folder named after the trip id, and writeReportPdf recurses
                // for any further parts.
                writeReportPdf(1, trip.getId(), potholesToSave);
                return "";
            } catch (Exception e) {
                // Failures, including the RuntimeException from a failed file creation, come back
                // as text for onPostExecute to show.
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Branches on the result: Not Found shows a missing-images message, an empty result
            // opens ReportListActivity for this trip, and any other text is shown as the error.
            if (result.equalsIgnoreCase("Not Found")) {
                Toast.makeText(context, "No Detected Images Found On Disk..", Toast.LENGTH_SHORT).show();
            } else if (result.equalsIgnoreCase("")) {
                startActivity(new Intent(SummaryScreenActivity.this, ReportListActivity.class).putExtra("tripID", tripId));
            } else {
                Toast.makeText(context, "" + result, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the size in MB of the stored file whose name matches the last segment of imagePath.
     * It searches the trip's PDF folder when fileType is pdf in any case, and its Detections
     * folder otherwise. Missing files, zero sizes and errors all give 0, so they add nothing to
     * the split estimate.
     */
    private double computeFileSizeMb(String fileType, String tripFolder, String imagePath) {
        String folderPath;
        String subfolder = Environment.DIRECTORY_PICTURES;
        // "pdf" looks under Documents/LanbeVel/PDF. Anything else looks under
        // Pictures/LanbeVel/Detections, matching where each kind is stored.
        if (fileType.equalsIgnoreCase("pdf")) {
            folderPath = "PDF";
            subfolder = Environment.DIRECTORY_DOCUMENTS;
        } else {
            folderPath = "Detections";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                String fileName = "";
                // The content Uri is resolved to a path, and only its file name is kept for
                // matching against display names.
                String[] filePathSegments = getFilePath(Uri.parse(imagePath)).split("/");
                if (filePathSegments.length > 0) {
                    fileName = filePathSegments[filePathSegments.length - 1];
                    Uri externalUri = MediaStore.Files.getContentUri("external");
                    Cursor fileCursor = getContentResolver().query(externalUri, null, "relative_path=?", new String[]{subfolder + "/LanbeVel/" + folderPath + "/" + tripFolder + "/"}, null);
                    if (!(fileCursor == null || fileCursor.getCount() == 0)) {
                        while (fileCursor.moveToNext()) {
                            // Display names are compared ignoring case; the first match decides
                            // the result and closes the cursor.
                            if (fileCursor.getString(fileCursor.getColumnIndexOrThrow("_display_name")).equalsIgnoreCase(fileName)) {
                                double size = fileCursor.getLong(fileCursor.getColumnIndexOrThrow("_size"));
                                fileCursor.close();
                                if (size <= 0.0d) {
                                    return 0.0d;
                                }
                                // Bytes are converted to megabytes: 2621440 bytes gives 2.5.
                                return size / 1048576.0d;
                            }
                        }
                    }
                    // Reached when no row matched, so the cursor is closed here instead.
                    if (fileCursor != null) fileCursor.close();
                }
                return 0.0d;
            } catch (Exception e) {
                e.printStackTrace();
                return 0.0d;
            }
        } else {
            String[] parts = imagePath.split("/");
            if (parts.length > 0) {
                File file = new File(Environment.getExternalStorageDirectory() + "/LanbeVel/" + folderPath + "/" + tripFolder + "/" + parts[parts.length - 1]);
                // File.length is 0 for a missing file, so that case also returns 0.
                if (file.length() <= 0.0d) {
                    return 0.0d;
                }
                return file.length() / 1048576.0d;
            }
            return 0.0d;
        }
    }

    /**
     * Looks up the _data column of a content Uri, which holds the file's path; a query that
     * matches no row gives the text Not Found, which callers compare against.
     */
    private String getFilePath(Uri uri) {
        String[] projection = {"_data"};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        int columnIndex = cursor.getColumnIndexOrThrow("_data");
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            String path = cursor.getString(columnIndex);
            cursor.close();
            return path;
        }
        cursor.close();
        return "Not Found";
    }

    /**
     * Shows a custom confirmation dialog: confirming starts DeleteTripTask, and cancelling just
     * closes the dialog.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        View dialogView = getLayoutInflater().inflate(R.layout.confirmation_dialog, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        final AlertDialog deleteDialog = builder.create();
        // A transparent window, so only the inflated layout's own background is visible.
        deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog is shown before its views are looked up, because findViewById on the dialog
        // finds the inflated layout only once it is installed.
        deleteDialog.show();
        TextView confirmationText = deleteDialog.findViewById(R.id.confirmationTextTV);
        TextView messageView = deleteDialog.findViewById(R.id.messageTV);
        Button confirmButton = deleteDialog.findViewById(R.id.DialogconfirmButton);
        Button cancelButton = deleteDialog.findViewById(R.id.DialogCancelButton);
        confirmationText.setText("Sure you want to delete this trip?");
        messageView.setText("All data will be deleted along with photos and PDF reports");
        confirmButton.setText("Delete Trip");
        cancelButton.setText("Cancel");
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (deleteTask = new DeleteTripTask()).execute();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.cancel();
            }
        });
        deleteDialog.show();
    }

    @Override
    protected void onDestroy() {
        // A task still running (rotation, back) must not leave its dialog on the destroyed
        // window; its later dismiss() is then a no-op.
        loadTask.progressDialog.dismiss();
        // Each task's progressDialog is set in onPreExecute, which execute() runs on the main
        // thread before returning, so a non-null task always has a dialog here; loadTask needs no
        // null check because initViews starts it during onCreate.
        if (exportTask != null) exportTask.progressDialog.dismiss();
        if (deleteTask != null) deleteTask.progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set first so initViews can find views; listeners are attached right after,
        // before the load task's onPostExecute can run on this thread.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary_screen);
        initViews();
        setUpListeners();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapController = googleMap;
        // If neither location permission is granted, the method returns before any marker is
        // drawn.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The my-location layer and its button are turned off and the zoom controls on before the
        // trip is drawn.
        mapController.setMyLocationEnabled(false);
        mapController.getUiSettings().setMyLocationButtonEnabled(false);
        mapController.getUiSettings().setZoomControlsEnabled(true);
        drawTripOnMap();
    }

    /**
     * Loads the trip behind a Fetching Data dialog: background work reads the database and
     * geocodes, and onPostExecute builds the summary on the main thread.
     */
    private class LoadTripTask extends AsyncTask<Void, Void, String> {

        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(Void... params) {

            try {
                isFreeTrip = tripRepository.isPurchased();
                trip = tripRepository.getTripMaster(tripId);
                potholes = tripRepository.getTripReadings(tripId);
                String geocoderProgress = "";
                // Resolve placeholder addresses and save the trip only if something changed
                if (trip.getFromTripName().equalsIgnoreCase("start") || trip.getFromTripName().equalsIgnoreCase("-")) {
                    String startAddress = AppUtils.getAddress(context, trip.getStartLatitude(), trip.getStartLongitude());
                    trip.setFromTripName(startAddress);
                    geocoderProgress = "1";
                }
                // The trip is saved when either name was resolved; if the end name needs no lookup
                // and the start was not resolved either, the task returns before updateTrip.
                if (trip.getToTripName().equalsIgnoreCase("end") || trip.getToTripName().equalsIgnoreCase("-")) {
                    String endAddress = AppUtils.getAddress(context, trip.getEndLatitude(), trip.getEndLongitude());
                    trip.setToTripName(endAddress);
                } else if (geocoderProgress.equals("")) {
                    return "";
                }
                tripRepository.updateTrip(trip);
            } catch (Exception e) {
                // An error leaves trip and potholes as far as they were loaded, and a null
                // potholes list then sends onPostExecute to the delete branch.
                Log.d("SummaryScreenActivity", "SummaryScreen Get Data: " + e);
            }
            return "";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Fetching Data..");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // With readings present, the summary is built; otherwise the else branch deletes the
            // trip record and closes the screen.
            if (potholes != null && potholes.size() > 0) {
                // The first reading alone decides the mode: an empty image path selects the
                // severity counts, and anything else selects the image pager.
                if (potholes.get(0).getImagePath().equalsIgnoreCase("")) {
                    isImageMode = false;
                    imageCard.setVisibility(View.GONE);
                    severityCard.setVisibility(View.VISIBLE);
                    sectionLabel.setText("Severity");
                    RelativeLayout.LayoutParams imageLayoutParams =
                            (RelativeLayout.LayoutParams)
                                    billingCard.getLayoutParams();
                    // With the image card gone, the billing card is re-anchored below the severity
                    // card.
                    imageLayoutParams.addRule(RelativeLayout.BELOW, R.id.severityCard);
                    billingCard.setLayoutParams(imageLayoutParams);
                    int lowCount = 0;
                    int mediumCount = 0;
                    int highCount = 0;
                    // Counts readings by type prefix. A count view is written only when its count
                    // rises, so a severity with no readings keeps the layout's text, and types
                    // with none of the three prefixes are not counted.
                    for (int i = 0; i < potholes.size(); i++) {
                        if (potholes.get(i).getAssetType()
                                .startsWith("pothole_1")) {
                            lowCount++;
                            lowCountView.setText(lowCount + "");
                        } else if (potholes.get(i).getAssetType()
                                .startsWith("pothole_2")) {
                            mediumCount++;
                            mediumCountView.setText(mediumCount + "");
                        } else if (potholes.get(i).getAssetType()
                                .startsWith("pothole_3")) {
                            highCount++;
                            highCountView.setText(highCount + "");
                        }
                    }
                    // In severity mode the PDF card is hidden in both cases, and isFreeTrip only
                    // toggles the billing card.
                    if (isFreeTrip) {
                        billingCard.setVisibility(View.GONE);
                    } else {
                        billingCard.setVisibility(View.VISIBLE);
                    }
                    pdfCard.setVisibility(View.GONE);
                } else {
                    isImageMode = true;
                    imageCard.setVisibility(View.VISIBLE);
                    severityCard.setVisibility(View.GONE);
                    sectionLabel.setText("Images");
                    // The pager shows every reading; selecting a page updates the 1-based counter,
                    // for example 3/7 at position 2, and enlarges that pothole's marker.
                    ImagePagerAdapter adapter =
                            new ImagePagerAdapter(context, potholes);
                    imagePager.setAdapter(adapter);
                    pageCounter.setText("1/" + potholes.size());
                    imagePager.addOnPageChangeListener(
                            new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float
                                        positionOffset, int positionOffsetPixels) {
                                }
                                @Override
                                public void onPageScrollStateChanged(int state) {}
                                @Override
                                public void onPageSelected(int position) {
                                    pageCounter.setText((position + 1) + "/" + potholes.size());
                                    highlightMarker(position);
                                }
                            });
                    // In image mode exactly one of the PDF and billing cards is visible, chosen by
                    // isFreeTrip.
                    if (isFreeTrip) {
                        pdfCard.setVisibility(View.VISIBLE);
                        billingCard.setVisibility(View.GONE);
                    } else {
                        billingCard.setVisibility(View.VISIBLE);
                        pdfCard.setVisibility(View.GONE);
                    }
                }
                noPdfCard.setVisibility(View.GONE);
                // The map is requested only now, so onMapReady can use trip and potholes.
                mapFragment.getMapAsync(SummaryScreenActivity.this);
                startAddressView.setText(trip.getFromTripName());
                endAddressView.setText(trip.getToTripName());
                potholeCountView.setText(potholes.size() + "");
                // The distance is shown with two decimals: 3.456 becomes 3.46.
                distanceView.setText(
                        String.format("%.2f", trip.getTripDistance()));
            } else {
                // A trip without readings is removed from the database, and the screen closes
                // after a short message.
                tripRepository.deleteTripMaster(tripId);
                Toast.makeText(context, "No potholes found in this trip..",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}
