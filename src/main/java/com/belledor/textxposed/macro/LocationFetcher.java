/*
 * Activity that, when created, only sets a translucent theme without a title bar and shows no
 * content.
 */
package com.belledor.textxposed.macro;

import android.app.Activity;
import android.os.Bundle;

public class LocationFetcher extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
    }
}
