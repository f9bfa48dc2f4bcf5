package com.belledor.textxposed;

import android.content.Intent;
import android.net.Uri;

public class Open extends Dial {

    @Override
    protected void act(String text) {
        Uri uri = Uri.parse(text);
        if (uri.getScheme() == null) {
            uri = Uri.parse("http://" + text);
        }
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
