/*
 * Shows the settings screen as a list of seven actions: spreadsheet and vCard import, export and
 * share, sort order, display mode, theme and the privacy policy page. Most actions open a dialog
 * whose callback comes back here, puts a flag or data in a result intent and finishes the
 * activity. Storage actions first check the read-storage permission. When it is missing,
 * pendingExport and pendingVcfImport record the pending action, and onRequestPermissionsResult
 * resumes it once the permission is granted. Imports and the export run in AsyncTasks and store
 * through AddressCache.
 */
package batman.android.addressbooks.dashboard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import batman.android.addressbook.R;
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.util.AddressCache;
import batman.android.addressbooks.util.AppUtils;
import batman.android.addressbooks.util.GroupStorage;
import batman.android.addressbooks.util.Logger;
import batman.android.addressbooks.util.SheetImporter;
import batman.android.addressbooks.util.UserPrefs;
import batman.android.addressbooks.util.VCardImporter;
import batman.android.addressbooks.view.GroupHelper;
import batman.android.addressbooks.view.ThemeDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SettingsActivity extends AppCompatActivity
        implements ExcelFilesDialog.ExcelFileListener, VcfFilesDialog.VcfFileListener,
			DisplayOptionsDialog.ViewModeListener, SortDialogFragment.SortChangeListener,PremiumFragment.PurchaseListener,
			ThemeDialog.ThemeListener {

	private String tag = "SettingsActivity";
	private ListView settingsList;
	private Context context;
	private FragmentManager fragmentManager;

	/**
	 * Request code used for permission requests and also passed to AppUtils.exportContacts;
	 * onRequestPermissionsResult acts only on this code.
	 */
	private final int permissionRequestCode = 100;
	private UserPrefs userPrefs;
	private Toolbar toolbar;
	/**
	 * Records which storage action to resume after a permission grant; both flags false means the
	 * spreadsheet import.
	 */
	private boolean pendingExport = false;
	private boolean pendingVcfImport = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		userPrefs = UserPrefs.getInstance();
		AppUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		settingsList = (ListView) findViewById(R.id.settings_list);
		toolbar    = (Toolbar)findViewById(R.id.tool_bar);
		applyToolbarColor();
		setupToolbar();
		fragmentManager = getSupportFragmentManager();
		context = this;
	}

	private void setupToolbar() {
		try {
			toolbar.setTitleTextColor(Color.WHITE);
			setSupportActionBar(toolbar);
			getSupportActionBar().setTitle(getResources().getString(R.string.settings));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilt on every onResume, so the sort and display labels show current values. The click
	 * switch keys on positions, so any change to the add order must be matched there.
	 */
	private void populateSettingsList() {
		// Create array of settings
		String currentSortName = AppUtils.getSortLabel(this); // Get the Label of current selection
		String currentDispName = AddressCache.getInstance().getSelectedView(this); // Get current view;

		ArrayList<SettingsItem> settingsArray = new ArrayList<>();
		SettingsItem _import = new SettingsItem(getResources().getString(R.string.import_from_excel),R.drawable.ic_import_from);
		SettingsItem _importvcf = new SettingsItem(getResources().getString(R.string.import_from_vcard),R.drawable.ic_import_from);
		SettingsItem _export = new SettingsItem(getResources().getString(R.string.export_address),R.drawable.ic_export);
		SettingsItem _sort = new SettingsItem(getResources().getString(R.string.sort_by) + " - "+ currentSortName,R.drawable.ic_sort_by_alpha_black_24dp);
		SettingsItem _display = new SettingsItem(getResources().getString(R.string.display) +" - "+ currentDispName,R.drawable.ic_dehaze_black_24dp);
		SettingsItem _themes = new SettingsItem(getResources().getString(R.string.theme),R.drawable.ic_palette_black_24dp);
		SettingsItem _privacy = new SettingsItem(getResources().getString(R.string.privacy_policy),R.drawable.ic_assignment_black_24dp);

		settingsArray.add(_import);
		settingsArray.add(_importvcf);
		settingsArray.add(_export);
		settingsArray.add(_sort);
		settingsArray.add(_display);
		settingsArray.add(_themes);
		settingsArray.add(_privacy);

		SettingsAdapter settingsAdapter = new SettingsAdapter(context, settingsArray);
		settingsList.setAdapter(settingsAdapter);

		settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow the add order above: 0 spreadsheet import, 1 vCard import, 2
				// export, 3 sort, 4 display, 5 theme, 6 privacy policy.
				switch (position) {
					case 0: requestBackup(); break;
					case 1: showVcfImportDialog(); break;
					case 2: exportAddressBook(context); break;
					case 3: SortDialogFragment sorter = new SortDialogFragment();
						sorter.show(getSupportFragmentManager(),"Sorting"); break;
					case 4: DisplayOptionsDialog displayOptionsDialog = new DisplayOptionsDialog();
						displayOptionsDialog.show(getSupportFragmentManager(),"Display"); break;
					case 5: ThemeDialog dialog = ThemeDialog.newInstance();
						dialog.setStyle(ThemeDialog.STYLE_NORMAL, R.style.CustomDialog);
						dialog.setCancelable(false); // Cancel not allowed
						dialog.show(getSupportFragmentManager(),"Theme");
						break;

					case 6:
							Intent policiesView = new Intent(Intent.ACTION_VIEW);
							Uri policiesUri = Uri.parse("http://www.app-developer.example/privacy-policy");
						    policiesView.setData(policiesUri);
						    startActivity(policiesView);
						break;
				}
			}
		});

	}

	/**
	 * Clears both flags, so a later permission grant falls through to the spreadsheet branch. The
	 * confirmation appears only when the permission is already held; otherwise a request is now
	 * outstanding.
	 */
	private void requestBackup(){
		pendingExport = false;
		pendingVcfImport = false;
		if (hasStoragePermission()) {
			confirmBackup();
		}
	}

	/**
	 * Explains the steps and opens the file picker on Yes. The dialog can be closed only through
	 * its buttons.
	 */
	private void confirmBackup() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.info_download_backup)+"\n\n "+getString(R.string.info_make_sure));
			builder.setTitle(getString(R.string.steps));
			builder.setCancelable(false);
			builder.setPositiveButton(getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							showBackupDialog();
						}
					});

			builder.setNegativeButton(getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			Logger.error(tag, "alertUser Exception: " + e);
		}
	}

	private void showBackupDialog() {	// Show dialog to select Backup file
		// Create and show the dialog.
		ExcelFilesDialog excelFilesDialog = ExcelFilesDialog.newInstance(this);
		excelFilesDialog.setStyle(ExcelFilesDialog.STYLE_NORMAL, R.style.CustomDialog);
		excelFilesDialog.show(getFragmentManager(), "");
	}

	@Override
	public void onExcelFileSelected(String filePath) {
		// The ".excel" marker selects SheetImporter in SettingsImportTask; any other marker
		// selects VCardImporter.
		importFromFile(filePath, ".excel");	// Import contacts from the file
		Logger.debug(tag, "filepath " + filePath);
	}

	private void showVcfImportDialog(){
		pendingExport = false;
		pendingVcfImport = true;
		if (hasStoragePermission()) {
			// Create and show the dialog.
			VcfFilesDialog vcfFilesDialog = VcfFilesDialog.newInstance(this);
			vcfFilesDialog.setStyle(VcfFilesDialog.STYLE_NORMAL, R.style.CustomDialog);
			vcfFilesDialog.show(getFragmentManager(), getString(R.string.vcf_files));
		}
	}

	@Override
	public void onVcfFileSelected(String filepath) {
		importFromFile(filepath, ".vcf");
	}

	private void importFromFile(String filepath, String fileType) {
		// import from excel file/VCF files
		try {
			new SettingsImportTask().execute(filepath, fileType);
		} catch(Exception e){}
	}

	/**
	 * params[0] is the file path and params[1] the type marker. Parsing and storing run off the
	 * main thread, then onImportFinished gets the set of stored contact IDs on the main thread.
	 */
	class SettingsImportTask extends AsyncTask<String, Void, Set<String>> {

		@Override
		protected Set<String> doInBackground(String... params) {
			ArrayList<Address> addressList;
			if (params[1].equals(".excel")) {
				addressList = SheetImporter.importSheet(params[0], SettingsActivity.this);
			} else {
				addressList = VCardImporter.importFile(params[0], SettingsActivity.this);
			}
			// SheetImporter gives null for a file it cannot open; that imports nothing.
			return importAddresses(addressList != null ? addressList : new ArrayList<Address>());
		}

		@Override
		protected void onPostExecute(Set<String> addresses) {
			onImportFinished(addresses);
		}
	}

	/**
	 * Toasts the number of distinct contact IDs: a file with 10 addresses, two sharing an ID,
	 * reports 9. It returns the IDs under "address_imported" with RESULT_OK and finishes.
	 */
	private void onImportFinished(Set<String> addresses) {

		// Display number of contacts imported
		AppUtils.showShortToast(this, addresses.size() + " " + getResources().getString(R.string.contacts));

		// Set result and finish activity
		Intent intent = new Intent();
		ArrayList<String> addressIds = AppUtils.toList(addresses);
		intent.putStringArrayListExtra("address_imported", addressIds);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Inserts the addresses and their photos. It then records each contact ID under its groups and
	 * adds unknown group names, as the contacts import dialog does. An exception in the group loop
	 * is swallowed, so the IDs are still returned.
	 */
	private Set<String> importAddresses(ArrayList<Address> addressList) {
		AddressCache addressCache = AddressCache.getInstance();

		// Add new address
		addressCache.insertAddresses(addressList, this);
		addressCache.updatePhotos(addressList, this);
		// Save address ids for each category (group)
		try {
			for (Address address : addressList) {
				ArrayList<String> myGroups = address.getGroups();
				if (myGroups == null) {
					continue;
				}
				for (String group : myGroups) {
					addressCache.addToStorage(group, address.getContactId(), this);
					// Add group if necessary
					if (!GroupHelper.groupExists(group, this)) {
						GroupStorage.getInstance().addToGroup("batman.android.addressbooks_GROUPS", group, this);
					}
				}
			}
		} catch (Exception e) {}

		// IDs go into a set, so a repeated contact ID counts once.
		Set<String> addressIds = new HashSet<>();
		for (Address address : addressList) {
			addressIds.add(address.getContactId());
		}
		return addressIds;
	}

	/**
	 * Marks export as pending. With permission held, it builds the target path and hands it to
	 * shareFile.
	 */
	private void exportAddressBook(Context context) {
		pendingExport = true;
		pendingVcfImport = false;
		if (hasStoragePermission()) {
			try {
				// The target is address_book.xls in the public Downloads directory.
				String excelfilepath = Environment.
						getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+ "/address_book.xls";
				shareFile(context, excelfilepath);
			} catch (Exception e) {
				Logger.error(tag, "email Exception: " + e);
			}
		}
	}

	private void shareFile(final Context context, final String path) {
		class ExportShareTask extends AsyncTask<Void,Void,Boolean> {

			@Override
			protected Boolean doInBackground(Void... voids) {
				return AppUtils.exportContacts(AddressCache.getInstance().getAllSortedAddresses(context), context, path, permissionRequestCode);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
					shareIntent.setType("plain/text");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
					shareIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.app_playstore_message)
							+ context.getResources().getString(R.string.app_playstore_link));
					ArrayList<Uri> uriList = new ArrayList<Uri>();
					uriList.add(Uri.parse("file://" + path));
					shareIntent.putExtra(Intent.EXTRA_STREAM, uriList);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					context.startActivity(Intent.createChooser(shareIntent,
							context.getResources().getString(R.string.sharing_options)));
				}
			}
		}
		new ExportShareTask().execute();
	}

	/**
	 * Each dialog callback ends the screen with RESULT_OK and a flag extra, so the caller knows
	 * what to refresh.
	 */
	@Override
	public void onViewModeChanged(String selectedView) {
		// Set result
		Intent intent = new Intent();
		intent.putExtra("displayViewUpdated", true);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == android.R.id.home){
			setResult(RESULT_OK);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSortSelected(int buttonId) {
		Intent intent = new Intent();
		AppUtils.showShortToast(context, getResources().getString(R.string.sorted));
		intent.putExtra("sortingSelctionUpdated", true );
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Logger.debug(tag,"onRequestPermissionsResult");
		switch (requestCode) {
			// Only the first entry of the result is checked. The pending action resumes only when
			// that entry is read-storage and was granted.
			case permissionRequestCode:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[0])) {
						if (pendingExport) {
							// After a grant here, the export path is built from the root of
							// external storage.
							File folder = Environment.getExternalStorageDirectory();
							String excelfilepath = folder.getPath() + "/address_book.xls";
							shareFile(context, excelfilepath);
						}else if (pendingVcfImport) {
							// Create and show the dialog.
							VcfFilesDialog vcfFilesDialog = VcfFilesDialog.newInstance(this);
							vcfFilesDialog.setStyle(VcfFilesDialog.STYLE_NORMAL, R.style.CustomDialog);
							vcfFilesDialog.show(getFragmentManager(), getString(R.string.vcf_files));
						} else {
							// It was called on excel import
							final Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									requestBackup();
								}
							}, 100);
						}
					}
				} else {
					Logger.debug(tag, "permission not given..onRequestPermissionsResult");
				}
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		populateSettingsList();  // Populate list
	}

	@Override
	public void onPurchaseRequested(String which, boolean status) {
		// Finishes with the purchase name in the extra only when a non-null name comes with a true
		// status; otherwise the screen stays open.
		if(which!=null)
		{
			if(status)
			{
				Intent i = new Intent();
				i.putExtra("PREMIUM_CLOUD_STORAGE_ABOVE_1000", which);
				setResult(RESULT_OK,i);
				finish();
			}
		}
	}

	@Override
	public void onThemeSelected(int colorSelected) {
		// A colour of 0 is ignored and leaves the screen open. Any other value is saved and the
		// caller is told to re-theme.
		if(colorSelected!=0) {
			userPrefs.setThemeColor(this, colorSelected);
			Intent i = new Intent();
			i.putExtra("themeUpdated", true);
			setResult(RESULT_OK, i);
			finish();
		}
	}

	private void applyToolbarColor() {
		int selectedColor = userPrefs.getThemeColor(this);
		toolbar.setBackgroundColor(selectedColor);
	}

	/**
	 * Returns true below M or when read-storage is granted. Otherwise it starts the request and
	 * returns false, and the flag set by the caller lets onRequestPermissionsResult finish the
	 * action.
	 */
	private boolean hasStoragePermission(){
		/*INITIAL PERMISSION STUFF*/
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
				Logger.debug(tag,"permission not granted");
				String[] permissions = new String[] {
						Manifest.permission.READ_EXTERNAL_STORAGE
				};
				requestPermissions(permissions,permissionRequestCode);
				return false;
			}
		}
		return true;
	}
}
