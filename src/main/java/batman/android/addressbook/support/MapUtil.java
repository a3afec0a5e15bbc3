/*
 * Builds ACTION_VIEW intents that open Google Maps directions, either to coordinates or to a
 * free-text address, or start navigation to an address. It also turns a place name into
 * coordinates with the Android Geocoder.
 */
package batman.android.addressbook.support;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class MapUtil {

	public static Intent buildDirectionsIntentToCoords(double origin_latitude, double origin_longitude, double destination_latitude,
			double destination_longitude) {

		// The coordinates are joined with Java's default double-to-string form, for example
		// "&saddr=1.5,2.25".
		String url = "http://maps.google.com/maps?f=d&hl=en"
				+ "&saddr=" + origin_latitude + "," + origin_longitude
				+ "&daddr="+ destination_latitude + "," + destination_longitude;

		return new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
	}

	public static Intent buildDirectionsIntentToAddress(double origin_latitude, double origin_longitude, String address) {


		String url = "http://maps.google.com/maps?f=d&hl=en"
				+ "&saddr=" + origin_latitude + "," + origin_longitude
				+ "&daddr="+ Uri.encode(address);
		return new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
	}
	
	/**
	 * Build a navigation intent
	 * 
	 * @param address the destination
	 * @return A navigation intent
	 */
	public static Intent buildNavigationIntent(String address) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(address))); 
		return intent;
	}

	 public static LatLng getLatLngFromAddress(String locationName, Context context) {
		    Geocoder coder = new Geocoder(context);
		    List<Address> addresses;
		    LatLng llAddress;
		    try {
		        // Asks for up to 5 matches and uses only the first. Null is returned when there
		        // are no matches or when the lookup throws, for example with no network geocoder
		        // service.
		        addresses = coder.getFromLocationName(locationName,5);
		        if (addresses == null || addresses.isEmpty()) {
		            return null;
		        }
		        Address location = addresses.get(0);
		        location.getLatitude();
		        location.getLongitude();
		        llAddress = new LatLng(
		                    location.getLatitude(), 
		                    location.getLongitude() );
		        return llAddress;
		    }
		    catch(Exception e) {
		    	Logger.error("MapUtil", "getLocationFromAddress exception: "+e);
		        return null;
		    }
		}
}
