/*
 * Opens AddressBookTags.db at fixed version 1 and creates user_tags; any version change, up or
 * down, drops the table and all its tags.
 */
package batman.android.addressbook.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import batman.android.addressbook.support.Logger;

public class TagDbHelper extends SQLiteOpenHelper {

	private String TAG = TagDbHelper.class.getSimpleName();
	public static final String Table = "CREATE TABLE user_tags (_id INTEGER PRIMARY KEY autoincrement,tag_id text not null,name text not null,time text,lat text,lng text)";

	public TagDbHelper(Context context) {
		// Because the version is fixed at 1, onUpgrade or onDowngrade only runs when the file
		// holds another version.
		super(context, "AddressBookTags.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
	   Logger.debug(TAG,"SQL: "+Table);
	   db.execSQL(Table);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
    }
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		
		// Unlike AddressDbHelper, there is no check on the two versions, so a downgrade wipes the
		// table too.
		db.execSQL("DROP TABLE IF EXISTS user_tags");
		onCreate(db);

	}
}
