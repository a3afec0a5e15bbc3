/*
 * Holds a latitude and a longitude in degrees, set once by the constructor and only read after
 * that through the two getters.
 */
package batman.android.addressbooks.adapters;

/**
 * A position in degrees.
 */
public class Coordinates {
    private double latitude;
    private double longitude;

    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
