/*
 * An empty preference fragment that adds no preferences or behaviour of its own.
 */
package com.belledor.textxposed;

import android.preference.PreferenceFragment;

public class SettingsFragmentMain extends PreferenceFragment {


}
