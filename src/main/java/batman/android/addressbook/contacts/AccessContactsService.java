/*
 * Reads the device's contacts into Contact objects and hands the list to the app through a local
 * broadcast. readContacts first fills contactsById from the Contacts table. It then runs separate
 * queries for postal addresses, phones, e-mails, group memberships and notes. Each of these looks
 * up rows by contact id in that shared map and adds data only to contacts already in it. Duplicate
 * phones and e-mails are filtered by parsing the JSON each Contact holds. onHandleIntent
 * broadcasts the result, which is null on failure or when the Contacts query has no rows.
 */
package batman.android.addressbook.contacts;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;

import batman.android.addressbook.adapter.Contact;
import batman.android.addressbook.support.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccessContactsService extends IntentService {
    private static String TAG = "AccessContactsService";
    /**
     * Keyed by the contact _ID string and rebuilt at the start of each readContacts call. Every
     * add* helper reads and updates this map, so the helpers must run only after the first pass
     * has filled it.
     */
    private HashMap<String, Contact> contactsById = null;

    private Intent broadcastIntent;

    public AccessContactsService() {
        super(TAG);
    }


    /**
     * attach byte[] representing the profile pic of the contact
     */

    private Contact attachPhoto(Cursor cur, Contact contact, ContentResolver cr) {
        // Reads the thumbnail URI from the row the Contacts cursor is on now, so the cursor must
        // already be positioned there; a contact without a thumbnail comes back unchanged.
        String photoUri = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
        if (photoUri != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, Uri.parse(photoUri.toString()));
                if (bitmap != null) {
                    ByteArrayOutputStream blob = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, blob);
                    byte[] profilePic = blob.toByteArray();
                    contact.setProfilePic(profilePic);
                }
            } catch (Exception e) {

            }
        }
        // If loading or compressing the image fails, the exception is swallowed and the contact is
        // returned without a photo.
        return contact;
    }

    /**
     * Works in two phases: one pass over the Contacts table creates one Contact per accepted row,
     * then the add* queries enrich those same objects in place. Each add* call fills its own part
     * of the contact, so all of them depend only on the first pass having finished.
     */
    private ArrayList<Contact> readContacts(Context mContext) {
        contactsById = new HashMap<String, Contact>();
        ContentResolver cr = mContext.getContentResolver();
        String id;
        String rawContactId;
        String displayName;
        String lastUpdatedTimeStamp;

        Logger.debug(TAG, "QUERY before");

        try {
            // A null projection fetches every column, and the loop below reads several of them by
            // name.
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

            // When the query returns no rows, nothing is built and execution falls through to
            // return null, the same value that a caught exception produces.
            if (cur.getCount() > 0 && cur != null) {
                while (cur.moveToNext()) {
                    // Skip contacts that are not in the default directory

                    if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                            && !(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.IN_DEFAULT_DIRECTORY)).equals("1")))
                        continue;

                    // This _ID string is the key that the data queries later match against their
                    // CONTACT_ID column; rawContactId is only logged.
                    id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    rawContactId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.NAME_RAW_CONTACT_ID));
                    lastUpdatedTimeStamp = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP));
                    displayName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    Contact contact = new Contact(id, 999, lastUpdatedTimeStamp);
                    contact.setDisplayName(displayName);
                    Logger.debug(TAG, "id: " + id + " rawId: " + rawContactId + " name: " + displayName);

                    // Must run before moveToNext, because attachPhoto reads the photo column from
                    // the current cursor row.
                    contact = attachPhoto(cur, contact, cr);

                    contactsById.put(id, contact);
                }
                // The Contacts cursor is closed before the second phase opens its own cursors.
                cur.close();
                addAddresses(cr, mContext);
                addPhones(cr, mContext);
                addEmails(cr, mContext);
                addGroups(cr, mContext);
                addNotes(cr);

                // The list order follows HashMap iteration, not the order of the Contacts query.
                return mapToList(contactsById);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "readDirectoryContacts Exception: " + e);
        }
        return null;
    }

    /**
     * Copies the map values into a new list. A null map gives null, and an exception part way
     * through returns the contacts copied so far.
     */
    private ArrayList<Contact> mapToList(HashMap<String, Contact> contactsBystringId) {
        if (contactsBystringId == null) {
            return null;
        }

        ArrayList<Contact> results = new ArrayList<Contact>();
        try {
            for (String contactId : contactsBystringId.keySet()) {
                results.add(contactsBystringId.get(contactId));
            }

        } catch (Exception e) {
            Logger.error(TAG, "maptoList Exception: " + e);
        }
        return results;

    }


    /**
     * Queries the generic Data table filtered to the note MIME type and projects only contact id
     * and note text, so the two columns are read by position 0 and 1.
     */
    private void addNotes(ContentResolver contentResolver) {

        Contact contact;
        String contactId;
        try {
            Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Note.NOTE},
                    ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE},
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    contactId = cursor.getString(0);
                    String note = cursor.getString(1);

                    if (note != null && note.length() > 0) {
                        contact = contactsById.get(contactId);
                        if (contact == null) {
                            continue;
                        }

                        // One contact can have several note rows. Each one is appended after a
                        // newline unless its text already occurs in the note built so far.
                        // Example: with no note yet, "gate code" gives "\ngate code"; a later row
                        // "gate" is skipped because the accumulated text already contains it.
                        String previousNote = "";
                        if (contact.getNote() != null) {
                            previousNote = contact.getNote();
                        }

                        if (!previousNote.contains(note)) {
                            contact.setNote(previousNote + "\n" + note);
                            contactsById.put(contactId, contact);
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.error(TAG, "addNotes Exception :" + e);
        }
    }


    private void addEmails(ContentResolver contentResolver, Context context) {
        String emailId;
        String contactId;
        Contact contact;

        try {
            // Reads every e-mail row on the device; rows for contacts dropped in the first pass,
            // such as those outside the default directory, are skipped by the map lookup.
            Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                    contact = contactsById.get(contactId);
                    if (contact == null) {
                        continue;
                    }

                    emailId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    String emailType = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                    String customType = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));

                    // TYPE arrives as a string; if it is null or not a number, parseInt throws and
                    // the label stays "Other". For a custom type, getTypeLabel returns the LABEL
                    // text.
                    String friendlyType = "Other";
                    try {
                        friendlyType = (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(),
                                Integer.parseInt(emailType), customType);
                    } catch (Exception ee) {
                        // Do nothing, use the default "Other"
                    }

                    // Blank addresses and any address the contact already holds, compared after
                    // trimming, are not added.
                    if (emailId != null && emailId.length() > 0 && isUniqueEmail(emailId, contact)) {
                        contact.addEmail(emailId, friendlyType, 0);
                        Logger.debug(TAG, "Email: " + emailId + " id: " + contactId);
                        contactsById.put(contactId, contact);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.error(TAG, "readEmail exception: " + e);
        }
    }

    /**
     * Parses the contact's stored phones JSON: an object whose "complete_phone" array holds
     * objects with a "phone" string. Returns false as soon as one stored number matches.
     * PhoneNumberUtils.compare ignores separators, so "555-0100" and "555 0100" count as the same
     * number.
     */
    private static boolean isUniquePhone(String phoneNumber, Contact contact) {
        if (contact == null) {
            return false;
        }
        String previousPhones = contact.getPhones();
        try {
            if (previousPhones != null && previousPhones.length() > 0) {
                JSONObject objPhones = new JSONObject(previousPhones);
                JSONArray phones = objPhones.getJSONArray("complete_phone");
                String eachPhone;
                JSONObject obj;
                for (int i = 0; i < phones.length(); i++) {
                    obj = (JSONObject) phones.get(i);
                    eachPhone = obj.getString("phone");
                    if (PhoneNumberUtils.compare(eachPhone, phoneNumber)) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            // If the stored JSON cannot be parsed, the error is logged and the number counts as
            // unique, so it is added.
            Logger.error(TAG, "notDuplicatePhoneNumber Exception :" + e);
        }
        return true;
    }


    /**
     * Maps each group's row _ID to its title. On an error it returns the entries collected so far,
     * which may be none; the result is never null.
     */
    private static HashMap<String, String> readGroupTitles(Context context) {
        HashMap<String, String> groupTitlesById = new HashMap<>();
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(ContactsContract.Groups.CONTENT_URI,
                    new String[]{
                            ContactsContract.Groups._ID,
                            ContactsContract.Groups.TITLE
                    }, null, null, null);

            if (cursor != null) {
                String key;
                String title;

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        title = cursor.getString(1);
                        key = cursor.getString(0);
                        groupTitlesById.put(key, title);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.error(TAG, "readProfilePic exception: " + e);
        }
        return groupTitlesById;
    }

    private void addPhones(ContentResolver cr, Context mContext) {
        String contactId;
        Contact contact;
        try {
            Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                    contact = contactsById.get(contactId);
                    if (contact == null) {
                        continue;
                    }

                    // This default is used when the TYPE column is null, so parseInt below always
                    // gets a number string in that case.
                    String phoneType = "1";
                    String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));

                    if (cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)) != null) {
                        phoneType = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    }
                    String customType = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                    Logger.debug(TAG, "phone type :" + phoneType);
                    // parseInt has no local guard here: a non-numeric TYPE throws to the outer
                    // catch, which stops the loop, so later phone rows are not read.
                    String friendlyType = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(),
                            Integer.parseInt(phoneType), customType);
                    if (phoneNumber != null && phoneNumber.length() > 0 && isUniquePhone(phoneNumber, contact)) {
                        contact.addPhone(phoneNumber, friendlyType, 0);
                        contactsById.put(contactId, contact);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.error(TAG, "readPhoneNumber exception: " + e);
        }
    }

    private static boolean isUniqueEmail(String emailId, Contact contact) {
        if (contact == null) {
            return false;
        }
        String previousEmails = contact.getEmails();
        try {
            if (previousEmails != null && previousEmails.length() > 0) {
                JSONObject objEmails = new JSONObject(previousEmails);
                JSONArray emails = objEmails.getJSONArray("complete_email");
                String eachEmail;
                JSONObject obj;
                for (int i = 0; i < emails.length(); i++) {
                    obj = (JSONObject) emails.get(i);
                    eachEmail = obj.getString("email");
                    if (emailId.trim().equals(eachEmail.trim())) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "notDuplicateEmail Exception :" + e);
        }
        return true;
    }

    private void addAddresses(ContentResolver cr, Context mContext) {
        Contact contact;
        String contactId;
        try {
            Cursor cursor = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                    null, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID));

                    contact = contactsById.get(contactId);
                    if (contact == null) {
                        continue;
                    }

                    String address = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                    String addressType = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                    String customType = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
                    // A null TYPE falls back to StructuredPostal.TYPE_OTHER before the label
                    // lookup, so parseInt is not given null.
                    String friendlyType = (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(mContext.getResources(),
                            addressType == null ? ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER
                                    : Integer.parseInt(addressType), customType);
                    // Addresses are trimmed and blank ones dropped. Each one is added with
                    // coordinates 0.0, 0.0.
                    if (address != null) address = address.trim();
                    if (address != null && address.length() > 0) {
                        contact.addAddress(address, friendlyType, 0.0, 0.0, 0);
                        contactsById.put(contactId, contact);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.error(TAG, "readAddress exception: " + e);
        }
    }

    private void addGroups(ContentResolver cr, Context mContext) {
        String contactId;
        String groupId;
        String groupTitle;
        Contact contact;
        // Group titles are loaded first because each membership row holds only a group row id, and
        // that id has to be turned into a title.
        HashMap<String, String> groupTitlesById = readGroupTitles(mContext);

        try {
            Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.Data.CONTACT_ID,
                            ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
                    },
                    ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE},
                    null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    contactId = cursor.getString(0);
                    groupId = cursor.getString(1);
                    groupTitle = groupTitlesById.get(groupId);
                    // Memberships whose group id has no known title are skipped, and so is the "My
                    // Contacts" group, so that title never ends up in a contact's groups.
                    if (groupTitle == null || groupTitle.equals("My Contacts"))
                        continue;
                    contact = contactsById.get(contactId);
                    if (contact == null) {
                        continue;
                    }
                    // The contact's group list is created on first use and appended to, so a
                    // contact in two groups gets both titles in cursor order.
                    ArrayList<String> groups = contact.getGroups();
                    if (groups == null) {
                        groups = new ArrayList<>();
                    }
                    groups.add(groupTitle);
                    contact.setGroups(groups);
                    contactsById.put(contactId, contact);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "addGroups Exception :" + e);
        }
    }

    /**
     * Runs on the IntentService worker thread, so the blocking queries do not hold up the UI.
     * Receivers register with LocalBroadcastManager for the "Stored_addresses" action and read the
     * list from the extra of the same name, which may be null.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug(TAG, "Inside onHandleIntent");
        broadcastIntent = new Intent("Stored_addresses");
        ArrayList<Contact> contacts = readContacts(getApplicationContext());
        broadcastIntent.putExtra("Stored_addresses", contacts);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
