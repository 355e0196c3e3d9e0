// Host stand-in, a test source only: Robolectric has no contacts, call-log or SMS provider. Tests
// and the start example register this one under com.android.contacts, call_log and sms and fill it
// with ContentResolver.insert; it holds no rows of its own.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Keeps one SQLite table per content path, with the columns the app's queries use, and passes
 * projection, selection, arguments and sort order through to it.
 */
public class TableContentProvider extends ContentProvider {

    /** Content path (Contacts, Phone, CallLog.Calls, Telephony.Sms) to its columns. */
    private static final Map<String, String> TABLES = ImmutableMap.of(
            "contacts", "_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, has_phone_number INTEGER",
            "data/phones", "_id INTEGER PRIMARY KEY, lookup TEXT, data1 TEXT, is_primary INTEGER",
            "calls", "_id INTEGER PRIMARY KEY, number TEXT",
            "", "_id INTEGER PRIMARY KEY, address TEXT");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (Map.Entry<String, String> table : TABLES.entrySet()) {
            db.execSQL("CREATE TABLE " + tableName(table.getKey()) + " (" + table.getValue() + ")");
        }
        return true;
    }

    private static String tableName(String path) {
        return "t_" + path.replace('/', '_');
    }

    private static String tableName(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
        if (!TABLES.containsKey(path)) {
            throw new IllegalArgumentException("No table for " + uri);
        }
        return tableName(path);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(tableName(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(tableName(uri), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
