// Stand-in for Google Play services maps: a marker that keeps its position and title; no marker
// or info window is drawn.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private String title;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
        // Nothing is drawn, so there is no info window to open.
    }
}
