// Stand-in for Google Maps Android API's Marker: part of a map renderer not served by any registry here.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

/** A marker on a map, made by GoogleMap.addMarker; remove() takes it off the map. */
public final class Marker {

    private final List<Marker> owner;
    private final View mapView;
    private LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    /** Used by the stand-in GoogleMap: owner is the map's marker list, mapView (nullable) is redrawn on changes. */
    public Marker(MarkerOptions options, List<Marker> owner, View mapView) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.owner = owner;
        this.mapView = mapView;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        redraw();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void remove() {
        owner.remove(this);
        redraw();
    }

    /** Used by the stand-in map view: draws the icon (or a pin-coloured dot) centred on (x, y). */
    public void draw(Canvas canvas, float x, float y, float radius) {
        // A null icon throws here; the real Marker falls back to the default pin.
        if (icon.bitmap != null) {
            canvas.drawBitmap(icon.bitmap, x - icon.bitmap.getWidth() / 2f, y - icon.bitmap.getHeight() / 2f, null);
        } else {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.HSVToColor(new float[]{icon.hue, 1f, 1f}));
            canvas.drawCircle(x, y, radius, paint);
        }
    }

    private void redraw() {
        if (mapView != null) mapView.postInvalidate();
    }
}
