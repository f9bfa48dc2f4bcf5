/*
 * Shows a padded, single text view whose content comes from text(). By default, text() formats
 * about_text with the app name and Common.VERSION_UPDATE, and subclasses override it to show other
 * text.
 */
package com.belledor.textxposed.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.belledor.textxposed.Common;
import com.belledor.textxposed.R;
import com.belledor.textxposed.util.Util;

public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        int padding = Util.px(20, this);
        text.setPadding(padding, padding, padding, padding);
        text.setText(text());
        setContentView(text);
    }

    protected CharSequence text() {
        // VERSION_UPDATE is converted with String.valueOf, so both format arguments are strings.
        return getString(R.string.about_text, getString(R.string.app_name), String.valueOf(Common.VERSION_UPDATE));
    }
}
