// Stand-in for Google Maps Android API's BitmapDescriptor: part of a map renderer not served by any registry here.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** An opaque marker image: either a bitmap or the default pin in a hue. Made by BitmapDescriptorFactory. */
public final class BitmapDescriptor {

    final Bitmap bitmap;
    final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }
}
