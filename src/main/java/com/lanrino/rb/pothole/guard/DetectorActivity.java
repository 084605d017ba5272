/*
 * Runs an object detector on camera preview frames, counts pothole boxes and records them as trip
 * readings. onPreviewSizeChosen builds a detector, the bitmaps and the preview-to-crop matrices,
 * then scheduleModelUpdate rebuilds the detector through updateActiveModel with one thread.
 * processImage copies and crops each frame, then runs recognition in the background. There boxes
 * are filtered, checked for overlap against previousResults near lastLocation, drawn on
 * resultBitmap and handed to the tracker. Counted titles go to saveImage, which saves the
 * annotated bitmap when enabled and calls insertTripReadings, and isProcessingFrame keeps a single
 * frame in the background at a time.
 */
package com.lanrino.rb.pothole.guard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.media.ImageReader;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.widget.Toast;

import util.AppUtils;
import util.PreferenceType;
import detection.Detector;
import detection.DetectorFactory;
import detection.Recognition;
import tracking.MultiBoxTracker;
import util.BorderedText;
import util.ImageUtils;
import util.Logger;

import com.lanrino.rb.pothole.guard.customview.OverlayView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * An activity that runs the pothole detector on camera frames, tracks the detections and
 * stores them as trip readings.
 */
public class DetectorActivity extends CameraActivity implements ImageReader.OnImageAvailableListener {
    private static final Logger LOGGER = new Logger();

    /**
     * With a single constant, the switch in processImage always takes the TF_OD_API branch.
     */
    private static final Model MODEL = Model.TF_OD_API;

    enum Model {
        TF_OD_API;
    }



    /**
     * Returned as the requested preview size; the crop fed to the detector is sized by
     * detector.getInputSize instead.
     */
    private static final Size INPUT_SIZE = new Size(640, 640);

    private static final String TAG = "DetectorActivity";

    /**
     * Set in onPreviewSizeChosen before scheduleModelUpdate, because updateActiveModel reads it to
     * rebuild the matrices.
     */
    private Integer sensorOrientation;

    private Detector detector;
    private long lastProcessingTimeMs;
    /**
     * rgbFrameBitmap holds the full preview frame, croppedBitmap the detector-sized input, and
     * resultBitmap the per-frame image boxes are drawn on and saveImage writes out.
     */
    private Bitmap rgbFrameBitmap = null;
    private Bitmap croppedBitmap = null;
    private Bitmap resultBitmap = null;

    /**
     * True from the moment a frame is taken until its background pass ends; frames arriving
     * meanwhile are released unprocessed.
     */
    private boolean isProcessingFrame = false;

    /**
     * Counts every frame, dropped ones included, and is passed to the tracker with that frame's
     * results.
     */
    private long timestamp = 0;

    /**
     * frameToCropTransform maps preview pixels into the square crop; cropToFrameTransform is its
     * inverse and maps detected boxes back to preview coordinates.
     */
    private Matrix frameToCropTransform;
    private Matrix cropToFrameTransform;

    private MultiBoxTracker tracker;

    private BorderedText borderedText;

    OverlayView trackingOverlay;

    /**
     * Set to a red 2-pixel stroke in onPreviewSizeChosen and used for every box drawn on
     * resultBitmap.
     */
    Paint paint = new Paint();

    /**
     * Replaced each frame with a canvas on resultBitmap; processDetections draws through it, so it
     * only refers to the current frame during a background pass.
     */
    Canvas canvas = null;

    /**
     * Detections counted near lastLocation, in frame coordinates, used to drop overlapping boxes.
     * The list is cleared only when a restart happens in processImage.
     */
    List previousResults = new ArrayList();

    /**
     * A new list per frame of enabled boxes in frame coordinates, handed to the tracker;
     * processDetections appends to the same list.
     */
    List potholeResults;

    /**
     * Position at the last restart; null until the first result is seen, when it takes
     * currentLocation so the first distance is zero.
     */
    Location lastLocation;

    /**
     * Builds one multi-row INSERT into TRIP_READING with a row per entry of potholeImages. Each
     * row gets a fresh random UUID, the current latitude and longitude, the entry as asset_type,
     * the shared path, tripId and one timestamp in dd-MM-yyyy HH:mm:ss. Two titles give "VALUES
     * (...) , (...) ", and both callers pass a non-empty list, so VALUES always has a row.
     */
    private void insertTripReadings(ArrayList potholeImages, String path) {

        Date date = new Date();
        SimpleDateFormat refineDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String strDate = refineDate.format(date);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("INSERT INTO ");
        stringBuilder.append("TRIP_READING");
        stringBuilder.append(" (");

        stringBuilder.append("id");
        stringBuilder.append(", ");
        stringBuilder.append("pothole_latitude");
        stringBuilder.append(", ");
        stringBuilder.append("pothole_longitude");
        stringBuilder.append(", ");
        stringBuilder.append("asset_type");
        stringBuilder.append(", ");
        stringBuilder.append("image_path");
        stringBuilder.append(", ");
        stringBuilder.append("trip_master_id");
        stringBuilder.append(", ");
        stringBuilder.append("created_date");
        stringBuilder.append(") VALUES ");

        for (int i = 0; i < potholeImages.size(); i++) {

            String uuid = UUID.randomUUID().toString();

            stringBuilder.append("(");
            stringBuilder.append("'");
            stringBuilder.append(uuid);
            stringBuilder.append("'");
            stringBuilder.append(", ");

            stringBuilder.append("'");
            stringBuilder.append(getLatitude());
            stringBuilder.append("'");
            stringBuilder.append(", ");

            stringBuilder.append("'");
            stringBuilder.append(getLongitude());
            stringBuilder.append("'");
            stringBuilder.append(", ");

            stringBuilder.append("'");
            stringBuilder.append(potholeImages.get(i));
            stringBuilder.append("'");
            stringBuilder.append(", ");

            stringBuilder.append("'");
            stringBuilder.append(path);
            stringBuilder.append("'");
            stringBuilder.append(", ");

            stringBuilder.append("'");
            stringBuilder.append(tripId);
            stringBuilder.append("'");
            stringBuilder.append(", ");

            stringBuilder.append("'");
            stringBuilder.append(strDate);
            stringBuilder.append("') ");

            // The separator goes only between rows, so the last row ends the statement.
            if (i < potholeImages.size() - 1)
                stringBuilder.append(", ");
        }

        // The whole batch is written with a single executeSql call.
        database.executeSql(stringBuilder.toString());
    }

    private void applyNumThreads(int numThreads) {
        detector.setNumThreads(numThreads);
    }

    /**
     * Name of the delegate last picked in updateActiveModel and shown by UpdateLabelRunnable;
     * empty until CPU, GPU or NNAPI is chosen.
     */
    String deviceName = "";

    /**
     * The model index is always 0 and the device index always 1. threadCount[0] only sets the thread
     * count.
     */
    private void updateActiveModel(int[] threadCount ) {
        // The chosen values are also written to currentModel, currentDevice and currentNumThreads.
        final int modelIndex = currentModel = 0 ;
        final int deviceIndex = currentDevice = 1 ;
        final int numThreads = currentNumThreads = threadCount[0];

        // The old detector is closed before a new one is built, so nothing else may use it while
        // this runs.
        if (detector != null) {
            detector.close();
            detector = null;
        }

        // Index 0 picks the model file name and index 1 the device string.
        String modelString = (String) modelStrings.get(modelIndex);
        String device = (String) deviceStrings.get(deviceIndex);

        // Initialize the detector
        try {

            // If the factory returns null the method stops here with detector null, so the
            // delegate, thread count, label and matrices below are left as they were.
            if((detector = DetectorFactory.create(getAssets(), modelString, detectorConfig, detectorOptions )) == null) return;

        } catch (IOException e) {
            // A failed model load shows a toast and closes the activity.
            e.printStackTrace();
            Toast toast = Toast.makeText(getApplicationContext(), "Classifier could not be initialized", Toast.LENGTH_SHORT);
            toast.show();
            finish();
            return;
        }

        // Only "CPU", "GPU" and "NNAPI" pick a delegate. Any other string keeps the detector's
        // default and leaves deviceName unchanged.
        switch (device){
            case "CPU":
                detector.useCpu();
                deviceName = "CPU";
                break;

            case "GPU":
                try {
                    detector.useGpu();
                    Log.d(TAG, "updateActiveModel: GPU");
                    deviceName = "GPU";
                } catch (Exception e) {
                    // The fallback runnable is posted to the UI thread, then the instance on which
                    // useGpu threw is closed and replaced by a fresh detector from the same model
                    // running on the CPU.
                    runOnUiThread(new GpuFallbackRunnable(DetectorActivity.this));

                    // GPU delegate failed: recreate the detector and run it on the CPU
                    if(detector == null)
                        break;

                    detector.close();
                    detector = null;
                    try {
                        if((detector = DetectorFactory.create(getAssets(), modelString, detectorConfig, detectorOptions )) == null) return;

                    } catch (IOException ex) {
                        ex.printStackTrace();
                        Toast toast = Toast.makeText(getApplicationContext(), "Classifier could not be initialized", Toast.LENGTH_SHORT);
                        toast.show();
                        finish();
                        return;
                    }
                    detector.useCpu();
                    Log.d(TAG, "updateActiveModel: CPU");
                    deviceName = "CPU";
                }
                break;

            case "NNAPI":
                detector.useNnapi();
                deviceName = "NNAPI";
        }

        // Applied after the delegate is picked, whichever device case ran.
        detector.setNumThreads(numThreads);

        // Posted to the UI thread because UpdateLabelRunnable writes deviceName into a view.
        runOnUiThread(new UpdateLabelRunnable(DetectorActivity.this));

        // The crop bitmap and both matrices are rebuilt because the new detector's input size may
        // differ from the one used in onPreviewSizeChosen.
        int cropSize = detector.getInputSize();
        croppedBitmap = Bitmap.createBitmap(cropSize, cropSize, Bitmap.Config.ARGB_8888);

        frameToCropTransform = ImageUtils.getTransformationMatrix(previewWidth, previewHeight, cropSize,
            cropSize, sensorOrientation, true);
        cropToFrameTransform = new Matrix();
        frameToCropTransform.invert(cropToFrameTransform);
    }

    /**
     * Saves resultBitmap once per call under a random UUID name, as PNG when the
     * isHighImageResolution preference is true and JPEG otherwise. Every title in potholeImages is
     * then recorded against that one path.
     */
    private void saveImage(ArrayList potholeImages) {

        boolean isHighRes = (boolean) AppUtils.getPreference(context, "isHighImageResolution", PreferenceType.BOOLEAN, false);

        String imagePath = UUID.randomUUID().toString() + (isHighRes ? ".png" : ".jpg");
        // Stays empty when isImageSavingEnabled is false, so rows are still written but with an
        // empty image_path.
        String path = "";

        if (isImageSavingEnabled) {
            // Below Android Q saveBitmap is used; from Q on saveBitmapScoped, which also takes the
            // context; savedImageCount counts only real saves.
            path = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? ImageUtils.saveBitmap(tripId, isHighRes, resultBitmap, imagePath) : ImageUtils.saveBitmapScoped(tripId, isHighRes, resultBitmap, imagePath, context);
            savedImageCount++;
        }

        this.insertTripReadings(potholeImages, path);
    }

    /**
     * Handles a restart by walking results from index i to the end and keeping boxes with
     * confidence of at least 0.55 and an enabled title. Each kept box is added to both
     * potholeResults and previousResults, so later frames compare against it. Its title is
     * collected, and any collected titles are saved once.
     */
    private void processDetections(int i, List results){

        ArrayList potholeList = new ArrayList();

        for(int a = i; a < results.size(); a++){
            Recognition result = (Recognition) results.get(a);
            String title = result.getTitle();
            RectF location = result.getLocation();
            if(location != null && result.getConfidence() >= 0.55f){

                if (title.equalsIgnoreCase("pothole_1") && pothole1Enabled || title.equalsIgnoreCase("pothole_2") && pothole2Enabled || title.equalsIgnoreCase("pothole_3") && pothole3Enabled) {
                    // Drawn before mapping because resultBitmap is in crop coordinates; after
                    // mapRect the box is in preview coordinates for the tracker.
                    canvas.drawRect(location, paint);
                    cropToFrameTransform.mapRect(location);
                    result.setLocation(location);
                    potholeResults.add(result);
                    previousResults.add(result);
                    potholeCount += 1;
                    potholeList.add(result.getTitle());
                }

            }
        }

        if (potholeList.size() > 0)
            this.saveImage(potholeList);
    }

    /**
     * Posts updateActiveModel to handler with a one-element array holding a thread count of 1, so
     * the rebuild runs later on the handler and not inside onPreviewSizeChosen.
     */
    protected void scheduleModelUpdate() {

                    final int [] threadCount = new int[1];

                    threadCount[0] = 1;

                    handler.post(() -> updateActiveModel( threadCount ));

    }

    @Override
    protected Size getDesiredPreviewFrameSize() {
        return INPUT_SIZE;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tfe_od_camera_connection_fragment_tracking;
    }

    @Override
    public void onPreviewSizeChosen(final Size size, final int rotation) {
        // Label text is 10 dp, converted to pixels for this screen's density.
        final float textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        borderedText = new BorderedText(textSizePx);
        borderedText.setTypeface(Typeface.MONOSPACE);

        tracker = new MultiBoxTracker(this);

        try{

            // A first detector is built from modelStrings entry 0 so getInputSize can size the
            // crop here; scheduleModelUpdate closes and replaces it.
            detector = DetectorFactory.create(getAssets(), (String) modelStrings.get(0), detectorConfig, detectorOptions );

        } catch (IOException e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(getApplicationContext(), "Classifier could not be initialized", Toast.LENGTH_SHORT);
            toast.show();
            finish();
            return;
        }

        int cropSize = detector.getInputSize();

        previewWidth = size.getWidth();
        previewHeight = size.getHeight();

        // Camera rotation minus screen orientation; a rotation of 90 on a screen at 0 gives 90.
        sensorOrientation = rotation - getScreenOrientation();
        LOGGER.debug("Camera orientation relative to screen canvas: %d", sensorOrientation);
        LOGGER.debug("Initializing at size %dx%d", previewWidth, previewHeight);

        rgbFrameBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);

        croppedBitmap = Bitmap.createBitmap(cropSize, cropSize, Bitmap.Config.ARGB_8888);

        frameToCropTransform = ImageUtils.getTransformationMatrix(previewWidth, previewHeight, cropSize, cropSize, sensorOrientation, true);
        cropToFrameTransform = new Matrix();
        frameToCropTransform.invert(cropToFrameTransform);

        trackingOverlay = findViewById(R.id.tracking_overlay);

        // On each overlay redraw the tracker paints its tracked boxes, plus debug output when
        // isDebug is true.
        trackingOverlay.addCallback(
            new OverlayView.DrawCallback() {
                @Override
                public void drawCallback(final Canvas canvas) {
                    tracker.draw(canvas);
                    if (isDebug()) {
                        tracker.drawDebug(canvas);
                    }
                }
            });

        // The tracker needs the preview size and orientation to map frame-coordinate boxes onto
        // the overlay.
        tracker.setFrameConfiguration(previewWidth, previewHeight, sensorOrientation);

        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);

        // Runs last so sensorOrientation and preview size are set before updateActiveModel reads
        // them.
        scheduleModelUpdate();
    }

    @Override
    protected void processImage() {

        // Incremented before the busy check, so skipped frames still advance the tracker's
        // timestamps.
        ++timestamp;
        final long currTimestamp = timestamp;
        trackingOverlay.postInvalidate();

        // While a frame is still in the background this one is released straight away and not
        // analysed.
        if (isProcessingFrame) {
            readyForNextImage();
            return;
        }

        isProcessingFrame = true;
        // The RGB data is copied into rgbFrameBitmap before readyForNextImage, so the camera
        // buffer can be reused while this frame is worked on.
        rgbFrameBitmap.setPixels(getRgbBytes(), 0, previewWidth, 0, 0, previewWidth, previewHeight);
        readyForNextImage();

        // The full frame is drawn through frameToCropTransform into croppedBitmap, producing the
        // detector-sized input on the calling thread.
        final Canvas cropCanvas = new Canvas(croppedBitmap);
        cropCanvas.drawBitmap(rgbFrameBitmap, frameToCropTransform, null);

        runInBackground(
            new Runnable() {
                @Override
                public void run() {

                    final long startTime = SystemClock.uptimeMillis();

                    //Actual detection happens here
                    final List<Recognition> results = detector.recognizeImage(croppedBitmap);

                    // Time of recognizeImage alone, shown through showInference on the UI thread.
                    lastProcessingTimeMs = SystemClock.uptimeMillis() - startTime;
                    Log.e("CHECK","run: " + results.size());

                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    showInference(lastProcessingTimeMs + "ms");
                                }
                            });

                    // resultBitmap is made from the crop and canvas draws on it, so saved images
                    // show the crop with the counted boxes.
                    resultBitmap = Bitmap.createBitmap(croppedBitmap);
                    canvas = new Canvas(resultBitmap);

                    switch (MODEL) {
                        case TF_OD_API:
                            potholeResults = new LinkedList<Recognition>();
                            ArrayList potholeList = new ArrayList();
                            for (int i = 0; i < results.size(); i++) {
                                Recognition result = results.get(i);
                                String title = result.getTitle();
                                RectF location = result.getLocation();
                                // Only set when null, so lastLocation otherwise stays at the last
                                // restart point.
                                if(lastLocation == null){
                                    lastLocation = currentLocation;
                                }

                                // Distance between the current position and the last restart,
                                // computed for every result even below the confidence cut.
                                float distDiff = AppUtils.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), lastLocation.getLatitude(), lastLocation.getLongitude());
                                Log.d(TAG, "run: distDiff " + distDiff);

                                // Results without a box or under 0.55 confidence are skipped; only
                                // the last-index save check below still runs for them.
                                if(location != null && result.getConfidence() >= 0.55f) {
                                    // Exact coordinate comparison, so any change in latitude or
                                    // longitude counts as moved.
                                    boolean moved = currentLocation.getLatitude() != lastLocation.getLatitude() || currentLocation.getLongitude() != lastLocation.getLongitude();
                                    // A restart happens when the device moved at least 3 m
                                    // from the last restart, or when there is nothing to
                                    // compare with. The history is reset, the results from i
                                    // onward go to processDetections, which saves on its own and
                                    // keeps the counted ones, and the loop ends.
                                    if((moved && !(distDiff < 3)) || previousResults == null || previousResults.size() <= 0) {
                                        // Moved far enough or nothing to compare with: restart from this frame
                                        previousResults.clear();
                                        lastLocation = currentLocation;
                                        processDetections(i, results);
                                        break;
                                    }

                                    // Skip detections that overlap one already seen near this location
                                    boolean isDuplicate = false;
                                    // A box is a duplicate when its overlap with any earlier box
                                    // of confidence at least 0.55 is 0.4 or more; an overlap of
                                    // 0.5 marks it, 0.3 does not.
                                    for (int a = 0; a < previousResults.size(); a++) {
                                        Recognition recognition = (Recognition) previousResults.get(a);
                                        if (recognition != null && recognition.getConfidence() >= 0.55f) {
                                            RectF prev = recognition.getLocation();
                                            // Earlier boxes were mapped to frame coordinates below, so this one is compared there too
                                            RectF current = new RectF(location);
                                            cropToFrameTransform.mapRect(current);
                                            if (!(detector.computeOverlap(current, prev) < 0.4f)) {
                                                isDuplicate = true;
                                                break;
                                            }
                                        }
                                    }

                                    // Only non-duplicates are drawn, counted and listed for
                                    // saving; the three branches differ only in the title and flag
                                    // they test.
                                    if (!isDuplicate) {
                                        if (title.equalsIgnoreCase("pothole_1") && pothole1Enabled) {
                                            canvas.drawRect(location, paint);
                                            potholeCount += 1;
                                            potholeList.add(result.getTitle());
                                        } else if (title.equalsIgnoreCase("pothole_2") && pothole2Enabled) {
                                            canvas.drawRect(location, paint);
                                            potholeCount += 1;
                                            potholeList.add(result.getTitle());
                                        } else if (title.equalsIgnoreCase("pothole_3") && pothole3Enabled) {
                                            canvas.drawRect(location, paint);
                                            potholeCount += 1;
                                            potholeList.add(result.getTitle());
                                        }

                                        // Only counted boxes are kept; they are mapped to frame coordinates below
                                        if (title.equalsIgnoreCase("pothole_1") && pothole1Enabled || title.equalsIgnoreCase("pothole_2") && pothole2Enabled || title.equalsIgnoreCase("pothole_3") && pothole3Enabled)
                                            previousResults.add(result);
                                    }

                                    // Enabled boxes go to the tracker whether or not they were
                                    // duplicates, so repeats stay on the overlay without raising
                                    // potholeCount.
                                    if (title.equalsIgnoreCase("pothole_1") && pothole1Enabled) {
                                        cropToFrameTransform.mapRect(location);
                                        result.setLocation(location);
                                        potholeResults.add(result);
                                    } else if (title.equalsIgnoreCase("pothole_2") && pothole2Enabled) {
                                        cropToFrameTransform.mapRect(location);
                                        result.setLocation(location);
                                        potholeResults.add(result);
                                    } else if (title.equalsIgnoreCase("pothole_3") && pothole3Enabled) {
                                        cropToFrameTransform.mapRect(location);
                                        result.setLocation(location);
                                        potholeResults.add(result);

                                    }
                                }
                                // The save runs once at the last index with every counted title of
                                // the frame; an empty results list never reaches it.
                                if(i == results.size() - 1){

                                    if(potholeList.size() > 0)
                                        saveImage(potholeList);
                                }

                            }
                            // The tracker gets this frame's boxes with the frame's own timestamp,
                            // and the overlay is redrawn.
                            tracker.trackResults(potholeResults, currTimestamp);
                            trackingOverlay.postInvalidate();
                    }
                    // The history keeps the counted boxes only, and lastLocation stays at the last
                    // restart, so the distance check measures from there.
                    isProcessingFrame = false;

                    // The count view is updated on the UI thread after the flag is cleared.
                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    potholeCountView.setText(potholeCount + "");
                                }
                            });
                }
            });
    }

    @Override
    protected void onSetNumThreads(final int numThreads) {
        // The thread count is applied on the background thread, not on the caller's.
        runInBackground(() -> applyNumThreads(numThreads));
    }

}
