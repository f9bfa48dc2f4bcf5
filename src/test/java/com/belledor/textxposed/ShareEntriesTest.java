/*
 * Checks every share and text-selection entry the app declares against the switch that controls
 * it. Each switch must start on. Turning it off must stop Android from offering the entry for a
 * text/plain intent, and turning it back on must offer it again. The restored entry is then
 * checked in one of two ways: it must point at its expected activity, or, if it acts itself, it is
 * started with a fitting text and its effect on the dialer, browser, speech service or clipboard
 * is checked. Last, one click on the "clipboard" switch must hide both clipboard entries.
 */
package com.belledor.textxposed;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;

import com.belledor.textxposed.define.SpeakerService;
import com.belledor.textxposed.ui.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings switches for the share and text-selection entries, and what each entry does with the text. */
@RunWith(RobolectricTestRunner.class)
public class ShareEntriesTest {

    /**
     * Short aliases that keep the ENTRIES rows readable; the fourth column is a class name
     * relative to the app package, so "define.DispPopup" stands for the package name, a dot, then
     * define.DispPopup.
     */
    private static final String SEND = Intent.ACTION_SEND, PROCESS = Intent.ACTION_PROCESS_TEXT;

    /** Switch key, entry, action it answers, activity it opens (null: the entry acts itself). */
    private static final String[][] ENTRIES = {
            {"copyShare", "Clipboard", SEND, null},
            {"copyBrowser", "ClipboardBrowser", PROCESS, null},
            {"shareDefine", "Define", SEND, "define.DispPopup"},
            {"shareDial", "Dial", SEND, null},
            {"shareEnhanced", "EnhancedShare", SEND, "define.EnhancedSelection"},
            {"shareOpen", "Open", SEND, null},
            {"shareSearch", "EnhancedSearch", SEND, "search.Browser"},
            {"shareSpeak", "Speak", SEND, null},
            {"prefDefineMarsh", "DefineMarsh", PROCESS, "define.DispPopup"},
            {"prefDialMarsh", "DialMarsh", PROCESS, null},
            {"prefEnhancedMarsh", "EnhancedMarsh", PROCESS, "define.EnhancedSelection"},
            {"prefFindReplace", "FindMarsh", PROCESS, "define.EnhancedSelection"},
            {"prefOpenMarsh", "OpenMarsh", PROCESS, null},
            {"prefSearchMarsh", "SearchMarsh", PROCESS, "search.Browser"},
            {"prefSpeakMarsh", "SpeakMarsh", PROCESS, null},
            {"prefTransformMarsh", "TransformMarsh", PROCESS, "format.Transform"},
    };

    /**
     * The application context; its package name prefixes every entry name, and its package manager
     * answers resolve.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void switchesTurnEntriesOffAndOnAndEntriesActOnTheText() throws Exception {
        // setup() runs the activity through create, start and resume, so the preference fragment
        // is attached and findPreference can see every key.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        // Each entry is clicked twice, off then on, so it ends in its starting state and later
        // rows are not affected by earlier ones.
        for (String[] entry : ENTRIES) {
            TwoStatePreference toggle = (TwoStatePreference) fragment.findPreference(entry[0]);
            assertTrue(entry[0], toggle.isChecked());
            assertTrue(entry[1], resolve(entry[1], entry[2]) != null);
            // Clicking through the preference screen flips the switch as a user tap would, and the
            // entry must stop resolving right away.
            toggle.performClick(fragment.getPreferenceScreen());
            assertNull(entry[1], resolve(entry[1], entry[2]));
            toggle.performClick(fragment.getPreferenceScreen());
            // After the second click the entry must resolve again; this ActivityInfo drives the
            // checks below.
            ActivityInfo info = resolve(entry[1], entry[2]);
            // A non-null fourth column means the entry is an alias: its targetActivity must be the
            // full name of that class inside the app package.
            if (entry[3] != null) {
                assertEquals(context.getPackageName() + "." + entry[3], info.targetActivity);
            } else {
                // Entries without a fixed target are started and their effect checked.
                act(info, entry[2]);
            }
        }

        // The "clipboard" switch is checked last, after every per-entry switch has been left on.
        SwitchPreference clipboard = (SwitchPreference) fragment.findPreference("clipboard");
        clipboard.performClick(fragment.getPreferenceScreen());
        assertNull(resolve("Clipboard", SEND));
        // This shows one switch hides two entries that also have switches of their own.
        assertNull(resolve("ClipboardBrowser", PROCESS));
    }

    /** Starts the entry as another app's share or selection menu would, with a text fitting its job. */
    private void act(ActivityInfo info, String action) throws Exception {
        // Takes the class that actually runs (the alias's target, or the entry itself) and cuts
        // the package name and its dot; for example "com.belledor.textxposed.Dial" gives "Dial".
        // An alias and its target therefore share one job.
        String job = (info.targetActivity != null ? info.targetActivity : info.name).substring(context.getPackageName().length() + 1);
        // Picks text the job can act on: a phone number for Dial, a bare host and path for Open,
        // plain words for the rest.
        String text = job.equals("Dial") ? "555 0100" : job.equals("Open") ? "example.org/a" : "some words";
        // SEND carries the text in EXTRA_TEXT and PROCESS_TEXT in EXTRA_PROCESS_TEXT. The explicit
        // class name keeps the alias name that was resolved.
        Intent intent = new Intent(action).setType("text/plain").setClassName(info.packageName, info.name)
                .putExtra(action.equals(SEND) ? Intent.EXTRA_TEXT : Intent.EXTRA_PROCESS_TEXT, text);
        // Builds the implementing class, since an alias name cannot be loaded with Class.forName.
        Activity activity = Robolectric.buildActivity(Class.forName(info.targetActivity != null ? info.targetActivity : info.name)
                .asSubclass(Activity.class), intent).setup().get();
        // Every self-acting entry must finish during setup, without showing a screen of its own.
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        switch (job) {
            case "Dial":
                assertEquals(Intent.ACTION_DIAL, started.getAction());
                assertEquals("tel", started.getData().getScheme());
                assertEquals(text, started.getData().getSchemeSpecificPart());
                break;
            case "Open":
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                // Open must add the http scheme to the bare "example.org/a".
                assertEquals("http://" + text, started.getDataString());
                break;
            case "Speak":
                // Speak starts a service instead of an activity, so the check reads the
                // application's started services.
                Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                assertEquals(SpeakerService.class.getName(), service.getComponent().getClassName());
                assertEquals(text, service.getStringExtra(Common.INTENT_DATA_WORD));
                break;
            // The remaining jobs are the clipboard copies: the text must land in the primary clip
            // and the "copied" toast must show.
            default:
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
                assertEquals(context.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
                // Clearing the clip means the next clipboard entry has to set the clip itself to
                // pass.
                clipboard.clearPrimaryClip();
        }
    }

    /** The entry as Android offers it for a text/plain SEND or PROCESS_TEXT, or null when it is not offered. */
    private ActivityInfo resolve(String entry, String action) {
        // Lists every activity that answers the action with text/plain and matches by manifest
        // name, so an alias is found by its own name, not its target's.
        Intent intent = new Intent(action).setType("text/plain");
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.name.equals(context.getPackageName() + "." + entry)) return info.activityInfo;
        }
        return null;
    }
}
