package batman.android.addressbooks.contacts;

import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles formatting to Plain text data.
 */

public class ContactsShareFormatter {

    private static String tag = "ContactsUtil";

    /**
     * Returns a text representation for the list of contacts.
     * @param contacts List of {@link Address}.
     * @return String representation, or an empty string on failure.
     */
    public static String buildShareText(ArrayList<Address> contacts) {
        //Setting default values
        String content = "", phoneNum, email;

        try {
            for (Address address : contacts) {

                //Getting values
                content += address.getDisplayName() + "\n";

                //Filtering into complete numbers
                try {
                    // If the JSON cannot be parsed or lacks "complete_phone", the outer catch
                    // skips only the phone section.
                    JSONObject phJson = new JSONObject(address.getPhonesJson());
                    JSONArray phoneContacts = phJson.getJSONArray("complete_phone");

                    if (phoneContacts != null) {
                        // A bad entry ends the phone list there. Entries before it stay in the
                        // text.
                        try {
                            for (int i = 0; i < phoneContacts.length(); i++) {
                                //Getting the phone number
                                JSONObject current = (JSONObject) phoneContacts.get(i);
                                phoneNum = current.getString("phone");

                                //Appending the phone number
                                content += phoneNum + "\n";
                            }
                        } catch (Exception ignored) {
                            //Stopping at a corrupted entry.
                        }
                    }
                } catch (Exception ignored) {
                }

                //Filtering into complete emails
                try {
                    // If the JSON cannot be parsed or lacks "complete_email", only the email
                    // section is skipped.
                    JSONObject emJson = new JSONObject(address.getEmailsJson());
                    JSONArray emailContacts = emJson.getJSONArray("complete_email");

                    if (emailContacts != null) {
                        try {
                            for (int i = 0; i < emailContacts.length(); i++) {
                                //Getting the email
                                JSONObject current = (JSONObject) emailContacts.get(i);
                                email = current.getString("email");

                                //Appending the email
                                content += email + "\n";
                            }
                        } catch (Exception ignored) {
                            //Stopping at a corrupted entry.
                        }
                    }
                } catch (Exception ignored) {
                }

                //Filtering into complete addresses
                try {
                    // A bad address entry ends the address list there. Addresses before it stay in
                    // the text.
                    JSONObject addJson = new JSONObject(address.getAddressesJson());
                    JSONArray addressArray = addJson.getJSONArray("complete_address");

                    if (addressArray != null) {
                        for (int i = 0; i < addressArray.length(); i++) {
                            //Getting the address
                            JSONObject current = (JSONObject) addressArray.get(i);
                            String addressString = current.getString("address");

                            //Appending the address
                            content += addressString + "\n";
                        }
                    }
                } catch (Exception ignored) {
                }

                content += "\n";
            }//Ends adding the contacts and all their data.

        } catch (Exception e) {
            Logger.error(tag, "shareAddress Exception: " + e);
            return "";
        }

        return content;
    }
}
