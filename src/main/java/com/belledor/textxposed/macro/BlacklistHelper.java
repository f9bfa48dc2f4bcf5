/*
 * Holds a list of package names and a filter type, read from either multi-process or Xposed
 * preferences, whichever the constructor received. From these two values it decides whether a
 * package is excluded. reload reads both values; edits are staged on an editor and written only by
 * onPause.
 */
package com.belledor.textxposed.macro;

import android.annotation.SuppressLint;
import android.content.Context;

import com.belledor.textxposed.core.helper.MultiProcessSharedPreferences;
import com.belledor.textxposed.util.GsonUtils;

import de.robv.android.xposed.XSharedPreferences;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("WorldReadableFiles")
public class BlacklistHelper {
    /**
     * Key of the stored JSON list, also the default filter type and the type value that means
     * blacklist.
     */
    private static final String NOTIFICATION_FILTER_LIST = "blacklist";

    private List<String> listItems;
    private String listType;

    private MultiProcessSharedPreferences pref;
    private MultiProcessSharedPreferences.Editor prefEdit;
    private XSharedPreferences prefXposed;

    public BlacklistHelper(XSharedPreferences xposedPrefs){
        this.prefXposed=xposedPrefs;
    }

    public BlacklistHelper(Context context){
        pref = PreferenceReceiver.getSharedPreferences();
        prefEdit = pref.edit();
    }


    public BlacklistHelper(MultiProcessSharedPreferences pref) {
        this.pref=pref;
    }

    public void reload(){
        listItems=getListItems();
        listType=getListType();
    }

    public List<String> getListItems() {
        List<String> set = new ArrayList<>();
        // The multi-process preferences win when both are present; with neither, the list is
        // empty.
        if (pref!=null){
            set.addAll(GsonUtils.jsonToList(pref.getString(NOTIFICATION_FILTER_LIST, "")));
        } else if (prefXposed!=null){
            set.addAll(GsonUtils.jsonToList(prefXposed.getString(NOTIFICATION_FILTER_LIST, "")));
        }

        return set;
    }

    public String getListType() {
        if (pref!=null){
            return pref.getString("filterType", NOTIFICATION_FILTER_LIST);
        } else if (prefXposed!=null){
            return prefXposed.getString("filterType", NOTIFICATION_FILTER_LIST);

        }

        return null;
    }

    /**
     * Only the Context constructor creates the editor used here and in onPause.
     */
    public void addListItem(String listItem) {
        listItems.add(listItem);
        prefEdit.putString(NOTIFICATION_FILTER_LIST,GsonUtils.listToJson(listItems));
    }

    public void removeListItem(String listItem) {
        listItems.remove(listItem);
        prefEdit.putString(NOTIFICATION_FILTER_LIST,GsonUtils.listToJson(listItems));
    }


    /**
     * With type "blacklist", a listed package is ignored; with any other type, only listed
     * packages pass, so a whitelist without "com.a" ignores "com.a". Call reload first, since
     * listType is otherwise null.
     */
    public boolean shouldIgnore(String appPackage){
        return listType.equals(NOTIFICATION_FILTER_LIST) == isListed(appPackage);
    }

    public boolean isListed(String appPackage) {
        if (listItems==null){
            listItems=getListItems();
        }
        return listItems.contains(appPackage);
    }

    public void onPause(){
        prefEdit.apply();
    }

}
