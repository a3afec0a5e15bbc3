/*
 * Screen for creating or editing one contact. onCreate either fills the form from the parcelled
 * Address or starts with one empty phone, email and address row, then shows groups, photo and
 * colour. Each entry section keeps a list of FieldRow objects built by addRow. The save menu item
 * runs saveAddress, which builds a new Address from the rows and inputs, stores it and its groups
 * through AddressCache and GroupStorage, and returns it to the caller. The photo, colour, group
 * and custom-type dialogs call back into this activity, updating photo, photoChanged,
 * addressColor, groupItems and the spinners before the save reads them.
 */
package batman.android.addressbooks.dashboard;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import batman.android.addressbook.R;
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.util.AddressCache;
import batman.android.addressbooks.util.AppUtils;
import batman.android.addressbooks.util.ColorPickerDialog;
import batman.android.addressbooks.util.GroupStorage;
import batman.android.addressbooks.util.ImageUtils;
import batman.android.addressbooks.util.Logger;
import batman.android.addressbooks.util.UserPrefs;
import batman.android.addressbooks.view.CustomTypeDialog;
import batman.android.addressbooks.view.EditTextFactory;
import batman.android.addressbooks.view.GroupAdapter;
import batman.android.addressbooks.view.GroupHelper;
import batman.android.addressbooks.view.GroupItem;
import batman.android.addressbooks.view.SpinnerFactory;
import batman.android.addressbooks.view.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds an address ("create_address" = "manually_enter_address") or edits the Address passed in
 * "complete_address" ("edit_stored_address"). Saving stores it through AddressCache and returns it
 * in "complete_address" with RESULT_OK.
 */
public class ModifyAddress extends AppCompatActivity implements
		View.OnClickListener, PhotoAdjustDialog.PhotoResultListener,
		PhotoAdjustDialog.PhotoOptionListener,
		ColorPickerDialog.OnColorSelectedListener,
		CustomTypeDialog.GroupNameListener,
		AdditionalFieldsDialog.SelectionListener {

	private final String				logTag				= "ModifyAddress";
	/**
	 * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
	 */
	private static final int			CAMERA_REQUEST		= 1;
	private static final int			GALLERY_REQUEST		= 2;
	/**
	 * Set to this activity in onCreate; null before then.
	 */
	private Context					context				= null;
	/**
	 * Null when creating. saveAddress uses it to tell an edit from a new address and to compare
	 * old groups and photo.
	 */
	private Address					editedAddress		= null;
	private Toolbar					toolbar;
	private EditText					nameInput, notesInput;
	private ImageView					photoView;
	private TextView					groupsText;
	private View						background;
	private LinearLayout				phonesContainer, emailsContainer,
		addressesContainer, datesContainer, websitesContainer,
		messengersContainer, groupsContainer;
	/**
	 * Rows are saved in list order, which is the order they were added.
	 */
	private ArrayList<FieldRow>			phoneRows			= new ArrayList<FieldRow>();
	private ArrayList<FieldRow>			emailRows			= new ArrayList<FieldRow>();
	private ArrayList<FieldRow>			addressRows			= new ArrayList<FieldRow>();
	private ArrayList<FieldRow>			dateRows			= new ArrayList<FieldRow>();
	private ArrayList<FieldRow>			websiteRows			= new ArrayList<FieldRow>();
	private ArrayList<FieldRow>			messengerRows		= new ArrayList<FieldRow>();
	/**
	 * Built in onCreate. The group dialog changes the selection, and selectedGroups reads it.
	 */
	private ArrayList<GroupItem>		groupItems;
	/**
	 * Kept so onColorSelected can dismiss the dialog it opened.
	 */
	private ColorPickerDialog			colorDialog;
	/**
	 * Bytes of the current picture, either the stored photo or a new thumbnail; null means none.
	 */
	private byte[]						photo				= null;
	/**
	 * Set by onPhotoChosen, including when the photo is removed; saveAddress uses it to choose
	 * between deleting the stored address and updating its photo.
	 */
	private boolean						photoChanged		= false;
	/**
	 * The address colour; -1 (also what white gives) means none.
	 */
	private int							addressColor		= -1;
	/**
	 * Ids for the rows built in code; a spinner's id tells onGroupNameEntered which one asked.
	 */
	private int							nextViewId			= 5000;

	/**
	 * One entry row. type is null for websites and messengers; an address keeps the coordinates
	 * it was loaded with while its text stays the same.
	 */
	private class FieldRow {

		/**
		 * original is the loaded text, used by saveAddress to see whether an address was edited;
		 * lat and lng stay 0 for rows the user adds.
		 */
		EditText	value;
		Spinner		type;
		String		original;
		double		lat, lng;
	}

	/**
	 * labelType is a GroupHelper.getLabels code (204 phone, 205 email, 206 address, 207 date), or
	 * -1 for a row without a type.
	 */
	private FieldRow addRow(LinearLayout container, ArrayList<FieldRow> rows,
		final int labelType, String text, String type, int inputType) {
		FieldRow row = new FieldRow();
		// Each typed row uses three consecutive ids for its layout, spinner and text field, so the
		// first row built takes 5000, 5001 and 5002.
		LinearLayout rowLayout = ViewUtils.createLinearLayout(nextViewId++, context);
		if (labelType != -1) {
			SparseArray<String> labels = GroupHelper.getLabels(context, labelType);
			// With no type, item 1 is chosen. Math.max turns a not-found -1 into 1 until the block
			// below adds the missing label.
			int index = (type == null) ? 1 : GroupHelper.indexOfLabel(type, labels);
			row.type = SpinnerFactory.createSpinner(context, labels,
				LayoutParams.WRAP_CONTENT, nextViewId++, Math.max(index, 1));
			// A type the table lacks, e.g. an imported one, is added and chosen
			if (index == -1) {
				SpinnerFactory.addSpinnerItem(row.type, type);
				// Selects the second-to-last item, the one just added, so "Custom" stays last.
				row.type.setSelection(row.type.getCount() - 2);
			}
			row.type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
					// The last item is "Custom", which asks for a label of its own
					if (position == parent.getCount() - 1) CustomTypeDialog
						.newInstance(labelType, parent.getId())
						.show(getFragmentManager(), "custom_type");
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			rowLayout.addView(row.type);
		}
		row.value = EditTextFactory.createEditText(context, null, text,
			LayoutParams.MATCH_PARENT, nextViewId++, inputType, true, null);
		row.original = text;
		rowLayout.addView(row.value);
		container.addView(rowLayout);
		// A hidden section becomes visible as soon as it holds a row.
		container.setVisibility(View.VISIBLE);
		rows.add(row);
		// Returned so fillRows can set the stored coordinates on the new row.
		return row;
	}

	/**
	 * Adds a row to the section whose add button has the given id.
	 */
	private FieldRow addRow(int sectionId, String text, String type) {
		switch (sectionId) {
			case R.id.add_phone:
				return addRow(phonesContainer, phoneRows, 204, text, type,
					InputType.TYPE_CLASS_PHONE);
			case R.id.add_email:
				return addRow(emailsContainer, emailRows, 205, text, type,
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			case R.id.add_address:
				return addRow(addressesContainer, addressRows, 206, text, type,
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
			case R.id.add_date:
				return addRow(datesContainer, dateRows, 207, text, type,
					InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
			case R.id.add_website:
				return addRow(websitesContainer, websiteRows, -1, text, null,
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			case R.id.add_messenger:
				return addRow(messengersContainer, messengerRows, -1, text, null,
					InputType.TYPE_CLASS_TEXT);
		}
		// Reached for any other id. onClick sends every unmatched click here, so such a click adds
		// no row.
		return null;
	}

	private JSONArray readEntries(String json, String key) {
		try {
			// A null or malformed string, or a missing key, throws and gives null, which fillRows
			// treats as having no entries.
			return new JSONObject(json).getJSONArray(key);
		}
		catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Adds one row per entry; valueKey names the entry's text, and the type comes from "type".
	 */
	private void fillRows(int sectionId, JSONArray entries, String valueKey) {
		// The null check in the loop condition makes a missing list add no rows.
		for (int i = 0; entries != null && i < entries.length(); i++) {
			JSONObject entry = entries.optJSONObject(i);
			// A missing value key gives "", and a missing type gives null, so addRow selects item
			// 1.
			FieldRow row = addRow(sectionId, entry.optString(valueKey),
				entry.optString("type", null));
			// Entries without lat or lng, such as phones and emails, get 0.
			row.lat = entry.optDouble("lat", 0);
			row.lng = entry.optDouble("lng", 0);
		}
	}

	private void fillFields(Address address) {
		// The name field is filled only when a full name string is stored.
		if (address.getFullNameJson() != null) nameInput.setText(address
			.getDisplayName());
		fillRows(R.id.add_phone, readEntries(address.getPhonesJson(), "complete_phone"), "phone");
		fillRows(R.id.add_email, readEntries(address.getEmailsJson(), "complete_email"), "email");
		fillRows(R.id.add_address, readEntries(address.getAddressesJson(), "complete_address"),
			"address");
		// The json data holds notes, dates, websites and messengers; older records hold plain notes
		String notes = address.getJsonData();
		try {
			// Notes that are not valid JSON skip parsing and are shown as they are.
			if (notes != null && AppUtils.isValidJson(notes)) {
				JSONObject json = new JSONObject(notes);
				// all_dates holds a JSON string rather than an object, so optString reads it and
				// readEntries parses it a second time.
				fillRows(R.id.add_date, readEntries(json.optString("all_dates", null), "dates"),
					"date");
				fillRows(R.id.add_website,
					readEntries(json.optString("all_websites", null), "websites"), "website");
				fillRows(R.id.add_messenger,
					readEntries(json.optString("all_messenger", null), "messengers"),
					"messenger");
				// A missing notes key gives "", which clears the field.
				notes = json.optString("notes");
				// Notes may themselves be JSON with a "notes" key, as AddressScreen reads them
				if (AppUtils.isValidJson(notes)) notes = new JSONObject(notes)
					.optString("notes");
			}
		}
		catch (Exception ex) {
			// After a failure, notes keeps whatever it held at that point, which may still be the
			// whole JSON text.
			Logger.error(logTag, "fillFields Exception: " + ex);
		}
		notesInput.setText(notes);
		// Colour and photo are kept in fields so saveAddress writes them back unchanged unless a
		// dialog replaces them.
		addressColor = address.getColor();
		photo = address.getPhoto();
	}

	private ArrayList<String> selectedGroups() {
		// Names follow the order of groupItems.
		ArrayList<String> groups = new ArrayList<String>();
		for (GroupItem item : groupItems)
			if (item.isSelected()) groups.add(item.getName());
		return groups;
	}

	private void showGroups() {
		groupsText.setText(ViewUtils.joinWithCommas(selectedGroups()));
	}

	private void chooseGroups() {
		// Each checkbox change updates groupItems at once. OK only refreshes the text, so closing
		// the dialog any other way still keeps the changes.
		ListView groupList = new ListView(context);
		GroupAdapter adapter = new GroupAdapter(context, groupItems);
		adapter.setListener(new GroupAdapter.OnGroupCheckedListener() {

			@Override
			public void onGroupChecked(boolean isChecked, int position) {
				groupItems.get(position).setSelected(isChecked);
			}
		});
		groupList.setAdapter(adapter);
		new AlertDialog.Builder(context)
			.setTitle(getString(R.string.group))
			.setView(groupList)
			.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showGroups();
					}
				})
			.show();
	}

	private void showPhoto() {
		Bitmap bmp = ImageUtils.decodeBitmap(photo);
		// When photo does not yield a bitmap, the default person icon is shown instead.
		if (bmp != null) photoView.setImageBitmap(bmp);
		else photoView.setImageResource(R.drawable.ic_person_black_24dp);
	}

	private void showColor() {
		// -1 is drawn as transparent rather than as the colour value -1.
		background.setBackgroundColor(addressColor == -1 ? Color.TRANSPARENT : addressColor);
	}

	/**
	 * With a picture path or a photo the dialog shows it for adjusting; with neither it only
	 * offers the camera and the gallery.
	 */
	private void showPhotoDialog(String picPath) {
		PhotoAdjustDialog dialog = new PhotoAdjustDialog();
		if (picPath != null || photo != null) {
			Bundle args = new Bundle();
			if (picPath != null) args.putString("selected_pic", picPath);
			else args.putByteArray("stored_pic", photo);
			dialog.setArguments(args);
		}
		dialog.show(getFragmentManager(), "photo_dialog");
	}

	/**
	 * The camera writes here and a gallery pick is copied here; external so the camera app can
	 * write it.
	 */
	private File photoFile() {
		// The same name is used every time, so each capture or pick replaces the previous file.
		return new File(getExternalCacheDir(), "address_photo.jpg");
	}

	private String text(FieldRow row) {
		String text = row.value.getText().toString().trim();
		// Blank and whitespace-only rows become null, which the Address add methods skip.
		return (text.length() > 0) ? text : null;
	}

	private String type(FieldRow row) {
		// Only typed rows have a spinner, so saveAddress calls this only for phones, emails,
		// addresses and dates.
		return (String) row.type.getSelectedItem();
	}

	/**
	 * Empty rows are left out (Address's add methods skip null values). A name is required.
	 */
	private void saveAddress() {
		String name = nameInput.getText().toString().trim();
		// Without a name nothing is stored and the screen stays open.
		if (name.length() == 0) {
			AppUtils.showShortToast(context, getString(R.string.name_required));
			return;
		}
		String timestamp = AppUtils.getTimestamp();
		// An edited address keeps its id, label and web id; a new one gets its creation time as both
		// id and label
		Address address = (editedAddress == null) ? new Address(timestamp, 999, timestamp)
			: new Address(editedAddress.getContactId(), 999, editedAddress.getCreationTime());
		if (editedAddress != null) address.setWebId(editedAddress.getWebId());
		// setFullName splits the name into first and last, e.g. "Ann Marie Lee" into "Ann Marie"
		// and "Lee".
		address.setFullName(name);
		for (FieldRow row : phoneRows)
			address.addPhone(text(row), type(row), 0);
		for (FieldRow row : emailRows)
			address.addEmail(text(row), type(row), 0);
		for (FieldRow row : addressRows) {
			String value = text(row);
			// Changed text loses its coordinates; AddressScreen looks up zero ones again
			boolean moved = (value == null || !value.equals(row.original));
			// An address whose text is unchanged keeps its loaded coordinates; an edited one is
			// saved with 0 and 0.
			address.addAddress(value, type(row), moved ? 0 : row.lat, moved ? 0 : row.lng, 0);
		}
		for (FieldRow row : dateRows)
			address.addDate(text(row), type(row));
		for (FieldRow row : websiteRows)
			address.addWebsite(text(row));
		for (FieldRow row : messengerRows)
			address.addMessenger(text(row));
		String notes = notesInput.getText().toString().trim();
		// Empty notes are not written, so the notes key stays absent.
		if (notes.length() > 0) address.setNotes(notes);
		ArrayList<String> groups = selectedGroups();
		address.setGroups(groups);
		address.setColor(addressColor);
		address.setPhoto(photo);

		AddressCache addressCache = AddressCache.getInstance();
		String id = address.getContactId();
		// storeAddress updates a known address without its photo column, so a removed photo is
		// dropped by writing the address anew, and a new photo is written afterwards with
		// updatePhotos (which writes the addresses' photos, as SettingsActivity uses it)
		if (editedAddress != null && photoChanged && photo == null
			&& editedAddress.getPhoto() != null) addressCache.deleteAddress(id, context);
		addressCache.storeAddress(address, context);
		if (editedAddress != null && photoChanged && photo != null) {
			ArrayList<Address> addresses = new ArrayList<Address>();
			addresses.add(address);
			addressCache.updatePhotos(addresses, context);
		}
		// Groups the edited address had that are no longer selected are removed from storage.
		if (editedAddress != null && editedAddress.getGroups() != null) {
			for (String group : editedAddress.getGroups())
				if (!groups.contains(group)) addressCache.removeGroup(group, id, context);
		}
		// Every selected group is written again, including groups the address already had.
		for (String group : groups) {
			addressCache.addToStorage(group, id, context);
			if (!GroupHelper.groupExists(group, context)) GroupStorage.getInstance()
				.addToGroup("batman.android.addressbooks_GROUPS", group, context);
		}
		// A signed-in user's new and changed addresses wait for the next upload
		if (UserPrefs.getInstance().isUserLoggedIn(context)) {
			addressCache.addLocalId(context, "locally_created_address_ids", id);
			if (photoChanged && photo != null) addressCache.addLocalId(context,
				"locally_created_images_address_ids", id);
		}
		Intent result = new Intent();
		// Travels to the caller through Address.writeToParcel.
		result.putExtra("complete_address", address);
		setResult(RESULT_OK, result);
		finish();
	}

	private void setupToolbar(String title) {
		// Any exception is swallowed, leaving the default toolbar look.
		try {
			toolbar.setBackgroundColor(UserPrefs.getInstance().getThemeColor(this));
			toolbar.setTitleTextColor(Color.WHITE);
			setSupportActionBar(toolbar);
			getSupportActionBar().setTitle(title);
		}
		catch (Exception ex) {}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView
		AppUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.modify_address_activity);
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		background = findViewById(R.id.modify_scrollview);
		photoView = (ImageView) findViewById(R.id.modify_photo);
		nameInput = (EditText) findViewById(R.id.modify_name);
		notesInput = (EditText) findViewById(R.id.modify_notes);
		groupsText = (TextView) findViewById(R.id.groups_text);
		phonesContainer = (LinearLayout) findViewById(R.id.phones_container);
		emailsContainer = (LinearLayout) findViewById(R.id.emails_container);
		addressesContainer = (LinearLayout) findViewById(R.id.addresses_container);
		datesContainer = (LinearLayout) findViewById(R.id.dates_container);
		websitesContainer = (LinearLayout) findViewById(R.id.websites_container);
		messengersContainer = (LinearLayout) findViewById(R.id.messengers_container);
		groupsContainer = (LinearLayout) findViewById(R.id.groups_container);
		// The add buttons' ids also act as the section ids that addRow switches on.
		for (int id : new int[] { R.id.modify_photo, R.id.groups_text, R.id.choose_color,
			R.id.more_fields, R.id.add_phone, R.id.add_email, R.id.add_address,
			R.id.add_date, R.id.add_website, R.id.add_messenger })
			findViewById(id).setOnClickListener(this);
		setupToolbar(getIntent().getStringExtra("title"));

		ArrayList<String> groups = null;
		// Any other create_address value, or none, opens an empty form.
		if ("edit_stored_address".equals(getIntent().getStringExtra("create_address")))
			editedAddress = getIntent().getParcelableExtra("complete_address");
		if (editedAddress != null) {
			fillFields(editedAddress);
			groups = editedAddress.getGroups();
		}
		else {
			addRow(R.id.add_phone, null, null);
			addRow(R.id.add_email, null, null);
			addRow(R.id.add_address, null, null);
			// A new address made inside an open group starts in that group
			String groupName = getIntent().getStringExtra("groupname_when_creating_address");
			if (groupName != null) {
				groups = new ArrayList<String>();
				groups.add(groupName);
			}
		}
		// groups is null for a new address created outside a group.
		groupItems = GroupHelper.getGroupItems(context, groups);
		// Otherwise the group section stays hidden until onSelected shows it for index 1.
		if (groups != null && groups.size() > 0) groupsContainer.setVisibility(View.VISIBLE);
		showGroups();
		showPhoto();
		showColor();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.modify_address_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_save_address) {
			saveAddress();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.modify_photo) showPhotoDialog(null);
		else if (id == R.id.groups_text) chooseGroups();
		else if (id == R.id.choose_color) {
			// The dialog is 80% of the screen width; on a 1080-pixel-wide screen that is 864.
			int size = (int) (AppUtils.getDisplayMetrics(this).widthPixels * 0.8);
			colorDialog = new ColorPickerDialog(context, this, size,
				getString(R.string.choose_color));
			colorDialog.show();
		}
		else if (id == R.id.more_fields) new AdditionalFieldsDialog(context)
			.showSelectionDialog(context, this, getString(R.string.more_fields));
		else addRow(id, null, null);
	}

	/**
	 * Indexes 0 to 3 are dates, group, messenger and website; each shows its section.
	 */
	@Override
	public void onSelected(ArrayList<Integer> selectedIndexes) {
		for (int index : selectedIndexes) {
			// A section that already has rows gets no extra row.
			if (index == 0 && dateRows.isEmpty()) addRow(R.id.add_date, null, null);
			else if (index == 1) groupsContainer.setVisibility(View.VISIBLE);
			else if (index == 2 && messengerRows.isEmpty()) addRow(R.id.add_messenger, null, null);
			else if (index == 3 && websiteRows.isEmpty()) addRow(R.id.add_website, null, null);
		}
	}

	@Override
	public void onGroupNameEntered(DialogFragment dialog, String customStr,
		int customType, int spinnerId) {
		// Stored under the key GroupHelper.getLabels reads for this type
		String[] keys = { "PHONE", "EMAIL", "ADDRESS", "DATE" };
		// customType 204 to 207 maps to index 0 to 3, so 206 stores the label under the ADDRESS
		// key.
		GroupStorage.getInstance().addToGroup(
			"batman.android.addressbooks_" + keys[customType - 204], customStr, context);
		Spinner spinner = (Spinner) findViewById(spinnerId);
		SpinnerFactory.addSpinnerItem(spinner, customStr);
		// Selects the new label, which sits just before the final "Custom" item.
		spinner.setSelection(spinner.getCount() - 2);
	}

	@Override
	public void onColorSelected(int color) {
		addressColor = color;
		showColor();
		colorDialog.dismiss();
	}

	@Override
	public void onPhotoChosen(Bitmap bitmap, String photoPath) {
		// No bitmap means the photo was removed
		photo = (bitmap == null) ? null : ImageUtils.toPngBytes(ImageUtils
			.createThumbnail(bitmap, context));
		// Set even for a removal, so saveAddress can tell a removed photo from one that never
		// changed.
		photoChanged = true;
		showPhoto();
	}

	@Override
	public void onOptionChosen(boolean cameraOption, boolean galleryOption) {
		try {
			if (cameraOption) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera app writes the full picture straight into the photo file.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile()));
				startActivityForResult(intent, CAMERA_REQUEST);
			}
			else if (galleryOption) startActivityForResult(new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI), GALLERY_REQUEST);
		}
		catch (Exception ex) {
			Logger.error(logTag, "onOptionChosen Exception: " + ex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled camera or gallery result changes nothing.
		if (resultCode != RESULT_OK) return;
		try {
			File file = photoFile();
			if (requestCode == GALLERY_REQUEST && intent != null && intent.getData() != null) {
				// The picked picture is copied to the photo file, so the dialog can read it by path
				InputStream in = getContentResolver().openInputStream(intent.getData());
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				// Copies in 8192-byte blocks until read returns -1 at the end of the stream.
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
				in.close();
				out.close();
			}
			// Both cases reopen the photo dialog on the same file. A camera result needs no copy
			// because the camera already wrote there.
			if (requestCode == CAMERA_REQUEST || requestCode == GALLERY_REQUEST) showPhotoDialog(file
				.getAbsolutePath());
		}
		catch (Exception ex) {
			Logger.error(logTag, "onActivityResult Exception: " + ex);
		}
	}
}
