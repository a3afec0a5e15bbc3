/*
 * Supplies label choices for phone, address, e-mail and date fields, and the contact group names.
 * The label tables start from fixed defaults built once in the static block; getLabels merges in
 * labels the user stored through AddressCache and keeps Custom last. Group names come from
 * GroupStorage's stored and removed sets plus the default_groups resource array, sorted by
 * AddressSorter. getGroupItems turns them into selectable items, and groupExists tests one name
 * against the same sources.
 */
package batman.android.addressbooks.view;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.util.SparseArray;

import batman.android.addressbook.R;
import batman.android.addressbooks.sorting.AddressSorter;
import batman.android.addressbooks.util.AddressCache;
import batman.android.addressbooks.util.GroupStorage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Default label tables keyed by contact type codes. SparseArray keeps keys sorted, so valueAt
 * follows key order, not the order of the appends below.
 */
public class GroupHelper {
	/**
	 * Built once per process by the static block below and shared by every caller; the keys are
	 * contact type codes and the values are fixed English label text.
	 */
	public static SparseArray<String> phoneLabels = new SparseArray<String>();
	public static SparseArray<String> addressLabels = new SparseArray<String>();
	public static SparseArray<String> emailLabels = new SparseArray<String>();
	public static SparseArray<String> dateLabels = new SparseArray<String>();

	static {
		// Appending a key lower than the last one still lands in sorted position, so the phone
		// table ends up ordered Home, Mobile, Work, Other, Main, Fax, Custom by the platform type
		// codes.
		phoneLabels.append(Phone.TYPE_WORK, "Work");
		phoneLabels.append(Phone.TYPE_MOBILE, "Mobile");
		phoneLabels.append(Phone.TYPE_MAIN, "Main");		
		phoneLabels.append(Phone.TYPE_OTHER, "Other");
		phoneLabels.append(Phone.TYPE_HOME, "Home");
		phoneLabels.append(21, "Fax");
		phoneLabels.append(22, "Custom");
		

		addressLabels.append(StructuredPostal.TYPE_HOME, "Home");
		addressLabels.append(StructuredPostal.TYPE_WORK, "Work");
		addressLabels.append(StructuredPostal.TYPE_OTHER, "Other");
		addressLabels.append(4, "Main");
		addressLabels.append(5, "Custom");

		// E-mail key order comes out Home, Work, Other, Mobile, Custom, because the platform code
		// for Other is lower than the one for Mobile.
		emailLabels.append(Email.TYPE_HOME, "Home");
		emailLabels.append(Email.TYPE_WORK, "Work");
		emailLabels.append(Email.TYPE_MOBILE, "Mobile");
		emailLabels.append(Email.TYPE_OTHER, "Other");
		emailLabels.append(5, "Custom");

		// Event codes put Anniversary, Other and Birthday in that key order ahead of key 4, so
		// valueAt(0) is Anniversary even though Birthday is appended first.
		dateLabels.append(Event.TYPE_BIRTHDAY, "Birthday");
		dateLabels.append(Event.TYPE_ANNIVERSARY, "Anniversary");
		dateLabels.append(Event.TYPE_OTHER, "Other");
		dateLabels.append(4, "Custom");
	}

	/**
	 * Returns the label's position counted from 1, as SpinnerFactory.createSpinner takes it, for
	 * any keys the table has (phone keys skip numbers; stored labels re-key from 0). str must not
	 * be null.
	 */
	public static int indexOfLabel(String str, SparseArray<String> sArray) {
		// Example: in the phone table "Work" sits at position 2, so the method returns 3, and
		// "Custom" returns 7.
		int max = sArray.size();
		for (int i = 0; i < max; i++)
			if (str.equals(sArray.valueAt(i))) {
				// Positions count from 1, so 0 is never returned; the match uses equals and is
				// exact and case-sensitive.
				return i + 1;
			}
		// if not found then return -1
		return -1;
	}

	/**
	 * Codes 204 to 207 choose the stored set and default table; any other code returns null. With
	 * nothing stored, the shared static table itself is returned, so changing the result changes
	 * it for every caller.
	 */
	public static SparseArray<String> getLabels(Context context, int mimeType) {
		AddressCache addressCache = AddressCache.getInstance();
		Set<String> entries = null;
		SparseArray<String> defaultList = null;

		if (mimeType == 206) {
			entries = addressCache.getPermanentlyStoredIds("batman.android.addressbooks_ADDRESS", context);
			defaultList = GroupHelper.addressLabels;
		} else if (mimeType == 204) {
			entries = addressCache.getPermanentlyStoredIds("batman.android.addressbooks_PHONE", context);
			defaultList = GroupHelper.phoneLabels;
		} else if (mimeType == 205) {
			entries = addressCache.getPermanentlyStoredIds("batman.android.addressbooks_EMAIL", context);
			defaultList = GroupHelper.emailLabels;
		} else if (mimeType == 207) {
			entries = addressCache.getPermanentlyStoredIds("batman.android.addressbooks_DATE", context);
			defaultList = GroupHelper.dateLabels;
		}
		// An empty stored set counts as nothing stored.
		if (entries == null || entries.size() <= 0) {
			return defaultList;
		}
		
		 // The result is re-keyed from 0. For example, address defaults Home, Work, Other, Main,
		 // Custom plus a stored "Boat" give keys 0 to 5: Home, Work, Other, Main, Boat, Custom.
		 // Stored names follow the set's iteration order.
		 SparseArray<String> results = new SparseArray<String>();
		 // oldId walks the default table by position while id is the new dense key, so gaps
		 // between the default type codes disappear from the result.
		 int oldId = 0, id = 0, loopMax = defaultList.size();
		 
		 //copy the default list into the new list
		 while(oldId < loopMax){
			 results.append(id, defaultList.valueAt(oldId));
			 id++; oldId++;
		 }

		 // In every default table Custom has the highest key, so it is the entry at the last
		 // index.
		 results.removeAt(defaultList.size() - 1); // drops the default "Custom", added again last
		 // Stepping id back lets the first stored name take Custom's old key.
		 id--;
		 
		 //stored labels start at the custom item's position and replace it
		 for (String name : entries) {
				// A stored name equal to a default, such as "Home", is appended again, so the
				// result can show it twice.
				results.append(id, name);
				id++;
		 }
		 
		 results.append(id, "Custom"); //we add the custom item on last position
		 
		 return results;

	
	}

	/**
	 * Defaults are merged only when a stored set exists; the removed set is then read without a
	 * null check. A default already stored is not duplicated, because this is a set.
	 */
	public static ArrayList<String> getGroupNames(Context context) {
		GroupStorage suggestionStore = GroupStorage.getInstance();
		Set<String> suggestions = suggestionStore.getGroups(
				"batman.android.addressbooks_GROUPS", context);
		Set<String> removedSuggestions = suggestionStore
				.getGroups("batman.android.addressbooks_REMOVED_GROUPS", context);

		String[] defaultGroups = context.getResources().getStringArray(
				R.array.default_groups);

		if (suggestions == null) {
			//default groups are not added when nothing is stored yet
			suggestions = new HashSet<String>();
		} else {
			// if we have already storage, we check if there are also default
			// groups that we've to add
			for (int i = 0; i < defaultGroups.length; i++) {
				// Removed defaults stay out; the others are added to the set that getGroups
				// returned, and a name already in that set stays single.
				if (!removedSuggestions.contains(defaultGroups[i])) {
					suggestions.add(defaultGroups[i]);
				}
			}
		}
		//sorting list
		return AddressSorter.sortStrings(suggestions, context);
		
	}

	/**
	 * Groups passed in come first, all selected, in the given order, even if they are not known
	 * names. The remaining known names follow unselected, in sorted order. A null list counts as
	 * empty.
	 */
	public static ArrayList<GroupItem> getGroupItems(Context context,	ArrayList<String> groups) {
		ArrayList<String> groupNames = GroupHelper.getGroupNames(context);
		ArrayList<GroupItem> groupItems = new ArrayList<GroupItem>();
		
		if (groups == null){
			groups = new ArrayList<String>();
		}
		
		// The passed names are not deduplicated, so a name given twice becomes two selected items.
		for (String gName:groups) {
			GroupItem groupItem = new GroupItem(gName, true);
			groupItems.add(groupItem);
		}
		
		// Example: groups ["Work", "Club"] and known names ["Family", "Work"] give Work and Club
		// selected, then Family unselected.
		for (int i = 0; i < groupNames.size(); i++) {
			String gName = groupNames.get(i);
			// Matching is exact and case-sensitive; a known name that matches was already added
			// above as selected.
			if (!groups.contains(gName)) {
				GroupItem groupItem = new GroupItem(gName, false);
				groupItems.add(groupItem);
			}
		}
		return groupItems;
	}

	/**
	 * A stored group is available even if it is in the removed set; a default group is available
	 * unless removed. Any exception, such as a set that failed to load, gives false.
	 */
	public static boolean groupExists(String stringGroup, Context context) {
		try {
			GroupStorage suggestionStore = GroupStorage.getInstance();
			Set<String> suggestions = suggestionStore.getGroups("batman.android.addressbooks_GROUPS", context);
			Set<String> removedSuggestions = suggestionStore.getGroups("batman.android.addressbooks_REMOVED_GROUPS", context);
	
			if (suggestions.contains(stringGroup)) {
				return true;
			} else {
				// Only names missing from the stored set reach this check; a name that is neither
				// stored nor a default falls through to false.
				if (isDefaultGroup(stringGroup, context)) {
					if(removedSuggestions.contains(stringGroup)){
						return false; //this is then deleted, so no default group
					}else {
						return true; //this is a default group
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Reads the default_groups resource array on every call and compares with case-sensitive
	 * equals called on the array element, so a null stringGroup gives false rather than throwing.
	 */
	private static boolean isDefaultGroup(String stringGroup, Context context) {
		String[] defaultGroups = context.getResources().getStringArray(
				R.array.default_groups);
		for (int i = 0; i < defaultGroups.length; i++) {
			if (defaultGroups[i].equals(stringGroup)) {
				return true;
			}
		}
		return false;
	}
}
