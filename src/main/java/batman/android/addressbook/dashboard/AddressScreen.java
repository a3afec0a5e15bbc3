/*
 * Shows one contact's saved details on a scrolling screen and turns each row into an action. The
 * Contact comes from saved state or the launching intent; loadContact parses its addresses JSON
 * and requests a map, then populateViews parses phones, emails, groups and a notes JSON that may
 * also carry dates, websites and messengers. Each fill method adds rows through RowBuilder,
 * records the row's view ids in a SparseArray and appends a line to shareText, so onClick can turn
 * a tapped id back into a call, SMS, email or route, and the share item can send the whole card.
 * After a long press, taps gather text into copiedText, which onPause puts on the clipboard. An
 * edit returns through onActivityResult, which clears the containers and rebuilds every section
 * from the new Contact.
 */
package batman.android.addressbook.dashboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import batman.android.addressbook.AddressBookApplication;
import batman.android.addressbook.R;
import batman.android.addressbook.adapter.Contact;
import batman.android.addressbook.adapter.GeoPoint;
import batman.android.addressbook.cloud.AddressSyncHandler;
import batman.android.addressbook.cloud.ImagesOnServerService;
import batman.android.addressbook.cloud.SyncListener;
import batman.android.addressbook.googlemaps.MapFullView;
import batman.android.addressbook.googlemaps.MapState;
import batman.android.addressbook.support.AddressCache;
import batman.android.addressbook.support.AppUtils;
import batman.android.addressbook.support.BitmapUtils;
import batman.android.addressbook.support.ColorPalette;
import batman.android.addressbook.support.ConfirmDialog;
import batman.android.addressbook.support.Logger;
import batman.android.addressbook.support.MapUtil;
import batman.android.addressbook.support.PrefStore;
import batman.android.addressbook.ui.CircleImageView;
import batman.android.addressbook.ui.RowBuilder;
import batman.android.addressbook.ui.ViewFactory;
import batman.android.addressbook.ui.ViewUtils;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressScreen extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, SyncListener, ConfirmDialog.DialogCallback, OnMapReadyCallback {

    /**
     * Used as the log tag and, in onResume, as the analytics screen name.
     */
    private final String tag = "AddressScreen";
    /**
     * Holds this activity once onCreate runs; used for toasts, resources, colors and the cache
     * calls.
     */
    private Context context = null;
    private Contact contact = null;
    /**
     * Route target keyed by row view id; fillAddresses stores one entry under each of the two ids
     * of an address row, and onClick reads it.
     */
    private SparseArray<Destination> addressActions = new SparseArray<>();
    /**
     * Number keyed by the ids of the first two views of a phone row; onClick starts a call for
     * these.
     */
    private SparseArray<String> phoneNumbers = new SparseArray<>();
    /**
     * Number keyed by the third view id of a phone row. onClick checks this map before the others,
     * so that id sends an SMS.
     */
    private SparseArray<String> messageTargets = new SparseArray<>();
    private SparseArray<String> emailAddresses = new SparseArray<>();
    /**
     * Date, website and messenger text keyed by row view id, filled by their fill methods; onClick
     * does not look these maps up.
     */
    private SparseArray<String> dates = new SparseArray<>();
    private SparseArray<String> websites = new SparseArray<>();
    private SparseArray<String> messengers = new SparseArray<>();
    /**
     * shareText is the whole card as plain text, reset to the name line in loadContact. copiedText
     * gathers copied lines, each with a leading newline, and is emptied in onResume.
     */
    private String shareText = "", copiedText = "";
    /**
     * selecting becomes true at the first long press and stays true for this activity instance.
     * expanded is set from detailCount in populateViews.
     */
    private boolean selecting = false, expanded = true;
    /**
     * One entry per parsed address, sized by fillAddresses and read by onMapReady to place
     * markers.
     */
    private AddressItem[] addressItems;
    private AddressCache addressStore;
    private LinearLayout addressContainer, phoneContainer, emailContainer, notesContainer, groupsContainer,
            backgroundLayout, datesContainer, websiteContainer, messengerContainer;
    /**
     * Views already copied in copy mode, so a repeat tap on one does not add its text twice.
     */
    private ArrayList<View> selectedViews = new ArrayList<>();
    private ScrollView scrollView;
    private CircleImageView profileImage;
    private TextView groupTitle, groupText, notesTitle, notesText;
    /**
     * bgColor is the contact's color, with -1 meaning none, and is the base color for tap flashes.
     * The type codes tell RowBuilder which kind of row to build. detailCount and sectionCount
     * tally rows and sections against minDetails.
     */
    private int bgColor = -1, addressType = 1, emailType = 2, phoneType = 3, dateType = 4, websiteType = 5, messengerType = 6, detailCount = 0, sectionCount = 0;
    /**
     * Becomes true in populateViews once the tallies reach minDetails, or in onMapReady when a
     * marker was placed.
     */
    private boolean mapReady = false;
    private Toolbar toolbar;
    private Menu optionsMenu;
    /**
     * Threshold for detailCount plus sectionCount that sets mapReady and may set expanded.
     */
    private final int minDetails = 4;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs on return from any screen started for a result; a result other than RESULT_OK, or
        // null data, leaves the screen unchanged.
        Logger.debug(tag, "Inside onActivityResult: ");
        Logger.debug(tag, "requestCode: " + requestCode + "  resultCode: " + resultCode);
        if (resultCode == RESULT_OK && data != null) {
            // Code 100 is the one editAddress uses; the edited Contact replaces the shown one and
            // its color is applied again.
            if (requestCode == 100) {
                contact = data.getParcelableExtra("complete_address");
                applyHighlightColor();
            } else {
                setResult(RESULT_OK);
                this.finish();
            }
            AppUtils.showShortToast(context, getResources().getString(R.string.address_updated));
            // The fill methods only add views, so every container and the group and notes text are
            // cleared first; without this each section would show twice.
            addressContainer.removeAllViews();
            phoneContainer.removeAllViews();
            emailContainer.removeAllViews();
            datesContainer.removeAllViews();
            messengerContainer.removeAllViews();
            websiteContainer.removeAllViews();
            groupText.setText("");
            notesText.setText("");
            // loadContact runs first because it resets shareText to the name line that
            // populateViews then extends.
            loadContact();
            populateViews();
        }
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK to the caller on each back press, the same as the Up item does.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        try {
            // In copy mode a tap copies the view's text instead of acting on it.
            if (selecting) {
                copyViewText(view);
            } else {
                // Lookup order is SMS targets, addresses, phone numbers, then emails; the first
                // map that holds the id wins and an id found in none does nothing. For example,
                // ids[2] of a phone row sends an SMS while ids[0] of that row places a call.
                int i = view.getId();
                String messageTarget = messageTargets.get(i);
                if (messageTarget != null) {
                    sendSms(messageTarget);
                } else {
                    Destination add = addressActions.get(i);
                    if (add != null) {
                        // routeTo uses only the address text; the GeoPoint built here from the
                        // stored coordinates is not passed on by it.
                        routeTo(new GeoPoint(add.getLatitude(), add.getLongitude()), add.getAddress());
                    } else {
                        String phone = phoneNumbers.get(i);
                        if (phone != null) {
                            callNumber(phone);
                        } else {
                            String email = emailAddresses.get(i);
                            if (email != null) {
                                sendEmail(email);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views pick it
        // up.
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.address_screen_2);
        addressContainer = (LinearLayout) findViewById(R.id.address_container);
        // Saved state wins over the launching intent, so after a recreation the Contact kept by
        // onSaveInstanceState, edits included, is shown.
        if (savedInstanceState != null) {
            contact = savedInstanceState.getParcelable("complete_address");
        } else {
            contact = getIntent().getParcelableExtra("complete_address");
        }
        // With no Contact there is nothing to show; the caller gets RESULT_CANCELED and the screen
        // closes.
        if (contact == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // loadContact runs before the other views are looked up; it only needs
            // addressContainer, found above, and the map layout it finds itself.
            loadContact();
            phoneContainer = (LinearLayout) findViewById(R.id.phone_container);
            emailContainer = (LinearLayout) findViewById(R.id.email_container);
            notesContainer = (LinearLayout) findViewById(R.id.notes_container);
            groupsContainer = (LinearLayout) findViewById(R.id.groups_container);
            datesContainer = (LinearLayout) findViewById(R.id.dates_container);
            websiteContainer = (LinearLayout) findViewById(R.id.website_container);
            messengerContainer = (LinearLayout) findViewById(R.id.messenger_container);
            backgroundLayout = (LinearLayout) findViewById(R.id.addressScreenBG);

            scrollView = (ScrollView) findViewById(R.id.main_scrollview);
            profileImage = (CircleImageView) findViewById(R.id.profilePic);
            groupTitle = (TextView) findViewById(R.id.groupTitle);
            groupText = (TextView) findViewById(R.id.groupText);
            notesTitle = (TextView) findViewById(R.id.notesTitle);
            notesText = (TextView) findViewById(R.id.notesText);
            addressStore = AddressCache.getInstance();
            toolbar = (Toolbar) findViewById(R.id.tool_bar);
            // The toolbar is colored and installed as the action bar before populateViews, which
            // sets the title through getSupportActionBar.
            applyToolbarColor();
            selecting = false;
            setupToolbar();
            populateViews();
            // Coming last, this sets bgColor, which flashBackground uses for every tap afterwards.
            applyHighlightColor();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key onCreate reads, so a recreated screen shows the current
        // Contact, edits included.
        outState.putParcelable("complete_address", contact);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.address_screen_menu, menu);
        // Keeps the inflated menu so the activity holds a reference to it after creation.
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onLongClick(View view) {
        // The first long press turns on copy mode for good and copies this view; returning false
        // leaves the long press unconsumed, and selectedViews keeps a later tap on the same view
        // from adding its text again.
        selecting = true;
        copyViewText(view);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_edit_address:
                editAddress();
                return true;
            case R.id.action_share_address:
                shareAddress();
                return true;
            case R.id.action_delete_address:
                // Delete only opens a confirmation here, with this activity passed as the dialog
                // callback.
                ConfirmDialog confirmDialog = new ConfirmDialog();
                confirmDialog.show(context, this, getResources().getString(R.string.delete), getResources().getString(R.string.address));
                return true;
            case android.R.id.home:
                // The Up item closes with RESULT_OK, like the back key.
                setResult(RESULT_OK);
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Copied text reaches the clipboard only on pause, as one block of every line gathered
        // since the last resume.
        if (copiedText != null && copiedText.length() > 0) {
            copyToClipboard(copiedText);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // copiedText restarts empty on each resume, but selectedViews keeps its entries, so views
        // copied before the pause are not added again.
        copiedText = "";
        // Screen views are sent to the analytics tracker only when Logger.isDebug is false.
        if (!Logger.isDebug) {
            Tracker mTracker = ((AddressBookApplication) getApplication()).getTracker();
            mTracker.setScreenName(tag);
            mTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }
    }

    private void copyViewText(View view) {

        // Every view routed here must be a TextView, since the cast throws otherwise.
        TextView textView = (TextView) view;
        flashBackground(textView);
        String displayText = textView.getText().toString();
        if (!selectedViews.contains(view)) {
            AppUtils.showShortToast(context, displayText + " " + getResources().getString(R.string.copied_to_clip));
            selectedViews.add(view);
            copiedText = copiedText + "\n" + displayText;
        }
    }

    private void flashBackground(final TextView view) {
        try {
            // Notes and group text are also click targets, but they flash only in copy mode.
            if ((view.getId() == R.id.notesText || view.getId() == R.id.groupText) && selecting == false) {
                return;
            }
            // Sets a darker shade of bgColor, then after 150 ms sets the view to bgColor itself,
            // not to whatever background it had before.
            int colorBeforeChange = bgColor;
            int darkerColor = ColorPalette.darken(colorBeforeChange);
            view.setBackgroundColor(darkerColor);
            final int finalColorBeforeChange = colorBeforeChange;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    view.setBackgroundColor(finalColorBeforeChange);
                }
            }, 150);
        } catch (Exception e) {
            Logger.error(tag, "showAddresses Exception: " + e);
        }
    }

    /**
     * Builds a maps intent from the points and address it gets; errors, including no app to handle
     * the intent, are logged.
     */
    private void routeBetween(GeoPoint currentLoc, GeoPoint destLoc, String destAddress) {
        try {
            Intent in;
            if (currentLoc != null) {
                double clatitude = currentLoc.getLatitude();
                double clongitude = currentLoc.getLongitude();
                double dlatitude = destLoc.getLatitude();
                double dlongitude = destLoc.getLongitude();
                // Coordinates are used only when all four are non-zero, 0 standing for an unknown
                // value; a destination at latitude 0 therefore falls back to the address, and with
                // no address a toast asks for one.
                if (clatitude != 0 && clongitude != 0 && dlatitude != 0 && dlongitude != 0) {
                    in = MapUtil.buildDirectionsIntentToCoords(clatitude, clongitude, dlatitude, dlongitude);
                } else if (destAddress != null) {
                    in = MapUtil.buildDirectionsIntentToAddress(clatitude, clongitude, destAddress);
                } else {
                    AppUtils.showShortToast(context, getResources().getString(R.string.provide_address));
                    return;
                }
            } else {
                // With no current location the address alone starts navigation; with no address as
                // well nothing happens.
                if (destAddress != null) {
                    in = MapUtil.buildNavigationIntent(destAddress);
                } else {
                    return;
                }
            }
            startActivity(in);
        } catch (Exception e) {
            Logger.error(tag, "routeNow Exception: " + e);
        }
    }

    private void routeTo(GeoPoint myAdd, String destAdd) {
        try {
            // Shows a wait toast and passes null for both points, so routeBetween always takes its
            // address-only branch and myAdd is not read.
            AppUtils.showShortToast(context, getResources().getString(R.string.please_wait));

            routeBetween(null, null, destAdd);
        } catch (Exception e) {
            Logger.error(tag, "route Exception: " + e);
        }
    }

    private void showMap(final MapState mapState) {
        try {
            // Reads the markers, map and last position that onMapReady stored in MapState and
            // frames the camera on them.
            final ArrayList<Marker> markers = mapState.markers;
            final GoogleMap map = mapState.googleMap;
            final RelativeLayout map_layout = (RelativeLayout) this.findViewById(R.id.map_layout);
            ImageView imageView = (ImageView) this.findViewById(R.id.imageView123);
            if (markers.size() > 1) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker m : markers) {
                    builder.include(m.getPosition());
                }
                LatLngBounds bounds = builder.build();

                // The size50dp padding keeps markers at the edge of the bounds off the map border.
                final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, (int) getResources().getDimension(R.dimen.size50dp));
                map_layout.setVisibility(View.VISIBLE);
                final GoogleMap googleMap = map;
                // The camera first zooms to level 13 over 1000 ms and fits the bounds only when
                // that finishes; a cancelled animation skips the fit.
                map.animateCamera(CameraUpdateFactory.zoomTo(13f), 1000, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        googleMap.moveCamera(cu);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } else if (markers.size() == 1) {
                final GoogleMap googleMap2 = map;
                // With one marker the camera zooms over 200 ms and then centres on
                // mapState.position, the last point onMapReady resolved.
                map.animateCamera(CameraUpdateFactory.zoomTo(13f), 200, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        try {
                            googleMap2.moveCamera(CameraUpdateFactory.newLatLng(mapState.position));
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                map_layout.setVisibility(View.VISIBLE);
            } else {
                // With no markers the map area is hidden.
                map_layout.setVisibility(View.GONE);
            }
            // The image over the map opens MapFullView with the same Contact.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, MapFullView.class);
                    i.putExtra("complete_address", contact);
                    startActivity(i);
                }
            });
        } catch (Exception e) {
            Logger.error(tag, "displayMap Exception: " + e);
        }
    }

    private void copyToClipboard(CharSequence info) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the primary clip with the text under the label "Copied address".
        ClipData clip = ClipData.newPlainText("Copied address", info);
        clipboard.setPrimaryClip(clip);
    }

    private void fillAddresses(String completeJson) {
        try {
            // Expects an object whose complete_address array holds objects with address, type, lat
            // and lng; any parse error is logged and ends the loop, leaving rows built so far.
            JSONObject parentJsonObject = new JSONObject(completeJson);
            JSONArray addresses = parentJsonObject.getJSONArray("complete_address");
            int size1 = (int) getResources().getDimension(R.dimen.size1dp);
            // Margins are left, top, right, bottom, giving each row a 1dp bottom gap.
            int[] margins = {0, 0, 0, size1};
            // Sized to the JSON array before the loop, so a failure part way leaves later slots
            // null.
            addressItems = new AddressItem[addresses.length()];
            TextView headerTV_add = ViewFactory.createHeader(context, getString(R.string.address),
                    -1, 1, context.getResources().getDimension(R.dimen.font_size17), 17, margins,
                    ContextCompat.getColor(context, R.color.light_purple));
            addressContainer.addView(headerTV_add);
            boolean isFirst = true;
            int k = 0;
            for (int i = 0; i < addresses.length(); i++) {
                // Each address counts toward sectionCount, not detailCount, in the minDetails
                // check.
                sectionCount++;
                JSONObject parentJsonObject1 = (JSONObject) addresses.get(i);
                String address = parentJsonObject1.getString("address");
                String type = parentJsonObject1.getString("type");
                // lat and lng are read as strings here and with getDouble below; a 0 in either
                // later makes resolveCoords geocode the address text.
                addressItems[i] = new AddressItem(address, type, Double.valueOf(parentJsonObject1.getString("lat")),
                        Double.valueOf(parentJsonObject1.getString("lng")));
                // Every row but the last gets a separator.
                boolean hasSep = i != addresses.length() - 1;
                RowBuilder rowBuilder = new RowBuilder();
                RowBuilder.RowViews rowViews = rowBuilder.build(this, context, addressType, k, type, address,
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        addressContainer, hasSep, Gravity.START, margins);
                int[] ids = rowViews.getIds();
                // Both view ids of the row map to the same Destination, so tapping either starts a
                // route.
                addressActions.append(ids[0], new Destination(address, parentJsonObject1.getDouble("lat"), parentJsonObject1.getDouble("lng")));
                addressActions.append(ids[1], new Destination(address, parentJsonObject1.getDouble("lat"), parentJsonObject1.getDouble("lng")));
                rowViews.getFirstView().setOnClickListener(this);
                rowViews.getSecondView().setOnClickListener(this);

                // The section heading goes into shareText once, before the first address line.
                if (isFirst) {
                    shareText = shareText + "\n\n" + getString(R.string.address);
                    isFirst = false;
                }
                shareText = shareText + "\n" + type + " : " + address;
                // Address rows step k by 2, so the third address is built with base 4.
                k = k + 2;
            }
        } catch (Exception e) {
            Logger.error(tag, "fillAddress JSON exception: " + e);
        }
    }

    private void whatsAppCall(int id) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_VIEW);
            // Opens a call through a contacts data URI built from the id in ids[2] of the row from
            // buildWhatsAppRow; the package set on the intent limits which app can handle it, and
            // when it cannot be started the exception is logged.
            sendIntent.setDataAndType(Uri.parse("content://com.android.contacts/data/" + id), "vnd.android.cursor.item/vnd.com.whatsapp.voip.call");
            sendIntent.setPackage("com.whatsapp");
            startActivity(sendIntent);
        } catch (Exception e) {
            Logger.error(tag, "whatsAppCall Exception: " + e);
        }
    }

    private void fillPhones(String completeJson) {
        try {
            JSONObject parentJsonObject = new JSONObject(completeJson);
            // Expects an object whose complete_phone array holds objects with phone and type; any
            // parse error is logged and ends the loop.
            JSONArray phones = parentJsonObject.getJSONArray("complete_phone");
            int size1 = (int) getResources().getDimension(R.dimen.size1dp);
            int[] phoneMargins = {0, 0, 0, size1};
            TextView headerTV_phones = ViewFactory.createHeader(context, getString(R.string.phone),
                    -1, 1, context.getResources().getDimension(R.dimen.font_size17), 17, phoneMargins,
                    ContextCompat.getColor(context, R.color.light_purple));
            phoneContainer.addView(headerTV_phones);
            boolean isFirst = true, isNumberRecorded = false;
            int k = 0;
            for (int i = 0; i < phones.length(); i++) {
                // Each phone row adds one to detailCount, and its extra row from buildWhatsAppRow
                // adds another.
                detailCount++;
                JSONObject parentJsonObject1 = (JSONObject) phones.get(i);
                String phone = parentJsonObject1.getString("phone");
                String type = parentJsonObject1.getString("type");
                boolean hasSep = i != phones.length() - 1;
                RowBuilder rowBuilder = new RowBuilder();
                // Phone rows use base k + 1000, keeping their base values apart from the address
                // bases that start at 0.
                RowBuilder.RowViews phoneRowViews = rowBuilder.build(this, context, phoneType, k + 1000, type, phone,
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        phoneContainer, hasSep, Gravity.START, phoneMargins);

                int[] ids = phoneRowViews.getIds();

                final String phnVal = phone;
                // ids[0] and ids[1] place a call and ids[2] sends an SMS, as onClick reads them.
                phoneNumbers.append(ids[0], phnVal);
                phoneNumbers.append(ids[1], phnVal);
                messageTargets.append(ids[2], phnVal);

                phoneRowViews.getFirstView().setOnClickListener(this);
                // Above API level KITKAT the second view calls and the third sends an SMS; on
                // KITKAT and lower only the first view gets a listener.
                if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    phoneRowViews.getSecondView().setOnClickListener(this);
                    phoneRowViews.getThirdView().setOnClickListener(this);
                }
                if (isFirst) {
                    shareText = shareText + "\n\n" + getString(R.string.phone);
                    isFirst = false;
                }
                // k steps by 5 per row; with an extra row for each number, the first phone is
                // built at 1000, its extra row at 1005 and the second phone at 1010.
                k = k + 5;
                shareText = shareText + "\n" + type + " : " + phnVal;

                // WhatsApp row for this number; null when it has none
                RowBuilder.RowViews whatsAppRow = new RowBuilder().buildWhatsAppRow(contact.getContactId(), this, context, k + 1000,
                        phone, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        phoneContainer, hasSep, Gravity.START, phoneMargins);
                if (whatsAppRow != null) {
                    final int[] finalWhatsAppIds = whatsAppRow.getIds();
                    // The first two views of the extra row start a call with the data id in
                    // ids[2]; the third opens a chat for the number.
                    whatsAppRow.getFirstView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            whatsAppCall(finalWhatsAppIds[2]);
                        }
                    });
                    whatsAppRow.getSecondView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            whatsAppCall(finalWhatsAppIds[2]);
                        }
                    });
                    whatsAppRow.getThirdView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            whatsAppChat(phnVal);
                        }
                    });
                    // A heading line carrying the first number is added once, so that number
                    // appears twice in shareText, once here and once as its type line.
                    if (!isNumberRecorded) {
                        shareText = shareText + "\n\n" + getString(R.string.whatsapp) + " : " + phnVal;
                        isNumberRecorded = true;
                    }
                    k = k + 5;
                    shareText = shareText + "\n" + type + " : " + phnVal;
                    detailCount++;
                }
            }
        } catch (Exception e) {
            Logger.error(tag, "fillPhone JSON exception: " + e);
        }
    }

    private void fillMessengers(String allMessengerString) {
        try {
            // Expects an object whose messengers array holds objects with a messenger field; rows
            // have an empty label and are built at base k + 5000.
            JSONObject messengerJson = new JSONObject(allMessengerString);
            JSONArray messengers = messengerJson.getJSONArray("messengers");
            int size1 = (int) getResources().getDimension(R.dimen.size1dp);
            int[] messMargins = {0, 0, 0, size1};
            TextView headerTV_messenger = ViewFactory.createHeader(context, getString(R.string.messenger),
                    -1, 1, context.getResources().getDimension(R.dimen.font_size17), 17, messMargins,
                    ContextCompat.getColor(context, R.color.light_purple));
            messengerContainer.addView(headerTV_messenger);
            Logger.debug(tag, "messengerJson :" + messengerJson);
            boolean isFirst = true;
            int k = 0;
            for (int i = 0; i < messengers.length(); i++) {
                detailCount++;
                String messenger = ((JSONObject) messengers.get(i)).getString("messenger");
                boolean hasSep = i != messengers.length() - 1;
                RowBuilder rowBuilder = new RowBuilder();
                RowBuilder.RowViews phoneRowViews = rowBuilder.build(this, context, messengerType, k + 5000, "", messenger,
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        messengerContainer, hasSep, Gravity.START, messMargins);

                int[] ids = phoneRowViews.getIds();
                final String messVal = messenger;
                this.messengers.append(ids[0], messVal);
                if (isFirst) {
                    shareText = shareText + "\n\n" + getString(R.string.messenger);
                    isFirst = false;
                }
                k = k + 5;
                // Messenger lines go into shareText without a type prefix.
                shareText = shareText + "\n" + messVal;
                Logger.debug(tag, "messenger :" + ((JSONObject) messengers.get(i)).get("messenger"));
            }
        } catch (Exception e) {
            Logger.debug(tag, "" + "Exception :" + e);
        }
    }

    private void fillWebsites(String allWebsitesString) {
        try {
            // Expects an object whose websites array holds objects with a website field; rows have
            // an empty label and are built at base k + 4000.
            JSONObject websitesJson = new JSONObject(allWebsitesString);
            JSONArray websites = websitesJson.getJSONArray("websites");
            int size1 = (int) getResources().getDimension(R.dimen.size1dp);
            int[] webMargins = {0, 0, 0, size1};
            TextView headerTV_website = ViewFactory.createHeader(context, getString(R.string.website1),
                    -1, 1, context.getResources().getDimension(R.dimen.font_size17), 17, webMargins,
                    ContextCompat.getColor(context, R.color.light_purple));
            websiteContainer.addView(headerTV_website);
            Logger.debug(tag, "websiteJson :" + websitesJson);
            boolean isFirst = true;
            int k = 0;
            for (int i = 0; i < websites.length(); i++) {
                detailCount++;
                String website = ((JSONObject) websites.get(i)).getString("website");
                boolean hasSep = i != websites.length() - 1;
                RowBuilder rowBuilder = new RowBuilder();
                RowBuilder.RowViews rowViews = rowBuilder.build(this, context, websiteType, k + 4000, "", website,
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        websiteContainer, hasSep, Gravity.START, webMargins);

                int[] ids = rowViews.getIds();
                final String webVal = website;
                this.websites.append(ids[0], webVal);
                if (isFirst) {
                    shareText = shareText + "\n\n" + getString(R.string.website1);
                    isFirst = false;
                }
                k = k + 5;
                // Website lines go into shareText without a type prefix.
                shareText = shareText + "\n" + webVal;
                Logger.debug(tag, "website :" + ((JSONObject) websites.get(i)).get("website"));
            }
        } catch (Exception e) {
            Logger.debug(tag, "" + "Exception :" + e);
        }
    }

    private void fillDates(String allValue) {
        try {
            // Expects an object whose dates array holds objects with date and type; rows are built
            // at base k + 3000.
            JSONObject datesJson = new JSONObject(allValue);
            JSONArray dates = datesJson.getJSONArray("dates");
            int size1 = (int) getResources().getDimension(R.dimen.size1dp);
            int[] margin = {0, 0, 0, size1};
            TextView headerTV_dates = ViewFactory.createHeader(context, getString(R.string.dates),
                    -1, 1, context.getResources().getDimension(R.dimen.font_size17), 17, margin,
                    ContextCompat.getColor(context, R.color.light_purple));
            datesContainer.addView(headerTV_dates);
            Logger.debug(tag, "datesJson :" + datesJson);
            boolean isFirst = true;
            int k = 0;
            for (int i = 0; i < dates.length(); i++) {
                // An empty date still counts toward detailCount here, even though no row is built
                // for it.
                detailCount++;
                JSONObject dateJson = (JSONObject) dates.get(i);
                String date = dateJson.getString("date");
                String type = dateJson.getString("type");
                boolean hasSep = i != dates.length() - 1;
                // For an empty date no row is built and k does not advance, so the next date
                // reuses that base.
                if (!date.equals("")) {
                    RowBuilder rowBuilder = new RowBuilder();
                    RowBuilder.RowViews rowViews = rowBuilder.build(this, context, dateType, k + 3000, type, date,
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                            datesContainer, hasSep, Gravity.START, margin);

                    int[] ids = rowViews.getIds();
                    final String dateVal = date;
                    this.dates.append(ids[0], dateVal);
                    this.dates.append(ids[1], dateVal);
                    if (isFirst) {
                        shareText = shareText + "\n\n" + getString(R.string.dates);
                        isFirst = false;
                    }
                    k = k + 5;
                    shareText = shareText + "\n" + type + " : " + date;
                    Logger.debug(tag, "date :" + ((JSONObject) dates.get(i)).get("date"));
                    Logger.debug(tag, "type :" + ((JSONObject) dates.get(i)).get("type"));
                }
            }
        } catch (Exception e) {
            Logger.debug(tag, "" + "Exception :" + e);
        }
    }

    private void fillEmails(String completeEmailJson) {
        try {
            // Expects an object whose complete_email array holds objects with email and type; rows
            // are built at base k + 2000.
            JSONObject parentJsonObject = new JSONObject(completeEmailJson);
            JSONArray emails = parentJsonObject.getJSONArray("complete_email");
            int size1 = (int) getResources().getDimension(R.dimen.size1dp);
            int[] emailMargins = {0, 0, 0, size1};
            TextView headerTV_emails = ViewFactory.createHeader(context, getString(R.string.email),
                    -1, 1, context.getResources().getDimension(R.dimen.font_size17), 17, emailMargins,
                    ContextCompat.getColor(context, R.color.light_purple));
            emailContainer.addView(headerTV_emails);
            boolean isFirst = true;
            int k = 0;
            for (int i = 0; i < emails.length(); i++) {
                detailCount++;
                JSONObject parentJsonObject1 = (JSONObject) emails.get(i);
                String email = parentJsonObject1.getString("email");
                String type = parentJsonObject1.getString("type");
                boolean hasSep = i != emails.length() - 1;
                RowBuilder rowBuilder = new RowBuilder();
                RowBuilder.RowViews rowViews = rowBuilder.build(this, context, emailType, k + 2000, type, email,
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        emailContainer, hasSep, Gravity.START, emailMargins);
                int[] ids = rowViews.getIds();
                // Both view ids of the row start an email to this address when tapped.
                emailAddresses.append(ids[0], email);
                emailAddresses.append(ids[1], email);
                rowViews.getFirstView().setOnClickListener(this);
                rowViews.getSecondView().setOnClickListener(this);

                if (isFirst) {
                    shareText = shareText + "\n\n" + getString(R.string.email);
                    isFirst = false;
                }
                k = k + 5;
                shareText = shareText + "\n" + type + " : " + email;
            }
        } catch (Exception e) {
            Logger.error(tag, "fillEmail JSON exception: " + e);
        }
    }

    private void sendSms(String phone) {
        try {
            // Opens a compose screen for the number through an sms: URI with ACTION_SENDTO;
            // failures are dropped.
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
            smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.setData(Uri.parse("sms:" + phone));
            this.startActivity(smsIntent);
        } catch (Exception e) {
        }
    }

    private void callNumber(String val) {
        Intent in = null;
        try {
            in = new Intent(Intent.ACTION_VIEW);
            in.setData(Uri.parse("tel:" + val));
            this.startActivity(in);
        } catch (Exception e) {
            Logger.error(tag, "call Exception: " + e);
        }
    }

    private void sendEmail(String mailId) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The URI carries no recipient; the address goes in EXTRA_EMAIL as a one-element
            // array.
            intent.setData(Uri.parse("mailto:?"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailId});
            this.startActivity(intent);
        } catch (Exception e) {
            Logger.error(tag, "email Exception: " + e);
        }
    }


    private void whatsAppChat(String number) {
        String smsNumber = "";
        try {
            // Separators are removed before building the smsto: URI, so "+1 (555) 123-4567"
            // becomes "smsto:+15551234567".
            smsNumber = "smsto:" + PhoneNumberUtils.stripSeparators(number);
            Uri uri = Uri.parse(smsNumber);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            // The package set on the intent limits which app opens the chat; if it cannot start,
            // the exception is logged.
            intent.setPackage("com.whatsapp");
            this.startActivity(intent);
        } catch (Exception e) {
            Logger.error(tag, "whatsAppChat exp: " + e);
        }
    }

    private void setupToolbar() {
        try {
            // Installs the toolbar as the action bar and shows the Up arrow, which
            // onOptionsItemSelected handles as android.R.id.home.
            toolbar.setTitleTextColor(Color.WHITE);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
        }
    }

    private void applyHighlightColor() {
        // A color of -1 means the contact has none, and the screen falls back to very_light_grey;
        // bgColor keeps -1 in that case.
        bgColor = contact.getColor();
        if (bgColor == -1) {
            backgroundLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.very_light_grey));
        } else {
            backgroundLayout.setBackgroundColor(bgColor);
        }
    }

    private void loadContact() {
        String addressesString = contact.getAddresses();
        // Every rebuild starts shareText again from the name line, which the fill methods then
        // extend.
        shareText = getString(R.string.name) + " : " + contact.getName();
        if (addressesString != null) {
            fillAddresses(addressesString);
            // The map is requested only after fillAddresses has filled addressItems, and only when
            // AppUtils.canShowMap allows it.
            if (AppUtils.canShowMap(context)) {
                createMap();
            }
        } else {
            // With no address data the address section and the map area are hidden.
            addressContainer.setVisibility(View.GONE);
            findViewById(R.id.map_layout).setVisibility(View.GONE);
        }
    }

    private void populateViews() {
        ActionBar actionBar = getSupportActionBar();
        // Needs the action bar that setupToolbar installs, so setupToolbar must run before this.
        actionBar.setTitle(contact.getName());
        loadProfileImage();
        String phonesString = contact.getPhones();
        String emailsString = contact.getEmails();
        Logger.debug(tag, "phone: " + phonesString);
        Logger.debug(tag, "email: " + emailsString);
        // A null JSON string hides its section; an empty array still shows the section with its
        // header.
        if (phonesString != null) {
            fillPhones(phonesString);
            phoneContainer.setVisibility(View.VISIBLE);
        } else {
            phoneContainer.setVisibility(View.GONE);
        }
        if (emailsString != null) {
            fillEmails(emailsString);
            emailContainer.setVisibility(View.VISIBLE);
        } else {
            emailContainer.setVisibility(View.GONE);
        }
        // expanded is decided from phones, emails and the image only, before groups and notes are
        // counted.
        if (detailCount < minDetails) {
            expanded = false;
        }
        String groups = ViewUtils.joinCommaSeparated(contact.getGroups());
        Logger.debug(tag, "groups : " + groups);
        // A null from joinCommaSeparated hides the groups section; a list of groups adds one to
        // sectionCount and makes the text a copy target.
        if (groups != null) {
            groupsContainer.setVisibility(View.VISIBLE);
            groupText.setText(groups);
            shareText = shareText + "\n\n" + getString(R.string.group) + "\n" + groups;
            groupText.setOnClickListener(this);
            groupText.setOnLongClickListener(this);
            sectionCount++;
        } else {
            groupsContainer.setVisibility(View.GONE);
        }
        String notesString = contact.getNotes();
        if (notesString != null && notesString.length() > 0) {
            try {
                // Notes in JSON form may hold all_dates, all_websites and all_messenger strings,
                // each itself JSON for its fill method, plus a notes entry; notes that are not
                // JSON are shown as they are.
                if (AppUtils.isValidJson(notesString)) {
                    JSONObject allNotes = new JSONObject(notesString);
                    Logger.debug(tag, "allNotes : " + allNotes);
                    if (allNotes.has("all_dates")) {
                        String allDatesString = allNotes.getString("all_dates");
                        fillDates(allDatesString);
                    }
                    if (allNotes.has("all_websites")) {
                        fillWebsites(allNotes.getString("all_websites"));
                    }
                    if (allNotes.has("all_messenger")) {
                        fillMessengers(allNotes.getString("all_messenger"));
                    }
                    if (allNotes.has("notes")) {
                        String notesStr = allNotes.getString("notes");
                        Logger.debug(tag, "notesStr2 : " + notesStr);
                        // An empty notes entry hides the notes section.
                        if (notesStr != null && notesStr.length() == 0) {
                            notesContainer.setVisibility(View.GONE);
                        } else {
                            try {
                                // The notes entry may itself be JSON with an inner notes field,
                                // which is what gets shown; when it is not JSON, or has no such
                                // field, the string is shown raw.
                                JSONObject notes = new JSONObject(notesStr);
                                if (notes.has("notes")) {
                                    String realStr = notes.getString("notes");
                                    if (realStr != null && realStr.length() > 0) {
                                        notesContainer.setVisibility(View.VISIBLE);
                                        notesText.setText(realStr);
                                    }
                                } else {
                                    notesContainer.setVisibility(View.VISIBLE);
                                    notesText.setText(notesStr);
                                }
                            } catch (JSONException e) {
                                Logger.debug(tag, "json Exception e :" + e);
                                notesContainer.setVisibility(View.VISIBLE);
                                notesText.setText(notesStr);
                            }
                            // shareText gets the notes entry as stored, inner JSON included, not
                            // just the text shown on screen.
                            shareText = shareText + "\n\n" + getString(R.string.notes) + "\n" + notesStr;
                        }
                    }

                } else {
                    notesContainer.setVisibility(View.VISIBLE);
                    notesText.setText(notesString);
                    shareText = shareText + "\n\n" + getString(R.string.notes) + "\n" + notesString;

                }
            } catch (JSONException e) {
                Logger.debug(tag, "json Exception e :" + e);
            }
        } else {
            notesContainer.setVisibility(View.GONE);
        }
        // Once the tallies reach minDetails, mapReady is set and expanded turns back on if there
        // is more than one detail. E.g. two phones and one email (3) plus one address (1) gives 4,
        // so both become true.
        if (detailCount + sectionCount >= minDetails) {
            if (detailCount > 1 && !expanded) {
                expanded = true;
            }
            mapReady = true;
        }
    }

    private void loadProfileImage() {
        try {
            // A decoded image counts as one detail; when decoding gives null the picture view is
            // hidden.
            byte[] imageAsBytes = contact.getImage();
            Bitmap bmp = null;
            bmp = BitmapUtils.decodeBytes(imageAsBytes);
            if (bmp != null) {
                detailCount++;
                profileImage.setImageBitmap(bmp);
                profileImage.setVisibility(View.VISIBLE);
            } else {
                profileImage.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    private void editAddress() {
        // Opens the edit screen with the current Contact and code 100; onActivityResult takes the
        // edited Contact from the complete_address extra.
        Intent intent = new Intent(this, ModifyAddress.class);
        intent.putExtra("create_address", "edit_stored_address");
        intent.putExtra("complete_address", contact);
        intent.putExtra("title", getResources().getString(R.string.edit_address));
        startActivityForResult(intent, 100);
    }

    private void shareAddress() {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // After copying, the share holds only the name and the copied lines; otherwise it
            // holds the whole shareText card.
            sendIntent.putExtra(Intent.EXTRA_TEXT, copiedText.length() > 0 ? contact.getName() + "\n" + copiedText : shareText);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        } catch (Exception e) {
        }
    }

    private void saveAndExit() {
        // Group links are removed first, and only when the contact has groups; then the contact's
        // id is removed from the Stored_addresses key and the screen closes with RESULT_OK.
        if (contact.getGroups() != null && contact.getGroups().size() > 0) {
            ArrayList<Contact> contactList = new ArrayList<>();
            contactList.add(contact);
            addressStore.removeGroupsForAddresses(contactList, context);
        }
        addressStore.removeIdFromKey(contact.getContactId(), "Stored_addresses", context);
        setResult(RESULT_OK);
        finish();
    }

    private void deleteAddress() {
        // Only for a logged-in user: records the address id in locally_deleted_address_ids and
        // asks AddressSyncHandler to push deletions, with this activity as its listener.
        if (PrefStore.getInstance().isUserLoggedIn(context)) {
            addressStore.addLocalId(context, "locally_deleted_address_ids", contact.getAddressId());
            AddressSyncHandler addToServer = new AddressSyncHandler(context, this);
            addToServer.deleteLocallyDeleted();
        }
    }

    private void createMap() {
        try {
            // A map is requested only when at least one address was parsed; onMapReady depends on
            // addressItems.
            if (addressItems != null && addressItems.length > 0) {
                // The fragment comes from the layout; getMapAsync calls onMapReady when the map
                // can be used.
                MapFragment mf = (MapFragment) this.getFragmentManager().findFragmentById(R.id.address_screen_map);
                mf.getMapAsync(this);
            }
        } catch (Exception e) {
            Logger.error(tag, "createMap2 Exception: " + e);
        }
    }

    private void applyToolbarColor() {
        // Colors the toolbar with the theme color stored in PrefStore.
        PrefStore prefStore = PrefStore.getInstance();
        int themeColor = prefStore.getThemeColor(this);
        toolbar.setBackgroundColor(themeColor);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        try {
            // Clears old markers so a rebuild after an edit does not stack them.
            googleMap.clear();
            findViewById(R.id.map_layout).setVisibility(View.VISIBLE);
            MapState mapState = MapState.getInstance();
            final ArrayList<Marker> markers = new ArrayList<>();
            // Each address is resolved to a point, and any address that resolves gets a marker
            // titled with its type.
            for (int p = 0; p < addressItems.length; p++) {
                final LatLng point = resolveCoords(addressItems[p].getAddress(), addressItems[p].getType(), addressItems[p].getLatitude(), addressItems[p].getLongitude());
                if (point != null) {
                    final String type = addressItems[p].getType();
                    // onMapReady is called on the main thread, where runOnUiThread runs the task
                    // at once, so markers is filled before its size is read below.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Marker cm = googleMap.addMarker(new MarkerOptions().position(point).draggable(true));
                            cm.showInfoWindow();
                            cm.setTitle(type);
                            markers.add(cm);
                        }
                    });
                    // Left pointing at the last resolved address; showMap centres on it when there
                    // is one marker.
                    mapState.position = point;
                }
            }
            // When the tallies fell short of minDetails, a placed marker still sets mapReady and
            // raises sectionCount to minDetails.
            if (!mapReady) {
                if (markers.size() > 0) {
                    mapReady = true;
                    sectionCount = minDetails;
                }
            }
            // MapState carries the markers and map to showMap.
            mapState.markers = markers;
            mapState.googleMap = googleMap;
            showMap(mapState);
        } catch (Exception e) {
            Logger.error(tag, "onMapReady Exception e");
        }
    }

    private LatLng resolveCoords(String address, String type, double lat, double lng) {
        // Coordinates are used as stored unless either is 0; then the address text is geocoded and
        // null means it could not be placed.
        LatLng point = null; //for invalid address location will be null ; for valid address - pt
        if (lat == 0 || lng == 0) {
            point = MapUtil.getLatLngFromAddress(address, context);
            if (point != null) {
                Logger.debug(tag, ">>>> address got coords: " + address);
                // A geocoded point is written into the Contact and saved to the cache, so later
                // opens skip geocoding for that address.
                contact.updateAddressCoordinates(address, type, point.latitude, point.longitude, 0);
                addressStore.saveAddress(contact, context);
            }
        } else {
            point = new LatLng(lat, lng);
        }
        return point;
    }


    @Override
    public void onSyncStateChanged(boolean syncing, int countSynced, boolean newAdded, int createCount, boolean newDeleted) {
        // After a sync that created records, the created-ids buffer is cleared and
        // ImagesOnServerService is started with an image upload request; after deletions, the
        // deleted-ids buffer is cleared.
        if (newAdded && createCount > 0) {
            addressStore.clearBuffer(context, "locally_created_address_ids");
            Intent intent = new Intent(this, ImagesOnServerService.class);
            intent.putExtra("image_upload_request", true);
            startService(intent);
        } else if (newDeleted) {
            addressStore.clearBuffer(context, "locally_deleted_address_ids");
        }
    }

    @Override
    public void onSyncComplete() {
        // Removes the contact locally and closes the screen, then records the deletion for sync
        // when the user is logged in.
        saveAndExit();
        deleteAddress();
    }

    /**
     * One parsed entry from complete_address, kept in addressItems until the map is ready. A 0 in either
     * coordinate makes resolveCoords geocode the address.
     */
    private class AddressItem {
        private String address, type;
        private double latitude, longitude;

        public AddressItem(String address, String type, double latitude, double longitude) {
            this.address = address;
            this.type = type;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public String getAddress() {
            return address;
        }

        public String getType() {
            return type;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    /**
     * Route target kept per address row view id; onClick builds a GeoPoint from its coordinates,
     * but routeTo routes by the address text alone.
     */
    private class Destination {
        String address;
        double latitude, longitude;

        public Destination(String address, double latitude, double longitude) {
            this.address = address;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public String getAddress() {
            return address;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
