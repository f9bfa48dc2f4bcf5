/*
 * Shortcut to the base class's getSharedPreferences with the authority fixed to
 * Common.PROVIDER_AUTH_DICT_AIDE, so callers pass only a context.
 */
package com.belledor.textxposed.define;

import android.content.Context;

import com.belledor.textxposed.Common;

public class PreferenceReceiver extends com.belledor.textxposed.core.helper.PreferenceReceiver {

    public static SharedPreferences getSharedPreferences(Context context) {
        return getSharedPreferences(context, Common.PROVIDER_AUTH_DICT_AIDE);
    }
}
