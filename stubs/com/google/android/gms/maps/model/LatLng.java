// Stand-in for Google Play services maps: a point given by latitude and longitude in degrees.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Latitude is clamped to [-90, 90]; longitude is wrapped into [-180, 180).
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        if (longitude >= -180.0 && longitude < 180.0) {
            this.longitude = longitude;
        } else {
            this.longitude = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        }
    }
}
