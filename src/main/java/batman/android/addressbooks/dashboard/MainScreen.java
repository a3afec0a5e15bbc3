/*
 * Runs the address book's main screen: a navigation drawer beside a list fragment, plus Google
 * sign-in, cloud sync, in-app billing, push registration and one-time data migrations. Drawer
 * taps, child screens and fragment callbacks all end in showDefaultAddresses, which reloads the
 * current AddressListFragment or swaps in a new one. The list's title comes from the shared fields
 * selectedPosition and currentTitle, and the drawer's group slots from groupNames. onCreate builds
 * the views and the drawer first. When the list fragment reports itself ready through onListReady,
 * StartupTask runs the background startup work and syncUpOnStart begins any pending cloud sync.
 */
package batman.android.addressbooks.dashboard;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import batman.android.addressbook.R;
import batman.android.addressbooks.AddressBookApplication;
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.billing.BillingUtil;
import batman.android.addressbooks.cloud.AddressSyncHandler;
import batman.android.addressbooks.cloud.CloudApiProvider;
import batman.android.addressbooks.cloud.SyncCallback;
import batman.android.addressbooks.contacts.ImportContactsFragment;
import batman.android.addressbooks.database.TagStore;
import batman.android.addressbooks.database.TaggedPlace;
import batman.android.addressbooks.gcm.RegistrationIntentService;
import batman.android.addressbooks.notifications.NotificationHelper;
import batman.android.addressbooks.permissions.PermissionHelper;
import batman.android.addressbooks.util.AddressCache;
import batman.android.addressbooks.util.AppUtils;
import batman.android.addressbooks.util.GroupStorage;
import batman.android.addressbooks.util.Logger;
import batman.android.addressbooks.util.SyncScheduler;
import batman.android.addressbooks.util.UserPrefs;
import batman.android.addressbooks.view.CustomTypeDialog;
import batman.android.addressbooks.view.GroupHelper;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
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
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single callback target for the list fragment, the import and premium fragments, the
 * group-name dialog, the sync handler and the Google API client, so every outcome comes back here
 * to refresh the drawer and the list.
 */
public class MainScreen extends AppCompatActivity implements SyncCallback, ImportContactsFragment.ImportCallback,
        AddressListFragment.ContentFragmentListener, PremiumFragment.PurchaseListener, CustomTypeDialog.GroupNameListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private String logTag = "MainScreen";
    private DrawerLayout drawerLayout = null;
    private RecyclerView drawerList = null;
    private TextView premiumOption = null;
    private MainScreenAdapter drawerAdapter = null;
    private Context appContext = null;
    /**
     * Drawer position of the last tap. The value 1 means the stored-address list: the options menu
     * is inflated and back-press handling applies only there, and it is also passed to new list
     * fragments as "SELECTION".
     */
    private int selectedPosition = 1;
    /**
     * Cached group names from GroupHelper, refreshed after every change that can add or remove a
     * group; dispatchDrawerSlot indexes into it, so it must stay current with the drawer adapter.
     */
    private ArrayList<String> groupNames = null;
    /**
     * Section or group name the list fragment shows; showDefaultAddresses treats null as the
     * stored-addresses title.
     */
    private String currentTitle = null;
    /**
     * Mirrors the drawer's open state through the toggle callbacks so onBackPressed can close the
     * drawer instead of leaving the screen.
     */
    private boolean drawerOpen = false;
    private AddressListFragment addressFragment;
    private GoogleApiClient googleApiClient = null;
    private UserPrefs preferences = null;
    private AddressCache addressDb = null;
    private BroadcastReceiver registrationReceiver;
    /**
     * Guards against registering the push receiver with LocalBroadcastManager more than once.
     */
    private boolean receiverRegistered;
    /**
     * Static, so it is shared by every instance of this activity: 9001 tells onConnected to launch
     * sign-in, 9002 tells it to sign out, and 0 means nothing is pending.
     */
    private static int connectRequestCode;
    private Tracker tracker = null;
    private IInAppBillingService billingService = null;
    private ServiceConnection billingConnection = null;
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    private View loadingSpinner;
    /**
     * Account tier seen by this screen: loaded from preferences in onCreate, set to 3 or 4 by
     * purchase results, and checked by StartupTask to decide whether the premium option is shown.
     */
    private int premiumState;
    /**
     * Set once an import-triggered upload starts, and handed to every later list fragment as
     * "import_addresses_sync".
     */
    private boolean importSync = false;
    /**
     * Number of fixed menu options from MenuHelper, recorded by setupDrawer; slideBarAction
     * derives every later drawer slot from it.
     */
    private int drawerItemCount = 0;

    /**
     * Starts a storage purchase through the bound billing service. Nothing happens without a
     * network connection, a bound service or a true subscription flag. The SKU decides the request
     * code: "address_book_1000_addresses" uses 10001 and "cloud_storage_ad_paid" uses 10003.
     * onActivityResult handles both codes in the same branch, and any other SKU launches nothing.
     */
    @Override
    public void onPurchaseRequested(String sku, boolean subscription) {
        if (!AppUtils.isNetworkAvailable(appContext)) {
            AppUtils.showShortToast(appContext, getResources().getString(R.string.network_not_available));
            return;
        }
        if (billingService != null && subscription) {
            try {
                String developerPayload = "janedoe";
                // Uses billing API version 3 with the "inapp" item type; the returned bundle's
                // "BUY_INTENT" parcelable is the screen that runs the purchase.
                Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(),
                        sku, "inapp", developerPayload);
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // A null PendingIntent means the service gave no purchase screen, so nothing
                // launches and no result will arrive.
                if (pendingIntent != null) {
                    if ("address_book_1000_addresses".equals(sku)) {
                        startIntentSenderForResult(pendingIntent.getIntentSender(),
                                10001, new Intent(),
                                Integer.valueOf(0), Integer.valueOf(0),
                                Integer.valueOf(0));
                    } else if ("cloud_storage_ad_paid".equals(sku)) {
                        startIntentSenderForResult(pendingIntent.getIntentSender(),
                                10003, new Intent(),
                                Integer.valueOf(0), Integer.valueOf(0),
                                Integer.valueOf(0));
                    }
                }
            } catch (Exception exception) {
                Logger.error(logTag, "onUpgradeClicked Exception: " + exception);
            }
        }
    }

    /**
     * Result of ImportContactsFragment. Importing can add groups and menu options, so the drawer
     * adapter gets fresh groups and options, and the list returns to the stored-address slot.
     */
    @Override
    public void onContactsImported(Set<String> importedSet) {
        try {
            selectedPosition = 1;
            groupNames = GroupHelper.getGroupNames(appContext);
            String[] options = MenuHelper.getSourceOptions(appContext);
            drawerAdapter.setGroups(groupNames);
            drawerAdapter.setItems(options);
            SyncScheduler.getInstance(this).resetSyncPending();
            // A null set leaves the list and the cloud untouched; only the drawer refresh and the
            // sync-pending reset above take effect.
            if (importedSet != null) {
                showDefaultAddresses(false);
                // When an upgrade is available the upgrade prompt wins and no upload starts; the
                // upload runs only when no upgrade is offered and the user is signed in.
                if (BillingUtil.isUpgradeAvailable(appContext)) {
                    showUpgradeFragment();
                } else if (preferences.isUserLoggedIn(appContext)) {
                    Logger.debug(logTag, "Starting the sync loading text...");
                    importSync = true;
                    // Reaches straight into the fragment's views, so the list fragment and its
                    // layout must already exist when an import finishes.
                    addressFragment.syncLoadingLayout.setVisibility(View.VISIBLE);
                    addressFragment.loadingText.setText(getResources().getString(R.string.syncing_up_with_cloud));
                    // Puts the imported ids on both the address and the image upload lists before
                    // starting the upload, so the handler's upload covers these records.
                    addressDb.addLocalIds(appContext, "locally_created_address_ids",
                            importedSet);
                    addressDb.addLocalIds(appContext, "locally_created_images_address_ids",
                            importedSet);
                    AddressSyncHandler addressSyncHandler = new AddressSyncHandler(appContext, this);
                    addressSyncHandler.uploadAddresses();
                }
            }
        } catch (Exception exception) {
            Logger.error(logTag, "onAddressImported Exception: " + exception);
        }
    }

    /**
     * Refreshes the drawer and the list after a delete, then may lower the stored user state and,
     * for signed-in users, queues the deletions for the cloud.
     */
    @Override
    public void onAddressesDeleted(ArrayList<String> deletedAddressIds) {
        groupNames = GroupHelper.getGroupNames(appContext);
        drawerAdapter.setGroups(groupNames);
        showDefaultAddresses(false);
        Set<String> addresses = addressDb.getPermanentlyStoredIds("Stored_addresses", appContext);
        // With fewer than 2000 stored addresses and any state other than 3, the committed state
        // becomes 1. For example, 1500 addresses with state 4 becomes 1, while state 3 is kept at
        // any count.
        if (addresses.size() < 2000
                && preferences.getUserStateForAccount(appContext) != 3) {
            preferences.setUserStateCommit(appContext, 1);
        }
        if (preferences.isUserLoggedIn(appContext)) {
            // The deleted ids go on the "locally_deleted_address_ids" list first, so
            // AddressSyncHandler.deleteAddresses runs with them already recorded.
            Set<String> deletedSet = AppUtils.toSet(deletedAddressIds);
            addressDb.addLocalIds(appContext, "locally_deleted_address_ids", deletedSet);
            AddressSyncHandler addressSyncHandler = new AddressSyncHandler(appContext, this);
            addressSyncHandler.deleteAddresses();
        }
    }

    /**
     * Called by AddressSyncHandler when a sync pass finishes. The counts and flags are not read:
     * every finish refreshes the groups and the list, shows the same toast, hides the overlay and
     * clears the pending-sync marker.
     */
    @Override
    public void onSyncStateChanged(boolean uploadRequested, int uploadNum,
                                   boolean downloadRequsted, int downloadNum, boolean deleteSync) {
        try {
            groupNames = GroupHelper.getGroupNames(appContext);
            drawerAdapter.setGroups(groupNames);
            showDefaultAddresses(false);
            AppUtils.showShortToast(appContext, getString(R.string.address_sync));
            hideSyncLoading();
            SyncScheduler.getInstance(this).resetSyncPending();
        } catch (Exception exception) {
            Logger.error(logTag, "onAddressUpdate Exception: " + exception);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        showTryAgainError();
    }

    /**
     * Shows the overlay before the upload starts, which also disables clicks on the list until
     * hideSyncLoading runs.
     */
    @Override
    public void onSyncRequested() {
        Logger.debug(logTag, "User pressed sync up");
        showSyncLoading(getResources().getString(R.string.syncing_up_with_cloud));
        uploadAddresses();
    }

    /**
     * Signs the current Google account out and, on success, opens the sign-in screen right away,
     * so the user can pick another account. Without a network connection it returns silently.
     */
    public void signOut() {
        try {
            if (!AppUtils.isNetworkAvailable(appContext)) {
                return;
            }
            if (googleApiClient == null) {
                // Building the client sets connectRequestCode to 9001; the assignment just after
                // this overrides it with 9002, so onConnected routes back into signOut instead of
                // sign-in.
                buildGoogleApiClient();
            }
            connectRequestCode = 9002;
            Auth.GoogleSignInApi.signOut(googleApiClient)
                    .setResultCallback(new ResultCallback<Status>() {

                @Override
                public void onResult(Status status) {
                    // On failure the user is still signed in and sees a retry toast; no state is
                    // changed.
                    if (status.isSuccess()) {
                        Logger.debug(logTag, "user logged out");
                        startSignInIntent();
                    } else {
                        AppUtils.showShortToast(appContext, getResources().getString(R.string.error_msg_try_again));
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(logTag, "signOut Exception: " + e);
        }
    }

    /**
     * A deleted group may be the one on screen, so the title falls back to the stored addresses
     * before the list reloads.
     */
    @Override
    public void onGroupDeleted() {
        groupNames = GroupHelper.getGroupNames(appContext);
        drawerAdapter.setGroups(groupNames);
        currentTitle = getResources().getString(R.string.stored_addresses);
        showDefaultAddresses(false);
    }

    /**
     * Despite its name, for a signed-in user this starts AddressSyncHandler.startDownload. A false
     * return means the sync did not start, and the upgrade prompt is shown instead.
     */
    public void uploadAddresses() {
        if (preferences.isUserLoggedIn(appContext)) {
            AddressSyncHandler addressSyncHandler = new AddressSyncHandler(appContext, this);
            boolean syncStarted = addressSyncHandler.startDownload();
            if (!syncStarted) {
                showUpgradeFragment();
            }
        } else {
            // Signed-out users get the sign-in flow; the overlay shown by onSyncRequested or the
            // push receiver is hidden here, because no sync will finish to hide it.
            ensureSignedIn();
            hideSyncLoading();
            AppUtils.showShortToast(appContext, getResources().getString(R.string.please_sign_in));
        }
    }

    /**
     * Routes every child-screen result by request code: 102/103 list edits, 9001 Google sign-in,
     * 107 settings, 10001/10003 storage purchases and 10002 ad removal. Any result other than
     * RESULT_OK only hides the sync overlay.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (resultCode == RESULT_OK) {
                // Both codes reload the groups and the list and may show the upgrade prompt; only
                // 102 also shows the "saved" toast.
                if (requestCode == 102 || requestCode == 103) {
                    groupNames = GroupHelper.getGroupNames(appContext);
                    drawerAdapter.setGroups(groupNames);
                    selectedPosition = 1;
                    showDefaultAddresses(false);
                    if (requestCode == 102) {
                        AppUtils.showShortToast(appContext, getResources().getString(R.string.saved));
                    }
                    if (BillingUtil.isUpgradeAvailable(appContext)) {
                        showUpgradeFragment();
                    }
                } else if (requestCode == 9001) {
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    handleSignInResult(result);
                } else if (requestCode == 107 && data != null) {
                    ArrayList<String> importedList = data.getStringArrayListExtra("address_imported");
                    String premiumSku = data.getStringExtra("PREMIUM_CLOUD_STORAGE_ABOVE_1000");
                    String verifiedSku = data.getStringExtra("NO_ADS");
                    boolean isSortUpdated = data.getBooleanExtra("sortingSelctionUpdated", false);
                    boolean isDisplayViewUpdated = data.getBooleanExtra("displayViewUpdated", false);
                    boolean isThemeUpdated = data.getBooleanExtra("themeUpdated", false);
                    if (importedList != null) {
                        onContactsImported(AppUtils.toSet(importedList));
                    } else if (premiumSku != null) {
                        // Passing true for the subscription flag lets onPurchaseRequested launch
                        // the purchase for this SKU.
                        onPurchaseRequested(premiumSku, true);
                    } else if (verifiedSku != null) {
                        launchPurchase(verifiedSku);
                    } else if (isSortUpdated) {
                        showDefaultAddresses(false);
                    } else if (isDisplayViewUpdated) {
                        // Dropping the fragment reference makes showDefaultAddresses build a new
                        // fragment, so the new display view takes effect.
                        addressFragment = null;
                        showDefaultAddresses(false);
                    } else if (isThemeUpdated) {
                        // Recreating the activity runs onCreate again, which reapplies the theme
                        // and the toolbar color.
                        recreate();
                    }
                } else if (requestCode == 10001
                        || requestCode == 10003) {
                    int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    if (resultCode == RESULT_OK) {
                        try {
                            JSONObject jo = new JSONObject(purchaseData);
                            String sku = jo.getString("productId");
                            if ("address_book_1000_addresses".equals(sku)
                                    || "cloud_storage_ad_paid".equals(sku)) {
                                AppUtils.showLongToast(appContext, getResources().getString(R.string.congrats_1000_access));
                                // After a storage purchase the premium option is hidden and
                                // premiumState becomes 3. setUserState receives 4 and
                                // setUserStateCommit receives 3, and a download for tier 3 starts
                                // before the list fragment is rebuilt.
                                premiumOption.setVisibility(View.GONE);
                                premiumState = 3;
                                preferences.setUserState(appContext, 4);
                                preferences.setUserStateCommit(appContext, 3);
                                AddressSyncHandler addressSyncHandler = new AddressSyncHandler(appContext, this);
                                addressSyncHandler.startDownloadFor(3);
                                SyncScheduler.getInstance(appContext).resetSyncPending();
                                showDefaultAddresses(true);
                            }
                        } catch (JSONException e) {
                            Logger.error(logTag, "JSONException response after storage billing is over: " + e);
                        }
                    }
                } else if (requestCode == 10002) {
                    // Ad-removal result: only the "remove_ads" product changes state, setting both
                    // preference values and premiumState to 4.
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    if (resultCode == RESULT_OK) {
                        try {
                            JSONObject jo = new JSONObject(purchaseData);
                            String sku = jo.getString("productId");
                            if ("remove_ads".equals(sku)) {
                                preferences.setUserState(appContext, 4);
                                preferences.setUserStateCommit(appContext, 4);
                                premiumState = 4;
                                AddressBookApplication app = (AddressBookApplication) getApplication();
                                // Clears the application's ad-free cache so the app re-reads the
                                // purchase, then shows the spinner and rebuilds the list fragment.
                                app.resetAdFreeCache();
                                loadingSpinner.setVisibility(View.VISIBLE);
                                SyncScheduler.getInstance(appContext).resetSyncPending();
                                showDefaultAddresses(true);
                            }
                        } catch (Exception e) {
                            Logger.error(logTag, "JSONException response after no_Ads billing is over: " + e);
                        }
                    }
                }
                if (requestCode == 100) {
                    Logger.debug(logTag, "here");
                }
            } else {
                // hiding syncloading layout incase user cancels or back press
                addressFragment.syncLoadingLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Logger.error(logTag, "onActivityResult Exception " + e);
            showDefaultAddresses(false);
        }

    }

    /**
     * Back press is handled in layers: close an open drawer, then clear a multi-selection in the
     * list, then leave a group view for the stored addresses, and only then the default behavior.
     * For example, in group "Work" with nothing selected, the first press shows the stored
     * addresses and the second leaves the screen.
     */
    @Override
    public void onBackPressed() {
        try {
            if (drawerOpen) {
                drawerOpen = false;
                drawerLayout.closeDrawers();
                return;
            } else {
                if (selectedPosition == 1) {
                    if (addressFragment != null && addressFragment.selectedPositions != null
                            && addressFragment.selectedPositions.size() > 0) {
                        addressFragment.unSelectAddresses(false);
                        return;
                    } else if (!getResources().getString(R.string.stored_addresses).equals(currentTitle)) {
                        currentTitle = getResources().getString(R.string.stored_addresses);
                        showDefaultAddresses(false);
                        return;
                    }
                }
            }
        } catch (Exception e) {
        }

        super.onBackPressed();
    }

    /**
     * The drawer toggle must hear about configuration changes so its icon state stays in step.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        drawerToggle.onConfigurationChanged(configuration);
    }

    /**
     * Builds the screen in an order the later calls depend on. Preferences and the theme come
     * before super.onCreate and setContentView, so any theme that AppUtils.applyTheme sets is in
     * effect when the layout inflates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        preferences = UserPrefs.getInstance();
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_address_screen_activity);
        // Runs before appContext is set; with no fragment yet, this creates the first list
        // fragment using selectedPosition 1 and the stored-addresses title.
        showDefaultAddresses(false);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (RecyclerView) findViewById(R.id.address_screen_left_drawer_list);
        premiumOption = (TextView) findViewById(R.id.premium_option);
        // AppCompatResources loads the star icon on older platform versions as well, including
        // when it is a vector drawable.
        premiumOption.setCompoundDrawablesWithIntrinsicBounds(
                AppCompatResources.getDrawable(this, R.drawable.ic_stars_black_24dp), null, null, null);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        applyToolbarColor();
        loadingSpinner = findViewById(R.id.mainscreen_loading_spinner);
        setSupportActionBar(toolbar);
        // appContext is the activity itself; every helper call after this point relies on it,
        // which is why setupDrawer runs last.
        appContext = this;
        // The drawer toggle ties together the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                toolbar,  /* toolbar for navigation drawer icon */
                R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.open  /* "open drawer" description for accessibility */
        ) {
            /** Called when the drawer has been opened.*/
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerOpen = true;
            }

            /** Called when the drawer has been closed.*/
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                drawerOpen = false;
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        addressDb = AddressCache.getInstance();
        // Seeds premiumState from preferences; the billing connection in StartupTask may later
        // raise it to 3 or 4.
        premiumState = preferences.getUserStateForAccount(appContext);
        // Needs appContext and drawerList, so it must stay after both are assigned.
        setupDrawer();
    }

    /**
     * Actions are added to the options menu only while the stored-address slot is selected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (selectedPosition == 1) {
            getMenuInflater().inflate(R.menu.main_address_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Unbinds only while a billing service is bound; onServiceDisconnected nulls billingService,
     * so the unbind is skipped after a disconnect.
     */
    @Override
    protected void onDestroy() {
        Logger.info(logTag, "App destroyed");
        super.onDestroy();
        if (billingService != null) {
            unbindService(billingConnection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to the drawer toggle, if it returns true, then it has handled
        // the app icon touch event

        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * syncState runs after the restored state is applied, so the toggle icon matches whether the
     * drawer is open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Logger.debug(logTag, "onPostCreate");
        drawerToggle.syncState();
    }

    /**
     * Finishes whatever needed the contacts permission: 101 resumes sign-in, 104 resumes import
     * and 100 only logs. Nothing happens on denial or on an empty result array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Check if granted permission is request permission
        Logger.debug(logTag, "onRequestPermissionsResult");
        switch (requestCode) {
            case 100:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //permission granted
                    Logger.debug(logTag, " got permission on the start");
                }
                break;
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //permission granted
                    ensureSignedIn();
                }
                break;
            case 104:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //permission granted
                    importContacts();
                }
                break;
        }
    }

    /**
     * The screen-view hit is sent only outside debug mode and after StartupTask has assigned the
     * tracker, so resumes before that task finishes send nothing.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!Logger.debugMode && tracker != null) {
            tracker.setScreenName("MainScreen");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        try {
            // Notification refresh errors are ignored so they can never stop the screen from
            // resuming.
            NotificationHelper.initImportant(appContext);
            NotificationHelper.updateListData(appContext);
        } catch (Exception exception) {
        }
        Logger.debug(logTag, "onResume");
    }

    @Override
    protected void onStop() {
        Logger.info(logTag, "App stopped");
        super.onStop();
    }

    /**
     * The list fragment signals it is ready; only then do the background startup work and the
     * start-of-session sync begin.
     */
    @Override
    public void onListReady() {
        StartupTask startupTask = new StartupTask();
        startupTask.execute();
        syncUpOnStart();
    }

    /**
     * Sign-in waits for the contacts permission; if a request had to be sent, case 101 of
     * onRequestPermissionsResult continues it.
     */
    @Override
    public void onTrySyncRequested() {
        if (requestPermission(101)) {
            ensureSignedIn();
        }
    }

    /**
     * Listens for the local "registration_Complete" broadcast, whose handler is built in
     * invokeGcmRegistration.
     */
    private void registerGcmReceiver() {
        if (!receiverRegistered) {
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(registrationReceiver,
                            new IntentFilter("registration_Complete"));
            receiverRegistered = true;
        }
    }

    /**
     * The entered name comes back through onGroupNameEntered, because this activity implements the
     * dialog's GroupNameListener.
     */
    private void showCustomGroupDialog() {
        CustomTypeDialog dialog = CustomTypeDialog.newInstance(203, 0);
        dialog.show(getFragmentManager(), "custom_group");
    }

    /**
     * Undoes showSyncLoading: hides the overlay and the retry container and re-enables clicks.
     * Each view is null-checked because the fragment's layout may not exist yet.
     */
    private void hideSyncLoading() {
        Logger.debug(logTag, "Ending the sync loading text...");
        if (addressFragment != null) {
            if (addressFragment.syncLoadingLayout != null) {
                addressFragment.syncLoadingLayout.setVisibility(View.GONE);
            }
            if (addressFragment.trySyncContainer != null) {
                addressFragment.trySyncContainer.setVisibility(View.GONE);
            }
            addressFragment.clickEnabled = true;
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            } else {
                Logger.info(logTag, "This device is not supported.");
            }
            // Both the resolvable and the unsupported case return false, so invokeGcmRegistration
            // does not start the registration service.
            return false;
        }
        return true;
    }

    /**
     * Binds the Play Store billing service and, once connected, reads owned items to set the
     * account tier. Called from StartupTask's background thread; the ServiceConnection callbacks
     * themselves arrive on the main thread.
     */
    private void bindInAppBillingService() {
        try {
            billingConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    billingService = IInAppBillingService.Stub.asInterface(service);
                    Bundle skuDetails = null;
                    try {
                        // Queries owned "inapp" items with billing API version 3; a response code
                        // of 0 means the lists in the bundle are valid.
                        skuDetails = billingService.getPurchases(3, getPackageName(),
                                "inapp", null);
                        int response = skuDetails.getInt("RESPONSE_CODE");
                        if (response == 0) {
                            ArrayList<String> ownedSkus =
                                    skuDetails.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String> purchaseDataList =
                                    skuDetails.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            ArrayList<String> signatureList =
                                    skuDetails.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                            String continuationToken =
                                    skuDetails.getString("INAPP_CONTINUATION_TOKEN");

                            // The three lists are parallel and indexed together, so entry i of
                            // each describes the same purchase.
                            for (int i = 0; i < purchaseDataList.size(); ++i) {
                                String purchaseData = purchaseDataList.get(i);
                                String signature = signatureList.get(i);
                                String sku = ownedSkus.get(i);
                                // Storage items take priority over ad removal. For owned items
                                // [remove_ads, cloud_storage_ad_paid], the first sets 4 and the
                                // second raises it to 3; in the reverse order, the 3 is kept
                                // because remove_ads only commits 4 when premiumState is not
                                // already 3.
                                if ("address_book_1000_addresses".equals(sku) ||
                                        "cloud_storage_ad_paid".equals(sku)) {
                                    premiumState = 3;
                                    preferences.setUserStateCommit(appContext, 3);
                                } else if ("remove_ads".equals(sku)) {
                                    preferences.setUserState(appContext, 4);
                                    if (premiumState != 3) {
                                        premiumState = 4;
                                        preferences.setUserStateCommit(appContext, 4);
                                    }
                                }
                            }
                        }
                    } catch (RemoteException e) {

                    }
                    // Prices are queried even when the purchase query failed or threw.
                    BillingUtil.queryProductPrices(appContext, billingService);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Clearing the reference makes the purchase methods and onDestroy treat
                    // billing as unavailable.
                    billingService = null;
                }
            };
            Intent serviceIntent =
                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // The intent names the Play Store package explicitly, because binding a service
            // requires an explicit intent on current Android versions.
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            Logger.error(logTag, "bindInAppPurchaseService Exception: " + e);
        }
    }

    /**
     * Shows the upgrade fragment.
     */
    private void showUpgradeFragment() {
        // Added without a container, so PremiumFragment runs headless and shows its own UI; its
        // purchase choice comes back through onPurchaseRequested.
        PremiumFragment purchaseFragment = new PremiumFragment();
        getSupportFragmentManager().beginTransaction().add(purchaseFragment, "upgrade fragment").commit();
    }

    /**
     * Runs three one-time migrations in order, each guarded by its own stored flag: a color
     * migration, moving the signed-in profile into a hidden address, and copying address groups
     * plus converting tagged places into addresses. It runs on StartupTask's background thread and
     * returns true only when tagged places were inserted.
     */
    private boolean runDataMigration() {
        boolean migratedData = false;
        try {
            if (!addressDb.isDbUpdated(appContext)) {
                Logger.debug(logTag, "Migrating DB..adding color " + " and web id");
                AppUtils.migrateColorsToDatabase(appContext);
                addressDb.setDbUpdatedStatus(true, appContext);
            }
            // now we need to add the profile image deletion, selected account name and name stuff
            if (!addressDb.getBooleanPref("movingProfileImages", appContext)) {
                try {
                    AppUtils.updateDatabase(appContext);
                    if (preferences.isUserLoggedIn(appContext)) {
                        Bitmap photo = AppUtils.loadBitmap("selected_display_photo", appContext);
                        // Same hidden profile record that PhotoSyncTask writes after sign-in: id
                        // "selected_display_photo" with type 998 and the current time in
                        // milliseconds.
                        Address address = new Address("selected_display_photo",
                                998, String.valueOf(System.currentTimeMillis()));
                        byte[] imageByte = null;
                        if (photo != null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality argument of 100 has no effect on the
                            // output.
                            photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            imageByte = stream.toByteArray();
                            // Queues the image for upload only when a bitmap was found; the
                            // address itself is queued further down either way.
                            addressDb.addLocalId(appContext, "locally_created_images_address_ids",
                                    "selected_display_photo");
                        }
                        if (imageByte != null) {
                            address.setPhoto(imageByte);
                        }
                        String accountName = preferences.getSelectedAccountName(appContext);
                        address.setFullName(preferences.getSelectedDisplayName(appContext));
                        address.addEmail(accountName, "Main", 0);
                        addressDb.storeAddress(address, appContext);
                        if (address.getPhoto() != null) {
                            addressDb.updateAddress(address, appContext);
                        }
                        addressDb.addLocalId(appContext, "locally_created_address_ids",
                                "selected_display_photo");
                    }
                } catch (Exception e) {

                } finally {
                    addressDb.setBooleanPref("movingProfileImages", true, appContext);
                }
            }
            // now we need to solve the custom group matters and migrate the tagged locations
            // to stored addresses.
            if (!addressDb.getBooleanPref("VERSION_37_CUSTOM_GROUPS_FIX", appContext)) {
                try {
                    // Every group named on an address is written to storage under that address's
                    // id, and any group name not yet known is added to the stored group set.
                    for (Address address : addressDb.getAllAddressesFromDb(appContext)) {
                        ArrayList<String> addressGroups = address.getGroups();
                        if (addressGroups == null) {
                            continue;
                        }
                        for (String addressGroup : addressGroups) {
                            addressDb.addToStorage(addressGroup, address.getContactId(), appContext);
                            if (!GroupHelper.groupExists(addressGroup, appContext)) {
                                GroupStorage.getInstance().addToGroup("batman.android.addressbooks_GROUPS", addressGroup,
                                        appContext);
                            }
                        }
                    }
                    addressDb.setBooleanPref("VERSION_37_CUSTOM_GROUPS_FIX", true, appContext);
                    TagStore tagStore = new TagStore(appContext);
                    ArrayList<TaggedPlace> placeArrayList = tagStore.readTaggedPlaces();
                    ArrayList<Address> placesToSendToDb = new ArrayList<Address>();
                    if (placeArrayList != null) {
                        for (TaggedPlace place : placeArrayList) {
                            // Each tagged place becomes a type 999 address keyed by the place id,
                            // with its name as both the full name and the street line at the
                            // place's latitude and longitude, and is queued as locally created for
                            // upload.
                            Address address = new Address(place.getId(), 999, place.getTimestamp());
                            address.setFullName(place.getName());
                            address.addAddress(place.getName(), "Main",
                                    Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()), 0);
                            placesToSendToDb.add(address);
                            addressDb.addLocalId(appContext, "locally_created_address_ids",
                                    address.getContactId());
                        }
                    }
                    // Places are inserted in one batch; migratedData is set only when at least one
                    // place was inserted, which triggers the refresh and toast in
                    // StartupTask.onPostExecute.
                    if (placesToSendToDb.size() > 0) {
                        // use the add to db function in AddressCache
                        AddressCache.getInstance().insertAddresses(placesToSendToDb, appContext);
                        migratedData = true;
                    }
                } catch (Exception e) {
                    Logger.error(logTag, "Migration exception: " + e);
                } finally {
                    addressDb.setBooleanPref("VERSION_37_CUSTOM_GROUPS_FIX", true,
                            appContext);
                }
            }
        } catch (Exception e) {
            Logger.error(logTag, "handleMigrationStuff Exception: " + e);
        }
        return migratedData;
    }

    /**
     * Colors the toolbar with the stored theme color; it runs before setSupportActionBar in
     * onCreate.
     */
    private void applyToolbarColor() {
        int color = preferences.getThemeColor(this);
        toolbar.setBackgroundColor(color);
    }

    /**
     * Splits drawer taps between fixed items and the slots from the custom-group entry onward.
     * With drawerItemCount 3, actualItemCount is 5: positions 0 to 3 go to drawerItemAction and
     * position 4 onward to dispatchDrawerSlot.
     */
    private void slideBarAction(int position) {
        // we now have a count var drawerItemCount.
        int actualItemCount = drawerItemCount + 2;
        // The tap handler has already closed the drawer, so the flag is cleared here to match.
        drawerOpen = false;
        int customGroupPosition = actualItemCount - 1;
        try {
            if (position < customGroupPosition) {
                drawerItemAction(position);
            } else {
                dispatchDrawerSlot(position, actualItemCount);
            }
        } catch (Exception e) {
            Logger.error(logTag, "slideBarAction Exception : " + e);
        }
    }

    /**
     * Case state of recycler view item (non-group) clicks.
     **/
    private void drawerItemAction(int position) {
        // Every fixed item resets the title first, so a later list reload shows the stored
        // addresses rather than a previously chosen group.
        currentTitle = getResources().getString(R.string.stored_addresses);
        switch (position) {
            case 0:
                // Position 0 starts sign-in, 1 reloads the stored list and 2 imports contacts; any
                // other position before the custom-group slot does nothing.
                if (requestPermission(101)) {
                    ensureSignedIn();
                }
                break;
            case 1:
                showDefaultAddresses(false);
                break;
            case 2:
                importContacts();
                break;
            default:
                break;
        }
    }

    /**
     * request for permission. returns true if already present and false if request was sent
     *
     * @param requestCode
     * @return
     */
    private boolean requestPermission(int requestCode) {
        // The requested permission is always READ_CONTACTS; the request code only decides which
        // branch of onRequestPermissionsResult resumes the action.
        String[] permissionsArray = new String[]{Manifest.permission.READ_CONTACTS};
        PermissionHelper permissionHelper = new PermissionHelper(this, permissionsArray, requestCode);
        return permissionHelper.ensurePermissions();
    }

    /**
     * Fills the drawer with the fixed options and the group names, and turns single taps on its
     * rows into slot actions.
     */
    private void setupDrawer() {
        // add a touch listner to the recycler view to perform the action for us.
        GestureDetector gestureDetector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {

                    // Returning true only for a completed single tap means drags and scrolls in
                    // the drawer do not trigger an action.
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return true;
                    }

                });

        final String[] menuArray = MenuHelper.getSourceOptions(appContext);
        // The option count fixes where the custom-group, group, settings, share and feedback slots
        // begin.
        drawerItemCount = menuArray.length;
        groupNames = GroupHelper.getGroupNames(appContext);
        drawerAdapter = new MainScreenAdapter(this, menuArray, groupNames);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        drawerList.setLayoutManager(layoutManager);
        drawerList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                if (child != null && gestureDetector.onTouchEvent(e)) {
                    final int position = rv.getChildAdapterPosition(child);
                    drawerLayout.closeDrawers();
                    // we put some delay here to give the drawer a chance to close
                    // before transitioning on to the other screen.
                    selectedPosition = position;
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    slideBarAction(position);
                                }
                            }, 150);
                    // Returning true consumes the touch, so the row does not also handle it.
                    return true;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }
        });
    }

    /**
     * SyncUpOnStart operations.
     **/
    private void syncUpOnStart() {
        Logger.debug(logTag, "INVOKING syncUpOnStartOnly");
        // Nothing happens for signed-out users or a stored user state of 0.
        if (!preferences.isUserLoggedIn(this)) {
            return;
        }
        if (preferences.getUserStateForAccount(this) == 0) {
            return;
        }
        // With a push token already stored, a requested download starts; a false return shows the
        // upgrade prompt instead.
        if (preferences.getRegistrationToken(appContext) != null) {
            AddressSyncHandler addressSyncHandler = new AddressSyncHandler(appContext, this);
            boolean syncStarted = addressSyncHandler.startDownloadIfRequested();
            if (!syncStarted) {
                showUpgradeFragment();
            }
        } else if (preferences.getRegistrationToken(appContext) == null) {
            // Without a token, registration comes first; its broadcast receiver starts the sync
            // once the token arrives.
            invokeGcmRegistration();
        }
    }

    /**
     * Does nothing once a display name is saved. The first call only builds the client, and the
     * sign-in screen opens later from onConnected because building sets connectRequestCode to
     * 9001. With a connected client the screen opens at once, and with a built but unconnected one
     * the user sees a retry toast.
     */
    private void ensureSignedIn() {
        if (preferences.getSelectedDisplayName(appContext) == null) {
            if (googleApiClient == null) {
                buildGoogleApiClient();
            } else if (googleApiClient.isConnected()) {
                startSignInIntent();
            } else {
                AppUtils.showShortToast(appContext, appContext.getResources().getString(R.string.error_msg_try_again));
            }
        }
    }

    /**
     * If the permission had to be requested, import resumes in case 104 of
     * onRequestPermissionsResult. The headless fragment reports back through onContactsImported.
     */
    private void importContacts() {
        if (requestPermission(104)) {
            ImportContactsFragment contactsFragment = new ImportContactsFragment();
            FragmentTransaction contactsTransaction = getSupportFragmentManager().beginTransaction();
            contactsTransaction.add(contactsFragment, "Import").commit();
            Logger.debug(logTag, "import contacts" + contactsTransaction);
        }
    }

    /**
     * Builds the Google API client used for sign-in.
     */
    private void buildGoogleApiClient() {
        // Without a network the client is not built and googleApiClient stays null, so a later
        // call will try to build it again.
        if (AppUtils.isNetworkAvailable(appContext)) {
            connectRequestCode = 9001;
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            // enableAutoManage ties connect and disconnect to this activity's lifecycle, so
            // onConnected follows automatically; connection failures arrive in onConnectionFailed.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addOnConnectionFailedListener(this)
                    .addConnectionCallbacks(this)
                    .build();
        } else {
            AppUtils.showShortToast(appContext, appContext.getResources().getString(R.string.network_not_available));
        }
    }

    /**
     * Start Google sign in intent.
     */
    private void startSignInIntent() {
        if (AppUtils.isNetworkAvailable(appContext)) {
            addressFragment.syncLoadingLayout.setVisibility(View.VISIBLE);
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            startActivityForResult(signInIntent, 9001);
        } else {
            AppUtils.showShortToast(appContext, appContext.getResources().getString(R.string.network_not_available));
        }
    }

    /**
     * Forgets the signed-in account before a new one is stored, including deleting the previous
     * account's profile address, whose id is the account name plus "_selected_display_photo".
     */
    private void clearCloudAccount() {
        CloudApiProvider.reset();
        preferences.setSelectedDisplayName(null, appContext);
        preferences.setUserLoginStatus(false, appContext);
        // The account name is read here, before it is cleared at the end, because the profile
        // address id is built from it.
        if (preferences.getSelectedAccountName(appContext) != null) {
            String profileImageId = preferences.getSelectedAccountName(appContext) +
                    "_" + "selected_display_photo";
            addressDb.deleteAddress(profileImageId, appContext);
        }
        preferences.setSelectedAccountName(null, appContext);
    }

    /**
     * Creates a new receiver that stores the push token from the "registration_Complete"
     * broadcast, then shows the sync overlay and starts uploadAddresses. The registration service
     * starts only when Play Services is available.
     */
    private void invokeGcmRegistration() {
        try {
            if (AppUtils.isNetworkAvailable(appContext)) {
                registrationReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Logger.debug(logTag, "invokeGCMRegistration: here");
                        String regToken = intent.getStringExtra("registration_Token");
                        UserPrefs pref = UserPrefs.getInstance();
                        pref.setRegistrationToken(regToken, context);
                        showSyncLoading(getResources().getString(R.string.syncing_up_with_cloud));
                        uploadAddresses();
                    }

                }; // done registration Receiver
                registerGcmReceiver();
                if (checkPlayServices()) {
                    // Start IntentService to register this application with GCM.
                    Intent intent = new Intent(this, RegistrationIntentService.class);
                    startService(intent);
                }
            } else {
                AppUtils.showShortToast(appContext, getResources().getString(R.string.network_not_available));
            }
        } catch (Exception e) {
            Logger.error(logTag, "invokeGCMRegistration Exception: " + e);
        }
    }

    private void showTryAgainError() {
        AppUtils.showShortToast(appContext, getResources().getString(R.string.error_msg_try_again));
    }

    /**
     * The same storage key holds the group set that runRataMigration and handleSignInResult read,
     * so a new group is visible to those paths at once.
     */
    @Override
    public void onGroupNameEntered(DialogFragment dialog, String groupName, int customType, int spinnerId) {
        // if group already exists, we show a toast. else we store the new group and show it.
        if (GroupHelper.groupExists(groupName, appContext)) {
            AppUtils.showShortToast(appContext, getResources().getString(R.string.group_exists));
            return;
        }
        // The new group becomes the current title, so the reload below opens the empty group
        // directly.
        currentTitle = groupName;
        GroupStorage.getInstance().addToGroup("batman.android.addressbooks_GROUPS", groupName, appContext);
        groupNames = GroupHelper.getGroupNames(appContext);
        drawerAdapter.setGroups(groupNames);
        // refresh the view here for empty group
        showDefaultAddresses(false);
    }

    /**
     * Reloads the existing list fragment with currentTitle when one exists and recreateFragment is
     * false. Otherwise it builds a new fragment whose arguments carry "SELECTION", "title" and
     * "import_addresses_sync", and puts it in the address_screen container in place of the old
     * one.
     */
    private void showDefaultAddresses(boolean recreateFragment) {
        try {
            currentTitle = currentTitle == null ? getResources().getString(R.string.stored_addresses) : currentTitle;
            // Reuse keeps the fragment's views and selection state; recreate is needed when the
            // fragment must read new arguments, for example after a purchase or a display-view
            // change.
            if (addressFragment != null && !recreateFragment) {
                addressFragment.loadAddresses(currentTitle);
            } else {
                Bundle dataBundle = new Bundle();
                dataBundle.putInt("SELECTION", selectedPosition);
                dataBundle.putString("title", currentTitle);
                dataBundle.putBoolean("import_addresses_sync", importSync);
                addressFragment = new AddressListFragment();
                addressFragment.setArguments(dataBundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.address_screen, addressFragment).commit();
            }
        } catch (Exception e) {
            Logger.error(logTag, "showDefault Addresses: " + e);
        }
    }

    /**
     * Initiates a purchase by first creating a pending intent and then start the intent.
     */
    private void launchPurchase(String sku) {
        if (billingService != null) {
            try {
                PendingIntent pendingIntent;
                Bundle buyBundle = billingService
                        .getBuyIntent(3, getPackageName(), sku, "inapp",
                                "janedoe");
                pendingIntent = buyBundle.getParcelable("BUY_INTENT");
                if (pendingIntent != null) {
                    // Code 10002 sends the result to the ad-removal branch of onActivityResult,
                    // which acts only when the product is "remove_ads".
                    startIntentSenderForResult(pendingIntent.getIntentSender(),
                            10002,
                            new Intent(),
                            Integer.valueOf(0),
                            Integer.valueOf(0),
                            Integer.valueOf(0));
                }
            } catch (Exception e) {
                Logger.error(logTag, "onUpgradeClicked Exception: " + e);
            }
        }
    }

    /**
     * Method to dispatch a sliderbar click on a position in the drawer at or beyond the
     * custom group entry. We show the custom group dialog, the groups, start the settings
     * activity, share the app or send feedback here.
     *
     * @param position - The position in drawer selected.
     * @param actualItemCount - The count of slots in the drawer.
     */
    private void dispatchDrawerSlot(int position, int actualItemCount) {
        if (position == actualItemCount - 1) {
            showCustomGroupDialog();
        } else if (position < groupNames.size() + actualItemCount) {
            selectedPosition = 1;
            // Group slots start right after the custom-group slot, so the group index is the
            // position minus actualItemCount.
            currentTitle = groupNames.get(position - actualItemCount);
            showDefaultAddresses(false);
        } else if (position == groupNames.size() + actualItemCount) {
            Intent settingsIntent = new Intent(appContext, SettingsActivity.class);
            startActivityForResult(settingsIntent, 107);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } else if (position == groupNames.size() + actualItemCount + 1) {
            AppUtils.shareApp(appContext);
        } else if (position == groupNames.size() + actualItemCount + 2) {
            AppUtils.sendFeedback(appContext);
        }
    }

    /**
     * On a successful sign-in, stores the profile in the background, replaces the previous
     * account's details with the new ones, and moves the signed-out data under the new account for
     * upload. Push registration is started last.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        try {
            Logger.debug(logTag, "handleSignInResult:" + result.isSuccess());
            if (result.isSuccess()) {
                Logger.debug(logTag, "user signed in successfully");
                GoogleSignInAccount acct = result.getSignInAccount();
                if (acct == null) {
                    AppUtils.showShortToast(this, this.getString(R.string.error_msg_try_again));
                    return;
                }
                String email = acct.getEmail();
                Uri photo = acct.getPhotoUrl();
                String name = acct.getDisplayName();
                // send this profile photo and username info to db to store a hidden type address.
                String photoUrl = null;
                if (photo != null) {
                    photoUrl = photo.toString();
                }
                // The order photo URL, name, email matches the indexes PhotoSyncTask reads.
                String[] params = {photoUrl, name, email};
                PhotoSyncTask task = new PhotoSyncTask();
                task.execute(params);
                // clearCloudAccount resets the login status to false before it is set to true
                // below, so the old account's details never mix with the new ones.
                clearCloudAccount();
                int userState = preferences.getUserState(appContext);
                preferences.setUserState(appContext, userState);
                // The stored ids and group sets are read first, migrated to the account, queued as
                // locally created for both the address and image uploads, and only then cleared
                // from the anonymous lists.
                Set<String> ids =
                        addressDb.getPermanentlyStoredIds("Stored_addresses", appContext);
                GroupStorage groupStorage = GroupStorage.getInstance();
                Set<String> groups = groupStorage.getGroups("batman.android.addressbooks_GROUPS", appContext);
                Set<String> removedGroups = groupStorage.getGroups("batman.android.addressbooks_REMOVED_GROUPS", appContext);
                preferences.setUserLoginStatus(true, appContext);
                preferences.setSelectedAccountName(email, appContext);
                preferences.setSelectedDisplayName(name, appContext);
                addressDb.migrateStoredIds(ids, groups, appContext);
                addressDb.clearStoredIds("batman.android.addressbooks_GROUPS", groups, appContext);
                addressDb.clearStoredIds("batman.android.addressbooks_REMOVED_GROUPS", removedGroups, appContext);
                addressDb.addLocalIds(appContext, "locally_created_address_ids", ids);
                addressDb.addLocalIds(appContext, "locally_created_images_address_ids", ids);
                addressDb.clearPermanentIds("Stored_addresses", appContext);
                // Registration's broadcast receiver starts the upload once the token arrives,
                // which pushes the queued ids.
                invokeGcmRegistration();
                addressFragment.syncLoadingLayout.setVisibility(View.GONE);
            } else {
                showTryAgainError();
            }
        } catch (Exception e) {
            Logger.error(logTag, "uploadAddresses Exception " + e);
        }
    }

    /**
     * Shows the sync loading layout with the given message.
     *
     * @param message - The message to show over the screen. can be "Cloud Loading..."
     *                or "Syncing up with cloud..." etc
     */
    private void showSyncLoading(String message) {
        Logger.debug(logTag, "Starting the sync loading text...");
        if (addressFragment != null) {
            // Disables list clicks along with showing the overlay; hideSyncLoading turns them back
            // on.
            addressFragment.clickEnabled = false;
            if (addressFragment.syncLoadingLayout != null) {
                addressFragment.syncLoadingLayout.setVisibility(View.VISIBLE);
            }
            if (addressFragment.loadingText != null) {
                addressFragment.loadingText.setText(message);
            }
        }
    }


    /**
     * Runs the action chosen by connectRequestCode, then resets the code to 0 so later reconnects,
     * such as automatic ones on restart, do not repeat it.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Logger.debug(logTag, "inside onConnected");
        if (connectRequestCode == 9001) {
            startSignInIntent();
        } else if (connectRequestCode == 9002) {
            signOut();
        }
        connectRequestCode = 0;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.debug(logTag, "onConnectionFailed:" + connectionResult);
        AppUtils.showShortToast(appContext, getResources().getString(R.string.error_msg_try_again));
    }

    /**
     * Downloads the Google profile photo off the main thread and stores it with the name and email
     * as the hidden "selected_display_photo" address, the same record that runDataMigration
     * writes.
     */
    private class PhotoSyncTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... args) {
            String profileUrl = args[0];
            String name = args[1];
            String accountName = args[2];
            String addressId = "selected_display_photo";
            try {
                Address address =
                        new Address(addressId, 998, String.valueOf(System.currentTimeMillis()));
                byte[] imageByte = null;
                if (profileUrl != null) {
                    URL url = new URL(profileUrl);
                    // The download runs on this background thread; any exception, such as a failed
                    // download, is logged and leaves the address unstored.
                    Bitmap icon = BitmapFactory.decodeStream(url.openStream());
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    imageByte = stream.toByteArray();
                    addressDb.addLocalId(appContext, "locally_created_images_address_ids",
                            "selected_display_photo");
                }
                if (imageByte != null) {
                    address.setPhoto(imageByte);
                }
                address.setFullName(name);
                address.addEmail(accountName, "Main", 0);
                addressDb.storeAddress(address, appContext);
                if (address.getPhoto() != null) {
                    addressDb.updateAddress(address, appContext);
                }
                // The address id goes on the upload list even when no photo was downloaded.
                addressDb.addLocalId(appContext, "locally_created_address_ids", addressId);
            } catch (Exception e) {
                Logger.error(logTag, "GetProfilePhotoSyncTask exception: " + e);
            }
            return null;
        }

        /**
         * Runs on the main thread after the store, redrawing the drawer's rows.
         */
        protected void onPostExecute(String result) {
            drawerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps slow startup work off the main thread: ad initialization, billing binding, tracker
     * lookup and the data migrations. Only the UI updates run in onPostExecute.
     */
    private class StartupTask extends AsyncTask<Void, Void, Boolean> {

        protected Boolean doInBackground(Void... args) {
            MobileAds.initialize(appContext, "ca-app-pub-0000000000000000~0000000000");
            bindInAppBillingService();
            if (!Logger.debugMode) {
                // Obtain the shared Tracker instance.
                AddressBookApplication application = (AddressBookApplication) getApplication();
                tracker = application.getTracker();
            }
            return runDataMigration();
        }

        protected void onPostExecute(Boolean migrationDone) {

            // The premium entry stays hidden only when premiumState is 3; its tap opens the same
            // upgrade fragment used elsewhere.
            if (3 != premiumState) {
                premiumOption.setVisibility(View.VISIBLE);
                premiumOption.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showUpgradeFragment();
                    }
                });
            }
            // A true result means tagged places became addresses, so the list reloads to show
            // them.
            if (migrationDone) {
                showDefaultAddresses(false);
                AppUtils.showLongToast(appContext, "Tagged Places have been moved to Stored section.");
            }
        }
    }

}
