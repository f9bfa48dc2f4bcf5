/*
 * An About screen that shows the donate_text string instead.
 */
package com.belledor.textxposed.ui;

import com.belledor.textxposed.R;

public class Donate extends About {

    @Override
    protected CharSequence text() {
        return getString(R.string.donate_text);
    }
}
