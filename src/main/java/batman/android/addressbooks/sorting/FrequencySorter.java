/*
 * Orders contacts so the most used come first, where a contact's usage is the sum of every "usage"
 * integer in its address, email and phone JSON arrays. The comparator inside sortByFrequency calls
 * countUsage on both contacts at each comparison, so the JSON is parsed again every time. A
 * contact whose JSON cannot be read counts as zero usage.
 */
package batman.android.addressbooks.sorting;

import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrequencySorter {

	private static String TAG = "FrequencySorting";
	/**
	 * Sorts addresses by usage count, most used first
	 */
	public static ArrayList<Address> sortByFrequency(ArrayList<Address> addresses) {
		
		class DatumComparator implements Comparator<Address> {
			public int compare(Address d1, Address d2) {
				int usage1 = 0;
				int usage2 = 0;

				try {
					usage1 = countUsage(d1);
					usage2 = countUsage(d2);

				} catch (Exception e) {
					return 0;
				}

				// Subtracting d1's count from d2's puts higher counts first: with 5 for d1 and 2
				// for d2 the result is -3, so d1 sorts ahead.
				return usage2 - usage1;
			}
		}
		
		// Sorts the caller's list in place and returns that same list.
		Collections.sort(addresses, new DatumComparator());
		return addresses;
	}

	/**
	 * This method returns sum of all usage counts of the contact
	 */
	private static int countUsage(Address data) {
		try {
			String addresses = data.getAddressesJson();
			int addressUsage=0;
				// A null JSON string adds nothing, but a missing array key throws, and the whole
				// contact then counts as zero.
				if (addresses!=null) {
					JSONObject main = new JSONObject(
							addresses);
					JSONArray array = main.getJSONArray("complete_address");
					for (int i = 0; i < array.length(); i++) {
						JSONObject complete_address = (JSONObject) array.get(i);
						addressUsage += complete_address.getInt("usage");
					}
				}

				String emails = data.getEmailsJson();
				int emailUsage=0;
				if (emails!=null) {
					JSONObject main = new JSONObject(emails);
					JSONArray array = main.getJSONArray("complete_email");
					for (int i = 0; i < array.length(); i++) {
						JSONObject complete_email = (JSONObject) array.get(i);
						emailUsage += complete_email.getInt("usage");
					}
				}
				
				int phoneUsage=0;
				String phones = data.getPhonesJson();
				if (phones!=null) {
					JSONObject main = new JSONObject(phones);
					JSONArray array = main.getJSONArray("complete_phone");
					for (int i = 0; i < array.length(); i++) {
						JSONObject complete_phone = (JSONObject) array.get(i);
						phoneUsage += complete_phone.getInt("usage");
					}
				}
				
				return addressUsage+emailUsage+phoneUsage;
		} catch (JSONException e) {
			Logger.log(TAG, "getUsuageCount JSONException: " + e);
		} catch (Exception e) {
			Logger.log(TAG, "getUsuageCount Exception: " + e);
		}
		// Reached only after an exception has been logged.
		return 0;
	}
}
