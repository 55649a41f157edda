/*
 * Stand-in for Google Maps (Play services is not served to this build; no map renderer exists here).
 * It keeps what the app sets: map type, traffic, camera, markers, circles and the info-window
 * adapter and click listener. SupportMapFragment shows that state as plain text rows.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_TERRAIN = 3;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    final List<Marker> markers = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    int mapType;
    boolean trafficEnabled;
    InfoWindowAdapter infoWindowAdapter;
    OnInfoWindowClickListener onInfoWindowClickListener;
    Marker shownInfoWindow;
    private final Runnable onChange;

    GoogleMap(Runnable onChange) {
        this.onChange = onChange;
    }

    void changed() {
        onChange.run();
    }

    public void setMapType(int type) {
        // Map type and traffic are only kept and never shown in the text view, whereas a Google
        // Maps map redraws its tiles for them.
        mapType = type;
        changed();
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
        changed();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        changed();
    }

    public void animateCamera(CameraUpdate update) {
        // The camera moves at once with no animation, whereas the Google Maps GoogleMap animates
        // the camera over time.
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        changed();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        changed();
        return circle;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /* Used by Marker and Circle. */
    public void removeMarker(Marker marker) {
        markers.remove(marker);
        hideInfoWindow(marker);
    }

    public void removeCircle(Circle circle) {
        circles.remove(circle);
        changed();
    }

    public void hideInfoWindow(Marker marker) {
        if (shownInfoWindow == marker)
            shownInfoWindow = null;
        changed();
    }
}
