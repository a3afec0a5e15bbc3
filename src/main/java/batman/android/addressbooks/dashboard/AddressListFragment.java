/*
 * Shows the addresses of one group, or of all stored addresses, as a swipeable list or as a grid,
 * and lets the user search, select, share, delete, call or get directions. A background task loads
 * the sorted addresses from AddressCache. On the first load the result goes to handleArguments, on
 * later reloads to refreshList, and both build or refill the one shared adapter. Selection is kept
 * as adapter positions in selectedPositions. It drives the action bar count, the menu state
 * through MenuHelper, and which rows sharing and deletion act on. Events the host must handle,
 * such as sync requests and finished deletions, go out through ContentFragmentListener.
 */
package batman.android.addressbooks.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import batman.android.addressbook.R;
import batman.android.addressbooks.adapters.AddressGridAdapter;
import batman.android.addressbooks.adapters.AddressListAdapter;
import batman.android.addressbooks.adapters.AdInsertingAdapter;
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.adapters.Coordinates;
import batman.android.addressbooks.contacts.ContactsShareFormatter;
import batman.android.addressbooks.effects.QuickScrollView;
import batman.android.addressbooks.util.AddressCache;
import batman.android.addressbooks.util.AppUtils;
import batman.android.addressbooks.util.ConfirmDialog;
import batman.android.addressbooks.util.Logger;
import batman.android.addressbooks.util.MapUtil;
import batman.android.addressbooks.util.SyncScheduler;
import batman.android.addressbooks.util.UserPrefs;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be an AppCompatActivity that also implements ContentFragmentListener,
 * since initActionBar and onCreateView cast it to both. This fragment is also the ConfirmDialog
 * listener, and its onDeletePressed removes the whole current group.
 */
public class AddressListFragment extends Fragment implements View.OnClickListener, ConfirmDialog.ConfirmDialogListener {
    private final String tag = "StoredAddressesFragment";
    private SwipeMenuListView addressesList = null;
    private GridView addressesGrid = null;
    private RelativeLayout listLayout;
    private LinearLayout gridLayout;
    /**
     * Holds the view mode string read from AddressCache. It counts as grid only when it equals the
     * grid_view string resource; any other value, null included, means list. refreshList and
     * searchAddresses use it to choose which adapter type to cast to, so it must match the adapter
     * that was last built.
     */
    protected String viewMode = null;
    private Button trySyncButton;
    private Button laterSyncButton;
    protected LinearLayout trySyncContainer;
    private LinearLayout trySyncLayout;
    protected LinearLayout syncLoadingLayout;
    private LinearLayout infoLayout;
    private QuickScrollView quickScroll;
    private ContentFragmentListener listener;
    private AddressListAdapter listAdapter;
    private CheckBox neverAskCheckBox;
    private ImageView addAddressImage;
    private AdView adView;
    private int animDuration;
    protected TextView loadingText;
    /**
     * Adapter positions of the selected rows, not indexes into addresses. The same list object is
     * passed to each adapter's constructor, and an empty list means nothing is selected.
     */
    protected ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
    /**
     * The full sorted list for the current group as last loaded. Search results are never written
     * here, so clearing a query restores the list from this field.
     */
    private ArrayList<Address> addresses = new ArrayList<Address>();
    private Set<View> selectedViews = new HashSet<View>();
    /**
     * True while at least one row has been picked by long press. In that state a tap toggles the
     * row instead of opening it.
     */
    private boolean selectionMode = false;
    /**
     * The current group name, which is also the action bar title outside selection mode. It is
     * compared with the stored_addresses string to tell the all-addresses view from a real group.
     */
    private String groupTitle = "";
    private ActionBar actionBar;
    private Context context;
    private SearchView searchView;
    private View rootView;
    private AddressCache addressStore = null;
    private UserPrefs syncSettings = null;
    private Menu menu;
    /**
     * When false, taps on rows and on the try-sync button are ignored.
     */
    protected boolean clickEnabled = true;
    /**
     * The adapter bound to the list or grid, or null until a non-empty list has been shown. Rows
     * are read through its getItem, so every stored position is an adapter position.
     */
    protected BaseAdapter adapter;

    /**
     * The active search text, or null when no filter applies. refreshList checks it so that
     * reloads keep the filter.
     */
    private String searchQuery = null;

    /**
     * Loads the sorted addresses off the UI thread, and refreshOnLoad decides what happens with
     * the result. It is false on the first load from onCreateView, where handleArguments chooses
     * between the empty info and the list. It is true from loadAddresses, where the result refills
     * the existing view.
     */
    private class LoadAddressesTask extends AsyncTask<Void, Void, ArrayList<Address>> {
        private String groupName;
        private boolean refreshOnLoad;

        public LoadAddressesTask(String name, boolean refresh) {
            this.groupName = name;
            this.refreshOnLoad = refresh;
        }

        @Override
        protected ArrayList<Address> doInBackground(Void... params) {
            ArrayList<Address> addresses;
            // The stored_addresses label marks the all-addresses view, and any other name is read
            // as a group. For example, with that label the whole store is loaded, while a title
            // such as Work loads only that group.
            if (context.getResources().getString(R.string.stored_addresses).equals(groupName)) {
                addresses = addressStore.getAllSortedAddresses(context);
            } else {
                addresses = addressStore.getSortedAddresses(groupName, context);
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(ArrayList<Address> addresses) {
            // onPostExecute runs on the UI thread, so the field and the views may be changed here.
            AddressListFragment.this.addresses = addresses;
            if (refreshOnLoad) {
                refreshList(AddressListFragment.this.addresses, groupName);
            } else {
                handleArguments();
            }
        }
    }

    /**
     * The menu is kept in a field because selection, search and delete later change its items
     * through MenuHelper. The early returns leave searchView null when the fragment is detached or
     * the search item is missing.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.debug(tag, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        Activity activity = getHostActivity();
        if (activity == null || !isAdded()) {
            return;
        }

        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);

        try {
            MenuItem menuItem = menu.findItem(R.id.action_address_search);
            if (menuItem == null) {
                return;
            }

            searchView = (SearchView) menuItem.getActionView();
            // Links the search field to the host activity's searchable configuration.
            // setIconifiedByDefault(false) keeps the field expanded instead of showing only an
            // icon.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));

            searchView.setIconifiedByDefault(false);

            MenuHelper.updateDeleteGroupItem(this.menu, groupTitle, this.context);
        } catch (Exception ex) {
            Logger.error(tag, "onCreateOptionsMenu Exception: " + ex);
        }
    }

    /**
     * The query and focus listeners are attached only once the search item is selected, so until
     * then typing does not filter the list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_address_search:
                Logger.debug(tag, "search clicked");
                try {
                    searchView.setIconifiedByDefault(false);

                    searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            Logger.debug(tag, "focus " + hasFocus);

                            // The add button is hidden while the search field has focus and shown
                            // again when focus leaves.
                            if (hasFocus) {
                                addAddressImage.setVisibility(View.GONE);
                            } else {
                                addAddressImage.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            Logger.debug(tag, "onQueryTextSubmit: " + query);

                            try {
                                // An empty submit clears the filter and refills the view from the
                                // full addresses list. Returning false lets SearchView carry out
                                // its default submit handling.
                                if (query != null && query.length() > 0) {
                                    searchAddresses(query);
                                } else {
                                    searchQuery = null;
                                    refreshList(addresses, groupTitle);
                                }
                            } catch (Exception ex) {
                                Logger.error(tag, "onQuerySubmit exception: " + ex);
                            }

                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String query) {
                            Logger.debug(tag, "onQueryTextChange: " + query);

                            try {
                                if (query != null && query.length() > 0) {
                                    searchAddresses(query);
                                } else {
                                    searchQuery = null;
                                    // When the text is cleared, the selection is dropped first.
                                    // Its positions refer to rows of the filtered adapter, which
                                    // are about to be replaced by the full list.
                                    if (selectedPositions.size() > 0) {
                                        selectedPositions.clear();
                                        MenuHelper.applySearchMenuState(menu, searchView, context);
                                    }

                                    refreshList(addresses, groupTitle);
                                }
                            } catch (Exception ex) {
                                Logger.error(tag, "onQueryTextChange exception: " + ex);
                            }
                            return false;
                        }
                    });
                } catch (Exception ex) {
                    Logger.error(tag, "searchView Exception: " + ex);
                }
                // Each item handled here returns true to consume the selection; unknown ids go to
                // the superclass.
                return true;
            case R.id.action_sync:
                listener.onSyncRequested();
                return true;
            case R.id.action_share_address: {
                shareSelectedContacts();
                return true;
            }
            case R.id.action_delete_group:
                // This fragment is passed as the ConfirmDialog listener, and its onDeletePressed
                // removes the group named by groupTitle.
                new ConfirmDialog().show(context, this, context.getResources().getString(R.string.delete_group), groupTitle);
                return true;
            case R.id.action_delete_all_address:
                confirmDeleteAll();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds two swipe buttons to each list row: directions at index 0 and phone at index 1. The
     * index passed to onMenuItemClick follows the order of the addMenuItem calls. This is only
     * called when the list is shown without the ad wrapper, so the positions here match adapter
     * positions.
     */
    private void setupSwipeMenu() {

        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {

                SwipeMenuItem directionsItem = new SwipeMenuItem(context);
                directionsItem.setBackground(R.color.blue);
                // Each button is 70 dp wide. dpToPx converts using the screen density, so at a
                // density of 2.0 the button is 140 pixels.
                directionsItem.setWidth(dpToPx(70));
                directionsItem.setIcon(R.drawable.ic_directions_black_24dp);
                menu.addMenuItem(directionsItem);

                SwipeMenuItem phoneItem = new SwipeMenuItem(context);
                phoneItem.setBackground(R.color.blue);
                phoneItem.setWidth(dpToPx(70));
                phoneItem.setIcon(R.drawable.ic_local_phone_black_24dp);
                menu.addMenuItem(phoneItem);
            }
        };


        addressesList.setMenuCreator(creator);
        addressesList.setSwipeDirection(-1);

        addressesList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu swipeMenu, int index) {

                switch (index) {

                    case 0:

                        String streetAddress = null;
                        double lat = 0.0;
                        double lng = 0.0;

                        try {

                            // Reads the first entry of the complete_address array in the address
                            // JSON. A missing key or an empty array throws JSONException and
                            // leaves streetAddress null, which leads to the address_not_found
                            // toast.
                            if (((Address) adapter.getItem(position)).getAddressesJson() != null) {


                                JSONArray addressJson = null;
                                addressJson = new JSONObject(((Address) adapter.getItem(position)).getAddressesJson()).getJSONArray("complete_address");
                                JSONObject selectedItem = (JSONObject) addressJson.get(0);




                                streetAddress = selectedItem.getString("address");
                                lat = selectedItem.getDouble("lat");
                                lng = selectedItem.getDouble("lng");


                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Only the street text decides whether routing starts. If the address
                        // parses but lat or lng then throws, streetAddress is already set and
                        // routing still starts with 0.0 coordinates.
                        if (streetAddress != null && streetAddress.length() > 0) {

                            routeToLocation(streetAddress, lat, lng);
                        } else {

                            Toast.makeText(context, R.string.address_not_found, Toast.LENGTH_LONG).show();
                        }

                        break;

                    case 1:

                        String phoneNumber = null;

                        try {

                            if (((Address) adapter.getItem(position)).getPhonesJson() != null) {


                                JSONArray phoneJson = null;
                                // The same pattern for phones: the first entry of complete_phone
                                // is used. A parse failure or an empty number shows
                                // phone_not_found instead of opening the dialer.
                                phoneJson = new JSONObject(((Address) adapter.getItem(position)).getPhonesJson()).getJSONArray("complete_phone");
                                JSONObject selectedItem = (JSONObject) phoneJson.get(0);

                                phoneNumber = selectedItem.getString("phone");


                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (phoneNumber != null && phoneNumber.length() > 0) {

                            callNumber(phoneNumber);
                        } else {

                            Toast.makeText(context, R.string.phone_not_found, Toast.LENGTH_LONG).show();
                        }

                }
                // Returning false lets the swipe menu close after the button is tapped.
                return false;
            }
        });

        addressesList.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
                Logger.debug(tag, "menu position start : " + position);
            }

            @Override
            public void onSwipeEnd(int position) {
                Logger.debug(tag, "menu position end : " + position);
            }
        });
        addressesList.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
            @Override
            public void onMenuOpen(int position) {
                Logger.debug(tag, "menu position open : " + position);
            }

            @Override
            public void onMenuClose(int position) {
                Logger.debug(tag, "menu position close : " + position);
            }
        });

        // createListView sets its own long-click listener right after calling setupSwipeMenu, and
        // a view keeps only one such listener, so this toast handler is replaced.
        addressesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                Toast.makeText(context, position + " long click", Toast.LENGTH_SHORT).show();

                return false;
            }
        });
    }


    /**
     * Picks one of three map intents. With no origin, it navigates to the address text alone. With
     * an origin, it routes by coordinates when all four values are non-zero, and otherwise from
     * the origin to the address text. A zero counts as missing, so a destination at latitude 0.0
     * takes the address route.
     */
    private void routeBetween(Coordinates fromCoordinates, Coordinates toCoordinates, String addressString) {

        try {

            Intent routeIntent = null;


            if (fromCoordinates != null) {

                double fromLatitude = fromCoordinates.getLatitude();
                double fromLongitude = fromCoordinates.getLongitude();
                double toLatitude = toCoordinates.getLatitude();
                double toLongitude = toCoordinates.getLongitude();

                if (fromLatitude != 0 && fromLongitude != 0 && toLatitude != 0 && toLongitude != 0) {
                    routeIntent = MapUtil.getRouteIntent(fromLatitude, fromLongitude, toLatitude, toLongitude);
                } else {

                    if (addressString != null) {

                        routeIntent = MapUtil.getRouteIntentToAddress(fromLatitude, fromLongitude, addressString);
                    } else {

                        AppUtils.showShortToast(context, getResources().getString(R.string.provide_address));
                        return;
                    }

                }

            } else {

                if (addressString != null) {

                    routeIntent = MapUtil.getNavigationIntent(addressString);

                } else {

                    // With no origin and no address there is nothing to route to, so the method
                    // returns without a message.
                    return;
                }
            }


            // startActivity throws ActivityNotFoundException when no app handles the intent; the
            // catch logs it instead of letting the app crash.
            startActivity(routeIntent);
        } catch (Exception ex) {
            Logger.error(tag, "routeNow Exception: " + ex);
        }
    }


    /**
     * This is the only caller of routeBetween in this class, and it passes a null origin. So lat
     * and lng are wrapped in Coordinates, but the navigation intent uses only the address text.
     */
    private void routeToLocation(final String address, final double lat, final double lng) {
        try {
            AppUtils.showShortToast(context, getResources().getString(R.string.please_wait));

            Coordinates coordinates = new Coordinates(lat, lng);
            routeBetween(null, coordinates, address);

        } catch (Exception ex) {

            Logger.error(tag, "route Exception: " + ex);
        }
    }


    private void callNumber(String phone) {
        try {
            // ACTION_VIEW with a tel: URI opens the dialer with the number filled in, without
            // placing the call.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("tel:" + phone));
            startActivity(intent);
        } catch (Exception ex) {
            Logger.error(tag, "call Exception: " + ex);
        }
    }

    /**
     * Shows a new list in whichever view mode is active, reusing the adapter if one exists. While
     * a query is set, it re-applies the filter and returns at once. On that path the title, the
     * sync prompt and the delete item are not updated, and the filter runs over the list already
     * held in addresses.
     */
    protected void refreshList(ArrayList<Address> addresses, String groupName) {
        try {
            if (searchQuery != null && searchQuery.length() > 0) {
                searchAddresses(searchQuery);
                return;
            }

            this.addresses = addresses;

            // The casts below rely on viewMode matching the adapter that was built. A mismatch
            // throws ClassCastException, which the catch at the end logs.
            if (getResources().getString(R.string.grid_view).equals(viewMode)) {
                if (adapter != null) {
                    ((AddressGridAdapter) adapter).setAddresses(addresses);
                } else {
                    // createGridView and createListView return early on an empty list, so adapter
                    // stays null and the next refresh tries to build the view again.
                    createGridView(addresses);
                }
            } else {
                if (adapter != null) {
                    ((AddressListAdapter) adapter).setAddresses(addresses);
                } else {
                    createListView(addresses);
                }
            }


            // A null group name keeps the current title and groupTitle.
            if (groupName != null) {
                setActionBarTitle(groupName);
                this.groupTitle = groupName;
            }

            // The sync prompt appears only for a non-empty list, when the user is not logged in
            // and has not ticked never-ask. It takes the place of the info layout.
            if (this.addresses != null && this.addresses.size() > 0 && !syncSettings.isUserLoggedIn(context) && ! syncSettings.isNeverAskUserAboutSync(context)) {
                showTrySyncOption();
                infoLayout.setVisibility(View.GONE);
            }

            MenuHelper.updateDeleteGroupItem(menu, this.groupTitle, this.context);

            // Here the quick scroll bar follows the full list size, while searchAddresses passes
            // the filtered size.
            updateQuickScroll(addresses.size());
        } catch (Exception ex) {
            Logger.error(tag, "refreshList Exception: " + ex);
        }
    }

    /**
     * Deletes the current group once ConfirmDialog is confirmed. Every loaded address has the
     * group removed both in the store and from its own group list, and is then stored again.
     * Afterwards the group name moves from the groups key to the removed-groups key, and the host
     * is told through onGroupDeleted.
     */
    @Override
    public void onDeletePressed() {
        try {
            String groupName = groupTitle;

            for (Address address : addresses) {
                String contactId = address.getContactId();
                addressStore.removeGroup(groupName, contactId, context);

                ArrayList<String> groups = address.getGroups();
                // List.remove(Object) drops only the first matching name, and leaves the list
                // unchanged when the address is not in that group.
                groups.remove(groupName);

                address.setGroups(groups);
                addressStore.storeAddress(address, context);
            }

            addressStore.removeGroup("batman.android.addressbooks_GROUPS", groupTitle, context);
            addressStore.addToStorage("batman.android.addressbooks_REMOVED_GROUPS", groupTitle, context);

            listener.onGroupDeleted();

        } catch (Exception ex) {
            Logger.error(tag, "onDeletePressed Exception: " + ex);
        }
    }

    /**
     * Stores the query before filtering, so later reloads keep it, then gives the filter result
     * from AppUtils to the adapter without touching addresses. When the fragment is detached or no
     * adapter exists yet, only the query is kept. Any exception is dropped silently.
     */
    private void searchAddresses(String query) {
        try {
            searchQuery = query;

            ArrayList<Address> searchResult = AppUtils.filterAddresses(query, addresses, context);
            if (getHostActivity() != null && isAdded() && adapter != null) {
                if (getResources().getString(R.string.grid_view).equals(viewMode)) {
                    ((AddressGridAdapter) adapter).setAddresses(searchResult);
                } else {
                    ((AddressListAdapter) adapter).setAddresses(searchResult);
                }

                updateQuickScroll(searchResult.size());
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds and binds the list adapter for a non-empty list, wrapped by AdInsertingAdapter when
     * shouldSync returns true. In the wrapped case the swipe menu is not set up and click
     * positions shift by one. For example, a tap at wrapper position 3 opens the address at
     * adapter position 2.
     */
    private void createListView(ArrayList<Address> addresses) {

        try {
            if (addresses == null || addresses.size() == 0) {
                return;
            }
            listLayout.setVisibility(View.VISIBLE);
            gridLayout.setVisibility(View.GONE);

            listAdapter = new AddressListAdapter(context, addresses, selectedPositions);
            // adapter keeps the unwrapped list adapter even when the view shows the wrapper, so
            // getItem calls elsewhere use unshifted positions.
            adapter = listAdapter;
            // The result is captured once in the final flag a, so the click handlers below keep
            // the shift that matches the adapter they were built with.
            final boolean a = SyncScheduler.getInstance(context).shouldSync();
            if (a) {
                AdInsertingAdapter wrapperAdapter = new AdInsertingAdapter(context, listAdapter);
                // Lets focusable child views inside rows take focus instead of the list consuming
                // it.
                addressesList.setItemsCanFocus(true);
                addressesList.setAdapter(wrapperAdapter);
            } else {
                addressesList.setAdapter(listAdapter);
                setupSwipeMenu();


            }
            updateQuickScroll(addresses.size());
            // Hides the loading overlay, visible since onCreateView, now that a view is bound.
            syncLoadingLayout.setVisibility(View.GONE);
            addressesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // skip the ad row
                    if (a) {
                        position = position - 1;
                    }
                    onAddressClicked((Address) adapter.getItem(position), position, view, listAdapter);
                }
            });

            addressesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (a) {
                        position = position - 1;
                    }
                    selectItem(position, view, listAdapter);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        } catch (Exception ex) {
            Logger.error(tag, "createAddressesListView Exception: " + ex);
        }
    }

    /**
     * The grid counterpart of createListView. Here the ad is a separate AdView loaded beside the
     * grid, so grid positions need no shift. An empty list returns before any view changes,
     * leaving adapter null.
     */
    private void createGridView(ArrayList<Address> addresses) {
        try {
            if (addresses == null || addresses.size() == 0) {
                return;
            }

            gridLayout.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);

            if ((SyncScheduler.getInstance(context).shouldSync())) {
                loadAd();
            }

            final AddressGridAdapter gridAdapter = new AddressGridAdapter(context, addresses, selectedPositions);
            adapter = gridAdapter;
            addressesGrid.setAdapter(gridAdapter);

            syncLoadingLayout.setVisibility(View.GONE);

            addressesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    onAddressClicked((Address) adapter.getItem(position), position, view, gridAdapter);
                }
            });

            addressesGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                    selectItem(position, view, gridAdapter);
                    return true;
                }
            });
        } catch (Exception ex) {
            Logger.error(tag, "createAddressesGridView Exception: " + ex);
        }
    }

    private void onAddressClicked(Address address, int position, View view, Adapter adapter) {
        // Taps from both views arrive here. In selection mode the row is toggled; otherwise the
        // address opens.
        if (!clickEnabled) return;

        if (selectionMode) {
            toggleSelection(position, view, adapter);
        } else {
            showAddress(address);
        }
    }

    /**
     * Unselects a row that is already selected, and otherwise selects it. Unselecting the last row
     * ends selection mode and restores the group title and the search menu.
     */
    private void toggleSelection(int position, View view, Adapter adapter) {
        if (selectedPositions.contains(position)) {
            // Integer.valueOf makes this a call to remove(Object), which removes by value. A plain
            // int would call remove(int) and remove by index. For example, with positions [5, 2],
            // removing 2 by index throws, while removing by value leaves [5].
            selectedPositions.remove(Integer.valueOf(position));
            ((BaseAdapter) adapter).notifyDataSetChanged();
            setActionBarTitle(Integer.toString(selectedPositions.size()));
            if (selectedPositions.size() == 0) {
                ((AppCompatActivity) getHostActivity()).getSupportActionBar().setTitle(groupTitle);
                MenuHelper.applySearchMenuState(menu, searchView, context);
                selectionMode = false;
            }
        } else {
            selectItem(position, view, adapter);
        }
    }

    /**
     * Reloads from the store, then refills the current view through refreshList, which keeps any
     * active search.
     */
    protected void loadAddresses(String groupName) {
        new LoadAddressesTask(groupName, true).execute();
    }

    /**
     * Opens AddressScreen for one address. startActivityForResult is called on the activity, so
     * the result for request code 103 goes to the host activity's onActivityResult, not to this
     * fragment's.
     */
    private void showAddress(Address address) {
        Logger.debug(tag, "FIND  showAddress");

        Activity activity = this.getHostActivity();

        if (activity != null && isAdded()) {
            Intent intent = new Intent(this.context, AddressScreen.class);
            intent.putExtra("complete_address", address);
            activity.startActivityForResult(intent, 103);
            // Sets the slide animation for this transition, which is why it must follow the start
            // call.
            activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    }

    /**
     * Makes the view visible at alpha 0 and animates it to 1 over the system short animation time
     * read in onCreateView. setListener(null) clears any listener left on the view's animator by
     * an earlier animation.
     */
    private void fadeInView(AbsListView v) {
        try {
            v.setAlpha(0f);
            v.setVisibility(View.VISIBLE);

            v.animate().alpha(1)
                    .setDuration(animDuration)
                    .setListener(null);
        } catch (Exception ex) {
            Logger.error(tag, "crossFadeLoadingView Exception: " + ex);
        }
    }

    /**
     * Reads the saved view mode each time and builds the matching view from the addresses field.
     * This is the first display after loading, called from handleArguments.
     */
    private void showAddresses() {

        viewMode = addressStore.getSelectedView(context);
        try {
            if (getHostActivity() != null && isAdded()) {
                if (context.getResources().getString(R.string.grid_view).equals(viewMode)) {
                    fadeInView(addressesGrid);
                    createGridView(addresses);
                } else {
                    fadeInView(addressesList);
                    createListView(addresses);

                }
            }
        } catch (Exception ex) {
            Logger.error(tag, "showAddresses Exception: " + ex);
        }
    }

    /**
     * Shows the quick scroll bar only for more than six rows: 7 addresses show it, while 6 hide
     * and reset it. The bar is set up against addressesList and listAdapter.
     */
    public void updateQuickScroll(int size) {
        if (size > 6) {
            // Looked up again if the field is null; onCreateView normally sets it.
            if (quickScroll == null) {
                quickScroll = (QuickScrollView) rootView.findViewById(R.id.quickscroll);
            }
            quickScroll.setVisibility(View.VISIBLE);
            quickScroll.init(3, addressesList, listAdapter, 1);
            quickScroll.setFixedSize(1);
            quickScroll.setSize(TypedValue.COMPLEX_UNIT_DIP, 48.0F);
        } else {
            quickScroll.setVisibility(View.GONE);
            quickScroll.reset();
        }
    }

    /**
     * Returns null when the fragment is not attached, so callers check the result before using the
     * activity.
     */
    private Activity getHostActivity() {
        FragmentActivity activity = getActivity();
        if (activity != null)
            return activity;
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the context used for resources, stores and toasts. It is set before onCreateView
        // runs, and onCreateView relies on it.
        this.context = context;
        Logger.debug(tag, "onAttach");
    }

    /**
     * Caches the support action bar. setActionBarTitle calls this again while the cached value is
     * still null.
     */
    private void initActionBar() {
        Activity activity = getHostActivity();

        if (activity != null && isAdded()) {

            actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        }
    }

    /**
     * Opens ModifyAddress in manual-entry mode and gets its result with request code 102. The
     * group name extra is added only for a real group, never for the stored_addresses view.
     */
    private void createAddress() {
        try {
            Activity activity = getHostActivity();
            if (activity == null || !isAdded()) {
                return;
            }

            Intent createAddressIntent = new Intent(context, ModifyAddress.class);
            createAddressIntent.putExtra("create_address", "manually_enter_address");
            createAddressIntent.putExtra("title", getResources().getString(R.string.add_address));
            if (!getResources().getString(R.string.stored_addresses).equals(groupTitle)) {
                createAddressIntent.putExtra("groupname_when_creating_address", groupTitle);
            }
            activity.startActivityForResult(createAddressIntent, 102);
            activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } catch (Exception ex) {
            Logger.error(tag, "createAddress exception: " + ex);
        }
    }

    /**
     * applyDimension multiplies dp by the display density, and the cast truncates the result; for
     * example, 70 dp at density 1.5 gives 105.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Shows the sync prompt and arms the never-ask checkbox. Ticking it waits 200 ms on a Handler,
     * then saves the choice and hides the prompt and the info layout. Unticking does nothing.
     */
    private void showTrySyncOption() {

        try {
            trySyncLayout.setVisibility(View.VISIBLE);
            trySyncContainer.setVisibility(View.VISIBLE);

            neverAskCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // new Handler() binds to the looper of the calling thread, here the UI
                        // thread, so run() may change views.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            neverAskCheckBox.setChecked(true);
                            syncSettings.setNeverAskUserAboutSync(getHostActivity(),true);
                            trySyncLayout.setVisibility(View.GONE);
                            infoLayout.setVisibility(View.GONE);

                            }
                        }, 200);

                    }
                }

            });
        } catch (Exception ex) {
            Logger.error(tag, "showTrySyncOption Exception: " + ex);
        }
    }

    /**
     * Callbacks the host activity must implement. onCreateView casts the activity to this type; a
     * failed cast is only logged and leaves listener null.
     */
    public interface ContentFragmentListener {
        void onAddressesDeleted(ArrayList<String> uuids);

        void onTrySyncRequested();

        void onSyncRequested();

        void onGroupDeleted();

        void onListReady();
    }

    /**
     * Picks the round background of the add button by comparing the saved theme color with each
     * palette color. A color that matches none of them leaves the background set by the layout.
     */
    private void updateAddButtonColor() {

        UserPrefs pref = UserPrefs.getInstance();
        int themeColor = pref.getThemeColor(context);
        if (themeColor == ContextCompat.getColor(context, R.color.black)){

            addAddressImage.setBackgroundResource(R.drawable.black_circle);
        } else if (themeColor == ContextCompat.getColor(context, R.color.ColorPrimary)){

            addAddressImage.setBackgroundResource(R.drawable.l_blue_circle);
        } else if (themeColor == ContextCompat.getColor(context, R.color.dark_green)){

            addAddressImage.setBackgroundResource(R.drawable.dark_green_circle);

        } else if (themeColor == ContextCompat.getColor(context, R.color.orange)){

            addAddressImage.setBackgroundResource(R.drawable.orange_circle);

        } else if (themeColor == ContextCompat.getColor(context, R.color.red)){

            addAddressImage.setBackgroundResource(R.drawable.red_circle);

        } else if (themeColor == ContextCompat.getColor(context, R.color.dark_grey)){

            addAddressImage.setBackgroundResource(R.drawable.dark_gray_circle);

        } else if (themeColor == ContextCompat.getColor(context, R.color.violet)){

            addAddressImage.setBackgroundResource(R.drawable.violet_circle);

        } else if (themeColor == ContextCompat.getColor(context, R.color.blue)){

            addAddressImage.setBackgroundResource(R.drawable.blue_circle);
        }

    }

    /**
     * Loads a banner into the grid's AdView; when Logger.debugEnabled is set, a test device id
     * from resources is added to the request. Only onAdLoaded makes the view visible, so after a
     * failed load it keeps the visibility the layout gives it.
     */
    private void loadAd() {
        AdRequest adRequest;
        if(Logger.debugEnabled){
         adRequest = new AdRequest.Builder().addTestDevice(context.getString(R.string.device_id_moto)).build();
        } else {
             adRequest = new AdRequest.Builder().build();
        }



        adView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        adView.setFocusable(false);
        adView.loadAd(adRequest);

        // The listener is set after loadAd, but both calls run on the UI thread, so onAdLoaded
        // cannot be delivered before this method returns.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Finds all views, wires the clicks, resolves the listener and the singletons, then starts the
     * first load when the arguments carry a title. The loading overlay stays visible until
     * createListView or createGridView hides it, or until handleArguments finds the list empty.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.main_screen, container, false);

        syncLoadingLayout = (LinearLayout) rootView.findViewById(R.id.sync_loading_layout);
        trySyncContainer = (LinearLayout) rootView.findViewById(R.id.try_sync);
        quickScroll = (QuickScrollView) rootView.findViewById(R.id.quickscroll);
        trySyncLayout = (LinearLayout) rootView.findViewById(R.id.try_sync_layout);
        infoLayout = (LinearLayout) rootView.findViewById(R.id.info_layout);
        addAddressImage = (ImageView) rootView.findViewById(R.id.add_address);
        // Must come after addAddressImage is found, because it sets that view's background.
        updateAddButtonColor();
        loadingText = (TextView) rootView.findViewById(R.id.sync_loading_text);
        syncLoadingLayout.setVisibility(View.VISIBLE);

        trySyncButton = (Button) rootView.findViewById(R.id.try_it_sync);
        laterSyncButton = (Button) rootView.findViewById(R.id.later_sync);
        addressesList = (SwipeMenuListView) rootView.findViewById(R.id.addresseslist);
        addressesGrid = (GridView) rootView.findViewById(R.id.addressesgrid);
        listLayout = (RelativeLayout) rootView.findViewById(R.id.list);
        gridLayout = (LinearLayout) rootView.findViewById(R.id.grid);
        adView = (AdView) rootView.findViewById(R.id.gridview_native_adView);
        neverAskCheckBox = (CheckBox) rootView.findViewById(R.id.never_ask);
        animDuration = this.getResources().getInteger(android.R.integer.config_shortAnimTime);

        addAddressImage.setOnClickListener(this);
        trySyncButton.setOnClickListener(this);
        laterSyncButton.setOnClickListener(this);
        try {
            Activity activity = getHostActivity();
            if (activity != null && isAdded()) {
                listener = (ContentFragmentListener) activity;
            }
        } catch (Exception ex) {
            Logger.error(tag, "onCreateView exception: " + ex);
        }

        addressStore = AddressCache.getInstance();
        syncSettings = UserPrefs.getInstance();
        initActionBar();

        // Without arguments nothing loads here, and the loading overlay stays visible until
        // loadAddresses is called.
        Bundle arg = getArguments();

        if (arg != null) {
            Logger.debug(tag, "loading list for the first time.");
            groupTitle = arg.getString("title");
            setActionBarTitle(groupTitle);
            // refreshOnLoad is false, so the result goes to handleArguments.
            new LoadAddressesTask(groupTitle, false).execute();
        }

        // Without this call, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Asks for confirmation before deleting, with a message that depends on how many rows are
     * selected. Yes shows the deleting overlay and runs DeleteSelectedTask, which deletes the
     * selection or, when nothing is selected, every address in the list. No clears the selection
     * with cancelled set to true, so the activity stays open.
     */
    private void confirmDeleteAll() {

        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setMessage(MenuHelper.buildDeleteMessage(selectedPositions.size(), context));
            alert.setCancelable(false);

            alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    syncLoadingLayout.setVisibility(View.VISIBLE);
                    loadingText.setText(getResources().getString(R.string.deleting));
                    new DeleteSelectedTask().execute();
                }
            });

            alert.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    unSelectAddresses(true);
                    MenuHelper.applySearchMenuState(menu, searchView, context);
                }
            });

            AlertDialog dialog = alert.create();
            dialog.show();
            // Resets the title from the selection count back to the group name while the dialog is
            // shown.
            setActionBarTitle(groupTitle);
        } catch (Exception ex) {
            Logger.error(tag, "alertUser Exception: " + ex);
        }
    }

    /**
     * Shares only when the store holds addresses. With exactly one selected row it shares that
     * row, with several it shares them in selection order, and with no selection it shares the
     * whole addresses list. For example, positions [4, 1] share row 4, then row 1.
     */
    private void shareSelectedContacts() {
        try {
            if (AppUtils.getStoredCount(context) > 0) {
                if (selectedPositions.size() > 0 && selectedPositions.size() == 1) {
                    // Looked up through adapter.getItem with the stored adapter position.
                    Address address = (Address) adapter.getItem(selectedPositions.get(0));
                    ArrayList<Address> addresses = new ArrayList<Address>();
                    addresses.add(address);
                    shareAddresses(addresses);
                } else {

                    if (selectedPositions.size() > 1) {
                        ArrayList<Address> addresses = new ArrayList<Address>();
                        for (int i = 0; i < selectedPositions.size(); i++) {
                            addresses.add((Address) adapter.getItem(selectedPositions.get(i)));
                        }
                        shareAddresses(addresses);
                    } else {

                        if (addresses.size() > 0) {
                            shareAddresses(addresses);
                        }

                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(tag, "handleShareContact exception: " + ex);
        }
    }

    /**
     * An empty share text sends nothing. The intent goes straight to startActivity, with no
     * chooser.
     */
    private void shareAddresses(ArrayList<Address> addresses) {
        String shareText = ContactsShareFormatter.buildShareText(addresses);
        Intent contactShareIntent = new Intent();
        contactShareIntent.setAction(Intent.ACTION_SEND);

        if (shareText.length() > 0) {
            contactShareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            contactShareIntent.setType("text/plain");
            startActivity(contactShareIntent);
        }

    }

    /**
     * This runs on the background thread of DeleteSelectedTask. It returns the result of
     * getWebIds for what was removed, or null when the list is empty or any step throws.
     */
    private ArrayList<String> deleteSelectedAddresses() {
        try {
            if (addresses.size() > 0) {
                // Selected addresses are collected through adapter.getItem, so the positions must
                // still be valid for the current adapter when the task runs.
                ArrayList<Address> selectedAddresses = new ArrayList<Address>(selectedPositions.size());
                if (selectedPositions != null && selectedPositions.size() > 0) {
                    String[] uuids = new String[selectedPositions.size()];
                    int i = 0;

                    for (int selectedPosition : selectedPositions) {
                        Address selectedAddress = (Address)adapter.getItem(selectedPosition);

                        selectedAddresses.add(selectedAddress);
                        uuids[i] = selectedAddress.getContactId();
                        i++;
                    }
                }

                Logger.debug(tag, "income Add :" + this.addresses.size());

                ArrayList<String> names = null;
                if (selectedAddresses.size() > 0) {
                    // The ids are read before removeFromGroups and removeAddressesFromKey run, and
                    // the returned list reaches the host through onAddressesDeleted.
                    names = addressStore.getWebIds(selectedAddresses);

                    addressStore.removeFromGroups(selectedAddresses, context);
                    addressStore.removeAddressesFromKey(selectedAddresses, "Stored_addresses", context);

                } else {
                    // With no selected rows, every address of the current list is removed; this is
                    // the delete-all path reached from confirmDeleteAll.
                    names = addressStore.getWebIds(addresses);

                    addressStore.removeFromGroups(addresses, context);
                    addressStore.removeAddressesFromKey(addresses, "Stored_addresses", context);
                }
                return names;

            } else {

                AppUtils.showShortToast(context, getResources().getString(R.string.please_add_addresses));
            }
        } catch (Exception ex) {
            Logger.error(tag, "deleteSelectedAddresses Exception: " + ex);
        }

        return null;
    }

    /**
     * Sets a white title through HTML markup, initializing the cached action bar on first use.
     * Nothing is set while the fragment has no activity.
     */
    private void setActionBarTitle(String title) {
        try {
            if (actionBar == null) {
                initActionBar();
            }

            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);

                // the title is escaped so it is shown as plain text inside the markup
                String safeTitle = TextUtils.htmlEncode(String.valueOf(title));
                // For example, a title "A<b>" is encoded to "A&lt;b&gt;" and shown literally in
                // white. API 24 and later take the overload with flags, older versions the
                // single-argument form. String.valueOf turns a null title into "null".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + safeTitle + "</font>", Html.FROM_HTML_MODE_COMPACT));
                } else {
                    actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + safeTitle + "</font>"));
                }
            }
        } catch (Exception ex) {
            actionBar.setTitle(title);
            Logger.error(tag, "setActionBarTitle Exception: " + ex);
        }
    }

    /**
     * Handles back. With a selection it clears it, leaves selection mode, restores the title and
     * menu, and repaints. With no selection it finishes the host activity unless cancelled is
     * true. The dialog and delete paths pass true, so they never close the screen.
     */
    public void unSelectAddresses(boolean cancelled) {
        Logger.debug(tag, "back button pressed");
        try {
            if (selectedPositions.size() > 0) {
                selectionMode = false;

                setActionBarTitle(groupTitle);
                MenuHelper.applySearchMenuState(menu, searchView, this.context);

                selectedPositions.clear();

                adapter.notifyDataSetChanged();


                for (View v : selectedViews) {
                    v.setBackgroundColor(getResources().getColor(R.color.white));
                }

            } else {
                if (!cancelled && getHostActivity() != null && isAdded()) {
                    getHostActivity().finish();
                }
            }
        } catch (Exception ex) {
            Logger.error(tag, "unSelectAddresses Exception: " + ex);
        }
    }

    /**
     * Decides the first screen after loading: a non-empty list with the sync prompt, a non-empty
     * list alone, or the info layout when the list is empty. A null result is treated as empty.
     * onListReady is sent in all three cases, and if any step throws, the list is still shown.
     */
    private void handleArguments() {
        try {
            if (addresses == null) {
                addresses = new ArrayList<Address>();
            }

            if (addresses.size() > 0 && ! syncSettings.isUserLoggedIn(context) && ! syncSettings.isNeverAskUserAboutSync(context)) {
                infoLayout.setVisibility(View.GONE);
                showTrySyncOption();
                showAddresses();
            } else {
                if (addresses.size() <= 0) {
                    syncLoadingLayout.setVisibility(View.GONE);
                    infoLayout.setVisibility(View.VISIBLE);
                } else {

                    infoLayout.setVisibility(View.GONE);
                    showAddresses();
                }
            }
            listener.onListReady();
        } catch (Exception ex) {
            Logger.error(tag, "handleArguments Exception: " + ex);
            showAddresses();
        }
    }

    /**
     * Adds a row to the selection and enters selection mode. A row that is already selected is
     * ignored, so a second long press changes nothing. The title becomes the count, for example 3
     * after three rows.
     */
    private void selectItem(int position, View view, Adapter adapter) {
        if (selectedPositions.contains(position)) {
            return;
        }
        selectionMode = true;

        selectedPositions.add(position);

        ((BaseAdapter) adapter).notifyDataSetChanged();
        selectedViews.add(view);
        MenuHelper.updateDeleteGroupItem(menu, groupTitle, context);
        MenuHelper.applyDefaultMenuState(menu, searchView);
        setActionBarTitle("" + selectedPositions.size());

    }

    /**
     * Handles the add button and the two sync prompt buttons. Later hides the prompt without
     * saving anything, so refreshList shows it again on the next refresh that meets the prompt
     * conditions.
     */
    @Override
    public void onClick(View v) {

        try {
            switch (v.getId()) {

                case R.id.add_address:
                    createAddress();
                    break;
                case R.id.later_sync:
                    trySyncContainer.setVisibility(View.GONE);
                    break;
                case R.id.try_it_sync:
                    if (clickEnabled) {

                        listener.onTrySyncRequested();

                    }
                    break;
            }
        } catch (Exception ex) {
            Logger.error(tag, "onClick Exception: " + ex);
        }
    }

    /**
     * Runs deleteSelectedAddresses off the UI thread. Back on the UI thread, it hides the overlay,
     * restores the search menu and clears the selection. The host hears of the deletion only when
     * ids come back; a null result means the list was empty or a step failed.
     */
    private class DeleteSelectedTask extends AsyncTask<Void, Void, ArrayList<String>> {

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            return deleteSelectedAddresses();
        }

        @Override
        protected void onPostExecute(ArrayList<String> uuids) {
            syncLoadingLayout.setVisibility(View.GONE);
            MenuHelper.applySearchMenuState(menu, searchView, context);

            unSelectAddresses(true);

            if (uuids != null) {
                listener.onAddressesDeleted(uuids);
            }
        }
    }
}
