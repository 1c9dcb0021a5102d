// Stand-in for Google Maps Android API's VisibleRegion: part of a map renderer not served by any registry here.
package com.google.android.gms.maps.model;

/** The part of the map shown on screen. */
public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
