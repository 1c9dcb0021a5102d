// Stand-in for Google Maps Android API's SupportMapFragment: a map renderer not served by any registry here.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Marker;

/** A fragment showing a GoogleMap: a plain background with the markers, tappable. */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new MapView(inflater.getContext());
        return map.view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map.view = null;
    }

    /** Calls back on the main thread with this fragment's map, as the real fragment does once the map is ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    private class MapView extends View {
        private final float radius = 12 * getResources().getDisplayMetrics().density;
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float downX;
        private float downY;

        MapView(Context context) {
            super(context);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(radius * 1.2f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(0xFFE5E3DF);
            Projection projection = map.getProjection();
            for (Marker marker : map.markers) {
                Point p = projection.toScreenLocation(marker.getPosition());
                marker.draw(canvas, p.x, p.y, radius);
            }
            Marker open = map.infoWindowMarker;
            if (open != null && map.markers.contains(open) && open.getTitle() != null) {
                Point p = projection.toScreenLocation(open.getPosition());
                // Only the title is drawn, as plain text; the real default info window shows the
                // title and snippet in a bubble.
                canvas.drawText(open.getTitle(), p.x, p.y - 2 * radius, textPaint);
            }
        }

        /**
         * Only taps are handled; unlike the real map, whose pan and zoom gestures are on by
         * default, this view never moves.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop) {
                    map.onTap(event.getX(), event.getY(), 2 * radius);
                }
            }
            return true;
        }
    }
}
