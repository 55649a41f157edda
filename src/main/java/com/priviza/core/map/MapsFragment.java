/*
 * Shows all workplaces on a map inside the main screen, together with the user's own position.
 * When the map is ready, the camera centres on a fixed default point, the info-window adapter and
 * click listener are installed, and the location is requested, asking for fine-location permission
 * if needed. The workplace list is fetched on a background thread and posted back to the main
 * thread to add markers. Each workplace marker carries its premium level as snippet text, and
 * idsHash maps each marker to its workplace ID for opening ClinicsActivity. The user's position is
 * one untitled marker plus a circle, both replaced on each getLocation call.
 */
package com.priviza.core.map;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.MainActivity;
import com.priviza.core.clinics.ClinicsActivity;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.dataClasses.MedicalCenterClass;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.GPSTracker;
import com.priviza.core.utilities.TransportDriver;

import java.util.HashMap;
import java.util.List;

public class MapsFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Set by the constructor, so it holds the most recently created instance, or null before any
     * exists.
     */
    private static Fragment instance;

    public MapsFragment() {
        instance = this;
    }

    private GoogleMap map;
    private Circle circle;
    private Marker marker;
    /**
     * Reused for every my-location marker. It never gets a title or snippet, which is how the
     * info-window code tells the user's marker apart from workplaces.
     */
    private MarkerOptions markerOptions=new MarkerOptions();
    /**
     * Set to true in findLocation once permission is granted and never cleared in this class. From
     * then on, getLocation also moves the camera to the user's position.
     */
    private boolean focusingOnLocationChanges;
    /**
     * Filled by setMarkers. The info-window click listener looks up the tapped marker here to get
     * the ID passed to ClinicsActivity.
     */
    private HashMap<Marker, Integer> idsHash = new HashMap<>();

    public static Fragment getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_maps, container, false);
        // The shared floating button is shown with the my-location icon while this map is on
        // screen; onHiddenChanged repeats this whenever the fragment is shown again.
        MainActivity.fab.show();
        MainActivity.fab.setImageResource(R.drawable.ic_my_location_24dp);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        // The map fragment is nested in this fragment's layout, so it is found through the child
        // fragment manager.
        mapFragment.getMapAsync(this);
        return rootView;
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Here the camera is moved to a default location, the user's location is looked up
     * and the workplace markers are loaded.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        map.setTrafficEnabled(true);

        // Starting point shown until getLocation moves the camera to the user's position.
        LatLng location = new LatLng(35.6840206, 51.3823682);
        // The camera jumps to the point first, so the animation that follows only changes the zoom
        // to 11.
        map.moveCamera(CameraUpdateFactory.newLatLng(location));
        CameraPosition cameraPosition = new CameraPosition.Builder().target(location).zoom(11).build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        setupCustomDetailWindow();

        // Untitled markers, meaning the user's own, are ignored. A premium level of 0 only closes
        // the window; otherwise the workplace ID stored in idsHash for this marker is passed to
        // ClinicsActivity.
        map.setOnInfoWindowClickListener(marker -> {
            if (marker.getTitle() != null) {
                if (Integer.parseInt(marker.getSnippet()) == 0)
                    marker.hideInfoWindow();
                else {
                    Intent intent = new Intent(getContext(), ClinicsActivity.class);
                    intent.putExtra("id", idsHash.get(marker));
                    startActivity(intent);
                }
            }
        });

        // if location permission is not granted it will ask for permission
        findLocation();

        // retrieving workplaces
        new Thread(() -> {
            // The network call runs off the main thread, while map markers must be added on the
            // main thread, so the result is posted through a main-looper Handler. A null result or
            // null list leaves the map without workplace markers.
            Data data = new Data(getContext());
            data.requestCode = Codes.REQUEST_GET_MEDICAL_CENTERS_LIST;
            final Data returnedData = TransportDriver.getData(data);
            if (returnedData != null && returnedData.medicalCentersList != null) {
                // if data was successfully retrieved it will show the workplaces on the map
                new Handler(Looper.getMainLooper()).post(() -> {
                    setMarkers(returnedData.medicalCentersList);
                });
            }
        }).start();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is hidden, the app bar is expanded again with animation, provided the
        // activity and the app bar both exist.
        if (hidden && getActivity() != null && getActivity().findViewById(R.id.appbar) != null)
            ((AppBarLayout)getActivity().findViewById(R.id.appbar)).setExpanded(true, true);
        if (!hidden) {
            MainActivity.fab.show();
            MainActivity.fab.setImageResource(R.drawable.ic_my_location_24dp);
        }
    }

    public void findLocation() {
        // With permission already granted, the location is read at once and the camera will follow
        // it. Otherwise the system prompt is shown and onRequestPermissionsResult continues the
        // flow.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            focusingOnLocationChanges = true;
            getLocation();
        } else {
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
            // The fragment's own requestPermissions routes the answer to this fragment's
            // onRequestPermissionsResult, which does not check the request code 100.
            requestPermissions(permissions, 100);
        }
    }

    /**
     * Called on the main thread with the fetched list. Each workplace gets a marker whose snippet
     * is its premium level as text and whose title order follows text direction, and the returned
     * Marker becomes the key in idsHash. A second call adds another set of markers without
     * removing the first.
     */
    void setMarkers(List<MedicalCenterClass> workplacesList) {
        for (MedicalCenterClass clinic : workplacesList) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.snippet(clinic.premiumLevel + "");
            markerOptions.position(new LatLng(clinic.latitude, clinic.longitude));
            if (clinic.premiumLevel == 0)
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_standard));
            else
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_premium));
            if (AppConfiguration.isAppLTR())
                markerOptions.title(clinic.name + " " + clinic.speciality + " " + clinic.category);
            else
                markerOptions.title(clinic.category + " " + clinic.speciality + " " + clinic.name);
            idsHash.put(map.addMarker(markerOptions), clinic.id);
        }
    }

    private void setupCustomDetailWindow() {
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View view;
                if (marker.getTitle() != null) {
                    // Layouts are inflated through the host activity. The untitled branch below
                    // covers the user's position marker, which gets the my-location layout.
                    view = getActivity().getLayoutInflater().inflate(R.layout.window_marker_info, null);
                    TextView name = view.findViewById(R.id.name);
                    name.setText(marker.getTitle());
                    if (marker.getSnippet() == null)
                        return null;
                    else if (Integer.parseInt(marker.getSnippet()) == 0)
                        view.findViewById(R.id.view_profile).setVisibility(View.GONE);
                    else
                        view.findViewById(R.id.view_profile).setVisibility(View.VISIBLE);
                } else
                    view = getActivity().getLayoutInflater().inflate(R.layout.window_marker_my_location_info, null);
                return view;
            }
        });
    }

    public void getLocation() {
        // GPSTracker supplies a single reading. If it reports no location, its settings alert is
        // shown instead and nothing on the map changes.
        GPSTracker gpsTracker = new GPSTracker(getContext());
        if (gpsTracker.canGetLocation()) {
            final LatLng latLng = new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());
            // Only one my-location marker and one circle exist at a time, because the previous
            // ones are removed before new ones are added at the new point.
            if (marker != null){
                marker.remove();
            }
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_my_location));
            markerOptions.position(latLng);
            marker = map.addMarker(markerOptions);
            if (circle != null)
                circle.remove();
            CircleOptions circleOptions=new CircleOptions();
            circleOptions.center(latLng);
            // A 50-metre circle with no outline and a partly transparent fill marks the area
            // around the position.
            circleOptions.radius(50);
            circleOptions.strokeWidth(0);
            circleOptions.fillColor(Color.argb(164, 255, 121, 0));
            circle = map.addCircle(circleOptions);

            // Zoom 13 brings the view closer than the zoom of 11 used at start.
            if (focusingOnLocationChanges) {
                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(13).build();
                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        } else
            gpsTracker.showSettingsAlert();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permissionIsGranted = true;
        boolean shouldShowGrantButton = false;
        // Any ACCESS_FINE_LOCATION entry with a denied result marks the permission as not granted.
        // With an empty result array the flag stays true, and findLocation simply checks the
        // permission again.
        for (int index = 0; index < permissions.length; index++) {
            if (permissions[index].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[index] == PackageManager.PERMISSION_DENIED) {
                permissionIsGranted = false;
            }
        }
        // The rationale flag is true when the user has denied before without choosing not to be
        // asked again; the dialog then offers a grant button rather than the system settings link.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
            shouldShowGrantButton = true;
        if (permissionIsGranted)
            findLocation();
        else
            openTellWhyPermissionIsNeededDialog(shouldShowGrantButton, true);
    }

    /**
     * Only one of the two action buttons stays visible: grant, which reruns findLocation, or open
     * this app's details page in system settings. The required notice appears only when the
     * permission is necessary and cannot be requested again from here, and Ok just closes the
     * dialog.
     */
    void openTellWhyPermissionIsNeededDialog(boolean canGrantPermission, boolean permissionIsNecessary) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_location_permission);
        if (canGrantPermission)
            dialog.findViewById(R.id.open_system_settings).setVisibility(View.GONE);
        else
            dialog.findViewById(R.id.grant_permission).setVisibility(View.GONE);
        if (permissionIsNecessary && !canGrantPermission)
            dialog.findViewById(R.id.permission_is_required).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.grant_permission).setOnClickListener(v -> {
            dialog.dismiss();
            findLocation();
        });
        dialog.findViewById(R.id.open_system_settings).setOnClickListener(v -> {
            dialog.dismiss();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
            getActivity().startActivity(intent);
        });
        dialog.findViewById(R.id.ok).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
