/*
 * Stores a set of package names and a filter mode, and answers whether a package should be
 * ignored. It reads from app SharedPreferences when built with a Context, or from
 * XSharedPreferences otherwise. reload caches both values. addListItem and removeListItem need the
 * Context constructor and a loaded list, from reload or isListed. Their edits stay staged in the
 * editor until onPause commits them and then copies the preferences file to Common.PATH_FILES on a
 * background thread.
 */
package com.belledor.textxposed.xposed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.belledor.textxposed.Common;

import de.robv.android.xposed.XSharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashSet;

@SuppressLint("WorldReadableFiles")
@SuppressWarnings("deprecation")
public class BlacklistHelper {
    private static final String NOTIFICATION_FILTER_LIST = "blacklist";

    /**
     * Set only by the Context constructor, together with prefEdit, so editing and onPause need
     * that constructor.
     */
    private SharedPreferences pref;
    private SharedPreferences.Editor prefEdit;

    /**
     * Set only by the XSharedPreferences constructor; it is read-only and used only when pref is
     * null.
     */
    private XSharedPreferences prefXposed;

    /**
     * Cached copy filled by reload or lazily by isListed; edits change it and then push a fresh
     * copy to the editor.
     */
    private HashSet<String> listItems;

    private String listType;   // blacklist or whitelist

    public BlacklistHelper(XSharedPreferences pref) {
        this.prefXposed = pref;
    }

    public BlacklistHelper(Context context, String prefName) {
        pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        prefEdit = pref.edit();

    }

    public void reload() {
        listItems = getListItems();
        listType = getListType();
    }

    /**
     * Copies the stored set into a new HashSet, so callers can change the result without touching
     * the set the preferences returned; it is empty when nothing is stored or no source exists.
     */
    public HashSet<String> getListItems() {
        HashSet<String> set = new HashSet<String>();
        if (pref != null) {
            set.addAll(pref.getStringSet(NOTIFICATION_FILTER_LIST, set));
        } else if (prefXposed != null) {
            set.addAll(prefXposed.getStringSet(NOTIFICATION_FILTER_LIST, set));
        }

        return set;
    }

    /**
     * Defaults to "blacklist" when filterType is unset.
     */
    public String getListType() {
        if (pref != null) {
            return pref.getString("filterType", NOTIFICATION_FILTER_LIST);
        } else if (prefXposed != null) {
            return prefXposed.getString("filterType", NOTIFICATION_FILTER_LIST);
        }
        return null;
    }

    public void addListItem(String packageName) {
        listItems.add(packageName);
        // Only stages the change; it is written when onPause calls commit.
        prefEdit.putStringSet(NOTIFICATION_FILTER_LIST, new HashSet<>(listItems));
    }

    public void removeListItem(String packageName) {
        listItems.remove(packageName);
        prefEdit.putStringSet(NOTIFICATION_FILTER_LIST, new HashSet<>(listItems));

    }

    /**
     * Any mode other than "blacklist" acts as a whitelist: with "blacklist" and a listed package,
     * true == true gives ignore; with "whitelist" and an unlisted package, false == false also
     * gives ignore.
     */
    public boolean shouldIgnore(String packageName) {
        if (listType == null) listType = getListType();

        // Blacklist means "if found, then ignore".
        // Whitelist means "if found, don't ignore".
        return listType.equals(NOTIFICATION_FILTER_LIST) == isListed(packageName);

    }

    public boolean isListed(String packageName) {
        if (listItems == null) {
            listItems = getListItems();
        }
        return listItems.contains(packageName);
    }

    public void onPause() {
        // The file is copied only after commit reports that the preferences were saved.
        if (prefEdit.commit()) {

            new Thread(new Runnable() {

                public void run() {
                    FileChannel src = null;
                    FileChannel dst = null;

                    //Copy the blacklist preferences file from the internal path to the world-readable folder

                    File stringsBlacklisted = new File(Common.PATH_FILES, "my_prefs_blacklisted.xml");
                    try {

                        // A new target is made readable by everyone but writable only by its
                        // owner.
                        if (!stringsBlacklisted.exists()) {
                            stringsBlacklisted.createNewFile();
                            stringsBlacklisted.setReadable(true, false);
                            stringsBlacklisted.setWritable(true, true);
                            stringsBlacklisted.setExecutable(true, false);
                        }

                        src = (new FileInputStream(
                                new File(Common.PATH_PREF, "my_prefs_blacklisted.xml")))
                                .getChannel();
                        dst = (new FileOutputStream(stringsBlacklisted))
                                .getChannel();
                        // Copies the whole file, from offset 0 to the source size, over the
                        // target; errors are only logged.
                        src.transferTo(0, src.size(), dst);

                    } catch (IOException e) {
                        Log.e("TA", e.toString());
                    } finally {
                        try {
                            if (src != null) {
                                src.close();
                            }
                            if (dst != null) {
                                dst.close();
                            }

                        } catch (IOException e) {
                            Log.e("TA", e.toString());
                        }

                    }

                }
            }).start();

        }
    }

}
