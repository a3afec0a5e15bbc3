/*
 * Reads every saved tag from user_tags in a database separate from the address book, turning each
 * row into a LegacyEntry of five strings. readAllTags opens the writable database, reads all rows
 * inside a transaction and closes the database in finally. It returns the list, or null when the
 * query gives no cursor or anything throws.
 */
package batman.android.addressbook.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import batman.android.addressbook.support.Logger;

import java.util.ArrayList;

public class TagDao {

	private String TAG = TagDao.class.getSimpleName();
	private TagDbHelper tagHelper = null;
	private SQLiteDatabase db = null;
		
	public TagDao(Context context) {
		// Each TagDao builds its own helper rather than sharing one.
		tagHelper = new TagDbHelper(context);
	}
	
	public void openDb(){
		try{
			this.db = tagHelper.getWritableDatabase();
		}
		catch(Exception e){
			Logger.error(TAG, "open Exception: "+e);
		}
	}
	
	public ArrayList<LegacyEntry> readAllTags() {
		
		try{
			openDb();
            db.beginTransaction();
            
            ArrayList<LegacyEntry> tags = new ArrayList<LegacyEntry>();
    		
    		Cursor cursor = db.query("user_tags", null, null, null, null,
			                null, null);
    		LegacyEntry entry = null;
    		
    		// The finally block still closes db on this early return.
    		if(cursor==null) return null;
    		cursor.moveToFirst();
			while(!cursor.isAfterLast()){	
				String id 		= cursor.getString(cursor.getColumnIndex("tag_id"));
                String name		= cursor.getString(cursor.getColumnIndex("name"));
                String time		= cursor.getString(cursor.getColumnIndex("time"));
                String lat 		= cursor.getString(cursor.getColumnIndex("lat"));
                String lng 		= cursor.getString(cursor.getColumnIndex("lng"));
                
                // lat and lng are passed on as stored text, without being parsed.
                entry = new LegacyEntry(id, name, time, lat, lng);
                tags.add(entry);
                cursor.moveToNext();
			}
			cursor.close();
            db.setTransactionSuccessful();
            db.endTransaction();
            return tags;
		}
		catch(Exception e){
			Logger.error(TAG, "readTaggedPlace exception: "+e);
		}
		finally{
            // Closes the connection even on success, so entries must not depend on the database
            // staying open.
            if(db!=null) db.close();
        }
		return null;
	}
	
}
