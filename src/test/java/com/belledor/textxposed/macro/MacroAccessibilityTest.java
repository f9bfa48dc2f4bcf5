/*
 * Tests the Accessibility service that expands typed macros in other apps' editable nodes, and the
 * PasswordService overlay it starts for encrypted macros. Each test stores macros and preferences
 * through XposedHost.save and creates the service with Robolectric. It then fires a synthetic
 * accessibility event on a fake node and reads back any text the service set through
 * ACTION_SET_TEXT. Settings saved after the service starts are picked up through TAMacro broadcast
 * commands, and the service expands nothing once XposedHost.load has marked the module active.
 */
package com.belledor.textxposed.macro;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

import com.belledor.textxposed.R;
import com.belledor.textxposed.ShadowModuleActive;
import com.belledor.textxposed.XposedHost;
import com.belledor.textxposed.core.data.RecyclerItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.robv.android.xposed.XposedBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The accessibility service expanding macros in nodes of other apps, and its password overlay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowModuleActive.class)
public class MacroAccessibilityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void unhook() {
        // XposedHost.load installs hooks in one test. Removing them all after every test keeps
        // them from leaking into later tests.
        XposedBridge.unhookAll();
    }

    @Test
    public void replacesTextInOtherAppsButNotFilteredOrPasswordFields() throws Exception {
        // Stores one macro followed by preference key/value pairs. Here the bank package is
        // blacklisted.
        XposedHost.save(Collections.singletonList(new RecyclerItem("brb", "be right back")),
                "prefEnableMacro", true, "blacklist", "[\"com.example.bank\"]");
        Accessibility service = Robolectric.setupService(Accessibility.class);
        // Each typed call uses a fresh node, so a null result means the service set no text on it.
        assertEquals("ok be right back", typed(service, "com.example.notes", false, "ok brb"));
        assertNull(typed(service, "com.example.bank", false, "ok brb"));
        assertNull(typed(service, "com.example.notes", true, "ok brb"));
    }

    @Test
    public void phoneIdsWithoutASimExpandToNothing() throws Exception {
        XposedHost.save(Collections.<RecyclerItem>emptyList(), "prefEnableMacro", true);
        // The permission is granted, but there is no SIM, so both phone ID tokens are expected to
        // expand to empty text, leaving the space before them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Accessibility service = Robolectric.setupService(Accessibility.class);
        assertEquals("id ", typed(service, "com.example.notes", false, "id !iemi"));
        assertEquals("id ", typed(service, "com.example.notes", false, "id !imsi"));
    }

    @Test
    public void macrosSwitchedOnLaterWorkAndReloadOnTAMacro() throws Exception {
        // The service starts with macros disabled. The later save enables them and blacklists
        // notes, but neither change is seen until a command is broadcast.
        XposedHost.save(Collections.singletonList(new RecyclerItem("brb", "be right back")), "prefEnableMacro", false);
        Accessibility service = Robolectric.setupService(Accessibility.class);
        XposedHost.save(Arrays.asList(new RecyclerItem("brb", "be right back"), new RecyclerItem("ty", "thank you")),
                "prefEnableMacro", true, "blacklist", "[\"com.example.notes\"]");
        assertNull(typed(service, "com.example.notes", false, "ty"));
        // Judging by the next assertions, LIST reloads the macros and the enabled flag but not the
        // blacklist. The whole-text expansion is expected capitalised as Thank you.
        command("LIST");
        assertEquals("Thank you", typed(service, "com.example.notes", false, "ty"));
        command("BLACKLIST");
        assertNull(typed(service, "com.example.notes", false, "ty"));
    }

    @Test
    public void passwordOverlayDecryptsWithTheRightPasswordOnly() throws Exception {
        // The encrypted macro has shortcut pin, text 1234 and password secret. Overlay drawing
        // must be allowed for the overlay to appear.
        XposedHost.save(Collections.singletonList(XposedHost.encrypted("pin", "1234", "secret")),
                "prefEnableMacro", true, "prefEnablePassword", true);
        ShadowSettings.setCanDrawOverlays(true);
        Accessibility service = Robolectric.setupService(Accessibility.class);
        PasswordService overlay = Robolectric.setupService(PasswordService.class);
        // Routes binds to PasswordService to this instance, so the accessibility service talks to
        // the overlay created here.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, PasswordService.class), overlay.onBind(null));
        AccessibilityNodeInfo node = node("com.example.bank", true);
        AccessibilityEvent focus = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        shadowOf(focus).setSourceNode(node);
        // Focusing a password field in another app is expected to start the overlay service.
        service.onAccessibilityEvent(focus);
        assertEquals(PasswordService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Idling lets the bind and the dialog complete before typing.
        shadowOf(Looper.getMainLooper()).idle();
        // A wrong password followed by the shortcut sets no text, shows the error toast and keeps
        // the dialog open.
        type(overlay.edit, "wrongpin");
        assertNull(setText(node));
        assertEquals("Something went wrong! Please send an email", ShadowToast.getTextOfLatestToast());
        assertTrue(overlay.dialog.isShowing());
        overlay.edit.setText("");
        // The right password followed by the shortcut decrypts the macro into the focused node and
        // closes the dialog.
        type(overlay.edit, "secretpin");
        assertEquals("1234", setText(node));
        assertFalse(overlay.dialog.isShowing());
    }

    @Test
    public void standsAsideWhileTheModuleIsActive() throws Throwable {
        XposedHost.save(Collections.singletonList(new RecyclerItem("brb", "be right back")), "prefEnableMacro", true);
        Robolectric.setupService(Accessibility.class);
        assertNull(ShadowToast.getLatestToast());
        // Before this call a new service shows no warning. After the module is marked active for
        // this package, a newly created service warns and expands nothing.
        XposedHost.load(app.getPackageName());
        Accessibility service = Robolectric.setupService(Accessibility.class);
        assertEquals(app.getString(R.string.expand_access_xposed_warning), ShadowToast.getTextOfLatestToast());
        assertNull(typed(service, "com.example.notes", false, "brb"));
    }

    /**
     * Idling the main looper delivers the broadcast to the service's receiver before the next
     * assertion.
     */
    private void command(String command) {
        app.sendBroadcast(new Intent("TAMacro").putExtra("COMMAND", command));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AccessibilityNodeInfo node(String packageName, boolean password) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(packageName);
        node.setEditable(true);
        node.setPassword(password);
        return node;
    }

    /**
     * Builds a fresh editable node, fires a text-changed event carrying text, and returns the text
     * the service set, or null if it set none.
     */
    private static String typed(Accessibility service, String packageName, boolean password, String text) {
        AccessibilityNodeInfo node = node(packageName, password);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
        shadowOf(event).setSourceNode(node);
        event.getText().add(text);
        service.onAccessibilityEvent(event);
        return setText(node);
    }

    /**
     * Reads only the first performed action and treats it as the set-text action. Returns null
     * when the service performed no action.
     */
    private static String setText(AccessibilityNodeInfo node) {
        List<Pair<Integer, Bundle>> actions = shadowOf(node).getPerformedActionsWithArgs();
        return actions.isEmpty() ? null : actions.get(0).second
                .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString();
    }

    /**
     * Appends one character at a time so that each change reaches the overlay's watcher, as real
     * typing would.
     */
    private static void type(EditText edit, String text) {
        for (char c : text.toCharArray()) {
            edit.append(String.valueOf(c));
        }
    }
}
