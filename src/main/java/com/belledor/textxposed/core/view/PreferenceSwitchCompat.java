/*
 * A SwitchPreference that only adds the constructor used when it is inflated from XML.
 */
package com.belledor.textxposed.core.view;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

public class PreferenceSwitchCompat extends SwitchPreference {

    public PreferenceSwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
