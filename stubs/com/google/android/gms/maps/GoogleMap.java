// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (Google Play services draws the
// real one): keeps its markers, their icons and the camera target and zoom, and draws nothing. The
// loaded callback runs on the main looper once set, as a map that has finished its first render.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public final class GoogleMap {
    private final ArrayList<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng cameraTarget = new LatLng(0.0, 0.0);
    private float cameraZoom = 2.0f;
    private boolean myLocationEnabled;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (!Float.isNaN(update.zoom)) {
            // Zoom is stored unclamped; the library keeps it within the map's minimum and maximum
            // zoom.
            cameraZoom = update.zoom;
        }
    }

    // No animation here: the camera ends where the animation would
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No permission check here; the library throws SecurityException without a location
        // permission.
        myLocationEnabled = enabled;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }
}
