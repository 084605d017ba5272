/*
 * Runs the back camera for a detection screen and keeps a trip record alive around it. onCreate
 * inserts a placeholder trip row and starts GPS updates. onResume starts a background handler
 * thread and opens the camera, whose frames then reach onImageAvailable on that thread. Each frame
 * is copied out of its YUV planes, converted into one shared ARGB buffer and handed to the
 * subclass's processImage, and no new frame is taken until the subclass calls readyForNextImage.
 * onDestroy stops location updates and writes the start and end coordinates and the summed
 * distance back into the same row.
 */
package com.lanrino.rb.pothole.guard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.lanbevel.RbDatabaseHelper;
import model.Trip;
import util.AppUtils;
import util.ImageUtils;
import util.PreferenceType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The base of the detection screen: the back camera's frames through an ImageReader, converted to
 * ARGB for processImage, a background handler, the trip row (made at the start, finished with
 * the start and end coordinates and the distance when the screen goes) and the location.
 */
public abstract class CameraActivity extends AppCompatActivity implements ImageReader.OnImageAvailableListener {
    private static final String TAG = "CameraActivity";

    /**
     * Opened in onCreate and used again by finishTrip in onDestroy; subclasses share it.
     */
    protected RbDatabaseHelper database;
    /**
     * The id returned for the row inserted in onCreate; finishTrip skips the update when it is
     * null.
     */
    protected String tripId;
    protected Context context;
    /**
     * Non-null only between onResume and onPause. Camera callbacks, ImageReader frames and
     * runInBackground tasks all run on its thread.
     */
    protected Handler handler;
    private HandlerThread handlerThread;

    protected boolean isImageSavingEnabled;
    protected int savedImageCount = 0;
    protected boolean pothole1Enabled;
    protected boolean pothole2Enabled;
    protected boolean pothole3Enabled;
    protected int potholeCount = 0;

    protected TextView potholeCountView;
    protected TextView deviceView;
    private TextView inferenceTimeView;

    // A place at 0,0 until the first fix, so that it is never null
    protected volatile Location currentLocation;
    /**
     * Null until the first fix; that fix then stays as the trip's start.
     */
    private Location startLocation;
    /**
     * Kilometres: each step between fixes is divided by 1000 as it is added, and finishTrip writes
     * the total to the trip row.
     */
    private float tripDistanceKm = 0f;
    /**
     * Formatted once in onCreate, so the inserted row and the one updated in finishTrip carry the
     * same creation date.
     */
    private String createdDate;
    private LocationManager locationManager;

    /**
     * File names of every .tflite asset at the assets root, in the order the asset list returns
     * them.
     */
    protected ArrayList modelStrings = new ArrayList();
    // DetectorActivity picks the device by index: 0 CPU, 1 GPU, 2 NNAPI
    protected ArrayList deviceStrings = new ArrayList();
    /**
     * -1 until a value is chosen; nothing in this class changes them.
     */
    protected int currentModel = -1;
    protected int currentDevice = -1;
    protected int currentNumThreads = -1;
    // The stored initializer that MainActivity hands on, for the detector factory
    protected String detectorConfig;
    protected String detectorOptions;

    /**
     * While either one is zero, onImageAvailable drops every frame, so a subclass has to set both,
     * for example in onPreviewSizeChosen.
     */
    protected int previewWidth = 0;
    protected int previewHeight = 0;

    private TextureView textureView;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    protected ImageReader imageReader;
    /**
     * Chosen on the first openCamera and kept, together with imageReader, across later pause and
     * resume cycles.
     */
    private Size previewSize;
    private int sensorOrientation;

    /**
     * The frame whose converted pixels are in rgbBytes. It stays open until readyForNextImage, and
     * while it is set every new frame is dropped.
     */
    private Image currentImage;
    /**
     * One reusable array for each of the Y, U and V planes, grown only when a plane's buffer is
     * larger than before.
     */
    private final byte[][] yuvBytes = new byte[3][];
    /**
     * Allocated on the first frame as previewWidth times previewHeight ARGB ints; 640 by 480, for
     * example, gives 307200. A later change of preview size does not reallocate it.
     */
    private int[] rgbBytes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.tfe_od_activity_camera);
        context = this;

        // The subclass layout from getLayoutId is placed inside the container view of the shared
        // camera layout.
        getLayoutInflater().inflate(getLayoutId(), findViewById(R.id.container), true);
        textureView = findViewById(R.id.texture);
        textureView.setSurfaceTextureListener(surfaceTextureListener);
        potholeCountView = findViewById(R.id.pothole_count);
        deviceView = findViewById(R.id.device_info);
        inferenceTimeView = findViewById(R.id.inference_info);

        Intent intent = getIntent();
        isImageSavingEnabled = intent.getBooleanExtra("isPremium", false);
        // The two strings are only passed on; nothing in this class reads their contents.
        detectorConfig = intent.getStringExtra("initialiseK");
        detectorOptions = intent.getStringExtra("initialiseI");

        pothole1Enabled = (boolean) AppUtils.getPreference(context, "detectPotholeLow", PreferenceType.BOOLEAN, true);
        pothole2Enabled = (boolean) AppUtils.getPreference(context, "detectPotholeMedium", PreferenceType.BOOLEAN, true);
        pothole3Enabled = (boolean) AppUtils.getPreference(context, "detectPotholeHigh", PreferenceType.BOOLEAN, true);

        // A failure to list the assets is only logged and leaves modelStrings empty.
        try {
            for (String file : getAssets().list("")) {
                if (file.endsWith(".tflite")) {
                    modelStrings.add(file);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "onCreate: " + e);
        }
        deviceStrings.add("CPU");
        deviceStrings.add("GPU");
        deviceStrings.add("NNAPI");

        database = new RbDatabaseHelper(context);
        createdDate = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        // The row starts with placeholder names and zero distance; finishTrip later rewrites it
        // under the same id.
        tripId = database.insertTrip(new Trip(null, "start", "end", createdDate, 0f));

        // Location updates run from here until onDestroy and are not stopped by pause and resume.
        startLocationUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new thread is made on every resume, because onPause quits and joins the previous one.
        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // The camera is opened after the handler exists, because openCamera registers the
        // ImageReader and camera callbacks on it.
        openCamera();
    }

    @Override
    protected void onPause() {
        // The camera is closed before the thread that its callbacks run on is quit and joined.
        closeCamera();
        handlerThread.quitSafely();
        try {
            // Waits until work already queued on the thread, such as a frame inside processImage,
            // has finished.
            handlerThread.join();
            handlerThread = null;
            handler = null;
        } catch (final InterruptedException e) {
            Log.e(TAG, "onPause: " + e);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Location updates end here rather than in onPause, so the distance keeps growing while
        // the screen is hidden.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        // Writes the final distance and coordinates into the row inserted in onCreate.
        finishTrip();
        // The reader outlives pause and resume and is released only here.
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        super.onDestroy();
    }

    /**
     * Work posted while the activity is paused, when handler is null, is dropped rather than
     * queued.
     */
    protected synchronized void runInBackground(final Runnable r) {
        if (handler != null) {
            handler.post(r);
        }
    }

    // Location

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * The last known GPS fix, when there is one, becomes the trip's start at once. After that,
     * fixes are requested about every 1000 ms with no minimum distance.
     */
    private void startLocationUpdates() {
        currentLocation = new Location(LocationManager.GPS_PROVIDER);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            Location lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnown != null) {
                updateLocation(lastKnown);
            }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        } catch (SecurityException | IllegalArgumentException e) {
            // A missing location permission or a missing GPS provider ends up here, and
            // currentLocation then stays at 0,0.
            Log.e(TAG, "startLocationUpdates: " + e);
        }
    }

    // The first fix is where the trip starts; each later one adds its step to the distance
    private void updateLocation(Location location) {
        // With fixes A, then B, then C, A becomes the start and the total grows by the A to B step
        // and then by the B to C step.
        if (startLocation == null) {
            startLocation = location;
        } else {
            // currentLocation still holds the previous fix here, because it is replaced only
            // below.
            tripDistanceKm += AppUtils.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), location.getLatitude(), location.getLongitude()) / 1000f;
        }
        currentLocation = location;
    }

    /**
     * Both getters return 0 until the first fix, because of the placeholder location.
     */
    protected double getLatitude() {
        return currentLocation.getLatitude();
    }

    protected double getLongitude() {
        return currentLocation.getLongitude();
    }

    private void finishTrip() {
        // There is no row to update when the insert gave no id.
        if (database == null || tripId == null) {
            return;
        }
        // Without any fix, both start and end come from the 0,0 placeholder and the distance stays
        // 0.
        Location start = startLocation != null ? startLocation : currentLocation;
        // Uses the same placeholder names and createdDate as the insert, so only the distance and
        // coordinates change.
        Trip trip = new Trip(tripId, "start", "end", createdDate, tripDistanceKm);
        trip.setStartLatitude((float) start.getLatitude());
        trip.setStartLongitude((float) start.getLongitude());
        trip.setEndLatitude((float) currentLocation.getLatitude());
        trip.setEndLongitude((float) currentLocation.getLongitude());
        database.updateTrip(trip);
    }

    // Camera

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // A camera opened before the preview was ready starts again with the preview
            if (cameraDevice != null) {
                createCaptureSession();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        // Returning true lets the TextureView release the surface texture itself once it is
        // destroyed.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    /**
     * Disconnect and error both close the device and clear cameraDevice, which the session's
     * onConfigured and the surface listener check before using it.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            createCaptureSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "onError: camera error " + error);
            camera.close();
            cameraDevice = null;
        }
    };

    /**
     * Picks the first back-facing camera in the id list; with none, it shows a toast and the
     * screen gets no frames.
     */
    private void openCamera() {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = null;
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }
            if (cameraId == null) {
                Toast.makeText(context, "No back camera found", Toast.LENGTH_SHORT).show();
                return;
            }
            // Done only on the first open: the sensor orientation, the preview size, the subclass
            // callback and the ImageReader are set up once and reused after each resume.
            if (previewSize == null) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                sensorOrientation = orientation != null ? orientation : 0;
                // The sizes offered for a SurfaceTexture are used for the ImageReader too.
                previewSize = chooseSize(map.getOutputSizes(SurfaceTexture.class), getDesiredPreviewFrameSize());
                onPreviewSizeChosen(previewSize, sensorOrientation);
                // At most two images can be held at once: one kept as currentImage while it is
                // processed, and one acquired only to be checked and dropped.
                imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            }
            // Rebound on each open, because every resume makes a new handler.
            imageReader.setOnImageAvailableListener(this, handler);
            // The camera opens asynchronously; stateCallback.onOpened then builds the session.
            manager.openCamera(cameraId, stateCallback, handler);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "openCamera: " + e);
        }
    }

    // The size whose area is nearest the desired one
    private static Size chooseSize(Size[] choices, Size desired) {
        // For example, a desired 640 by 480 (area 307200) against 1920 by 1080, 640 by 480 and 320
        // by 240 picks 640 by 480, with a difference of 0. The areas are longs, so large sizes
        // cannot overflow, and on equal differences the earlier choice stays because the test is
        // strict.
        Size best = choices[0];
        long desiredArea = (long) desired.getWidth() * desired.getHeight();
        for (Size size : choices) {
            long area = (long) size.getWidth() * size.getHeight();
            if (Math.abs(area - desiredArea) < Math.abs((long) best.getWidth() * best.getHeight() - desiredArea)) {
                best = size;
            }
        }
        return best;
    }

    // Frames go to the ImageReader, and to the preview once its surface is there
    private void createCaptureSession() {
        try {
            // A session left from an earlier surface or an earlier open is closed before a new one
            // is made on the same device.
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            List<Surface> surfaces = new ArrayList<Surface>();
            // Before the preview surface exists, the session feeds only the ImageReader;
            // onSurfaceTextureAvailable then calls this method again to add the preview.
            if (textureView.isAvailable()) {
                SurfaceTexture texture = textureView.getSurfaceTexture();
                // The preview buffer takes the chosen size, so the preview and the analysed frames
                // have the same dimensions.
                texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                Surface previewSurface = new Surface(texture);
                surfaces.add(previewSurface);
                builder.addTarget(previewSurface);
            }
            surfaces.add(imageReader.getSurface());
            builder.addTarget(imageReader.getSurface());

            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The camera may have closed while configuration was pending, and the session
                    // is then left unused.
                    if (cameraDevice == null) {
                        return;
                    }
                    captureSession = session;
                    try {
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        // The repeating request streams frames until the session is closed; no
                        // per-capture callback is needed.
                        session.setRepeatingRequest(builder.build(), null, handler);
                    } catch (CameraAccessException e) {
                        Log.e(TAG, "onConfigured: " + e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG, "onConfigureFailed: camera session could not be configured");
                }
            }, handler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "createCaptureSession: " + e);
        }
    }

    /**
     * The session is closed before the device; both are cleared so the next openCamera starts from
     * nothing.
     */
    private void closeCamera() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    /**
     * Takes the newest frame, converts it to ARGB (getRgbBytes) and hands it to processImage,
     * which lets the next one in with readyForNextImage. A frame that cannot be read is dropped.
     */
    @Override
    public void onImageAvailable(final ImageReader reader) {
        // Until a subclass sets both sizes, frames are left in the reader without being acquired.
        if (previewWidth == 0 || previewHeight == 0) {
            return;
        }
        if (rgbBytes == null) {
            rgbBytes = new int[previewWidth * previewHeight];
        }
        Image image = null;
        try {
            // acquireLatestImage skips to the newest frame and closes the older queued ones.
            image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            if (currentImage != null) {
                // The last frame is still being processed
                image.close();
                return;
            }
            final Image.Plane[] planes = image.getPlanes();
            // Each plane's bytes are copied out so that the conversion reads plain arrays.
            for (int i = 0; i < planes.length; i++) {
                final ByteBuffer buffer = planes[i].getBuffer();
                // The arrays are grown and never shrunk, so frames of a steady size allocate
                // nothing.
                if (yuvBytes[i] == null || yuvBytes[i].length < buffer.capacity()) {
                    yuvBytes[i] = new byte[buffer.capacity()];
                }
                buffer.get(yuvBytes[i], 0, buffer.remaining());
            }
            // The strides of plane 1 are used for both chroma planes, and the output fills
            // rgbBytes at previewWidth by previewHeight.
            ImageUtils.convertYUV420ToARGB8888(yuvBytes[0], yuvBytes[1], yuvBytes[2], previewWidth, previewHeight,
                    planes[0].getRowStride(), planes[1].getRowStride(), planes[1].getPixelStride(), rgbBytes);
            // The image is kept open, not closed, until readyForNextImage; this holds the reader's
            // slot and marks a frame as in progress.
            currentImage = image;
        } catch (final Exception e) {
            Log.e(TAG, "onImageAvailable: " + e);
            // On any failure the new frame is closed and currentImage stays unset, so the next
            // frame can still be taken.
            if (image != null) {
                image.close();
            }
            return;
        }
        // Runs on the handler thread and outside the try, so an exception in processImage is not
        // caught here.
        processImage();
    }

    /**
     * The next accepted frame refills this shared buffer, so its contents are valid only until
     * readyForNextImage.
     */
    protected int[] getRgbBytes() {
        return rgbBytes;
    }

    /**
     * Has to be called once for each processed frame; until then every new frame is dropped.
     */
    protected void readyForNextImage() {
        if (currentImage != null) {
            currentImage.close();
            currentImage = null;
        }
    }

    /**
     * Maps the display rotation constants to degrees; any other value counts as 0.
     */
    protected int getScreenOrientation() {
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_90:
                return 90;
            default:
                return 0;
        }
    }

    // Debug builds also draw the tracker's debug view
    public boolean isDebug() {
        // Read from the debuggable flag of the installed application.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    protected void showInference(String inferenceTime) {
        inferenceTimeView.setText(inferenceTime);
    }

    /**
     * Runs on the handler thread with fresh pixels in getRgbBytes and has to end in
     * readyForNextImage.
     */
    protected abstract void processImage();

    /**
     * Called once, on the first openCamera, with the chosen preview size and the sensor
     * orientation in degrees.
     */
    protected abstract void onPreviewSizeChosen(final Size size, final int rotation);

    protected abstract int getLayoutId();

    /**
     * Only the area counts when the size is chosen, so the orientation of the requested size does
     * not matter.
     */
    protected abstract Size getDesiredPreviewFrameSize();

    /**
     * Nothing in this class calls it.
     */
    protected abstract void onSetNumThreads(int numThreads);
}
