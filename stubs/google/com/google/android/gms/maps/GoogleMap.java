// Stand-in for Google Maps Android API's GoogleMap: a map renderer not served by any registry here.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * A map without tiles: it keeps the camera and the markers, reports camera idles, and turns taps on its
 * view (see SupportMapFragment) into marker clicks. A click on a marker whose info window is open counts
 * as a click on that info window. Camera moves are instant.
 */
public class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private static final int DEFAULT_SIZE = 512;

    final ArrayList<Marker> markers = new ArrayList<Marker>();
    Marker infoWindowMarker;
    View view;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable cameraIdle = new Runnable() {
        @Override
        public void run() {
            if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
        }
    };

    GoogleMap() {
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Projection getProjection() {
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : DEFAULT_SIZE;
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : DEFAULT_SIZE;
        float density = view != null ? view.getResources().getDisplayMetrics().density : 1f;
        return new Projection(target, zoom, width, height, density);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = Math.max(2, Math.min(21, update.zoom));
        if (view != null) view.invalidate();
        // like the real map, report the idle camera once the move is over
        handler.removeCallbacks(cameraIdle);
        handler.post(cameraIdle);
    }

    /**
     * Moves at once, unlike the real map, which animates the camera over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        if (view != null) view.invalidate();
        return marker;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    // A tap at (x, y) on the map view: the nearest marker within radius is clicked
    void onTap(float x, float y, float radius) {
        Projection projection = getProjection();
        Marker tapped = null;
        // Picks the nearest marker within the tap radius, unlike the real map, which hits the
        // marker's icon.
        double best = radius * radius;
        for (Marker marker : markers) {
            android.graphics.Point p = projection.toScreenLocation(marker.getPosition());
            double d = (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y);
            if (d <= best) {
                best = d;
                tapped = marker;
            }
        }
        if (tapped == null) {
            infoWindowMarker = null;
        } else if (tapped == infoWindowMarker) {
            if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(tapped);
        } else if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(tapped)) {
            // default behaviour: centre on the marker and open its info window
            infoWindowMarker = tapped;
            moveCamera(CameraUpdateFactory.newLatLng(tapped.getPosition()));
        }
        if (view != null) view.invalidate();
    }
}
