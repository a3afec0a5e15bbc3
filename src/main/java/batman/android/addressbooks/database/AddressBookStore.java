/*
 * Stores contacts as rows of user_addresses and rebuilds Address objects from them. Each method
 * first opens the database into the shared database field through the single helper from
 * AddressBookHelper.getInstance, then queries or writes. Most methods catch every exception:
 * readers return null and writers return without rethrowing. Name, addresses, phones and emails
 * are stored as the JSON strings Address supplies, groups as one joined string that is split again
 * on read, and color as text parsed back to an int. Most methods close the database in a finally
 * block.
 */
package batman.android.addressbooks.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.util.Logger;
import batman.android.addressbooks.view.ViewUtils;

import java.util.ArrayList;
import java.util.Map;

public class AddressBookStore {
    private String tag = AddressBookStore.class.getSimpleName();
    /**
     * One helper is shared through getInstance, so every store, whatever Context built it, works
     * on the same AddressBook.db.
     */
    private AddressBookHelper helper = null;
    /**
     * Replaced by every open call and used by the method that made that call; between calls it
     * keeps its last value, which may be a closed handle.
     */
    private SQLiteDatabase database = null;

    public AddressBookStore(Context context) {
        helper = AddressBookHelper
                .getInstance(context);
    }

    /**
     * A failure is only logged and leaves database as it was: null before the first successful
     * open, so the caller's next use throws inside its own try.
     */
    private void openWritableDatabase() {
        try {
            database = helper.getWritableDatabase();
        } catch (Exception e) {
            Logger.e(tag, "open Exception: " + e);
        }
    }

    /**
     * Returns the first row whose address_id equals uniqueId as an Address, or null when no row
     * matches or any step throws; the database is closed in every case.
     */
    public Address readAddress(String uniqueId) {
        Address address = null;
        try {
            openWritableDatabase();

            String where = "address_id= ?";
            // String.valueOf turns a null uniqueId into the text "null", so the query then looks
            // for that literal id instead of failing.
            Cursor cursor = database.query("user_addresses", null, where, new String[]{String.valueOf(uniqueId)}, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                // only the first matching row is read
                if (!cursor.isAfterLast()) {
                    String addressId = cursor.getString(cursor.getColumnIndex("address_id"));
                    String nameJson = cursor.getString(cursor.getColumnIndex("name"));
                    String addressJson = cursor.getString(cursor.getColumnIndex("address"));
                    String phoneNumberJson = cursor.getString(cursor.getColumnIndex("phone"));
                    String emailJson = cursor.getString(cursor.getColumnIndex("email"));
                    String groups = cursor.getString(cursor.getColumnIndex("groups"));
                    String notes = cursor.getString(cursor.getColumnIndex("notes"));
                    String creationTime = cursor.getString(cursor.getColumnIndex("time"));
                    byte[] photo = cursor.getBlob(cursor.getColumnIndex("profilePic"));

                    // 999 is the account type; the color stays -1 when its column is empty or not a number.
                    int accountType = 999;
                    address = new Address(addressId, accountType, creationTime);
                    address.setFullNameJson(nameJson);
                    address.setAddressesJson(addressJson);
                    address.setPhonesJson(phoneNumberJson);
                    address.setEmailsJson(emailJson);
                    // The groups column holds the text written by joinGroups, and
                    // ViewUtils.splitCommas turns it back into the group list.
                    address.setGroups(ViewUtils.splitCommas(groups));
                    address.setJsonData(notes);
                    address.setPhoto(photo);

                    // color and webId have their own try so a bad value still returns the row. A
                    // failed parse skips setWebId too, because it comes after parseInt.
                    try {
                        String color = cursor.getString(cursor.getColumnIndex("color"));
                        String webId = cursor.getString(cursor.getColumnIndex("webId"));

                        // color holds the colour as text, e.g. "5" becomes 5. A null color
                        // throws here.
                        int colorInt = Integer.parseInt(color);
                        address.setColor(colorInt);
                        address.setWebId(webId);
                    } catch (Exception e) {
                        Logger.e(tag, "Exception during upgrade DB");
                    }

                    cursor.moveToNext();
                }
                cursor.close();
            }

        } catch (Exception e) {
            Logger.e(tag, "readAddress Exception: " + e);
            return null;
        } finally {
            // Runs after the catch's return as well, so a failed read still closes the database.
            if (database != null) database.close();
        }
        return address;
    }

    /**
     * Runs one query per key and keeps the first row for each key. Keys with no row are skipped,
     * so the list can be shorter than keys. Example: keys {a, b, a} with a row only for a yields
     * two copies of a. Any exception, including one from a null keys array, makes the whole call
     * return null.
     */
    public ArrayList<Address> readAllAddresses(String[] keys) {
        ArrayList<Address> allAddresses = null;
        try {
            Logger.d(tag, "readAllAddresses here.........................");
            openWritableDatabase();
            // All the per-key reads run inside one transaction, which is committed after the last
            // key.
            database.beginTransaction();
            allAddresses = new ArrayList<Address>();

            for (String key : keys) {
                    String where = "address_id= ?";
                    Cursor cursor = database.query("user_addresses", null, where, new String[]{String.valueOf(key)}, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast()) {
                        String addressId = cursor.getString(cursor.getColumnIndex("address_id"));
                        String nameJson = cursor.getString(cursor.getColumnIndex("name"));
                        String addressJson = cursor.getString(cursor.getColumnIndex("address"));
                        String phone = cursor.getString(cursor.getColumnIndex("phone"));
                        String email = cursor.getString(cursor.getColumnIndex("email"));
                        String groups = cursor.getString(cursor.getColumnIndex("groups"));
                        String notes = cursor.getString(cursor.getColumnIndex("notes"));
                        String creationTime = cursor.getString(cursor.getColumnIndex("time"));
                        // Uses the same fixed account type, 999, as readAddress.
                        Address addressData = new Address(addressId, 999, creationTime);

                        addressData.setFullNameJson(nameJson);

                        addressData.setAddressesJson(addressJson);
                        addressData.setPhonesJson(phone);
                        addressData.setEmailsJson(email);

                        addressData.setGroups(ViewUtils.splitCommas(groups));
                        addressData.setJsonData(notes);

                        // The photo has its own try, so a failure there leaves the photo unset but
                        // the row is still added.
                        try {
                            byte[] photo = cursor.getBlob(cursor.getColumnIndex("profilePic"));
                            addressData.setPhoto(photo);
                        } catch (Exception e) {
                        }
                        try {
                            String color = cursor.getString(cursor.getColumnIndex("color"));
                            String webId = cursor.getString(cursor.getColumnIndex("webId"));

                            // A null or non-numeric color throws here, which skips both setColor
                            // and setWebId.
                            int colorInt = Integer.parseInt(color);
                            addressData.setColor(colorInt);
                            addressData.setWebId(webId);
                        } catch (Exception e) {
                            Logger.e(tag, "Exception during upgrade DB");
                        }

                        allAddresses.add(addressData);
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            }
            database.setTransactionSuccessful();
            database.endTransaction();

        } catch (Exception e) {
            Logger.e(tag, "readAllAddresses Exception: " + e);
            // One failing key discards the rows already collected.
            return null;
        }
        return allAddresses;
    }

    /**
     * Works like openWritableDatabase but asks the helper for a readable database, storing it in
     * the same shared field.
     */
    public void openReadableDatabase() {
        try {
            database = helper.getReadableDatabase();
        } catch (Exception e) {
            Logger.e(tag, "open Exception: " + e);
        }
    }

    /**
     * Writes every Address field into a new row. Nothing checks for an existing address_id, so
     * inserting the same contact twice leaves two rows, and the lookups by id take whichever row
     * comes first.
     */
    public void insertAddress(Address address) {
        try {
            openWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("address_id", address.getContactId());
            values.put("name", address.getFullNameJson());
            values.put("address", address.getAddressesJson());
            values.put("phone", address.getPhonesJson());
            values.put("email", address.getEmailsJson());
            values.put("groups", address.joinGroups());
            values.put("notes", address.getJsonData());
            values.put("time", address.getCreationTime());
            // The colour goes into a text column and is read back with Integer.parseInt.
            values.put("color", address.getColor());
            values.put("webId", address.getWebId());
            // Without a photo the key is left out, so profilePic stays NULL in the new row.
            if (address.getPhoto() != null) {
                values.put("profilePic", address.getPhoto());
            }

            database.insert("user_addresses", null, values);
        } catch (Exception e) {
            Logger.e(tag, "insertAddress Exception: " + e);
        } finally {
            if (database != null) database.close();
        }
    }

    /**
     * Rebuilds the table when the stored version is below 3, then writes back the given addresses,
     * so the list must hold every contact to keep, read before this call. Example: on version 1
     * the test 1 < 3 passes, onUpgrade drops and recreates user_addresses, and then each address
     * is inserted. This method has no try, so a failed open or other exception reaches the caller.
     */
    public void upgradeAndInsertAddresses(ArrayList<Address> addresses) {
        openWritableDatabase();
        int version = database.getVersion();
        if (version < 3) {
            // The fixed arguments 1 and 3 always pass onUpgrade's newVersion > oldVersion test,
            // whatever version is stored, so the drop always runs here.
            helper.onUpgrade(database, 1, 3);
            for (Address address : addresses) {
                // insertAddress and updatePhoto each open and close the database themselves, once
                // per address.
                insertAddress(address);
                updatePhoto(address);
            }
        } else {
            Logger.d(tag, "DB already at latest version: " + version);
        }
    }

    /**
     * Inserts or updates each address inside one transaction. Only the keys of mapAddress matter:
     * an id found there is updated and any other id is inserted. Example: list [A, B] with map {A}
     * updates A's row and adds a new row for B.
     */
    public void upsertAddresses(ArrayList<Address> addressList, Map<String, Address> mapAddress) {
        try {
            openWritableDatabase();
            database.beginTransaction();

            for (Address address : addressList) {
                String addressId = address.getContactId();

                ContentValues values = new ContentValues();
                values.put("address_id", address.getContactId());
                values.put("name", address.getFullNameJson());
                values.put("address", address.getAddressesJson());
                values.put("phone", address.getPhonesJson());
                values.put("email", address.getEmailsJson());
                values.put("groups", address.joinGroups());
                values.put("notes", address.getJsonData());
                values.put("time", address.getCreationTime());
                values.put("color", address.getColor());
                values.put("webId", address.getWebId());
                if (address.getPhoto() != null) {
                    values.put("profilePic", address.getPhoto());
                }

                // An id that is in the map but has no row makes update change zero rows, so that
                // address is not stored.
                if (mapAddress.containsKey(addressId)) {
                    database.update("user_addresses", values, "address_id= ?", new String[]{addressId});
                } else {
                    database.insert("user_addresses", null, values);
                }
            }
            // Reached only after every address was written; an exception skips it, so the
            // transaction is not marked successful.
            database.setTransactionSuccessful();
            database.endTransaction();

        } catch (Exception e) {
            Logger.e(tag, "insertAddress Exception: " + e);
        } finally {
            if (database != null) database.close();
        }
    }

    /**
     * Returns every row of user_addresses as an Address, in the order the unsorted query gives. An
     * empty table gives an empty list, and any exception gives null without a log entry.
     */
    public ArrayList<Address> readAllAddresses() {
        ArrayList<Address> allAddresses = null;
        try {
            Logger.d(tag, "readAllAddresses here.........................");
            openWritableDatabase();
            database.beginTransaction();
            allAddresses = new ArrayList<Address>();

            Cursor cursor = database.query("user_addresses", null, null, null, null, null, null);
            if (cursor == null) {
                return null;
            }
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String id = cursor.getString(cursor.getColumnIndex("address_id"));
                String nameJson = cursor.getString(cursor.getColumnIndex("name"));
                String addressJson = cursor.getString(cursor.getColumnIndex("address"));
                String phoneJson = cursor.getString(cursor.getColumnIndex("phone"));
                String emailJson = cursor.getString(cursor.getColumnIndex("email"));
                String groups = cursor.getString(cursor.getColumnIndex("groups"));
                String notes = cursor.getString(cursor.getColumnIndex("notes"));
                String creationTime = cursor.getString(cursor.getColumnIndex("time"));
                Address addressData = new Address(id, 999, creationTime);

                addressData.setFullNameJson(nameJson);

                addressData.setAddressesJson(addressJson);
                addressData.setPhonesJson(phoneJson);
                addressData.setEmailsJson(emailJson);
                addressData.setGroups(ViewUtils.splitCommas(groups));
                // The notes column holds getJsonData, so every reader passes it to setJsonData.
                addressData.setJsonData(notes);

                try {
                    byte[] photo = cursor.getBlob(cursor.getColumnIndex("profilePic"));
                    addressData.setPhoto(photo);
                } catch (Exception e) {
                    Logger.e(tag, "Profile Exception during upgrade DB");
                }
                // color and webId share one try, so an unparsable color leaves both unset while
                // the row is still added.
                try {
                    String color = cursor.getString(cursor.getColumnIndex("color"));
                    String webId = cursor.getString(cursor.getColumnIndex("webId"));

                    int colorInt = Integer.parseInt(color);
                    addressData.setColor(colorInt);
                    addressData.setWebId(webId);
                } catch (Exception e) {
                    Logger.e(tag, "Color web Exception during upgrade DB");
                }

                allAddresses.add(addressData);

                cursor.moveToNext();
            }
            cursor.close();

            database.setTransactionSuccessful();
            database.endTransaction();

        } catch (Exception e) {
            return null;
        }
        return allAddresses;
    }

    /**
     * Updates only the profilePic column of the row with this address's id and never adds a row. A
     * null photo is still put, which sets the column to NULL; updatePhoto skips nulls instead.
     */
    public void insertPhoto(Address address) {
        try {
            openWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("profilePic", address.getPhoto());

            database.update("user_addresses", values, "address_id= ?", new String[]{address.getContactId()});

        } catch (Exception e) {
            Logger.e(tag, "insertAddress Exception: " + e);
        } finally {
            if (database != null) database.close();
        }
    }

    /**
     * Removes every row with this address_id, duplicates included; exceptions are swallowed
     * without a log entry.
     */
    public void deleteAddress(String key) {
        try {
            openWritableDatabase();

            String where = "address_id= ?";

            database.delete("user_addresses", where, new String[]{String.valueOf(key)});
        } catch (Exception e) {
        } finally {
            if (database != null) database.close();
        }
    }

    /**
     * Writes the photos of all listed addresses in one transaction; entries with a null photo are
     * skipped and keep their stored picture.
     */
    public void updateProfilePics(ArrayList<Address> profilePicList) {
        try {
            openWritableDatabase();

            database.beginTransaction();

            for (Address address : profilePicList) {
                ContentValues values = new ContentValues();

                if (address.getPhoto() != null) {
                    values.put("profilePic", address.getPhoto());

                    String addressId = address.getContactId();

                    database.update("user_addresses", values, "address_id= ?", new String[]{addressId});
                }
            }
            database.setTransactionSuccessful();
            database.endTransaction();

        } catch (Exception e) {
            Logger.e(tag, "insertAddress Exception: " + e);
        } finally {
            if (database != null) database.close();
        }
    }

    /**
     * Rewrites every column except profilePic, so the stored photo is kept; address_id is written
     * back with the same value it is matched on.
     */
    public void updateAddress(Address address) {
        try {
            openWritableDatabase();

            String id = address.getContactId();

            ContentValues values = new ContentValues();

            values.put("address_id", address.getContactId());
            values.put("name", address.getFullNameJson());
            values.put("address", address.getAddressesJson());
            values.put("phone", address.getPhonesJson());
            values.put("email", address.getEmailsJson());
            values.put("groups", address.joinGroups());
            values.put("notes", address.getJsonData());
            values.put("time", address.getCreationTime());
            values.put("color", address.getColor());
            values.put("webId", address.getWebId());

            database.update("user_addresses", values, "address_id= ?", new String[]{id});
        } catch (Exception e) {
            Logger.e(tag, "insertAddress Exception: " + e);
        } finally {
            if (database != null) database.close();
        }
    }

    /**
     * Writes the photo only when it is non-null; a null photo leaves the stored picture in place
     * and runs no update at all.
     */
    public void updatePhoto(Address address) {
        try {
            openWritableDatabase();

            String addressId = address.getContactId();

            ContentValues values = new ContentValues();

            if (address.getPhoto() != null) {
                values.put("profilePic", address.getPhoto());
                database.update("user_addresses", values, "address_id= ?", new String[]{addressId});
            }
        } catch (Exception e) {
            Logger.e(tag, "insertAddress Exception: " + e);
        } finally {
            if (database != null) database.close();
        }
    }
}
