/* Stand-in for Google Maps (Play services is not served to this build): what a new circle shows. */
package com.google.android.gms.maps.model;

public final class CircleOptions {

    /**
     * These values are kept but never drawn; the fragment's text only counts circles.
     */
    LatLng center;
    double radius;
    float strokeWidth;
    int fillColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    public CircleOptions fillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }
}
