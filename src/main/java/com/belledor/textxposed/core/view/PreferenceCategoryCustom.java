/*
 * A PreferenceCategory that only adds the constructor used when it is inflated from XML.
 */
package com.belledor.textxposed.core.view;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

public class PreferenceCategoryCustom extends PreferenceCategory {

    public PreferenceCategoryCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
