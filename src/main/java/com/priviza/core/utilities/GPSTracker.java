/*
 * Gets a one-time location fix for the caller: the constructor checks permissions, reads the last
 * known location from GPS and then the network provider, and stores it in a single field.
 * Everything else only reads that field. When no fix exists yet, it registers a single update on
 * the main looper, and that callback writes into the same field. A caller that checks
 * canGetLocation right after construction may therefore see false, while a later check on the same
 * instance may see true.
 */
package com.priviza.core.utilities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.priviza.pregnancy.R;

/**
 * Reads the device's last known location once, when constructed. GPS is preferred over the
 * network provider when both have a fix. If the permission is granted and a provider is enabled
 * but neither has a fix yet, one location update is requested so that a later GPSTracker finds
 * it.
 */
public class GPSTracker {

    private final Context context;
    private Location location;

    public GPSTracker(Context context) {
        this.context = context;
        readLocation();
    }

    @SuppressWarnings("MissingPermission")
    private void readLocation() {
        boolean fineGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Without either permission nothing is read and location stays null, so canGetLocation
        // returns false.
        if (!fineGranted && !coarseGranted)
            return;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // GPS needs the fine permission; the network provider works with either
            boolean gpsEnabled = fineGranted && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (gpsEnabled)
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The network provider is tried only when GPS gave nothing; it needs only one of the
            // two permissions.
            if (location == null && networkEnabled)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (location == null && (gpsEnabled || networkEnabled)) {
                // When both providers are enabled, the network one is asked for the single update.
                String provider = networkEnabled ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
                locationManager.requestSingleUpdate(provider, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location newLocation) {
                        location = newLocation;
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                }, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // A SecurityException from any provider call leaves no location at all, even if one
            // had already been read.
            location = null;
        }
    }

    /**
     * True when a location is known, which needs the permission and an enabled provider.
     */
    public boolean canGetLocation() {
        return location != null;
    }

    /**
     * Latitude in degrees, 0 when no location is known.
     */
    public double getLatitude() {
        // A known location at 0° also returns 0, so check canGetLocation before trusting the
        // value.
        return location != null ? location.getLatitude() : 0;
    }

    /**
     * Longitude in degrees, 0 when no location is known.
     */
    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    /**
     * Shows a dialog that offers to open the system location settings. The context must be an
     * Activity.
     */
    public void showSettingsAlert() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.location_unavailable)
                .setMessage(R.string.location_unavailable_message)
                .setPositiveButton(R.string.settings, (dialog, which) -> context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(R.string.talks_cancel, (dialog, which) -> dialog.cancel())
                .show();
    }

}
