/*
 * Overrides the act step that Dial's onCreate calls with the trimmed text: it copies the text to
 * the clipboard as plain text, then confirms with a short toast.
 */
package com.belledor.textxposed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.widget.Toast;

public class Clipboard extends Dial {

    @Override
    protected void act(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
    }
}
