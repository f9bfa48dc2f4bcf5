/*
 * Lazily creates one MultiProcessSharedPreferences bound to the
 * "com.belledor.textxposed.MacroPrefProvider" authority using the TextAide application instance,
 * and returns that same object on every later call.
 */
package com.belledor.textxposed.macro;

import android.content.Context;

import com.belledor.textxposed.TextAide;
import com.belledor.textxposed.core.helper.MultiProcessSharedPreferences;

public class PreferenceReceiver {
    public static volatile MultiProcessSharedPreferences sharedPreferences = null;

    public static MultiProcessSharedPreferences getSharedPreferences() {
        // The volatile field is read without a lock first; synchronize re-checks under the class
        // lock, so two concurrent first calls still create only one instance.
        if (sharedPreferences == null) {
            sharedPreferences = synchronize(TextAide.getInstance(), "com.belledor.textxposed.MacroPrefProvider");
        }
        return sharedPreferences;
    }

    private static synchronized MultiProcessSharedPreferences synchronize(Context context, String authority) {
        if (sharedPreferences == null) {
            sharedPreferences = new MultiProcessSharedPreferences(context, authority);
        }
        return sharedPreferences;
    }
}
