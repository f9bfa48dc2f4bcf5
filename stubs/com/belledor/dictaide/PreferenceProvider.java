// Stand-in for the preference provider of the Dict Aide app (com.belledor.dictaide), which
// answers content://com.belledor.dictaide.PreferenceProvider/<key>/<type> with one value.
// The run gives it values by inserting them, as the app's own editor does.
package com.belledor.dictaide;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class PreferenceProvider extends ContentProvider {
    private final Map<String, Object> values = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        Object value = values.get(uri.getPathSegments().get(0));
        if (value instanceof Boolean) {
            value = (Boolean) value ? 1 : 0;
        }
        if (value != null) {
            cursor.addRow(new Object[]{value});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        for (String key : contentValues.keySet()) {
            values.put(key, contentValues.get(key));
        }
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = values.size();
        values.clear();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
