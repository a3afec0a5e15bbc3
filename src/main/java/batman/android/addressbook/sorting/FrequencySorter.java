/*
 * Orders contacts by how often their addresses, e-mail addresses and phone numbers have been used,
 * most used first, and sorts the caller's list in place. countUsage parses each of the three JSON
 * texts of a contact and adds up the "usage" number of every entry. sortByUsage compares those
 * totals.
 */
package batman.android.addressbook.sorting;

import batman.android.addressbook.adapter.Contact;
import batman.android.addressbook.support.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrequencySorter {
    private static String TAG = "FrequencySorting";

    public static ArrayList<Contact> sortByUsage(ArrayList<Contact> contacts) {
        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact c1, Contact c2) {
                // Both totals, JSON parsing included, are computed again each time the sort
                // compares two contacts, and any failure makes the pair count as equal.
                try {
                    int usageC1 = countUsage(c1);
                    int usageC2 = countUsage(c2);

                    // Larger total first: if c1 has 2 and c2 has 6, the result is 4, a positive
                    // value, so c2 is placed before c1.
                    return usageC2 - usageC1;
                } catch (Exception e) {
                    return 0;
                }
            }
        });

        return contacts;
    }

    private static int countUsage(Contact contact) {
        int usage = 0;
        try {
            String addressJson = contact.getAddressJson();

            // A null text skips that kind of entry. A non-null text must hold the named array, or
            // the JSONException ends the whole count.
            if (addressJson != null) {
                JSONObject jsonObject = new JSONObject(addressJson);

                JSONArray jArray = jsonObject.getJSONArray("complete_address");

                // Example: addresses with usage 2 and 3 plus one phone with usage 1 give a total
                // of 6.
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObject = (JSONObject) jArray.get(i);
                    usage = usage + jObject.getInt("usage");
                }
            }

            String emailJson = contact.getEmailJson();
            if (emailJson != null) {
                JSONObject jsonObject = new JSONObject(emailJson);

                JSONArray jArray = jsonObject.getJSONArray("complete_email");
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObject = (JSONObject) jArray.get(i);
                    usage = usage + jObject.getInt("usage");
                }
            }

            String phoneJson = contact.getPhoneJson();
            if (phoneJson != null) {
                JSONObject jsonObject = new JSONObject(phoneJson);

                JSONArray jArray = jsonObject.getJSONArray("complete_phone");
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObject = (JSONObject) jArray.get(i);
                    usage = usage + jObject.getInt("usage");
                }
            }

            return usage;
        } catch (JSONException e1) {
            Logger.error(TAG, "getUsuageCount JSONException: " + e1);
        } catch (Exception e) {
            Logger.error(TAG, "getUsuageCount Exception: " + e);
        }
        return 0;
    }
}
