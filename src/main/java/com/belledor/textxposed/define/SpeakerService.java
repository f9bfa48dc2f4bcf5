/*
 * A background service that speaks words with the platform TextToSpeech engine. A word that
 * arrives before the engine is ready waits in pending and is spoken from onInit; a later word cuts
 * off the current one because speak flushes the queue. Preferences can add a toast of each word
 * and a floating stop label over other apps, and can keep the service running after speaking. Each
 * end of an utterance goes through finished, which removes the label and stops the service unless
 * it is kept alive.
 */
package com.belledor.textxposed.define;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.belledor.textxposed.Common;
import com.belledor.textxposed.R;
import com.belledor.textxposed.core.helper.MultiProcessSharedPreferences;
import com.belledor.textxposed.macro.PreferenceReceiver;

import java.util.HashMap;

public class SpeakerService extends Service implements TextToSpeech.OnInitListener {

    private TextToSpeech tts;
    private boolean ready;
    private String pending;
    private MultiProcessSharedPreferences pref;
    private WindowManager windowManager;
    private TextView stopView;
    /**
     * Bound to the main looper because it is created with the service. finished posts to it
     * because progress-listener callbacks may arrive on another thread, while the window work and
     * stopSelf belong on the main one.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        pref = PreferenceReceiver.getSharedPreferences();
        tts = new TextToSpeech(this, this);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                finished();
            }

            @Override
            public void onError(String utteranceId) {
                finished();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String word = intent == null ? null : intent.getStringExtra(Common.INTENT_DATA_WORD);
        // A null intent, as after a restart, or a blank word still goes through finished, so the
        // service may stop at once.
        if (word == null || word.trim().isEmpty()) {
            finished();
            return START_NOT_STICKY;
        }
        if (pref.getBoolean(Common.PREF_SPEAK_TOAST, false)) {
            Toast.makeText(this, word, Toast.LENGTH_SHORT).show();
        }
        // Only one word can wait: a second word that arrives before onInit replaces the first.
        if (ready) {
            speak(word);
        } else {
            pending = word;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onInit(int status) {
        // If the engine fails to start, the service stops and any waiting word is dropped; pending
        // is cleared in both cases.
        ready = status == TextToSpeech.SUCCESS;
        if (ready && pending != null) {
            speak(pending);
        } else if (!ready) {
            stopSelf();
        }
        pending = null;
    }

    private void speak(String word) {
        HashMap<String, String> params = new HashMap<>();
        // Every utterance carries the same id, so the listener cannot tell words apart and simply
        // ends on any done or error.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, Common.INTENT_DATA_WORD);
        tts.speak(word, TextToSpeech.QUEUE_FLUSH, params);
        // The label is added only once and then reused for later words while it is on screen.
        if (pref.getBoolean(Common.PREF_SPEAK_STOP, false) && stopView == null) {
            showStop();
        }
    }

    private void showStop() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        stopView = new TextView(this);
        stopView.setText(R.string.stop);
        stopView.setBackgroundResource(R.color.background);
        stopView.setTextColor(Color.BLACK);
        stopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tts.stop();
                // finished is called directly so cleanup does not depend on a progress callback
                // for the stopped utterance.
                finished();
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(stopView, params);
    }

    private void finished() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The null check lets finished run twice, for example after a stop tap and then an
                // error, without removing the label twice.
                if (stopView != null) {
                    windowManager.removeView(stopView);
                    stopView = null;
                }
                // With PREF_SPEAK_ALIVE on, the engine stays initialised, so the next word skips
                // the onInit wait.
                if (!pref.getBoolean(Common.PREF_SPEAK_ALIVE, false)) {
                    stopSelf();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Covers the case where the service is stopped from outside while the label is still
        // showing.
        if (stopView != null) {
            windowManager.removeView(stopView);
        }
        tts.stop();
        tts.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
