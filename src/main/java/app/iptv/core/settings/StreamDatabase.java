/*
 * Stores the provider's stream list in one SQLite table with no key, holding live, movie and
 * series rows told apart by stream_type. replaceStreams swaps the rows of the given types inside a
 * transaction, clear empties the table, and hasTvArchive counts archived live rows.
 */
package app.iptv.core.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * The provider's streams (live, movie, series), kept in SQLite.
 */
public final class StreamDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "streams";

    public StreamDatabase(Context context) {
        super(context, "streams.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No primary key, so duplicate rows given to replaceStreams are all kept.
        db.execSQL("CREATE TABLE " + TABLE + " (stream_type TEXT NOT NULL, stream_id TEXT NOT NULL, name TEXT, "
                + "category_id TEXT, tv_archive INTEGER NOT NULL DEFAULT 0, url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * True when a live stream of the category has tv archive; category "-1" stands for all of them.
     * Catch-up ("tv_archive") is the only category type and stream flag that an archive has.
     */
    public boolean hasTvArchive(String categoryId, String categoryType, String archiveFlag) {
        // categoryId is bound twice: "-1" makes the first test true and counts every archived live
        // stream; "12" counts only those with category_id "12".
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE,
                "stream_type = 'live' AND tv_archive = 1 AND (? = '-1' OR category_id = ?)",
                new String[]{categoryId, categoryId}) > 0;
    }

    /**
     * Replaces the stored streams of the given types with the given rows, in one transaction.
     */
    public void replaceStreams(List<String> streamTypes, List<ContentValues> streams) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting and inserting in one transaction means a reader never sees the types half
        // replaced.
        db.beginTransaction();
        try {
            // A type listed here but absent from streams ends with no rows; an empty type list
            // deletes nothing and only appends.
            for (String type : streamTypes) {
                db.delete(TABLE, "stream_type = ?", new String[]{type});
            }
            for (ContentValues stream : streams) {
                // insertOrThrow throws on a failed row, skipping setTransactionSuccessful, so
                // endTransaction rolls back and the old rows stay.
                db.insertOrThrow(TABLE, null, stream);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void clear() {
        // Drops every row of every type.
        getWritableDatabase().delete(TABLE, null, null);
    }
}
