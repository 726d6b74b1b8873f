/*
 * Waits for two separate events, the map view having a size and the GoogleMap arriving, and they
 * may come in either order. Each event sets its own flag and then calls fireIfReady, so only the
 * second of the two reaches the callback. The map is requested as soon as the object is built, and
 * the layout listener is added only when the view still has no size.
 */
package com.teldevio.home.utils;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * Calls back once the map fragment's view has been laid out and its GoogleMap is ready, so the
 * camera can be fitted to the view's size.
 */
public class OnMapAndViewReadyListener implements ViewTreeObserver.OnGlobalLayoutListener, OnMapReadyCallback {

    public interface OnGlobalLayoutAndMapReadyListener {
        void onMapReady(GoogleMap googleMap);
    }

    private final View mapView;
    private final OnGlobalLayoutAndMapReadyListener callback;
    private boolean viewReady;
    private boolean mapReady;
    private GoogleMap googleMap;

    public OnMapAndViewReadyListener(SupportMapFragment mapFragment, OnGlobalLayoutAndMapReadyListener callback) {
        this.mapView = mapFragment.getView();
        this.callback = callback;
        // A missing view, or one that already has both dimensions, counts as laid out at once, and
        // no layout listener is added.
        if (mapView == null || (mapView.getWidth() != 0 && mapView.getHeight() != 0)) {
            viewReady = true;
        } else {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        mapReady = true;
        fireIfReady();
    }

    @Override
    public void onGlobalLayout() {
        // Removed before anything else, so later layout passes cannot call fireIfReady again and
        // repeat the callback.
        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        viewReady = true;
        fireIfReady();
    }

    private void fireIfReady() {
        if (viewReady && mapReady) {
            callback.onMapReady(googleMap);
        }
    }
}
