/*
 * Shows all of one contact's addresses as markers on a full-screen Google map. It lets the user
 * switch between normal and hybrid map types and share a map snapshot as a JPEG. onCreate parses
 * the contact's address JSON into geoAddresses and then requests the map. onMapReady turns each
 * address into coordinates, adds markers and stores them in the shared MapState, which displayMap
 * reads to set the map type and place the camera. A map-type toggle reruns the whole map load, and
 * a snapshot needs googleMap to have been set by a finished load.
 */
package batman.android.addressbook.googlemaps;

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
import batman.android.addressbook.adapter.Contact;
import batman.android.addressbook.support.AppUtils;
import batman.android.addressbook.support.Logger;
import batman.android.addressbook.support.MapUtil;
import batman.android.addressbook.support.PrefStore;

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

public class MapFullView extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback {

    private String tag = "MapFullView";
    private RelativeLayout mapLayout;
    private MapFragment mapFragment;
    private Toolbar toolbar;
    private ActionBar actionBar;
    private LinearLayout screenshotButton;
    private GoogleMap googleMap = null;

    private Contact addressRecord;
    /**
     * Filled by loadAddresses, one entry per JSON element, and read by onMapReady. It must be set
     * before the map callback arrives.
     */
    private GeoAddress[] geoAddresses;

    private ImageView mapTypeButton;
    // 10 selects the normal map, 11 the hybrid map
    private int mapType = 10;

    /**
     * Uses the stored coordinates unless either one is exactly 0, in which case it geocodes the
     * address text. For example, lat 12.5 with lng 0 is geocoded. Returns null when geocoding
     * finds nothing, and the caller then skips that address.
     */
    private LatLng resolveLatLng(String address, String type, double lat, double lng) {
        LatLng resolvedLatLng = null;

        if(lat != 0 && lng != 0) {
            resolvedLatLng = new LatLng(lat, lng);
        } else {
            LatLng latLng = MapUtil.getLatLngFromAddress(address, this);
            if (latLng != null) {
                resolvedLatLng = latLng;
                Logger.debug(tag, ">>>> address got coords: " + address);
            }
        }
        return resolvedLatLng;
    }

    /**
     * Applies mapType and places the camera using the markers and position in the given MapState.
     * It also stores the map in the field that captureScreenshot uses.
     */
    private void displayMap(final MapState mapState) {
        try {
            ArrayList<Marker> markers = mapState.markers;
            googleMap = mapState.googleMap;

            if (mapType == 11) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }

            // With two or more markers, it first zooms to level 15 over 200 ms. When that
            // finishes, it moves the camera to bounds that enclose every marker, with padding from
            // R.dimen.size50dp. If the zoom is cancelled, onCancel does nothing, so the bounds
            // move never happens.
            if(markers.size() > 1) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker marker : markers) {
                    builder.include(marker.getPosition());
                }

                final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), (int) getResources().getDimension(R.dimen.size50dp));
                mapLayout.setVisibility(View.VISIBLE);

                googleMap.animateCamera(CameraUpdateFactory.zoomTo(15), 200, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        googleMap.moveCamera(cameraUpdate);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } else if(markers.size() == 1) {
                // Zooms to level 15 over 200 ms, then centres on the single marker's position. An
                // exception during that move is ignored.
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(15), 200, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        try {
                            googleMap.moveCamera(CameraUpdateFactory.newLatLng(mapState.position));
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                mapLayout.setVisibility(View.VISIBLE);
            } else {
                // No address could be placed, so the map area is hidden.
                mapLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Logger.error(tag, "displayMap Exception: " + e);
        }
    }

    /**
     * Expects JSON shaped as {"complete_address": [{"address", "type", "lat", "lng"}, ...]}, with
     * lat and lng stored as strings and parsed to doubles. A JSONException is only printed.
     * geoAddresses then stays null if the array is missing, or keeps null slots from the failing
     * element onward.
     */
    private void loadAddresses() {
        try {
            String completeAddress = addressRecord.getAddressJson();
            JSONObject addressObject = new JSONObject(completeAddress);
            JSONArray addressArray = addressObject.getJSONArray("complete_address");
            geoAddresses = new GeoAddress[addressArray.length()];
            for (int i = 0; i < addressArray.length(); i++) {
                JSONObject obj = (JSONObject) addressArray.get(i);
                String address = obj.getString("address");
                String type = obj.getString("type");
                geoAddresses[i] = new GeoAddress(address, type, Double.valueOf(obj.getString("lat")), Double.valueOf(obj.getString("lng")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Titles the action bar with the contact's display name and shows an up arrow, which
     * onOptionsItemSelected handles by finishing.
     */
    private void setupToolbar() {
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(addressRecord.getDisplayName());
        }
    }

    private void applyToolbarColor() {
        PrefStore prefStore = PrefStore.getInstance();
        int themeColor = prefStore.getThemeColor(this);
        toolbar.setBackgroundColor(themeColor);
    }

    /**
     * Asynchronous: the map arrives later in onMapReady. Each map-type toggle calls this again,
     * which rebuilds the markers and camera from scratch.
     */
    private void loadMap() {
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        try {
            mapLayout.setVisibility(View.VISIBLE);
            // a map type toggle runs this again, so drop the markers added last time
            googleMap.clear();

            // The shared singleton receives this load's map, markers and last resolved position,
            // and displayMap then reads them back.
            final MapState mapState = MapState.getInstance();

            final ArrayList<Marker> markers = new ArrayList<>(); //variable to be final
            for (int i = 0; i < geoAddresses.length; i++) {
                final LatLng position = resolveLatLng(geoAddresses[i].getAddress(), geoAddresses[i].getType(), geoAddresses[i].getLat(), geoAddresses[i].getLng());

                if (position != null) {
                    final String title = geoAddresses[i].getAddress();
                    // onMapReady is delivered on the main thread, where runOnUiThread runs the
                    // block at once. So markers is filled before displayMap counts it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Marker marker = googleMap.addMarker(new MarkerOptions().position(position).draggable(true));
                            marker.showInfoWindow();
                            marker.setTitle(title);
                            markers.add(marker);
                        }
                    });

                    // Overwritten for each resolved address, so it ends as the last one.
                    // displayMap uses it only when exactly one marker exists.
                    mapState.position = position;
                }
            }

            mapState.googleMap = googleMap;
            mapState.markers = markers;

            displayMap(mapState);
        } catch (Exception e) {
            Logger.error(tag, "onMapReady Exception e");
        }
    }

    /**
     * Shares a file from the app's private files directory through a chooser. An empty filename
     * marks a failed capture and skips sharing. Otherwise the file path is registered in
     * MediaStore, and the returned content URI is sent as the stream extra.
     */
    public void shareImage(String filename) {
        File mypath = getFileStreamPath(filename);
        if (!filename.equals("")) {
            ContentValues values = new ContentValues(2);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put("_data", mypath.getAbsolutePath());
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra("android.intent.extra.STREAM", uri);
            startActivity(Intent.createChooser(shareIntent, "Share Image"));
        }
    }

    /**
     * Needs googleMap set by a completed map load. The snapshot arrives asynchronously. It is
     * written as a JPEG at quality 90 to a file named after the current time in milliseconds, for
     * example 1234.jpeg, and then shared.
     */
    public void captureScreenshot() {
        final String tag = "ImageCapture";
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                String filename = System.currentTimeMillis() + ".jpeg";

                try {
                    OutputStream fout = openFileOutput(filename, Context.MODE_WORLD_READABLE);
                    snapshot.compress(Bitmap.CompressFormat.JPEG, 90, fout);
                    fout.flush();
                    fout.close();
                } catch (FileNotFoundException e) {
                    Logger.debug(tag, "FileNotFoundException");
                    Logger.debug(tag, e.getMessage());
                    filename = "";
                } catch (IOException e) {
                    Logger.debug(tag, "IOException");
                    Logger.debug(tag, e.getMessage());
                    filename = "";
                }

                shareImage(filename);
            }
        };
        googleMap.snapshot(callback);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.share_screenshot:
                // When this returns false, nothing is captured here; onRequestPermissionsResult
                // starts the capture once a grant arrives.
                if (AppUtils.requestStoragePermission(this)) {
                    captureScreenshot();
                }
                break;
            case R.id.map_type:
                // Flips between the two map type codes and reloads the map so that displayMap
                // applies the new type.
                if(mapType == 11) {
                    mapType = 10;
                } else {
                    mapType = 11;
                }

                loadMap();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that inflated views use
        // it.
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_full_view);

        mapLayout = (RelativeLayout)findViewById(R.id.map_layout_full_view);
        toolbar = (Toolbar)findViewById(R.id.map_tool_bar);
        screenshotButton = (LinearLayout)findViewById(R.id.share_screenshot);
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.fragment_map_full_view);
        mapTypeButton = (ImageView)findViewById(R.id.map_type);

        setSupportActionBar(toolbar);

        screenshotButton.setOnClickListener(this);
        mapTypeButton.setOnClickListener(this);

        // The contact must arrive under the "complete_address" extra, because loadAddresses and
        // setupToolbar both dereference it.
        addressRecord = getIntent().getParcelableExtra("complete_address");

        // Addresses are parsed before the map is requested because onMapReady iterates over
        // geoAddresses.
        loadAddresses();

        loadMap();

        applyToolbarColor();

        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1001 is handled here. A first result of PERMISSION_GRANTED takes the
        // screenshot that onClick could not take.
        if (requestCode == 1001) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                captureScreenshot();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
