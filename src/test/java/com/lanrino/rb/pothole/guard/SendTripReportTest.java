/*
 * Tests for SendTripReport. Setup writes one 8×8 PNG into the media store and stores a trip with
 * eleven readings that all point at that image, then opens the activity. The first test checks
 * what the licence path leaves behind. The second calls the private row builder by reflection and
 * sets trip and potholes directly, as the trip load would. It then runs the export and inspects
 * the mailed chooser, the PDFs written under the trip's folder and the text and image on the
 * second PDF's page.
 */
package com.lanrino.rb.pothole.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import app.lanbevel.RbDatabaseHelper;
import model.Trip;

/**
 * SendTripReport's licence date has passed, so it opens RenewLicenseActivity and never loads the
 * trip. The parts behind that check are run on the same activity instance, fed with the rows the
 * trip load would read.
 */
@RunWith(RobolectricTestRunner.class)
public class SendTripReportTest {

    /**
     * The helper works on the Robolectric application's database, the same one the activity reads.
     */
    private final RbDatabaseHelper db = new RbDatabaseHelper(RuntimeEnvironment.getApplication());
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private String tripId;
    private String imageUri;
    private SendTripReport activity;

    @Before
    public void tripWithElevenPngReadings() throws Exception {
        Host.register();
        ContentValues image = new ContentValues();
        image.put(MediaStore.MediaColumns.DISPLAY_NAME, "p.png");
        image.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/LanbeVel/");
        // The media row is inserted first and the image bytes are then written through its URI.
        // That URI string is what every reading stores as its image path.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        }
        imageUri = uri.toString();
        // The returned id also names the trip's PDF folder and files, as checked further down.
        tripId = db.insertTrip(new Trip(null, "start", "end", "2024_03_05_14_07_09", 1.5f));
        for (int i = 1; i <= 11; i++) {
            // Each reading's timestamp ends in 10 + i seconds: reading 1 gets "_08_11" and reading
            // 11 gets "_08_21". A batch of ten therefore leaves only reading 11, "_08_21", for the
            // second PDF.
            db.executeSql("INSERT INTO TRIP_READING VALUES ('r" + i + "', 12.5, 77." + i + ", 'pothole_1', '"
                    + imageUri + "', '" + tripId + "', '2024_03_05_14_08_" + (10 + i) + "')");
        }
        activity = Robolectric.buildActivity(SendTripReport.class, new Intent().putExtra("tripID", tripId)).setup().get();
        // Runs the main-thread work posted during setup, including the start of
        // RenewLicenseActivity.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void expiredLicenceOpensRenewLicenseAndLoadsNoTrip() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RenewLicenseActivity.class.getName(), next.getComponent().getClassName());
        // One child means only the table's header row, and the bare "Date:" label means no trip
        // data was bound.
        assertEquals(1, ((TableLayout) activity.findViewById(R.id.potholeTable)).getChildCount());
        assertEquals("Date:", ((TextView) activity.findViewById(R.id.dateView)).getText().toString());
        // The expiry check is expected to have stored 1 in EXPIRY_FLAG.licensestatus.
        Cursor flag = db.getReadableDatabase("").rawQuery("select licensestatus from EXPIRY_FLAG", null);
        assertTrue(flag.moveToFirst());
        assertEquals(1, flag.getInt(0));
    }

    @Test
    public void tableRowAndPngTripExportsInBatchesOfTenThenMailsTheReport() throws Exception {
        // addPotholeRow is private, so it is looked up by its exact parameter list (int, double,
        // double, String, String) and opened up.
        Method addRow = SendTripReport.class.getDeclaredMethod("addPotholeRow", int.class, double.class, double.class, String.class, String.class);
        addRow.setAccessible(true);
        addRow.invoke(activity, 1, 12.5, 77.25, imageUri, "ts");
        // Index 1, because child 0 is the header. The row shows the number, then latitude and
        // longitude split across two lines.
        TableRow row = (TableRow) ((TableLayout) activity.findViewById(R.id.potholeTable)).getChildAt(1);
        assertEquals("1", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("12.5,\n77.25", ((TextView) row.getChildAt(1)).getText().toString());

        // Fills the fields that the skipped trip load would have set, so the export has data to
        // work on.
        activity.trip = db.getTripMaster(tripId);
        activity.potholes = db.getTripReadings(tripId);
        // Drops the RenewLicenseActivity intent from setup so the loop below sees only what the
        // export starts.
        shadowOf(activity).getNextStartedActivity();
        activity.exportButton.performClick();
        Intent chooser = null;
        // The export finishes off the main thread. This polls for up to 400 × 25 ms = 10 s, idling
        // the main looper each time so posted results can run and start the chooser.
        for (int i = 0; i < 400 && chooser == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(chooser);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());

        // A PNG first image makes batches of ten: two PDFs in the trip's folder, both attached
        Cursor pdfs = resolver.query(MediaStore.Files.getContentUri("external"), null, "relative_path=?",
                new String[]{"Documents/LanbeVel/PDF/" + tripId + "/"}, null);
        assertEquals(2, pdfs.getCount());
        Cursor attached = resolver.query(streams.get(0), null, null, null, null);
        assertTrue(attached.moveToFirst());
        // The first attachment is named after the trip id alone; the second adds "_2" before the
        // extension.
        assertEquals(tripId + ".pdf", attached.getString(attached.getColumnIndex("_display_name")));
        attached = resolver.query(streams.get(1), null, null, null, null);
        assertTrue(attached.moveToFirst());
        assertEquals(tripId + "_2.pdf", attached.getString(attached.getColumnIndex("_display_name")));
        // The last row of the folder query is taken as the second PDF, which is then opened
        // through its _id.
        pdfs.moveToLast();
        PdfReader second = new PdfReader(resolver.openInputStream(Uri.withAppendedPath(
                MediaStore.Files.getContentUri("external"), pdfs.getString(pdfs.getColumnIndex("_id")))));
        String text = PdfTextExtractor.getTextFromPage(second, 1);
        // The page holds reading 11's timestamp but not reading 10's, so readings 1 to 10 went
        // into the first PDF.
        assertTrue(text, text.contains("2024_03_05_14_08_21"));
        assertFalse(text, text.contains("2024_03_05_14_08_20"));
        assertTrue(text, text.contains("Page 1 of"));
        // The pothole image is embedded in its row
        assertNotNull(second.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT).get(new PdfName("img0")));
    }
}
