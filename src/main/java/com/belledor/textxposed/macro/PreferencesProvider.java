/*
 * Exposes the "my_prefs_macro" shared preferences through URIs of the form authority/<key>/<type>,
 * so that other processes can read one value, write several, or clear them all. query returns a
 * one-column cursor named after the key, which has a row only when the key exists. insert writes
 * each ContentValues entry with the matching typed setter. After a successful commit, and only
 * when the Xposed installer package is present, it copies the preference XML to Common.PATH_FILES
 * on a background thread, which is the file the Xposed hook loads in initZygote. update always
 * throws, and delete ignores which key the URI names.
 */
package com.belledor.textxposed.macro;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.belledor.textxposed.Common;
import com.belledor.textxposed.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Map;

public class PreferencesProvider extends ContentProvider {

    /**
     * The code only has to differ from NO_MATCH, since a single pattern is registered.
     */
    private static final int MATCH_DATA = 1 << 16;
    private static final String BOOLEAN_TYPE = "boolean";
    private static final String FLOAT_TYPE = "float";
    private static final String INT_TYPE = "integer";
    private static final String LONG_TYPE = "long";
    private static final String STRING_TYPE = "string";

    private static UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Each "*" matches one segment, so only two-segment paths such as
        // .../prefEnableMacro/boolean match; paths with one or three segments fall to the default
        // branch and throw.
        matcher.addURI("com.belledor.textxposed.MacroPrefProvider", "*/*", MATCH_DATA);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // The same MIME type is returned for every URI, without consulting the matcher.
        return "vnd.android.cursor.item/vnd.com.belledor.textxposed.MacroPrefProvider.item";
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, final String[] selectionArgs) {
        switch (matcher.match(uri)) {
            case MATCH_DATA:
                if (getContext() != null) {
                    getContext().getSharedPreferences("my_prefs_macro", Context.MODE_PRIVATE).edit().clear().apply();
                }
                return 0;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, final String[] selectionArgs, String sortOrder) {
        switch (matcher.match(uri)) {
            case MATCH_DATA:
                if (getContext() == null) {
                    return null;
                }
                // Segment 0 is the key and segment 1 is the type name; the key also names the
                // cursor's only column, so callers can read it by name or at index 0.
                String path = uri.getPathSegments().get(0);
                String pathType = uri.getPathSegments().get(1);
                MatrixCursor cursor = new MatrixCursor(new String[]{path});
                SharedPreferences sharedPreferences = getContext().getSharedPreferences("my_prefs_macro", Context.MODE_PRIVATE);
                // A missing key yields an empty cursor rather than a default value, so callers
                // must treat zero rows as absent.
                if (sharedPreferences.contains(path)) {
                    MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                    final Object value;
                    if (STRING_TYPE.equals(pathType)) {
                        value = sharedPreferences.getString(path, null);
                    } else if (BOOLEAN_TYPE.equals(pathType)) {
                        // MatrixCursor has no boolean column, so booleans travel as 1 or 0.
                        value = sharedPreferences.getBoolean(path, false) ? 1 : 0;
                    } else if (LONG_TYPE.equals(pathType)) {
                        value = sharedPreferences.getLong(path, 0L);
                    } else if (INT_TYPE.equals(pathType)) {
                        value = sharedPreferences.getInt(path, 0);
                    } else if (FLOAT_TYPE.equals(pathType)) {
                        value = sharedPreferences.getFloat(path, 0);
                    } else {
                        // An unknown type name only throws when the key exists; for a missing key
                        // the empty cursor is returned first.
                        throw new IllegalArgumentException("Unsupported type " + uri);
                    }
                    rowBuilder.add(value);
                }
                return cursor;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        switch (matcher.match(uri)) {
            case MATCH_DATA:
                if (getContext() != null) {
                    SharedPreferences.Editor editor = getContext().getSharedPreferences("my_prefs_macro", Context.MODE_PRIVATE).edit();
                    // Checked once before the loop; the file copy below runs only when this
                    // package is installed.
                    final boolean xposed = Util.isPackageInstalled("de.robv.android.xposed.installer", getContext());
                    for (Map.Entry<String, Object> valueEntry : values.valueSet()) {
                        Object value = valueEntry.getValue();
                        String key = valueEntry.getKey();
                        // A null value removes the key, so single keys can be deleted through
                        // insert.
                        if (value == null) {
                            editor.remove(key);
                        } else if (value instanceof String) {
                            editor.putString(key, (String) value);
                        } else if (value instanceof Boolean) {
                            editor.putBoolean(key, (Boolean) value);
                        } else if (value instanceof Long) {
                            editor.putLong(key, (Long) value);
                        } else if (value instanceof Integer) {
                            editor.putInt(key, (Integer) value);
                        } else if (value instanceof Float) {
                            editor.putFloat(key, (Float) value);
                        } else {
                            // Throwing here means the editor is never committed, so entries
                            // already put in this same call are lost too.
                            throw new IllegalArgumentException("Unsupported type " + uri);
                        }
                    }
                    // commit writes to disk synchronously, so the XML file is complete before the
                    // copy thread reads it.
                    if (editor.commit() && xposed) {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                File dest = new File(Common.PATH_FILES, "my_prefs_macro.xml");
                                FileChannel source = null;
                                FileChannel destination = null;
                                try {
                                    if (!dest.exists()) {
                                        dest.createNewFile();
                                    }
                                    // The copy is made readable by everyone but writable only by
                                    // its owner, so app processes running the hook can load it.
                                    dest.setReadable(true, false);
                                    dest.setWritable(false, false);
                                    dest.setWritable(true, true);
                                    dest.setExecutable(false, false);
                                    source = new FileInputStream(new File(Common.PATH_PREF, "my_prefs_macro.xml")).getChannel();
                                    // FileOutputStream truncates the destination first, so a
                                    // shorter new file leaves no stale tail from the old copy.
                                    destination = new FileOutputStream(dest).getChannel();
                                    source.transferTo(0, source.size(), destination);
                                } catch (IOException e) {
                                    Log.e("TA", e.toString());
                                } finally {
                                    try {
                                        if (source != null) {
                                            source.close();
                                        }
                                        if (destination != null) {
                                            destination.close();
                                        }
                                    } catch (IOException e) {
                                        Log.e("TA", e.toString());
                                    }
                                }
                            }
                        });
                        thread.start();
                    }
                }
                // Returns null instead of a row URI, whatever was written.
                return null;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
