/*
 * Serves a WebView JavaScript interface that keeps one memory state per user in private SQLite
 * storage and answers every call with a JSON string. postMessage dispatches on an action field to
 * load or save, and otherwise answers with getCapabilities. save rewrites the user's state row and
 * replaces all of that user's entries inside one transaction. It then returns buildState, which
 * rereads the state row and entries and computes usedBytes. Text fields are trimmed and cut to
 * fixed character limits before storage, and unreadable JSON input is treated as an empty object.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JavaScript bridge backed by Android private SQLite storage. */
public final class AiMemoryBridge {
    public static final String DATABASE_NAME = "zhibao_ai_memory.db";
    public static final int VERSION = 1;
    /**
     * 20 MiB, i.e. 20 × 1024 × 1024 = 20,971,520 bytes; used when a save omits maxBytes or no
     * state row exists, and reported by getCapabilities.
     */
    static final long DEFAULT_MAX_BYTES = 20L * 1024L * 1024L;
    /**
     * These limits are UTF-16 char counts after trimming, applied through cleanText; they are not
     * byte limits.
     */
    static final int MAX_TITLE_CHARS = 160;
    static final int MAX_CATEGORY_CHARS = 64;
    static final int MAX_SOURCE_CHARS = 32;
    static final int MAX_DETAIL_CHARS = 12000;
    static final int MAX_USER_CHARS = 120;

    public final MemoryDatabaseHelper dbHelper;

    public AiMemoryBridge(Context context) {
        // The application context is used so the helper does not keep the passed Context, such as
        // an Activity, alive.
        dbHelper = new MemoryDatabaseHelper(context.getApplicationContext(), DATABASE_NAME, null, VERSION);
    }

    /**
     * Accepts both plain and memory.-prefixed actions; a missing or unknown action, or a message
     * that is not a JSON object, returns the capabilities JSON.
     */
    @JavascriptInterface
    public String postMessage(String message) {
        JSONObject request = parseJsonObject(message);
        String action = request.optString("action", "");
        if ("load".equals(action) || "memory.load".equals(action)) {
            // A missing userId becomes "", a key that save refuses to write.
            return load(request.optString("userId", ""));
        }
        if ("save".equals(action) || "memory.save".equals(action)) {
            JSONObject maybeState = request.optJSONObject("state");
            // A nested state object is saved if present; otherwise the request itself is the
            // state, so {"action":"save","userId":"u1","entries":[]} clears all of u1's entries.
            return save((maybeState == null ? request : maybeState).toString());
        }
        return getCapabilities();
    }

    @JavascriptInterface
    public String getCapabilities() {
        JSONObject caps = new JSONObject();
        try {
            caps.put("available", true);
            caps.put("engine", "android_sqlite");
            caps.put("database", DATABASE_NAME);
            caps.put("supportsStructuredEntries", true);
            caps.put("maxBytes", DEFAULT_MAX_BYTES);
        } catch (JSONException ignored) {
        }
        return caps.toString();
    }

    @JavascriptInterface
    public String load(String userId) {
        // Trimmed and cut to 120 chars the same way save cleans its userId, so both use the same
        // key.
        return buildState(cleanText(userId, MAX_USER_CHARS)).toString();
    }

    @JavascriptInterface
    public String save(String stateJson) {
        JSONObject payload = parseJsonObject(stateJson);
        String userId = cleanText(payload.optString("userId", ""), MAX_USER_CHARS);
        JSONObject response = new JSONObject();
        // A userId that is blank after trimming is refused before the database is opened.
        if (TextUtils.isEmpty(userId)) {
            try {
                response.put("ok", false);
                response.put("code", "bad_user");
                response.put("message", "Missing userId.");
            } catch (JSONException ignored) {
            }
            return response.toString();
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String now = isoNow();
        JSONArray entries = payload.optJSONArray("entries");
        // If anything in the block throws, endTransaction runs without setTransactionSuccessful
        // and rolls back both the state row and the entry changes.
        db.beginTransaction();
        try {
            ContentValues state = new ContentValues();
            state.put("user_id", userId);
            // maxBytes and cloudRevision are stored as given, falling back to 20 MiB and 0;
            // updatedAt falls back to the current UTC time.
            state.put("max_bytes", payload.optLong("maxBytes", DEFAULT_MAX_BYTES));
            state.put("cloud_revision", payload.optLong("cloudRevision", 0L));
            state.put("last_synced_at", payload.optString("lastSyncedAt", ""));
            state.put("updated_at", payload.optString("updatedAt", now));
            // REPLACE overwrites an existing row only where the table's unique or primary key
            // conflicts with this one.
            db.insertWithOnConflict("memory_state", null, state, SQLiteDatabase.CONFLICT_REPLACE);

            // Entries are replaced wholesale: every stored entry of the user is deleted first, so
            // entries left out of the payload, or a missing entries array, are removed.
            db.delete("memory_entries", "user_id=?", new String[]{userId});
            if (entries != null) {
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.optJSONObject(i);
                    // Array elements that are not JSON objects are skipped.
                    if (entry == null) {
                        continue;
                    }
                    ContentValues row = new ContentValues();
                    // A blank id is replaced by one generated in makeEntryId.
                    row.put("id", makeEntryId(entry.optString("id", "")));
                    row.put("user_id", userId);
                    // Missing fields take the fixed defaults shown, and all text is trimmed and
                    // cut to its limit.
                    row.put("category", cleanText(entry.optString("category", "偏好"), MAX_CATEGORY_CHARS));
                    row.put("title", cleanText(entry.optString("title", "未命名记忆"), MAX_TITLE_CHARS));
                    row.put("detail_md", cleanText(entry.optString("detailMd", ""), MAX_DETAIL_CHARS));
                    row.put("pinned", entry.optBoolean("pinned", false) ? 1 : 0);
                    row.put("source", cleanText(entry.optString("source", "sqlite"), MAX_SOURCE_CHARS));
                    row.put("created_at", entry.optString("createdAt", now));
                    row.put("updated_at", entry.optString("updatedAt", now));
                    // localUpdatedAt falls back to updatedAt, and then to the current time.
                    row.put("local_updated_at", entry.optString("localUpdatedAt", entry.optString("updatedAt", now)));
                    // isNull is true for both a missing key and JSON null, so either stores SQL
                    // NULL; a string is stored as given.
                    row.put("deleted_at", entry.isNull("deletedAt") ? null : entry.optString("deletedAt", null));
                    db.insertWithOnConflict("memory_entries", null, row, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        try {
            response.put("ok", true);
            // The reply is reread from the database, so it shows the cleaned text, generated ids
            // and recomputed usedBytes.
            response.put("state", buildState(userId));
        } catch (JSONException ignored) {
        }
        return response.toString();
    }

    /**
     * Starts from defaults so an unknown user still gets a full state: no entries, usedBytes 0,
     * maxBytes 20 MiB, cloudRevision 0, lastSyncedAt "" and updatedAt set to now.
     */
    public final JSONObject buildState(String userId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        JSONObject state = new JSONObject();
        JSONArray entries = new JSONArray();
        long usedBytes = 0L;
        long maxBytes = DEFAULT_MAX_BYTES;
        long cloudRevision = 0L;
        String lastSyncedAt = "";
        String updatedAt = isoNow();

        try (Cursor cursor = db.query(
                "memory_state",
                null,
                "user_id=?",
                new String[]{userId},
                null,
                null,
                null
        )) {
            // Only the first matching state row is read.
            if (cursor.moveToFirst()) {
                maxBytes = cursor.getLong(cursor.getColumnIndexOrThrow("max_bytes"));
                cloudRevision = cursor.getLong(cursor.getColumnIndexOrThrow("cloud_revision"));
                lastSyncedAt = cursor.getString(cursor.getColumnIndexOrThrow("last_synced_at"));
                updatedAt = cursor.getString(cursor.getColumnIndexOrThrow("updated_at"));
            }
        }

        // A JSON error stops reading entries; the entries read so far are still returned.
        try (Cursor cursor = db.query(
                "memory_entries",
                null,
                "user_id=?",
                new String[]{userId},
                null,
                null,
                "pinned DESC, local_updated_at DESC, updated_at DESC"
        )) {
            // Rows arrive pinned first, then by local_updated_at and updated_at, newest first; the
            // timestamps are stored as text, so the order follows string comparison.
            while (cursor.moveToNext()) {
                JSONObject entry = new JSONObject();
                entry.put("id", cursor.getString(cursor.getColumnIndexOrThrow("id")));
                entry.put("category", cursor.getString(cursor.getColumnIndexOrThrow("category")));
                entry.put("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
                String detailMd = cursor.getString(cursor.getColumnIndexOrThrow("detail_md"));
                entry.put("detailMd", detailMd);
                // pinned is stored as 1 or 0; only 1 reads back as true.
                entry.put("pinned", cursor.getInt(cursor.getColumnIndexOrThrow("pinned")) == 1);
                entry.put("source", cursor.getString(cursor.getColumnIndexOrThrow("source")));
                entry.put("createdAt", cursor.getString(cursor.getColumnIndexOrThrow("created_at")));
                entry.put("updatedAt", cursor.getString(cursor.getColumnIndexOrThrow("updated_at")));
                entry.put("localUpdatedAt", cursor.getString(cursor.getColumnIndexOrThrow("local_updated_at")));
                String deletedAt = cursor.getString(cursor.getColumnIndexOrThrow("deleted_at"));
                // Null or empty deleted_at marks a live entry, sent as JSON null; its size is the
                // UTF-8 length of category, newline, title, newline, detail, so category 偏好 (6
                // bytes), title ab and an empty detail add 6 + 1 + 2 + 1 = 10.
                if (TextUtils.isEmpty(deletedAt)) {
                    entry.put("deletedAt", JSONObject.NULL);
                    // only entries that are not deleted count toward the used size
                    usedBytes += utf8Length(entry.optString("category") + "\n" + entry.optString("title") + "\n"
                            + (detailMd == null ? "" : detailMd));
                } else {
                    // Deleted entries are still returned with their deletion timestamp but add
                    // nothing to usedBytes.
                    entry.put("deletedAt", deletedAt);
                }
                entries.put(entry);
            }
        } catch (JSONException ignored) {
        }

        try {
            state.put("userId", userId);
            state.put("entries", entries);
            state.put("maxBytes", maxBytes);
            state.put("usedBytes", usedBytes);
            state.put("cloudRevision", cloudRevision);
            // Null text columns are sent as empty strings.
            state.put("lastSyncedAt", lastSyncedAt == null ? "" : lastSyncedAt);
            state.put("updatedAt", updatedAt == null ? "" : updatedAt);
            state.put("storage", "sqlite");
        } catch (JSONException ignored) {
        }
        return state;
    }

    /**
     * Trims the requested id; a blank one becomes mem_, the current millis in base 36, an
     * underscore and a random number from 0 to 1000000000 in base 36, e.g. millis 1000 gives
     * mem_rs_ and then the random part. The result is cut to 80 chars.
     */
    public static String makeEntryId(String requestedId) {
        String id = requestedId == null ? "" : requestedId.trim();
        if (TextUtils.isEmpty(id)) {
            id = "mem_" + Long.toString(System.currentTimeMillis(), 36)
                    + "_" + Long.toString(Math.round(Math.random() * 1000000000d), 36);
        }
        return truncate(id, 80);
    }

    /**
     * Trims before measuring, so truncate("  abcdef ", 3) gives "abc"; null gives "".
     */
    public static String truncate(String value, int maxChars) {
        String text = value == null ? "" : value.trim();
        if (text.length() <= maxChars) {
            return text;
        }
        return text.substring(0, maxChars);
    }

    private static String cleanText(String value, int maxChars) {
        return truncate(value == null ? "" : value, maxChars);
    }

    /**
     * Null, empty or malformed text, or JSON that is not an object, yields an empty object, so
     * callers read their defaults instead of failing.
     */
    private static JSONObject parseJsonObject(String json) {
        if (TextUtils.isEmpty(json)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(json);
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    private static String isoNow() {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; the
        // literal Z is correct only because the zone is set to UTC.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static long utf8Length(String value) {
        // Null counts as 0 bytes.
        return value == null ? 0L : value.getBytes(StandardCharsets.UTF_8).length;
    }
}
