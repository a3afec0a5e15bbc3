/*
 * Reads the device's contacts into Address objects and broadcasts them inside the app.
 * onHandleIntent calls readContacts on the IntentService worker thread. readContacts first fills
 * the contactsById field from the Contacts table, keyed by contact id. Each read helper then
 * queries one data table (postal addresses, phones, emails, group memberships, notes) and merges
 * its rows into the matching map entry, skipping ids that are not in the map. The helpers
 * therefore only work after readContacts has rebuilt the map. The resulting list, or null, is sent
 * as the "Stored_addresses" extra.
 */
package batman.android.addressbooks.contacts;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;

import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.util.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccessContactsService extends IntentService {

    /**
     * Static so the constructor can pass it to super, where instance fields cannot be referenced;
     * IntentService also uses it as the worker thread's name.
     */
    private static String tag = "AccessContactsService";
    private Intent broadcastIntent;
    /**
     * Maps contact id to Address for the current read. readContacts replaces it with a new map on
     * each run, and the helpers fill its entries in place.
     */
    private HashMap<String, Address> contactsById = null;

    public AccessContactsService() {
        super(tag);
    }

    /**
     * Reads the thumbnail URI from the cursor's current row, loads the image through MediaStore
     * and stores it on the address as PNG bytes. The address passed in is returned, with or
     * without a photo.
     */
    private Address attachPhoto(Cursor cursor, Address address, ContentResolver cr) {

        //Reading the photo
        String photoPath = cursor.getString(cursor.
                getColumnIndex(ContactsContract.
                        CommonDataKinds.Phone.
                        PHOTO_THUMBNAIL_URI));

        // Any failure while loading or compressing the image is swallowed, so the contact is kept
        // without a photo.
        try {
            if (photoPath != null) {
                Bitmap bitmap = MediaStore.Images.Media.
                        getBitmap(cr, Uri.parse(photoPath));
                if (bitmap != null) {
                    ByteArrayOutputStream stream
                            = new ByteArrayOutputStream();

                    bitmap.compress(Bitmap.
                            CompressFormat.PNG, 100, stream);

                    address.setPhoto(stream.toByteArray());
                }
            }
        } catch (Exception e) {
        }

        return address;
    }

    /**
     * Returns null when the Contacts query has no rows or any step throws. Order matters here:
     * every later helper looks up ids in contactsById, so this pass must finish first. Data rows
     * whose contact id was not added here are dropped.
     */
    private ArrayList<Address> readContacts(Context context) {
        contactsById = new HashMap<>();

        //Read the contents from the database
        ContentResolver cr = context.getContentResolver();
        Logger.debug(tag, "QUERY before");
        try {
            //Making the query
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);

            //Looping through each entry
            if (cur.getCount() > 0 && cur != null) {
                while (cur.moveToNext()) {
                    // On API 21 and later, rows whose in_default_directory is not "1" are skipped.
                    // Those contacts never enter the map, so their phones, emails and other data
                    // are ignored later too.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        String inDefaultDirectory = cur.getString(
                                cur.getColumnIndex("in_default_directory"));

                        //Not processing if not in default directory
                        if (!inDefaultDirectory.equals("1")) continue;
                    }

                    //Contact id
                    String id = cur.
                            getString(cur.
                                    getColumnIndex(ContactsContract.
                                            Contacts.
                                            _ID));

                    // rawId is only used in the debug log below.
                    String rawId = cur.
                            getString(cur.
                                    getColumnIndex("name_raw_contact_id"));

                    //Contact last updated timestamp
                    String ts = cur.
                            getString(cur.
                                    getColumnIndex("contact_last_updated_timestamp"));

                    String dispName = cur.
                            getString(cur.
                                    getColumnIndex("display_name"));

                    Address address = new Address(id, 999, ts);
                    address.setFullName(dispName);
                    Logger.debug(tag, "id: " + id + " rawId: " + rawId + " name: " + dispName);

                    //Reading photo
                    address = attachPhoto(cur, address, cr);

                    //Add the address
                    contactsById.put(id, address);
                }
                // The Contacts cursor is closed before the helper queries run; from here on, the
                // map alone carries the contacts into them.
                cur.close();
                //Add the addresses
                readAddresses(cr, context);

                //Add the phone numbers
                readPhones(cr, context);

                //Add the emails
                readEmails(cr, context);

                //Add groups
                readGroups(cr, context);

                //Add notes
                readNotes(cr);

                //Transforming the maps to arrayList
                return mapToList(contactsById);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(tag, "readDirectoryContacts Exception: " + e);
        }

        // Reached when there are no rows or an exception was caught; onHandleIntent then
        // broadcasts a null extra.
        return null;
    }

    /**
     * Copies the map values into a list in HashMap iteration order, which is unspecified, so the
     * list is not sorted by name or id. A null map gives null.
     */
    private ArrayList<Address> mapToList(HashMap<String, Address> contactsById) {
        if (contactsById == null) return null;

        ArrayList<Address> addresses = new ArrayList<>();

        try {
            Set<String> keys = contactsById.keySet();
            for (String key : keys) {
                addresses.add(contactsById.get(key));
            }

        } catch (Exception ex) {
            Logger.error(tag, "maptoList Exception: " + ex);
        }

        return addresses;
    }

    /**
     * Queries the Data table for rows of the Note MIME type, projecting only the contact id and
     * the note text so they can be read by index 0 and 1. Empty notes and notes for contacts not
     * in the map are skipped.
     */
    private void readNotes(ContentResolver cr) {
        try {
            Cursor noteCur = cr.query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Note.NOTE},
                    ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE}, null);

            if (noteCur != null) {
                while (noteCur.moveToNext()) {
                    String id = noteCur.getString(0);
                    String notes = noteCur.getString(1);

                    if (notes == null || notes.length() <= 0) continue;

                    Address address = contactsById.get(id);

                    if (address != null) {
                        // optString gives "" when the data has no "notes" key. For example, stored
                        // notes "a" and a new note "b" become "a\nb". With no JSON data at all,
                        // the value is "" plus "\n" plus "b", giving "\nb".
                        String json = address.getJsonData() != null
                                ? new JSONObject(address.getJsonData()).optString("notes") : "";
                        // The note is added only when its text does not already occur in the
                        // earlier notes, the "notes" value of the contact's data. The stored value
                        // is those notes plus a newline plus the note.
                        if (!json.contains(notes)) {
                            address.setNotes(json + "\n" + notes);
                            contactsById.put(id, address);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Logger.error(tag, "addNotes Exception :" + e);
        }
    }


    /**
     * Merges email rows into contacts already in the map. The contact id is read from the
     * contact_id column, which data rows of every kind share, so reading it through the Phone
     * constant gives the same value.
     */
    private void readEmails(ContentResolver cr, Context context) {
        String id;

        try {
            Cursor cursor = cr.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {

                    //The contact id that the data wll be added to.
                    id = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.
                                    CommonDataKinds.Phone.CONTACT_ID));

                    Address address = contactsById.get(id);
                    if (address == null) continue;

                    //Get the email.
                    String email = cursor.getString(cursor.
                            getColumnIndex(ContactsContract.
                                    CommonDataKinds.Email.DATA));

                    String type = cursor.getString(cursor.
                            getColumnIndex(ContactsContract.
                                    CommonDataKinds.Email.TYPE));

                    String label = cursor.getString(cursor.
                            getColumnIndex(ContactsContract.
                                    CommonDataKinds.Email.LABEL));

                    // If TYPE is null or not a number, parseInt throws and the "Other" default
                    // stays. For TYPE_CUSTOM, getTypeLabel returns the row's own LABEL.
                    String typeString = "Other";
                    try {
                        typeString = (String) ContactsContract.
                                CommonDataKinds.Email.getTypeLabel(context.getResources(),
                                        Integer.parseInt(type), label);
                    } catch (Exception ex) {
                        //Unknown type. But do persist it.
                    }


                    // Empty emails and emails already stored on this contact are not added again.
                    if (email != null
                            && email.length() > 0
                            && isNewEmail(email, address)) {

                        //Adding the email
                        address.addEmail(email, typeString, 0);

                        Logger.debug(tag, "Email: " + email + " id: " + id);
                        contactsById.put(id, address);
                    }
                }

                cursor.close();
            }
        } catch (Exception e) {
            Logger.error(tag, "readEmail exception: " + e);
        }
    }

    /**
     * Returns false for a null address, or when a stored number matches under
     * PhoneNumberUtils.compare, which ignores formatting, so "555-0100" and "5550100" count as the
     * same. Stored numbers are read from the "phone" field of each object in the "complete_phone"
     * array. Returns true when there is no phones JSON, when it is empty, or when parsing fails,
     * because the exception is logged and falls through.
     */
    private static boolean isNewPhoneNumber(String phoneNumber, Address address) {
        if (address != null) {
            String phones = address.getPhonesJson();

            //Check old phones are in there or not.
            if (phones != null) {
                try {
                    if (phones.length() > 0) {
                        //Filtering into complete numbers
                        JSONObject jsonObject = new JSONObject(phones);
                        JSONArray phoneContacts = jsonObject.getJSONArray("complete_phone");

                        for (int i = 0; i < phoneContacts.length(); i++) {

                            //Getting the phone number
                            JSONObject current = (JSONObject) phoneContacts.get(i);
                            String oldPhone = current.getString("phone");

                            if (PhoneNumberUtils.compare(oldPhone, phoneNumber))
                                return false;
                        } //Ends going through each phone number.
                    }
                } catch (Exception ex) {
                    Logger.error(tag, "notDuplicatePhoneNumber Exception :" + ex);
                }
            }
        } else return false;

        return true;
    }

    /**
     * Builds a map from group _ID to TITLE, reading the columns by their index in the projection.
     * Returns an empty map when the query fails or finds nothing.
     */
    private static HashMap<String, String> readGroupNames(Context context) {
        //initialize the hasmap for returning
        HashMap<String, String> groups = new HashMap<String, String>();

        try {
            Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                    new String[]{
                            ContactsContract.Groups._ID,
                            ContactsContract.Groups.TITLE},
                    null, null, null);
            if (cursor != null) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        final String title = cursor.getString(1);
                        groups.put(cursor.getString(0), title);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.error(tag, "readProfilePic exception: " + e);
        }

        return groups;
    }

    /**
     * Merges phone rows into the mapped contacts, in the same way as readEmails.
     */
    private void readPhones(ContentResolver cr, Context context) {
        String id;

        try {
            Cursor cursor = cr.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {

                    //The contact id that the data wll be added to.
                    id = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.
                                    CommonDataKinds.Phone.CONTACT_ID));

                    Address address = contactsById.get(id);
                    if (address == null) continue;

                    //Get the phone number.
                    String phoneNumber = cursor.getString(cursor.
                            getColumnIndex(ContactsContract.
                                    CommonDataKinds.Phone.NUMBER));

                    //Reading type and label.
                    String type = "1";

                    // TYPE defaults to "1", the value of Phone.TYPE_HOME, when the row has none.
                    if (cursor.getString(
                            cursor.
                            getColumnIndex(ContactsContract.
                            CommonDataKinds.Phone.TYPE)) != null) {
                        type = cursor.getString(cursor.
                            getColumnIndex(ContactsContract.
                                    CommonDataKinds.Phone.TYPE));
                    }


                    String label = cursor.getString(cursor.
                            getColumnIndex(ContactsContract.
                                    CommonDataKinds.Phone.LABEL));

                    Logger.debug(tag, "phone type :" + type);

                    //Getting the type string
                    String typeString = (String) ContactsContract.
                            CommonDataKinds.Phone.getTypeLabel(context.getResources(),
                            Integer.parseInt(type), label);

                    if (phoneNumber != null
                            && phoneNumber.length() > 0
                            && isNewPhoneNumber(phoneNumber, address)) {

                        //Adding the phone number
                        address.addPhone(phoneNumber, typeString, 0);

                        contactsById.put(id, address);
                    }
                }

                cursor.close();
            }
        } catch (Exception e) {
            Logger.error(tag, "readPhoneNumber exception: " + e);
        }
    }

    private static boolean isNewEmail(String email, Address address) {
        if (address != null) {
            String emails = address.getEmailsJson();

            //Check old emails are in there or not.
            if (emails != null) {
                try {
                    if (emails.length() > 0) {
                        //Filtering into complete emails
                        JSONObject jsonObject = new JSONObject(emails);
                        JSONArray emailContacts = jsonObject.getJSONArray("complete_email");

                        for (int i = 0; i < emailContacts.length(); i++) {

                            //Getting the email
                            JSONObject current = (JSONObject) emailContacts.get(i);
                            String oldEmail = current.getString("email");

                            if (email.trim().equals(oldEmail.trim()))
                                return false;
                        } //Ends going through each email.
                    }
                } catch (Exception ex) {
                    Logger.error(tag, "notDuplicateEmail Exception :" + ex);
                }
            }
        } else return false;

        return true;
    }

    /**
     * Merges postal address rows into the mapped contacts, with coordinates 0.0 and 0.0. A null
     * TYPE is treated as StructuredPostal.TYPE_OTHER. Unlike phones and emails, no duplicate check
     * is made.
     */
    private void readAddresses(ContentResolver cr, Context context) {
        String id;

        try {
            Cursor cursor = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                    null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {

                    //The contact id that the data wll be added to.
                    id = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.
                                    CommonDataKinds.Phone.CONTACT_ID));

                    Address address = contactsById.get(id);
                    if (address == null) continue;

                    //Get the postal address.
                    String postalAddress = cursor.getString(cursor.
                            getColumnIndex(ContactsContract.
                                    CommonDataKinds.StructuredPostal.DATA));

                    String type = cursor.getString(cursor.
                            getColumnIndex(ContactsContract.
                                    CommonDataKinds.StructuredPostal.TYPE));

                    String label = cursor.getString(cursor.
                            getColumnIndex(ContactsContract.
                                    CommonDataKinds.StructuredPostal.LABEL));

                    String typeString = (String) ContactsContract.
                            CommonDataKinds.Email.getTypeLabel(context.getResources(),
                                    type == null ? ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER
                                            : Integer.parseInt(type), label);

                    // Trimming before the length check means a whitespace-only address is treated
                    // as empty and skipped.
                    if (postalAddress != null) postalAddress = postalAddress.trim();

                    if (postalAddress != null && postalAddress.length() > 0) {
                        address.addAddress(postalAddress, typeString, 0.0, 0.0, 0);
                        contactsById.put(id, address);
                    }
                }

                //Closing the cursor
                cursor.close();
            }
        } catch (Exception e) {
            Logger.error(tag, "readAddress exception: " + e);
        }
    }


    /**
     * Each Data row of the GroupMembership MIME type gives a contact id and a group row id. The
     * group row id is resolved to a title through readGroupNames. Ids with no title, and the "My
     * Contacts" group, are skipped.
     */
    private void readGroups(ContentResolver cr, Context context) {
        HashMap<String, String> groups = readGroupNames(context);

        try {
            Cursor groupCursor = cr.query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.CONTACT_ID,
                            ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID},
                    ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null);

            if (groupCursor != null) {
                while (groupCursor.moveToNext()) {
                    String id = groupCursor.getString(0);
                    String groupName = groups.get(groupCursor.getString(1));
                    if (groupName == null || groupName.equals("My Contacts")) continue;

                    Address address = contactsById.get(id);
                    if (address != null) {
                        ArrayList<String> groupList = address.getGroups();
                        // A contact with no groups yet gets a new list, and each membership row
                        // appends one title to it.
                        if (groupList == null) groupList = new ArrayList<>();
                        groupList.add(groupName);
                        address.setGroups(groupList);
                        contactsById.put(id, address);
                    }
                }
            }

        } catch (Exception e) {
            Logger.error(tag, "addGroups Exception :" + e);
        }
    }

    /**
     * The incoming intent's contents are not read. The broadcast action and the extra key are both
     * "Stored_addresses", so receivers must register with LocalBroadcastManager for that action.
     * The list is passed through the Serializable overload of putExtra.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug(tag, "Inside onHandleIntent");

        broadcastIntent = new Intent("Stored_addresses");

        ArrayList<Address> storedAddresses = readContacts(getApplicationContext());
        broadcastIntent.putExtra("Stored_addresses", storedAddresses);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
