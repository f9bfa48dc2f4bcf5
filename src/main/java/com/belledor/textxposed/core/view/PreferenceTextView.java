/*
 * Preference whose row is a single centred, dark-grey TextView. Its text, size and selectable flag
 * come from XML attributes rather than the standard preference layout.
 */
package com.belledor.textxposed.core.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PreferenceTextView extends Preference {

    int text;
    int size;
    boolean selectable;

    public PreferenceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read with a null namespace, so they must be written unprefixed. A missing
        // text yields resource id 0, and a missing size yields 0.
        text = attrs.getAttributeResourceValue(null, "text", 0);
        size = attrs.getAttributeIntValue(null, "size", 0);
        selectable = attrs.getAttributeBooleanValue(null, "selectable", false);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        TextView tv = new TextView(getContext());
        tv.setPadding(0, 20, 0, 20);
        tv.setTextIsSelectable(selectable);
        tv.setTextSize(size);
        tv.setGravity(Gravity.CENTER);
        tv.setText(text);
        tv.setTextColor(0xFF454545);
        return tv;
    }
}
