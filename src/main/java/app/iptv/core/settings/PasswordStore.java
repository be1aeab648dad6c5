/*
 * Keeps the parental password as the only row, id 1, of an SQLite table. getPassword reads that
 * row or falls back to a default, and updatePassword creates or overwrites it, so the table never
 * holds more than one row.
 */
package app.iptv.core.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The parental password, kept in one row of an SQLite table.
 */
public final class PasswordStore extends SQLiteOpenHelper {
    private static final String TABLE = "parental_password";

    public PasswordStore(Context context) {
        super(context, "parental_control.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, password TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Returns the stored password, or defaultValue while none is stored.
     */
    public String getPassword(String defaultValue) {
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"password"}, "id = ?", new String[]{"1"}, null, null, null)) {
            // An empty table gives the caller's defaultValue, which is how a first use gets its
            // password before one is set.
            return cursor.moveToFirst() ? cursor.getString(0) : defaultValue;
        }
    }

    /**
     * Stores newPassword in place of the old one. Returns the row id, or -1 when it was not saved.
     */
    public long updatePassword(String newPassword) {
        ContentValues values = new ContentValues();
        values.put("id", 1);
        values.put("password", newPassword);
        // CONFLICT_REPLACE on id 1 makes the first call insert and later calls overwrite;
        // insertWithOnConflict yields -1 when the write fails.
        return getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
