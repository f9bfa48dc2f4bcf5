/*
 * Lets the module's own app see that it is active. When Xposed loads that package, the hook
 * replaces SettingsFragment.isModuleActive so it always returns true; any failure to find or hook
 * the method is logged.
 */
package com.belledor.textxposed.xposed;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Lets the app detect that the module is active
 */
public class XposedDetect implements IXposedHookLoadPackage {
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        if (lpparam.packageName.equals("com.belledor.textxposed")) {
            try {
                final String MAIN = "com.belledor.textxposed.ui.SettingsFragment";
                XposedHelpers.findAndHookMethod(MAIN, lpparam.classLoader, "isModuleActive",XC_MethodReplacement.returnConstant(true));
            } catch (Throwable t) {
                XposedBridge.log(t);
            }
        }
    }
}
