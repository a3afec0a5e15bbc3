/*
 * Shows every address of one contact as markers on a full-screen Google Map, with a toggle between
 * normal and hybrid map types and a button that shares a JPEG snapshot of the map. onCreate reads
 * the Address extra, loadAddresses turns its JSON into GeoAddress entries, and loadMap asks the
 * fragment for the map. onMapReady then geocodes entries without coordinates, places markers and
 * hands them to displayMap through the shared MapState. Toggling the map type re-runs that whole
 * map path. Sharing goes from takeScreenshot to shareImage after the storage permission check, or
 * from onRequestPermissionsResult once the permission is granted.
 */
package batman.android.addressbooks.googlemaps;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import batman.android.addressbook.R;
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.util.AppUtils;
import batman.android.addressbooks.util.Logger;
import batman.android.addressbooks.util.MapUtil;
import batman.android.addressbooks.util.UserPrefs;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFullView extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback{
    private MapFragment mapFragment;
    private RelativeLayout mapLayout;
    private LinearLayout shareButton;
    private ImageView mapTypeButton;
    private String TAG = "MapFullView";
    /**
     * Assigned only in displayMap, so takeScreenshot depends on onMapReady having completed at
     * least once.
     */
    private GoogleMap googleMap = null;
    /**
     * Supplies both the JSON addresses and the toolbar title. It is null if the starting intent
     * lacks the complete_address extra.
     */
    private Address addressData;
    // 10 = normal view, 11 = satellite view
    private int mapType = 10;
    /**
     * Filled by loadAddresses in JSON order; onMapReady reads every slot.
     */
    private GeoAddress[] geoAddresses;
    private Toolbar toolbar;
    private ActionBar actionBar;

    /**
     * Uses the stored coordinates only when both are non-zero; otherwise it geocodes the address
     * text through MapUtil. For example, lat 0 with lng 12.5 goes to the geocoder. Returns null
     * when geocoding finds nothing, and the caller then places no marker for that entry.
     */
    private LatLng findLatLng(String address, String type, double lat, double lng)
    {
        LatLng pt = null;

        if(lat != 0 && lng != 0)
        {
            pt = new LatLng(lat, lng);
        }
        else
        {
            pt = MapUtil.getLatLngFromAddress(address, MapFullView.this);
            if(pt != null)
                Logger.debug(TAG, ">>>> address got coords: " + address);
        }

        return pt;
    }

    /**
     * Applies the chosen map type, then frames the camera according to how many markers were
     * placed. Any exception is logged and the map is left as it stands.
     */
    private void displayMap(final MapState mapState)
    {
        try
        {
            final ArrayList<Marker> markers = mapState.markers;
            googleMap = mapState.map;

            // Type 11 selects hybrid (satellite imagery with roads and labels); any other value
            // selects normal.
            if(mapType == 11)
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            else
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            // With several markers, the camera first zooms to level 15 over 200 ms. Once that
            // finishes, it jumps to the bounds of all markers, padded by the size50dp dimension,
            // so every marker fits on screen.
            if(markers.size() > 1)
            {
                LatLngBounds.Builder b2d = new LatLngBounds.Builder();
                for(Marker m : markers)
                {
                    b2d.include(m.getPosition());
                }

                final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(b2d.build(), (int) getResources().getDimension(R.dimen.size50dp));

                mapLayout.setVisibility(View.VISIBLE);
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(15f), 200, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        googleMap.moveCamera(update);
                    }

                    @Override
                    public void onCancel() {

                    }

                });

            }
            else
            {
                // A single marker is centred at zoom 15 using mapState.center, which onMapReady
                // set to that marker's point. With no markers, the map layout is hidden.
                if(markers.size() == 1)
                {
                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(15f), 200, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            try
                            {
                                // Failures while moving the camera inside the animation callback
                                // are swallowed, so the callback never throws.
                                googleMap.moveCamera(CameraUpdateFactory.newLatLng(mapState.center));
                            }
                            catch (Exception e){}
                        }

                        @Override
                        public void onCancel() {

                        }

                    });
                    mapLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    mapLayout.setVisibility(View.GONE);
                }
            }

        }
        catch(Exception e)
        {

            Logger.error(TAG, "displayMap Exception: " + e);
        }

    }

    /**
     * Parses the addresses JSON into geoAddresses, keeping the same order and length. The JSON is
     * an object whose complete_address array holds entries with address, type, lat and lng string
     * fields. On a JSONException, geoAddresses keeps whatever was filled so far, or stays null if
     * the array itself could not be read.
     */
    private void loadAddresses()
    {
        try
        {
            String addrs = addressData.getAddressesJson();
            JSONObject jo = null;
            String address = "";
            String type = "";

            JSONArray jaddrs = new JSONObject(addrs).getJSONArray("complete_address");
            geoAddresses = new GeoAddress[jaddrs.length()];
            for (int i = 0; i < jaddrs.length(); i++)
            {
                jo = (JSONObject) jaddrs.get(i);
                address = jo.getString("address");
                type = jo.getString("type");
                // lat and lng arrive as strings, so they are parsed with Double.valueOf. A value
                // of 0 later means the address must be geocoded.
                geoAddresses[i] = new GeoAddress(address, type, Double.valueOf(jo.getString("lat")), Double.valueOf(jo.getString("lng")));
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Needs addressData to be set, because the title is the contact's display name. The up arrow
     * enabled here is handled by onOptionsItemSelected, which finishes the activity.
     */
    private void setupToolbar()
    {
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(addressData.getDisplayName());
        }
    }

    /**
     * Colours the toolbar with the theme colour stored in UserPrefs for this context.
     */
    private void applyToolbarColor()
    {
        UserPrefs prefs = UserPrefs.getInstance();
        int color = prefs.getThemeColor(MapFullView.this);

        toolbar.setBackgroundColor(color);
    }

    /**
     * Each call requests the map again, so onMapReady runs anew and re-places the markers with the
     * current mapType. onClick relies on this to apply a map-type change.
     */
    private void loadMap()
    {
        mapFragment.getMapAsync(MapFullView.this);
    }

    @Override
    public void onMapReady(final GoogleMap map) {

        try
        {
            mapLayout.setVisibility(View.VISIBLE);

            final MapState mapState = MapState.getInstance();

            final ArrayList<Marker> markers = new ArrayList<>();

            for(int i = 0;i < geoAddresses.length;i++)
            {
                final LatLng latLng = findLatLng(
                        geoAddresses[i].getAddress(),
                        geoAddresses[i].getType(),
                        geoAddresses[i].getLat(),
                        geoAddresses[i].getLng()
                );

                if(latLng != null)
                {

                    final String address = geoAddresses[i].getAddress();

                    // Marker creation is routed through runOnUiThread, because map objects may
                    // only be touched on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final Marker m = map.addMarker(new MarkerOptions()
                                            .position(latLng)
                                            .draggable(true)
                            );

                            m.showInfoWindow();
                            m.setTitle(address);

                            markers.add(m);
                        }
                    });

                    // After the loop, center holds the last address that produced a point.
                    // displayMap uses it when exactly one marker exists.
                    mapState.center = latLng;
                }

            }

            mapState.map = map;
            mapState.markers = markers;

            displayMap(mapState);
        }
        catch(Exception e)
        {
            Logger.error(TAG, "onMapReady Exception e");
        }
    }

    /**
     * Publishes a saved snapshot to the MediaStore and opens a chooser to send it as a JPEG. An
     * empty name, which takeScreenshot passes after a write failure, skips sharing entirely.
     */
    public void shareImage(String imageFileName){

        // Resolves the name inside the app's private files directory, the same place
        // openFileOutput wrote it.
        File photo = this.getFileStreamPath(imageFileName);

        if(!imageFileName.equals("")){
            ContentValues values = new ContentValues(2);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATA, photo.getAbsolutePath());
            // The MediaStore insert yields the content Uri that the receiving app reads through
            // EXTRA_STREAM.
            Uri uri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            this.startActivity(Intent.createChooser(share, "Share Image"));
        }
    }

    /**
     * Asks the map for a bitmap snapshot. The callback writes it as a JPEG at quality 90 under a
     * name built from the current time in milliseconds, for example 1234567.jpeg, and then calls
     * shareImage. Any write error resets the name to empty, so no share is attempted.
     */
    public void takeScreenshot()
    {
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
                String imageFileName = "";
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    imageFileName = System.currentTimeMillis() + ".jpeg";

                    try
                    {
                        OutputStream mFileOutputStream = MapFullView.this.openFileOutput(imageFileName, Context.MODE_WORLD_READABLE);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, mFileOutputStream);
                        mFileOutputStream.flush();
                        mFileOutputStream.close();
                    }
                    catch (FileNotFoundException e) {
                        Logger.debug("ImageCapture", "FileNotFoundException");
                        Logger.debug("ImageCapture", e.getMessage());
                        imageFileName = "";
                    }
                    catch (IOException e) {
                        Logger.debug("ImageCapture", "IOException");
                        Logger.debug("ImageCapture", e.getMessage());
                        imageFileName = "";
                    }

                    shareImage(imageFileName);
                }
        };

        googleMap.snapshot(callback);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The map-type button flips mapType between 10 and 11 and reloads the map. The share button
     * takes a screenshot only when the storage permission check passes. onRequestPermissionsResult
     * also takes one on a grant for request 1001.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.map_type:
                if(mapType == 11) {
                    mapType = 10;
                }
                else
                    mapType = 11;

                loadMap();
                break;

            case R.id.share_screenshot:
                if (AppUtils.requestStoragePermission(this))
                    takeScreenshot();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate and setContentView, so the inflated views and
        // the toolbar pick it up.
        AppUtils.applyTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_full_view);

        mapLayout       = (RelativeLayout)findViewById(R.id.map_layout_full_view);
        toolbar         = (Toolbar)findViewById(R.id.map_tool_bar);
        shareButton     = (LinearLayout)findViewById(R.id.share_screenshot);
        mapFragment     = (MapFragment) getFragmentManager().findFragmentById(R.id.fragment_map_full_view);
        mapTypeButton   = (ImageView)findViewById(R.id.map_type);

        setSupportActionBar(toolbar);
        shareButton.setOnClickListener(this);

        mapTypeButton.setOnClickListener(this);

        // The Address must be read before loadAddresses and setupToolbar, both of which use it.
        // loadAddresses must also come before loadMap, so that onMapReady finds geoAddresses
        // filled.
        addressData = getIntent().getParcelableExtra("complete_address");
        loadAddresses();
        loadMap();
        applyToolbarColor();
        setupToolbar();

    }

    /**
     * The home (up) item closes this screen; all other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Acts only on request code 1001, and only when the first result is a grant. An empty results
     * array, as when the request is interrupted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            // storage permission request
            case 1001:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    takeScreenshot();
                }
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
