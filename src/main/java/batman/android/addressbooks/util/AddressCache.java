/*
 * Keeps a singleton in-memory layer over the AddressBookStore database and the default
 * SharedPreferences. Addresses that are loaded or written are held in addressMap by contact id.
 * The full list, sorted by the saved sort option, stays in cachedAddresses until clearCache drops
 * it; the store, insert and key-removal methods call clearCache after changing data. Sets of
 * contact ids are kept per preference key, such as "Stored_addresses" or a group name.
 * getPermanentlyStoredIds and permanentlyStoreIds prefix that key with the selected account name
 * and mirror each set in storedIdsByKey or accountStoredIds. The buffer methods read and write the
 * same preferences under the raw key, with no prefix and no in-memory copy.
 */
package batman.android.addressbooks.util;

import android.content.Context;
import android.preference.PreferenceManager;

import batman.android.addressbook.R;
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.database.AddressBookStore;
import batman.android.addressbooks.sorting.AddressSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AddressCache {
    /**
     * Created lazily by getInstance and shared by all callers, so the maps below are process-wide
     * state.
     */
    private static AddressCache instance;

    private final String tag = AddressCache.class.getSimpleName();
    /**
     * Contact id to Address. storeAddress and updateAddress pick update or insert by containsKey
     * here, so an id not yet loaded into this map takes the insert path.
     */
    private Map<String, Address> addressMap = new HashMap<String, Address>();

    /**
     * Full sorted list built by getAllSortedAddresses; null means it must be rebuilt on the next
     * call. getAllAddressesFromDb also returns it when set.
     */
    private ArrayList<Address> cachedAddresses = null;
    /**
     * Id sets for plain keys, used when no account is selected; a null value makes
     * getPermanentlyStoredIds reread preferences.
     */
    private Map<String, Set<String>> storedIdsByKey = new HashMap<String, Set<String>>();
    /**
     * Id sets keyed by account name followed by the key, e.g. "acc" and "Friends" give
     * "accFriends".
     */
    private Map<String, Set<String>> accountStoredIds = new HashMap<String, Set<String>>();
    /**
     * Checked by getIntPref before preferences; a value here overrides the stored one.
     */
    private Map<String, Integer> cachedIntValues = new HashMap<String, Integer>();

    /**
     * In-memory copy of the "dbUpdatedStatus" preference; once true, isDbUpdated answers without
     * reading preferences.
     */
    private boolean dbUpdated = false;

    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized AddressCache getInstance()
    {
        if (instance == null) {
            instance = new AddressCache();
        }
        return instance;
    }

    /**
     * Returns the sorted cached list if present; otherwise reads every row from the store without
     * caching or sorting it. Any exception gives null.
     */
    public ArrayList<Address> getAllAddressesFromDb(Context context)
    {
        try {
            if (cachedAddresses != null) {
                return cachedAddresses;
            }
            AddressBookStore store = new AddressBookStore(context);
            return store.readAllAddresses();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes the id set for the key, loads those addresses, and sorts them by the saved option. The
     * result is not kept in cachedAddresses. It returns null when loading fails or throws.
     */
    public ArrayList<Address> getSortedAddresses(String key, Context context)
    {
        ArrayList<Address> addresses;

        try {
            Set<String> ids = getPermanentlyStoredIds(key, context);
            int sortOption = getSortingOption(context);
            addresses = loadAddressesFromDb(ids, context);
            if (addresses != null) {
                return  AddressSorter.sortByMode(addresses, sortOption);
            }
        } catch (Exception e) {
            Logger.error(tag, "getSortedAddresses Exception: " + e);
        }
        return null;
    }

    /**
     * When addressMap is empty, reads all rows for the given ids in one store call and seeds the
     * map. Otherwise it resolves each id through getAddress, which reads the database only for
     * misses. Example: a first call with {a, b} queries the store once; a later call with {a, c}
     * takes a from the map and reads c alone. A null ids set throws inside the try and yields
     * null.
     */
    public ArrayList<Address> loadAddressesFromDb(Set<String> ids, Context context)
    {
        ArrayList<Address> addresses;

        try {
            if (addressMap == null || addressMap.isEmpty()) {
                Logger.debug(tag,"reading here 0");
                AddressBookStore store = new AddressBookStore(context);
                addresses = store.readAllAddresses(ids.toArray(new String[ids.size()]));
                Logger.debug(tag,"reading here 1");
                if (addresses == null) {
                    return null;
                }
                cacheAddresses(addresses);
                Logger.debug(tag,"reading here 2");
            } else {
                // Ids that resolve to no address are dropped here, so the list can be shorter than
                // ids.
                addresses = loadAddressesByIds(ids, context);
            }
            return addresses;
        } catch (Exception e) {
            Logger.error(tag, "downloadAddresses exception: " + e);
        }
        return null;
    }

    /**
     * Merges ids into the buffered set under the raw key and returns the union. A new set is built
     * because the set returned by getStringSet must not be modified in place.
     */
    public Set<String> addLocalIds(Context context, String key, Set<String> ids)
    {
        Set<String> updated = new HashSet<String>();
        Set<String> bufferedIds = getBufferedIds(key, context);
        if (bufferedIds != null) {
            updated.addAll(bufferedIds);
        }
        updated.addAll(ids);
        android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor editor = prfs.edit();
        editor.putStringSet(key, updated);
        editor.apply();
        Logger.debug(tag, "adding local ids for: " + key);
        return updated;
    }

    /**
     * Clearing the sorted list makes the next getAllSortedAddresses re-sort with the new option.
     */
    public void saveSortingOption(int option, Context context)
    {
        android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor editor = prfs.edit();
        editor.putInt("sortingSelction", option);
        editor.apply();
        clearCache();
    }

    public void clearBuffer(Context context, String key)
    {
        try {
            android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            android.content.SharedPreferences.Editor editor = prefs.edit();
            // Writing a null set removes the key, so getBufferedIds then returns an empty set.
            editor.putStringSet(key, null);
            editor.apply();
            Logger.debug(tag, "removing From Buffer: ");
        } catch (Exception e) {
            Logger.error(tag, "clearBuffer Exception: " + e);
        }
    }

    /**
     * Single-id form of addLocalIds; re-adding an id already buffered leaves the set unchanged.
     */
    public void addLocalId(Context context, String key, String id)
    {
        Set<String> updated = new HashSet<String>();
        Set<String> bufferedIds = getBufferedIds(key, context);
        if (bufferedIds != null) {
            updated.addAll(bufferedIds);
        }
        updated.add(id);
        android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor editor = prfs.edit();
        editor.putStringSet(key, updated);
        editor.apply();
        Logger.debug(tag, "adding local ids for: " + key);
    }

    /**
     * Updates or inserts the row, then records the id under "Stored_addresses" and drops the
     * sorted list. If the store call throws, the map and id set are left as they were.
     */
    public void storeAddress(Address address, Context context)
    {
        try {
            String id = address.getContactId();
            AddressBookStore store = new AddressBookStore(context);
            if (addressMap.containsKey(id)) {
                Logger.debug(tag,"UPDATING.......... THE ADDRESS");
                store.updateAddress(address);
            } else {
                Logger.debug(tag,"INSERTING...... A NEW ADDRESS");
                store.insertAddress(address);
            }

            addressMap.put(id, address);
            addToStorage("Stored_addresses", address.getContactId(), context);
            clearCache();
        } catch (Exception e) {
            Logger.error(tag, "storeAddress Exception: " + e);
        }
    }

    /**
     * Works on a copy of the stored set and writes back only when the id is new, so a duplicate id
     * causes no preference write.
     */
    public void addToStorage(String key, String id, Context context) {
        try {
            Set<String> ids = new HashSet<String>();

            ids.addAll(getPermanentlyStoredIds(key, context));
            if (!ids.contains(id)) {
                ids.add(id);
                permanentlyStoreIds(key, ids, context);
            }
        } catch (Exception e) {
            Logger.error(tag, "addToStorage exception: " + e);
        }
    }

    /**
     * The given set instance itself goes into the memory map, so callers pass a fresh copy rather
     * than one they keep changing.
     */
    public void permanentlyStoreIds(String key, Set<String> ids, Context context)
    {
        try {
            // With a selected account the ids are stored under a key prefixed by the account name
            String accountName = UserPrefs.getInstance().getSelectedAccountName(context);
            if (accountName != null) {
                key = accountName + key;
                accountStoredIds.put(key, ids);
            } else {
                storedIdsByKey.put(key, ids);
            }
            android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
            android.content.SharedPreferences.Editor editor = prfs.edit();
            editor.putStringSet(key, ids);
            editor.apply();
        } catch (Exception e) {
            Logger.error(tag, "permanentlyStoreIds Exception: " + e);
        }
    }

    public void setBooleanPref(String key, boolean val, Context context)
    {
        android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor editor = prfs.edit();
        editor.putBoolean(key, val);
        editor.apply();
    }

    /**
     * Fills addressMap only; a later address with the same contact id replaces an earlier one.
     * cachedAddresses is not touched.
     */
    public void cacheAddresses(ArrayList<Address> addresses)
    {
        for (Address address : addresses) {
            addressMap.put(address.getContactId(), address);
        }
    }

    public void insertAddresses(ArrayList<Address> addresses, Context context)
    {
        AddressBookStore store = new AddressBookStore(context);
        // The map is passed before this batch is added to it, so the store sees which ids were
        // known beforehand. There is no try here, so store exceptions reach the caller.
        store.upsertAddresses(addresses, addressMap);

        for (Address address : addresses) {
            addressMap.put(address.getContactId(), address);
            addToStorage("Stored_addresses", address.getContactId(), context);
        }
        clearCache();
    }

    /**
     * Deletes each address from the map and the database, removes its id from the key's set, then
     * saves the reduced set once.
     */
    public void removeAddressesFromKey(ArrayList<Address> addresses, String key, Context context)
    {
        try {
            Logger.debug(tag, "From remove method getting addresses for key:" + key);
            Set<String> storedIds = new HashSet<String>();
            storedIds.addAll(getPermanentlyStoredIds(key, context));
            for (Address address : addresses) {
                String id = address.getContactId();
                deleteAddress(id, context);
                storedIds.remove(id);
            }
            permanentlyStoreIds(key, storedIds, context);
            clearCache();
        } catch (Exception e) {
            Logger.error(tag, "removeAllAddress Exception: " + e);
        }
    }

    /**
     * Removes the given ids from the buffered set under the raw key; ids not buffered are ignored.
     */
    public void clearBufferIds(Set<String> ids, Context context, String key)
    {
        try {
            Set<String> updated = new HashSet<String>();
            Set<String> bufferedIds = getBufferedIds(key, context);
            if (bufferedIds != null) {
                updated.addAll(bufferedIds);
            }
            updated.removeAll(ids);
            android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
            android.content.SharedPreferences.Editor editor = prfs.edit();
            editor.putStringSet(key, updated);
            editor.apply();
            Logger.debug(tag, "removing From Buffer: ");
        } catch (Exception e) {
            Logger.error(tag, "clearBuffer <SET> Exception: " + e);
        }
    }

    /**
     * Copies id sets into the account-aware keys. ids go to "Stored_addresses", and each listed
     * key's set, read under the raw key, is rewritten through permanentlyStoreIds. Example: with
     * account "acc" selected, the set at "Friends" is copied to "accFriends". With no account, it
     * is rewritten in place. Null or empty sets are skipped.
     */
    public void migrateStoredIds(Set<String> ids, Set<String> keys, Context context)
    {
        try {
            if (ids != null && ids.size() > 0) {
                permanentlyStoreIds("Stored_addresses", ids, context);
            }

            Set<String> addressesForList;
            for (String key : keys) {
                addressesForList = PreferenceManager.getDefaultSharedPreferences(context)
                        .getStringSet(key, new HashSet<String>());
                if (addressesForList != null && addressesForList.size() > 0) {
                    permanentlyStoreIds(key, addressesForList, context);
                }
            }
        } catch (Exception e) {
            Logger.error(tag, "migrateIdsForLoggedAccount Exception: " + e);
        }
    }

    public void setDbUpdatedStatus(boolean status, Context context)
    {
        android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor editor = prfs.edit();
        editor.putBoolean("dbUpdatedStatus", status);
        editor.apply();
        dbUpdated = status;
    }

    /**
     * Returns the cached sorted list if present. Otherwise it loads all rows, seeds addressMap,
     * sorts them, and caches the result. Callers share the same list instance until clearCache,
     * and get null on failure.
     */
    public ArrayList<Address> getAllSortedAddresses(Context context)
    {
        try {
            if (cachedAddresses != null) {
                return cachedAddresses;
            }
            int sortOption = getSortingOption(context);
            ArrayList<Address> addresses;
            Logger.debug(tag, "getAllSortedAddresses before sorting here 1");
            addresses = getAllAddressesFromDb(context);
            if (addresses != null) {
                cacheAddresses(addresses);
                cachedAddresses = AddressSorter.sortByMode(addresses, sortOption);
                Logger.debug(tag, "getAllSortedAddresses after sorting here 2");
                return cachedAddresses;
            }
        } catch (Exception e) {
            Logger.error(tag, "getAllSortedAddresses Exception: " + e);
        }
        return null;
    }

    /**
     * Synchronized on the singleton; it and getInstance are the synchronized methods here.
     */
    public synchronized ArrayList<Address> getAddressesForKey(String key, Context context)
    {
        return loadAddressesFromDb(getPermanentlyStoredIds(key, context), context);
    }

    /**
     * Keeps input order, one entry per address, including any null web id.
     */
    public ArrayList<String> getWebIds(ArrayList<Address> addresses)
    {
        ArrayList<String> webIds = new ArrayList<String>();
        for (Address address : addresses) {
            webIds.add(address.getWebId());
        }
        return webIds;
    }

    /**
     * Resolves each id through getAddress; unknown ids are skipped, and order follows the set's
     * iteration order.
     */
    public ArrayList<Address> loadAddressesByIds(Set<String> ids, Context context)
    {
        ArrayList<Address> addresses = new ArrayList<Address>();
        for (String id : ids) {
            Address address = getAddress(id, context);
            if (address != null) {
                addresses.add(address);
            }
        }
        return addresses;
    }

    /**
     * Drops only the sorted list; addressMap and the id sets stay cached.
     */
    public void clearCache()
    {
        cachedAddresses = null;
    }

    /**
     * Writes photos through the store without touching addressMap or the sorted list.
     */
    public void updatePhotos(ArrayList<Address> addresses, Context context)
    {
        AddressBookStore store = new AddressBookStore(context);
        store.updateProfilePics(addresses);
    }

    /**
     * Deletes all rows first, then removes every id from the key's set in one write and drops the
     * sorted list.
     */
    public void removeAddressIdsFromKey(ArrayList<String> ids, String key, Context context)
    {
        try {
            for (String id : ids) {
                deleteAddress(id, context);
            }
            Set<String> storedIds = new HashSet<String>();
            storedIds.addAll(getPermanentlyStoredIds(key, context));
            storedIds.removeAll(ids);
            permanentlyStoreIds(key, storedIds, context);
            clearCache();
        } catch (Exception e) {
            Logger.error(tag, "removeAllAddress Exception: " + e);
        }
    }

    /**
     * With an account selected, ids are written under the prefixed key, while the plain key is
     * removed from preferences and its map entry nulled. With none, the plain key is written and
     * then removed, and the null entry sends the next read back to preferences.
     */
    public void clearStoredIds(String key, Set<String> ids, Context context)
    {
        permanentlyStoreIds(key, ids, context);
        storedIdsByKey.put(key, null);
        android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor editor = prfs.edit();
        editor.putStringSet(key, null);
        editor.apply();
    }

    /**
     * Treats the group name as an id-set key and removes the id from it, writing back only when
     * the id was present.
     */
    public void removeGroup(String groupName, String id, Context context) {
        try {
            Set<String> groupList = new HashSet<String>();

            groupList.addAll(getPermanentlyStoredIds(groupName, context));
            if (groupList.contains(id)) {
                groupList.remove(id);
                permanentlyStoreIds(groupName, groupList, context);
            }
        } catch (Exception e) {
            Logger.error(tag, "removeGroup exception: " + e);
        }
    }

    public void setAddressesUpdatedOnCloud(boolean val, Context context)
    {
        android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor editor = prfs.edit();
        editor.putBoolean("addresses_updated_on_cloud", val);
        editor.apply();
    }

    /**
     * Writes a known address's photo (storeAddress keeps the stored one); an unknown address is
     * inserted whole. It leaves the stored id sets and the sorted list untouched.
     */
    public void updateAddress(Address address, Context context)
    {
        try {
            String id = address.getContactId();
            AddressBookStore store = new AddressBookStore(context);
            if (addressMap.containsKey(id)) {
                store.updatePhoto(address);
            } else {
                store.insertAddress(address);
            }
            addressMap.put(id, address);
        } catch (Exception e) {
            Logger.error(tag, "storeAddress Exception: " + e);
        }
    }

    /**
     * Absolute value; deleteAddress decrements it by reading it first.
     */
    public void saveImageCount(int count, Context context)
    {
        android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor editor = prfs.edit();
        editor.putInt("Stored_address_images", count);
        editor.apply();
    }

    /**
     * Looks in addressMap first and reads the database only on a miss. Any exception gives null.
     */
    public Address getAddress(String id, Context context)
    {
        try {
            Address address = addressMap.get(id);
            if (address == null) {
                AddressBookStore store = new AddressBookStore(context);
                store.openReadableDatabase();
                address = store.readAddress(id);
                // A null read from the store is not put in the map, so containsKey stays false for
                // that id in storeAddress and updateAddress.
                if (address != null) {
                    addressMap.put(id, address);
                }
            }

            return address;

        } catch (Exception e) {
            Logger.error(tag, "getAddress Exception: " + e);
        }
        return null;
    }

    /**
     * Falls back to the list_view string resource when no view is saved.
     */
    public String getSelectedView(Context context)
    {
        android.content.SharedPreferences prfs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        return prfs.getString("selected_view_to_show_address", context.getResources().getString(R.string.list_view));
    }

    public ArrayList<String> getAddressIds(ArrayList<Address> addresses)
    {
        ArrayList<String> ids = new ArrayList<String>();
        for (Address address : addresses) {
            ids.add(address.getContactId());
        }
        return ids;
    }

    /**
     * Loads the addresses and strips their ids from each group set they list. Rows and the
     * "Stored_addresses" set are not changed, and exceptions are dropped without logging.
     */
    public void removeAddressesByIds(ArrayList<String> contactIds, Context context)
    {
        try {
            ArrayList<Address> addresses = loadAddressesFromDb(AppUtils.toSet(contactIds), context);

            if (addresses != null) {
                removeFromGroups(addresses, context);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Single-id form of removeAddressIdsFromKey: deletes the row, then saves the key's set without
     * the id.
     */
    public void removeAddressFromKey(String contactId, String key, Context context)
    {
        try {
            deleteAddress(contactId, context);
            Set<String> storedIds = getPermanentlyStoredIds(key, context);
            Set<String> updated = new HashSet<String>();
            updated.addAll(storedIds);
            updated.remove(contactId);
            permanentlyStoreIds(key, updated, context);
            clearCache();
        } catch (Exception e) {
            Logger.error(tag, "removeAllAddress Exception: " + e);
        }
    }

    /**
     * Collects ids of addresses whose photo is non-null, keeping input order.
     */
    public ArrayList<String> getAddressIdsWithImage(ArrayList<Address> addresses) {
        ArrayList<String> ids = new ArrayList<String>();
        for (Address address : addresses) {
            if (address.getPhoto() != null) {
                Logger.debug(tag, "Address with image id: " + address.getContactId());
                ids.add(address.getContactId());
            }
        }
        return ids;
    }

    /**
     * For each address, removes its contact id from every group set named in its groups; an
     * address with null groups is skipped.
     */
    public void removeFromGroups(ArrayList<Address> addressesToRemove, Context context)
    {
        for (Address address : addressesToRemove) {
            ArrayList<String> groupNames = address.getGroups();
            if (groupNames != null) {
                for (String groupName : groupNames) {
                    removeGroup(groupName, address.getContactId(), context);
                }
            }
        }
    }

    /**
     * A true in-memory flag short-circuits; otherwise the stored value is used, defaulting to
     * false.
     */
    public boolean isDbUpdated(Context context) {
        if (dbUpdated) {
            return true;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dbUpdatedStatus", false);
    }

    /**
     * Two independent steps. First, decrement the stored image count when the address has a photo,
     * e.g. 5 becomes 4. Second, drop the id from the map and the database. If the address is not
     * found, the first step throws and is logged, but the second still runs.
     */
    public void deleteAddress(String id, Context context)
    {
        try {
            Address address = getAddress(id, context);
            if (address.getPhoto() != null) {
                int count = getStoredImageCount(context);
                saveImageCount(count - 1, context);
            }
        } catch (Exception e) {
            Logger.error(tag, "deleteAddress Exception: " + e);
        }
        try {
            addressMap.remove(id);
            AddressBookStore store = new AddressBookStore(context);
            store.deleteAddress(id);
        } catch (Exception e) {
            Logger.error(tag, "deleteAddress Exception: " + e);
        }
    }

    /**
     * Defaults to 1 when no option has been saved.
     */
    public Integer getSortingOption(Context context)
    {
        android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
        return prfs.getInt("sortingSelction", 1);
    }

    /**
     * Prefixes the key with the selected account name when there is one, then serves the set from
     * the matching memory map or loads it from preferences. A missing key gives an empty set,
     * which is cached too. The returned set may be the preference instance, so callers copy it
     * before editing. An exception gives a new empty set that is not cached.
     */
    public Set<String> getPermanentlyStoredIds(String key, Context context)
    {
        Set<String> ids;
        try {
            String accountName = UserPrefs.getInstance().getSelectedAccountName(context);
            if (accountName != null) {
                key = accountName + key;
                ids = accountStoredIds.get(key);
                if (ids != null) {
                    return ids;
                }
                ids = PreferenceManager.getDefaultSharedPreferences(context)
                        .getStringSet(key, new HashSet<String>());
                accountStoredIds.put(key, ids);
            } else {
                ids = storedIdsByKey.get(key);
                if (ids == null) {
                    ids = PreferenceManager.getDefaultSharedPreferences(context)
                            .getStringSet(key, new HashSet<String>());
                    storedIdsByKey.put(key, ids);
                }
            }
        } catch (Exception e) {
            Logger.error(tag, "getPermanentlyStoredIds Exception: " + e);
            ids = new HashSet<String>();
        }
        return ids;
    }

    /**
     * Size of the account-aware "Stored_addresses" set; SyncScheduler compares it with its
     * threshold.
     */
    public int getStoredAddressCount(Context context)
    {
        Set<String> addressIds = getPermanentlyStoredIds("Stored_addresses", context);
        return addressIds.size();
    }

    public void setSelectedView(String selectedView, Context context)
    {
        android.content.SharedPreferences prfs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor editor = prfs.edit();
        editor.putString("selected_view_to_show_address", selectedView);
        editor.apply();
    }

    public int getStoredImageCount(Context context)
    {
        android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
        return prfs.getInt("Stored_address_images", 0);
    }

    public boolean getBooleanPref(String key, Context context)
    {
        android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
        return prfs.getBoolean(key, false);
    }

    /**
     * A value from preferences is not added to cachedIntValues; a missing key gives -1.
     */
    public int getIntPref(String key, Context context)
    {
        if (cachedIntValues.get(key) != null) {
            return cachedIntValues.get(key);
        }
        android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
        return prfs.getInt(key, -1);
    }

    /**
     * Defaults to true when the flag was never written.
     */
    public boolean isAddressesUpdatedOnCloud(Context context)
    {
        android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
        return prfs.getBoolean("addresses_updated_on_cloud", true);
    }

    /**
     * Acts on the plain key alone: no account prefix, and accountStoredIds is not touched.
     */
    public void clearPermanentIds(String key, Context context)
    {
        storedIdsByKey.put(key, null);
        android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor editor = prfs.edit();
        editor.putStringSet(key, null);
        editor.apply();
    }

    /**
     * Reads the raw key with no account prefix and no caching; a missing key or an exception gives
     * an empty set.
     */
    public Set<String> getBufferedIds(String key, Context context)
    {
        try {
            Set<String> values;
            Logger.debug(tag, "returning local ids for: " + key);
            values = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(key, new HashSet<String>());
            return values;
        } catch (Exception e) {
            Logger.error(tag, "getFromBuffer Exception: " + e);
        }
        return new HashSet<String>();
    }
}
