/*
 * Shows a dialog that fetches device contacts through a background service, lists them for
 * multi-selection and saves the chosen ones, or all of them, into the address cache. On view
 * creation it registers a local broadcast receiver for the "Stored_addresses" action and starts
 * AccessContactsService. The receiver passes the parcelable list to onContactsFetched, which sorts
 * it, shows it and wires row taps to toggleSelection. The OK button runs ContactsImportTask, which
 * saves contacts and their groups off the main thread, then shows a toast, dismisses the dialog
 * and reports the stored ids to the hosting activity. The contact list and selection set are read
 * by both the UI thread and that task.
 */
package batman.android.addressbook.contacts;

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
import batman.android.addressbook.adapter.Contact;
import batman.android.addressbook.support.AddressCache;
import batman.android.addressbook.support.AppUtils;
import batman.android.addressbook.support.Logger;
import batman.android.addressbook.support.SuggestionStore;
import batman.android.addressbook.ui.LabelHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ImportContactsFragment extends DialogFragment implements View.OnClickListener {

    private ListView contactsList = null;
    private TextView storeButton, cancelButton, errorText = null;
    private View loadingSpinner = null;
    private String tag = "ImportContactsFragment";
    /**
     * Sorted list behind the adapter; every index in selectedIndices is a position in this list,
     * so both must stay in the same order.
     */
    private ArrayList<Contact> contacts = null;
    private Context context = null;
    /**
     * Fade length in milliseconds, taken from the platform short animation time in onCreateView.
     */
    private int animDuration = 0;
    /**
     * Positions of tapped rows; an empty set means store every contact. It is created only when
     * onContactsFetched gets a non-empty list, so it is null before that.
     */
    private Set<Integer> selectedIndices = null;
    private ContactsImportListener importListener;
    /**
     * Kept so onDestroyView unregisters the same instance that startContactsService registered.
     */
    private ContactsReceiver contactsReceiver = null;

    /**
     * Implemented by the hosting activity to learn which contact ids were saved; it receives null
     * when saving threw.
     */
    public interface ContactsImportListener {

        public void onContactsStored(Set<String> contactIds);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.import_contacts_dialog, container, false);

        storeButton = (TextView) view.findViewById(R.id.list_ok_button);
        cancelButton = (TextView) view.findViewById(R.id.list_cancel_button);
        errorText = (TextView) view.findViewById(R.id.extractedcontacts_list_error);
        contactsList = (ListView) view.findViewById(R.id.extractedcontacts_list);
        loadingSpinner = view.findViewById(R.id.loading_spinner);

        storeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        context = getContext();
        // The cast throws ClassCastException if the hosting activity does not implement
        // ContactsImportListener.
        importListener = (ContactsImportListener) getActivity();

        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // An outside tap cannot close the dialog, so it stays open while the fetch runs.
        getDialog().setCanceledOnTouchOutside(false);

        // The spinner stays up until onContactsFetched either fades in the list or shows the error
        // text.
        loadingSpinner.setVisibility(View.VISIBLE);
        startContactsService();
        return view;
    }

    /**
     * The receiver is registered before the service starts, because LocalBroadcastManager only
     * delivers to receivers that are already registered. The action name is also the extra key
     * that ContactsReceiver reads.
     */
    private void startContactsService() {
        IntentFilter filter = new IntentFilter("Stored_addresses");
        contactsReceiver = new ContactsReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(contactsReceiver, filter);
        Intent intentService = new Intent(context, AccessContactsService.class);
        context.startService(intentService);
        Logger.debug(tag, "Calling AccessContactsService");
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so a later broadcast no longer reaches this
        // fragment's views.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(contactsReceiver);
        super.onDestroyView();
    }

    /**
     * Shows the contacts received within the broadcast, or the error text if there are none.
     *
     * @param importedContacts contacts sent by AccessContactsService
     */
    public void onContactsFetched(ArrayList<Contact> importedContacts) {
        try {
            // Sorting happens before any row can be tapped, so the recorded positions match the
            // adapter order.
            this.contacts = AppUtils.sortByName(importedContacts, context);
            if (contacts != null && contacts.size() > 0) {
                // The title shows the fetched count followed by the contacts string. For example,
                // 12 fetched gives 12 and then that text.
                getDialog().getWindow().setTitle(contacts.size() + " " + getResources().getString(R.string.contacts));
                crossFadeList();
                ContactsAdapter contactAdapter = new ContactsAdapter(context, contacts);
                contactsList.setAdapter(contactAdapter);
                // Multiple choice mode keeps the checked look of each row, while selectedIndices
                // keeps the positions used when saving.
                contactsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                // A fresh empty set means nothing is chosen yet, which storeAddresses treats as
                // store all.
                selectedIndices = new HashSet<>();
                contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                        toggleSelection(view, index);
                    }
                });
            } else {
                // Null or empty results leave the list hidden and selectedIndices unset.
                loadingSpinner.setVisibility(View.GONE);
                errorText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // A failure here is only logged, and the dialog keeps whatever state it had reached.
            Logger.error(tag, "contactsFetched Exception: " + e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The Material alert theme exists only from Lollipop, so older versions keep the default
        // dialog style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // This title stays until onContactsFetched replaces it with the count.
        dialog.setTitle(getResources().getString(R.string.import_from_contacts));
        return dialog;
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this listener, and any other view id is ignored.
        switch (view.getId()) {
            case R.id.list_ok_button:
                startStoring();
                break;
            case R.id.list_cancel_button:
                dismiss();
                break;
        }
    }

    /**
     * Cancel and OK button visibility.
     * Hides the ContactList layout and shows the progress bar
     */
    private void startStoring() {
        // Disabling OK and hiding Cancel stops a second save and stops dismissal by button while
        // the task runs.
        storeButton.setText(context.getResources().getString(R.string.storing));
        storeButton.setEnabled(false);
        cancelButton.setVisibility(View.GONE);
        // The list is hidden while the fade restores its alpha to 1, so it is opaque if it is
        // shown again.
        contactsList.setAlpha(0f);
        contactsList.setVisibility(View.GONE);
        contactsList.animate().alpha(1f).setDuration(animDuration).setListener(null);
        loadingSpinner.setVisibility(View.VISIBLE);
        new ContactsImportTask().execute();
    }

    /**
     * Runs the save on a background thread, then reports the result on the main thread through
     * showImportResult.
     */
    class ContactsImportTask extends AsyncTask<Void, Void, Set<String>> {

        @Override
        protected Set<String> doInBackground(Void... voids) {
            return storeContacts(voids);
        }

        @Override
        protected void onPostExecute(Set<String> contactIds) {
            showImportResult(contactIds);
        }

        /**
         * Stores the selected contacts, or all of them when none is selected.
         *
         * @param voids function arguments
         */
        protected Set<String> storeContacts(Void... voids) {
            // The varargs are not used; the work reads the fragment's contacts and
            // selectedIndices.
            return storeAddresses();
        }

        /**
         * Show toast message and dismisses the dialog
         */
        protected void showImportResult(Set<String> contactIds) {

            // An empty selection means every contact was stored, so the count comes from the whole
            // list. For example, 12 fetched and none tapped gives 12.
            // A failed store (null ids) shows the error text instead.
            int contactSize = selectedIndices.isEmpty() ? contacts.size() : selectedIndices.size();
            AppUtils.showShortToast(context, contactIds == null ? getResources().getString(R.string.error_msg_try_again) :
                    contactSize + " " + getResources().getString(R.string.contacts) + " " + getResources().getString(R.string.imported));
            // The dialog is dismissed first, then the activity callback gets the ids, or null
            // after a failed save.
            dismiss();
            importListener.onContactsStored(contactIds);
        }
    }

    /**
     * Receives the service broadcast on the main thread, since LocalBroadcastManager delivers
     * through the main looper, and passes the list on.
     */
    private class ContactsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context cont, Intent intent) {
            try {
                Log.d(tag, "All Contacts received.");
                if (intent != null) {
                    // If the extra is missing this gives null, and it is passed on unchanged.
                    ArrayList<Contact> importedContacts = intent.getParcelableArrayListExtra("Stored_addresses");
                    onContactsFetched(importedContacts);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Runs on the background thread. With no selection it saves the whole list; otherwise it
     * copies the chosen positions into a new list and saves that. It returns the saved ids, or
     * null if any step throws. The ids form a set, so duplicates collapse: two contacts sharing
     * one id give a set of size 1.
     */
    private Set<String> storeAddresses() {

        try {
            AddressCache addressCache = AddressCache.getInstance();
            Set<String> contactIds = new HashSet<>();
            if (selectedIndices.isEmpty()) {
                addressCache.saveAddresses(contacts, context);
                storeGroups(contacts, addressCache, context);
                for (Contact contact : contacts) {
                    contactIds.add(contact.getContactId());
                }
            } else {

                ArrayList<Contact> requiredContacts = new ArrayList<>(selectedIndices.size());
                // HashSet iteration order is unspecified, so requiredContacts is not in list
                // order.
                for (int index : selectedIndices) {
                    Contact contact = contacts.get(index);
                    contactIds.add(contact.getContactId());
                    requiredContacts.add(contact);
                }
                addressCache.saveAddresses(requiredContacts, context);
                storeGroups(requiredContacts, addressCache, context);
            }

            return contactIds;

        } catch (Exception e) {
            Logger.error(tag, "storeAddress Exception: " + e);
        }
        return null;
    }

    /**
     * Hides the spinner, shows OK, and fades the list from alpha 0 to 1 over animDuration.
     */
    private void crossFadeList() {
        try {
            loadingSpinner.setVisibility(View.GONE);
            storeButton.setVisibility(View.VISIBLE);
            contactsList.setAlpha(0f);
            contactsList.setVisibility(View.VISIBLE);
            contactsList.animate().alpha(1f).setDuration(animDuration).setListener(null);
        } catch (Exception e) {
            Logger.error(tag, "crossFadeAddressesList Exception: " + e);
        }
    }

    /**
     * Flips one position in the set, then updates the button and title. Zero selections returns to
     * store all with the plain contacts title. One selection uses the singular contact string.
     * More selections use the plural. For example, tapping rows 3 and 5 gives 2, then the contacts
     * string, then the selected string.
     */
    private void toggleSelection(View view, int index) {

        if (selectedIndices.contains(index)) {
            // index is boxed to an Integer here, so this removes that element from the set.
            selectedIndices.remove(index);
        } else {
            selectedIndices.add(index);
        }
        int selectCount = selectedIndices.size();

        String selectString = getResources().getString(R.string.selected);

        if (selectCount == 0) {
            storeButton.setText(getResources().getString(R.string.store_all));
            getDialog().getWindow().setTitle(getResources().getString(R.string.contacts));
        } else if (selectCount == 1) {
            storeButton.setText(getResources().getString(R.string.store));
            getDialog().getWindow().setTitle(selectCount + " " + getResources().getString(R.string.contact) + " " + selectString);
        } else {
            storeButton.setText(getResources().getString(R.string.store));
            getDialog().getWindow().setTitle(selectCount + " " + getResources().getString(R.string.contacts) + " " + selectString);
        }
    }

    /**
     * For each contact, records each of its groups against the contact id, and adds any group
     * LabelHelper does not know to the group suggestions. Contacts with null groups are skipped.
     */
    private static void storeGroups(ArrayList<Contact> contacts, AddressCache addressCache, Context context) {
        for (Contact contact : contacts) {
            ArrayList<String> groups = contact.getGroups();
            if (groups == null) {
                continue;
            }
            for (String group : groups) {
                addressCache.addToStorage(group, contact.getContactId(), context);
                if (!LabelHelper.isGroupAvailable(group, context)) {
                    SuggestionStore.getInstance().addEntry("batman.android.addressbooks_GROUPS", group, context);
                }
            }
        }
    }
}
