/*
 * Builds a bottom-anchored, title-less panel in code: a message, a button that opens the app's
 * store listing and then closes the panel, and a close button. After the content is set, the
 * window is sized by width and height, which pick a dp size by screen class, convert it to pixels
 * and cap it at the display. Every close path goes through finish, which slides the panel down.
 */
package com.belledor.textxposed.define;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belledor.textxposed.Common;
import com.belledor.textxposed.R;
import com.belledor.textxposed.util.Util;

/**
 * Bottom panel presenting the Dict Aide dictionary app, with its store page and a close button.
 */
public class DictAide extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView further down; requesting one
        // after content is set fails.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setGravity(Gravity.BOTTOM);
        int padding = Util.px(20, this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(this);
        text.setText(R.string.dict_aide_panel);
        layout.addView(text);

        Button store = new Button(this);
        store.setText(R.string.dict_aide_store);
        store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + Common.DICT_AIDE)));
                finish();
            }
        });
        layout.addView(store);

        Button close = new Button(this);
        close.setText(R.string.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        layout.addView(close);
        setContentView(layout);
        // On a phone this asks for 400 by 200 dp, on a large screen 400 by 250 dp, each capped at
        // the display size.
        getWindow().setLayout(width(this, 400, 400), height(this, 200, 250));
    }

    @Override
    public void finish() {
        super.finish();
        // Done in finish so the store button and the close button both get the slide-out; zero
        // gives the screen underneath no enter animation.
        overridePendingTransition(0, R.anim.slide_bottom);
    }

    private static boolean large(Context context) {
        // True for large and extra-large screens, since the masked size value for extra-large is
        // numerically above the one for large.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The width in pixels: the first dp size on phones, the second on large screens, at most the
     * screen's width.
     */
    public static int width(Context context, int phone, int large) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: if Util.px turns 400 into 800 pixels on a screen 720 pixels wide, the result is
        // capped to 720.
        return Math.min(Util.px(large(context) ? large : phone, context), metrics.widthPixels);
    }

    /**
     * Same rule as width, but capped at the screen's height.
     */
    public static int height(Context context, int phone, int large) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(Util.px(large(context) ? large : phone, context), metrics.heightPixels);
    }
}
