/*
 * Reads a string resource from the package named by Common.PKG, through a context created for that
 * package, and returns an empty string if the package isn't found.
 */
package com.belledor.textxposed.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.belledor.textxposed.Common;

public class Res {

    public static String getOwnString(Context context, int resId) {
        try {
            return context.createPackageContext(Common.PKG, 0).getString(resId);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
