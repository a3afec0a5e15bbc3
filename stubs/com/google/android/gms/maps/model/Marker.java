// Stand-in for Google Play services maps: a marker that keeps its position; no marker, title or
// info window is drawn.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setTitle(String title) {
        // Nothing is drawn, so there is no title to show.
    }

    public void showInfoWindow() {
        // Nothing is drawn, so there is no info window to open.
    }
}
