/*
 * Drives the macro list activity through Robolectric the way a user would: it taps the add button,
 * fills the edit dialog, and taps, swipes or drags rows with synthesized touch events, then reads
 * the rows back as one "key=text" string. Each test starts from open(), which clears the cached
 * preference handle in PreferenceReceiver and builds a fresh activity, so a second open() within a
 * test checks what reached the store rather than what the previous activity held. The helpers
 * share the controller and macro fields, which every open() replaces. Each interaction is followed
 * by running the main looper for a fixed time so posted and delayed work runs before assertions.
 */
package com.belledor.textxposed.macro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belledor.textxposed.R;
import com.belledor.textxposed.ShadowModuleActive;
import com.belledor.textxposed.XposedHost;
import com.belledor.textxposed.core.helper.MultiProcessSharedPreferences;
import com.belledor.textxposed.util.Crypt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import de.robv.android.xposed.XposedBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowModuleActive.class)
public class MacroListTest {

    /**
     * Replaced on every open(); lifecycle calls such as pause or destroy act only on the most
     * recently built activity.
     */
    private ActivityController<Macro> controller;
    private Macro macro;

    @After
    public void unhook() {
        // Removes hooks installed through XposedHost.load so an active module in one test does not
        // carry into the next.
        XposedBridge.unhookAll();
    }

    /** Starts the list as a fresh process would: the store handle is built anew from the provider. */
    @Before
    public void open() {
        // Without clearing the static handle, getSharedPreferences() would hand back the same
        // object the previous activity wrote through, and a reopen would not prove the values were
        // stored.
        PreferenceReceiver.sharedPreferences = null;
        controller = Robolectric.buildActivity(Macro.class).setup();
        macro = controller.get();
        // Five seconds of looper time lets delayed startup work finish before the first assertion
        // reads the views.
        idle(5000);
    }

    @Test
    public void addEditSurviveRestart() {
        add("btw", "by the way");
        assertEquals(View.GONE, macro.findViewById(R.id.listEmptyText).getVisibility());
        tap(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("by the way", ((EditText) dialog.findViewById(R.id.replacement)).getText().toString());
        // The new text ends in a space; shown() trims the joined string, so with a single row the
        // expected "by the way," holds whether or not that space is kept.
        save("btw", "by the way, ");
        assertEquals("btw=by the way,", shown());

        controller.pause().stop().destroy();
        // Destroying the activity must have sent a broadcast whose COMMAND extra is LIST.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("LIST", sent.getStringExtra("COMMAND"));
        // The pattern accepts btw before or after its false flag, so the check does not depend on
        // the field order inside list_check.
        assertTrue(store().getString("list_check", "").matches(".*btw.*false.*|.*false.*btw.*"));
        open();
        assertEquals("btw=by the way,", shown());
    }

    @Test
    public void rebootWarningWhileTheModuleIsActive() throws Throwable {
        assertEquals(View.GONE, macro.findViewById(R.id.warningReboot).getVisibility());
        // Loading the app's package into the Xposed host makes the next open() see an active
        // module, which is what shows the reboot warning.
        XposedHost.load(macro.getPackageName());
        open();
        assertEquals(View.VISIBLE, macro.findViewById(R.id.warningReboot).getVisibility());
        assertEquals(macro.getString(R.string.reboot_required_message), ((TextView) macro.findViewById(R.id.textWarningReboot)).getText().toString());
        macro.findViewById(R.id.cancelWarningReboot).performClick();
        assertEquals(View.GONE, macro.findViewById(R.id.warningReboot).getVisibility());
        // The default of true in the getter makes this fail unless dismissing actually wrote
        // false.
        assertFalse(store().getBoolean("startup_macro", true));
        open();
        assertEquals(View.GONE, macro.findViewById(R.id.warningReboot).getVisibility());
    }

    @Test
    public void invalidRefused() {
        add("btw", "by the way");
        // btw is already stored, so each bad key below is refused with its own header message
        // while the same dialog stays open.
        macro.findViewById(R.id.fab).performClick();
        assertEquals(macro.getString(R.string.dialog_empty), save("", "text"));
        assertEquals(macro.getString(R.string.dialog_macro_conflict), save("ok", "ok then"));
        // Both "bt" and "btwx" overlap the stored key btw, one as a shorter and one as a longer
        // key, and each gets the duplicate message.
        assertEquals(macro.getString(R.string.dialog_macro_duplicate), save("bt", "be there"));
        assertEquals(macro.getString(R.string.dialog_macro_duplicate), save("btwx", "by the way x"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("btw=by the way", shown());
    }

    @Test
    public void deleteWithUndo() {
        add("btw", "by the way");
        add("omw", "on my way");
        // New macros are listed first, so row 0 is omw; swiping it deletes it and the snackbar's
        // action puts it back at the top.
        swipe(0);
        macro.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle(5000);
        assertEquals("omw=on my way btw=by the way", shown());
        swipe(0);
        idle(5000);
        assertEquals("btw=by the way", shown());
        // The stored JSON is checked only after pause, which is where the remaining list is
        // written.
        controller.pause();
        assertEquals("[{\"actual\":\"btw\",\"replacement\":\"by the way\"}]", store().getString("json", null));
    }

    @Test
    public void reorderSortFilter() {
        add("xb", "banana");
        add("xc", "cherry");
        add("xa", "apple");
        View row = row(0);
        View handle = row.findViewById(R.id.handle);
        // The down event must land on the drag handle, so its x in list coordinates sums the row,
        // handle parent and handle offsets plus half the handle width.
        float x = row.getLeft() + ((View) handle.getParent()).getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        // The rows start as xa xc xb, newest first; dragging row 0 down by one and a half row
        // heights moves xa below xc, giving xc xa xb.
        gesture(x, row.getTop() + row.getHeight() / 2f, 0, row.getHeight() * 1.5f);
        assertEquals("xc=cherry xa=apple xb=banana", shown());

        shadowOf(macro).clickMenuItem(R.id.action_sort);
        idle(1000);
        // Sorting orders the rows by key.
        assertEquals("xa=apple xb=banana xc=cherry", shown());
        controller.pause().resume();
        // Pausing and resuming writes the sorted order into list_check.
        assertTrue(store().getString("list_check", "").matches(".*xa.*xb.*xc.*"));

        android.support.v7.widget.SearchView search = macro.findViewById(R.id.searchView);
        search.findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
        search.setQuery("an", true);
        idle(1000);
        // "an" occurs only in banana, so the filter leaves one row.
        assertEquals("xb=banana", shown());
        macro.findViewById(R.id.fab).performClick();
        // Adding is refused with a toast while a filter is active.
        assertEquals(macro.getString(R.string.filter_mode_warning), ShadowToast.getTextOfLatestToast());
        macro.findViewById(R.id.nav).performClick();
        idle(1000);
        // Clicking nav clears the filter and shows all three rows again in sorted order.
        assertEquals("xa=apple xb=banana xc=cherry", shown());
    }

    @Test
    public void encryptedNeedsPassword() throws Exception {
        add("btw", "by the way");
        // Writes a "pass" entry built with Crypt from "secret", so the dialog's password option
        // has a stored value to check typed passwords against.
        store().edit().putString("pass", Crypt.encrypt("secret", Crypt.generateKeyFromPassword("secret", "9fh4")).toString()).apply();
        macro.findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // passCheck marks this macro as encrypted; the typed password is checked before the save
        // goes through.
        dialog.findViewById(R.id.passCheck).performClick();
        ((EditText) dialog.findViewById(R.id.passEdit)).setText("wrong");
        assertEquals(macro.getString(R.string.pass_incorrect), save("pw", "hunter2"));
        ((EditText) dialog.findViewById(R.id.passEdit)).setText("secret");
        save("pw", "hunter2");
        // The encrypted macro is listed with its replacement masked.
        assertEquals("pw=**** btw=by the way", shown());
        controller.pause().resume();
        // After the store is written, the plain replacement text must not appear anywhere in the
        // stored JSON.
        assertFalse(store().getString("json", "").contains("hunter2"));

        tap(0);
        // Tapping an encrypted row opens a password prompt first; a wrong password leaves the edit
        // dialog unshown.
        assertFalse(password("wrong").isShowing());
        tap(0);
        Dialog edit = password("secret");
        assertTrue(edit.isShowing());
        assertEquals("hunter2", ((EditText) edit.findViewById(R.id.replacement)).getText().toString());
        edit.dismiss();

        android.support.v7.widget.SearchView search = macro.findViewById(R.id.searchView);
        search.findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
        search.setQuery("way", true);
        idle(1000);
        tap(0);
        edit = ShadowDialog.getLatestDialog();
        // Only btw contains "way" (the encrypted row shows "****"), so row 0 is btw and opens
        // straight into the edit dialog without a prompt.
        assertEquals("by the way", ((EditText) edit.findViewById(R.id.replacement)).getText().toString());
    }

    /** Types the password into the prompt over the edit dialog, presses OK, returns the edit dialog. */
    private Dialog password(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The prompt is taken as the most recently shown dialog, and the edit dialog as the one
        // shown just before it.
        AlertDialog prompt = (AlertDialog) dialogs.get(dialogs.size() - 1);
        ((EditText) find(prompt.getWindow().getDecorView(), EditText.class)).setText(text);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        return dialogs.get(dialogs.size() - 2);
    }

    /**
     * Depth-first search returning the first view of the type, the root included, or null when
     * none matches.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void add(String key, String text) {
        macro.findViewById(R.id.fab).performClick();
        save(key, text);
    }

    /** Fills the open edit dialog and presses Save; returns the message the dialog shows, if any. */
    private String save(String key, String text) {
        // Works on the latest dialog, so the caller must already have opened one with the add
        // button or a row tap.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.actual)).setText(key);
        ((EditText) dialog.findViewById(R.id.replacement)).setText(text);
        dialog.findViewById(R.id.macroSave).performClick();
        idle(1000);
        // The header label is where refusals appear, so callers compare its text with the expected
        // error string.
        return ((TextView) dialog.findViewById(R.id.label_header)).getText().toString();
    }

    private static MultiProcessSharedPreferences store() {
        return PreferenceReceiver.getSharedPreferences();
    }

    private RecyclerView list() {
        return macro.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // Runs the looper first so new rows are laid out; the position must be on screen, or there
        // is no view holder to return.
        idle(100);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Joins each row as " key=text" and trims; two rows give "omw=on my way btw=by the way", and
     * an empty list gives "".
     */
    private String shown() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            View row = row(i);
            rows.append(' ').append(((TextView) row.findViewById(R.id.item1)).getText())
                    .append('=').append(((TextView) row.findViewById(R.id.item2)).getText());
        }
        return rows.toString().trim();
    }

    private void tap(int position) {
        View row = row(position);
        // With no offset, gesture() sends only down and up, which the list treats as a click at x
        // 20.
        gesture(20, row.getTop() + row.getHeight() / 2f, 0, 0);
    }

    private void swipe(int position) {
        View row = row(position);
        // Moves horizontally by the full row width so the swipe passes any dismiss threshold.
        gesture(20, row.getTop() + row.getHeight() / 2f, row.getWidth(), 0);
    }

    private void gesture(float x, float y, float dx, float dy) {
        long start = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        // A zero offset gives a tap: down, then up 20 ms later. Otherwise there are ten moves 20
        // ms apart, each a tenth of the way; for example, dx 1080 advances 108 px per step and up
        // comes at 220 ms at the end point.
        int steps = dx == 0 && dy == 0 ? 0 : 10;
        for (int i = 1; i <= steps; i++) {
            list().dispatchTouchEvent(MotionEvent.obtain(start, start + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps, 0));
        }
        list().dispatchTouchEvent(MotionEvent.obtain(start, start + steps * 20 + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle(1000);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that becomes due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
