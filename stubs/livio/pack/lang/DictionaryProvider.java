// Stand-in for the dictionary provider of a Livio language pack
// (content://livio.pack.lang.<xx_YY>.DictionaryProvider/dictionary): looks the word given as
// selection argument up in the word list the run inserts (suggest_text_1 headword,
// suggest_text_2 HTML definition).
package livio.pack.lang;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class DictionaryProvider extends ContentProvider {
    private final List<ContentValues> words = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "suggest_text_1", "suggest_text_2"});
        for (int i = 0; i < words.size(); i++) {
            ContentValues word = words.get(i);
            if (word.getAsString("suggest_text_1").equalsIgnoreCase(selectionArgs[0])) {
                cursor.addRow(new Object[]{i, word.getAsString("suggest_text_1"), word.getAsString("suggest_text_2")});
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        words.add(values);
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
