/*
 * Stand-in for Google Maps' SupportMapFragment (Play services is not served to this build; no map
 * renderer exists here). It is a support Fragment whose view lists the map's camera, circles and
 * markers as plain text. Tapping a marker row opens its info window (the app's InfoWindowAdapter
 * view); tapping that view calls the app's OnInfoWindowClickListener, as on a real map.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap(this::showMap);
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private LinearLayout holder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        holder = new LinearLayout(getContext());
        holder.setOrientation(LinearLayout.VERTICAL);
        holder.setBackgroundColor(Color.parseColor("#DDE8D0"));
        holder.setPadding(24, 24, 24, 24);
        return holder;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showMap();
        for (OnMapReadyCallback callback : pending)
            view.post(() -> callback.onMapReady(map));
        pending.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null)
            getView().post(() -> callback.onMapReady(map));
        else
            pending.add(callback);
    }

    private void showMap() {
        if (holder == null)
            return;
        holder.removeAllViews();
        addRow("Map (stand-in): " + map.camera.target.latitude + ", " + map.camera.target.longitude
                + ", zoom " + map.camera.zoom + ", " + map.circles.size() + " circle(s)", null);
        // Each marker becomes a text row showing its title, or its coordinates when it has none,
        // in place of an icon; circles only add to the count above.
        for (Marker marker : map.markers)
            addRow(marker.getTitle() != null ? marker.getTitle() : "(" + marker.getPosition().latitude + ", "
                    + marker.getPosition().longitude + ")", marker);
        Marker shown = map.shownInfoWindow;
        // With no adapter, or when both adapter methods give null, no window appears here; Google
        // Maps then shows its default window with the title and snippet.
        if (shown != null && map.infoWindowAdapter != null) {
            View window = map.infoWindowAdapter.getInfoWindow(shown);
            if (window == null)
                window = map.infoWindowAdapter.getInfoContents(shown);
            if (window != null) {
                window.setOnClickListener(v -> {
                    if (map.onInfoWindowClickListener != null)
                        map.onInfoWindowClickListener.onInfoWindowClick(shown);
                });
                holder.addView(window);
            }
        }
    }

    private void addRow(String text, Marker marker) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextColor(Color.BLACK);
        row.setPadding(0, 12, 0, 12);
        if (marker != null) {
            row.setTag(marker);
            row.setOnClickListener(v -> {
                map.shownInfoWindow = marker;
                showMap();
            });
        }
        holder.addView(row);
    }
}
