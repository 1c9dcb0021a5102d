// Stand-in for Google Maps Android API's Projection: part of a map renderer not served by any registry here.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator projection of one camera position onto a screen of width x height pixels
 * (the world is 256dp wide at zoom 0, as on Google Maps).
 */
public final class Projection {

    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    /**
     * Takes no bearing or tilt, which the real Projection follows; placement is always for a flat,
     * north-up camera.
     */
    Projection(LatLng target, float zoom, int width, int height, float density) {
        this.worldSize = 256 * density * Math.pow(2, zoom);
        this.centerX = worldX(target);
        this.centerY = worldY(target);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(worldX(location) - centerX + width / 2.0),
                (int) Math.round(worldY(location) - centerY + height / 2.0));
    }

    public VisibleRegion getVisibleRegion() {
        double north = latitudeAt(centerY - height / 2.0);
        double south = latitudeAt(centerY + height / 2.0);
        double west = -180;
        double east = 180 - 1e-9;
        if (width < worldSize) {
            west = (centerX - width / 2.0) / worldSize * 360 - 180;
            east = (centerX + width / 2.0) / worldSize * 360 - 180;
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    private double worldX(LatLng latLng) {
        return (latLng.longitude / 360 + 0.5) * worldSize;
    }

    private double worldY(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    private double latitudeAt(double y) {
        double n = Math.PI * (1 - 2 * y / worldSize);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}
