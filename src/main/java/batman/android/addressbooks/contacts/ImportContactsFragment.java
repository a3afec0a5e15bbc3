/*
 * Shows a dialog that loads the device contacts through a background service, lets the user tick
 * some of them, stores them in the address cache and reports the stored contact IDs to the host
 * activity. onCreateView wires the views and registers a local broadcast receiver, then starts
 * AccessContactsService. The service's "Stored_addresses" broadcast carries the list to
 * showContacts, which sorts it and fills the list view. Taps toggle positions in selectedIndexes.
 * The OK button runs ImportTask, which stores every contact when nothing is ticked and only the
 * ticked positions otherwise. When the task ends, onStoreFinished shows a toast, closes the dialog
 * and calls ImportCallback.
 */
package batman.android.addressbooks.contacts;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import batman.android.addressbook.R;
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.util.AddressCache;
import batman.android.addressbooks.util.AppUtils;
import batman.android.addressbooks.util.GroupStorage;
import batman.android.addressbooks.util.Logger;
import batman.android.addressbooks.view.GroupHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ImportContactsFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Implemented by the host activity, which onCreateView casts getActivity() to. It receives the
     * IDs of the contacts just stored, or null when storeAddresses caught an exception.
     */
    public interface ImportCallback {
        void onContactsImported(Set<String> result);
    }

    private String tag = "ImportContactsFragment";
    private TextView cancelButton, okButton, errorView;
    private ListView addressList;
    private Context context;
    private ImportCallback listener; // Reference to activity or fragment
    private int animDuration;
    private View loadingSpinner = null;
    /**
     * Positions in the sorted contacts list that the user has ticked; null until showContacts gets
     * a non-empty list. An empty set means "store all".
     */
    private Set<Integer> selectedIndexes = null;
    /**
     * Sorted copy of the broadcast list; every position in selectedIndexes indexes into it.
     */
    private ArrayList<Address> contacts = null;
    private StoredAddressesReceiver storedAddressesReceiver = null;

    /**
     * Called from the receiver with the service's list. A non-empty sorted list sets the title to
     * its count (12 contacts gives "12 " plus the contacts string), fades the list in and resets
     * the selection. A null or empty result hides the spinner and shows the error text. Any
     * exception is only logged.
     */
    public void showContacts(ArrayList<Address> addresses) {
        try {
            contacts = AppUtils.sortByName(addresses, context);

            if (contacts != null && contacts.size() > 0) {
                getDialog().getWindow().setTitle(contacts.size() + " " + getResources().getString(R.string.contacts));
                crossFadeAddressesList();
                // Setup contact-list
                ContactsAdapter contactAdapter = new ContactsAdapter(context, contacts);
                addressList.setAdapter(contactAdapter);
                addressList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                // A fresh set means each newly shown list starts with nothing ticked, so OK stores
                // all until the user picks.
                selectedIndexes = new HashSet<>();
                addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        toggleSelection(view, position);
                    }
                });
            } else {
                loadingSpinner.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.error(tag, "contactsFetched Exception: " + e);
        }
    }

    /**
     * Adds or removes the tapped position, then relabels the button and title. Zero ticked
     * restores the store-all label and the plain title. One uses the singular contact word. Three
     * gives "3 " plus the plural word and the selected word.
     */
    private void toggleSelection(View view, int pos) {
        if (selectedIndexes.contains(pos)) {
            // Set<Integer> has only remove(Object), so pos is boxed and the value is removed, not
            // an element at an index.
            selectedIndexes.remove(pos);
        } else {
            selectedIndexes.add(pos);
        }
        int numSelected = selectedIndexes.size();
        String selectedText = getResources().getString(R.string.selected);

        if (numSelected == 0) {
            okButton.setText(getResources().getString(R.string.store_all));
            getDialog().getWindow().setTitle(getResources().getString(R.string.contacts));
        } else if (numSelected == 1) {
            okButton.setText(getResources().getString(R.string.store));
            getDialog().getWindow().setTitle(numSelected + " " + getResources().getString(R.string.contact) + " "
                    + selectedText);
        } else {
            okButton.setText(getResources().getString(R.string.store));
            getDialog().getWindow().setTitle(numSelected + " " + getResources().getString(R.string.contacts) + " "
                    + selectedText);
        }
    }

    /**
     * For each address, records its contact ID under each of its group names in the cache. Any
     * group name GroupHelper does not know yet is added to GroupStorage's group list. Addresses
     * whose groups are null are skipped.
     */
    private void saveContactGroups(ArrayList<Address> addresses, AddressCache addressCache, Context context) {
        for (Address address : addresses) {
            ArrayList<String> groups = address.getGroups();
            if (groups == null)
                continue;
            for (String group : groups) {
                addressCache.addToStorage(group, address.getContactId(), context);
                if (!GroupHelper.groupExists(group, context)) {
                    GroupStorage.getInstance().addToGroup("batman.android.addressbooks_GROUPS", group, context);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vw = inflater.inflate(R.layout.import_contacts_dialog, container, false);

        okButton = (TextView) vw.findViewById(R.id.list_ok_button);
        cancelButton = (TextView) vw.findViewById(R.id.list_cancel_button);
        errorView = (TextView) vw.findViewById(R.id.extractedcontacts_list_error);
        addressList = (ListView) vw.findViewById(R.id.extractedcontacts_list);
        loadingSpinner = vw.findViewById(R.id.loading_spinner);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        context = getContext();

        // Throws ClassCastException if the host activity does not implement ImportCallback.
        listener = (ImportCallback) getActivity();
        // System short animation time, used by the list fades.
        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        getDialog().setCanceledOnTouchOutside(false); // Outside touch is not allowed

        loadingSpinner.setVisibility(View.VISIBLE); // Show circular progress-bar

        // The receiver is registered before the service is started, so a broadcast sent as soon as
        // the service runs still reaches showContacts.
        startContactAccess();

        return vw;
    }

    private void startContactAccess() {   // Call Background service to get contacts
        // The action string matches the extra name read in onReceive.
        IntentFilter intentFilter = new IntentFilter("Stored_addresses");
        storedAddressesReceiver = new StoredAddressesReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(storedAddressesReceiver, intentFilter);
        // start background access service
        Intent intent = new Intent(context, AccessContactsService.class);
        context.startService(intent);
        Logger.debug(tag, "Calling AccessContactsService");
        // AccessContactsService broadcasts "Stored_addresses" and StoredAddressesReceiver receives it.
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so showContacts can touch views here. The
     * parcelable list is read from the "Stored_addresses" extra, and any exception is swallowed.
     */
    private class StoredAddressesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.d(tag, "All Contacts received.");
                if (intent != null) {
                    ArrayList<Address> list = intent.getParcelableArrayListExtra("Stored_addresses");
                    showContacts(list);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Hides the spinner, shows the OK button and fades the list from transparent to opaque over
     * animDuration. Alpha is set to 0 before the list becomes visible, so it never shows one fully
     * opaque frame.
     */
    private void crossFadeAddressesList() {
        try {
            loadingSpinner.setVisibility(View.GONE);
            okButton.setVisibility(View.VISIBLE);
            // Cross-fade address list
            addressList.setAlpha(0);
            addressList.setVisibility(View.VISIBLE);
            addressList.animate().alpha(1f).setDuration(animDuration).setListener(null);
        } catch (Exception e) {
            Logger.error(tag, "crossFadeAddressesList Exception: " + e);
        }
    }

    /**
     * Locks the dialog while storing: the OK button shows the storing text and is disabled so a
     * second tap cannot start another task, and Cancel is hidden. The list is hidden and the
     * spinner shown, then ImportTask runs.
     */
    private void startStoring() {
        okButton.setText(context.getResources().getString(R.string.storing));
        okButton.setEnabled(false);
        cancelButton.setVisibility(View.GONE);
        // Hide the address list
        addressList.setAlpha(0);
        addressList.setVisibility(View.GONE);
        addressList.animate().alpha(1f).setDuration(animDuration).setListener(null);
        // Show circular progress-bar
        loadingSpinner.setVisibility(View.VISIBLE);
        new ImportTask().execute();
    }

    /**
     * Runs storeAddresses on a background thread and hands its result to onStoreFinished on the
     * main thread.
     */
    class ImportTask extends AsyncTask<Void, Void, Set<String>> {

        @Override
        protected Set<String> doInBackground(Void... voids) {
            return storeAddresses();
        }

        @Override
        protected void onPostExecute(Set<String> result) {
            onStoreFinished(result);
        }
    }

    /**
     * An empty selection stores the whole sorted list. Otherwise the ticked positions are copied
     * into a new list in set iteration order. In both cases the addresses are inserted, their
     * groups saved and their contact IDs collected into a set, so duplicate IDs collapse. Any
     * exception is logged and null is returned.
     */
    private Set<String> storeAddresses() {
        try {
            AddressCache addressCache = AddressCache.getInstance();
            Set<String> addressIds = new HashSet<>();
            if (selectedIndexes.isEmpty()) { // Store all
                addressCache.insertAddresses(contacts, context);
                saveContactGroups(contacts, addressCache, context);
                for (Address address : contacts) {
                    addressIds.add(address.getContactId());
                }
            } else { // Store selected
                ArrayList<Address> list = new ArrayList<>(selectedIndexes.size());
                for (int pos : selectedIndexes) {
                    Address address = contacts.get(pos);
                    addressIds.add(address.getContactId());
                    list.add(address);
                }
                addressCache.insertAddresses(list, context);
                saveContactGroups(list, addressCache, context);
            }
            return addressIds;
        } catch (Exception e) {
            Logger.error(tag, "storeAddress Exception: " + e);
        }
        return null;
    }

    /**
     * The toast count is the selection size, or the full list size when nothing is ticked, not the
     * size of the returned set. Five ticked positions report 5 even if two share a contact ID.
     */
    private void onStoreFinished(Set<String> addressIds) {
        // Display number of contacts imported
        int numImported;
        if (selectedIndexes.isEmpty()) {
            numImported = contacts.size();
        } else {
            numImported = selectedIndexes.size();
        }
        AppUtils.showShortToast(context, numImported + " " + getResources().getString(R.string.contacts) + " "
                + getResources().getString(R.string.imported));

        // The dialog is dismissed before the callback, so the activity is notified while the
        // dialog is already closing.
        dismiss(); // Close dialog

        listener.onContactsImported(addressIds);
    }

    @Override
    public void onDestroyView() {
        // Unregisters the receiver from startContactAccess, so a later broadcast no longer reaches
        // this fragment after its views are gone.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(storedAddressesReceiver);
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Material alert dialog theme on Lollipop and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        // setStyle runs before super.onCreateDialog, which builds the dialog with the style then
        // set.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getResources().getString(R.string.import_from_contacts));
        return dialog;
    }

    @Override
    public void onClick(View view) {
        // OK stores the ticked contacts, or all of them. Cancel only closes the dialog;
        // onDestroyView still unregisters the receiver.
        switch (view.getId()) {
            case R.id.list_ok_button:
                startStoring();
                break;
            case R.id.list_cancel_button:
                dismiss();
                break;
        }
    }
}
