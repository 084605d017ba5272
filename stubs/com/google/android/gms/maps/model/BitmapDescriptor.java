// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor (Google Play
// services): a marker image, kept as either a default-marker hue or a bitmap; nothing is drawn.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final float hue;
    final Bitmap bitmap;

    BitmapDescriptor(float hue, Bitmap bitmap) {
        this.hue = hue;
        this.bitmap = bitmap;
    }
}
