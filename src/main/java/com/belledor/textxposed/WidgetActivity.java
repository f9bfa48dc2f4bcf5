/*
 * Presents a full-width text bar at the top of the screen, then hands the typed text off and
 * closes. The keyboard's search or Enter key runs one of three actions chosen by the "float_enter"
 * preference, and three icons run those actions directly: starting DispPopup, Browser or
 * SpeakerService. Each action passes the text as the "word" extra and finishes the activity.
 * finish then asks ServiceFloat to show its floating icon again when the "floataide" preference is
 * on.
 */
package com.belledor.textxposed;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belledor.textxposed.define.DispPopup;
import com.belledor.textxposed.define.SpeakerService;
import com.belledor.textxposed.search.Browser;

public class WidgetActivity extends AppCompatActivity {

    EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides in from the top, matching the slide_top exit animation set in finish.
        overridePendingTransition(R.anim.abc_slide_in_top, 0);
        // supportRequestWindowFeature must run before setContentView, or the call throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_widget);
        editText = (EditText) findViewById(R.id.edit_widget);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Returning false from onCreateActionMode cancels the selection action mode, so no copy
        // and paste toolbar appears over the bar.
        editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Forces the keyboard open whenever the field gains focus, so the user can type
                // straight away.
                if (hasFocus) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {

                boolean retValue = false;

                // IME actions arrive with a null event, while a hardware Enter arrives as a key
                // event, so both are accepted. The ACTION_DOWN check keeps one key press from
                // running the action on both down and up.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getAction () == KeyEvent.ACTION_DOWN && event.getKeyCode () == KeyEvent.KEYCODE_ENTER)) {
                    // 0 means define, 1 search and 2 speak, with 0 as the default; any other
                    // stored value does nothing but still consumes the key.
                    switch (getSharedPreferences ("my_prefs", MODE_PRIVATE).getInt ("float_enter", 0)) {
                        case 0:
                            define ();
                            break;
                        case 1:
                            search ();
                            break;
                        case 2:
                            speak ();
                            break;
                    }
                    retValue = true;
                }

                return retValue;

            }
        });
        ImageView define = (ImageView) findViewById(R.id.widget_define);
        // SRC_ATOP tints only the icon's opaque pixels grey, keeping its shape.
        define.setColorFilter(new PorterDuffColorFilter(0xFF505050, PorterDuff.Mode.SRC_ATOP));
        define.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                define();
            }
        });
        ImageView search = (ImageView) findViewById(R.id.widget_search);
        search.setColorFilter(new PorterDuffColorFilter(0xFF555555, PorterDuff.Mode.SRC_ATOP));
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        });
        ImageView speak = (ImageView) findViewById(R.id.widget_speak);
        speak.setColorFilter(new PorterDuffColorFilter(0xFF555555, PorterDuff.Mode.SRC_ATOP));
        speak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speak();
            }
        });
        // Pinned to the top at full screen width with no dimming, so the app underneath stays
        // fully visible below the bar.
        getWindow().setGravity(Gravity.TOP);
        getWindow().setLayout(getResources().getDisplayMetrics().widthPixels,
                              WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setDimAmount(0);

    }

    /**
     * Passes the current text, which may be empty, as "word" and closes the bar; search and speak
     * follow the same pattern.
     */
    private void define() {
        Intent i = new Intent(this, DispPopup.class).putExtra("word",
                                                              editText.getText().toString());
        startActivity(i);
        finish();
    }

    private void search() {
        Intent i = new Intent(this, Browser.class).putExtra("word",
                                                            editText.getText().toString());
        startActivity(i);
        finish();
    }

    private void speak() {
        Intent i = new Intent(this, SpeakerService.class).putExtra("word",
                                                                   editText.getText().toString());
        // Started as a service rather than an activity, so nothing new opens on screen for this
        // action.
        startService(i);
        finish();
    }

    /**
     * The three action methods close through here, so each gets the exit animation and the float
     * restore.
     */
    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition must follow finish to apply to the closing transition.
        overridePendingTransition(0, R.anim.slide_top);

        //Show float, if enabled
        if (getSharedPreferences("my_prefs", Context.MODE_MULTI_PROCESS).getBoolean(
                "floataide", false))
            startService(
                    new Intent(this, ServiceFloat.class).putExtra("action", ServiceFloat.FLOAT_SHOW));
    }

}
