/*
 * Shows one stored address record: the record arrives as a parcelable under "complete_address",
 * read from saved state first and otherwise from the launching intent, and its addresses, phones,
 * emails, dates, websites, messengers, groups and notes become rows in per-kind containers. Each
 * fill method registers the view ids returned by RowBuilder in a SparseArray, so the shared
 * onClick can find the number, email or location behind a tapped view and start an intent for it.
 * Every fill step also appends to shareText, which loadAddressHeader resets, so it must run before
 * populateViews. A long press switches to a selection mode where taps copy text, and onPause moves
 * the copied text to the clipboard. Addresses also feed a map: createMap requests it, onMapReady
 * geocodes missing coordinates and places markers, and displayMap frames them. The menu edits
 * (request code 100 rebuilds every view), shares or deletes the record, and a delete is queued for
 * server sync when the user is logged in.
 */
package batman.android.addressbooks.dashboard;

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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import batman.android.addressbook.R;
import batman.android.addressbooks.AddressBookApplication;
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.adapters.Coordinates;
import batman.android.addressbooks.cloud.AddressSyncHandler;
import batman.android.addressbooks.cloud.ImagesOnServerService;
import batman.android.addressbooks.cloud.SyncCallback;
import batman.android.addressbooks.googlemaps.MapFullView;
import batman.android.addressbooks.googlemaps.MapState;
import batman.android.addressbooks.util.AddressCache;
import batman.android.addressbooks.util.AppUtils;
import batman.android.addressbooks.util.ConfirmDialog;
import batman.android.addressbooks.util.ImageUtils;
import batman.android.addressbooks.util.Logger;
import batman.android.addressbooks.util.MapUtil;
import batman.android.addressbooks.util.Palette;
import batman.android.addressbooks.util.UserPrefs;
import batman.android.addressbooks.view.ProfileImageView;
import batman.android.addressbooks.view.RowBuilder;
import batman.android.addressbooks.view.TextViewFactory;
import batman.android.addressbooks.view.ViewUtils;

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

public class AddressScreen extends AppCompatActivity implements
		View.OnClickListener, View.OnLongClickListener, SyncCallback,
		ConfirmDialog.ConfirmDialogListener, OnMapReadyCallback {

	private final String				logTag				= "AddressScreen";
	/**
	 * Set to this activity in onCreate and passed to helpers wherever a Context is needed.
	 */
	private Context				context				= null;
	/**
	 * Shared store from AddressCache.getInstance(), used to save geocoded coordinates, to delete
	 * the record and to queue sync ids.
	 */
	private AddressCache			addressStore;
	/**
	 * The record on display. It is replaced by the editor's result and written in
	 * onSaveInstanceState, so a recreated screen shows the same data.
	 */
	private Address				addressRecord		= null;
	/**
	 * Maps both view ids of each address row, label and value, to the location that a tap routes
	 * to. onClick checks it right after smsNumbers.
	 */
	private SparseArray<AddressPoint>		addressPoints		= new SparseArray<AddressPoint>();
	/**
	 * Phone rows register their first two view ids here and their third id in smsNumbers, so one
	 * row can both call and text the same number.
	 */
	private SparseArray<String>			phoneNumbers		= new SparseArray<String>();
	private SparseArray<String>			smsNumbers		= new SparseArray<String>();
	private SparseArray<String>			emails			= new SparseArray<String>();
	private SparseArray<String>			dates			= new SparseArray<String>();
	private SparseArray<String>			websites			= new SparseArray<String>();
	private SparseArray<String>			messengers		= new SparseArray<String>();
	private ScrollView					mainScrollView;
	/**
	 * One entry per element of the address JSON array, with its stored coordinates. onMapReady
	 * turns each entry into a marker. It stays null until fillAddresses runs.
	 */
	private AddressEntry[]				addresses;
	/**
	 * Plain-text summary of the record, built section by section. shareAddress sends it unless
	 * something was copied in selection mode.
	 */
	private String						shareText		= "";
	/**
	 * Lines copied in selection mode, each with a leading newline. onResume clears it and onPause
	 * puts it on the clipboard.
	 */
	private String						copiedText		= "";
	/**
	 * Set by a long press. While it is set, taps copy a view's text instead of calling, mailing or
	 * routing.
	 */
	private boolean						selectionMode		= false;
	/**
	 * Views whose text was already copied. Tapping one of them again only flashes it and does not
	 * append its text a second time.
	 */
	private ArrayList<View>				copiedViews		= new ArrayList<View>();
	private Menu						optionsMenu;
	private Toolbar						toolbar;
	/**
	 * Record colour set by applyHighlightBackground. highlightView flashes a darker shade of it
	 * and then restores this value.
	 */
	private int							highlightColor		= -1;
	private ProfileImageView				profilePic;
	private TextView					groupTitle, groupText, notesTitle, notesText;
	private LinearLayout				phoneContainer, emailContainer,
		addressContainer, notesContainer, groupsContainer,
		backgroundLayout, datesContainer, websiteContainer,
		messengerContainer;
	/**
	 * Row kinds passed to RowBuilder.build. Each section uses its own value from 1 to 6.
	 */
	private int							addressType			= 1;
	private int							emailType			= 2;
	private int							phoneType			= 3;
	private int							dateType			= 4;
	private int							websiteType		= 5;
	private int							messengerType		= 6;
	/**
	 * Counts photo, phone, WhatsApp, email, date, website and messenger entries. populateViews
	 * compares the count with MIN_ITEMS.
	 */
	private int							itemCount			= 0;
	/**
	 * Counts address entries plus the groups section. onMapReady may raise it to MIN_ITEMS once
	 * markers appear.
	 */
	private int							sectionCount		= 0;
	/**
	 * Set when itemCount plus sectionCount reaches MIN_ITEMS, or when onMapReady places a marker.
	 */
	private boolean						hasMapData			= false;
	/**
	 * Threshold that itemCount and sectionCount are tested against to set showSections and
	 * hasMapData.
	 */
	private final int					MIN_ITEMS			= 4;
	private boolean						showSections		= true;

	/**
	 * Coordinates of one address as stored in the record. A 0 in either value marks the
	 * coordinates as unknown, which resolveLatLng treats as a reason to geocode.
	 */
	private class AddressEntry {

		private String	address, type;
		private double	latitude, longitude;

		public AddressEntry(String address, String type, double latitude,
			double longitude) {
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
	 * Returns the stored coordinates only when both are non-zero. A value of exactly 0 in either,
	 * such as lat 0 with lng 10.5, counts as missing and triggers a geocoding lookup through
	 * MapUtil. A successful lookup is written back into the record under the same address and
	 * type, and the whole record is stored again, so the next map load skips the lookup. A failed
	 * lookup returns null, and onMapReady then places no marker for that address.
	 */
	private LatLng resolveLatLng(String address, String addressType,
		double latitude, double longitude) {
		if (latitude != 0 && longitude != 0) return (new LatLng(latitude,
			longitude));
		LatLng latLng = MapUtil.getLatLngFromAddress(address, context);
		if (latLng != null) {
			Logger.debug(logTag, ">>>> address got coords: " + address);
			addressRecord.updateAddressCoordinates(address, addressType,
				latLng.latitude, latLng.longitude, 0);
			addressStore.storeAddress(addressRecord, context);
		}
		return latLng;
	}

	/**
	 * Location behind a tapped address row. fillAddresses stores an equal instance under each of
	 * the row's two view ids.
	 */
	private class AddressPoint {

		String	address;
		double	latitude, longitude;

		public AddressPoint(String address, double latitude, double longitude) {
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

	/**
	 * Flashes the view on every call. Only the first copy of a given view shows a toast and
	 * appends its text to copiedText, because copiedViews records each view that was copied.
	 */
	private void copyViewText(View view) {
		TextView textView = (TextView) view;
		highlightView(textView);
		String viewText = textView.getText().toString();
		if (!copiedViews.contains(view)) {
			AppUtils.showShortToast(
				context,
				viewText
					+ " "
					+ getResources().getString(
						R.string.copied_to_clip));
			copiedViews.add(view);
			copiedText += "\n" + viewText;
		}
	}

	/**
	 * Flashes a text view: its background becomes Palette.darken(highlightColor) and is set back
	 * to highlightColor after 150 ms. notesText and groupText flash only while selectionMode is
	 * set; all other views always flash. Failures are only logged.
	 */
	private void highlightView(final TextView textView) {
		try {
			if (!(textView.getId() == R.id.notesText || textView.getId() == R.id.groupText)
				|| selectionMode) {
				// Kept in a final local so the delayed runnable restores the colour that was
				// current when the flash started. With -1 the restore paints opaque white, since
				// -1 is 0xFFFFFFFF.
				final int endColor = highlightColor;
				textView.setBackgroundColor(Palette
					.darken(endColor));
				// new Handler() binds to the calling thread's looper, which here is the UI thread,
				// so the restore also runs on it.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						textView.setBackgroundColor(endColor);
					}
				}, 150);
			}
		}
		catch (Exception ex) {
			Logger.error(logTag, "showAddresses Exception: " + ex);
		}
	}

	/**
	 * Picks a route intent from the data it has. If a source is given and all four coordinate
	 * values are non-zero, it routes between the two points. If a source is given but a value is
	 * zero, it routes from the source to the destination text, or shows a toast and returns when
	 * that text is null. Without a source it starts plain navigation to the destination, and does
	 * nothing if that is also null. Any failure, such as no app handling the intent, is only
	 * logged.
	 */
	private void startRoute(Coordinates source, Coordinates target,
		String destination) {
		try {
			if (source != null) {
				double sourceLat = source.getLatitude();
				double sourceLng = source.getLongitude();
				double targetLat = target.getLatitude();
				double targetLng = target.getLongitude();
				Intent intent;
				if (sourceLat != 0 && sourceLng != 0 && targetLat != 0
					&& targetLng != 0) intent = MapUtil.getRouteIntent(
					sourceLat, sourceLng, targetLat, targetLng);
				else {
					if (destination != null) intent = MapUtil
						.getRouteIntentToAddress(sourceLat, sourceLng,
							destination);
					else {
						AppUtils.showShortToast(context, getResources()
							.getString(R.string.provide_address));
						return;
					}
				}
				startActivity(intent);
			}
			else {
				if (destination != null) startActivity(MapUtil
					.getNavigationIntent(destination));
			}
		}
		catch (Exception ex) {
			Logger.error(logTag, "routeNow Exception: " + ex);
		}
	}

	/**
	 * Shows a wait toast, then navigates by address text alone. It passes null for source and
	 * target, so startRoute always takes its navigation branch from here.
	 */
	private void routeToAddress(Coordinates clickCoords, String addressName) {
		try {
			AppUtils.showShortToast(context,
				getResources().getString(R.string.please_wait));
			startRoute(null, null, addressName);
		}
		catch (Exception ex) {
			Logger.error(logTag, "route Exception: " + ex);
		}
	}

	/**
	 * Frames the markers collected by onMapReady. With several markers it zooms to level 13 over
	 * 1000 ms and, when that finishes, moves to the bounds of all markers with a size50dp padding.
	 * With one marker it zooms over 200 ms and then centres on mapState.center. With no markers it
	 * hides the map layout. In every case the map button opens MapFullView with the whole record.
	 */
	private void displayMap(final MapState mapState) {
		try {
			final ArrayList<Marker> markers = mapState.markers;
			final GoogleMap googleMap = mapState.map;
			final RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.map_layout);
			final ImageView mapButton = (ImageView) findViewById(R.id.imageView123);
			if (markers.size() > 1) {
				final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
				for (Marker marker : markers)
					boundsBuilder.include(marker.getPosition());
				// The bounds update is built before the animation so the finish callback only has
				// to apply it. A cancelled zoom never applies it, because onCancel is empty.
				final CameraUpdate boundsUpdate = CameraUpdateFactory.newLatLngBounds(
					boundsBuilder.build(),
					(int) getResources().getDimension(
						R.dimen.size50dp));
				mapLayout.setVisibility(View.VISIBLE);
				googleMap.animateCamera(
					CameraUpdateFactory.zoomTo(13f),
					1000,
					new GoogleMap.CancelableCallback() {

						@Override
						public void onFinish() {
							googleMap.moveCamera(boundsUpdate);
						}

						@Override
						public void onCancel() {}
					});
			}
			else if (markers.size() == 1) {
				googleMap.animateCamera(
					CameraUpdateFactory.zoomTo(13f),
					200,
					new GoogleMap.CancelableCallback() {

						@Override
						public void onFinish() {
							try {
								// Any failure while centring is swallowed, which leaves the camera
								// at the zoomed position.
								googleMap
									.moveCamera(CameraUpdateFactory
										.newLatLng(mapState.center));
							}
							catch (Exception ex) {}
						}

						@Override
						public void onCancel() {}
					});
				mapLayout.setVisibility(View.VISIBLE);
			}
			else mapLayout.setVisibility(View.GONE);
			mapButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent mapIntent = new Intent(context,
						MapFullView.class);
					mapIntent.putExtra("complete_address",
						addressRecord);
					startActivity(mapIntent);
				}
			});
		}
		catch (Exception ex) {
			Logger.error(logTag, "displayMap Exception: " + ex);
		}
	}

	@SuppressWarnings("deprecation")
	private void copyToClipboard(CharSequence seq) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Copied address", seq);
		clipboard.setPrimaryClip(clip);
	}

	/**
	 * Parses the complete_address array, adds a section title and builds one row per entry;
	 * addresses gets exactly one slot per array element. Each entry raises sectionCount, not
	 * itemCount. The label and value views of a row both map to the entry's location and both use
	 * onClick, so a tap on either starts routing. The section header is added to shareText once,
	 * followed by one "type : address" line per entry. A JSON or number failure stops the loop and
	 * is logged, and rows already built remain.
	 */
	private void fillAddresses(String jsonStr) {
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			JSONArray addressJson = jsonObj
				.getJSONArray("complete_address");
			// Only the last of the four padding values is non-zero, a 1dp gap shared by the title
			// and every row.
			int[] divUnderTextPadding = {
				0,
				0,
				0,
				(int) getResources().getDimension(
					R.dimen.size1dp) };
			addresses = new AddressEntry[addressJson.length()];
			TextView addressTitle = TextViewFactory.createTextView(
				context,
				getString(R.string.address),
				LayoutParams.MATCH_PARENT,
				1,
				context.getResources().getDimension(
					R.dimen.font_size17),
				Gravity.CENTER,
				divUnderTextPadding,
				ContextCompat.getColor(context,
					R.color.light_purple));
			addressContainer.addView(addressTitle);
			int viewIdCounter = 0;
			boolean headerIncluded = false;
			for (int i = 0; i < addressJson.length(); i++) {
				sectionCount++;
				JSONObject addressItem = (JSONObject) addressJson.get(i);
				String address = addressItem.getString("address");
				String type = addressItem.getString("type");
				// Coordinates are stored as JSON strings and parsed with Double.valueOf. A missing
				// or non-numeric value throws and ends the loop.
				addresses[i] = new AddressEntry(
					address,
					type,
					Double.valueOf(addressItem.getString("lat")),
					Double.valueOf(addressItem.getString("lng")));
				// Every row except the last gets a divider. With three entries, rows 0 and 1 get
				// one and row 2 does not.
				boolean hasDiv = i != addressJson.length() - 1;
				RowBuilder.RowViews rowLayout = (new RowBuilder()).build(
					this,
					context,
					addressType,
					viewIdCounter,
					type,
					address,
					LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT,
					addressContainer,
					hasDiv,
					Gravity.START,
					divUnderTextPadding);
				// The ids come back from RowBuilder; viewIdCounter only supplies the base. Here
				// the base starts at 0 and steps by 2 per address, while the other sections add
				// 1000 to 5000 to theirs.
				int[] addressArr = rowLayout.getIds();
				// JSONObject.getDouble also accepts numeric strings, so it reads the same values
				// as the Double.valueOf calls above.
				addressPoints.append(
					addressArr[0],
					new AddressPoint(
						address,
						addressItem.getDouble("lat"),
						addressItem.getDouble("lng")));
				addressPoints.append(
					addressArr[1],
					new AddressPoint(
						address,
						addressItem.getDouble("lat"),
						addressItem.getDouble("lng")));
				rowLayout.getLabelView().setOnClickListener(this);
				rowLayout.getValueView().setOnClickListener(this);
				if (!headerIncluded) {
					shareText += "\n\n"
						+ getString(R.string.address);
					headerIncluded = true;
				}
				shareText += "\n" + type + " : " + address;
				viewIdCounter = viewIdCounter + 2;
			}
		}
		catch (Exception ex) {
			Logger.error(logTag, "fillAddress JSON exception: " + ex);
		}
	}

	/**
	 * Opens a WhatsApp voice call for the contacts data row with the given id. It views a
	 * contacts-provider content URI with the WhatsApp call MIME type and limits the intent to the
	 * com.whatsapp package. If no app handles the intent, the failure is only logged.
	 */
	private void startWhatsAppCall(int phoneId) {
		try {
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			i.setDataAndType(
				Uri.parse("content://com.android.contacts/data/"
					+ phoneId),
				"vnd.android.cursor.item/vnd.com.whatsapp.voip.call");
			i.setPackage("com.whatsapp");
			startActivity(i);
		}
		catch (Exception ex) {
			Logger.error(logTag, "whatsAppCall Exception: " + ex);
		}
	}

	/**
	 * Builds one row per complete_phone entry, each followed by a WhatsApp row when
	 * buildWhatsAppRow returns one. itemCount grows by one for each phone and by one more for each
	 * WhatsApp row. Id bases start at 1000 and step by 5 after every row of either kind: phone
	 * 1000, its WhatsApp row 1005, next phone 1010. Without a WhatsApp row, the next phone takes
	 * 1005.
	 */
	private void fillPhones(String jsonStr) {
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			JSONArray phoneJson = jsonObj
				.getJSONArray("complete_phone");
			int[] divUnderTextPadding = {
				0,
				0,
				0,
				(int) getResources().getDimension(
					R.dimen.size1dp) };
			TextView phoneTitle = TextViewFactory.createTextView(
				context,
				getString(R.string.phone),
				LayoutParams.MATCH_PARENT,
				1,
				context.getResources().getDimension(
					R.dimen.font_size17),
				Gravity.CENTER,
				divUnderTextPadding,
				ContextCompat.getColor(context,
					R.color.light_purple));
			phoneContainer.addView(phoneTitle);
			int viewIdCounter = 0;
			boolean headerIncluded = false;
			boolean whatsAppHeaderIncluded = false;
			for (int i = 0; i < phoneJson.length(); i++) {
				itemCount++;
				JSONObject phoneItem = (JSONObject) phoneJson.get(i);
				String phone = phoneItem.getString("phone");
				String type = phoneItem.getString("type");
				boolean hasDiv = false;
				if (i != (phoneJson.length() - 1)) hasDiv = true;
				RowBuilder.RowViews rowLayout = (new RowBuilder()).build(
					this,
					context,
					phoneType,
					viewIdCounter + 1000,
					type,
					phone,
					LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT,
					phoneContainer,
					hasDiv,
					Gravity.START,
					divUnderTextPadding);
				int[] phoneArr = rowLayout.getIds();
				phoneNumbers.append(phoneArr[0], phone);
				phoneNumbers.append(phoneArr[1], phone);
				smsNumbers.append(phoneArr[2], phone);
				rowLayout.getLabelView().setOnClickListener(this);
				// On KitKat and older only the label gets the click handler; the value and action
				// views get it only on later versions.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
					rowLayout.getValueView().setOnClickListener(this);
					rowLayout.getActionView().setOnClickListener(this);
				}
				if (!headerIncluded) {
					shareText += "\n\n"
						+ getString(R.string.phone);
					headerIncluded = true;
				}
				shareText += "\n" + type + " : " + phone;
				viewIdCounter = viewIdCounter + 5;
				// Final copy so the anonymous listeners below can capture the number.
				final String numberToCall = phone;
				/*whatsapp*/
				RowBuilder.RowViews whatsAppRow = (new RowBuilder()).buildWhatsAppRow(
					addressRecord.getContactId(),
					this,
					context,
					viewIdCounter + 1000,
					phone,
					LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT,
					phoneContainer,
					hasDiv,
					Gravity.START,
					divUnderTextPadding);
				// A null result means this number has no WhatsApp row. continue then skips the
				// WhatsApp listeners, its share text, the second id step and the extra item count.
				if (whatsAppRow == null) continue;
					// The third id of the WhatsApp row is used as the contacts data row id for
					// startWhatsAppCall. A tap on the label or value starts a call, while the
					// action view opens a chat with the number.
					final int[] whatsAppArr = whatsAppRow.getIds();
					whatsAppRow.getLabelView().setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(
								View v) {
								startWhatsAppCall(whatsAppArr[2]);
							}
						});
					whatsAppRow.getValueView().setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startWhatsAppCall(whatsAppArr[2]);
						}
					});
					whatsAppRow.getActionView().setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							openWhatsAppChat(numberToCall);
						}
					});
					// The first WhatsApp row adds a header line that carries its number; every
					// WhatsApp row then adds its own "type : number" line.
					if (!whatsAppHeaderIncluded) {
						shareText += "\n\n"
							+ getString(R.string.whatsapp)
							+ " : " + numberToCall;
						whatsAppHeaderIncluded = true;
					}
					shareText += "\n" + type + " : " + numberToCall;
					viewIdCounter = viewIdCounter + 5;
					itemCount++;
			}
		}
		catch (Exception ex) {
			Logger.error(logTag, "fillPhone JSON exception: " + ex);
		}
	}
	
	/**
	 * Parses the messengers array from the string stored under all_messenger and builds one
	 * untyped row per entry, with id bases from 5000 in steps of 5. Only the first view id of each
	 * row is registered, and no click listener is set here. shareText gets a header once and one
	 * bare line per messenger. A failure is logged at debug level and keeps the rows already
	 * added.
	 */
	private void fillMessengers(String jsonStr) {
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(jsonStr);
			JSONArray messengerJson = jsonObj.getJSONArray("messengers");
			int[] divUnderTextPadding = {
					0,
					0,
					0,
					(int) getResources().getDimension(
							R.dimen.size1dp) };
			TextView messengerTitle = TextViewFactory.createTextView(
					context,
					getString(R.string.messenger),
					LayoutParams.MATCH_PARENT,
					1,
					context.getResources().getDimension(
							R.dimen.font_size17),
							Gravity.CENTER,
							divUnderTextPadding,
							ContextCompat.getColor(context,
									R.color.light_purple));
			messengerContainer.addView(messengerTitle);
			Logger.debug(logTag,"messengerJson :"+jsonObj);	
			int viewIdCounter = 0;
			boolean headerIncluded = false;
			for(int i=0;i< messengerJson.length();i++){
				itemCount++;
				JSONObject  messengerItem = (JSONObject)messengerJson.get(i);
				String messenger = messengerItem.getString("messenger");
				boolean hasDiv = false;
				if (i != (messengerJson.length() - 1)) hasDiv = true;
				RowBuilder.RowViews rowLayout = (new RowBuilder()).build(this, context, messengerType, viewIdCounter+5000, "", messenger,LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,messengerContainer, hasDiv,Gravity.START, divUnderTextPadding);	
				int messengerArr[] = rowLayout.getIds();
				messengers.append(messengerArr[0],messenger);
				if (!headerIncluded) {
					shareText += "\n\n"
							+ getString(R.string.messenger);
					headerIncluded = true;
				}
				shareText += "\n" + messenger;


				viewIdCounter = viewIdCounter + 5;
				Logger.debug(logTag, "messenger :"
						+ messengerItem.get("messenger"));

			}
		} catch (Exception e) {
			Logger.debug(logTag, "Exception :"+e);		}
	}
	

	/**
	 * Same as the messenger section, for the websites array from all_websites: untyped rows with
	 * id bases from 4000 in steps of 5, only the first view id of each row registered, and one
	 * bare line per website in shareText.
	 */
	private void fillWebsites(String jsonStr) {
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(jsonStr);
			JSONArray websiteJson = jsonObj.getJSONArray("websites");
			int[] divUnderTextPadding = {
					0,
					0,
					0,
					(int) getResources().getDimension(
							R.dimen.size1dp) };
			TextView websiteTitle = TextViewFactory.createTextView(
					context,
					getString(R.string.website1),
					LayoutParams.MATCH_PARENT,
					1,
					context.getResources().getDimension(
							R.dimen.font_size17),
							Gravity.CENTER,
							divUnderTextPadding,
							ContextCompat.getColor(context,
									R.color.light_purple));
			websiteContainer.addView(websiteTitle);
			Logger.debug(logTag,"websiteJson :"+jsonObj);	
			int viewIdCounter = 0;
			boolean headerIncluded = false;
			for(int i=0;i< websiteJson.length();i++){
				itemCount++;
				JSONObject  websiteItem = (JSONObject)websiteJson.get(i);
				String website = websiteItem.getString("website");
				boolean hasDiv = false;
				if (i != (websiteJson.length() - 1)) hasDiv = true;
				RowBuilder.RowViews rowLayout = (new RowBuilder()).build(this, context, websiteType, viewIdCounter+4000, "", website,LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,websiteContainer, hasDiv,Gravity.START, divUnderTextPadding);	
				int websitesArr[] = rowLayout.getIds();
				websites.append(websitesArr[0],website);
				if (!headerIncluded) {
					shareText += "\n\n"
							+ getString(R.string.website1);
					headerIncluded = true;
				}
				shareText += "\n" + website;


				viewIdCounter = viewIdCounter + 5;
				Logger.debug(logTag, "website :"
						+ websiteItem.get("website"));

			}
		} catch (Exception e) {
			Logger.debug(logTag, "Exception :"+e);		
		}
	}

	/**
	 * Builds typed rows from the dates array under all_dates, with id bases from 3000. An entry
	 * whose date string is empty still raises itemCount but gets no row, no share line and no id
	 * step, so the next shown date reuses that base. The first two view ids of each row are
	 * registered to the date.
	 */
	private void fillDates(String jsonStr) {
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(jsonStr);
			JSONArray dateJson = jsonObj.getJSONArray("dates");
			int[] divUnderTextPadding = {
					0,
					0,
					0,
					(int) getResources().getDimension(
							R.dimen.size1dp) };
			TextView dateTitle = TextViewFactory.createTextView(
					context,
					getString(R.string.dates),
					LayoutParams.MATCH_PARENT,
					1,
					context.getResources().getDimension(
							R.dimen.font_size17),
							Gravity.CENTER,
							divUnderTextPadding,
							ContextCompat.getColor(context,
									R.color.light_purple));
			datesContainer.addView(dateTitle);
			Logger.debug(logTag,"datesJson :"+jsonObj);	
			int viewIdCounter = 0;
			boolean headerIncluded = false;
			for(int i=0;i< dateJson.length();i++){
				itemCount++;
				JSONObject  dateItem = (JSONObject)dateJson.get(i);
				String date = dateItem.getString("date");
				String type = dateItem.getString("type");
				boolean hasDiv = false;
				if (i != (dateJson.length() - 1)) hasDiv = true;
				if (!date.equals("")) {
					RowBuilder.RowViews rowLayout = (new RowBuilder()).build(this, context, dateType, viewIdCounter+3000, type, date,LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,datesContainer, hasDiv,Gravity.START, divUnderTextPadding);	
					int dateArr[] = rowLayout.getIds();
					dates.append(dateArr[0],date);
					dates.append(dateArr[1],date);


					if (!headerIncluded) {
						shareText += "\n\n"
								+ getString(R.string.dates);
						headerIncluded = true;
					}
					shareText += "\n" + type + " : " + date;


					viewIdCounter = viewIdCounter + 5;
					Logger.debug(logTag, "date :"
							+ dateItem.get("date"));
					Logger.debug(logTag, "type :"
							+ dateItem.get("type"));
				}
			}
		} catch (Exception e) {
			Logger.debug(logTag, "Exception :"+e);		
		}
	}

	/**
	 * Builds one typed row per complete_email entry, with id bases from 2000 in steps of 5. The
	 * first two view ids of each row map to the address, so a tap on the label or value opens an
	 * email. itemCount grows by one per email.
	 */
	private void fillEmails(String jsonStr) {
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			JSONArray emailJson = jsonObj
				.getJSONArray("complete_email");
			int[] divUnderTextPadding = {
				0,
				0,
				0,
				(int) getResources().getDimension(
					R.dimen.size1dp) };
			TextView emailTitle = TextViewFactory.createTextView(
				context,
				getString(R.string.email),
				LayoutParams.MATCH_PARENT,
				1,
				context.getResources().getDimension(
					R.dimen.font_size17),
				Gravity.CENTER,
				divUnderTextPadding,
				ContextCompat.getColor(context,
					R.color.light_purple));
			emailContainer.addView(emailTitle);
			int viewIdCounter = 0;
			boolean headerIncluded = false;
			for (int i = 0; i < emailJson.length(); i++) {
				itemCount++;
				JSONObject emailItem = (JSONObject) emailJson.get(i);

				String email = emailItem.getString("email");
				String type = emailItem.getString("type");

				boolean hasDiv = false;
				if (i != (emailJson.length() - 1)) hasDiv = true;

				RowBuilder.RowViews rowLayout = (new RowBuilder()).build(
					this,
					context,
					emailType,
					viewIdCounter + 2000,
					type,
					email,
					LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT,
					emailContainer,
					hasDiv,
					Gravity.START,
					divUnderTextPadding);
				int[] emailArr = rowLayout.getIds();
				emails.append(emailArr[0], email);
				emails.append(emailArr[1], email);
				rowLayout.getLabelView().setOnClickListener(this);
				rowLayout.getValueView().setOnClickListener(this);
				if (!headerIncluded) {
					shareText += "\n\n"
						+ getString(R.string.email);
					headerIncluded = true;
				}
				shareText += "\n" + type + " : " + email;
				viewIdCounter = viewIdCounter + 5;
			}
		}
		catch (Exception ex) {
			Logger.error(logTag, "fillEmail JSON exception: " + ex);
		}
	}

	/**
	 * Opens a messaging app addressed to the number through an sms: URI with ACTION_SENDTO.
	 * Failures are dropped without logging.
	 */
	private void sendSms(String number) {
		try {
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
			smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
			smsIntent.setType("vnd.android-dir/mms-sms");
			smsIntent.setData(Uri.parse("sms:" + number));
			startActivity(smsIntent);
		}
		catch (Exception ex) {}
	}

	/**
	 * ACTION_VIEW with a tel: URI opens the dialer with the number filled in rather than placing
	 * the call, so no call permission is needed.
	 */
	private void callNumber(String phoneNumber) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("tel:" + phoneNumber));
			startActivity(intent);
		}
		catch (Exception ex) {
			Logger.error(logTag, "call Exception: " + ex);
		}
	}

	/**
	 * Opens a mail app through a mailto: URI that holds no recipient; the address is passed in
	 * EXTRA_EMAIL as a one-element array.
	 */
	private void sendEmail(String emailAddress) {
		try {
			Intent emailIntent = new Intent(Intent.ACTION_VIEW);
			emailIntent.setData(Uri.parse("mailto:?"));
			emailIntent
				.putExtra(
					Intent.EXTRA_EMAIL,
					new String[] { emailAddress });
			startActivity(emailIntent);
		}
		catch (Exception ex) {
			Logger.error(logTag, "email Exception: " + ex);
		}
	}

	/**
	 * Strips separators so the URI carries only the dialable characters; for example "+1 555-0100"
	 * becomes "+15550100". It then sends an smsto: intent limited to the WhatsApp package, which
	 * opens a chat with that number.
	 */
	private void openWhatsAppChat(String number) {
		try {
			number = PhoneNumberUtils.stripSeparators(number);
			Uri uri = Uri.parse("smsto:" + number);
			Intent i = new Intent(Intent.ACTION_SENDTO, uri);
			i.setPackage("com.whatsapp");
			startActivity(i);
		}
		catch (Exception ex) {
			Logger.error(logTag, "whatsAppChat exp: " + ex);
		}
	}

	/**
	 * Installs the toolbar as the action bar with an up arrow, whose tap reaches
	 * onOptionsItemSelected as android.R.id.home. Any failure is ignored.
	 */
	private void setupToolbar() {
		try {
			toolbar.setTitleTextColor(Color.WHITE);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		catch (Exception ex) {}
	}

	private void applyHighlightBackground() {
		// A colour of -1 means no colour is set and the default grey is used. Any other value is
		// used as the background and as the flash colour in highlightView.
		highlightColor = addressRecord.getColor();
		if (highlightColor == -1) {
			backgroundLayout.setBackgroundColor(ContextCompat.getColor(context,
				R.color.very_light_grey));
		}
		else backgroundLayout.setBackgroundColor(highlightColor);
	}

	/**
	 * Resets shareText to the name line, so it must run before populateViews appends the other
	 * sections. Addresses are filled whenever their JSON exists, but the map is requested only
	 * when a network is available. Without address JSON, both the address section and the map
	 * layout are hidden.
	 */
	private void loadAddressHeader() {
		String jsonStr = addressRecord.getAddressesJson();
		shareText = getString(R.string.name) + " : "
			+ addressRecord.getDisplayName();
		if (jsonStr != null) {
			// Load map only if address are available
			fillAddresses(jsonStr);
			if (AppUtils.isNetworkAvailable(context)) createMap();
		}
		else {
			addressContainer.setVisibility(View.GONE);
			findViewById(R.id.map_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the title, photo, phones, emails, groups and notes, and sets showSections and
	 * hasMapData from the running counts. showSections is cleared when the photo, phones and
	 * emails give fewer than MIN_ITEMS items. After the notes are read, itemCount + sectionCount
	 * of at least 4 sets hasMapData and turns showSections back on when more than one item exists.
	 * Example: a photo and one phone without a WhatsApp row give itemCount 2, so showSections goes
	 * false; one address and a group make sectionCount 2, the total of 4 meets the threshold, and
	 * showSections is set again.
	 */
	private void populateViews() {
		getSupportActionBar().setTitle(addressRecord.getDisplayName());
		loadProfilePicture();
		String phonesJson = addressRecord.getPhonesJson();
		String emailsJson = addressRecord.getEmailsJson();
		Logger.debug(logTag, "phone: " + phonesJson);
		Logger.debug(logTag, "email: " + emailsJson);
		if (phonesJson != null) {
			fillPhones(phonesJson);
			phoneContainer.setVisibility(View.VISIBLE);
		}
		else phoneContainer.setVisibility(View.GONE);
		if (emailsJson != null) {
			fillEmails(emailsJson);
			emailContainer.setVisibility(View.VISIBLE);
		}
		else emailContainer.setVisibility(View.GONE);
		if (itemCount < MIN_ITEMS) {
			showSections = false;
		}
		// A null result hides the groups section. Otherwise the group text gets click and
		// long-click listeners and counts as one section.
		String groups = ViewUtils.joinWithCommas(addressRecord.getGroups());
		Logger.debug(logTag, "groups : " + groups);
		if (groups != null) {
			groupsContainer.setVisibility(View.VISIBLE);
			groupText.setText(groups);
			shareText += "\n\n" + getString(R.string.group) + "\n" + groups;
			groupText.setOnClickListener(this);
			groupText.setOnLongClickListener(this);
			sectionCount += 1;
		}
		else groupsContainer.setVisibility(View.GONE);
		// The record's JSON data is either a JSON object with all_dates, all_websites,
		// all_messenger and notes keys, or plain text. Plain text is shown as notes unchanged.
		String notes = addressRecord.getJsonData();
		if (notes != null && notes.length() > 0) {


			try {
				if (AppUtils.isValidJson(notes)){

					JSONObject notesJson = new JSONObject(notes);

					Logger.debug(logTag, "allNotes : "
							+ notesJson);
					// Each of these values is itself a JSON string that its fill method parses
					// again.
					if (notesJson.has("all_dates"))
						fillDates(notesJson.getString("all_dates"));
					if (notesJson.has("all_websites"))
						fillWebsites(notesJson
								.getString("all_websites"));
					if (notesJson.has("all_messenger"))
						fillMessengers(notesJson
								.getString("all_messenger"));


					// When the object has no notes key, the notes container keeps whatever
					// visibility it had before.
					if (notesJson.has("notes")) {

						String notesStr = notesJson.getString("notes");
						Logger.debug(logTag, "notesStr2 : "
								+ notesStr);
						// An empty notes string hides the section and adds nothing to shareText.
						if (notesStr != null && notesStr.length() == 0) {
							notesContainer.setVisibility(View.GONE);
						} else {
							// The notes string may wrap another object with its own notes key. A
							// non-empty nested value is shown, for example {"notes":"Gate code"}
							// shows Gate code; an empty nested value leaves the section as it was;
							// a missing nested key, or text that is not JSON, shows the string
							// itself. shareText always gets the outer string.
							try {
								JSONObject nestedNotesJson = new JSONObject(notesStr);
								if (nestedNotesJson.has("notes")) {

									String nestedNotes = nestedNotesJson
											.getString("notes");
									if (nestedNotes != null && nestedNotes.length() > 0) {
										notesContainer
												.setVisibility(View.VISIBLE);
										notesText.setText(nestedNotes);
									}

								} else {

									notesContainer.setVisibility(View.VISIBLE);
									notesText.setText(notesStr);
								}
							} catch (JSONException e2) {
								Logger.debug(logTag, "json Exception e :" + e2);
								notesContainer.setVisibility(View.VISIBLE);
								notesText.setText(notesStr);

							}
							shareText += "\n\n" + getString(R.string.notes) + "\n"
									+ notesStr;
						}
					}
				}
				else {
					notesContainer.setVisibility(View.VISIBLE);
					notesText.setText(notes);
					shareText += "\n\n" + getString(R.string.notes) + "\n"
							+ notes;
				}


			}
			catch (JSONException e1) {
				Logger.debug(logTag, "json Exception e :" + e1);

			}

		}
		else
			notesContainer.setVisibility(View.GONE);
		// Dates, websites and messengers have already added to itemCount by the time of this
		// check.
		if ((itemCount + sectionCount) >= MIN_ITEMS) {
			if (itemCount > 1 && !showSections) {
				showSections = true;
			}
			hasMapData = true;
		}
	}

	/**
	 * Decodes the stored photo. A decoded image counts as one item and is shown; otherwise the
	 * view is hidden. A decoding failure leaves the view as it was.
	 */
	private void loadProfilePicture() {
		try {
			Bitmap bmp = ImageUtils.decodeBitmap(addressRecord.getPhoto());
			if (bmp != null) {
				itemCount++;
				profilePic.setImageBitmap(bmp);
				profilePic.setVisibility(View.VISIBLE);
			}
			else profilePic.setVisibility(View.GONE);
		}
		catch (Exception ex) {}
	}

	/**
	 * Opens ModifyAddress in edit mode with the current record. Request code 100 makes
	 * onActivityResult take the returned record and rebuild the screen.
	 */
	private void openEditor() {
		Intent intent = new Intent(this, ModifyAddress.class);
		intent.putExtra("create_address",
			"edit_stored_address");
		intent.putExtra("complete_address", addressRecord);
		intent.putExtra("title", getResources().getString(
			R.string.edit_address));
		startActivityForResult(intent, 100);
	}

	/**
	 * Shares the copied lines when there are any, as the name followed by those lines. For
	 * example, copiedText "\n555-0100" gives "Name\n\n555-0100". Otherwise the full shareText is
	 * sent. Failures are ignored.
	 */
	private void shareAddress() {
		try {
			String shareString = shareText;
			if (copiedText.length() > 0) shareString = addressRecord
				.getDisplayName() + "\n" + copiedText;
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
		}
		catch (Exception ex) {}
	}

	/**
	 * Acts only on RESULT_OK with data. Code 100 means the editor returned an updated record,
	 * which replaces the current one and recolours the background. Any other code sets RESULT_OK
	 * and finishes, but the rebuild below still runs first. Every dynamic container and the group
	 * and notes texts are then cleared, and the screen is rebuilt with loadAddressHeader before
	 * populateViews.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
		Intent intent) {
		Logger.debug(logTag, "Inside onActivityResult: ");
		Logger.debug(logTag, "requestCode: " + requestCode + "  resultCode: "
			+ resultCode);
		if (resultCode == RESULT_OK && intent != null) {
			if (requestCode == 100) {
				addressRecord = intent
					.getParcelableExtra("complete_address");
				applyHighlightBackground();
			}
			else {
				setResult(RESULT_OK);
				finish();
			}
			AppUtils.showShortToast(context,
				getResources().getString(R.string.address_updated));
			addressContainer.removeAllViews();
			phoneContainer.removeAllViews();
			emailContainer.removeAllViews();
			datesContainer.removeAllViews();
			messengerContainer.removeAllViews();
			websiteContainer.removeAllViews();
			groupText.setText("");
			notesText.setText("");
			loadAddressHeader();
			populateViews();
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		try {
			// In selection mode a tap copies the text instead of acting on it
			if (selectionMode) {
				copyViewText(v);
				return;
			}
			int id = v.getId();
			String smsNumber = smsNumbers.get(id);
			if (smsNumber != null) {
				sendSms(smsNumber);
				return;
			}
			AddressPoint point = addressPoints.get(id);
			if (point != null) {
				routeToAddress(new Coordinates(point.getLatitude(),
					point.getLongitude()), point.getAddress());
				return;
			}
			String phoneNumber = phoneNumbers.get(id);
			if (phoneNumber != null) {
				callNumber(phoneNumber);
				return;
			}
			String emailAddress = emails.get(id);
			if (emailAddress != null) sendEmail(emailAddress);
		}
		catch (Exception ex) {}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.address_screen_2);
		// addressContainer is looked up before the others because loadAddressHeader, called next,
		// fills it; the other containers are first needed by populateViews.
		addressContainer = (LinearLayout) findViewById(R.id.address_container);
		addressRecord = (savedInstanceState != null ? savedInstanceState
			.getParcelable("complete_address") : getIntent()
			.getParcelableExtra("complete_address"));
		if (addressRecord == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		loadAddressHeader();
		phoneContainer = (LinearLayout) findViewById(R.id.phone_container);
		emailContainer = (LinearLayout) findViewById(R.id.email_container);
		notesContainer = (LinearLayout) findViewById(R.id.notes_container);
		groupsContainer = (LinearLayout) findViewById(R.id.groups_container);
		datesContainer = (LinearLayout) findViewById(R.id.dates_container);
		websiteContainer = (LinearLayout) findViewById(R.id.website_container);
		messengerContainer = (LinearLayout) findViewById(R.id.messenger_container);

		backgroundLayout = (LinearLayout) findViewById(R.id.addressScreenBG);
		mainScrollView = (ScrollView) findViewById(R.id.main_scrollview);
		profilePic = (ProfileImageView) findViewById(R.id.profilePic);
		groupTitle = (TextView) findViewById(R.id.groupTitle);
		groupText = (TextView) findViewById(R.id.groupText);
		notesTitle = (TextView) findViewById(R.id.notesTitle);
		notesText = (TextView) findViewById(R.id.notesText);
		addressStore = AddressCache.getInstance();
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		applyToolbarColor();
		selectionMode = false;
		setupToolbar();
		// Needs every container found above and shareText already reset by loadAddressHeader.
		populateViews();
		// Sets highlightColor, which copy flashes use, and paints the background.
		applyHighlightBackground();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the current record, including any edits returned from the editor, for onCreate to
		// read back.
		outState.putParcelable("complete_address", addressRecord);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater()
			.inflate(R.menu.address_screen_menu, menu);
		optionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onLongClick(View v) {
		selectionMode = true;
		copyViewText(v);
		return false;
	}

	/**
	 * Removes the record from its groups first, when it has any, then deletes it from the
	 * Stored_addresses key by contact id, reports RESULT_OK and finishes. finish only schedules
	 * the close, so onDeletePressed can still start the sync afterwards.
	 */
	private void deleteAddress() {
		if (addressRecord.getGroups() != null) {
			if (addressRecord.getGroups().size() > 0) {
				ArrayList<Address> addresses = new ArrayList<Address>();
				addresses.add(addressRecord);
				addressStore.removeFromGroups(addresses, context);
			}
		}
		addressStore.removeAddressFromKey(addressRecord.getContactId(),
			"Stored_addresses", context);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_edit_address) {
			openEditor();
			return true;
		}
		else if (id == R.id.action_delete_address) {
			new ConfirmDialog().show(
				context,
				this,
				getResources().getString(R.string.delete),
				getResources().getString(R.string.address));
			return true;
		}
		else if (id == R.id.action_share_address) {
			shareAddress();
			return true;
		}
		else if (id == android.R.id.home) {
			setResult(RESULT_OK);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDeletePressed() {
		deleteAddress();
		syncDeletedAddress();
	}

	/**
	 * Runs after deleteAddress and uses the web id of the deleted record. The handler receives
	 * this activity as its SyncCallback.
	 */
	private void syncDeletedAddress() {
		UserPrefs userPrefs = UserPrefs.getInstance();
		boolean isSynced = userPrefs.isUserLoggedIn(context);
		// Deletion is queued for the server only for a logged-in user. The web id stays in
		// "locally_deleted_address_ids" until a sync reports updateSyncDate.
		if (isSynced) {
			addressStore.addLocalId(context,
				"locally_deleted_address_ids",
				addressRecord.getWebId());
			new AddressSyncHandler(context, this).deleteAddresses();
		}
	}

	@Override
	public void onPause() {
		if (copiedText != null && copiedText.length() > 0)
			copyToClipboard(copiedText);
		super.onPause();
	}

	/**
	 * Requests the map only when fillAddresses produced at least one entry; getMapAsync later
	 * calls onMapReady. A missing map fragment throws and is only logged.
	 */
	private void createMap() {
		try {
			if (addresses != null && addresses.length > 0) {
				MapFragment mapFragment = (MapFragment) getFragmentManager()
					.findFragmentById(R.id.address_screen_map);
				mapFragment.getMapAsync(this);
			}
		}
		catch (Exception ex) {
			Logger.error(logTag, "createMap2 Exception: " + ex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		copiedText = "";
		if (!Logger.debugMode) {
			Tracker t = ((AddressBookApplication) getApplication())
				.getTracker();
			t.setScreenName("AddressScreen");
			t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		}
	}

	@Override
	public void onSyncStateChanged(boolean isSyncRunning,
		int countDeletedAddresses, boolean success,
		int countCreatedAddresses, boolean updateSyncDate) {
		// Created ids are cleared and the image upload is started only when success is set
		// and at least one address was created. Otherwise the deleted ids are cleared once the
		// sync date is to be updated.
		if (success && countCreatedAddresses > 0) {
			addressStore.clearBuffer(context,
				"locally_created_address_ids");
			Intent i = new Intent(this, ImagesOnServerService.class);
			i.putExtra("image_upload_request", true);
			startService(i);
		}
		else if (updateSyncDate) addressStore.clearBuffer(context,
			"locally_deleted_address_ids");
	}

	@Override
	public void onMapReady(final GoogleMap googleMap) {
		try {
			googleMap.clear();
			findViewById(R.id.map_layout).setVisibility(View.VISIBLE);
			final MapState mapState = MapState.getInstance();
			final ArrayList<Marker> markers = new ArrayList<Marker>();
			for (int i = 0; i < addresses.length; i++) {
				final LatLng latLng = resolveLatLng(addresses[i].getAddress(),
					addresses[i].getType(), addresses[i].getLatitude(),
					addresses[i].getLongitude());
				if (latLng != null) {
					final String label = addresses[i].getType();
					// runOnUiThread runs the action at once when called on the UI thread, where
					// onMapReady is delivered, so markers is complete before its size is read
					// below.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Marker m = googleMap
								.addMarker(new MarkerOptions()
									.position(latLng)
									.draggable(true));
							m.showInfoWindow();
							m.setTitle(label);
							markers.add(m);
						}
					});
					mapState.center = latLng;
				}
			}
			if (!hasMapData && markers.size() > 0) {
				hasMapData = true;
				sectionCount = MIN_ITEMS;
			}
			mapState.markers = markers;
			mapState.map = googleMap;
			displayMap(mapState);
		}
		catch (Exception ex) {
			Logger.error(logTag, "onMapReady Exception e");
		}
	}

	/**
	 * Colours the toolbar with the theme colour from UserPrefs; onCreate calls it before
	 * setupToolbar installs the toolbar.
	 */
	private void applyToolbarColor() {
		int color = UserPrefs.getInstance().getThemeColor(this);
		toolbar.setBackgroundColor(color);
	}

}
