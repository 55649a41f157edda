/*
 * Shows one workplace on a map. onCreate asks the map fragment for the map asynchronously, and
 * onMapReady then reads the coordinates, premium level, ID and name parts from the launching
 * intent, logs an event, centres the camera and places a single marker. The marker's snippet
 * carries the premium level as text. Both the custom info-window adapter and the info-window click
 * listener read it back to decide whether a profile link is offered. Marker and toolbar titles
 * order their parts by the app's text direction, while locale and fonts are applied in
 * attachBaseContext and onResume.
 */
package com.priviza.core.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.priviza.R;
import com.priviza.core.clinics.ClinicsActivity;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.ContextWrapper;
import com.priviza.core.utilities.Events;

import java.util.Locale;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {
    private GoogleMap map;

    /**
     * Kept as a field so onResume can reapply the toolbar font each time the activity comes back
     * to the foreground.
     */
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);



        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later, once the map is ready; until then the map field stays null.
        mapFragment.getMapAsync(this);

        // setting up toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow, whose clicks arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so localization and font settings are applied again each time the
        // activity returns, not only on first creation.
        AppConfiguration.setAppLocalization(this);
        AppConfiguration.setAppFont(this);
        AppConfiguration.setToolbarFont(this, toolbar);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the stored language's locale before the activity uses
        // it, so resources resolve in that language; when no code is stored, the default code is
        // used instead.
        String language = AppConfiguration.getLanguageCode(newBase);
        if (language == null)
            language = AppConfiguration.getDefaultLanguageCode();
        Locale locale = new Locale(language);
        Context context = ContextWrapper.wrap(newBase, locale);
        super.attachBaseContext(context);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // After going back, control still reaches the superclass call below, and its
                // result is returned.
                onBackPressed();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Here a marker is added for the workplace passed in the intent and the camera is moved to it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        map.setTrafficEnabled(true);

        Intent intent = getIntent();
        // Missing extras default to 0. An intent without coordinates therefore centres the map at
        // latitude 0, longitude 0, and one without a level treats the workplace as standard.
        float latitude = intent.getFloatExtra("Latitude", 0),
                longitude = intent.getFloatExtra("Longitude", 0);
        int premiumLevel = intent.getIntExtra("PremiumLevel", 0);
        final int clinicID = intent.getIntExtra("ID", 0);
        String name = intent.getStringExtra("Name"),
                category = intent.getStringExtra("Category"),
                speciality = intent.getStringExtra("Speciality");

        // track user
        Bundle bundle = new Bundle();
        // The int ID is widened to long for the analytics bundle.
        bundle.putLong("clinic_id", clinicID);
        Events.log(this, "open_doctor_workplace_map", bundle);


        LatLng location = new LatLng(latitude, longitude);
        // Zoom 11 matches the starting zoom the map fragment uses for its default view.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(location).zoom(11).build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        MarkerOptions markerOptions = new MarkerOptions();
        // The premium level is stored as decimal text, so 2 becomes "2" and the info-window code
        // can parse it back with Integer.parseInt. A level of 0 selects the standard icon, and any
        // other value selects the premium icon.
        markerOptions.snippet(premiumLevel + "");
        markerOptions.position(new LatLng(latitude, longitude));
        if (premiumLevel == 0)
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_standard));
        else
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_premium));
        // For a left-to-right app the title reads name, speciality, category. Otherwise the parts
        // are reversed so they read in order in a right-to-left layout, and the toolbar title is
        // reordered the same way.
        if (AppConfiguration.isAppLTR()) {
            markerOptions.title(name + " " + speciality + " " + category);
            getSupportActionBar().setTitle(category + " " + getString(R.string.profile));
        } else {
            markerOptions.title(category + " " + speciality + " " + name);
            getSupportActionBar().setTitle(getString(R.string.profile) + " " + category);
        }
        setupCustomDetailWindow();

        map.addMarker(markerOptions);

        // Tapping the info window of a standard workplace (snippet "0") only closes it. For a
        // premium one it opens ClinicsActivity with the ID taken from this intent, which is why
        // clinicID is final and captured by the lambda.
        map.setOnInfoWindowClickListener(marker -> {
            if (marker.getTitle() != null) {
                if (Integer.parseInt(marker.getSnippet()) == 0)
                    marker.hideInfoWindow();
                else {
                    Intent clinicIntent = new Intent(MapsActivity.this, ClinicsActivity.class);
                    clinicIntent.putExtra("id", clinicID);
                    startActivity(clinicIntent);
                }
            }
        });
    }

    private void setupCustomDetailWindow() {
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null here keeps the default window frame and makes the map ask
                // getInfoContents for the inner view.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View view;
                // A titled marker with no snippet gets the map's default contents. A snippet of 0
                // hides the view-profile link, and any other level shows it. Untitled markers get
                // the my-location layout instead.
                if (marker.getTitle() != null) {
                    view = getLayoutInflater().inflate(R.layout.window_marker_info, null);
                    TextView name = view.findViewById(R.id.name);
                    name.setText(marker.getTitle());
                    if (marker.getSnippet() == null)
                        return null;
                    else if (Integer.parseInt(marker.getSnippet()) == 0)
                        view.findViewById(R.id.view_profile).setVisibility(View.GONE);
                    else
                        view.findViewById(R.id.view_profile).setVisibility(View.VISIBLE);
                } else
                    view = getLayoutInflater().inflate(R.layout.window_marker_my_location_info, null);
                return view;
            }
        });
    }
}
