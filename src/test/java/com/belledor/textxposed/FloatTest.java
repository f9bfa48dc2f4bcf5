/*
 * Robolectric tests of the floating bubble ServiceFloat and the WidgetActivity input bar it opens.
 * With overlay permission granted and floataide on, the service adds the bubble to the window
 * manager. A drag moves the bubble and stores its position. A tap hides it and opens
 * WidgetActivity, whose define, search and keyboard-search actions each start their component with
 * the typed word, finish, and ask the service to show the bubble again. Without the permission the
 * service asks for it and stops itself without adding a view.
 */
package com.belledor.textxposed;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.belledor.textxposed.core.helper.MultiProcessSharedPreferences;
import com.belledor.textxposed.define.DispPopup;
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
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatTest {

    private Application app;
    private MultiProcessSharedPreferences pref;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceReceiver.sharedPreferences = null;
        pref = PreferenceReceiver.getSharedPreferences();
    }

    private List<View> overlays() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void bubbleOpensInputBarWhoseActionsStartComponents() {
        ShadowSettings.setCanDrawOverlays(true);
        // commit writes at once, so the service reads both values when it is created.
        app.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit().putBoolean("floataide", true).putInt("float_enter", 2).commit();
        ServiceController<ServiceFloat> service = Robolectric.buildService(ServiceFloat.class).create().startCommand(0, 1);
        // The bubble is the first view the service adds to the window manager.
        View bubble = overlays().get(0);

        // A drag of 50 px right and 80 px down; the test expects float_x 50 and float_y 180 to be
        // stored and no activity to start, because a drag is not a tap.
        touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
        touch(bubble, MotionEvent.ACTION_MOVE, 60, 90);
        touch(bubble, MotionEvent.ACTION_UP, 60, 90);
        assertEquals(50, pref.getInt("float_x", 0));
        assertEquals(180, pref.getInt("float_y", 0));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A 1 px move between down and up still counts as a tap, which hides the bubble and opens
        // the input bar.
        touch(bubble, MotionEvent.ACTION_DOWN, 60, 90);
        touch(bubble, MotionEvent.ACTION_UP, 61, 90);
        Intent widget = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetActivity.class.getName(), widget.getComponent().getClassName());
        assertEquals(View.GONE, bubble.getVisibility());

        // 0 marks the keyboard search action, which is sent through onEditorAction instead of a
        // button click.
        int[] buttons = {R.id.widget_define, R.id.widget_search, 0};
        Class<?>[] started = {DispPopup.class, Browser.class, SpeakerService.class};
        for (int i = 0; i < buttons.length; i++) {
            WidgetActivity activity = Robolectric.buildActivity(WidgetActivity.class, widget).setup().get();
            EditText edit = activity.findViewById(R.id.edit_widget);
            edit.setText("word " + i);
            if (buttons[i] != 0) {
                activity.findViewById(buttons[i]).performClick();
            } else {
                edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            }
            // Index 2 is SpeakerService, a service, so it is read from the started services.
            Intent next = i == 2 ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity();
            assertEquals(started[i].getName(), next.getComponent().getClassName());
            assertEquals("word " + i, next.getStringExtra("word"));
            assertTrue(activity.isFinishing());
            // After each action the activity asks the service to show the bubble again; feeding
            // that intent in makes the bubble visible, and FLOAT_HIDE hides it again so the next
            // round starts hidden.
            Intent show = shadowOf(app).getNextStartedService();
            assertEquals(ServiceFloat.FLOAT_SHOW, show.getIntExtra("action", 0));
            service.withIntent(show).startCommand(0, 2);
            assertEquals(View.VISIBLE, bubble.getVisibility());
            service.withIntent(new Intent(app, ServiceFloat.class).putExtra("action", ServiceFloat.FLOAT_HIDE)).startCommand(0, 3);
            assertEquals(View.GONE, bubble.getVisibility());
        }
    }

    @Test
    public void withoutOverlayPermissionAsksForItAndStops() {
        // Overlay permission is never granted here, so starting with FLOAT_SHOW must open the
        // permission screen and stop the service.
        ServiceFloat service = Robolectric.buildService(ServiceFloat.class,
                new Intent(app, ServiceFloat.class).putExtra("action", ServiceFloat.FLOAT_SHOW)).create().startCommand(0, 1).get();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(overlays().isEmpty());
    }
}
