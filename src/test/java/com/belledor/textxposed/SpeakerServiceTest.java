/*
 * Runs SpeakerService under Robolectric with settings written to the preferences it reads through
 * PreferenceReceiver, covering the toast, the stop overlay and whether the service stops itself
 * after speaking. speak starts the service with a word, then completes the TextToSpeech init by
 * hand because the shadow never reports init on its own.
 */
package com.belledor.textxposed;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.belledor.textxposed.core.helper.MultiProcessSharedPreferences;
import com.belledor.textxposed.define.SpeakerService;
import com.belledor.textxposed.macro.PreferenceReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeakerServiceTest {

    private Application app;
    private MultiProcessSharedPreferences pref;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the static cached preferences before fetching them, so booleans saved by one test
        // are not seen by the next.
        PreferenceReceiver.sharedPreferences = null;
        pref = PreferenceReceiver.getSharedPreferences();
    }

    private ServiceController<SpeakerService> speak(String word) {
        ServiceController<SpeakerService> service = Robolectric.buildService(SpeakerService.class,
                new Intent(app, SpeakerService.class).putExtra("word", word)).create().startCommand(0, 1);
        // Completes the pending init with SUCCESS; the word is spoken only after this.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return service;
    }

    @Test
    public void speaksWordWithToastAndStopControl() {
        pref.edit().putBoolean("speak_toast", true).apply();
        pref.edit().putBoolean("speak_stop", true).apply();
        SpeakerService service = speak("hello").get();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("hello", tts.getLastSpokenText());
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // The stop control is added as a window through the WindowManager, so the shadow's view
        // list shows it.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> overlays = wm.getViews();
        assertEquals(1, overlays.size());
        // Tapping the overlay must stop speech. Idling the main looper then runs the posted
        // removal of the overlay and the stopSelf.
        overlays.get(0).performClick();
        assertTrue(tts.isStopped());
        shadowOf(app.getMainLooper()).idle();
        assertTrue(wm.getViews().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopsAfterSpeakingUnlessKeptAlive() {
        // With no settings saved, the service speaks, shows no toast and stops itself once the
        // main looper is idle.
        SpeakerService once = speak("one").get();
        shadowOf(app.getMainLooper()).idle();
        assertTrue(shadowOf(once).isStoppedBySelf());
        assertEquals(0, ShadowToast.shownToastCount());

        pref.edit().putBoolean("speak_alive", true).apply();
        ServiceController<SpeakerService> alive = speak("two");
        shadowOf(app.getMainLooper()).idle();
        assertFalse(shadowOf(alive.get()).isStoppedBySelf());
        // A second command, with start id 2, to the still-running service speaks the new word
        // without another onInit call.
        alive.withIntent(new Intent(app, SpeakerService.class).putExtra("word", "three")).startCommand(0, 2);
        assertEquals("three", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }
}
