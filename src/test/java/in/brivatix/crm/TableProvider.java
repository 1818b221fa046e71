/*
 * Backs a content provider with one in-memory SQLite table "t", whose columns come from the first
 * insert's keys. query ignores the URI and hands the caller's projection, selection and sort
 * straight to SQLite. Each setupContentProvider call gets its own instance, and so its own
 * database.
 */
package in.brivatix.crm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Plays a phone's call log or MediaStore: one table, queried with the caller's own SQL;
 * a row's file (its "_data") opens by the row's id. */
public class TableProvider extends ContentProvider {
    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // INTEGER PRIMARY KEY makes SQLite number rows 1, 2 and so on. That id ends the returned
        // URI and is what openFile looks up.
        StringBuilder columns = new StringBuilder("_id INTEGER PRIMARY KEY");
        for (String key : values.keySet()) {
            columns.append(", ").append(key).append(values.get(key) instanceof Number ? " INTEGER" : " TEXT");
        }
        // IF NOT EXISTS means the first insert fixes the columns, so a later row with a new key
        // makes insertOrThrow throw.
        db.execSQL("CREATE TABLE IF NOT EXISTS t (" + columns + ")");
        return ContentUris.withAppendedId(uri, db.insertOrThrow("t", null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query("t", projection, selection, args, null, null, sort);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = db.query("t", new String[]{"_data"}, "_id = ?",
                new String[]{uri.getLastPathSegment()}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
