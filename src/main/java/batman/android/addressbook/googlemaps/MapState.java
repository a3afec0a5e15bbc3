/*
 * Holds the map, the markers and the last marker position from MapFullView's most recent load,
 * shared through one lazily created instance.
 */
package batman.android.addressbook.googlemaps;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

public class MapState {
    private static MapState instance = null;
    public LatLng position;
    public ArrayList<Marker> markers;
    public GoogleMap googleMap;

    public static MapState getInstance() {
        // Later callers share this one object and whatever values it still holds.
        if(instance == null) {
            instance = new MapState();
        }

        return instance;
    }
}
