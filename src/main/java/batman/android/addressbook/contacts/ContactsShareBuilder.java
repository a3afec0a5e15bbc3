/*
 * Turns a list of contacts into plain text for sharing. Each contact contributes its display name,
 * then every phone, e-mail and postal address read from its JSON strings, one per line, followed
 * by a blank line. Malformed or missing JSON for one section leaves that section out without
 * stopping the rest.
 */
package batman.android.addressbook.contacts;

import batman.android.addressbook.adapter.Contact;
import batman.android.addressbook.support.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsShareBuilder {

    private static String TAG = "ContactsUtil";

    /**
     * Builds a text listing the name, phones, e-mails and addresses
     * of each of the given contacts, for sharing.
     */
    public static String buildShareText(ArrayList<Contact> contacts) {
        try {
            String contactText = "";

            // Each section is parsed in its own try, so a contact with null or malformed phone
            // JSON still gets its e-mails and addresses listed. Example: name "Ann", one phone
            // "555 0100", no e-mails or addresses gives "Ann\n555 0100\n\n".
            for (Contact contact : contacts) {
                contactText += contact.getDisplayName() + "\n";
                try {
                    JSONObject objPhones = new JSONObject(contact.getPhones());
                    JSONArray phones = objPhones.getJSONArray("complete_phone");
                    if (phones != null) {
                        try {
                            // If an entry fails part way through, the lines already appended stay
                            // and the rest of that contact's phones are dropped.
                            for (int i = 0; i < phones.length(); i++) {
                                JSONObject obj = (JSONObject) phones.get(i);
                                String eachPhone = obj.getString("phone");
                                contactText += eachPhone + "\n";
                            }
                        } catch (Exception ef) {
                            // Do nothing
                        }
                    }
                } catch (Exception e) {
                   // Do nothing
                }

                try {
                    JSONObject objEmails = new JSONObject(contact.getEmails());
                    JSONArray emails = objEmails.getJSONArray("complete_email");
                    if (emails != null) {
                        try {
                            for (int i = 0; i < emails.length(); i++) {
                                JSONObject obj = (JSONObject) emails.get(i);
                                String eachEmail = obj.getString("email");
                                contactText += eachEmail + "\n";
                            }
                        } catch (Exception ef) {
                            // Do nothing
                        }
                    }
                } catch (Exception e) {
                    // Do nothing
                }

                try {
                    JSONObject objAddresses = new JSONObject(contact.getAddresses());
                    JSONArray addresses = objAddresses.getJSONArray("complete_address");

                    // Addresses have no inner try, so a bad entry ends this contact's address list
                    // through the surrounding catch; lines already added stay.
                    if (addresses != null) {
                        for (int i = 0; i < addresses.length(); i++) {
                            JSONObject obj = (JSONObject) addresses.get(i);
                            String eachAddress = obj.getString("address");
                            contactText += eachAddress + "\n";
                        }
                    }
                } catch (Exception e) {
                   // Do nothing
                }
                contactText += "\n";
            }

            return contactText;
        } catch (Exception e) {
            Logger.error(TAG, "shareAddress Exception: " + e);
        }
        return "";
    }

}
