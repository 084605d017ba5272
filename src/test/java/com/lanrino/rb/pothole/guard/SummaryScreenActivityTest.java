/*
 * Robolectric tests for SummaryScreenActivity. Trips, readings, images and PDFs are written
 * through TripData, and loads run inline with fine location granted. The tests check what the
 * screen shows for trips with and without images, and the map markers that follow the image pager.
 * They also cover deleting a trip with its files, dropping an empty trip, and PDF export split
 * into parts by image size. The helpers at the end read the written PDFs back by folder and name
 * to count text and embedded images.
 */
package com.lanrino.rb.pothole.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.lanbevel.RbDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class SummaryScreenActivityTest {
    /**
     * Images go under this folder plus the trip id and a slash; PDFs follow the same pattern under
     * PDFS.
     */
    private static final String PICTURES = "Pictures/LanbeVel/Detections/";
    private static final String PDFS = "Documents/LanbeVel/PDF/";
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final RbDatabaseHelper db = new RbDatabaseHelper(ctx);

    @Before
    public void setUp() {
        Host.register();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Fine location is granted so the screen goes through its location-dependent steps without
        // a permission prompt.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * setup() plus one idle leaves the inline load and its posted UI updates done before the test
     * looks at the views.
     */
    private SummaryScreenActivity open(String tripId) {
        SummaryScreenActivity activity = Robolectric.buildActivity(SummaryScreenActivity.class,
                new Intent(ctx, SummaryScreenActivity.class).putExtra("tripID", tripId)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Stores a PNG in the trip's picture folder with the given recorded size and returns the URI
     * string a reading keeps as its image path.
     */
    private String image(String tripId, String name, long size) throws Exception {
        return TripData.media(ctx, PICTURES + tripId + "/", name, TripData.png(), size).toString();
    }

    // The device's geocoder: an address line made from the coordinates asked for. Robolectric's
    // ShadowGeocoder keeps setFromLocation per instance, and AppUtils makes its own Geocoder.
    @Implements(Geocoder.class)
    public static class RoadGeocoder {
        /**
         * Formats with one decimal place, so a latitude of 12.51 prints as 12.5.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, String.format(Locale.US, "Road %.1f,%.1f", latitude, longitude));
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = RoadGeocoder.class)
    public void showsTripGeocodesAndMovesMarkerWithImages() throws Exception {
        // The distance 4.2f is shown with two decimals as "4.20".
        String id = TripData.trip(ctx, "start", "end", "2024_03_10_17_45_12", 4.2f);
        TripData.reading(ctx, id, "pothole_1", 12.51, image(id, "a.png", 0), "10-03-2024 17:46:00");
        TripData.reading(ctx, id, "pothole_2", 12.52, image(id, "b.png", 0), "10-03-2024 17:47:00");
        TripData.reading(ctx, id, "pothole_3", 12.53, image(id, "c.png", 0), "10-03-2024 17:48:00");
        SummaryScreenActivity activity = open(id);

        // The geocoded names appear on screen and are also written back into the trip row, as the
        // next two asserts show.
        assertEquals("Road 12.5,77.5", activity.startAddressView.getText().toString());
        assertEquals("Road 12.6,77.6", activity.endAddressView.getText().toString());
        assertEquals("Road 12.5,77.5", db.getTripMaster(id).getFromTripName());
        assertEquals("Road 12.6,77.6", db.getTripMaster(id).getToTripName());
        assertEquals("3", activity.potholeCountView.getText().toString());
        assertEquals("4.20", activity.distanceView.getText().toString());
        assertEquals(3, activity.imagePager.getAdapter().getCount());
        assertEquals("1/3", activity.pageCounter.getText().toString());
        assertEquals(View.VISIBLE, activity.imageCard.getVisibility());
        // Unpaid: the billing card, no PDF card
        assertEquals(View.VISIBLE, activity.billingCard.getVisibility());
        assertEquals(View.GONE, activity.pdfCard.getVisibility());

        // Start, end and one marker per pothole; the first pothole starts highlighted
        assertEquals(5, activity.markers.size());
        // Index 4 is the third pothole at 12.53, so indexes 2 to 4 hold the potholes in reading
        // order after the start and end markers.
        assertEquals(12.53, activity.markers.get(4).getPosition().latitude, 1e-6);
        assertSame(activity.lowMarkerLarge, icon(activity.markers.get(2)));
        // Moving to the third image puts the first pothole back on its plain low icon. pothole_2
        // maps to the medium icon and pothole_3 to the high icon.
        activity.imagePager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals("3/3", activity.pageCounter.getText().toString());
        assertSame(activity.lowMarkerIcon, icon(activity.markers.get(2)));
        assertSame(activity.mediumMarkerIcon, icon(activity.markers.get(3)));
        assertSame(activity.highMarkerIcon, icon(activity.markers.get(4)));

        // Without a purchase, the billing card leads to BillingActivity.
        activity.billingCard.performClick();
        assertEquals(BillingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // Marker has no icon getter in the Maps API: read the stand-in's field
    private static Object icon(Marker marker) throws Exception {
        // Reads the private icon field, then that descriptor's bitmap field. The bitmap object is
        // returned so assertSame can compare it by identity with the activity's icon fields.
        Field icon = Marker.class.getDeclaredField("icon");
        icon.setAccessible(true);
        Object descriptor = icon.get(marker);
        Field bitmap = descriptor.getClass().getDeclaredField("bitmap");
        bitmap.setAccessible(true);
        return bitmap.get(descriptor);
    }

    @Test
    public void tripWithoutImagesShowsSeverityCounts() {
        // Empty image paths leave the trip with no images. The screen then shows severity counts:
        // pothole_1 twice gives low 2, pothole_3 once gives high 1, and medium stays 0.
        String id = TripData.trip(ctx, "Main St", "Harbour", "2024_03_10_17_45_12", 1f);
        TripData.reading(ctx, id, "pothole_1", 12.51, "", "10-03-2024 17:46:00");
        TripData.reading(ctx, id, "pothole_3", 12.52, "", "10-03-2024 17:47:00");
        TripData.reading(ctx, id, "pothole_1", 12.53, "", "10-03-2024 17:48:00");
        SummaryScreenActivity activity = open(id);

        assertEquals("Severity", activity.sectionLabel.getText().toString());
        assertEquals(View.GONE, activity.imageCard.getVisibility());
        assertEquals("2", activity.lowCountView.getText().toString());
        assertEquals("0", activity.mediumCountView.getText().toString());
        assertEquals("1", activity.highCountView.getText().toString());
        assertEquals("Main St", activity.startAddressView.getText().toString());
        assertEquals(View.VISIBLE, activity.billingCard.getVisibility());
        assertEquals(View.GONE, activity.pdfCard.getVisibility());
    }

    @Test
    public void deleteRemovesTripAndFiles_emptyTripIsDropped() throws Exception {
        String id = TripData.trip(ctx, "Main St", "Harbour", "2024_03_10_17_45_12", 1f);
        String picture = image(id, "a.png", 0);
        TripData.reading(ctx, id, "pothole_2", 12.51, picture, "10-03-2024 17:46:00");
        Uri pdf = TripData.media(ctx, PDFS + id + "/", "1.pdf", TripData.pdf(), 0);
        // TripData.data gives each file's on-disk path, so the test can check that deletion
        // removes the files and not just the media rows.
        File pictureFile = new File(TripData.data(ctx, Uri.parse(picture)));
        File pdfFile = new File(TripData.data(ctx, pdf));
        SummaryScreenActivity activity = open(id);

        activity.deleteButton.performClick();
        // The delete button asks for confirmation first; only the dialog's confirm button deletes.
        ShadowDialog.getLatestDialog().findViewById(R.id.DialogconfirmButton).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(db.getTripMaster(id));
        assertEquals(0, TripData.count(ctx, PICTURES + id + "/"));
        assertEquals(0, TripData.count(ctx, PDFS + id + "/"));
        assertFalse(pictureFile.exists() || pdfFile.exists());
        assertTrue(activity.isFinishing());

        // A trip with no readings is removed as soon as its summary opens, with a toast, and the
        // screen finishes.
        String empty = TripData.trip(ctx, "Main St", "Harbour", "2024_03_11_09_00_00", 0f);
        SummaryScreenActivity emptyScreen = open(empty);
        assertNull(db.getTripMaster(empty));
        assertEquals("No potholes found in this trip..", ShadowToast.getTextOfLatestToast());
        assertTrue(emptyScreen.isFinishing());
    }

    @Test
    public void exportWritesOneRowPerImageInSizedPartsAndOpensReports() throws Exception {
        // Marking the purchase as made swaps the billing card for the PDF card.
        db.updatePurchaseStatus(true);
        String id = TripData.trip(ctx, "Main St", "Harbour", "2024_03_10_17_45_12", 1f);
        // 7L << 20 is 7 MiB per image. a.png plus b.png make 14 MiB, which closes the first part,
        // so c.png starts 2.pdf.
        long sevenMb = 7L << 20;
        String first = image(id, "a.png", sevenMb);
        TripData.reading(ctx, id, "pothole_1", 12.51, first, "10-03-2024 17:46:00");
        // A second reading with the same image joins the first reading's row, so four readings
        // give three rows and that row shows a count of 2.
        TripData.reading(ctx, id, "pothole_3", 12.51, first, "10-03-2024 17:46:01");
        TripData.reading(ctx, id, "pothole_2", 12.52, image(id, "b.png", sevenMb), "10-03-2024 17:47:00");
        TripData.reading(ctx, id, "pothole_2", 12.53, image(id, "c.png", sevenMb), "10-03-2024 17:48:00");
        SummaryScreenActivity activity = open(id);
        assertEquals(View.VISIBLE, activity.pdfCard.getVisibility());
        assertEquals(View.GONE, activity.billingCard.getVisibility());

        // The export runs inline, then ReportListActivity opens for the same trip.
        activity.pdfCard.performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("tripID"));

        // Over 13 MB of images closes a part: the first two images, then the third in 2.pdf
        assertEquals(2, TripData.count(ctx, PDFS + id + "/"));
        String part1 = text(id, "1.pdf");
        String part2 = text(id, "2.pdf");
        // Four readings, three images: three rows, the first with a count of 2
        assertTrue(part1, part1.contains("Trip Total Potholes: 3") && part1.contains("\n2 \n"));
        assertTrue(part1, part1.contains("12.51,") && part1.contains("12.52,") && !part1.contains("12.53"));
        // Part two counts only its own pothole, with its own total, and carries only the 12.53
        // row.
        assertTrue(part2, part2.contains("Total Potholes: 1") && part2.contains("12.53,") && !part2.contains("12.51"));
        // The 8x8 pothole images are embedded (the logo is not that size)
        assertEquals(2, images(id, "1.pdf"));
        assertEquals(1, images(id, "2.pdf"));
    }

    @Test
    public void exportOfTripWithDateOnlyTimestampWritesOneReport() throws Exception {
        db.updatePurchaseStatus(true);
        // A timestamp with only the date part must still export, giving exactly one report.
        String id = TripData.trip(ctx, "Main St", "Harbour", "2024_03_10", 1f);
        TripData.reading(ctx, id, "pothole_1", 12.51, image(id, "a.png", 0), "10-03-2024 17:46:00");
        SummaryScreenActivity activity = open(id);
        activity.pdfCard.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ReportListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, TripData.count(ctx, PDFS + id + "/"));
        assertTrue(text(id, "1.pdf").contains("12.51,"));
    }

    private int images(String id, String name) throws Exception {
        // The bytes are decoded as ISO-8859-1, one char per byte, and split on the 8×8 image
        // dictionary text. A limit of -1 keeps trailing empty pieces, so n matches always give n +
        // 1 pieces.
        return new String(java.nio.file.Files.readAllBytes(new File(path(id, name)).toPath()), "ISO-8859-1").split("/Width 8/Height 8", -1).length - 1;
    }

    private String path(String id, String name) {
        // The written PDF is found by folder and display name, and its _data column gives the file
        // path. The assert fails with the file name if no row matches.
        android.database.Cursor c = ctx.getContentResolver().query(TripData.FILES, null,
                "relative_path=? AND _display_name=?", new String[]{PDFS + id + "/", name}, null);
        assertTrue(name, c.moveToFirst());
        return c.getString(c.getColumnIndexOrThrow("_data"));
    }

    private String text(String id, String name) throws Exception {
        PdfReader reader = new PdfReader(path(id, name));
        StringBuilder text = new StringBuilder();
        // PdfReader pages are numbered from 1, and the texts of all pages are joined without
        // separators.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(PdfTextExtractor.getTextFromPage(reader, page));
        }
        return text.toString();
    }
}
