// Stand-in for Google Maps Android API's OnMapReadyCallback: part of a map renderer not served by any registry here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
