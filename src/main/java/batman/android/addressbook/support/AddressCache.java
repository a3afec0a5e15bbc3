/*
 * Keeps contacts in an in-memory map keyed by id in front of the database behind AddressDao. It
 * also keeps named sets of contact ids in the default SharedPreferences, mirrored in two maps.
 * When an account is selected, those set keys carry the account name as a prefix. storeAddress and
 * saveAddresses write through the DAO, then the map, then add the id to the "Stored_addresses"
 * set, then drop the sorted list. Reads fill the map on a miss, and getAllSortedAddresses keeps
 * one sorted list until invalidateSortedCache clears it. Most methods catch and log exceptions and
 * fall back to null or an empty set. The rest are small preference getters and setters.
 */
package batman.android.addressbook.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import batman.android.addressbook.R;
import batman.android.addressbook.adapter.Contact;
import batman.android.addressbook.database.AddressDao;
import batman.android.addressbook.sorting.ContactSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AddressCache {

	/**
	 * Created lazily by getInstance. The constructor is public, so other instances can exist, and
	 * each has its own caches.
	 */
	private static AddressCache addressCacheInstance;

	private final String logTag = AddressCache.class.getSimpleName();


	/**
	 * Contacts by id, filled by reads and writes. Whether it is empty decides which path
	 * loadAddressesForIds takes.
	 */
	private Map<String, Contact> addressCache = null;

	/**
	 * All contacts in sorted order. Null means it is rebuilt on the next getAllSortedAddresses.
	 * While it is set, getAllAddresses also returns it instead of reading the database.
	 */
	private ArrayList<Contact> sortedCache = null;

	/**
	 * Id sets by plain preference key, used when no account name is selected.
	 */
	private Map<String, Set<String>> globalIdsCache = null;

	/**
	 * Id sets by account-prefixed key, used when an account name is selected.
	 */
	private Map<String, Set<String>> accountIdsCache = null;

	/**
	 * Consulted by getIntPreference before the preferences are read.
	 */
	private Map<String, Integer> intCache = null;


	/**
	 * In-memory copy of the "dbUpdatedStatus" flag. Only a true value lets isDbUpdated skip
	 * reading the preferences.
	 */
	private boolean dbUpdated = false;

	/*
	 * 
	 * @return  AddressCache  instance of Address Cache
	 * Static Method to get instance of AddressCache class (Singleton pattern)
	 */
	public static synchronized AddressCache getInstance() {
		// The check runs inside a synchronized method, so concurrent first calls still create just
		// one shared instance.
		if(addressCacheInstance==null)
			addressCacheInstance = new AddressCache();

		return addressCacheInstance;
	}


	public AddressCache() {
		addressCache=new HashMap<String, Contact>();

		globalIdsCache=new HashMap<String, Set<String>>();
		
		accountIdsCache=new HashMap<String, Set<String>>();

		intCache = new HashMap<String, Integer>();

		sortedCache = null;
		
		dbUpdated = false;
	}

	/**
	 * Deletes each selected contact from memory and the database, removes their ids from the set
	 * under key, rewrites that set and drops the sorted list. Any exception stops the loop and is
	 * only logged.
	 */
	public void removeAddressesFromKey(final ArrayList<Contact> selectedAddresses,final String key, final Context context){
		try
		{
			Logger.debug(logTag, "From remove method getting addresses for key:" + key);
			// The set from getPermanentlyStoredIds is the cached or SharedPreferences instance,
			// which must not be modified in place, so it is copied first and the copy is stored.
			Set<String> historyUrls = new HashSet<String>();
			historyUrls.addAll(getPermanentlyStoredIds(key, context));

			for(Contact a:selectedAddresses)
			{
				String id = a.getId();
				// deleteAddress also lowers the stored image count when this contact has an image.
				deleteAddress(id, context);

				historyUrls.remove(id);

			}
			permanentlyStoreIds(key, historyUrls, context);

			invalidateSortedCache();
		}
		catch (Exception e) {
			Logger.error(logTag,"removeAllAddress Exception: "+e);
		}
	}


	/**
	 * Chooses update or insert by whether the id is already in the memory map, not by what the
	 * database holds. An id stored in the database but not yet loaded therefore takes the insert
	 * path. Unlike storeAddress, it leaves the id sets and the sorted list untouched.
	 */
	public void updateStoredAddress(final Contact address, Context context)
	{
		try
		{
			String id = address.getId();
			AddressDao dao = new AddressDao(context);
			if(addressCache.containsKey(id))
			{
				dao.updateAddressRecord(address);

			}else{
				dao.insertAddressRecord(address);
			}

			addressCache.put(id, address);
		}
		catch (Exception e) {
			Logger.error(logTag,"storeAddress Exception: "+e);
		}
	}


	/**
	 * Same update-or-insert choice as updateStoredAddress but through updateAddress and
	 * insertAddress. It then records the id in "Stored_addresses" and drops the sorted list, so
	 * the next sorted read includes the change.
	 */
	public void storeAddress(final Contact address, Context context)
	{
		try
		{
			String id = address.getId();
			AddressDao dao = new AddressDao(context);
			if(addressCache.containsKey(id))
			{
				Logger.debug(logTag, "UPDATING.......... THE ADDRESS");
				dao.updateAddress(address);
			}else{
				Logger.debug(logTag, "INSERTING...... A NEW ADDRESS");
				dao.insertAddress(address);
			}
			addressCache.put(id, address);

			addToStorage("Stored_addresses", address.getId(), context);

			invalidateSortedCache();
		}
		catch (Exception e) {
			Logger.error(logTag,"storeAddress Exception: "+e);
		}
	}

	/**
	 * Touches only the database: writes the contacts' photos and removes no row. The memory caches
	 * and stored id sets are left as they are.
	 */
	public void updatePhotos(final ArrayList<Contact> addresses,final Context context)
	{
		AddressDao dao = new AddressDao(context);
		dao.updateProfilePics(addresses);
	}




	/**
	 * Two separate try blocks, so a failure while adjusting the image count does not stop the
	 * removal. On a memory miss, getAddress reads the record from the database first; the remove
	 * below then drops it again. If no record is found, the null result throws and is logged in
	 * the first block. Example: with count 3 and a contact that has an image, the count becomes 2.
	 */
	public void deleteAddress(final String id, Context context)
	{
		try 
		{
			if(getAddress(id, context).getImage()!=null)
				setImageCount(getImageCount(context)-1, context);
		}
		catch (Exception e) {
			Logger.error(logTag,"deleteAddress Exception: "+e);
		}

		try
		{
			addressCache.remove(id);
			new AddressDao(context).deleteAddress(id);
		}
		catch (Exception e) {
			Logger.error(logTag,"deleteAddress Exception: "+e);
		}

	}

	/**
	 * Adding an id already in the set writes nothing, so repeated calls leave one copy of the id.
	 */
	public void addToStorage(String key,String addressId, Context context)
	{
		try
		{
			Set<String> newHistorySet=new HashSet<String>();
			newHistorySet.addAll(getPermanentlyStoredIds(key,context));

			if(!newHistorySet.contains(addressId))
			{
				newHistorySet.add(addressId);
				permanentlyStoreIds(key, newHistorySet, context);
			}
		}
		catch (Exception e) {
			Logger.error(logTag,"addToStorage exception: "+e);
		}
	}

	/**
	 * Deletes the contacts first, then removes all their ids from the key's set in one rewrite.
	 */
	public void removeIdsFromKey(ArrayList<String> addressIds,final String key, final Context context){
		try
		{
			for(String id:addressIds)
				deleteAddress(id,context);

			Set<String> historyUrls = new HashSet<String>();
			historyUrls.addAll(getPermanentlyStoredIds(key, context));
			historyUrls.removeAll(addressIds);
			permanentlyStoreIds(key, historyUrls, context);
			invalidateSortedCache();
		}
		catch (Exception e) {
			Logger.error(logTag,"removeAllAddress Exception: "+e);
		}
	}


	/**
	 * Single-id form of removeIdsFromKey.
	 */
	public void removeIdFromKey( String addressId,final String key, final Context context){
		try
		{
			deleteAddress(addressId,context);

			Set<String> historyUrls = getPermanentlyStoredIds(key, context);
			Set<String> newSet = new HashSet<String>();
			newSet.addAll(historyUrls);
			newSet.remove(addressId);
			permanentlyStoreIds(key,newSet, context);
			invalidateSortedCache();
		}
		catch (Exception e) {
			Logger.error(logTag,"removeAllAddress Exception: "+e);
		}
	}

	/**
	 * For each contact, removes its id from the set stored under each of its labels. Contacts with
	 * null labels are skipped. The contacts themselves are not deleted.
	 */
	public void removeGroupsForAddresses(ArrayList<Contact> addresses, Context context)
	{
		for(Contact address:addresses)
		{
			ArrayList<String> labels = address.getLabels();
			if(labels!=null)
			{
				for(String label:labels)
					removeFromGroup(label, address.getId(), context);
			}
		}
	}

	/**
	 * Any exception, including a null addressIds, is swallowed without logging.
	 */
	public void removeGroupsForIds(final ArrayList<String> addressIds,final Context context)
	{
		try 
		{
			ArrayList<Contact> addresses = loadAddressesForIds(
					AppUtils.toHashSet(addressIds), context);
			if(addresses!=null)
				removeGroupsForAddresses(addresses, context);
		}
		catch (Exception e) {
		}
	}

	/*
	 * Load the {@link Contact} objects for given list of ids
	 * @param addressIds list of addressIds
	 * @return ArrayList<Contact> loaded address list 
	 */

	public ArrayList<Contact> loadAddressesForIds(final Set<String> addressIds,final Context context)
	{
		// When the memory map is empty, all requested ids are read in one DAO query and cached.
		// Otherwise each id goes through getAddress, which hits the database only for ids missing
		// from memory. Returns null if the DAO returns null or anything throws.
		try
		{
			// We load addresses from db only if AddressCache is empty, otherwise we return from Cache
			if(addressCache==null || addressCache.isEmpty())
			{
				Logger.debug(logTag, "reading here 0");
				ArrayList<Contact> addresses=new AddressDao(context).readAddressesByIds(addressIds.toArray(new String[addressIds.size()]));
				Logger.debug(logTag, "reading here 1");
				if(addresses!=null)
				{
					cacheAddresses(addresses);
					Logger.debug(logTag, "reading here 2");
					return addresses;
				}
			}
			else
			{
				return loadAddressesFromIds(addressIds,context);
			}
		}
		catch (Exception e) {
			Logger.error(logTag,"downloadAddresses exception: "+e);
		}
		return null;
	}


	/**
	 * Ids with no contact in memory or the database are skipped. The result order follows the
	 * set's iteration order.
	 */
	public ArrayList<Contact> loadAddressesFromIds(
			Set<String> addressIds,Context context) {
		ArrayList<Contact> addresses = new ArrayList<Contact>();
		for (String id1 : addressIds) {
			Contact address = getAddress(id1, context);
			if (address != null) {
				addresses.add(address);
			}
		}
		return addresses;
	}


	/**
	 * Synchronized on the singleton, so only one key lookup runs at a time through this method.
	 */
	public synchronized ArrayList<Contact> getAddressesForKey(final String storedKey, final Context context) 
	{
		return loadAddressesForIds(getPermanentlyStoredIds(storedKey,context),context);
	}




	/**
	 * Get all sorted addresses by Account
	 * @param context	Context
	 * @return	ArrayList<Contact> loaded and sorted addresses
	 */
	public ArrayList<Contact> getAllSortedAddresses(Context context)
	{
		// Returns the same list instance on every call until it is invalidated, so a caller that
		// changes it changes the cache.
		try
		{
			if(sortedCache!=null)
				return sortedCache;

			int sortOrder = getSortingOrder(context);
			Logger.debug(logTag, "getAllSortedAddresses before sorting here 1");
			// sortedCache is null at this point, so getAllAddresses reads every record from the
			// database.
			ArrayList<Contact> addresses = getAllAddresses(context);
			if(addresses!=null){
				cacheAddresses(addresses);
				// The order comes from getSortingOrder, which defaults to 1 when none was saved.
				sortedCache = ContactSorter.sortContacts(addresses, sortOrder);
				Logger.debug(logTag, "getAllSortedAddresses after sorting here 2");
				return sortedCache;

			}
		}
		catch (Exception e) {
			Logger.error(logTag,"getAllSortedAddresses Exception: "+e);
		}

		return null;
	}

	/**
	 * Sorts on every call; the result is not kept in sortedCache.
	 */
	public ArrayList<Contact> getSortedAddressesForKey(String permanentIdsKey, Context context)
	{
		try
		{
			Set<String> ids = getPermanentlyStoredIds(permanentIdsKey, context);
			int order = getSortingOrder(context);
			ArrayList<Contact> addresses = loadAddressesForIds(ids, context);
			if(addresses!=null)
				return ContactSorter.sortContacts(addresses, order);
		}
		catch (Exception e) {
			Logger.error(logTag,"getSortedAddresses Exception: "+e);
		}

		return null;
	}
	
	
	/**
	 * Without a sorted list this reads the database directly and does not fill the memory map;
	 * getAllSortedAddresses does that itself. Exceptions are swallowed and give null.
	 */
	public ArrayList<Contact> getAllAddresses(Context context)
	{
		try
		{
			if(sortedCache!=null)
				return sortedCache;

			return new AddressDao(context).readAllAddresses();
		}
		catch (Exception e) 
		{
		}
		return null;
	}


	public void cacheAddresses(ArrayList<Contact> addresses) {

		// Load Addresses in cache
		for (Contact a : addresses) {
			addressCache.put(a.getId(), a);
		}
	}

	/**
	 * The map is passed to the DAO before this batch is put into it, so the DAO sees only contacts
	 * known before the call.
	 */
	public void saveAddresses(ArrayList<Contact> addresses, Context context) 
	{	
		new AddressDao(context).saveAddresses(addresses,addressCache);

		for(Contact a:addresses)
		{
			addressCache.put(a.getId(), a);
			addToStorage("Stored_addresses", a.getId(), context);
		}
		invalidateSortedCache();
	}


	public ArrayList<String> getIds(ArrayList<Contact> addresses)
	{
		ArrayList<String> ids = new ArrayList<String>();
		for(Contact a:addresses)
			ids.add(a.getId());

		return ids;
	}


	/**
	 * Collects only the ids of contacts whose image is not null.
	 */
	public ArrayList<String> getImageIds(ArrayList<Contact> addresses)
	{
		ArrayList<String> ids = new ArrayList<String>();
		for(Contact a:addresses)
			if(a.getImage()!=null)
			{
				Logger.debug(logTag, "Address with image id: "+a.getId());
				ids.add(a.getId());
			}

		return ids;
	}

	public ArrayList<String> getNames(ArrayList<Contact> addresses)
	{
		ArrayList<String> names = new ArrayList<String>();
		for(Contact a:addresses)
			names.add(a.getName());

		return names;
	}


	/**
	 * Remove the address id from the ids stored under the group label
	 */
	public void removeFromGroup(String label , String id,Context context)
	{
		try
		{
			Set<String> newHistorySet=new HashSet<String>();
			newHistorySet.addAll(getPermanentlyStoredIds(label,context));

			if(newHistorySet.contains(id))
			{
				newHistorySet.remove(id);
				permanentlyStoreIds(label, newHistorySet, context);
			}
		}
		catch (Exception e) {
			Logger.error(logTag,"removeGroup exception: "+e);
		}
	}

	/**
	 * A null id or a failed read is logged and yields null.
	 */
	public Contact getAddress(final String id, Context context)
	{
		try
		{
			// A miss reads one record and caches it when one is found.
			Contact address = addressCache.get(id);

			if(address==null)
			{
				AddressDao dao= new AddressDao(context);
				dao.open();
				address = dao.readAddress(id);
				if(address!=null)
					addressCache.put(id, address);
			}

			return address;
		}
		catch (Exception e) {
			Logger.error(logTag,"getAddress Exception: "+e);

		}
		return null;
	}

	/**
	 * Replace the current set of ids by the supplied set
	 */
	public void replaceIds( final String permanentlyStoredIdsKey,
			final Set<String> replaceBy, final Context context)
	{
		// Clears the entry under the plain key in memory and in the preferences. A null value on
		// the editor removes the key. It then writes the new set through permanentlyStoreIds.
		globalIdsCache.put(permanentlyStoredIdsKey, null);

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putStringSet(permanentlyStoredIdsKey, null);
		editor.apply();
		permanentlyStoreIds(permanentlyStoredIdsKey, replaceBy, context);
	}

	public void clearPermanentIds( final String permanentlyStoredIdsKey, final Context context)
	{
		// Putting null in the map makes the next getPermanentlyStoredIds without an account
		// re-read the preferences. Since the key is removed there, that read gives an empty set.
		globalIdsCache.put(permanentlyStoredIdsKey, null);

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putStringSet(permanentlyStoredIdsKey, null);
		editor.apply();
	}

	/**
	 * Store the set of ids under the key, prefixed by the selected account name if any
	 */
	public void permanentlyStoreIds(final String storedKey, final Set<String> addressesTobeStoredIds,final  Context context)
	{
		try
		{
			// With an account name, the key becomes name plus key, for example "acct" and
			// "Stored_addresses" give "acctStored_addresses". Without one, the plain key is used.
			String accountName = PrefStore.getInstance().getSelectedAccountName(context);
			String stored_key = storedKey;
			if(accountName!=null)
			{
				stored_key = accountName + storedKey;
				accountIdsCache.put(stored_key, addressesTobeStoredIds);
			}
			else
				globalIdsCache.put(stored_key, addressesTobeStoredIds);

			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPrefs.edit();

			// apply writes to disk in the background. The memory map was updated first, so later
			// reads in this process already see the new set.
			editor.putStringSet(stored_key, addressesTobeStoredIds);
			editor.apply();
		}
		catch (Exception e) 
		{
			Logger.error(logTag, "permanentlyStoreIds Exception: "+e);
		}
	}

	/**
	 * Set of ids for use by activities only
	 */
	public Set<String> addLocalIds(Context context,String uniqueKey,Set<String> addressesTobeStoredIds)
	{
		// Merges the given ids into the set under uniqueKey and returns the merged set. These
		// local sets use neither the account prefix nor the memory maps.
		Set<String> newHistorySet=new HashSet<String>();

		Set<String> oldSet=getLocalIds(uniqueKey, context);
		if(oldSet!=null)
			newHistorySet.addAll(oldSet);

		newHistorySet.addAll(addressesTobeStoredIds);

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putStringSet(uniqueKey, newHistorySet);
		editor.apply();

		Logger.debug(logTag, "adding local ids for: "+uniqueKey);

		return newHistorySet;

	}


	/**
	 * Set of ids for use by activities only
	 */
	public void addLocalId(Context context,String uniqueKey,String id)
	{
		// Single-id form of addLocalIds; nothing is returned.
		Set<String> newHistorySet=new HashSet<String>();

		Set<String> oldSet=getLocalIds(uniqueKey, context);
		if(oldSet!=null)
			newHistorySet.addAll(oldSet);

		newHistorySet.add(id);

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putStringSet(uniqueKey, newHistorySet);
		editor.apply();

		Logger.debug(logTag, "adding local ids for: "+uniqueKey);

	}


	/**
	 * Return all saved addresses by the current logged user
	 */
	public int getStoredAddressCount(final Context context)
	{
		// Counts the ids in "Stored_addresses" for the selected account, or under the plain key
		// when none is selected.
		return getPermanentlyStoredIds("Stored_addresses", context).size();
	}




	/**
	 * Return all permanently stored addresses by the current logged user
	 */
	public Set<String> getPermanentlyStoredIds(String key, Context context)
	{
		// Read-through cache: a hit in the memory map is returned directly. A miss reads the
		// preferences, and an absent key yields a new empty set, which is then cached. The
		// returned set is the cached instance, which is why callers here copy it before editing.
		// An exception returns a fresh empty set that is not cached.
		try
		{
			Set<String> ids = null;
			String accountName = PrefStore.getInstance().getSelectedAccountName(context);
			if(accountName!=null)
			{
				String stored_key = accountName + key;
				ids = accountIdsCache.get(stored_key);

				if(ids!=null)
					return ids;

				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
				ids = sharedPref.getStringSet(stored_key, new HashSet<String>());
				accountIdsCache.put(stored_key, ids);
				return ids;
			}

			ids = globalIdsCache.get(key);

			if(ids!=null)
				return ids;

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			ids = sharedPref.getStringSet(key, new HashSet<String>());
			globalIdsCache.put(key, ids);
			
			return ids;
		}
		catch (Exception e)
		{
			Logger.error(logTag, "getPermanentlyStoredIds Exception: "+e);
		}
		return new HashSet<String>();
	}


	/**
	 * Remove a set of ids from local cache
	 */
	public void removeLocalIds(Set<String> idsToRemove,Context context,String uniqueKey)
	{
		// Reads the set, removes the ids from a copy and writes the copy back. Ids not present are
		// ignored.
		try
		{
			Set<String> newSet=new HashSet<String>();

			Set<String> oldSet=getLocalIds(uniqueKey, context);

			if(oldSet!=null)
				newSet.addAll(oldSet);

			newSet.removeAll(idsToRemove);

			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPrefs.edit();

			editor.putStringSet(uniqueKey, newSet);
			editor.apply();

			Logger.debug(logTag, "removing From Buffer: ");
		}
		catch (Exception e) {
			Logger.error(logTag,"clearBuffer <SET> Exception: "+e);
		}
	}




	/**
	 * Get the local ids
	 */
	public Set<String> getLocalIds(String uniqueKey,Context context)
	{
		// Not cached; every call reads the preferences, and an absent key gives an empty set.
		try
		
		{
			Logger.debug(logTag, "returning local ids for: "+uniqueKey);
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

			return sharedPref.getStringSet(uniqueKey, new HashSet<String>());
		}
		catch (Exception e) {
			Logger.error(logTag,"getFromBuffer Exception: "+e);
		}
		return new HashSet<String>();
	}


	/**
	 * Remove all ids stored under the key from local cache
	 */
	public void clearBuffer(Context context,String uniqueKey)
	{
		try
		{
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPref.edit();

			// Null removes the key, so getLocalIds then returns an empty set.
			editor.putStringSet(uniqueKey, null);
			editor.apply();

			Logger.debug(logTag, "removing From Buffer: ");
		}
		catch (Exception e) {
			Logger.error(logTag,"clearBuffer Exception: "+e);
		}
	}


	/**
	 * Drop the cached sorted list so that it is rebuilt on the next request
	 */
	public void invalidateSortedCache()
	{
		// Called after every change that alters the contact list or the sort order.
		sortedCache = null;
	}



	/**
	 * Copies non-empty sets into the current account's keys: oldAccountIds into
	 * "Stored_addresses", and each history key's set read under its plain key. permanentlyStoreIds
	 * adds the account prefix, so values move from unprefixed to prefixed keys. The plain keys are
	 * not removed, and empty sets are not copied.
	 */
	public void migrateIdsForAccount( Set<String> oldAccountIds,Set<String> historyKeys,
			Context context)
	{
		try
		{		
			if(oldAccountIds!=null  && oldAccountIds.size()>0)
				permanentlyStoreIds("Stored_addresses", oldAccountIds, context);

			for(String historyKey:historyKeys)
			{
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
				Set<String> oldAcountHistorySet=sharedPref.getStringSet(historyKey, new HashSet<String>());
				if(oldAcountHistorySet!=null  && oldAcountHistorySet.size()>0)
					permanentlyStoreIds(historyKey, oldAcountHistorySet, context);
			}
		}
		catch (Exception e) {
			Logger.error(logTag, "migrateIdsForLoggedAccount Exception: "+e);
		}
	}



	public void setSelectedView(String selectedView, Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putString("selected_view_to_show_address", selectedView);
		editor.apply();
	}

	public String getSelectedView(Context context)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to the list_view string resource when no view was saved.
		return sharedPref.getString("selected_view_to_show_address", context.getResources().getString(R.string.list_view));
	}

	public void setDbUpdated(boolean dbUpdated, Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putBoolean("dbUpdatedStatus", dbUpdated);
		editor.apply();
		
		// Keeps the flag in memory so isDbUpdated can answer true without reading the preferences.
		this.dbUpdated = dbUpdated;
	}


	public boolean isDbUpdated(Context context)
	{
		// Only a true memory flag short-circuits. A false one falls back to the stored value,
		// which defaults to false.
		if(dbUpdated)
			return dbUpdated;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getBoolean("dbUpdatedStatus", false);
	}




	public void setAddressesUpdatedOnCloud(boolean addressesUpdatedOnCloud,Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putBoolean("addresses_updated_on_cloud", addressesUpdatedOnCloud);
		editor.apply();
	}

	public boolean isAddressesUpdatedOnCloud(Context context)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true when the flag was never written.
		return sharedPref.getBoolean("addresses_updated_on_cloud", true);
	}


	public void setImageCount(int count,Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		// deleteAddress lowers this value by one per deleted contact with an image. Nothing here
		// keeps it at zero or above, so a count of 0 becomes -1.
		editor.putInt("Stored_address_images", count);
		editor.apply();
	}


	public int getImageCount(Context context)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt("Stored_address_images", 0);
	}


	public void setSortingOrder(int selction,Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putInt("sortingSelction", selction);
		editor.apply();
		// A new order makes the kept sorted list stale, so it is dropped.
		invalidateSortedCache();
	}

	public void putBooleanPreference(String key, boolean val,Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(key, val);
		editor.apply();
	}

	public boolean getBooleanPreference(String key,Context context)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getBoolean(key, false);
	}

	public int getIntPreference(String key,Context context)
	{
		// A value in intCache wins over the preferences. Otherwise an absent key gives -1.
		if(intCache.get(key)!=null)
			return intCache.get(key);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt(key, -1);
	}


	public Integer getSortingOrder(Context context)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to 1 when no order was saved; setSortingOrder writes this same key.
		return sharedPref.getInt("sortingSelction", 1);
	}

}
