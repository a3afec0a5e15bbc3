/*
 * Static helpers that build view intents for routes and navigation, and geocode a free-text
 * address into a LatLng. The route intents use a Google Maps directions URL with source and
 * destination parameters. The navigation intent uses the google.navigation scheme. Geocoding uses
 * the platform Geocoder.
 */
package batman.android.addressbooks.util;

import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class MapUtil
{
    /**
     * Coordinates are joined with Double's string form, e.g. 12.5 and 77.25 give "12.5,77.25", as
     * the saddr and daddr values.
     */
    public static Intent getRouteIntent(double src_lat, double src_long, double dest_lat, double dest_long)
    {
        final String url = "http://maps.google.com/maps?f=d&hl=en"
                + "&saddr="+src_lat+","+src_long
                + "&daddr="+dest_lat+","+dest_long;
        return new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(url));
    }

    /**
     * The destination text is escaped with Uri.encode so spaces and commas in it don't break the
     * query string.
     */
    public static Intent getRouteIntentToAddress(double src_lat, double src_long, String address)
    {
        final String url = "http://maps.google.com/maps?f=d&hl=en"
                + "&saddr="+src_lat+","+src_long
                + "&daddr="+Uri.encode(address);
        return new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(url));
    }

    public static Intent getNavigationIntent(String address)
    {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(address)));
    }


    /**
     * Asks the Geocoder for up to 5 matches and uses the first. It returns null when there are no
     * matches or the lookup throws, for example IOException when the geocoding service cannot be
     * reached.
     */
    public static LatLng getLatLngFromAddress(String address, Context context)
    {
        Geocoder geocoder = new Geocoder(context);
        List<android.location.Address> addresses;
        LatLng latLng = null;
        try {
            addresses = geocoder.getFromLocationName(address, 5);
            if (addresses == null || addresses.isEmpty()) {
                return latLng;
            }
            android.location.Address location = addresses.get(0);
            latLng = new LatLng(
                    location.getLatitude(), location.getLongitude());
        } catch (Exception e) {
            Logger.error("MapUtil", "getLocationFromAddress exception: " + e);
        }
        return latLng;
    }
}
