/*
 * Opens the private SQLite file of AiMemoryBridge: one memory_state row per user and the user's
 * memory_entries. The bridge's REPLACE writes rely on the keys declared here.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class MemoryDatabaseHelper extends SQLiteOpenHelper {

    public MemoryDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // user_id is the key, so saving a user's state again replaces the row.
        db.execSQL("CREATE TABLE memory_state ("
                + "user_id TEXT NOT NULL PRIMARY KEY,"
                + "max_bytes INTEGER NOT NULL,"
                + "cloud_revision INTEGER NOT NULL,"
                + "last_synced_at TEXT,"
                + "updated_at TEXT)");
        db.execSQL("CREATE TABLE memory_entries ("
                + "id TEXT NOT NULL PRIMARY KEY,"
                + "user_id TEXT NOT NULL,"
                + "category TEXT,"
                + "title TEXT,"
                + "detail_md TEXT,"
                + "pinned INTEGER NOT NULL DEFAULT 0,"
                + "source TEXT,"
                + "created_at TEXT,"
                + "updated_at TEXT,"
                + "local_updated_at TEXT,"
                + "deleted_at TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }
}
