/*
 * Opens AddressBook.db through one shared SQLiteOpenHelper and, on a version change, drops and
 * rebuilds user_addresses, losing its rows.
 */
package batman.android.addressbook.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import batman.android.addressbook.support.Logger;

public class AddressDbHelper extends SQLiteOpenHelper {

	/**
	 * Created by the first getInstance call and then reused.
	 */
	private static AddressDbHelper instance = null;
	private String TAG = AddressDbHelper.class.getSimpleName();
	/**
	 * Read once, when a helper is constructed, as the version that SQLiteOpenHelper opens with.
	 */
	public static int DB_VERSION = 1;
	/**
	 * address_id is not unique and name is not null; color is stored as text.
	 */
	public static final String Table = "CREATE TABLE user_addresses (_id INTEGER PRIMARY KEY autoincrement,address_id text not null,name text not null,address text,phone text,email text,groups text,notes text,time text,color text,webId text,profilePic BLOB )";

	public AddressDbHelper(Context context) {
		super(context, "AddressBook.db", null, DB_VERSION);
	}
	
	/**
	 * synchronized so that two threads calling at once cannot build two helpers.
	 */
	public static synchronized AddressDbHelper getInstance(Context context) {
		   if (instance == null)
		      instance = new AddressDbHelper(context);

		   return instance;
		}

	@Override
	public void onCreate(SQLiteDatabase db) {
	   Logger.debug(TAG,"SQL: "+Table);
	   db.execSQL(Table);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The arguments pass through unchanged, so oldVersion is greater than newVersion, and the
		// check in onUpgrade leaves the table and the version as they are.
		onUpgrade(db, oldVersion, newVersion);
    }
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion> oldVersion) {
			db.execSQL("DROP TABLE IF EXISTS user_addresses");
			onCreate(db);
			// The version is set here as well, so a direct call such as onUpgrade(db, 1, 3) also
			// records 3 in the file.
			db.setVersion(newVersion);
		}
	}

}
