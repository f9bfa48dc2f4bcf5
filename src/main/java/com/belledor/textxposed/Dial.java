package com.belledor.textxposed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Share and text-selection entry: dials the shared or selected text. Open, Speak and Clipboard
 * take the text the same way and only act on it differently.
 */
public class Dial extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CharSequence text = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
        if (text == null) {
            text = getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT);
        }
        if (text != null) {
            act(text.toString().trim());
        }
        finish();
    }

    protected void act(String text) {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(text))));
    }
}
