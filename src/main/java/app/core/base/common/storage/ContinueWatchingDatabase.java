/*
 * Stores one playback position per local file, keyed by file id, in a single SQLite table. addFile
 * creates or replaces a row, updatePosition changes only the position of an existing row,
 * getPosition reads it back, and deleteFile drops it. The database is opened lazily on the first
 * read or write call.
 */
package app.core.base.common.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel;

/**
 * Positions of the local videos left before their end, kept in SQLite by file id.
 */
public final class ContinueWatchingDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "continue_watching";

    public ContinueWatchingDatabase(Context context) {
        super(context, "continue_watching.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // file_id as primary key makes each file appear at most once.
        db.execSQL("CREATE TABLE " + TABLE + " (file_id TEXT PRIMARY KEY, title TEXT, path TEXT, position INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public boolean hasFile(String fileId) {
        // A null id answers false without touching the database.
        return fileId != null && DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, "file_id = ?", new String[]{fileId}) > 0;
    }

    public void addFile(FileModel file) {
        // Files without an id are ignored, since the id is the row key.
        if (file == null || file.getId() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("file_id", file.getId());
        values.put("title", file.getTitle());
        values.put("path", file.getPath());
        values.put("position", file.getPosition());
        // CONFLICT_REPLACE overwrites the whole row of an id already stored, so adding a file
        // again resets its title, path and position to the given values.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored position in ms, or 0 when the file has none. */
    public long getPosition(String fileId) {
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"position"}, "file_id = ?", new String[]{fileId}, null, null, null)) {
            // With no matching row moveToFirst is false, so 0 is returned and playback starts from
            // the beginning.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        }
    }

    public void updatePosition(String fileId, long position) {
        ContentValues values = new ContentValues();
        values.put("position", position);
        // Touches only an existing row; for an id never added nothing changes, so addFile must
        // come first.
        getWritableDatabase().update(TABLE, values, "file_id = ?", new String[]{fileId});
    }

    public void deleteFile(String fileId) {
        getWritableDatabase().delete(TABLE, "file_id = ?", new String[]{fileId});
    }
}
