/*
 * Exercises the EnhancedSelection sheet. It shows shared or passed-in text and lets the user edit
 * it, find and replace, and copy a selection. It can also hand a selection to the define popup,
 * the speaker service or the browser search. Each test builds the activity from an intent, drives
 * its buttons or its selection action-mode callback, and checks the displayed text, the clipboard,
 * toasts and the intents or services it starts.
 */
package com.belledor.textxposed.define;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.Selection;
import android.text.Spannable;
import android.view.ActionMode;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.belledor.textxposed.R;
import com.belledor.textxposed.ServiceClip;
import com.belledor.textxposed.search.Browser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnhancedSelectionTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void editsReplacesAndCopiesWhileTheClipboardWatcherWaits() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "the cat sat");
        boolean routed = false;
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(send, 0)) {
            // Only targetActivity is compared, so this passes only when the share intent reaches
            // EnhancedSelection through an activity alias.
            routed |= EnhancedSelection.class.getName().equals(info.activityInfo.targetActivity);
        }
        assertTrue(routed);
        EnhancedSelection sheet = Robolectric.buildActivity(EnhancedSelection.class, send).setup().get();
        TextView display = sheet.findViewById(R.id.display);
        EditText edit = sheet.findViewById(R.id.display_edit);
        assertEquals("the cat sat", display.getText().toString());

        // The edit button toggles editing. The first click switches to display_edit. The second
        // click, after Done has replaced every cat, shows the edited text in display, turning "the
        // cat sat on the cat" into "the dog sat on the dog".
        sheet.findViewById(R.id.edit).performClick();
        edit.append(" on the cat");
        sheet.findViewById(R.id.find).performClick();
        ((EditText) sheet.findViewById(R.id.find_edit)).setText("cat");
        ((EditText) sheet.findViewById(R.id.replace_edit)).setText("dog");
        sheet.findViewById(R.id.done).performClick();
        sheet.findViewById(R.id.edit).performClick();
        assertEquals("the dog sat on the dog", display.getText().toString());

        // Marks the clipboard watcher as running, so that copying is expected to stop the watcher
        // before writing the clip and start it again afterwards.
        context.getSharedPreferences("my_prefs_macro", Context.MODE_PRIVATE).edit().putBoolean("running_clip", true).commit();
        // In the edited text, offsets 8 to 11 select sat.
        Selection.setSelection((Spannable) display.getText(), 8, 11);
        sheet.findViewById(R.id.copy).performClick();
        assertEquals("sat", ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        // The two service intents must arrive in this order: stop first, then start.
        for (int action : new int[]{ServiceClip.STOP_ENHANCED, ServiceClip.START_ENHANCED}) {
            Intent service = shadowOf(context).getNextStartedService();
            assertEquals(ServiceClip.class.getName(), service.getComponent().getClassName());
            assertEquals(action, service.getIntExtra("action", -1));
        }
        assertEquals(context.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
        // A successful copy shows the copied toast and closes the sheet.
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void selectionMenuHandsTheSelectionToDefineSpeakAndSearch() {
        // Text can also arrive in a plain text extra rather than through a share.
        EnhancedSelection sheet = Robolectric.buildActivity(EnhancedSelection.class,
                new Intent().putExtra("text", "hello world")).setup().get();
        TextView display = sheet.findViewById(R.id.display);
        // Offsets 6 to 11 of "hello world" select world.
        Selection.setSelection((Spannable) display.getText(), 6, 11);
        ActionMode.Callback menuCallback = display.getCustomSelectionActionModeCallback();
        Menu menu = new RoboMenu(sheet);
        // onPrepareActionMode fills the menu, and a null ActionMode is enough for this callback.
        // Items 0, 1 and 2 are expected to be define, speak and search.
        menuCallback.onPrepareActionMode(null, menu);

        menuCallback.onActionItemClicked(null, menu.getItem(0));
        Intent define = shadowOf(context).getNextStartedActivity();
        assertEquals(DispPopup.class.getName(), define.getComponent().getClassName());
        assertEquals("world", define.getStringExtra("word"));
        menuCallback.onActionItemClicked(null, menu.getItem(1));
        // Speaking goes to a service, while define and search start activities.
        Intent speak = shadowOf(context).getNextStartedService();
        assertEquals(SpeakerService.class.getName(), speak.getComponent().getClassName());
        assertEquals("world", speak.getStringExtra("word"));
        menuCallback.onActionItemClicked(null, menu.getItem(2));
        Intent search = shadowOf(context).getNextStartedActivity();
        assertEquals(Browser.class.getName(), search.getComponent().getClassName());
        assertEquals("world", search.getStringExtra("word"));
    }
}
