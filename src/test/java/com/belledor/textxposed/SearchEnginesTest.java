/*
 * Robolectric tests for the search engine list, its settings screen and the older search settings
 * fragment. The list tests drive the activity with synthetic touches, dialog edits, menu items and
 * the search view. They then check the adapter's visible items and what the activity writes to the
 * "my_prefs_search" file. The settings tests click preference rows by key and check the effects:
 * which activity a web VIEW intent resolves to, how a Browser started afterwards sets up its
 * WebView and window, and which privacy flags land in "my_prefs".
 */
package com.belledor.textxposed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belledor.textxposed.core.adapter.recycler.RecyclerAdapter;
import com.belledor.textxposed.search.Browser;
import com.belledor.textxposed.search.Search;
import com.belledor.textxposed.search.Settings;
import com.belledor.textxposed.search.SettingsFragmentSearch;
import com.belledor.textxposed.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The engine list search.Search and its settings screen search.Settings. */
@RunWith(RobolectricTestRunner.class)
public class SearchEnginesTest {

    /**
     * Application context from Robolectric, used for strings, preference files and the package
     * manager.
     */
    Context context = RuntimeEnvironment.getApplication();
    /**
     * The preference file the engine list reads and writes; the tests inspect its "json",
     * "default_url" and "init_search_engine" keys.
     */
    SharedPreferences pref = context.getSharedPreferences("my_prefs_search", Context.MODE_PRIVATE);

    /**
     * Sends a DOWN at (x, y), then a MOVE every 20 px from x while below toX, then an UP at toX.
     * When x equals toX no MOVE is sent, so the gesture is a tap. With x = 5 and toX = width - 5
     * it is a left-to-right swipe across the row.
     */
    private static void touch(View target, float x, float y, float toX) {
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (float step = x; step < toX; step += 20) {
            // The `t += 10` inside the call moves the clock 10 ms per MOVE, so the events arrive
            // in increasing time order.
            target.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, step, y, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, toX, y, 0));
        // Idles a full second so swipe animations and posted click handling finish before the
        // caller asserts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Fills the name and URL template fields of the most recent dialog and presses save. It does
     * not check whether the dialog closed; the caller does that.
     */
    private static void edit(String name, String template) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.actual)).setText(name);
        ((EditText) dialog.findViewById(R.id.replacement)).setText(template);
        dialog.findViewById(R.id.macroSave).performClick();
    }

    /**
     * Idling first lets the RecyclerView lay out and bind. findViewHolderForAdapterPosition
     * returns null for a row that is not laid out, and this line would then throw.
     */
    private static View row(RecyclerView recycler, int position) {
        ShadowLooper.idleMainLooper();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Joins the visible names with a trailing comma, e.g. "Ant,Bing,". The comma after each name
     * keeps startsWith checks from matching only the start of a longer name.
     */
    private static String names(RecyclerAdapter adapter) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) names.append(adapter.getItemVisible(i).actual).append(',');
        return names.toString();
    }

    @Test
    public void engineList() {
        // setup() runs create, start and resume, so the default engines are already seeded when
        // the adapter is read.
        ActivityController<Search> controller = Robolectric.buildActivity(Search.class).setup();
        Search search = controller.get();
        ShadowLooper.idleMainLooper();
        RecyclerView recycler = search.findViewById(R.id.recycler);
        RecyclerAdapter adapter = (RecyclerAdapter) recycler.getAdapter();
        // A fresh install seeds 11 engines, with "Bing" in first place.
        assertEquals(11, adapter.getItemCount());
        assertEquals("Bing", adapter.getItemVisible(0).actual);

        // The fab opens the add dialog. Saving with an empty name keeps the dialog open and sets
        // its header to the dialog_empty message.
        search.findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        edit("", "https://z.example/?q=");
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.dialog_empty),
                ((TextView) dialog.findViewById(R.id.label_header)).getText().toString());
        // A valid save closes the dialog and inserts the new engine at position 0, so the count
        // goes from 11 to 12.
        edit("Zed", "https://z.example/?q=");
        assertFalse(dialog.isShowing());
        assertEquals("Zed", adapter.getItemVisible(0).actual);
        assertEquals(12, adapter.getItemCount());

        // Scrolling to the top guarantees row 0 is bound. A tap at x = 10 (toX is also 10) on the
        // row's middle opens the edit dialog for that item, and the edit replaces "Zed" with "Ant"
        // in place.
        recycler.scrollToPosition(0);
        View row = row(recycler, 0);
        touch(recycler, 10, row.getY() + row.getHeight() / 2f, 10);
        edit("Ant", "https://ant.example/?q=");
        assertEquals("Ant", adapter.getItemVisible(0).actual);
        assertEquals("https://ant.example/?q=", adapter.getItemVisible(0).replacement);

        // The sort menu item orders the list alphabetically by name.
        shadowOf(search).clickMenuItem(R.id.action_sort);
        assertTrue(names(adapter).startsWith("Ant,Bing,DuckDuckGo,"));

        // Swiping row 1 ("Bing") away and pressing the snackbar's undo action restores it, so the
        // order is unchanged after the wait.
        row = row(recycler, 1);
        touch(recycler, 5, row.getY() + row.getHeight() / 2f, recycler.getWidth() - 5);
        search.findViewById(android.support.design.R.id.snackbar_action).performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(names(adapter).startsWith("Ant,Bing,DuckDuckGo,"));
        // The second swipe on row 1 gets no undo. After the 5 s wait the removal stands: 12 - 1 =
        // 11 items, with "DuckDuckGo" moving up.
        row = row(recycler, 1);
        touch(recycler, 5, row.getY() + row.getHeight() / 2f, recycler.getWidth() - 5);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(names(adapter).startsWith("Ant,DuckDuckGo,"));
        assertEquals(11, adapter.getItemCount());

        // Opening the search view and submitting "duck" filters the visible items down to the
        // single match.
        SearchView searchView = search.findViewById(R.id.searchView);
        searchView.findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
        searchView.setQuery("duck", true);
        assertEquals("DuckDuckGo,", names(adapter));
        // While a filter is active the fab shows a warning toast instead of the add dialog.
        search.findViewById(R.id.fab).performClick();
        assertEquals(context.getString(R.string.filter_mode_warning), ShadowToast.getTextOfLatestToast());
        // Back leaves filter mode: the full list returns, the label shows and the nav view hides.
        search.onBackPressed();
        assertEquals(11, adapter.getItemCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.label).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.nav).getVisibility());

        // A long click on row 1 stores that engine's template as "default_url". A second long
        // click on the same row removes the key, so the long click toggles the default.
        row(recycler, 1).findViewById(R.id.itemHolder).performLongClick();
        assertEquals("https://duckduckgo.com/?q=", pref.getString("default_url", null));
        row(recycler, 1).findViewById(R.id.itemHolder).performLongClick();
        assertNull(pref.getString("default_url", null));

        controller.pause();
        assertTrue(pref.getString("json", "").startsWith("[{\"actual\":\"Ant\",\"replacement\":\"https://ant.example/?q\\u003d\"},{\"actual\":\"DuckDuckGo\""));

        // After resume, row 0 ("Ant") is swiped away and the query "search" is applied. The full
        // list holds 11 - 1 = 10 items while only the matches stay visible. None of the matching
        // names contains "search", so the filter matches on more than the name field.
        controller.resume();
        row = row(recycler, 0);
        touch(recycler, 5, row.getY() + row.getHeight() / 2f, recycler.getWidth() - 5);
        searchView.findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
        searchView.setQuery("search", true);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(10, adapter.getList().size());
        assertEquals("Facebook,Github,Google,Stack Overflow,Startpage,Twitter,Yahoo,Youtube,", names(adapter));
        // The first bound row shows the first filtered name in its item1 text view.
        assertEquals("Facebook", ((TextView) row(recycler, 0).findViewById(R.id.item1)).getText().toString());
    }

    @Test
    public void reseedReplacesStoredEngines() {
        // With the seed flag false and a stored one-item list, startup still seeds the 11
        // defaults. The pause that follows overwrites "json", so the old entry disappears.
        pref.edit().putBoolean("init_search_engine", false)
                .putString("json", "[{actual:'Old',replacement:'https://old.example/?q='}]").commit();
        ActivityController<Search> controller = Robolectric.buildActivity(Search.class).setup();
        assertEquals(11, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        controller.pause();
        assertFalse(pref.getString("json", "").contains("Old"));
    }

    /**
     * Finds every list row whose Preference key equals the given key and clicks it by position; an
     * unknown key clicks nothing. Idling afterwards lets any dialog or change listener run.
     */
    private static void click(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) list.performItemClick(null, i, 0);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsReachBrowser() {
        ActivityController<Search> controller = Robolectric.buildActivity(Search.class).setup();
        // The settings menu item starts the search Settings activity. The intent is read after
        // pause and used to build that activity.
        shadowOf(controller.get()).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(controller.pause().get()).getNextStartedActivity();
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        // "prefSearchMarsh" is not present in the fragment under this test configuration.
        assertNull(fragment.findPreference("prefSearchMarsh"));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.example/page"));
        String universal = context.getPackageName() + ".FloatUniversal";
        // Before the toggle, no activity resolves a web VIEW intent. Clicking "prefFloatUniversal"
        // makes the FloatUniversal entry the first resolver.
        assertTrue(context.getPackageManager().queryIntentActivities(view, 0).isEmpty());
        click(fragment, "prefFloatUniversal");
        assertEquals(universal, context.getPackageManager().queryIntentActivities(view, 0).get(0).activityInfo.name);

        // Both toggles flip their flags, and the cookie choice is written to "my_prefs", not to
        // the search preference file.
        click(fragment, "prefEnableJS");
        click(fragment, "prefEnableCookie");
        assertFalse(context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getBoolean("prefEnableCookie", true));
        // Started through the FloatUniversal entry, Browser loads the VIEW URL directly. After the
        // two toggles above, JavaScript and DOM storage are both off.
        Browser browser = Robolectric.buildActivity(Browser.class, view.setClassName(context, universal)).setup().get();
        WebView webView = browser.findViewById(R.id.webView);
        assertEquals("https://x.example/page", shadowOf(webView).getLastLoadedUrl());
        assertFalse(webView.getSettings().getJavaScriptEnabled());
        assertFalse(webView.getSettings().getDomStorageEnabled());

        // The first popup-position entry and the auto-height size choice are saved, then the
        // floating browser is enabled.
        click(fragment, "popupSearchPosition");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        click(fragment, "prefSidebarDimen");
        AlertDialog size = (AlertDialog) ShadowDialog.getLatestDialog();
        size.findViewById(R.id.auto_height).performClick();
        size.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(fragment, "prefEnableFloat");
        browser = Robolectric.buildActivity(Browser.class, new Intent().putExtra("word", "cat")).setup().get();
        ShadowLooper.idleMainLooper();
        // The first position entry maps to START | CENTER_VERTICAL. The panel height is 55 dp plus
        // 32.5 dp per engine row, so 11 engines give 55 + 357.5 = 412.5 dp, converted to pixels by
        // Util.px.
        assertEquals(Gravity.START | Gravity.CENTER_VERTICAL, browser.getWindow().getAttributes().gravity);
        assertEquals(Util.px(55 + 32.5 * 11, context), browser.findViewById(R.id.layout).getLayoutParams().height);
        ((ListView) browser.findViewById(R.id.listView)).getChildAt(4).performClick();
        assertEquals("https://google.com/search?q=cat", shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void olderSettingsMirrorPrivacyChoices() {
        // Puts the older search settings fragment in place of the current one, then checks that
        // each privacy row writes its flag to the main "my_prefs" file.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        SettingsFragmentSearch older = new SettingsFragmentSearch();
        settings.getFragmentManager().beginTransaction().replace(R.id.content_frame, older).commit();
        ShadowLooper.idleMainLooper();
        SharedPreferences main = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // Each click flips that key's stored default: cookies true to false, cookie clearing false
        // to true, cache clearing true to false.
        click(older, "prefEnableCookie");
        assertFalse(main.getBoolean("prefEnableCookie", true));
        click(older, "prefCookieClearExit");
        assertTrue(main.getBoolean("prefCookieClearExit", false));
        click(older, "prefCacheClearExit");
        assertFalse(main.getBoolean("prefCacheClearExit", true));
    }
}
