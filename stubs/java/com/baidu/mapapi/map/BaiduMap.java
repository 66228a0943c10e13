/* Stand-in for Baidu's map SDK: the map behind a MapView; it keeps markers, status and info window, and draws no map. */
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BaiduMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
        /**
         * Never called in this stub, since it draws no map labels to tap; Baidu's map calls it
         * when a label on the map is tapped.
         */
        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);
        void onMapStatusChange(MapStatus status);
        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final MapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12f);
    private MyLocationData myLocationData;
    private InfoWindow infoWindow;
    private boolean laidOut;
    private OnMapClickListener mapClickListener;
    private OnMapStatusChangeListener statusChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapLoadedCallback loadedCallback;

    BaiduMap(MapView view) {
        this.view = view;
    }

    /** Returns the added overlay: a Marker for MarkerOptions. */
    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        if (overlay instanceof Marker) {
            markers.add((Marker) overlay);
        }
        return overlay;
    }

    /** Removes every marker and the info window. */
    public void clear() {
        markers.clear();
        hideInfoWindow();
    }

    /** The markers the map holds, in the order they were added (a copy). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    public void setMapStatus(MapStatusUpdate update) {
        MapStatus next = update.apply(status, width(), height());
        if (statusChangeListener != null) {
            statusChangeListener.onMapStatusChangeStart(status);
        }
        status = next;
        placeInfoWindow();
        if (statusChangeListener != null) {
            statusChangeListener.onMapStatusChange(next);
            statusChangeListener.onMapStatusChangeFinish(next);
        }
    }

    /** No animation here: the same as setMapStatus. */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void setMyLocationData(MyLocationData data) {
        // This stub only keeps the data and never draws it, whereas Baidu's map shows a location
        // dot from it once its location layer is enabled.
        myLocationData = data;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    /** Adds the window's view to the MapView, its bottom centre at the point plus yOffset pixels. */
    public void showInfoWindow(InfoWindow window) {
        hideInfoWindow();
        if (window == null || window.view == null) {
            return;
        }
        View v = window.view;
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
        infoWindow = window;
        view.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));
        placeInfoWindow();
    }

    public void hideInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow.view);
            infoWindow = null;
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Called once, on the main thread, after the MapView's first layout (posted at once if that has happened). */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (laidOut) {
            postLoaded();
        }
    }

    // ---- used by MapView ----

    void onLayout() {
        placeInfoWindow();
        if (!laidOut) {
            laidOut = true;
            postLoaded();
        }
    }

    /** A tap at view pixel (x, y): the topmost marker within 24 dp gets the marker listener, else the map listener. */
    void onTap(float x, float y) {
        float radius = 24 * view.getResources().getDisplayMetrics().density;
        Projection projection = getProjection();
        Marker hit = null;
        for (Marker m : markers) {
            Point p = projection.toScreenLocation(m.getPosition());
            if (Math.hypot(p.x - x, p.y - y) <= radius && (hit == null || m.zIndex >= hit.zIndex)) {
                hit = m;
            }
        }
        if (hit != null && markerClickListener != null) {
            markerClickListener.onMarkerClick(hit);
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    int width() {
        return view.getWidth();
    }

    int height() {
        return view.getHeight();
    }

    static float clampZoom(float zoom) {
        if (Float.isNaN(zoom)) {
            return 12f;
        }
        return Math.max(3f, Math.min(21f, zoom));
    }

    private void postLoaded() {
        mainHandler.post(() -> {
            OnMapLoadedCallback callback = loadedCallback;
            loadedCallback = null;
            if (callback != null) {
                callback.onMapLoaded();
            }
        });
    }

    private void placeInfoWindow() {
        if (infoWindow == null) {
            return;
        }
        View v = infoWindow.view;
        if (v.getMeasuredWidth() == 0 && v.getMeasuredHeight() == 0) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            v.measure(unspecified, unspecified);
        }
        Point p = getProjection().toScreenLocation(infoWindow.position);
        v.setTranslationX(p.x - v.getMeasuredWidth() / 2f);
        v.setTranslationY(p.y + infoWindow.yOffset - v.getMeasuredHeight());
    }
}
