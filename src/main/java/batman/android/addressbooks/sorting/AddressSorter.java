package batman.android.addressbooks.sorting;

import android.content.Context;

import batman.android.addressbooks.adapters.Address;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressSorter {
	/**
	 * Sorts addresses by timestamp, newest first
	 */
	private static ArrayList<Address> sortByTimestamp(ArrayList<Address> addresses) {
		
		class DatumComparator implements Comparator<Address>
		{
		  public int compare(Address d1, Address d2)
		  {
		    // The creation time is parsed as a long timestamp, and comparing d2 to d1 puts the newest
		    // first. A creation time that is not a number counts as the oldest.
		    Long timestamp1 = Long.MIN_VALUE, timestamp2 = Long.MIN_VALUE;
		    try { timestamp1 = Long.valueOf(d1.getCreationTime()); } catch(Exception e) { }
		    try { timestamp2 = Long.valueOf(d2.getCreationTime()); } catch(Exception e) { }
		    return timestamp2.compareTo(timestamp1);
		  }
		}
		Collections.sort(addresses, new DatumComparator());
		return addresses;
	}
	
	/**
	 * Sorts addresses by information in mode:
	 * 3 timestamp, 1 display name, 4 frequency, anything else full name
	 */
	public static ArrayList<Address> sortByMode(ArrayList<Address> addresses, int mode) {
	  // Mode 2 and any other unlisted mode fall through to full-name sorting.
	  if(mode == 3) {
		  return sortByTimestamp(addresses);
	  } else if(mode == 1) {
		  return sortByDisplayName(addresses);
	  } else if(mode == 4) {
		  return FrequencySorter.sortByFrequency(addresses);
	  } else {
		  return sortByFullName(addresses);
	  }
	}

	public static ArrayList<String> sortStrings(Set<String> set, Context context) {
		ArrayList<String> result = new ArrayList<String>();
		// Copied into a list because a Set has no order to sort.
		result.addAll(set);

		class DatumComparator implements Comparator<String> {
			public int compare(String s1, String s2) {
				int result = 0;
				try {
					// Lower-casing both sides gives a case-insensitive order. A null element makes
					// the pair compare equal.
					result = s1.toLowerCase().compareTo(s2.toLowerCase());
				} catch (Exception e) {
					return 0;
				}
				return result;
			}
		}
		Collections.sort(result, new DatumComparator());
		return result;
	}
	
	/**
	 * Returns the last name (sortBy 2, when present) or the first name from
	 * the full name JSON; returns the input itself if it cannot be parsed.
	 */
	private static String extractName(int sortBy, String name) {
		String firstName = "";
		String lastName = "";
		
		try {
			JSONObject main = new JSONObject(name);
			JSONArray array = main.getJSONArray("full_name");
			// Only the first full_name entry is read.
			JSONObject full_name = (JSONObject) array.get(0);
			firstName = full_name.get("first").toString();
			// With org.json, get throws JSONException when a key is absent, so a missing "first"
			// or "last" returns the raw input.
			if(full_name.get("last")!=null) {
				if(full_name.get("last").toString().length()>0) {
					lastName = full_name.get("last").toString();
				} else {
					// An empty last name counts as absent, so sortBy 2 falls back to the first
					// name.
					lastName = null;
				}
			} else {
				lastName = null;
			}
		} catch (JSONException e) {
			// Input that cannot be parsed is returned unchanged, so it sorts by its raw text.
			return name;
		}  
		
		if (sortBy == 2) {
			if(lastName!=null) {
				return lastName;
			} else {
				return firstName;
			}
		}
		return firstName;
			
	}
	
	
	/**
	 * Sorts addresses by displayName (alphabetically case insensitive)
	 */
	private static ArrayList<Address> sortByDisplayName(ArrayList<Address> addresses) {
		class DatumComparator implements Comparator<Address> {
			public int compare(Address d1, Address d2) {
				int result = 0;
				try {
					String displayname1 = d1.getDisplayName().toLowerCase();
					String displayname2 = d2.getDisplayName().toLowerCase();
						
					result = displayname1.compareTo(displayname2);
					
				} catch (Exception e) {
					return 0;
				}
				return result;
			}
		}
		
		Collections.sort(addresses, new DatumComparator());
		return addresses;
	}
	
	/**
	 * Sorts addresses by last+firstname (alphabetically case insensitive)
	 */
	private static ArrayList<Address> sortByFullName(ArrayList<Address> addresses) {
		class DatumComparator implements Comparator<Address> {
			public int compare(Address d1, Address d2) {
				int result = 0;
				try {
					// A contact with no last name is placed among the last names by its first
					// name.
					String LastName1 = extractName(2, d1.getFullNameJson()).toLowerCase();
					String LastName2 = extractName(2, d2.getFullNameJson()).toLowerCase();

					result = LastName1.compareTo(LastName2);
					// Ties on last name are broken by first name.
					if(result==0) {
						String FirstName1 = extractName(1, d1.getFullNameJson()).toLowerCase();
						String FirstName2 = extractName(1, d2.getFullNameJson()).toLowerCase();

						result = FirstName1.compareTo(FirstName2);
					}
				} catch (Exception e) {
					return 0;
				}
				return result;
			}
		}
		
		Collections.sort(addresses, new DatumComparator());
		return addresses;
	}
}
