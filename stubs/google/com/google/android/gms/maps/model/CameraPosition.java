// Stand-in for Google Maps Android API's CameraPosition: part of a map renderer not served by any registry here.
package com.google.android.gms.maps.model;

/** Where the map camera points (its centre) and its zoom level. */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
