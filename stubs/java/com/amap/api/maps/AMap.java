// Stand-in for the AMap 3D map SDK (a renderer that can't run here): the map keeps the markers,
// overlays, lines and camera the code adds; nothing is drawn. Camera listeners hear
// onCameraChangeFinish once the map has loaded (after MapView.onCreate) and onCameraChange +
// onCameraChangeFinish after each moveCamera that changes the target. A drag on the MapView (up
// more than 30 px from the down point) pans the camera so the map follows the finger. A tap
// (touch down then up) goes to the point overlay item within 30 px, else to onMapClick; one held
// 500 ms or more goes to onMapLongClick. getMapScreenMarkers() etc. show what the map keeps.
package com.amap.api.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MultiPointItem;
import com.amap.api.maps.model.MultiPointOverlay;
import com.amap.api.maps.model.MultiPointOverlayOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the map's state in memory: the camera, the lists of added markers, overlays and lines, and
 * one listener of each kind. Camera callbacks are posted to the main looper, so they arrive only
 * after the calling code returns and the looper runs. A move clamps zoom to minZoom..maxZoom and
 * copies tilt and bearing unchanged.
 */
public class AMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMultiPointClickListener {
        boolean onPointClick(MultiPointItem item);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera;
    private float minZoom = 3, maxZoom = 19;
    private final List<Marker> markers = new ArrayList<>();
    private final List<MultiPointOverlay> overlays = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private MyLocationStyle myLocationStyle;
    private boolean myLocationEnabled;
    private OnCameraChangeListener cameraListener;
    private OnMapClickListener clickListener;
    private OnMapLongClickListener longClickListener;
    private OnMapTouchListener touchListener;
    private OnMultiPointClickListener pointClickListener;
    private Point down;

    AMap(MapView view, CameraPosition camera) {
        this.view = view;
        this.camera = camera != null ? camera : new CameraPosition(new LatLng(39.904989, 116.405285), 10, 0, 0);
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public void setMyLocationStyle(MyLocationStyle style) { myLocationStyle = style; }
    /**
     * Only stores the flag. Nothing shows the user's position or requests a fix, whereas the SDK
     * draws the location layer when this is enabled.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public void setMaxZoomLevel(float zoom) { maxZoom = zoom; }
    public void setMinZoomLevel(float zoom) { minZoom = zoom; }

    public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraListener = l; }
    public void setOnMapClickListener(OnMapClickListener l) { clickListener = l; }
    public void setOnMapLongClickListener(OnMapLongClickListener l) { longClickListener = l; }
    public void setOnMapTouchListener(OnMapTouchListener l) { touchListener = l; }
    public void setOnMultiPointClickListener(OnMultiPointClickListener l) { pointClickListener = l; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public MultiPointOverlay addMultiPointOverlay(MultiPointOverlayOptions options) {
        MultiPointOverlay overlay = new MultiPointOverlay(options);
        overlays.add(overlay);
        return overlay;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options);
        polylines.add(line);
        return line;
    }

    /**
     * Returns the live list of every marker added since the last clear, visible or not, whereas
     * the SDK returns only markers inside the current screen.
     */
    public List<Marker> getMapScreenMarkers() { return markers; }
    public List<MultiPointOverlay> getMultiPointOverlays() { return overlays; }
    public List<Polyline> getPolylines() { return polylines; }

    public void clear() {
        markers.clear();
        overlays.clear();
        polylines.clear();
    }

    public CameraPosition getCameraPosition() { return camera; }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target.equals(camera.target)) return;
        camera = new CameraPosition(update.target, Math.max(minZoom, Math.min(maxZoom, camera.zoom)),
                camera.tilt, camera.bearing);
        final CameraPosition moved = camera;
        handler.post(() -> {
            if (cameraListener != null) {
                cameraListener.onCameraChange(moved);
                cameraListener.onCameraChangeFinish(moved);
            }
        });
    }

    void onLoaded() {
        handler.post(() -> {
            if (cameraListener != null) cameraListener.onCameraChangeFinish(camera);
        });
    }

    void onTouch(MotionEvent event) {
        if (touchListener != null) touchListener.onTouch(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) down = new Point((int) event.getX(), (int) event.getY());
        if (event.getActionMasked() != MotionEvent.ACTION_UP) return;
        Point tap = new Point((int) event.getX(), (int) event.getY());
        Projection projection = getProjection();
        if (down != null && Math.hypot(tap.x - down.x, tap.y - down.y) > 30) {
            Point centre = projection.toScreenLocation(camera.target);
            moveCamera(CameraUpdateFactory.changeLatLng(projection.fromScreenLocation(
                    new Point(centre.x - (tap.x - down.x), centre.y - (tap.y - down.y)))));
            return;
        }
        if (event.getEventTime() - event.getDownTime() >= 500) {
            if (longClickListener != null) longClickListener.onMapLongClick(projection.fromScreenLocation(tap));
            return;
        }
        if (pointClickListener != null) {
            for (MultiPointOverlay overlay : overlays) {
                if (!overlay.isEnabled()) continue;
                for (MultiPointItem item : overlay.getItems()) {
                    Point p = projection.toScreenLocation(item.getLatLng());
                    if (Math.hypot(p.x - tap.x, p.y - tap.y) <= 30 && pointClickListener.onPointClick(item)) return;
                }
            }
        }
        if (clickListener != null) clickListener.onMapClick(projection.fromScreenLocation(tap));
    }
}
