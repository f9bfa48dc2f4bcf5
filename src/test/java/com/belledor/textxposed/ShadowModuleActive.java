package com.belledor.textxposed;

import com.belledor.textxposed.ui.SettingsFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import de.robv.android.xposed.XposedBridge;

/**
 * The Xposed framework's part for ui.SettingsFragment.isModuleActive() (use through
 * {@code @Config(shadows = ShadowModuleActive.class)}): the call runs through the hooks the
 * XposedBridge stand-in holds, so it answers the hook's constant once XposedHost.load has loaded
 * XposedDetect into this app, and the method's own body otherwise. XposedHost.load starts from no
 * hooks; a test that loaded a package calls XposedBridge.unhookAll() when done.
 */
@Implements(SettingsFragment.class)
public class ShadowModuleActive {
    private static boolean calling;

    @Implementation
    protected static Boolean isModuleActive() throws Throwable {
        if (calling) {
            return Shadow.directlyOn(SettingsFragment.class, "isModuleActive");
        }
        calling = true;
        try {
            return (Boolean) XposedBridge.invokeHooked(SettingsFragment.class.getMethod("isModuleActive"), null);
        } finally {
            calling = false;
        }
    }
}
