/*
 * For any broadcast it receives, without checking the action, starts the clipboard and floating
 * services whose switches are on in the PREF preferences.
 */
package com.belledor.textxposed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ReceiverClipBoot extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {

        // Reads the PREF file directly, not the multi-process preferences PopupClip uses.
        SharedPreferences pref = context.getSharedPreferences(Common.PREF, Context.MODE_PRIVATE);

        if(pref.getBoolean(Common.PREF_COPY_AIDE,false))
            context.startService(new Intent(context,ServiceClip.class));

        if(pref.getBoolean(Common.PREF_FLOAT_AIDE, false))
            context.startService(new Intent(context,ServiceFloat.class));

    }
}
