/*
 * Holds the map, its markers and the last placed point in one process-wide instance, created on
 * the first getInstance call. MapFullView's onMapReady fills it and displayMap reads it, so each
 * map load overwrites the previous values.
 */
package batman.android.addressbooks.googlemaps;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

public class MapState {
    private static MapState instance = null;
    public GoogleMap map;
    public ArrayList<Marker> markers;
    /**
     * Read by displayMap only when exactly one marker exists.
     */
    public LatLng center;

    public static MapState getInstance()
    {
        if(instance == null)
        {
            instance = new MapState();
        }
        return instance;
    }
}
