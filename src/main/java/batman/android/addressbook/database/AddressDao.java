/*
 * Stores contacts in the user_addresses table and loads them back, using the database that the
 * shared AddressDbHelper opens. Each public method except openReadableDb first opens the writable
 * database into the db field. readAddress and the methods that write rows close it in finally,
 * while the two list readers only end their transaction. On write, a Contact becomes
 * ContentValues; on read, it is rebuilt from cursor columns, with groups split by ViewUtils and
 * the color text parsed back to an int. Most failures are caught inside each method, so readers
 * return null and writers return nothing.
 */
package batman.android.addressbook.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import batman.android.addressbook.adapter.Contact;
import batman.android.addressbook.support.Logger;
import batman.android.addressbook.ui.ViewUtils;

import java.util.ArrayList;
import java.util.Map;

public class AddressDao {

	private String TAG = AddressDao.class.getSimpleName();
	/**
	 * Comes from AddressDbHelper.getInstance, so every AddressDao in the process shares one
	 * helper.
	 */
	private AddressDbHelper dbHelper = null;
	/**
	 * Reassigned by each open call and closed by most methods when they finish, so it only refers
	 * to the connection of the latest open.
	 */
	private SQLiteDatabase db = null;
	

	/**
	 * getInstance keeps the helper made on its first call, so a context passed here is only used
	 * if no helper exists yet.
	 */
	public AddressDao(Context context) {
		dbHelper = AddressDbHelper.getInstance(context);
	}
	
	/**
	 * On failure db keeps its earlier value (null or an older, possibly closed connection), so the
	 * caller's next use of db throws into its own catch.
	 */
	private void openWritableDb(){
		try{
			this.db = dbHelper.getWritableDatabase();
		}
		catch(Exception e){
			Logger.error(TAG, "open Exception: "+e);
		}
	}

	/**
	 * Returns the first row whose address_id equals addressId, or null when nothing matches or
	 * reading fails.
	 */
	public Contact readAddress(String addressId) {
		
		try{
			openWritableDb();
			String where = "address_id= ?";
			
			// String.valueOf turns a null addressId into the text "null", which is bound as an
			// ordinary value.
			Cursor cursor = db.query("user_addresses", null, where, new String[]{String.valueOf(addressId)}, null,
	                null, null);
			
			Contact contact = null;
			if(cursor!=null){
				cursor.moveToFirst();
				// only the first matching row is read
				if(!cursor.isAfterLast()){	
					String id = cursor.getString(cursor.getColumnIndex("address_id"));
	                String name= cursor.getString(cursor.getColumnIndex("name"));
	                String address = cursor.getString(cursor.getColumnIndex("address"));
	                String phone = cursor.getString(cursor.getColumnIndex("phone"));
	                String email = cursor.getString(cursor.getColumnIndex("email"));
	                String groups = cursor.getString(cursor.getColumnIndex("groups"));
	                String notes = cursor.getString(cursor.getColumnIndex("notes"));
	                String time= cursor.getString(cursor.getColumnIndex("time"));
	                byte[] pic= cursor.getBlob(cursor.getColumnIndex("profilePic"));
	                
	                // Fallback value, kept when the color column cannot be parsed.
	                int sortOrder = 999;
	                
	                // The constructor always receives 999, because the parsed colour is applied
	                // later through setColor; a color of "7" gives setColor(7), while the
	                // constructor argument stays 999.
	                contact = new Contact(id, sortOrder, time);
	                contact.setFullNameJson(name);
	                contact.setAddressJson(address);
	                contact.setPhoneJson(phone);
	                contact.setEmailJson(email);
	                contact.setGroups(ViewUtils.splitCommaSeparated(groups));
	                contact.setExtraJson(notes);
	                contact.setPhotoBytes(pic);
	                
	                // The color column holds the colour as text. A null or non-numeric value
	                // makes parseInt throw, which keeps 999 and also skips setting the web id.
	                try {
	                    String color = cursor.getString(cursor.getColumnIndex("color"));
	                    String webId = cursor.getString(cursor.getColumnIndex("webId"));
	                    sortOrder = Integer.parseInt(color);
	                    contact.setColor(sortOrder);
	                    contact.setWebId(webId);
	                   
	                } catch (Exception e) {
	                	
	                	Logger.error(TAG, "Exception during upgrade DB");
	                    
	                }
	                
	                
	                cursor.moveToNext();
				}
				cursor.close();
			}
			// Stays null when the query matched no row.
			return contact;
		}
		catch(Exception e){
			Logger.error(TAG, "readAddress Exception: "+e);
		}
		finally{
            // Runs on success as well, so the connection is closed before the caller uses the
            // returned contact.
            if(db!=null) db.close();
        }
		return null;
	}
	
/**
 * Looks up each id in turn and returns one contact per id that has a row, in the order of
 * addressIds. Ids with no row are skipped, so the list can be shorter than the array, and a
 * repeated id yields a repeated contact. An empty array gives an empty list.
 */
public ArrayList<Contact> readAddressesByIds(String[] addressIds) {
		
		try{
			
			Logger.debug(TAG,"readAllAddresses here.........................");
			openWritableDb();
            // One transaction wraps all the per-id queries and is committed once after the loop.
            db.beginTransaction();
            
            ArrayList<Contact> addresses = new ArrayList<Contact>();
            
            int length = addressIds.length;
            for(int i=0;i<length;i++){
            	String where = "address_id= ?";
            	Cursor cursor = db.query("user_addresses", null, where, new String[]{String.valueOf(addressIds[i])}, null,
                        null, null);
                
                if(cursor!=null){
                    cursor.moveToFirst();
                    // only the first matching row is read
                    if(!cursor.isAfterLast()){   
                            String id = cursor.getString(cursor.getColumnIndex("address_id"));
                                    String name= cursor.getString(cursor.getColumnIndex("name"));
                                    String address = cursor.getString(cursor.getColumnIndex("address"));
                                    String phone = cursor.getString(cursor.getColumnIndex("phone"));
                                    String email = cursor.getString(cursor.getColumnIndex("email"));
                                    String groups = cursor.getString(cursor.getColumnIndex("groups"));
                                    String notes = cursor.getString(cursor.getColumnIndex("notes"));
                                    String time= cursor.getString(cursor.getColumnIndex("time"));
                                    
                                    int sortOrder = 999;
                                    Contact contact = null;
                            
                                    contact = new Contact(id, sortOrder, time);
                                    contact.setFullNameJson(name);
                                    contact.setAddressJson(address);
                                    contact.setPhoneJson(phone);
                                    contact.setEmailJson(email);
                                    contact.setGroups(ViewUtils.splitCommaSeparated(groups));
                                    contact.setExtraJson(notes);
                                    
                                    try{
                                        // A failed photo read is ignored silently, and the contact
                                        // is still added without a photo.
                                        byte[] pic= cursor.getBlob(cursor.getColumnIndex("profilePic"));
                                        contact.setPhotoBytes(pic);
                                        }catch(Exception e){  }
                                    
                                    
                                    try {
                                        String color = cursor.getString(cursor.getColumnIndex("color"));
                                        String webId = cursor.getString(cursor.getColumnIndex("webId"));
                                        sortOrder = Integer.parseInt(color);
                                        contact.setColor(sortOrder);
                                        contact.setWebId(webId);
                                       
                                    } catch (Exception e) {
                                        
                                        Logger.error(TAG, "Exception during upgrade DB");
                                        
                                    }
                                    
                                    addresses.add(contact);
                                    cursor.moveToNext();
                    }
                    cursor.close();
                }
            }
			db.setTransactionSuccessful();
			db.endTransaction();
            return addresses;
		}
		catch(Exception e){
			Logger.error(TAG, "readAllAddresses Exception: "+e);
		}
		finally{
			// Only ends a transaction that an exception left open; after a normal run
			// endTransaction has already been called.
			if(db!=null && db.inTransaction()) db.endTransaction();
		}
		// Reached after any exception, for example a null addressIds failing at .length.
		return null;
	}
	

	/**
	 * Opens the readable database into the same db field that the other methods use.
	 */
	public void openReadableDb(){
		try{
			db = dbHelper.getReadableDatabase();
		}
		catch(Exception e){
			Logger.error(TAG, "open Exception: "+e);
		}
	}
	
	/**
	 * Always adds a new row. The schema puts no unique rule on address_id, so saving the same
	 * contact twice leaves two rows that later updates and deletes both match.
	 */
	public void insertAddress(Contact contact) {
		
		try{
			openWritableDb();
                    ContentValues cv = new ContentValues();
                        cv.put("address_id", contact.getContactId());
                        cv.put("name", contact.getFullNameJson());
                        cv.put("address", contact.getAddressJson());
                        cv.put("phone", contact.getPhoneJson());
                        cv.put("email", contact.getEmailJson());
                        cv.put("groups", contact.getGroupsText());
                        cv.put("notes",contact.getExtraJson());
                        // The time column holds getCreationTime, which comes back as the third
                        // Contact constructor argument on read.
                        cv.put("time",contact.getCreationTime());
                        cv.put("color", contact.getColor());
                        cv.put("webId", contact.getWebId());
                        // A null photo leaves profilePic out, so the new row stores NULL there.
                        if(contact.getPhotoBytes()!=null)cv.put("profilePic",contact.getPhotoBytes());
                        // SQLiteDatabase.insert returns -1 instead of throwing on an SQL failure
                        // such as a null name in the not-null column, so such failures never reach
                        // the catch below.
                        db.insert("user_addresses", null, cv);
		}
		catch(Exception e){
			Logger.error(TAG, "insertAddress Exception: "+e);
		}
		finally{
            if(db!=null) db.close();
        }
	}
	
	/**
	 * Replaces the whole table with oldVersionContacts when the stored database version is below
	 * 3.
	 */
	public void migrateAddresses(ArrayList<Contact>oldVersionContacts) {
		
		// This method has no catch, so if db is still null after a failed open, the
		// NullPointerException reaches the caller.
		openWritableDb();
        int dbVersion =db.getVersion();
        // Below 3 every existing row is dropped before the list is written, so the list must hold
        // every contact that should survive.
        if(dbVersion < 3) {
        	// recreate the table and write the old contacts back
        	dbHelper.onUpgrade(db, 1, 3);
        	for(Contact newContact : oldVersionContacts) {
        		// insertAddress and updateProfilePic each reopen and close the database, and they
        		// log their own failures, so one bad contact does not stop the loop.
        		insertAddress(newContact);
        		updateProfilePic(newContact);
	        	}
        } else {
        	Logger.debug(TAG, "DB already at latest version: "+dbVersion);
        }
	}
	
	/**
	 * Updates contacts whose id is a key of existingContacts and inserts the rest, all in one
	 * transaction that is committed once after the loop. The map's values are never read.
	 */
	public void saveAddresses(ArrayList<Contact> contacts, Map<String, Contact> existingContacts) {
		
		try{
			openWritableDb();
			db.beginTransaction();
        
			for(Contact contact : contacts) {
				
				ContentValues cv = new ContentValues();
				cv.put("address_id", contact.getContactId());
				cv.put("name", contact.getFullNameJson());
				cv.put("address", contact.getAddressJson());
				cv.put("phone", contact.getPhoneJson());
				cv.put("email", contact.getEmailJson());
				cv.put("groups", contact.getGroupsText());
				cv.put("notes",contact.getExtraJson());
				cv.put("time",contact.getCreationTime());
				cv.put("color", contact.getColor());
				cv.put("webId", contact.getWebId());
                // With a null photo, profilePic is left out, so an update keeps the stored photo
                // and an insert stores NULL.
                if(contact.getPhotoBytes()!=null) cv.put("profilePic",contact.getPhotoBytes());
                
				String contactId = contact.getContactId();
				// If the id is a key in the map but no row has it, the update changes nothing and
				// no row is inserted.
				if(existingContacts.containsKey(contactId)) {
					db.update("user_addresses",cv,"address_id= ?", new String[]{contactId});
				}
				else {
					db.insert("user_addresses", null, cv);
				}
			}
			
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		catch(Exception e){
			Logger.error(TAG, "insertAddress Exception: "+e);
		}
		finally{
          if(db!=null) db.close();
		}
	}
	
	
	/**
	 * Returns every row of user_addresses as a contact. No ORDER BY is given, so the order is
	 * whatever SQLite returns.
	 */
	public ArrayList<Contact> readAllAddresses() {
		
		try{
			
			Logger.debug(TAG,"readAllAddresses here.........................");
			openWritableDb();
			db.beginTransaction();
			
			ArrayList<Contact> addresses = new ArrayList<Contact>();
			
			Cursor cursor = db.query("user_addresses", null, null, null, null,
	                null, null);
			
			// The finally block still ends the transaction that was begun above.
			if(cursor==null) return null;
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){	
				String id 		= cursor.getString(cursor.getColumnIndex("address_id"));
	            String name		= cursor.getString(cursor.getColumnIndex("name"));
	            String address 	= cursor.getString(cursor.getColumnIndex("address"));
	            String phone 	= cursor.getString(cursor.getColumnIndex("phone"));
	            String email 	= cursor.getString(cursor.getColumnIndex("email"));
	            String groups 	= cursor.getString(cursor.getColumnIndex("groups"));
	            String notes 	= cursor.getString(cursor.getColumnIndex("notes"));
	            String time		= cursor.getString(cursor.getColumnIndex("time"));
	            
	            int sortOrder = 999;
	            Contact contact = null;
                
	            contact = new Contact(id, sortOrder, time);
	            contact.setFullNameJson(name);
	            contact.setAddressJson(address);
	            contact.setPhoneJson(phone);
	            contact.setEmailJson(email);
	            contact.setGroups(ViewUtils.splitCommaSeparated(groups));
	            contact.setExtraJson(notes);
	            
	            try{
	                byte[] pic= cursor.getBlob(cursor.getColumnIndex("profilePic"));
	                contact.setPhotoBytes(pic);
	            }
	            catch(Exception e){  
	            	// The contact is still added, without a photo.
	            	Logger.error(TAG, "Profile Exception during upgrade DB");
	            }
                    
	              try {
	                String color = cursor.getString(cursor.getColumnIndex("color"));
	                String webId = cursor.getString(cursor.getColumnIndex("webId"));
	                // The same colour and web id rule applies as in readAddress: both are
	                // skipped together when color is not an integer.
	                sortOrder = Integer.parseInt(color);
	                contact.setColor(sortOrder);
	                contact.setWebId(webId);
	                } 
	                catch (Exception e) 
	                {
	                	Logger.error(TAG, "Color web Exception during upgrade DB");
	                }
	                
	                addresses.add(contact);
	                cursor.moveToNext();
	                
			}
			cursor.close();
		
			db.setTransactionSuccessful();
			db.endTransaction();
            return addresses;
		}
		catch(Exception e){
			// any failure while reading yields null
		}
		finally{
			// Only ends a transaction left open by an early return or an exception.
			if(db!=null && db.inTransaction()) db.endTransaction();
		}
		return null;
	}
	
/**
 * Works by an update, so it changes nothing when no row has the id. A null photo is written as
 * NULL and clears a stored picture, whereas updateProfilePic skips a null photo.
 */
public void insertProfilePic(Contact contact) {
		
		try{
			openWritableDb();
                    ContentValues cv = new ContentValues();
                        cv.put("profilePic",contact.getPhotoBytes());
                        db.update("user_addresses",cv,"address_id= ?", new String[]{contact.getContactId()});
		}
		catch(Exception e){
			Logger.error(TAG, "insertAddress Exception: "+e);
		}
		finally{
            if(db!=null) db.close();
        }
	}



/**
 * Removes every row with this address_id; a null id becomes the text "null" through
 * String.valueOf.
 */
public void deleteAddress(String id) {
		
		try{
			openWritableDb();
			String where = "address_id= ?";
			db.delete("user_addresses", where, new String[]{String.valueOf(id)});
		}
		catch(Exception e){
			//do nothing
		}
		finally{
			if(db!=null) db.close();
		}
	}

/**
 * Writes the photos of all the contacts in one transaction; contacts with a null photo are skipped
 * and their stored picture is kept.
 */
public void updateProfilePics(ArrayList<Contact> addresses) {
	
	try{
		openWritableDb();
		db.beginTransaction();
        for(Contact address : addresses){
        	ContentValues cv = new ContentValues();
        	if(address.getPhotoBytes()!=null){
        		cv.put("profilePic",address.getPhotoBytes());
        		String addressId = address.getContactId();
        		db.update("user_addresses",cv,"address_id= ?", new String[]{addressId});
        	}
        }
        db.setTransactionSuccessful();
        db.endTransaction();
	}
	catch(Exception e){
		Logger.error(TAG, "insertAddress Exception: "+e);
	}
	finally{
        if(db!=null) db.close();
	}
}

/**
 * profilePic is not among the values, so the stored photo survives; every row with this address_id
 * is rewritten, and an unknown id changes nothing.
 */
public void updateAddress(Contact address) {
	
	try{
		openWritableDb();
		
		String addressId = address.getContactId();
		ContentValues cv = new ContentValues();
		
        cv.put("address_id", address.getContactId());
        cv.put("name", address.getFullNameJson());
        cv.put("address", address.getAddressJson());
        cv.put("phone", address.getPhoneJson());
        cv.put("email", address.getEmailJson());
        cv.put("groups", address.getGroupsText());
        cv.put("notes",address.getExtraJson());
        cv.put("time",address.getCreationTime());
        cv.put("color", address.getColor());
        cv.put("webId", address.getWebId());
		db.update("user_addresses",cv,"address_id= ?", new String[]{addressId});
	}
	catch(Exception e){
		Logger.error(TAG, "insertAddress Exception: "+e);
	}
	finally{
       if(db!=null) db.close();
	}
}

/**
 * Does nothing for a null photo, so it never clears a stored picture.
 */
public void updateProfilePic(Contact address) {
	
	try{
		openWritableDb();
		
		String addressId = address.getContactId();
		ContentValues cv = new ContentValues();
			
                if(address.getPhotoBytes()!=null){
			cv.put("profilePic",address.getPhotoBytes());
                db.update("user_addresses",cv,"address_id= ?", new String[]{addressId});}
	}
	catch(Exception e){
		Logger.error(TAG, "insertAddress Exception: "+e);
	}
	finally{
       if(db!=null) db.close();
	}
}

}
