/*
 * The same toolbar screen, but it shows this package's SettingsFragment.
 */
package com.belledor.textxposed.search;

import android.app.Fragment;

public class Settings extends com.belledor.textxposed.macro.Settings {

    @Override
    protected Fragment fragment() {
        return new SettingsFragment();
    }
}
