/*
 * Creates and upgrades the SQLite file AddressBook.db, which holds one table, user_addresses, with
 * a text column per contact field and a BLOB for the profile picture. getInstance hands every
 * caller one lazily built helper. onCreate builds the table. onUpgrade, which onDowngrade forwards
 * to, drops and recreates the table when the new version is higher, so stored rows are lost and
 * have to be written back by the caller.
 */
package batman.android.addressbooks.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import batman.android.addressbooks.util.Logger;

public class AddressBookHelper extends SQLiteOpenHelper {
    private static AddressBookHelper instance = null;
    /**
     * Read only when a helper is built, so the shared instance keeps whatever value this held at
     * the first getInstance call.
     */
    public static int databaseVersion = 1;
    private String tag = AddressBookHelper.class.getSimpleName();

    public AddressBookHelper(Context context) {
        super(context, "AddressBook.db", null, databaseVersion);
    }

    public static synchronized AddressBookHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AddressBookHelper(
                    context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE user_addresses (_id INTEGER PRIMARY KEY autoincrement," +
                "address_id text not null," +
                "name text not null," +
                "address text," +
                "phone text," +
                "email text," +
                "groups text," +
                "notes text," +
                "time text," +
                "color text," +
                "webId text," +
                "profilePic BLOB )";

        Logger.d(tag, "SQL: " + sql);
        db.execSQL(sql);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            db.execSQL("DROP TABLE IF EXISTS user_addresses");
            onCreate(db);

            db.setVersion(newVersion);
        }
    }
}
