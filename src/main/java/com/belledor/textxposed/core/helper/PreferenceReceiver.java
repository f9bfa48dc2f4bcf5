package com.belledor.textxposed.core.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class PreferenceReceiver {

    /**
     * These type names are the last path segment of a read URI, so the provider can tell which
     * typed value to return for a key.
     */
    private static final String INT_TYPE = "integer";
    private static final String STRING_TYPE = "string";
    private static final String BOOLEAN_TYPE = "boolean";
    private static final String LONG_TYPE = "long";
    private static final String FLOAT_TYPE = "float";

    private static final String KEY = "key";
    private static final String TYPE = "type";

    /**
     * Makes a new lightweight wrapper on each call; it holds only the context and authority, and
     * every read goes to the provider.
     */
    public static SharedPreferences getSharedPreferences(Context context,
    		String auth)
    {
    	
        return new SharedPreferences(context, auth);
    }

    /**
     * Appends key and type as separate path segments, so a key is encoded as one segment rather
     * than split at any slash.
     */
    private static Uri getContentUri(String auth, String key, String type) {
        return Uri.parse("content://" + auth).buildUpon().appendPath(key).appendPath(type).build();
    }

    public static class SharedPreferences {
        private Context context;
        String auth;

        private SharedPreferences(Context context, String auth) {
            this.context = context;
            this.auth = auth;
        }

        /**
         * Each call returns a fresh Editor with an empty value set, so values put on an earlier
         * editor are not carried over.
         */
        public Editor edit() {
        	
            return new Editor(context, auth);
        }

        /**
         * A null cursor and an empty cursor both give def; the cursor is closed before returning
         * whenever one was obtained.
         */
        public String getString(String key, String def) {
            Cursor cursor =
                context.getContentResolver().query(getContentUri(auth, key, STRING_TYPE), null, null, null, null);
            if (cursor != null) {
                String result = def;
                if (cursor.moveToFirst()) {
                    result = cursor.getString(0);
                }
                cursor.close();
                return result;
            }
            return def;
        }

        public boolean getBoolean(String key, boolean def) {
            Cursor cursor =
                context.getContentResolver().query(getContentUri(auth, key, BOOLEAN_TYPE), null, null, null, null);
            if (cursor != null) {
                boolean result = def;
                if (cursor.moveToFirst()) {
                    // The provider stores booleans as integers: any value above 0 reads as true,
                    // and 0 or a negative value reads as false.
                    result = cursor.getInt(0) > 0 ? true : false;
                }
                cursor.close();
                return result;
            }
            return def;
        }

        public float getFloat(String key, float def) {
            Cursor cursor =
                context.getContentResolver().query(getContentUri(auth, key, FLOAT_TYPE), null, null, null, null);
            if (cursor != null) {
                float result = def;
                if (cursor.moveToFirst()) {
                    result = cursor.getFloat(0);
                }
                cursor.close();
                return result;
            }
            return def;
        }

        public int getInt(String key, int def) {
            Cursor cursor =
                context.getContentResolver().query(getContentUri(auth, key, INT_TYPE), null, null, null, null);
            if (cursor != null) {
                int result = def;
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
                cursor.close();
                return result;
            }
            return def;
        }

        public long getLong(String key, long def) {
            Cursor cursor =
                context.getContentResolver().query(getContentUri(auth, key, LONG_TYPE), null, null, null, null);
            if (cursor != null) {
                long result = def;
                if (cursor.moveToFirst()) {
                    result = cursor.getLong(0);
                }
                cursor.close();
                return result;
            }
            return def;
        }

        public static class Editor {
            Context context;
            String auth;
            /**
             * Pending changes live only here until apply sends them, so the puts can be chained
             * and then committed in one call.
             */
            private ContentValues values = new ContentValues();

            private Editor(Context context, String auth) {
                this.context = context;
                this.auth = auth;
            }

            public void apply() {
                // One insert carries every pending key, so the key and type in the URI are the
                // fixed constants rather than a real key.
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
                // Only a null is queued for the key; nothing reaches the provider until apply
                // runs.
                values.putNull(key);
            }

            public void clear() {
                // Runs at once as a delete on the provider and does not touch values that are
                // still pending in this editor.
                context.getContentResolver().delete(getContentUri(auth, KEY, TYPE), null, null);
            }
        }
    }
}
