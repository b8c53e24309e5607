/*
 * Keeps the signed-in user as a row of a local SQLite table with name and role columns.
 * LoginActivity deletes all rows and then inserts one after each sign-in, getUserDetails reads a
 * row back into a map, and deleteUsers empties the table.
 */
package Helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * Stores the signed-in user's row. Every screen reads the employee id it sends from "name".
 */
public class SQLiteHandler extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade drop and recreate the table, which loses the stored
     * user.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "engineer_api";
    private static final String TABLE_USER = "user";

    public static final String KEY_NAME = "name";
    public static final String KEY_ROLE = "role";

    public SQLiteHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is an INTEGER PRIMARY KEY, so SQLite assigns it on insert and addUser never sets it.
        db.execSQL("CREATE TABLE " + TABLE_USER + " (id INTEGER PRIMARY KEY, "
                + KEY_NAME + " TEXT, " + KEY_ROLE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Rows are discarded, not migrated, so after an upgrade getUserDetails returns an empty
        // map.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        onCreate(db);
    }

    public void addUser(String name, String role) {
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name);
        values.put(KEY_ROLE, role);
        // Each call adds another row and never replaces one, so callers delete first to keep a
        // single user.
        getWritableDatabase().insert(TABLE_USER, null, values);
    }

    /**
     * The stored user as a map with the keys "name" and "role"; empty when no user is stored.
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        Cursor cursor = getReadableDatabase().query(TABLE_USER,
                new String[]{KEY_NAME, KEY_ROLE}, null, null, null, null, null);
        // With no row, moveToFirst is false and the map stays empty. With several rows, only the
        // first one the query returns is read, since no ORDER BY fixes which.
        if (cursor.moveToFirst()) {
            // Indexes 0 and 1 follow the projection order: name, then role.
            user.put(KEY_NAME, cursor.getString(0));
            user.put(KEY_ROLE, cursor.getString(1));
        }
        cursor.close();
        return user;
    }

    public void deleteUsers() {
        // A null where clause deletes every row.
        getWritableDatabase().delete(TABLE_USER, null, null);
    }
}
