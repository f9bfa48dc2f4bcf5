/*
 * Converts lists of strings, RecyclerItem and Macro.Check objects to and from JSON with Gson and
 * stores them in preferences. Saves write under fixed keys, json for RecyclerItem lists and
 * list_check for checks, and the matching loads read the same keys with an empty-string default.
 * Each parse turns a null result into an empty list, so callers get a list even when nothing was
 * saved. The DispPopup loaders follow the same pattern for their own item types and keys.
 */
package com.belledor.textxposed.util;

import android.content.SharedPreferences;

import com.belledor.textxposed.core.data.RecyclerItem;
import com.belledor.textxposed.core.helper.MultiProcessSharedPreferences;
import com.belledor.textxposed.define.DispPopup;
import com.belledor.textxposed.define.PreferenceReceiver;
import com.belledor.textxposed.macro.Macro;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GsonUtils {

    private static final String TAG = GsonUtils.class.getSimpleName();

    public static String listToJson(List<String> list) {
        return new Gson().toJson(list);
    }

    public static String listRecyclerToJson(List<RecyclerItem> list) {
        return new Gson().toJson(list);
    }

    public static String listCheckToJson(List<Macro.Check> list) {
        return new Gson().toJson(list);
    }

    public static ArrayList<String> jsonToList(String json) {
        // The anonymous TypeToken subclass keeps the generic element type at runtime, which a
        // plain List class would lose to erasure.
        Type type = new TypeToken<List<String>>(){}.getType();
        ArrayList<String> items = new Gson().fromJson(json, type);
        // Gson returns null for an empty string, as from an unset key: "" gives null and then a
        // new empty list, while ["a"] gives a one-element list. Malformed JSON throws
        // JsonSyntaxException instead.
        if (items == null)
            // Ensure List is empty
            items = new ArrayList<>();
        return items;
    }

    public static ArrayList<RecyclerItem> jsonToListRecycler(String json) {
        Type type = new TypeToken<List<RecyclerItem>>(){}.getType();
        ArrayList<RecyclerItem> items = new Gson().fromJson(json, type);
        if (items == null)
            // Ensure List is empty
            items = new ArrayList<>();
        return items;
    }

    public static ArrayList<Macro.Check> jsonToListCheck(String json) {
        Type type = new TypeToken<List<Macro.Check>>(){}.getType();
        ArrayList<Macro.Check> items = new Gson().fromJson(json, type);
        if (items == null)
            // Ensure List is empty
            items = new ArrayList<>();
        return items;
    }

    /**
     * Only puts the string; the caller must commit or apply the editor. Both overloads write the
     * same key, for plain and multi-process editors.
     */
    public static void saveList(List<RecyclerItem> list, SharedPreferences.Editor prefEdit) {
        prefEdit.putString("json", GsonUtils.listRecyclerToJson(list));
    }

    public static void saveList(List<RecyclerItem> list, MultiProcessSharedPreferences.Editor prefEdit) {
        prefEdit.putString("json", GsonUtils.listRecyclerToJson(list));
    }

    public static void saveListCheck(List<Macro.Check> list, MultiProcessSharedPreferences.Editor prefEdit) {
        prefEdit.putString("list_check", GsonUtils.listCheckToJson(list));
    }

    /**
     * A missing key yields "", which jsonToListRecycler turns into an empty list.
     */
    public static ArrayList<RecyclerItem> loadList(SharedPreferences prefs) {
        return jsonToListRecycler(prefs.getString("json", ""));
    }

    public static ArrayList<RecyclerItem> loadList(MultiProcessSharedPreferences prefs) {
        return jsonToListRecycler(prefs.getString("json", ""));
    }

    /**
     * Reads list_check, the key saveListCheck writes.
     */
    public static ArrayList<Macro.Check> loadlistCheck(MultiProcessSharedPreferences pref) {
        return GsonUtils.jsonToListCheck(pref.getString("list_check", ""));
    }

    public static List<DispPopup.RecyclerAdapterDA.Item> loadListRecycler(PreferenceReceiver.SharedPreferences prefs, int mode) {
        String json="";
        // Mode 0 reads json and 2 reads jsonGroup; any other mode, such as 1, leaves json empty
        // and so returns an empty list.
        switch (mode){
            case 0:
                json = prefs.getString("json", "");
                break;
            case 2:
                json = prefs.getString("jsonGroup", "");
                break;
        }

        Type type = new TypeToken<List<DispPopup.RecyclerAdapterDA.Item>>(){}.getType();
        ArrayList<DispPopup.RecyclerAdapterDA.Item> items = new Gson().fromJson(json, type);
        if (items == null)
            // Ensure List is empty
            items = new ArrayList<>();
        return items;
    }

    public static List<DispPopup.RecyclerAdapterDA.ItemAdd> loadListRecyclerAdd(PreferenceReceiver.SharedPreferences pref) {
        // Reads jsonAdd, with the same null-to-empty handling as loadListRecycler.
        String json = pref.getString("jsonAdd", "");

        Type type = new TypeToken<List<DispPopup.RecyclerAdapterDA.ItemAdd>>(){}.getType();
        ArrayList<DispPopup.RecyclerAdapterDA.ItemAdd> items = new Gson().fromJson(json, type);
        if (items == null)
            // Ensure List is empty
            items = new ArrayList<>();
        return items;
    }

}
