/*
 * Shows the contacts of one group as a swipeable list or a grid inside a fragment, and handles
 * search, multi-selection, deletion, sharing, routing and calling from it. onCreateView binds the
 * views and, when arguments carry a title, starts LoadAddressesTask. The task's result is stored
 * in the addresses field and passed to handleArguments or refreshList, which build or update the
 * adapter held in the shared adapter field. Click and long-press listeners fill selectedPositions,
 * a list the adapters also receive; that list drives the action bar title, the delete and share
 * actions and back handling. The host activity is cast to AddressesCallbacks to receive deletion,
 * group removal, sync and list-ready events; if the cast fails, callbacks stays null.
 */
package batman.android.addressbook.dashboard;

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
import batman.android.addressbook.contacts.ContactsManager;
import batman.android.addressbook.adapter.Contact;
import batman.android.addressbook.adapter.GeoPoint;
import batman.android.addressbook.data.inAdListAdapter;
import batman.android.addressbook.data.inGridAdapter;
import batman.android.addressbook.data.inListAdapter;
import batman.android.addressbook.support.AddressCache;
import batman.android.addressbook.support.AppUtils;
import batman.android.addressbook.support.ConfirmDialog;
import batman.android.addressbook.support.Logger;
import batman.android.addressbook.support.MapUtil;
import batman.android.addressbook.support.PrefStore;
import batman.android.addressbook.support.RatePrompt;
import batman.android.addressbook.quickscroll.QuickScroll;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the add and sync buttons through onClick, and is passed as the callback to
 * ConfirmDialog for the delete-group action, supplying deleteGroupAddresses from that interface.
 */
public class AddressListFragment extends Fragment implements View.OnClickListener, ConfirmDialog.DialogCallback {

    /**
     * Loads a group's contacts on a worker thread. The refresh flag chooses the follow-up: true
     * sends the result to refreshList, which reuses an existing adapter, and false sends it to
     * handleArguments for the first display.
     */
    private class LoadAddressesTask extends AsyncTask<Void, Void, ArrayList<Contact>> {
        private String group;
        private boolean refreshAfterLoad;

        public LoadAddressesTask(String group, boolean refresh) {
            this.group = group;
            this.refreshAfterLoad = refresh;
        }

        /**
         * Runs on the worker thread and reads the context field set in onAttach. When the group
         * equals the stored_addresses label, every stored contact is fetched; otherwise only that
         * group's key is read, so "Work" goes to getSortedAddressesForKey("Work").
         */
        protected ArrayList<Contact> loadInBackground(Void... params) {
            if (!context.getResources().getString(R.string.stored_addresses).equals(group)) {
                return addressStore.getSortedAddressesForKey(group, context);
            } else {
                return addressStore.getAllSortedAddresses(context);
            }
        }

        /**
         * Runs on the main thread through onPostExecute and replaces the addresses field with the
         * loaded list before any view work.
         */
        protected void onLoadFinished(ArrayList<Contact> contacts) {
            addresses = contacts;
            if (refreshAfterLoad) refreshList(addresses, group);
            else handleArguments();
        }

        /**
         * Delegates so the loading logic stays in a named method while AsyncTask keeps the thread
         * split.
         */
        @Override
        protected ArrayList<Contact> doInBackground(Void... params) {
            return loadInBackground(params);
        }

        /**
         * Called by AsyncTask on the main thread, which is why view updates can happen in
         * onLoadFinished.
         */
        @Override
        protected void onPostExecute(ArrayList<Contact> result) {
            onLoadFinished(result);
        }
    }

    /**
     * Deletes the selected contacts, or all contacts of the group, on a worker thread, then
     * restores the screen on the main thread.
     */
    private class DeleteAddressesTask extends AsyncTask<Void, Void, ArrayList<String>> {
        /**
         * Runs on the worker thread; deleteSelectedAddresses maps selectedPositions through the
         * current adapter, so the selection must not change while this runs.
         */
        protected ArrayList<String> deleteInBackground(Void... params) {
            return deleteSelectedAddresses();
        }

        /**
         * Hides the deleting overlay, brings the search menu back and clears the selection. A null
         * result means nothing was deleted or an exception was logged, and then the host is not
         * notified.
         */
        protected void onDeleteFinished(ArrayList<String> deletedIds) {
            syncLoadingLayout.setVisibility(View.GONE);
            MenuUtils.showSearchMenu(optionsMenu, searchView, context);
            // Passing true keeps handleBackPressed from finishing the activity when no selection
            // is left.
            handleBackPressed(true);
            if (deletedIds != null) {
                callbacks.onAddressesDeleted(deletedIds);
            }
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            return deleteInBackground(params);
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            onDeleteFinished(result);
        }
    }

    /**
     * Events sent to the host activity. onListReady fires once the first load has been shown, and
     * onAddressesDeleted receives the list returned by deleteSelectedAddresses.
     */
    public interface AddressesCallbacks {
        void onAddressesDeleted(ArrayList<String> ids);

        void onGroupDeleted();

        void onSyncPressed();

        void onTrySyncPressed();

        void onListReady();
    }

    /**
     * The overlay stays visible from onCreateView until a view is built or an empty result is
     * found.
     */
    protected LinearLayout trySyncContainer, syncLoadingLayout;
    /**
     * Holds either an inListAdapter or an inGridAdapter, depending on viewMode. refreshList and
     * searchAddresses cast it by viewMode, so the two must match.
     */
    protected BaseAdapter adapter;
    /**
     * Gates item clicks and the try-sync button. It starts true and is protected so other code in
     * the package can toggle it.
     */
    protected boolean clickable;
    protected TextView syncLoadingText;
    /**
     * Compared with the grid_view string resource; any other value, null included, means list
     * mode. showAddresses sets it from the saved choice.
     */
    protected String viewMode;
    /**
     * Adapter positions of the selected rows. The same list instance is given to both adapters so
     * they can draw the selection.
     */
    protected ArrayList<Integer> selectedPositions;
    private QuickScroll quickScroll;
    private AdView adView;
    /**
     * Length of the fade-in in crossFadeLoadingView, taken from the platform's short animation
     * time.
     */
    private int animationDuration;
    private ActionBar actionBar;
    private Button tryItSyncButton, laterSyncButton;
    private CheckBox neverAskCheckBox;
    private LinearLayout trySyncLayout, infoLayout;
    private final String logTag = "StoredAddressesFragment";
    private SearchView searchView;
    private Menu optionsMenu;
    /**
     * Full, unfiltered contacts of the current group. Searches always filter from this list, so
     * widening a query restores hidden rows.
     */
    private ArrayList<Contact> addresses;
    private SwipeMenuListView swipeListView = null;
    private GridView gridView = null;
    private ImageView addAddressButton;
    /**
     * Kept apart from adapter because QuickScroll and the ad wrapper need the plain inListAdapter
     * even when swipeListView holds a wrapper.
     */
    private inListAdapter listAdapter;
    /**
     * Row views recorded on long press; handleBackPressed resets each one's background to white
     * when the selection is cleared.
     */
    private Set<View> selectedViews;
    /**
     * When true, item clicks toggle selection instead of opening the contact.
     */
    private boolean selectionMode;
    private Context context;
    private RelativeLayout listLayout;
    private LinearLayout gridLayout;
    private String groupName = "";
    private AddressCache addressStore = null;
    private PrefStore settings = null;
    private AddressesCallbacks callbacks = null;
    /**
     * A non-empty value makes refreshList re-apply the filter instead of showing the full list.
     */
    private String searchQuery = null;
    private View rootView;

    /**
     * Android re-creates fragments through a public no-argument constructor, so state is only
     * initialised here and arguments come from getArguments.
     */
    public AddressListFragment() {
        clickable = true;
        swipeListView = null;
        gridView = null;
        viewMode = null;
        selectedPositions = new ArrayList<>();
        addresses = new ArrayList<>();
        selectedViews = new HashSet<>();
        selectionMode = false;
        groupName = "";
        addressStore = null;
        settings = null;
        callbacks = null;
        searchQuery = null;
    }

    /**
     * onAttach runs before this in the fragment lifecycle, so the context field is already set
     * when updateAddIconColor and the load task use it. Loading starts only when arguments exist;
     * the "title" argument is both the action bar title and the group key. Without arguments
     * nothing is loaded here, and loadGroup can load later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_screen, container, false);
        syncLoadingLayout = (LinearLayout) rootView.findViewById(R.id.sync_loading_layout);
        trySyncContainer = (LinearLayout) rootView.findViewById(R.id.try_sync);
        quickScroll = (QuickScroll) rootView.findViewById(R.id.quickscroll);
        trySyncLayout = (LinearLayout) rootView.findViewById(R.id.try_sync_layout);
        infoLayout = (LinearLayout) rootView.findViewById(R.id.info_layout);
        addAddressButton = (ImageView) rootView.findViewById(R.id.add_address);
        // Needs addAddressButton bound just above, and reads the theme color through its own
        // PrefStore lookup because the settings field is not assigned until further down.
        updateAddIconColor();
        syncLoadingText = (TextView) rootView.findViewById(R.id.sync_loading_text);
        syncLoadingLayout.setVisibility(View.VISIBLE);
        tryItSyncButton = (Button) rootView.findViewById(R.id.try_it_sync);
        laterSyncButton = (Button) rootView.findViewById(R.id.later_sync);
        swipeListView = (SwipeMenuListView) rootView.findViewById(R.id.addresseslist);
        gridView = (GridView) rootView.findViewById(R.id.addressesgrid);
        listLayout = (RelativeLayout) rootView.findViewById(R.id.list);
        gridLayout = (LinearLayout) rootView.findViewById(R.id.grid);
        adView = (AdView) rootView.findViewById(R.id.gridview_native_adView);
        neverAskCheckBox = (CheckBox) rootView.findViewById(R.id.never_ask);
        animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        addAddressButton.setOnClickListener(this);
        tryItSyncButton.setOnClickListener(this);
        laterSyncButton.setOnClickListener(this);
        // The host activity is cast to the callback interface. A host that does not implement it
        // throws here; the exception is logged and callbacks stays null.
        try {
            Activity activity = getCurrentActivity();
            if (activity != null && isAdded())
                callbacks = (AddressesCallbacks) activity;
        } catch (Exception exception) {
            Logger.error(logTag, "onCreateView exception: " + exception);
        }
        // Both stores are obtained before the load starts, because the task's completion path
        // reads settings.
        addressStore = AddressCache.getInstance();
        settings = PrefStore.getInstance();
        setupActionBar();
        final Bundle args = getArguments();
        if (args != null) {
            Logger.debug(logTag, "loading list for the first time.");
            groupName = args.getString("title");
            setActionBarTitle(groupName);
            // false routes the result to handleArguments, which picks between the list, the empty
            // info layout and the sync prompt.
            new LoadAddressesTask(groupName, false).execute();
        }
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Stores the context used by nearly every method, including the background load.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        Logger.debug(logTag, "onAttach");
    }

    /**
     * Keeps the menu so MenuUtils can later switch between the search menu and the selection menu,
     * and links the SearchView to the activity's searchable configuration. When the menu has no
     * search item it returns early, which also skips the delete-group visibility update.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        Logger.debug(logTag, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        optionsMenu = menu;
        Activity activity = getCurrentActivity();
        if (activity != null && isAdded()) {
            SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
            try {
                MenuItem item = menu.findItem(R.id.action_address_search);
                if (item == null)
                    return;
                searchView = (SearchView) item.getActionView();
                searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
                searchView.setIconifiedByDefault(false);
                MenuUtils.updateDeleteGroupVisibility(optionsMenu, groupName, context);
            } catch (Exception exception) {
                Logger.error(logTag, "onCreateOptionsMenu Exception: " + exception);
            }
        }
    }

    /**
     * Shows a new contact list for a group. With an active search the query is re-applied to the
     * existing addresses instead, and in that branch the passed contacts and groupName are not
     * stored. Otherwise the existing adapter gets the new data through setContacts, or the view is
     * built on first use.
     */
    protected void refreshList(ArrayList<Contact> contacts, String groupName) {
        try {
            if (searchQuery != null && searchQuery.length() > 0) {
                searchAddresses(searchQuery);
            } else {
                this.addresses = contacts;
                // Checking adapter for null distinguishes first display from a refresh, because
                // the create methods assign adapter only for a non-empty list.
                if (getResources().getString(R.string.grid_view).equals(viewMode)) {
                    if (adapter != null) {
                        ((inGridAdapter) adapter).setContacts(contacts);
                    } else {
                        createAddressesGridView(contacts);
                    }
                } else {
                    if (adapter != null) {
                        ((inListAdapter) adapter).setContacts(contacts);
                    } else {
                        createAddressesListView(contacts);
                    }
                }
                // A null groupName keeps the current title and group.
                if (groupName != null) {
                    setActionBarTitle(groupName);
                    this.groupName = groupName;
                }
                // The sync prompt appears only when there is at least one contact, the user is not
                // logged in and has not opted out. For example, 4 contacts and a guest user who
                // has not opted out show the prompt and hide the info layout.
                if (addresses != null && addresses.size() > 0 && !settings.isUserLoggedIn(context) &&
                        !settings.isNeverAskUserAboutSync(context)) {
                    showTrySyncOption();
                    infoLayout.setVisibility(View.GONE);
                }
                // Run after groupName is updated so the delete-group item reflects the group now
                // shown.
                MenuUtils.updateDeleteGroupVisibility(optionsMenu, this.groupName, context);
                updateQuickScroll(contacts.size());
            }
        } catch (Exception exception) {
            Logger.error(logTag, "refreshList Exception: " + exception);
        }
    }

    /**
     * Has two roles. With any selection it leaves selection mode, restores the title and search
     * menu, and clears the highlights. With no selection and false it finishes the activity. For
     * example, back with 2 rows selected only clears them, while back with none selected and false
     * closes the screen; true with none selected does nothing.
     */
    public void handleBackPressed(boolean showPreviousScreen) {
        Logger.debug(logTag, "back button pressed");
        try {
            // Checked before showPreviousScreen so a back press always clears a selection first.
            if (selectedPositions.size() > 0) {
                selectionMode = false;
                setActionBarTitle(groupName);
                MenuUtils.showSearchMenu(optionsMenu, searchView, context);
                selectedPositions.clear();
                adapter.notifyDataSetChanged();
                for (View view : selectedViews) {
                    // Only views recorded by selectAddress are reset; notifyDataSetChanged above
                    // lets the adapter redraw rows from the now empty selectedPositions.
                    view.setBackgroundColor(getResources().getColor(R.color.white));
                }
            } else if (!showPreviousScreen) {
                Activity activity = getCurrentActivity();
                if (activity != null && isAdded())
                    activity.finish();
            }
        } catch (Exception exception) {
            Logger.error(logTag, "unSelectAddresses Exception: " + exception);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each tap on the search item re-installs the SearchView listeners; the other items start
        // confirmation flows or forward to the host.
        switch (item.getItemId()) {
            case R.id.action_address_search:
                Logger.debug(logTag, "search clicked");
                try {
                    searchView.setIconifiedByDefault(false);
                    searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean focused) {
                            Logger.debug(logTag, "focus " + focused);
                            // Hides the floating add button while the search field has focus so it
                            // does not cover results or the keyboard area, and shows it again when
                            // focus leaves.
                            addAddressButton.setVisibility(focused ? View.GONE : View.VISIBLE);
                        }
                    });
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            Logger.debug(logTag, "onQueryTextSubmit: " + query);
                            try {
                                if (query != null && query.length() > 0) {
                                    searchAddresses(query);
                                } else {
                                    searchQuery = null;
                                    refreshList(addresses, groupName);
                                }
                            } catch (Exception exception) {
                                Logger.error(logTag, "onQuerySubmit exception: " + exception);
                            }
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String query) {
                            Logger.debug(logTag, "onQueryTextChange: " + query);
                            try {
                                if (query != null && query.length() > 0) {
                                    searchAddresses(query);
                                } else {
                                    searchQuery = null;
                                    if (selectedPositions.size() > 0) {
                                        selectedPositions.clear();
                                        MenuUtils.showSearchMenu(optionsMenu, searchView, context);
                                    }
                                    refreshList(addresses, groupName);
                                }
                            } catch (Exception exception) {
                                Logger.error(logTag, "onQueryTextChange exception: " + exception);
                            }
                            return false;
                        }
                    });
                } catch (Exception exception) {
                    Logger.error(logTag, "searchView Exception: " + exception);
                }
                return true;
            // confirmDeleteAll deletes the selected rows, or every contact of the group when none
            // are selected.
            case R.id.action_delete_all_address:
                confirmDeleteAll();
                return true;
            case R.id.action_share_address:
                handleShareContact();
                return true;
            case R.id.action_delete_group:
                // This fragment is passed as the callback, so confirming calls
                // deleteGroupAddresses.
                new ConfirmDialog().show(context, this, context.getResources().getString(R.string.delete_group), groupName);
                return true;
            case R.id.action_sync:
                // Forwarded to the host without a null check, so it relies on the callback cast in
                // onCreateView having succeeded.
                callbacks.onSyncPressed();
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reloads with refresh true, so the result goes through refreshList, which also updates the
     * title and groupName.
     */
    protected void loadGroup(String groupName) {
        new LoadAddressesTask(groupName, true).execute();
    }

    /**
     * Stores the query first so a later refreshList re-applies it. Filtering always starts from
     * the full addresses list, not the adapter's current rows, so typing "ab" after "abc" widens
     * the result again.
     */
    private void searchAddresses(String query) {
        try {
            searchQuery = query;
            ArrayList<Contact> foundAddresses = AppUtils.filterAddresses(query, addresses, context);
            // With a null adapter no view has been built yet, as for an empty group, and only the
            // query is recorded.
            if (getCurrentActivity() != null && isAdded() && adapter != null) {
                if (getResources().getString(R.string.grid_view).equals(viewMode)) {
                    ((inGridAdapter) adapter).setContacts(foundAddresses);
                } else {
                    ((inListAdapter) adapter).setContacts(foundAddresses);
                }
                // Quick scroll is sized to the filtered count, so a search down to 6 or fewer rows
                // hides it.
                updateQuickScroll(foundAddresses.size());
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Gets the action bar lazily because the title may be set before setupActionBar has found it.
     * The title is wrapped in a font tag to render it white; the two-argument fromHtml overload
     * exists from API level N, and older devices use the one-argument form.
     */
    private void setActionBarTitle(String title) {
        try {
            if (actionBar == null) setupActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + title + "</font>", Html.FROM_HTML_MODE_COMPACT));
                } else {
                    actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + title + "</font>"));
                }
            }
        } catch (Exception exception) {
            // Falls back to a plain-text title if HTML parsing fails.
            actionBar.setTitle(title);
            Logger.error(logTag, "setActionBarTitle Exception: " + exception);
        }
    }

    /**
     * Decides the first display after loading. With contacts and a sync prompt due, it shows the
     * prompt and the list; with no contacts it hides the overlay and shows the info layout;
     * otherwise it shows the list. In every case it then signals onListReady.
     */
    private void handleArguments() {
        try {
            // A null result from the store is treated like an empty group.
            if (addresses == null)
                addresses = new ArrayList<>();
            if (addresses.size() > 0 && !settings.isUserLoggedIn(context) &&
                    !settings.isNeverAskUserAboutSync(context)) {
                infoLayout.setVisibility(View.GONE);
                showTrySyncOption();
                showAddresses();
            } else if (addresses.size() <= 0) {
                syncLoadingLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.VISIBLE);
            } else {
                infoLayout.setVisibility(View.GONE);
                showAddresses();
            }
            callbacks.onListReady();
        } catch (Exception exception) {
            Logger.error(logTag, "handleArguments Exception: " + exception);
            // Even if the prompt logic or the callback fails, the list is still shown.
            showAddresses();
        }
    }

    /**
     * Returns the host activity, or null once the fragment is detached; callers pair it with
     * isAdded before touching the activity.
     */
    private Activity getCurrentActivity() {
        FragmentActivity activity = getActivity();
        if (activity != null)
            return activity;
        return null;
    }

    /**
     * Shows the sync prompt and installs a checkbox listener. Checking "never ask" stores the
     * opt-out and hides the prompt and info layout 200 ms later on a Handler created on the main
     * thread. Unchecking does nothing.
     */
    private void showTrySyncOption() {
        try {
            trySyncLayout.setVisibility(View.VISIBLE);
            trySyncContainer.setVisibility(View.VISIBLE);
            neverAskCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                neverAskCheckBox.setChecked(true);
                                // Persisting the choice makes later refreshList and
                                // handleArguments calls skip the prompt.
                                settings.setNeverAskUserAboutSync(getCurrentActivity(), true);
                                trySyncLayout.setVisibility(View.GONE);
                                infoLayout.setVisibility(View.GONE);
                            }
                        }, 200);
                    }
                }
            });
        } catch (Exception exception) {
            Logger.error(logTag, "showTrySyncOption Exception: " + exception);
        }
    }

    /**
     * Quick scroll is shown only for more than 6 rows: 7 contacts show it and 6 hide and reset it.
     * It is always initialised against swipeListView and listAdapter, even when the grid is
     * showing. The view is looked up again if the field is null.
     */
    public void updateQuickScroll(int addressesSize) {
        if (addressesSize > 6) {
            if (quickScroll == null) {
                quickScroll = (QuickScroll) rootView.findViewById(R.id.quickscroll);
            }
            quickScroll.setVisibility(View.VISIBLE);
            quickScroll.init(3, swipeListView, listAdapter, 1);
            quickScroll.setFixedSize(1);
            quickScroll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48.0F);
        } else {
            quickScroll.setVisibility(View.GONE);
            quickScroll.reset();
        }
    }

    /**
     * Maps the saved theme color to the matching circular background drawable for the add button
     * by comparing resolved color values. A color with no match leaves the layout's default
     * background.
     */
    private void updateAddIconColor() {
        PrefStore settings = PrefStore.getInstance();
        int color = settings.getThemeColor(context);
        if (color == ContextCompat.getColor(context, R.color.black)) {
            addAddressButton.setBackgroundResource(R.drawable.black_circle);
        } else if (color == ContextCompat.getColor(context, R.color.ColorPrimary)) {
            addAddressButton.setBackgroundResource(R.drawable.l_blue_circle);
        } else if (color == ContextCompat.getColor(context, R.color.dark_green)) {
            addAddressButton.setBackgroundResource(R.drawable.dark_green_circle);
        } else if (color == ContextCompat.getColor(context, R.color.orange)) {
            addAddressButton.setBackgroundResource(R.drawable.orange_circle);
        } else if (color == ContextCompat.getColor(context, R.color.red)) {
            addAddressButton.setBackgroundResource(R.drawable.red_circle);
        } else if (color == ContextCompat.getColor(context, R.color.dark_grey)) {
            addAddressButton.setBackgroundResource(R.drawable.dark_gray_circle);
        } else if (color == ContextCompat.getColor(context, R.color.violet)) {
            addAddressButton.setBackgroundResource(R.drawable.violet_circle);
        } else if (color == ContextCompat.getColor(context, R.color.blue)) {
            addAddressButton.setBackgroundResource(R.drawable.blue_circle);
        }
    }

    /**
     * In debug mode the request registers a test device read from a string resource; otherwise it
     * uses a plain request. The ad view becomes visible only when onAdLoaded fires, so a failed
     * load leaves it as the layout defines it.
     */
    private void loadAd() {
        AdRequest adRequest;
        if (Logger.debugMode) {
            adRequest = new AdRequest.Builder().addTestDevice(context.getString(R.string.device_id_moto)).build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }
        adView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        adView.setFocusable(false);
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Asks before deleting; the message depends on how many rows are selected, with zero meaning
     * the whole group. The dialog cannot be dismissed without a choice. Yes shows the deleting
     * overlay and starts DeleteAddressesTask; No clears the selection and restores the search
     * menu.
     */
    private void confirmDeleteAll() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setMessage(MenuUtils.getDeleteMessage(selectedPositions.size(), context));
            dialog.setCancelable(false);
            dialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    syncLoadingLayout.setVisibility(View.VISIBLE);
                    syncLoadingText.setText(getResources().getString(R.string.deleting));
                    new DeleteAddressesTask().execute();
                }
            });
            dialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    handleBackPressed(true);
                    MenuUtils.showSearchMenu(optionsMenu, searchView, context);
                }
            });
            AlertDialog alert = dialog.create();
            alert.show();
            // Runs right after the dialog is shown, so the title returns from the selection count
            // to the group name while the dialog is open.
            setActionBarTitle(groupName);
        } catch (Exception exception) {
            Logger.error(logTag, "alertUser Exception: " + exception);
        }
    }

    /**
     * Turns the selection into contacts and removes them from storage. Each position is resolved
     * through the adapter, so it matches the filtered rows the user saw. For example, positions 0
     * and 2 delete those two rows, and an empty selection deletes every contact in addresses. With
     * no addresses at all it shows a toast and returns null.
     */
    private ArrayList<String> deleteSelectedAddresses() {
        try {
            if (addresses.size() > 0) {
                // Sized to the selection; it stays empty when nothing is selected, which selects
                // the delete-everything branch below.
                ArrayList<Contact> contacts = new ArrayList<>(selectedPositions.size());
                if (selectedPositions != null && selectedPositions.size() > 0) {
                    int i = 0;
                    String[] ids = new String[selectedPositions.size()];
                    for (int position : selectedPositions) {
                        Contact contact = (Contact) adapter.getItem(position);
                        contacts.add(contact);
                        ids[i++] = contact.getContactId();
                    }
                }
                Logger.debug(logTag, "income Add :" + addresses.size());
                if (contacts.size() > 0) {
                    // The list from getNames is what the host later receives through
                    // onAddressesDeleted. The contacts are detached from their groups before being
                    // removed from the stored-addresses key.
                    ArrayList<String> deletedIds = addressStore.getNames(contacts);
                    addressStore.removeGroupsForAddresses(contacts, context);
                    addressStore.removeAddressesFromKey(contacts, "Stored_addresses", context);
                    return deletedIds;
                } else {
                    ArrayList<String> deletedIds = addressStore.getNames(addresses);
                    addressStore.removeGroupsForAddresses(addresses, context);
                    addressStore.removeAddressesFromKey(addresses, "Stored_addresses", context);
                    return deletedIds;
                }
            } else {
                AppUtils.showToast(context, getResources().getString(R.string.please_add_addresses));
                return null;
            }
        } catch (Exception exception) {
            Logger.error(logTag, "deleteSelectedAddresses Exception: " + exception);
        }
        return null;
    }

    /**
     * Builds the list view for a non-empty list; for null or empty input it does nothing and
     * adapter stays as it was. When RatePrompt.shouldShowPrompt is true, listAdapter is wrapped in
     * inAdListAdapter and the swipe menu is not installed; otherwise the plain adapter gets the
     * swipe actions.
     */
    private void createAddressesListView(ArrayList<Contact> contacts) {
        try {
            if (contacts != null && contacts.size() != 0) {
                listLayout.setVisibility(View.VISIBLE);
                gridLayout.setVisibility(View.GONE);
                listAdapter = new inListAdapter(context, contacts, selectedPositions);
                adapter = listAdapter;
                final boolean useAdList = RatePrompt.getInstance(context).shouldShowPrompt();
                if (useAdList) {
                    inAdListAdapter adListAdapter = new inAdListAdapter(context, listAdapter);
                    swipeListView.setItemsCanFocus(true);
                    swipeListView.setAdapter(adListAdapter);
                } else {
                    swipeListView.setAdapter(listAdapter);
                    setupSwipeMenu();
                }
                // Called after listAdapter is assigned, since quick scroll is initialised with it.
                updateQuickScroll(contacts.size());
                syncLoadingLayout.setVisibility(View.GONE);
                swipeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        if (useAdList) {
                            // With the ad wrapper the list's positions are one ahead of
                            // listAdapter's, so position 3 in the list opens contact 2 of the
                            // adapter.
                            position = position - 1;
                        }
                        onAddressClicked((Contact) adapter.getItem(position), position, view, listAdapter);
                    }
                });
                // Set after setupSwipeMenu has run, so this listener replaces the one installed
                // there.
                swipeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                        if (useAdList) {
                            position = position - 1;
                        }
                        // Uses the same shifted position as clicks, so selectedPositions always
                        // holds listAdapter indexes.
                        selectAddress(position, view, listAdapter);
                        return true;
                    }
                });
            }
        } catch (Exception exception) {
            Logger.error(logTag, "createAddressesListView Exception: " + exception);
        }
    }

    /**
     * Builds the grid view for a non-empty list, loading the ad view under the same RatePrompt
     * condition the list uses for its ad wrapper. Grid positions map directly to adapter items, so
     * no offset is applied.
     */
    private void createAddressesGridView(final ArrayList<Contact> contacts) {
        try {
            if (contacts != null && contacts.size() != 0) {
                gridLayout.setVisibility(View.VISIBLE);
                listLayout.setVisibility(View.GONE);
                RatePrompt rate = RatePrompt.getInstance(context);
                if (rate.shouldShowPrompt()) {
                    loadAd();
                }
                final inGridAdapter gridAdapter = new inGridAdapter(context, contacts, selectedPositions);
                adapter = gridAdapter;
                gridView.setAdapter(gridAdapter);
                syncLoadingLayout.setVisibility(View.GONE);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        onAddressClicked((Contact) adapter.getItem(position), position, view, gridAdapter);
                    }
                });
                gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                        selectAddress(position, view, gridAdapter);
                        return true;
                    }
                });
            }
        } catch (Exception exception) {
            Logger.error(logTag, "createAddressesGridView Exception: " + exception);
        }
    }

    /**
     * Reads the saved view mode each time, fades in the chosen view and builds its adapter. The
     * other view's layout is hidden by the create method, and nothing is shown once the fragment
     * is detached.
     */
    private void showAddresses() {
        viewMode = addressStore.getSelectedView(context);
        try {
            if (getCurrentActivity() != null && isAdded()) {
                if (context.getResources().getString(R.string.grid_view).equals(viewMode)) {
                    crossFadeLoadingView(gridView);
                    createAddressesGridView(addresses);
                } else {
                    crossFadeLoadingView(swipeListView);
                    createAddressesListView(addresses);
                }
            }
        } catch (Exception exception) {
            Logger.error(logTag, "showAddresses Exception: " + exception);
        }
    }

    /**
     * Fades the given list or grid in from transparent over animationDuration; other views are not
     * animated.
     */
    private void crossFadeLoadingView(final AbsListView visibleView) {
        try {
            // Set the content view to 0% opacity but visible, so that it is visible
            // (but fully transparent) during the animation.
            visibleView.setAlpha(0f);
            visibleView.setVisibility(View.VISIBLE);
            // Animate the content view to 100% opacity, and clear any animation
            // listener set on the view.
            visibleView.animate().alpha(1f).setDuration(animationDuration).setListener(null);
        } catch (Exception exception) {
            Logger.error(logTag, "crossFadeLoadingView Exception: " + exception);
        }
    }

    /**
     * Installs two swipe actions of 70 dp each: index 0 routes to the contact's address and index
     * 1 calls its phone. Each parses the contact's JSON and shows a toast when the needed field is
     * missing. The swipe and menu-state listeners only log.
     */
    private void setupSwipeMenu() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem goItem = new SwipeMenuItem(context);
                goItem.setBackground(R.color.blue);
                goItem.setWidth(dpToPx(70));
                goItem.setIcon(R.drawable.ic_directions_black_24dp);
                menu.addMenuItem(goItem);
                SwipeMenuItem callItem = new SwipeMenuItem(context);
                callItem.setBackground(R.color.blue);
                callItem.setWidth(dpToPx(70));
                callItem.setIcon(R.drawable.ic_local_phone_black_24dp);
                menu.addMenuItem(callItem);
            }
        };
        swipeListView.setMenuCreator(creator);
        swipeListView.setSwipeDirection(-1);
        swipeListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                Toast toast;
                switch (index) {
                    // Reads the first entry of the "complete_address" array. Latitude and
                    // longitude stay 0 when the JSON is missing, and a JSON error is printed and
                    // treated as no address.
                    case 0:
                        // go
                        double lat = 0, lon = 0;
                        String address = null;
                        try {
                            // The swipe menu exists only without the ad wrapper, so the position
                            // maps directly to adapter items.
                            if (((Contact) adapter.getItem(position)).getAddressJson() != null) {
                                JSONObject object = (JSONObject) new JSONObject(((Contact) adapter.getItem(position)).getAddressJson()).
                                        getJSONArray("complete_address").get(0);
                                address = object.getString("address");
                                lat = object.getDouble("lat");
                                lon = object.getDouble("lng");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Only the address string decides whether routing starts; coordinates
                        // alone are not enough.
                        if (address != null && address.length() > 0) {
                            routeTo(address, lat, lon);
                        } else {
                            toast = Toast.makeText(context, R.string.address_not_found, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        break;
                    case 1:
                        // call
                        String phoneNumber = null;
                        try {
                            // Uses the first entry of "complete_address"'s sibling array
                            // "complete_phone", and an empty or missing number leads to the toast.
                            if (((Contact) adapter.getItem(position)).getPhoneJson() != null) {
                                JSONObject object = (JSONObject) new JSONObject(((Contact) adapter.getItem(position)).getPhoneJson()).
                                        getJSONArray("complete_phone").get(0);
                                phoneNumber = object.getString("phone");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (phoneNumber != null && phoneNumber.length() > 0) {
                            callNumber(phoneNumber);
                        } else {
                            toast = Toast.makeText(context, R.string.phone_not_found, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        break;
                }
                return false;
            }
        });
        swipeListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
                Logger.debug(logTag, "menu position start : " + position);
            }

            @Override
            public void onSwipeEnd(int position) {
                Logger.debug(logTag, "menu position end : " + position);
            }
        });
        swipeListView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
            @Override
            public void onMenuOpen(int position) {
                Logger.debug(logTag, "menu position open : " + position);
            }

            @Override
            public void onMenuClose(int position) {
                Logger.debug(logTag, "menu position close : " + position);
            }
        });
        swipeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id) {
                Toast.makeText(context, position + " long click", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
    }

    /**
     * Adds a row to the selection; a row that is already selected is ignored. It enters selection
     * mode, refreshes the adapter so the row is highlighted, switches to the selection menu and
     * shows the count as the title, so a third selection shows "3".
     */
    private void selectAddress(int position, View view, Adapter adapter) {
        if (selectedPositions.contains(position)) {
            return;
        }
        selectionMode = true;
        selectedPositions.add(position);
        ((BaseAdapter) adapter).notifyDataSetChanged();
        selectedViews.add(view);
        MenuUtils.updateDeleteGroupVisibility(optionsMenu, groupName, context);
        MenuUtils.showDefaultMenu(optionsMenu, searchView);
        setActionBarTitle("" + selectedPositions.size());
    }

    /**
     * Removes a selected row or adds an unselected one. Removal uses an Integer object so the
     * value is removed, not the index: with [5, 2], removing position 2 leaves [5]. When the last
     * row is removed, the group title, search menu and normal click behaviour return.
     */
    private void toggleAddressSelection(int position, View view, Adapter adapter) {
        if (selectedPositions.contains(position)) {
            selectedPositions.remove((Integer) position);
            ((BaseAdapter) adapter).notifyDataSetChanged();
            setActionBarTitle("" + selectedPositions.size());
            if (selectedPositions.size() == 0) {
                ((AppCompatActivity) getCurrentActivity()).getSupportActionBar().setTitle(groupName);
                MenuUtils.showSearchMenu(optionsMenu, searchView, context);
                selectionMode = false;
            }
        } else {
            selectAddress(position, view, adapter);
        }
    }

    /**
     * Ignores clicks when clickable is false; in selection mode a click toggles the row, otherwise
     * it opens the contact.
     */
    private void onAddressClicked(Contact contact, int position, View view, Adapter adapter) {
        if (!clickable) return;
        if (selectionMode) {
            toggleAddressSelection(position, view, adapter);
        } else {
            showAddress(contact);
        }
    }

    /**
     * Picks one of three directions intents. When location and both points have non-zero
     * coordinates it routes between coordinates; when a location exists but any coordinate is 0 it
     * routes to the address text, which must then be present; without a location it starts
     * navigation by address. Any coordinate exactly 0 counts as missing. routeTo always passes a
     * null location, so calls from this class take the navigation branch.
     */
    private void routeNow(GeoPoint location, GeoPoint destination, String address) {
        try {
            Intent mapsIntent;
            if (location != null) {
                double latitude1 = location.getLatitude();
                double longitude1 = location.getLongitude();
                double latitude2 = destination.getLatitude();
                double longitude2 = destination.getLongitude();
                if (latitude1 != 0 && longitude1 != 0 && latitude2 != 0 && longitude2 != 0) {
                    mapsIntent = MapUtil.buildDirectionsIntentToCoords(latitude1, longitude1, latitude2, longitude2);
                } else {
                    if (address == null) {
                        AppUtils.showToast(context, getResources().getString(R.string.provide_address));
                        return;
                    }
                    mapsIntent = MapUtil.buildDirectionsIntentToAddress(latitude1, longitude1, address);
                }
            } else {
                if (address == null) return;
                mapsIntent = MapUtil.buildNavigationIntent(address);
            }
            startActivity(mapsIntent);
        } catch (Exception exception) {
            Logger.error(logTag, "routeNow Exception: " + exception);
        }
    }

    /**
     * Shows a wait toast before routing. The coordinates only fill the destination point, which
     * the null-location branch of routeNow does not read.
     */
    private void routeTo(String address, double latitude, double longitude) {
        try {
            AppUtils.showToast(context, getResources().getString(R.string.please_wait));
            GeoPoint destination = new GeoPoint(latitude, longitude);
            routeNow(null, destination, address);
        } catch (Exception exception) {
            Logger.error(logTag, "route Exception: " + exception);
        }
    }

    /**
     * Hands a tel: URI to whichever app handles ACTION_VIEW for it; a missing handler throws, and
     * the exception is logged.
     */
    private void callNumber(String phoneNumber) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        } catch (Exception exception) {
            Logger.error(logTag, "call Exception: " + exception);
        }
    }

    /**
     * Converts density-independent pixels to pixels for the current screen and truncates: 70 dp at
     * density 2.0 gives 140 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Opens the contact's detail screen with request code 103. It is started through the activity,
     * so the result goes to the activity's onActivityResult, not the fragment's.
     */
    private void showAddress(Contact contact) {
        Logger.debug(logTag, "FIND  showAddress");
        Activity activity = getCurrentActivity();
        if (activity != null && isAdded()) {
            Intent preview = new Intent(context, AddressScreen.class);
            preview.putExtra("complete_address", contact);
            activity.startActivityForResult(preview, 103);
            activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    }

    /**
     * Shares only when stored addresses exist. One or more selected rows are shared as resolved
     * through the adapter; with no selection, the whole group is shared.
     */
    private void handleShareContact() {
        try {
            if (AppUtils.getAddressCount(context) > 0) {
                if (selectedPositions.size() > 0 && selectedPositions.size() == 1) {
                    Contact contact = (Contact) adapter.getItem(selectedPositions.get(0));
                    ArrayList<Contact> selectedAddresses = new ArrayList<>();
                    selectedAddresses.add(contact);
                    shareAddresses(selectedAddresses);
                } else if (selectedPositions.size() > 1) {
                    ArrayList<Contact> selectedAddresses = new ArrayList<>();
                    for (int i = 0; i < selectedPositions.size(); i++) {
                        selectedAddresses.add((Contact) adapter.getItem(selectedPositions.get(i)));
                    }
                    shareAddresses(selectedAddresses);
                } else {
                    if (addresses.size() > 0)
                        shareAddresses(addresses);
                }
            }
        } catch (Exception exception) {
            Logger.error(logTag, "handleShareContact exception: " + exception);
        }
    }

    /**
     * Sends the formatted text through an ACTION_SEND plain-text intent; when the text is empty
     * nothing is sent.
     */
    private void shareAddresses(ArrayList<Contact> addresses) {
        String formattedAddresses = ContactsManager.formatAddresses(addresses);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        if (formattedAddresses.length() > 0) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, formattedAddresses);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }
    }

    /**
     * Opens the create-contact screen with request code 102, using the activity as with
     * showAddress. The current group name is passed unless the all-addresses view is shown, so a
     * contact created inside a group can start in that group.
     */
    private void openCreateAddress() {
        try {
            Activity activity = getCurrentActivity();
            if (activity != null && isAdded()) {
                Intent createAddress = new Intent(context, ModifyAddress.class);
                createAddress.putExtra("create_address", "manually_enter_address");
                createAddress.putExtra("title", getResources().getString(R.string.add_address));
                if (!getResources().getString(R.string.stored_addresses).equals(groupName))
                    createAddress.putExtra("groupname_when_creating_address", groupName);
                activity.startActivityForResult(createAddress, 102);
                activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        } catch (Exception exception) {
            Logger.error(logTag, "createAddress exception: " + exception);
        }
    }

    /**
     * Requires an AppCompatActivity host; while detached, actionBar stays null and
     * setActionBarTitle retries later.
     */
    private void setupActionBar() {
        Activity activity = getCurrentActivity();
        if (activity != null && isAdded()) {
            actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        }
    }

    /**
     * Removes the current group from every contact in addresses: it drops the membership in
     * storage, removes the name from the contact's group list and saves the contact. It then
     * removes the group name from the group registry key, records it under the removed-groups key
     * and notifies the host.
     */
    @Override
    public void deleteGroupAddresses() {
        try {
            // Captures the group name once so every storage call in the loop uses the same key.
            String groupName = this.groupName;
            for (Contact contact : addresses) {
                String id = contact.getContactId();
                addressStore.removeFromGroup(groupName, id, context);
                ArrayList<String> groups = contact.getGroups();
                groups.remove(groupName);
                contact.setGroups(groups);
                addressStore.updateAddress(contact, context);
            }
            addressStore.removeFromGroup("batman.android.addressbooks_GROUPS", this.groupName, context);
            addressStore.addToStorage("batman.android.addressbooks_REMOVED_GROUPS", this.groupName, context);
            callbacks.onGroupDeleted();
        } catch (Exception exception) {
            Logger.error(logTag, "onDeletePressed Exception: " + exception);
        }
    }

    /**
     * Dispatches the add and sync buttons by view id. Try-sync respects clickable, and "later"
     * hides the prompt only for now without storing an opt-out.
     */
    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.add_address:
                    openCreateAddress();
                    break;
                case R.id.try_it_sync:
                    if (clickable) {
                        callbacks.onTrySyncPressed();
                    }
                    break;
                case R.id.later_sync:
                    trySyncContainer.setVisibility(View.GONE);
                    break;
            }
        } catch (Exception exception) {
            Logger.error(logTag, "onClick Exception: " + exception);
        }
    }
}
