/*
 * Runs the detector activity end to end under Robolectric. start() sets up a back camera, a GPS
 * fix, permissions and the host providers, then launches with the premium flag and initializer
 * extras. Each test paints a frame into FrameShadows and delivers it through the image reader's
 * surface. It then pumps the activity's handler looper and the main looper and checks the counter,
 * the readings in the activity's own RbDatabaseHelper, and the images in the media store. Moving
 * the simulated fix between deliveries decides whether the same picture counts again, and
 * destroying the activity finishes the trip row.
 */
package com.lanrino.rb.pothole.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.ArrayList;

import app.lanbevel.RbDatabaseHelper;
import model.PotholeRecord;
import model.Trip;

/**
 * The two shadows make the reader's images carry the painted pixels and make matrix drawBitmap
 * copy pixels, so detection sees the disc.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrameShadows.FrameImage.class, FrameShadows.MappingCanvas.class})
public class DetectorActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // Kept so a test can run pause, stop and destroy after start.
    private ActivityController<DetectorActivity> controller;
    // Taken from the activity in start(), so the assertions read the same helper the activity
    // writes to.
    private RbDatabaseHelper db;

    // A back camera with a 640x480 preview, a GPS fix, and DetectorActivity started on them
    private DetectorActivity start(boolean isPremium) {
        // Registered before the activity is built, so the key store and media store are there from
        // onCreate on.
        Host.register();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sc = Shadow.extract(c);
        sc.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Sensor orientation 90 and a single 640x480 output size match the 640x480 frames
        // FrameShadows paints.
        sc.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
        ShadowCameraManager cameras = Shadow.extract(app.getSystemService(CameraManager.class));
        cameras.addCamera("0", c);
        // This last known fix at latitude 12.9 is what the first reading and the trip's start
        // latitude take.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(12.9));
        // isPremium decides whether detections are also saved as images: with true a content URI
        // is stored, with false an empty path.
        Intent intent = new Intent(app, DetectorActivity.class).putExtra("isPremium", isPremium)
                .putExtra("initialiseK", "k").putExtra("initialiseI", "i");
        // setup() runs create, start, resume and visible, so the camera and reader are set up
        // before the first idle.
        controller = Robolectric.buildActivity(DetectorActivity.class, intent).setup();
        DetectorActivity a = controller.get();
        db = a.database;
        // Runs whatever start-up posted to the handler and main loopers before the first frame is
        // delivered.
        idle(a);
        return a;
    }

    // Longitude is always 77.6, so only latitude sets distance: 0.01 degree of latitude is about
    // 1.11 km. The time is set to now so each fix is current.
    private static Location fix(double latitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(77.6);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private static void idle(DetectorActivity a) {
        // Two passes over both loopers let a result posted from the handler looper to the main
        // looper, and any work that posts back, run before the test checks.
        for (int i = 0; i < 2; i++) {
            shadowOf(a.handler.getLooper()).idle();
            ShadowLooper.idleMainLooper();
        }
    }

    // The camera delivers the frame now held by FrameShadows
    private static void deliver(DetectorActivity a) {
        // Posting an empty canvas to the reader's surface makes the shadow reader hand out an
        // image, whose planes FrameImage fills from the current frame. idle() then runs the
        // reader's listener.
        Surface s = a.imageReader.getSurface();
        s.unlockCanvasAndPost(s.lockCanvas(null));
        idle(a);
    }

    private ArrayList readings(String tripId) {
        return db.getTripReadings(tripId);
    }

    // Counts media-store rows under this trip's relative path, so images from other trips are not
    // counted.
    private int images(String tripId) {
        Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{"Pictures/LanbeVel/Detections/" + tripId + "/"}, null);
        int n = 0;
        while (c.moveToNext()) {
            // Every saved detection must be a .jpg display name.
            assertTrue(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)).endsWith(".jpg"));
            n++;
        }
        c.close();
        return n;
    }

    @Test
    public void imageModeCountsSavesOnceAndFinishesTrip() {
        DetectorActivity a = start(true);
        String tripId = a.tripId;
        // Radius 50 at the centre column 320 of the 640-wide frame, the size the next test treats
        // as low severity.
        FrameShadows.disc(320, 50);
        deliver(a);

        assertEquals("1", a.potholeCountView.getText().toString());
        ArrayList list = readings(tripId);
        assertEquals(1, list.size());
        PotholeRecord r = (PotholeRecord) list.get(0);
        assertEquals("pothole_1", r.getAssetType());
        // The reading takes the start fix's latitude, 12.9.
        assertEquals(12.9, r.getLatitude(), 1e-6);
        // In premium mode the picture is stored through the media store provider, so the path is a
        // content URI.
        assertTrue(r.getImagePath().startsWith("content://media/"));
        assertEquals(1, images(tripId));

        // The tracker draws the box with its label on the overlay
        Canvas overlay = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        // layout() gives the view a 1080x1920 size, matching the bitmap it draws onto.
        a.trackingOverlay.layout(0, 0, 1080, 1920);
        a.trackingOverlay.draw(overlay);
        ShadowCanvas drawn = Shadow.extract(overlay);
        // ShadowCanvas records each draw call with its paint, so one rounded rectangle means one
        // tracked box. Its colour is pinned as an exact RGB value.
        assertEquals(1, drawn.getRoundRectPaintHistoryCount());
        assertEquals(Color.rgb(56, 142, 60), drawn.getDrawnRoundRect(0).paint.getColor());
        assertTrue(drawn.getDrawnTextEvent(0).text.toString().startsWith("pothole_1"));

        // The same pothole at the same place again is counted once
        deliver(a);
        // Same frame and same fix: no new count, reading or image.
        assertEquals("1", a.potholeCountView.getText().toString());
        assertEquals(1, readings(tripId).size());
        assertEquals(1, images(tripId));

        // About a kilometre on, the same picture is a new pothole
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(12.91));
        // Moving 0.01 degree north, about 1.11 km. Idling the main looper hands the update to the
        // activity before the next frame.
        ShadowLooper.idleMainLooper();
        deliver(a);
        assertEquals("2", a.potholeCountView.getText().toString());
        list = readings(tripId);
        assertEquals(2, list.size());
        // The order of the readings list is not assumed; the larger latitude must be the new fix.
        assertEquals(12.91, Math.max(((PotholeRecord) list.get(0)).getLatitude(), ((PotholeRecord) list.get(1)).getLatitude()), 1e-6);
        assertEquals(2, images(tripId));

        // Leaving finishes the trip row: coordinates and distance, listed with its readings
        controller.pause().stop().destroy();
        // Read only after pause, stop and destroy have all run.
        Trip trip = db.getTripMaster(tripId);
        assertEquals(12.9f, trip.getStartLatitude(), 1e-4);
        assertEquals(12.91f, trip.getEndLatitude(), 1e-4);
        assertEquals(77.6f, trip.getEndLongitude(), 1e-4);
        // 12.9 to 12.91 is about 1.11 km, so the distance is kept in kilometres. The 0.01
        // tolerance absorbs the choice of earth radius.
        assertEquals(1.11f, trip.getTripDistance(), 0.01);
        // This is the only trip, so it is first in the list, with both readings counted.
        Trip listed = (Trip) db.getTripMasters().get(0);
        assertEquals(tripId, listed.getId());
        assertEquals(2, listed.getTotalReading());
    }

    @Test
    public void withoutImagesAndDisabledSeverityIgnored() {
        // Written with commit before start, so low severity is already off when the first frame
        // arrives.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("detectPotholeLow", false).commit();
        // Not premium: readings are stored without images.
        DetectorActivity a = start(false);
        String tripId = a.tripId;

        // A small pothole (low severity, disabled) is not counted
        FrameShadows.disc(320, 50);
        deliver(a);
        assertEquals("0", a.potholeCountView.getText().toString());
        assertEquals(0, readings(tripId).size());

        // A larger one (medium, enabled) is counted and read, but no image is saved
        FrameShadows.disc(320, 75);
        // Radius 75 gives a 150 px disc, against 100 px for radius 50.
        deliver(a);
        assertEquals("1", a.potholeCountView.getText().toString());
        ArrayList list = readings(tripId);
        assertEquals(1, list.size());
        assertEquals("pothole_2", ((PotholeRecord) list.get(0)).getAssetType());
        // Without image mode, the path is stored as an empty string, not null.
        assertEquals("", ((PotholeRecord) list.get(0)).getImagePath());
        assertEquals(0, images(tripId));

        // A small one elsewhere, checked against the earlier boxes, is not counted either
        FrameShadows.disc(180, 50);
        // Centred at 180, this disc spans x 130 to 230, clear of the 245 to 395 span of the
        // counted disc.
        deliver(a);
        assertEquals("1", a.potholeCountView.getText().toString());
        assertEquals(1, readings(tripId).size());

        // Creeping on 1.1 m a frame, the same picture is a new pothole 3 m on from where it was counted
        FrameShadows.disc(320, 75);
        // Each step moves 0.0000099 degree, about 1.1 m, with elapsed times 2 s apart, so by k = 3
        // the fix is about 3.3 m from 12.9. Only the count after all three steps is checked, not
        // which step adds it.
        for (int k = 1; k <= 3; k++) {
            Location next = fix(12.9 + k * 0.0000099);
            next.setElapsedRealtimeNanos(k * 2000000000L);
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(next);
            ShadowLooper.idleMainLooper();
            deliver(a);
        }
        assertEquals("2", a.potholeCountView.getText().toString());
        // previousResults holds a single entry at the end.
        assertEquals(1, a.previousResults.size());
    }

    // A box of a disabled severity is not kept: a low pothole where its crop-sized numbers fall in the frame is counted
    @Test
    public void disabledSeverityBoxHidesNoLaterPothole() {
        // Medium is off before start; low stays on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("detectPotholeMedium", false).commit();
        DetectorActivity a = start(false);
        // Radius 64 spans x 400 to 528. With medium off, it adds nothing to the count.
        FrameShadows.disc(464, 64);
        deliver(a);
        // Radius 40 at x 150 spans 110 to 190, a low pothole. The final count of 1 is this disc
        // alone.
        FrameShadows.disc(150, 40);
        deliver(a);
        assertEquals("1", a.potholeCountView.getText().toString());
    }
}
