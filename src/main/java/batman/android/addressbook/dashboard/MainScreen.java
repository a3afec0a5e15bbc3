/*
 * Runs the address book's main screen. It shows a navigation drawer whose rows map to fixed
 * actions, user groups and footer links, and an AddressListFragment in the address_screen
 * container that lists the current group. onCreate builds the views and the drawer; when the list
 * fragment calls onListReady, a SetupTask binds billing, fetches analytics and runs one-time
 * migrations in the background, and syncUpOnStartOnly may start a cloud download. Sign-in goes
 * buildGoogleClient, then onConnected, launchSignInIntent, onActivityResult(9001) and
 * handleSignInResult, and finally registerForGcm, whose token broadcast starts syncUp. Most
 * callbacks share title, selection, groups and purchaseLevel and write straight into
 * addressesFragment's views.
 */
package batman.android.addressbook.dashboard;

import android.Manifest;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import batman.android.addressbook.AddressBookApplication;
import batman.android.addressbook.R;
import batman.android.addressbook.adapter.Contact;
import batman.android.addressbook.ads.AdHelper;
import batman.android.addressbook.billing.BillingUtil;
import batman.android.addressbook.cloud.AddressSyncHandler;
import batman.android.addressbook.cloud.CloudApiProvider;
import batman.android.addressbook.cloud.SyncListener;
import batman.android.addressbook.contacts.ImportContactsFragment;
import batman.android.addressbook.database.LegacyEntry;
import batman.android.addressbook.database.TagDao;
import batman.android.addressbook.permission.PermissionHelper;
import batman.android.addressbook.support.AddressCache;
import batman.android.addressbook.support.AppUtils;
import batman.android.addressbook.support.Logger;
import batman.android.addressbook.support.PrefStore;
import batman.android.addressbook.support.RatePrompt;
import batman.android.addressbook.support.SuggestionStore;
import batman.android.addressbook.gcm.RegistrationIntentService;
import batman.android.addressbook.ui.CustomTypeDialog;
import batman.android.addressbook.ui.LabelHelper;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainScreen extends AppCompatActivity implements SyncListener,
        ImportContactsFragment.ContactsImportListener, AddressListFragment.ContentFragmentListener,
        UpgradeFragment.UpgradeFragmentListener, CustomTypeDialog.CustomTypeListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Tag passed to every Logger call in this class, including those made from the inner tasks and
     * receivers.
     */
    private String logTag = "MainScreen";
    private DrawerLayout drawerLayout = null;
    private RecyclerView drawerList = null;
    private TextView premiumOption = null;
    private DrawerAdapter drawerAdapter = null;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Assigned to this in onCreate, after showDefaultAddresses has run. Code reached before that
     * assignment must not read it.
     */
    private Context context = null;
    /**
     * Adapter position of the last drawer tap. The value 1 means the address list is shown, and
     * onBackPressed and onCreateOptionsMenu act specially only then.
     */
    private int selection = 1;
    /**
     * Group names shown in the drawer after the fixed rows. They are re-read from LabelHelper and
     * pushed to drawerAdapter whenever groups can have changed.
     */
    private ArrayList<String> groups = null;
    /**
     * Name of the group the list shows. showDefaultAddresses replaces a null value with the
     * stored_addresses string.
     */
    private String title = null;
    /**
     * Kept in step by the drawerToggle open/close callbacks and cleared by slideBarAction, so
     * onBackPressed can close the drawer before doing anything else.
     */
    private boolean drawerOpen = false;
    /**
     * Built lazily by buildGoogleClient. Its connection drives onConnected, which reads
     * pendingRequestCode to decide between sign-in and sign-out.
     */
    private GoogleApiClient apiClient = null;
    private PrefStore prefStore = null;
    private AddressCache addressCache = null;
    /**
     * Current list fragment. showDefaultAddresses reuses it unless it is null or a recycle is
     * asked for, and several callbacks write its loading views and clickable flag directly.
     */
    private AddressListFragment addressesFragment;
    private Tracker tracker = null;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. All purchase paths
     * return without acting while it is null.
     */
    private IInAppBillingService billingService = null;
    private Toolbar toolbar;
    private ServiceConnection billingConnection = null;
    /**
     * Read from prefs in onCreate, then raised to 3 or 4 by owned or newly bought SKUs. Once it is
     * 3, the remove_ads handling never lowers it to 4.
     */
    private int purchaseLevel;
    private View loadingSpinner;
    /**
     * Set true once an import upload starts. It is passed as the import_addresses_sync argument to
     * every list fragment created afterwards.
     */
    private boolean importSync = false;
    /**
     * Guards against registering the local broadcast receiver more than once per activity
     * instance.
     */
    private boolean receiverRegistered;
    private BroadcastReceiver syncReceiver;
    /**
     * Number of fixed drawer items from DrawerItems. slideBarAction adds 2 to it to find the first
     * group row.
     */
    private int drawerItemCount = 0;
    /**
     * Records which action onConnected must run: 9001 for sign-in, 9002 for sign-out, 0 for none.
     * It is static, so its value outlives this activity instance.
     */
    private static int pendingRequestCode;

    /**
     * Registers syncReceiver for the registration_Complete local broadcast only on the first call.
     * Later calls do nothing, so only the receiver object held at that first call stays
     * registered.
     */
    private void registerRegistrationReceiver() {
        if (!receiverRegistered) {
            LocalBroadcastManager.getInstance(MainScreen.this).registerReceiver(syncReceiver, new IntentFilter("registration_Complete"));
            receiverRegistered = true;
        }
    }

    /**
     * Downloads the signed-in account's photo on a background thread and stores the account as a
     * contact with id selected_display_photo. Its arguments are photo URL (may be null), display
     * name and user id, in the order handleSignInResult passes them.
     */
    private class ProfilePhotoSyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... args) {
            return savePhoto(args);
        }

        @Override
        protected void onPostExecute(String result) {
            onPhotoSaved(result);
        }

        protected String savePhoto(String... params) {
            String url = params[0];
            String displayName = params[1];
            String userId = params[2];
            try {
                byte[] data = null;
                Bitmap bitmap;
                // Uses the current time in milliseconds as the contact's timestamp string; the
                // value 998 is passed through as given.
                Contact contact = new Contact("selected_display_photo", 998, String.valueOf(System.currentTimeMillis()));
                // With a null URL nothing is downloaded, data stays null, and the contact is saved
                // with only its name and email.
                if (url != null) {
                    InputStream in = new URL(url).openStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    // PNG is lossless, so Bitmap.compress ignores the quality value of 100 for
                    // this format.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    data = outputStream.toByteArray();
                    // The id goes into the image set here and into locally_created_address_ids
                    // after saving; runMigrations records the same pair of ids.
                    addressCache.addId(context, "locally_created_images_address_ids", "selected_display_photo");
                }
                if (data != null) {
                    contact.setImage(data);
                }
                contact.setName(displayName);
                contact.addEmail(userId, "Main", 0);
                addressCache.saveContact(contact, context);
                if (contact.getImage() != null) {
                    addressCache.saveImage(contact, context);
                }
                addressCache.addId(context, "locally_created_address_ids", "selected_display_photo");
            } catch (Exception e) {
                Logger.error(logTag, "GetProfilePhotoSyncTask exception: " + e);
            }
            return null;
        }

        /**
         * Runs on the main thread whether or not the save worked, redrawing the drawer rows from
         * the adapter's current data.
         */
        protected void onPhotoSaved(String result) {
            drawerAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Runs startup work off the main thread. The Boolean result says whether legacy tagged places
     * were moved into stored addresses, and onSetupDone uses it on the main thread.
     */
    private class SetupTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... arg0) {
            return runSetup(arg0);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSetupDone(result);
        }

        /**
         * Starts billing binding and analytics setup, then returns runMigrations' result, so
         * migrations run on this background thread.
         */
        protected Boolean runSetup(Void... params) {
            MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
            bindBillingService();

            // The analytics tracker is fetched only when debug logging is off; onResume
            // null-checks it before sending screen views.
            if (!Logger.debugEnabled) {
                AddressBookApplication application = (AddressBookApplication) getApplication();
                tracker = application.getTracker();
            }
            return runMigrations();
        }

        protected void onSetupDone(Boolean shouldShow) {

            // Reads purchaseLevel as it stands now, either the stored value or whatever the
            // asynchronous owned-items query has set so far. Every level other than 3 gets the
            // premium row and its upgrade click.
            if (3 != purchaseLevel) {
                premiumOption.setVisibility(View.VISIBLE);
                premiumOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showUpgradeFragment();
                    }
                });
            }

            // Only true when runMigrations converted at least one legacy entry. The list is
            // reloaded in place and the user is told where the places went.
            if (shouldShow) {
                showDefaultAddresses(false);
                AppUtils.showShortToast(context, "Tagged Places have been moved to Stored section.");
            }
        }
    }

    /**
     * Shows the group-name dialog with request code 203 and selection 0. The entered name returns
     * through onCustomTypeEntered.
     */
    private void showCustomGroupDialog() {
        CustomTypeDialog.newInstance(203, 0).show(getFragmentManager(), "custom_group");
    }

    /**
     * Counterpart of showSyncLoading. It null-checks the fragment and each view, hides both the
     * loading and try-sync layouts, and re-enables taps on the list.
     */
    private void hideSyncLoading() {
        Logger.info(logTag, "Ending the sync loading text...");
        if (addressesFragment != null) {
            if (addressesFragment.syncLoadingLayout != null) {
                addressesFragment.syncLoadingLayout.setVisibility(View.GONE);
            }
            if (addressesFragment.trySyncContainer != null) {
                addressesFragment.trySyncContainer.setVisibility(View.GONE);
            }
            addressesFragment.clickable = true;
        }
    }

    /**
     * Returns true only when Play Services is available. A user-resolvable problem shows the
     * system error dialog with request code 9000, anything else is only logged; both cases return
     * false, so registerForGcm skips starting the registration service.
     */
    private boolean checkPlayServices() {
        int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Logger.warn(logTag, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Binds the Play Store in-app billing service. On connection it lists owned in-app items with
     * API version 3, upgrades purchaseLevel and the stored ad and purchase levels from the SKUs
     * found, and then asks BillingUtil for product prices.
     */
    private void bindBillingService() {
        try {
            billingConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    billingService = null;
                }

                @Override
                public void onServiceConnected(ComponentName name,
                                               IBinder service) {
                    billingService = IInAppBillingService.Stub.asInterface(service);
                    String packageName = MainScreen.this.getPackageName();
                    try {
                        // A null continuation token asks for the first page of owned items.
                        Bundle ownedItems = billingService.getPurchases(3, packageName, "inapp", null);
                        int response = ownedItems.getInt("RESPONSE_CODE");
                        // A response code of 0 is the billing API's success value; any other code
                        // leaves levels untouched.
                        if (response == 0) {
                            ArrayList<String> ownedSkus =
                                    ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String> purchaseDataList =
                                    ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            ArrayList<String> signatureList =
                                    ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                            String continuationToken =
                                    ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                            // The data, signature and SKU lists are read in parallel by index. For
                            // example, SKUs [remove_ads, address_book_1000_addresses] give level 4
                            // and then 3, while the reverse order sets 3 and then keeps 3 because
                            // of the check below.
                            for (int i = 0; i < purchaseDataList.size(); ++i) {
                                String purchaseData = purchaseDataList.get(i);
                                String signature = signatureList.get(i);
                                String sku = ownedSkus.get(i);
                                if ("address_book_1000_addresses".equals(sku) || "cloud_storage_ad_paid".equals(sku)) {
                                    purchaseLevel = 3;
                                    prefStore.setPurchaseLevel(context, purchaseLevel);
                                } else if ("remove_ads".equals(sku)) {
                                    prefStore.setAdLevel(context, 4);
                                    if (purchaseLevel != 3) {
                                        purchaseLevel = 4;
                                        prefStore.setPurchaseLevel(context, purchaseLevel);
                                    }
                                }
                            }
                        }
                    } catch (RemoteException ignored) {
                    }
                    BillingUtil.queryProductPrice(context, billingService);
                }
            };
            // Since Android 5, services must be bound with an explicit package, so the intent is
            // limited to the Play Store package.
            Intent serviceIntent =
                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Logger.error(logTag, "bindInAppPurchaseService Exception: " + e);
        }
    }

    /**
     * Adds UpgradeFragment without a container view. The user's choices come back through the
     * listener methods this activity implements.
     */
    private void showUpgradeFragment() {
        UpgradeFragment upgradeFragment = new UpgradeFragment();
        getSupportFragmentManager().beginTransaction().add(upgradeFragment, "upgrade fragment").commit();
    }

    // Returns true only when tagged places were moved into the stored addresses.
    private boolean runMigrations() {
        // Three independent one-time steps follow, each skipped once its flag is set. Any uncaught
        // failure is logged and the method returns false.
        try {
            // The migrated flag is set only after migrateColorAndWebId returns, so an exception
            // leaves it unset and the step runs again next time.
            if (!addressCache.isDbMigrated(context)) {
                Logger.info(logTag, "Migrating DB..adding color  and web id");
                AppUtils.migrateColorAndWebId(context);
                addressCache.setDbMigrated(true, context);
            }

            // Rebuilds the signed-in user's own contact from the saved bitmap, the same way
            // ProfilePhotoSyncTask does. The flag is set in both the try and the finally block, so
            // the step never repeats, even after a failure.
            if (!addressCache.getFlag("movingProfileImages", context)) {
                try {
                    AppUtils.moveProfileImages(context);
                    if (prefStore.isSignedIn(context)) {
                        Bitmap user = AppUtils.loadBitmap("selected_display_photo", context);
                        Contact contact = new Contact("selected_display_photo", 998, String.valueOf(System.currentTimeMillis()));
                        if (user != null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            user.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] byteArray = stream.toByteArray();
                            addressCache.addId(context, "locally_created_images_address_ids", "selected_display_photo");
                            contact.setImage(byteArray);
                        }
                        String userId = prefStore.getUserId(context);
                        contact.setName(prefStore.getDisplayName(context));
                        contact.addEmail(userId, "Main", 0);
                        addressCache.saveContact(contact, context);
                        if (contact.getImage() != null) {
                            addressCache.saveImage(contact, context);
                        }
                        addressCache.addId(context, "locally_created_address_ids", "selected_display_photo");
                    }
                    addressCache.setFlag("movingProfileImages", true, context);
                } catch (Exception ignored) {
                } finally {
                    addressCache.setFlag("movingProfileImages", true, context);
                }
            }

            // Re-adds every contact to each group stored on it, and registers groups LabelHelper
            // does not know as suggestions. It then converts TagDao legacy entries into contacts
            // with the value 999 and marks them as locally created.
            if (!addressCache.getFlag("VERSION_37_CUSTOM_GROUPS_FIX", context)) {
                try {
                    for (Contact contact : addressCache.getContacts(context)) {
                        ArrayList<String> groups = contact.getGroups();
                        if (groups == null) {
                            continue;
                        }
                        for (String group : groups) {
                            addressCache.addToGroup(group, contact.getId(), context);
                            if (!LabelHelper.groupExists(group, context)) {
                                SuggestionStore.getInstance().addValue("batman.android.addressbooks_GROUPS", group, context);
                            }
                        }
                    }
                    // The flag is set before the legacy conversion, so a failure during conversion
                    // does not redo the group pass. The finally block sets it again on every exit
                    // path.
                    addressCache.setFlag("VERSION_37_CUSTOM_GROUPS_FIX", true, context);
                    ArrayList<LegacyEntry> entries = new TagDao(context).getAllEntries();
                    ArrayList<Contact> migratedContacts = new ArrayList<>();
                    // A null or empty legacy list returns false, meaning nothing was moved and
                    // onSetupDone shows no toast.
                    if (entries == null) {
                        return false;
                    }
                    for (LegacyEntry entry : entries) {
                        Contact contact = new Contact(entry.getId(), 999, entry.getTimestamp());
                        contact.setName(entry.getName());
                        // The entry's name is used both as the contact name and as the address
                        // text, with its latitude and longitude as the coordinates.
                        contact.addAddress(entry.getName(), "Main", Double.valueOf(entry.getLatitude()), Double.valueOf(entry.getLongitude()), 0);
                        migratedContacts.add(contact);
                        addressCache.addId(context, "locally_created_address_ids", contact.getId());
                    }
                    if (migratedContacts.size() <= 0) {
                        return false;
                    }
                    AddressCache.getInstance().saveContacts(migratedContacts, context);
                    // True reaches onSetupDone, which reloads the list and tells the user the
                    // tagged places moved.
                    return true;
                } catch (Exception e) {
                    Logger.error(logTag, "Migration exception: " + e);
                } finally {
                    addressCache.setFlag("VERSION_37_CUSTOM_GROUPS_FIX", true, context);
                }
            }
        } catch (Exception e) {
            Logger.error(logTag, "handleMigrationStuff Exception: " + e);
        }
        return false;
    }

    /**
     * Colors the toolbar with the stored theme color; onCreate calls it before
     * setSupportActionBar.
     */
    private void applyToolbarBackground() {
        int color = prefStore.getThemeColor(this);
        toolbar.setBackgroundColor(color);
    }

    /**
     * Handles drawer rows from startIndex - 1 on: the add-group row, then one row per group, then
     * settings, the footer link and the last link. For example, with 3 fixed items startIndex is
     * 5; position 4 opens the dialog, and with 2 groups positions 5 and 6 open them, 7 settings, 8
     * the footer and 9 the last link.
     */
    private void handleSlideBarClick(int selection, int startIndex) {
        if (selection == startIndex - 1) {
            showCustomGroupDialog();
        } else if (selection < groups.size() + startIndex) {
            this.selection = 1;
            // The group index is relative to startIndex, so position 6 with startIndex 5 picks
            // groups.get(1).
            title = groups.get(selection - startIndex);
            showDefaultAddresses(false);
        } else if (selection == groups.size() + startIndex) {
            // Settings returns under request code 107, which onActivityResult unpacks, and slides
            // in from the right.
            startActivityForResult(new Intent(context, SettingsActivity.class), 107);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } else if (selection == groups.size() + startIndex + 1) {
            AppUtils.openDrawerFooterLink(context);
        } else if (selection == groups.size() + startIndex + 2) {
            AppUtils.openDrawerLastLink(context);
        }
    }

    /**
     * On success it stores the account, turns addresses saved while signed out into pending
     * uploads and registers for a push token. On failure it shows a try-again toast. Any
     * exception, including a null addressesFragment at the end, is logged.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        try {
            Logger.info(logTag, "handleSignInResult:" + result.isSuccess());
            if (result.isSuccess()) {
                Logger.info(logTag, "user signed in successfully");
                GoogleSignInAccount acct = result.getSignInAccount();
                if (acct == null) {
                    AppUtils.showToast(this, getString(R.string.error_msg_try_again));
                    return;
                }
                String userId = acct.getEmail();
                Uri personPhotoUri = acct.getPhotoUrl();
                String displayName = acct.getDisplayName();
                // The photo task runs concurrently with the preference changes below; it receives
                // the account values directly rather than reading them from prefs.
                new ProfilePhotoSyncTask().execute((personPhotoUri != null ? personPhotoUri.toString() : null), displayName, userId);
                // Wipes the previous user's name, flag, id and photo before the new account's
                // values are written just below.
                clearSignInState();
                int level = prefStore.getAdLevel(context);
                prefStore.setAdLevel(context, level);
                // The stored-address ids are read before the Stored_addresses set is removed. They
                // are assigned to the saved groups and added to both created-id sets, so the
                // account treats them as new local data.
                Set<String> loggedOutSessionIds = addressCache.getIds("Stored_addresses", context);
                SuggestionStore store = SuggestionStore.getInstance();
                Set<String> addedditedGroups = store.getValues("batman.android.addressbooks_GROUPS", context);
                Set<String> removedGroups = store.getValues("batman.android.addressbooks_REMOVED_GROUPS", context);
                prefStore.setSignedIn(true, context);
                prefStore.setUserId(userId, context);
                prefStore.setDisplayName(displayName, context);
                addressCache.assignToGroups(loggedOutSessionIds, addedditedGroups, context);
                addressCache.saveStringSet("batman.android.addressbooks_GROUPS", addedditedGroups, context);
                addressCache.saveStringSet("batman.android.addressbooks_REMOVED_GROUPS", removedGroups, context);
                addressCache.addIds(context, "locally_created_address_ids", loggedOutSessionIds);
                addressCache.addIds(context, "locally_created_images_address_ids", loggedOutSessionIds);
                addressCache.removeIds("Stored_addresses", context);
                // The registration broadcast later stores the token and calls syncUp.
                registerForGcm();
                addressesFragment.syncLoadingLayout.setVisibility(View.GONE);
            } else {
                showTryAgain();
            }
        } catch (Exception e) {
            Logger.error(logTag, "uploadAddresses Exception " + e);
        }
    }

    /**
     * Disables taps on the list and shows the loading layout with the given text; hideSyncLoading
     * reverses both.
     */
    private void showSyncLoading(String s) {
        Logger.info(logTag, "Starting the sync loading text...");
        if (addressesFragment != null) {
            addressesFragment.clickable = false;

            if (addressesFragment.syncLoadingLayout != null) {
                addressesFragment.syncLoadingLayout.setVisibility(View.VISIBLE);
            }
            if (addressesFragment.syncLoadingText != null) {
                addressesFragment.syncLoadingText.setText(s);
            }
        }
    }

    /**
     * With recycle false and an existing fragment, the fragment reloads the title's group in
     * place. Otherwise a new fragment is built from selection, title and importSync and replaces
     * the address_screen content; recycle true after purchases forces that rebuild.
     */
    private void showDefaultAddresses(boolean recycle) {
        try {
            title = (title == null) ? getResources().getString(R.string.stored_addresses) : title;
            if (addressesFragment != null && !recycle) {
                addressesFragment.loadGroup(title);
            } else {
                Bundle args = new Bundle();
                args.putInt("SELECTION", selection);
                args.putString("title", title);
                args.putBoolean("import_addresses_sync", importSync);
                addressesFragment = new AddressListFragment();
                addressesFragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.address_screen, addressesFragment).commit();
            }
        } catch (Exception e) {
            Logger.error(logTag, "showDefault Addresses: " + e);
        }
    }

    /**
     * Starts the purchase flow for a SKU from settings. Nothing happens while billing is unbound,
     * and the result returns under request code 10002.
     */
    private void onUpgradeClicked(String sku) {
        if (billingService == null) {
            return;
        }
        try {
            Bundle buyIntentBundle = billingService.getBuyIntent(3,
                    getPackageName(), sku, "inapp", "janedoe");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null) {
                // The three zeros are the flagsMask, flagsValues and extraFlags arguments of
                // startIntentSenderForResult.
                startIntentSenderForResult(pendingIntent.getIntentSender(),
                        10002, new Intent(), Integer.valueOf(0),
                        Integer.valueOf(0), Integer.valueOf(0));
            }
        } catch (Exception e) {
            Logger.error(logTag, "onUpgradeClicked Exception: " + e);
        }
    }

    /**
     * Rows below startIndex - 1 are fixed items for handleSlideBarItem; the rest go to
     * handleSlideBarClick. For example, with drawerItemCount 3, positions 0 to 3 are fixed items
     * and position 4 is the add-group row.
     */
    private void slideBarAction(int selection) {

        int startIndex = drawerItemCount + 2;
        drawerOpen = false;
        try {
            if (selection < startIndex - 1) {
                handleSlideBarItem(selection);
            } else {
                handleSlideBarClick(selection, startIndex);
            }
        } catch (Exception e) {
            Logger.error(logTag, "slideBarAction Exception : " + e);
        }
    }

    /**
     * The title is reset first, so a fixed item always leads back to stored addresses. Positions
     * without a case only change the title.
     */
    private void handleSlideBarItem(int selection) {
        title = context.getResources().getString(R.string.stored_addresses);
        switch (selection) {
            case 0:
                if (requestContactsPermission(101)) {
                    ensureSignedIn();
                }
                break;
            case 1:
                showDefaultAddresses(false);
                break;
            case 2:
                importContacts();
                break;
        }
    }

    /**
     * Returns true when the permission is already held. Otherwise the request's result arrives in
     * onRequestPermissionsResult with the same code: 101 resumes sign-in and 104 resumes import.
     */
    private boolean requestContactsPermission(int requestCode) {
        String[] perms = {Manifest.permission.READ_CONTACTS};
        PermissionHelper helper = new PermissionHelper(this, perms, requestCode);
        return helper.checkOrRequest();
    }

    /**
     * Fills the drawer list and turns single taps on its rows into actions. The gesture detector
     * reports true only for a tap-up, so scrolls and flings fall through to the RecyclerView.
     */
    private void setupDrawer() {
        final GestureDetector mGestureDetector = new GestureDetector(MainScreen.this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

        });

        String[] slideItemNames = DrawerItems.getItems(context);
        // slideBarAction needs this count to place group and footer rows, so it must be set before
        // any tap.
        drawerItemCount = slideItemNames.length;
        groups = LabelHelper.getGroups(context);
        drawerAdapter = new DrawerAdapter(this, slideItemNames, groups);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setHasFixedSize(true);
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        drawerList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                View childView = rv.findChildViewUnder(e.getX(), e.getY());
                if (childView != null && mGestureDetector.onTouchEvent(e)) {
                    final int adapterPosition = rv.getChildAdapterPosition(childView);
                    drawerLayout.closeDrawers();
                    // selection is updated right away. The action runs 150 ms later on the main
                    // thread, after closeDrawers has started.
                    selection = adapterPosition;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            slideBarAction(adapterPosition);
                        }
                    }, 150L);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Called from onListReady. It does nothing unless the user is signed in and the stored
     * purchase level is non-zero. With a token it downloads pending changes, showing the upgrade
     * screen if the handler refuses; without one it registers for a token first.
     */
    private void syncUpOnStartOnly() {
        Logger.info(logTag, "INVOKING syncUpOnStartOnly");
        if (!prefStore.isSignedIn(this)) {
            return;
        }
        if (prefStore.getPurchaseLevel(this) == 0) {
            return;
        }
        if (prefStore.getRegistrationToken(context) != null) {
            AddressSyncHandler handler = new AddressSyncHandler(context, this);
            if (!handler.downloadIfPending()) {
                showUpgradeFragment();
            }
        } else if (prefStore.getRegistrationToken(context) == null) {
            registerForGcm();
        }
    }

    /**
     * Acts only when no display name is stored. The first call builds the client, whose connection
     * launches sign-in through onConnected; a later call launches directly if connected, and
     * otherwise shows a try-again toast.
     */
    private void ensureSignedIn() {
        String signedInUser = prefStore.getDisplayName(context);
        if (signedInUser == null) {
            if (apiClient == null) {
                buildGoogleClient();
            } else if (apiClient.isConnected()) {
                launchSignInIntent();
            } else {
                String errorMessage = context.getResources().getString(R.string.error_msg_try_again);
                AppUtils.showToast(context, errorMessage);
            }
        }
    }

    /**
     * Needs contacts permission (request 104). The import fragment is added without a view, and
     * its result comes back through onContactsStored.
     */
    private void importContacts() {
        if (requestContactsPermission(104)) {
            ImportContactsFragment importContactsFragment = new ImportContactsFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(importContactsFragment, "Import").commit();
            Logger.info(logTag, "import contacts" + fragmentTransaction);
        }
    }

    /**
     * Sets pendingRequestCode to 9001 before building, so the automatic connection ends in
     * launchSignInIntent. enableAutoManage ties connect and disconnect to this activity's
     * lifecycle; without network only a toast is shown.
     */
    private void buildGoogleClient() {
        if (AppUtils.isNetworkAvailable(context)) {
            pendingRequestCode = 9001;
            GoogleSignInOptions gso = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail().build();
            apiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addOnConnectionFailedListener(this)
                    .addConnectionCallbacks(this)
                    .build();
        } else {
            String errorMessage = context.getResources().getString(R.string.network_not_available);
            AppUtils.showToast(context, errorMessage);
        }
    }

    /**
     * Shows the fragment's loading layout while the sign-in screen is open. onActivityResult hides
     * it on a non-OK result, and handleSignInResult hides it on success.
     */
    private void launchSignInIntent() {

        if (AppUtils.isNetworkAvailable(context)) {
            addressesFragment.syncLoadingLayout.setVisibility(View.VISIBLE);
            Intent intent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
            startActivityForResult(intent, 9001);
        } else {
            String errorMessage = context.getResources().getString(R.string.network_not_available);
            AppUtils.showToast(context, errorMessage);
        }
    }

    /**
     * Resets the cloud provider and clears the stored name, signed-in flag and user id. The photo
     * key is built from the user id, so the image is deleted before that id is cleared.
     */
    private void clearSignInState() {

        CloudApiProvider.reset();
        prefStore.setDisplayName(null, context);
        prefStore.setSignedIn(false, context);
        if (prefStore.getUserId(context) != null) {
            String key = prefStore.getUserId(context) + "_selected_display_photo";
            addressCache.deleteImage(key, context);
        }
        prefStore.setUserId(null, context);
    }

    /**
     * Creates a receiver that stores the broadcast token, shows the sync loader and calls syncUp.
     * It registers that receiver and starts RegistrationIntentService only when Play Services is
     * available; without network it only shows a toast.
     */
    private void registerForGcm() {
        try {
            if (AppUtils.isNetworkAvailable(context)) {
                syncReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Logger.info(logTag, "invokeGCMRegistration: here");
                        String registrationToken = intent.getStringExtra("registration_Token");
                        PrefStore.getInstance().setRegistrationToken(registrationToken, context);
                        showSyncLoading(getResources().getString(R.string.syncing_up_with_cloud));
                        syncUp();
                    }
                };
                registerRegistrationReceiver();
                boolean canRegister = checkPlayServices();
                if (canRegister) {
                    Intent intent = new Intent(this, RegistrationIntentService.class);
                    startService(intent);
                }
            } else {
                String errorMessage = getResources().getString(R.string.network_not_available);
                AppUtils.showToast(context, errorMessage);
            }
        } catch (Exception e) {
            Logger.error(logTag, "invokeGCMRegistration Exception: " + e);
        }
    }

    /**
     * Shows the generic try-again message.
     */
    private void showTryAgain() {
        String errorMessage = getResources().getString(R.string.error_msg_try_again);
        AppUtils.showToast(context, errorMessage);
    }

    /**
     * Rejects a name that LabelHelper already knows. A new name is saved in the group suggestion
     * set, and the drawer is refreshed and switched to that group.
     */
    @Override
    public void onCustomTypeEntered(DialogFragment dialog, String name, int requestCode, int listSelection) {
        boolean alreadyExists = LabelHelper.groupExists(name, context);
        if (alreadyExists) {
            String errorMessage = getResources().getString(R.string.group_exists);
            AppUtils.showToast(context, errorMessage);
        } else {
            title = name;
            SuggestionStore store = SuggestionStore.getInstance();
            store.addValue("batman.android.addressbooks_GROUPS", name, context);
            groups = LabelHelper.getGroups(context);
            drawerAdapter.setGroups(groups);
            showDefaultAddresses(false);
        }
    }

    /**
     * Runs the action recorded in pendingRequestCode and then resets it to 0, so a later reconnect
     * does nothing.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Logger.info(logTag, "inside onConnected");
        if (pendingRequestCode == 9001) {
            launchSignInIntent();
        } else if (pendingRequestCode == 9002) {
            signOut();
        }
        pendingRequestCode = 0;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.info(logTag, "onConnectionFailed:" + result);
        AppUtils.showToast(context, getResources().getString(R.string.error_msg_try_again));
    }

    /**
     * Starts a purchase only with network, a bound billing service and restore true.
     * address_book_1000_addresses uses request code 10001 and cloud_storage_ad_paid uses 10003;
     * any other SKU starts nothing.
     */
    @Override
    public void onPurchaseRequested(String sku, boolean restore) {

        if (!AppUtils.isNetworkAvailable(context)) {
            String errorMessage = getResources().getString(R.string.network_not_available);
            AppUtils.showToast(context, errorMessage);
            return;
        }

        if (billingService != null) {
            if (restore) {
                try {
                    Bundle buyIntentBundle = billingService.getBuyIntent(3,
                            getPackageName(), sku, "inapp", "janedoe");
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    if (pendingIntent != null) {
                        if ("address_book_1000_addresses".equals(sku)) {
                            startIntentSenderForResult(pendingIntent.getIntentSender(),
                                    10001, new Intent(), Integer.valueOf(0),
                                    Integer.valueOf(0), Integer.valueOf(0));
                        } else if ("cloud_storage_ad_paid".equals(sku)) {
                            startIntentSenderForResult(pendingIntent.getIntentSender(),
                                    10003, new Intent(), Integer.valueOf(0),
                                    Integer.valueOf(0), Integer.valueOf(0));
                        }
                    }
                } catch (Exception e) {
                    Logger.error(logTag, "onUpgradeClicked Exception: " + e);
                }
            }
        }
    }

    /**
     * Refreshes the drawer and list after a deletion. With fewer than 2000 stored ids and a level
     * other than 3, the level is set to 1; for example, level 4 with 150 ids becomes 1. When
     * signed in, the deleted ids are recorded and pushed to the cloud.
     */
    @Override
    public void onAddressesDeleted(ArrayList<String> deletedAddresss) {
        groups = LabelHelper.getGroups(context);
        drawerAdapter.setGroups(groups);
        showDefaultAddresses(false);
        Set<String> storedAddressIds = addressCache.getIds("Stored_addresses", context);
        if (storedAddressIds.size() < 2000 && prefStore.getPurchaseLevel(context) != 3) {
            prefStore.setPurchaseLevel(context, 1);
        }
        if (!prefStore.isSignedIn(context)) {
            return;
        }
        Set<String> deletedAddssIds = AppUtils.toSet(deletedAddresss);
        addressCache.addIds(context, "locally_deleted_address_ids", deletedAddssIds);
        AddressSyncHandler addressSyncHandler = new AddressSyncHandler(context, this);
        addressSyncHandler.deleteLocallyDeleted();
    }

    /**
     * The drawer items and groups are refreshed even for a null set, which then returns early.
     * Otherwise the list reloads, and either the upgrade screen is shown or, when signed in, the
     * imported ids are marked as created and uploaded with the loader showing.
     */
    @Override
    public void onContactsStored(Set<String> importedAddabbies) {
        try {
            selection = 1;
            groups = LabelHelper.getGroups(context);
            String[] slideItemNames = DrawerItems.getItems(context);
            drawerAdapter.setGroups(groups);
            drawerAdapter.setItems(slideItemNames);
            RatePrompt.getInstance(this).update();
            if (importedAddabbies == null) {
                return;
            }
            showDefaultAddresses(false);
            if (BillingUtil.isUpgradeAvailable(context)) {
                showUpgradeFragment();
            } else {
                if (prefStore.isSignedIn(context)) {
                    Logger.info(logTag, "Starting the sync loading text...");
                    // From here on, new list fragments receive import_addresses_sync as true.
                    importSync = true;
                    addressesFragment.syncLoadingLayout.setVisibility(View.VISIBLE);
                    String syncUpMessage = getResources().getString(R.string.syncing_up_with_cloud);
                    addressesFragment.syncLoadingText.setText(syncUpMessage);
                    addressCache.addIds(context, "locally_created_address_ids", importedAddabbies);
                    addressCache.addIds(context, "locally_created_images_address_ids", importedAddabbies);
                    AddressSyncHandler addressSyncHandler = new AddressSyncHandler(context, this);
                    addressSyncHandler.uploadToCloud();
                }
            }
        } catch (Exception e) {
            Logger.error(logTag, "onAddressImported Exception: " + e);
        }
    }

    /**
     * Every sync event refreshes the drawer and the list, shows the same toast and hides the
     * loader; all of its parameters are ignored.
     */
    @Override
    public void onSyncStateChanged(boolean imported, int syncRequestCode, boolean success, int responseCode, boolean progressChanged) {
        try {
            groups = LabelHelper.getGroups(context);
            drawerAdapter.setGroups(groups);
            showDefaultAddresses(false);
            String toastMessage = getString(R.string.address_sync);
            AppUtils.showToast(context, toastMessage);
            hideSyncLoading();
            RatePrompt.getInstance(this).update();
        } catch (Exception e) {
            Logger.error(logTag, "onAddressUpdate Exception: " + e);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        AppUtils.showToast(context, getResources().getString(R.string.error_msg_try_again));
    }

    /**
     * Shows the cloud-sync loader and runs syncUp.
     */
    @Override
    public void onSyncPressed() {
        Logger.info(logTag, "User pressed sync up");
        showSyncLoading(getResources().getString(R.string.syncing_up_with_cloud));
        syncUp();
    }

    /**
     * Without network nothing happens. Building a client first sets 9001, which is overwritten
     * with 9002 right away so onConnected runs signOut. A successful sign-out immediately opens
     * the sign-in screen.
     */
    public void signOut() {

        try {
            if (!AppUtils.isNetworkAvailable(context)) {
                return;
            }
            if (apiClient == null) {
                buildGoogleClient();
            }
            pendingRequestCode = 9002;
            Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    if (status.isSuccess()) {
                        Logger.info(logTag, "user logged out");
                        launchSignInIntent();
                    } else {
                        AppUtils.showToast(context, getResources().getString(R.string.error_msg_try_again));
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(logTag, "signOut Exception: " + e);
        }
    }

    /**
     * After a group is deleted the drawer is refreshed and the list switches back to stored
     * addresses, since the deleted group can no longer be shown.
     */
    @Override
    public void onGroupDeleted() {
        groups = LabelHelper.getGroups(context);
        drawerAdapter.setGroups(groups);
        title = getResources().getString(R.string.stored_addresses);
        showDefaultAddresses(false);
    }

    /**
     * When signed in, downloads everything and shows the upgrade screen if the handler returns
     * false. Otherwise it starts the sign-in flow, hides the loader and asks the user to sign in.
     */
    public void syncUp() {

        if (prefStore.isSignedIn(context)) {
            AddressSyncHandler addressSyncHandler = new AddressSyncHandler(context, this);
            if (!addressSyncHandler.downloadAll()) {
                showUpgradeFragment();
            }
        } else {
            ensureSignedIn();
            hideSyncLoading();
            AppUtils.showToast(context, getResources().getString(R.string.please_sign_in));
        }
    }

    /**
     * A non-OK result for any request only hides the sync loader. Codes 102 and 103 refresh the
     * drawer and list and may offer an upgrade; others go to sign-in (9001), settings (107) or
     * purchase handling (10001 to 10003).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (resultCode == RESULT_OK) {
                if (requestCode != 102 && requestCode != 103) {
                    if (requestCode == 9001) {
                        handleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
                    } else if (requestCode == 107 && data != null) {
                        ArrayList<String> imports =
                                data.getStringArrayListExtra("address_imported");
                        final String purchasedSku =
                                data.getStringExtra("PREMIUM_CLOUD_STORAGE_ABOVE_1000");
                        String removeAdsSku = data.getStringExtra("NO_ADS");
                        // Only the first non-null settings extra is handled, in the order imports,
                        // purchased SKU, then remove-ads SKU. After those, sorting wins over view
                        // type, which wins over theme; for example, sorting plus theme changes
                        // only reload the list.
                        boolean sortingChanged = data.getBooleanExtra("sortingSelctionUpdated", false);
                        boolean viewType = data.getBooleanExtra("displayViewUpdated", false);
                        boolean themeChanged = data.getBooleanExtra("themeUpdated", false);
                        if (imports != null) {
                            onContactsStored(AppUtils.toSet(imports));
                        } else if (purchasedSku != null) {
                            onPurchaseRequested(purchasedSku, true);
                        } else if (removeAdsSku != null) {
                            onUpgradeClicked(removeAdsSku);
                        } else {
                            if (sortingChanged) {
                                showDefaultAddresses(false);
                            } else if (viewType) {
                                // Clearing the field makes showDefaultAddresses build a new
                                // fragment, so the changed display view is applied.
                                addressesFragment = null;
                                showDefaultAddresses(false);
                            } else if (themeChanged) {
                                // Rebuilding the activity runs onCreate again, where applyTheme
                                // picks up the new theme.
                                recreate();
                            }
                        }
                    } else if (requestCode == 10001 || requestCode == 10003) {

                        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

                        if (resultCode == RESULT_OK) {
                            try {
                                JSONObject jo = new JSONObject(purchaseData);
                                String sku = jo.getString("productId");
                                // Either storage SKU grants level 3 plus ad level 4, hides the
                                // premium row, starts a limited sync with 3 and rebuilds the list
                                // fragment.
                                if ("address_book_1000_addresses".equals(sku) || "cloud_storage_ad_paid".equals(sku)) {
                                    AppUtils.showShortToast(context, getResources().getString(R.string.congrats_1000_access));
                                    premiumOption.setVisibility(View.GONE);
                                    purchaseLevel = 3;
                                    prefStore.setAdLevel(context, 4);
                                    prefStore.setPurchaseLevel(context, purchaseLevel);
                                    AddressSyncHandler addressSyncHandler = new AddressSyncHandler(context, this);
                                    addressSyncHandler.startLimitedSync(3);
                                    RatePrompt.getInstance(context).update();
                                    showDefaultAddresses(true);
                                }
                            } catch (JSONException e) {
                                Logger.error(logTag, "JSONException response after storage billing is over: " + e);
                            }
                        }

                    } else if (requestCode == 10002) {
                        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                        if (resultCode == RESULT_OK) {
                            try {
                                JSONObject jo = new JSONObject(purchaseData);
                                String sku = jo.getString("productId");
                                if ("remove_ads".equals(sku)) {
                                    prefStore.setAdLevel(context, 4);
                                    prefStore.setPurchaseLevel(context, 4);
                                    purchaseLevel = 4;
                                    AddressBookApplication app = (AddressBookApplication) getApplication();
                                    // Turns ads off app-wide and shows the spinner before the list
                                    // fragment is recreated.
                                    app.disableAds();
                                    loadingSpinner.setVisibility(View.VISIBLE);
                                    RatePrompt.getInstance(context).update();
                                    showDefaultAddresses(true);
                                }
                            } catch (Exception e) {
                                Logger.error(logTag, "JSONException response after no_Ads billing is over: " + e);
                            }
                        }
                    }
                } else {
                    groups = LabelHelper.getGroups(context);
                    drawerAdapter.setGroups(groups);
                    selection = 1;
                    showDefaultAddresses(false);
                    if (requestCode == 102) {
                        String toastMessage = getResources().getString(R.string.saved);
                        AppUtils.showToast(context, toastMessage);
                    }
                    if (BillingUtil.isUpgradeAvailable(context)) {
                        showUpgradeFragment();
                    }
                }
                if (requestCode == 100) {
                    Logger.info(logTag, "here");
                }
            } else {
                addressesFragment.syncLoadingLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure while handling a result falls back to reloading the current list.
            Logger.error(logTag, "onActivityResult Exception " + e);
            showDefaultAddresses(false);
        }
    }

    /**
     * Back is handled in order: close an open drawer, then end a multi-selection in the list, then
     * return from a group to stored addresses, and otherwise fall through to the default
     * behaviour. Exceptions skip straight to the default.
     */
    @Override
    public void onBackPressed() {
        try {
            if (drawerOpen) {
                drawerOpen = false;
                drawerLayout.closeDrawers();
                return;
            }

            if (selection == 1) {
                // A multi-selection is active when the fragment has at least one selected
                // position.
                boolean selectedPositionsValid = (addressesFragment != null && addressesFragment.selectedPositions != null && addressesFragment.selectedPositions.size() > 0);
                if (selectedPositionsValid) {
                    addressesFragment.handleBackPressed(false);
                    return;
                }
                String storedAddresses = getResources().getString(R.string.stored_addresses);
                if (!storedAddresses.equals(title)) {
                    title = getResources().getString(R.string.stored_addresses);
                    showDefaultAddresses(false);
                    return;
                }
            }
        } catch (Exception ignored) {
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // prefStore and the theme are set before super.onCreate and setContentView, because a
        // theme must be applied before views are inflated.
        prefStore = PrefStore.getInstance();
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_address_screen_activity);
        // The fragment commit runs asynchronously, so the fields assigned later in this method are
        // set before the fragment's callbacks, such as onListReady, can use them.
        showDefaultAddresses(false);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (RecyclerView) findViewById(R.id.address_screen_left_drawer_list);
        premiumOption = (TextView) findViewById(R.id.premium_option);
        Drawable ic_stars_black_24dp = AppCompatResources.getDrawable(this, R.drawable.ic_stars_black_24dp);
        premiumOption.setCompoundDrawablesWithIntrinsicBounds(ic_stars_black_24dp, null, null, null);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        applyToolbarBackground();
        loadingSpinner = findViewById(R.id.mainscreen_loading_spinner);
        setSupportActionBar(toolbar);
        context = this;
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.drawable.ic_drawer, R.string.open) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerOpen = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                drawerOpen = false;
            }
        };
        // The toggle is also the drawer listener, which keeps drawerOpen accurate.
        drawerLayout.setDrawerListener(drawerToggle);
        addressCache = AddressCache.getInstance();
        // The stored level is used until the billing connection reports owned items.
        purchaseLevel = prefStore.getPurchaseLevel(context);
        setupDrawer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu appears only in the address list view.
        if (selection == 1) {
            getMenuInflater().inflate(R.menu.main_address_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        Logger.warn(logTag, "App destroyed");
        super.onDestroy();
        // Unbinds only while the service is connected; after a disconnect billingService is null
        // and no unbind happens.
        if (billingService != null) {
            unbindService(billingConnection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle handle taps on the drawer icon in the toolbar.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Logger.info(logTag, "onPostCreate");
        // Syncs the drawer indicator with the drawer's restored open or closed state.
        drawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Logger.info(logTag, "onRequestPermissionsResult");
        // 100 only logs, 101 resumes sign-in and 104 resumes the import. A denied or empty result
        // does nothing.
        switch (requestCode) {
            case 100:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.info(logTag, " got permission on the start");
                }
                break;
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ensureSignedIn();
                }
                break;
            case 104:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    importContacts();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screen views are sent only when the tracker exists, which SetupTask arranges in
        // non-debug builds.
        if (!Logger.debugEnabled && tracker != null) {
            tracker.setScreenName("MainScreen");
            tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }
        try {
            // Ad setup and refresh run on every resume; any error they raise is swallowed.
            AdHelper.initAds(context);
            AdHelper.refreshAds(context);
        } catch (Exception e) {
        }
        Logger.info(logTag, "onResume");
    }

    @Override
    protected void onStop() {
        Logger.warn(logTag, "App stopped");
        super.onStop();
    }

    @Override
    public void onTrySyncPressed() {
        // Same path as drawer item 0: contacts permission first, then sign-in.
        if (requestContactsPermission(101)) {
            ensureSignedIn();
        }
    }

    @Override
    public void onListReady() {
        // Each call starts a new SetupTask, and the start-up sync begins at once instead of
        // waiting for it. syncUpOnStartOnly therefore reads the stored purchase level, not one the
        // billing query may still change.
        SetupTask task = new SetupTask();
        task.execute();
        syncUpOnStartOnly();
    }
}
