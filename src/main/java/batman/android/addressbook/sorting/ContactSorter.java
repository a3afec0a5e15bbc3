/*
 * Reorders a list of contacts in place by one of four keys and returns that same list, and sorts a
 * set of strings into a new list ignoring case. sortContacts picks the comparator from an integer
 * code, and the usage order comes from FrequencySorter. The name orders read each contact's full
 * name as JSON through extractName, which falls back to the raw text when the text is not such
 * JSON. Every comparator turns a failure into 0, so a pair that cannot be compared counts as equal
 * instead of stopping the sort.
 */
package batman.android.addressbook.sorting;

import android.content.Context;

import batman.android.addressbook.adapter.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSorter {
    private static ArrayList<Contact> sortByTimestamp(ArrayList<Contact> contacts) {
        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact c1, Contact c2) {
                // The creation time text is parsed as a number and compared largest first. A
                // value that does not parse counts as 0, so it sorts last.
                Long l1 = 0L, l2 = 0L;
                try {
                    l1 = Long.valueOf(c1.getCreationTime());
                } catch (Exception e) {
                }
                try {
                    l2 = Long.valueOf(c2.getCreationTime());
                } catch (Exception e) {
                }

                // The arguments are swapped to put the newest first: times 5 and 9 give a positive
                // result, so 9 is placed before 5.
                return l2.compareTo(l1);
            }
        });

        return contacts;
    }

    /**
     * Collections.sort reorders the caller's list itself, so the list is changed even if the
     * return value is ignored.
     */
    public static ArrayList<Contact> sortContacts(ArrayList<Contact> contacts, int sort) {
        // 3: by timestamp, 1: by display name, 4: by usage, otherwise by full name
        if (sort == 3) {
            return sortByTimestamp(contacts);
        }
        if (sort == 1) {
            return sortByName(contacts);
        }
        if (sort == 4) {
            return FrequencySorter.sortByUsage(contacts);
        }

        return sortByFullName(contacts);
    }

    public static ArrayList<String> sortedStrings(Set<String> values, Context context) {
        final ArrayList<String> list = new ArrayList<String>();

        // The values are copied into a new list, which Collections.sort can reorder; the caller's
        // set is left as it is.
        list.addAll(values);

        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                try {
                    // Both sides are lowercased so case is ignored: "apple" sorts before "Banana",
                    // while plain compareTo would put "Banana" first because uppercase letters
                    // sort lower. A null element throws and is treated as equal.
                    return a.toLowerCase().compareTo(b.toLowerCase());
                } catch (Exception e) {
                    return 0;
                }
            }
        });

        return list;
    }

    // nameType 2 returns the last name if there is one, anything else the first name
    private static String extractName(int nameType, String name) {
        String firstName = null;
        String lastName = null;

        // A contact that never got a name sorts as "".
        if (name == null)
            return "";
        try {
            // The text is expected as {"full_name":[{"first":...,"last":...}]}, and only the first
            // element of the array is read. Text that is not JSON, an empty array or a missing
            // "first" key throws JSONException, and the raw text is returned unchanged.
            JSONObject jsonObject = new JSONObject(name);
            JSONArray jArray = jsonObject.getJSONArray("full_name");
            JSONObject jObject = (JSONObject) jArray.get(0);
            firstName = jObject.get("first").toString();

            // A last name that is present but empty counts as missing, so nameType 2 falls back to
            // the first name.
            if (jObject.has("last") && jObject.get("last").toString().length() > 0) {
                lastName = jObject.get("last").toString();
            }
        } catch (JSONException e) {
            return name;
        }

        if (nameType == 2 && lastName != null)
            return lastName;
        else
            return firstName;
    }

    private static ArrayList<Contact> sortByName(ArrayList<Contact> contacts) {
        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact c1, Contact c2) {
                try {
                    // A contact with no name has the display name "", so it sorts first.
                    return c1.getDisplayName().toLowerCase().compareTo(c2.getDisplayName().toLowerCase());
                } catch (Exception e) {
                    return 0;
                }
            }
        });

        return contacts;
    }

    private static ArrayList<Contact> sortByFullName(ArrayList<Contact> contacts) {
        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact c1, Contact c2) {
                try {
                    // The main key is the last name, or the first name when there is none, and
                    // ties are broken by first name. Example: "Ann Lee" and "Bob Lee" tie on "lee"
                    // and then order "ann" before "bob". A contact with only the first name "Kim"
                    // is keyed "kim" and comes before both.
                    String baseString1 = extractName(2, c1.getFullNameJson());
                    String baseString2 = extractName(2, c2.getFullNameJson());

                    int res = baseString1.toLowerCase().compareTo(baseString2.toLowerCase());

                    if (res == 0) {
                        baseString1 = extractName(1, c1.getFullNameJson());
                        baseString2 = extractName(1, c2.getFullNameJson());

                        res = baseString1.toLowerCase().compareTo(baseString2.toLowerCase());
                    }

                    return res;
                } catch (Exception e) {
                    return 0;
                }
            }
        });

        return contacts;
    }
}
