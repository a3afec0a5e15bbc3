/*
 * Keeps the group names as one persisted id set in AddressCache, reached through a lazily created
 * shared instance.
 */
package batman.android.addressbooks.util;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class GroupStorage 
{
	private String TAG = GroupStorage.class.getSimpleName();

	private static GroupStorage instance;
	public static synchronized GroupStorage getInstance() 
	{
		if(instance == null) 
		{
			instance = new GroupStorage();
		}
		return instance;
	}

	public Set<String> getGroups(String table, Context context)
	{
		return AddressCache.getInstance().getPermanentlyStoredIds(table, context);
	}

	/**
	 * Copies the stored set before adding, so the cache's own set is not changed here, and writes
	 * back only when the key is new. Any failure, including a null stored set, is only logged.
	 */
	public void addToGroup(String table, String key, Context context) 
	{
		try{
			AddressCache addressCache = AddressCache.getInstance();
			Set<String> groupsSet = new HashSet<>();
			groupsSet.addAll(addressCache.getPermanentlyStoredIds(table, context));
			if (!groupsSet.contains(key))
			{
				groupsSet.add(key); 
				addressCache.permanentlyStoreIds(table, groupsSet, context);
			}
		}
		catch(Exception e) 
		{
			Logger.error(TAG, "addToStorage exception: "+e);
		}
	}
}
