/*
 * On any broadcast it receives, reads two flags from the private "my_prefs" store and starts
 * ServiceClip when "copyaide" is set and ServiceFloat when "floataide" is set. Both flags default
 * to false, so nothing starts until they have been written.
 */
package com.belledor.textxposed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {
    public BootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences pref = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);

        if (pref.getBoolean("copyaide", false)) {
            Intent intent1 = new Intent(context, ServiceClip.class);
            context.startService(intent1);
        }

        if (pref.getBoolean("floataide", false)) {
            Intent intent2 = new Intent(context, ServiceFloat.class);
            context.startService(intent2);
        }
    }
}
