/*
 * Immutable holder for one address, its type label and its latitude and longitude. MapFullView
 * treats a 0 coordinate as unknown and geocodes the address text instead.
 */
package batman.android.addressbooks.googlemaps;

public class GeoAddress {

    private String address;
    private String type;
    private double lat;
    private double lng;

    public GeoAddress(String address, String type, double lat, double lng)
    {
        this.address = address;
        this.type = type;
        this.lat = lat;
        this.lng = lng;
    }


    public String getAddress()
    {
        return address;
    }

    public String getType()
    {
        return type;
    }

    public double getLat()
    {
        return lat;
    }

    public double getLng()
    {
        return lng;
    }
}
