// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (Google Play services): where
// a camera move goes, as a target and a zoom (NaN keeps the map's current zoom).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
