/*
 * Robolectric tests of the clipboard watcher ServiceClip, its notification buttons and popup, and
 * the accessibility service ServiceCopy. Each test resets PreferenceReceiver's static store before
 * fetching it, starts the service through a ServiceController, then copies text and checks which
 * activity or service the app started next. press inflates the notification's RemoteViews, clicks
 * a button, and feeds the service intent that click started back into the same controller, so each
 * mode change goes through onStartCommand. startId grows with every start command, so each command
 * gets a distinct id.
 */
package com.belledor.textxposed;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;

import com.belledor.textxposed.core.helper.MultiProcessSharedPreferences;
import com.belledor.textxposed.define.DispPopup;
import com.belledor.textxposed.define.EnhancedSelection;
import com.belledor.textxposed.define.SpeakerService;
import com.belledor.textxposed.macro.PreferenceReceiver;
import com.belledor.textxposed.search.Browser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClipWatcherTest {

    private Application app;
    private ClipboardManager clipboard;
    private MultiProcessSharedPreferences pref;
    private ServiceController<ServiceClip> service;
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Resets the static sharedPreferences field before fetching the store, so preferences from
        // an earlier test are not carried over.
        PreferenceReceiver.sharedPreferences = null;
        pref = PreferenceReceiver.getSharedPreferences();
    }

    private void startService() {
        service = Robolectric.buildService(ServiceClip.class, new Intent(app, ServiceClip.class)).create().startCommand(0, ++startId);
    }

    private Intent copy(String text) {
        clipboard.setPrimaryClip(ClipData.newPlainText("", text));
        // Returns null when the copy started no activity, which is how the paused state is
        // detected.
        return shadowOf(app).getNextStartedActivity();
    }

    private View notificationView() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads back the notification posted with id 261 and inflates its RemoteViews into a
        // throwaway FrameLayout so its buttons can be clicked.
        Notification notification = shadowOf(nm).getNotification(261);
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private void press(int id) {
        notificationView().findViewById(id).performClick();
        Intent sent = shadowOf(app).getNextStartedService();
        // The button's click started a service intent; delivering it to the running controller is
        // what applies the new mode.
        service.withIntent(sent).startCommand(0, ++startId);
    }

    @Test
    public void copyOpensScreenOfEachMode() {
        startService();
        Intent intent = copy("alpha");
        assertEquals(DispPopup.class.getName(), intent.getComponent().getClassName());
        assertEquals("alpha", intent.getStringExtra("word"));

        // Switches to the mode where a copy opens EnhancedSelection, which takes the text under
        // "text" rather than "word".
        press(R.id.clip_action2);
        intent = copy("beta");
        assertEquals(EnhancedSelection.class.getName(), intent.getComponent().getClassName());
        assertEquals("beta", intent.getStringExtra("text"));

        press(R.id.clip_action4);
        intent = copy("gamma");
        assertEquals(Browser.class.getName(), intent.getComponent().getClassName());

        // In this mode the copy starts SpeakerService instead of an activity, and the mode is
        // stored as clip_state 4.
        press(R.id.clip_action3);
        copy("delta");
        intent = shadowOf(app).getNextStartedService();
        assertEquals(SpeakerService.class.getName(), intent.getComponent().getClassName());
        assertEquals("delta", intent.getStringExtra("word"));
        assertEquals(4, pref.getInt("clip_state", -1));

        press(R.id.clip_action1);
        // The first button pauses the watcher: the copy starts nothing and play_clip turns false.
        assertNull(copy("epsilon"));
        assertFalse(pref.getBoolean("play_clip", true));
    }

    @Test
    public void pauseHoldsThroughEnhancedCopyAndColoursRedraw() {
        startService();
        press(R.id.clip_action1);
        assertFalse(pref.getBoolean("play_clip", true));
        // Stopping and then restarting enhanced mode must not clear the pause, so the next copy
        // still starts nothing.
        service.withIntent(new Intent(app, ServiceClip.class).putExtra("action", ServiceClip.STOP_ENHANCED)).startCommand(0, ++startId);
        service.withIntent(new Intent(app, ServiceClip.class).putExtra("action", ServiceClip.START_ENHANCED)).startCommand(0, ++startId);
        assertNull(copy("alpha"));

        press(R.id.clip_action1);
        // Pressing the first button again resumes the watcher, and the default popup opens.
        assertEquals(DispPopup.class.getName(), copy("beta").getComponent().getClassName());

        pref.edit().putInt("pref_copy_noti_color_back", 0xFF123456).apply();
        app.sendBroadcast(new Intent("TACopy"));
        // Runs the main looper so the "TACopy" receiver handles the broadcast and redraws the
        // notification with the new background.
        shadowOf(app.getMainLooper()).idle();
        assertEquals(0xFF123456, ((ColorDrawable) notificationView().findViewById(R.id.noti_buttons).getBackground()).getColor());
    }

    @Test
    public void popupModeOpensPopupClipAndItsActions() {
        // copy_mode 1 makes a copy open PopupClip instead of acting at once.
        pref.edit().putInt("copy_mode", 1).apply();
        pref.edit().putInt("pref_copy_noti_color_back", 0xFF204060).apply();
        startService();
        Intent intent = copy("alpha");
        assertEquals(PopupClip.class.getName(), intent.getComponent().getClassName());
        int[] ids = {R.id.clip_action2_parent, R.id.clip_action3_parent, R.id.clip_action4_parent, R.id.clip_action5_parent};
        Class<?>[] opened = {EnhancedSelection.class, Browser.class, SpeakerService.class, DispPopup.class};
        for (int i = 0; i < ids.length; i++) {
            // Each click finishes the popup, so every action gets a fresh PopupClip built from the
            // same intent.
            PopupClip popup = Robolectric.buildActivity(PopupClip.class, intent).setup().get();
            assertEquals(0xFF204060, ((ColorDrawable) popup.findViewById(R.id.noti_buttons).getBackground()).getColor());
            popup.findViewById(ids[i]).performClick();
            Intent next = opened[i] == SpeakerService.class ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity();
            assertEquals(opened[i].getName(), next.getComponent().getClassName());
            // Only EnhancedSelection, at index 0, receives the text under "text"; the other three
            // use "word".
            assertEquals("alpha", next.getStringExtra(i == 0 ? "text" : "word"));
            assertTrue(popup.isFinishing());
        }
    }

    @Test
    public void copyServiceToastsSourceOnlyWhileUniStateOn() {
        ServiceCopy service = Robolectric.buildService(ServiceCopy.class).create().get();
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText("alpha");
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(node);
        service.onAccessibilityEvent(event);
        // While uni_state is unset, a selection change shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());

        pref.edit().putBoolean("uni_state", true).apply();
        service.onAccessibilityEvent(event);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("alpha"));
    }
}
