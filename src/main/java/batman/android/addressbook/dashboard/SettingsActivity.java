/*
 * Runs the settings screen, which lists import, export, sort, display, theme and privacy entries
 * and opens a dialog or action for each. The three storage actions (Excel import, vCard import and
 * Excel export) first set the pending flags, then check the read storage permission. If a
 * permission request is needed, onRequestPermissionsResult uses those flags to resume the same
 * action. File imports and the export run in AsyncTasks that save into AddressCache or write a
 * file. They then either finish with a result intent or open a share chooser. The sort, display,
 * theme, purchase and import callbacks each set RESULT_OK, add a flag or ids, and finish, so the
 * calling activity can tell what changed.
 */
package batman.android.addressbook.dashboard;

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
import batman.android.addressbook.adapter.Contact;
import batman.android.addressbook.support.AddressCache;
import batman.android.addressbook.support.AppUtils;
import batman.android.addressbook.support.ContactImporter;
import batman.android.addressbook.support.Logger;
import batman.android.addressbook.support.PrefStore;
import batman.android.addressbook.support.SuggestionStore;
import batman.android.addressbook.support.VCardImporter;
import batman.android.addressbook.ui.LabelHelper;
import batman.android.addressbook.ui.ThemePickerDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SettingsActivity extends AppCompatActivity implements ExcelFileDialog.ExcelFileListener,
        VcfFileDialog.VcfFileListener,
        ViewModeDialog.ViewModeListener,
        SortDialogFragment.SortSelectedListener,
        PremiumFragment.PurchaseListener,
        ThemePickerDialog.ThemePickerListener {

    private ListView settingsList;
    private FragmentManager fragmentManager;
    private Context context;
    private Toolbar toolbar;
    private String TAG = "SettingsActivity";
    /**
     * Request code for the storage permission; onRequestPermissionsResult ignores any other code.
     */
    private final int REQUEST_CODE = 100;
    /**
     * These flags record which storage action asked for permission. When both are false, the
     * request came from the Excel import.
     */
    private boolean pendingExcelExport = false;
    private boolean pendingVcfImport = false;

    private PrefStore themeManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        themeManager = PrefStore.getInstance();
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // Initialize Settings UI Elements
        settingsList = (ListView) findViewById(R.id.settings_list);
        toolbar = (Toolbar) this.findViewById(R.id.tool_bar);

        // Needs toolbar to be assigned first, which the findViewById above does.
        applyToolbarColor();
        setupToolbar();
        fragmentManager = getSupportFragmentManager();
        // Cached for use by the click listener and the background tasks.
        context = this;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:{
                // Up navigation returns RESULT_OK with no data, so the caller gets no update
                // flags.
                setResult(Activity.RESULT_OK);
                this.finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        Logger.debug(TAG, "onRequestPermissionsResult");

        switch (requestCode) {

            case REQUEST_CODE: {

                // An empty result or a denial is only logged, and the pending flags keep their
                // values.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Only the first entry is checked, which matches the single-permission request
                    // made in hasStoragePermission.
                    if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[0])) {

                        if (pendingExcelExport) {
                            String filePath = Environment.getExternalStorageDirectory().getPath() + "/address_book.xls";
                            shareFile(context, filePath);
                        } else if (pendingVcfImport) {
                            VcfFileDialog vcfDialog = VcfFileDialog.newInstance(this);
                            vcfDialog.setStyle(VcfFileDialog.STYLE_NORMAL, R.style.CustomDialog);
                            vcfDialog.show(getFragmentManager(), getString(R.string.vcf_files));
                        } else {
                            // With neither flag set, the Excel import restarts through
                            // requestBackup after 100 ms; permission is now granted, so the
                            // warning dialog shows.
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
                    Logger.debug(TAG, "permission not given..onRequestPermissionsResult");
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so the sort and display labels show their current
        // values.
        populateSettings();
    }

    private void populateSettings() {

        String sortString = AppUtils.getSortLabel(this);
        String selectedView = AddressCache.getInstance().getSelectedView(this);

        // Order matters: the click switch below maps positions 0 to 6 to these entries in the
        // order they are added.
        ArrayList<SettingItem> settings = new ArrayList<>();
        final SettingItem ExcelImport = new SettingItem(getResources().getString(R.string.import_from_excel), R.drawable.ic_import_from);
        final SettingItem vCardImport = new SettingItem(getResources().getString(R.string.import_from_vcard), R.drawable.ic_import_from);
        final SettingItem export = new SettingItem(getResources().getString(R.string.export_address), R.drawable.ic_export);
        final SettingItem sort = new SettingItem(getResources().getString(R.string.sort_by) + " - " + sortString, R.drawable.ic_sort_by_alpha_black_24dp);
        final SettingItem view = new SettingItem(getResources().getString(R.string.display) + " - " + selectedView, R.drawable.ic_dehaze_black_24dp);
        final SettingItem theme = new SettingItem(getResources().getString(R.string.theme), R.drawable.ic_palette_black_24dp);
        final SettingItem privacy = new SettingItem(getResources().getString(R.string.privacy_policy), R.drawable.ic_assignment_black_24dp);

        settings.add(ExcelImport);
        settings.add(vCardImport);
        settings.add(export);
        settings.add(sort);
        settings.add(view);
        settings.add(theme);
        settings.add(privacy);

        SettingsAdapter settingsAdapter = new SettingsAdapter(context, settings);
        settingsList.setAdapter(settingsAdapter);

        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                switch (position) {

                    case 0:

                        // Position 0, the Excel import, goes through the permission check and the
                        // warning dialog before any file is chosen.
                        requestBackup();
                        break;

                    case 1:

                        showVcfDialog();
                        break;

                    case 2:{

                        exportExcel(context);
                        break;
                    }

                    case 3:

                        SortDialogFragment sortSelector = new SortDialogFragment();
                        sortSelector.show(getSupportFragmentManager(), "Sorting");
                        break;

                    case 4:

                        ViewModeDialog listViewSelector = new ViewModeDialog();
                        listViewSelector.show(getSupportFragmentManager(), "Display");
                        break;

                    case 5:

                        ThemePickerDialog themeSelector = ThemePickerDialog.newInstance();
                        themeSelector.setStyle(ThemePickerDialog.STYLE_NORMAL, R.style.CustomDialog);
                        // The picker is not cancelable, so it closes only through its own
                        // controls, and onThemeSelected handles the result.
                        themeSelector.setCancelable(false);
                        themeSelector.show(getSupportFragmentManager(), "Theme");
                        break;

                    case 6:{

                        // Opens the privacy policy page in any app that handles ACTION_VIEW.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("http://www.appmaker.example/address-book-privacy-policy"));
                        startActivity(i);

                        break;
                    }

                }
            }
        });
    }

    /**
     * Shows the backup steps and asks the user to confirm before choosing an Excel file.
     */
    private void showBackupWarning() {

        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(getString(R.string.info_download_backup) +
                    "\n\n " + getString(R.string.info_make_sure));

            builder.setTitle(getString(R.string.steps));
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // The dialog closes first, then the Excel file picker opens; No only
                            // closes the dialog.
                            showBackupDialog();
                        }
                    });

            builder.setNegativeButton(
                    getResources().getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        } catch (Exception e) {
            Logger.error(TAG, "alertUser Exception: " + e);
        }
    }

    /**
     * Clearing both flags means a later permission grant resumes this Excel import path. If
     * permission is missing, the request is sent and the warning waits for
     * onRequestPermissionsResult.
     */
    private void requestBackup() {

        pendingExcelExport = false;
        pendingVcfImport= false;

        if (hasStoragePermission()) {
            showBackupWarning();
        }
    }

    /**
     * Returns true below Marshmallow, where permissions are granted at install, or when the
     * permission is already granted. Otherwise it sends the request and returns false, and the
     * caller resumes from onRequestPermissionsResult.
     */
    private boolean hasStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "permission not granted");

                String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
                requestPermissions(perms, REQUEST_CODE);

                return false;
            } else {
                return true;
            }
        }

        return true;
    }

    private void applyToolbarColor() {
        int colorPrimary = themeManager.getThemeColor(this);
        toolbar.setBackgroundColor(colorPrimary);
    }

    /**
     * Setup custom back button to navigate to the parent activity
     */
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
     * Writes all sorted addresses to filePath in the background. Only if the file was created does
     * it open a share chooser with a subject, text and the file attached.
     */
    private void shareFile(final Context context, final String filePath) {

        class ShareFileTask extends AsyncTask<Void, Void, Boolean> {

            @Override
            protected Boolean doInBackground(Void... params) {

                boolean isFileCreated = AppUtils.exportAddresses(
                        AddressCache.getInstance().getAllSortedAddresses(context), context, filePath, 100);
                return isFileCreated;
            }

            @Override
            protected void onPostExecute(Boolean isFileCreated) {

                // A failed export shows nothing to the user.
                if (isFileCreated) {

                    Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    sendIntent.setType("plain/text");

                    String shareSubject = context.getResources().getString(R.string.app_name);
                    sendIntent.putExtra(
                            Intent.EXTRA_SUBJECT, shareSubject);

                    String shareText = context.getResources().getString(R.string.app_playstore_message);

                    sendIntent.putExtra(
                            Intent.EXTRA_TEXT, shareText +context.getResources().getString(R.string.app_playstore_link));
                    ArrayList<Uri> imageUris = new ArrayList<Uri>();
                    // EXTRA_STREAM holds a list of file URIs because the action is
                    // ACTION_SEND_MULTIPLE.
                    imageUris.add(Uri.parse("file://" + filePath));
                    sendIntent.putExtra(Intent.EXTRA_STREAM, imageUris);
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.sharing_options)));
                }
            }
        }
        ShareFileTask shareFileTask = new ShareFileTask();
        shareFileTask.execute();
    }

    private void importFile(String filePath, String fileType) {

        try {
            // Arguments are positional: index 0 is the path and index 1 is the type tag that
            // doInBackground reads.
            AsyncTask<String, Void, Set<String>> exportFileTask = new SettingsImportTask().execute(filePath, fileType);

        } catch (Exception e) {
        }
    }

    class SettingsImportTask extends AsyncTask<String, Void, Set<String>> {

        @Override
        protected Set<String> doInBackground(String... strings) {

            String filePath = strings[0];
            String importType = strings[1];
            ArrayList<Contact> importedContacts;
            // Only the exact tag ".excel" selects the spreadsheet reader; anything else, including
            // ".vcf", goes to the vCard importer.
            if (importType.equals(".excel")) {

                importedContacts = ContactImporter.readContacts(filePath, SettingsActivity.this);
            } else {

                importedContacts = VCardImporter.importFromFile(filePath, SettingsActivity.this);
            }

            Set<String> contactIds = importContacts(importedContacts);
            return contactIds;
        }

        @Override
        protected void onPostExecute(Set<String> stringSet) {

            // The toast counts distinct ids. For example, 30 imported contacts with 28 distinct
            // ids show 28.
            AppUtils.showShortToast(SettingsActivity.this, stringSet.size() + " " + getResources().getString(R.string.contacts));
            Intent i = new Intent();
            // The ids go back under "address_imported", so the caller can refresh them after this
            // activity finishes.
            i.putStringArrayListExtra(
                    "address_imported", AppUtils.toArrayList(stringSet));
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }

    /**
     * Saves the contacts and their photos, records each group membership, and adds unknown groups
     * to the suggestions. It returns the set of distinct contact ids. An exception in the group
     * step is swallowed, so the ids are still returned.
     */
    private Set<String> importContacts(ArrayList<Contact> importedContacts) {

        AddressCache addressCache = AddressCache.getInstance();
        addressCache.saveAddresses(importedContacts, this);
        addressCache.updatePhotos(importedContacts, this);

        try {
            for (Contact contact : importedContacts) {
                ArrayList<String> groups = contact.getGroups();
                if (groups == null) {
                    continue;
                }
                for (String group : groups) {
                    addressCache.addToStorage(group, contact.getContactId(), this);
                    if (!LabelHelper.isGroupAvailable(group, this)) {

                        SuggestionStore.getInstance().addEntry(
                                "batman.android.addressbooks_GROUPS", group, this);
                    }
                }
            }
        } catch (Exception e) {
        }

        Set<String> contactIds = new HashSet<>();
        for (Contact contact : importedContacts) {
            contactIds.add(contact.getContactId());
        }

        return contactIds;
    }

    /**
     * Sets the export flag so a permission grant resumes the share. If permission is already
     * granted, the file is written to the Downloads folder at once.
     */
    private void exportExcel(Context context) {

        pendingExcelExport = true;
        pendingVcfImport = false;

        if (hasStoragePermission()) {
            try {
                String filePath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS) + "/address_book.xls";

                shareFile(context, filePath);
            } catch (Exception e) {
                Logger.error(TAG, "email Exception: " + e);
            }
        }
    }

    @Override
    public void onVcfSelected(String filePath) {
        // The ".vcf" tag sends this file to the vCard importer in SettingsImportTask.
        importFile(filePath, ".vcf");
    }

    @Override
    public void onPurchaseRequested(String purchaseType, boolean completed) {
        // Finishes only when a purchase type is given and the purchase completed; otherwise the
        // screen stays open.
        if (purchaseType != null && completed) {
            Intent i = new Intent();
            i.putExtra("PREMIUM_CLOUD_STORAGE_ABOVE_1000", purchaseType);
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }

    @Override
    public void onSortSelected(int type) {

        Intent i = new Intent();
        AppUtils.showShortToast(context, getResources().getString(R.string.sorted));
        i.putExtra("sortingSelctionUpdated", true);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    @Override
    public void onViewModeChanged(String viewMode) {
        Intent i = new Intent();
        // Only a changed flag goes back, and the chosen mode is not included.
        i.putExtra("displayViewUpdated", true);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    private void showVcfDialog() {

        // Sets only the vCard flag, so a permission grant reopens this picker.
        pendingVcfImport = true;
        pendingExcelExport = false;
        if (hasStoragePermission()) {
            VcfFileDialog vcfDialog = VcfFileDialog.newInstance(this);
            vcfDialog.setStyle(VcfFileDialog.STYLE_NORMAL, R.style.CustomDialog);
            vcfDialog.show(getFragmentManager(), getString(R.string.vcf_files));
        }
    }

    private void showBackupDialog() {
        // The chosen file comes back through onExcelSelected.
        ExcelFileDialog backupDialog = ExcelFileDialog.newInstance(this);
        backupDialog.setStyle(ExcelFileDialog.STYLE_NORMAL, R.style.CustomDialog);
        backupDialog.show(getFragmentManager(), "");
    }

    @Override
    public void onExcelSelected(String filePath) {
        // The import task finishes this activity when it is done, so the log line runs while the
        // import is still under way.
        importFile(filePath, ".excel");
        Logger.debug(TAG, "filepath " + filePath);
    }

    @Override
    public void onThemeSelected(int primaryColor) {

        // A zero color counts as no choice and leaves the screen open.
        if (primaryColor != 0) {
            themeManager.setThemeColor(this, primaryColor);

            Intent i = new Intent();
            i.putExtra("themeUpdated", true);
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }
}
