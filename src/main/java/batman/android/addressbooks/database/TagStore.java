/*
 * Loads every tagged place stored in user_tags through a TagHelper and returns the places as
 * TaggedPlace objects. readTaggedPlaces opens the database into the database field, reads all rows
 * inside one transaction, and closes the database in a finally block.
 */
package batman.android.addressbooks.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import batman.android.addressbooks.util.Logger;

import java.util.ArrayList;

public class TagStore {
        private String tag = TagStore.class.getSimpleName();
        private TagHelper helper = null;
        private SQLiteDatabase database = null;

        public TagStore(Context context) {
                // Each store builds its own helper instead of sharing one instance.
                helper = new TagHelper(context);
        }

        /**
         * A failure is only logged and leaves database unchanged; if no open has succeeded the
         * field stays null, and readTaggedPlaces then throws inside its try and returns null.
         */
        public void openWritableDatabase() {
                try {
                        database = helper.getWritableDatabase();
                } catch (Exception e) {
                        Logger.e(tag, "open Exception: " + e);
                }
        }

        /**
         * Returns all rows in query order. An empty table gives an empty list, and a null cursor
         * or any exception gives null; the database is closed in each case.
         */
        public ArrayList<TaggedPlace> readTaggedPlaces() {
                ArrayList<TaggedPlace> tagList;
                try {
                        openWritableDatabase();
                        database.beginTransaction();
                        tagList = new ArrayList<>();
                        Cursor cursor = database.query("user_tags", null, null, null, null, null, null);
                        if (cursor == null) {
                                return null;
                        }
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                                String id = cursor.getString(cursor.getColumnIndex("tag_id"));
                                String name = cursor.getString(cursor.getColumnIndex("name"));
                                String time = cursor.getString(cursor.getColumnIndex("time"));
                                String lat = cursor.getString(cursor.getColumnIndex("lat"));
                                String lng = cursor.getString(cursor.getColumnIndex("lng"));

                                // The five columns are passed on as stored text; lat and lng are
                                // not parsed into numbers here.
                                TaggedPlace place = new TaggedPlace(id, name, time, lat, lng);

                                tagList.add(place);

                                cursor.moveToNext();
                        }
                        cursor.close();
                        database.setTransactionSuccessful();
                        database.endTransaction();

                } catch (Exception e) {
                        Logger.e(tag, "readTaggedPlace exception: " + e);
                        return null;
                } finally {
                        if (database != null) database.close();
                }
                return tagList;

        }
}
