/*
 * Creates AddressBookTags.db with one table, user_tags, which keeps a tag's id, name, time,
 * latitude and longitude as text. The version is fixed at 1 in the constructor. A version change
 * in either direction drops user_tags and rebuilds it empty, because onDowngrade forwards to
 * onUpgrade and onUpgrade has no version check.
 */
package batman.android.addressbooks.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import batman.android.addressbooks.util.Logger;

public class TagHelper extends SQLiteOpenHelper {
        private String tag = TagHelper.class.getSimpleName();

        public TagHelper(Context context) {
                super(context, "AddressBookTags.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
                String sql = "CREATE TABLE user_tags (_id INTEGER PRIMARY KEY autoincrement," +
                        "tag_id text not null," +
                        "name text not null," +
                        "time text," +
                        "lat text," +
                        "lng text)";
                Logger.d(tag, "SQL: " + sql);
                db.execSQL(sql);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS user_tags");
                onCreate(db);
        }
}
