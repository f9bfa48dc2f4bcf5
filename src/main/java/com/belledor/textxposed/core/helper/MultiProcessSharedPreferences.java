package com.belledor.textxposed.core.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class MultiProcessSharedPreferences {

    /**
     * Shared by every instance and set once from the first authority passed in; later calls reuse
     * it whatever auth they give.
     */
    private static Uri BASE_URI = null;
    private String auth;

    private static final String TYPE = "type";
    private static final String KEY = "key";
    private static final String STRING_TYPE = "string";
    private static final String INT_TYPE = "integer";
    private static final String FLOAT_TYPE = "float";
    private static final String LONG_TYPE = "long";
    private static final String BOOLEAN_TYPE = "boolean";


    private Context context;

    public MultiProcessSharedPreferences(Context context, String auth) {
        this.context = context;
        this.auth = auth;
    }

    public Editor edit() {
        return new Editor(context, auth);
    }

    private static Uri getContentUri(String auth, String key, String type) {
        if (BASE_URI == null) BASE_URI = Uri.parse("content://" + auth);
        return BASE_URI.buildUpon().appendPath(key).appendPath(type).build();
    }

    public String getString(String key, String defaultValue) {
        String result = defaultValue;
        Cursor cursor = context.getContentResolver().query(getContentUri(auth, key, STRING_TYPE), null, null, null,
                null);
        // The query may return null, and the cursor may have no rows; in either case the default
        // is returned unchanged.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
            cursor.close();
        }
        return result;
    }


    public boolean getBoolean(String key, boolean defaultValue) {
        boolean result = defaultValue;
        Cursor cursor = context.getContentResolver().query(getContentUri(auth, key, BOOLEAN_TYPE), null, null, null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Booleans travel as integers: any positive value reads as true, while zero or a
                // negative value reads as false.
                result = cursor.getInt(0) > 0;
            }
            cursor.close();
        }
        return result;

    }

    public float getFloat(String key, float defaultValue) {
        float result = defaultValue;
        Cursor cursor = context.getContentResolver().query(getContentUri(auth, key, FLOAT_TYPE), null, null, null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getFloat(0);
            }
            cursor.close();
        }
        return result;
    }

    public int getInt(String key, int defaultValue) {
        int result = defaultValue;
        Cursor cursor = context.getContentResolver().query(getContentUri(auth, key, INT_TYPE), null, null, null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }
        return result;
    }

    public long getLong(String key, long defaultValue) {
        long result = defaultValue;
        Cursor cursor = context.getContentResolver().query(getContentUri(auth, key, LONG_TYPE), null, null, null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }
            cursor.close();
        }
        return result;
    }


    /**
     * Accumulates pending writes; nothing reaches the provider until apply() runs.
     */
    public static class Editor {

        Context context;
        String auth;
        /**
         * A later put for the same key replaces the earlier value, so only the last one is sent.
         */
        private ContentValues values = new ContentValues();

        private Editor(Context context, String auth) {
            this.context = context;
            this.auth = auth;
        }


        public void apply() {
            // All pending values go in a single insert addressed to the fixed path segments "key"
            // and "type", not to a per-key URI. The values are kept afterwards, so a second
            // apply() sends them again.
            context.getContentResolver().insert(getContentUri(auth, KEY, TYPE), values);
        }

        public Editor putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        public Editor putLong(String key, long value) {
            values.put(key, value);
            return this;
        }

        public Editor putBoolean(String key, boolean value) {
            values.put(key, value);
            return this;
        }

        public Editor putInt(String key, int value) {
            values.put(key, value);
            return this;
        }

        public Editor putFloat(String key, float value) {
            values.put(key, value);
            return this;
        }

        public void remove(String key) {
            // Stores a null for the key, which is only delivered at the next apply(). Unlike the
            // put methods, it returns nothing, so it cannot be chained.
            values.putNull(key);
        }

        public void clear() {
            // Sends a delete immediately, without waiting for apply(), and leaves any values
            // already queued in this Editor untouched.
            context.getContentResolver().delete(getContentUri(auth, KEY, TYPE), null, null);
        }
    }
}
