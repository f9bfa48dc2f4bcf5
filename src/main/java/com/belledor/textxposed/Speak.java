/*
 * Instead of dialing, hands the text to SpeakerService under Common.INTENT_DATA_WORD, and the
 * service speaks it.
 */
package com.belledor.textxposed;

import android.content.Intent;

import com.belledor.textxposed.define.SpeakerService;

public class Speak extends Dial {

    @Override
    protected void act(String text) {
        startService(new Intent(this, SpeakerService.class).putExtra(Common.INTENT_DATA_WORD, text));
    }
}
