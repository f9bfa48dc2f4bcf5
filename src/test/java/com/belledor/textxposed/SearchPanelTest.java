/*
 * Robolectric tests for the search side panel of search.Browser, launched through each manifest
 * entry that accepts web-search, process-text, send and plain word intents. Engines are seeded by
 * writing a JSON list into "my_prefs_search" before each launch. The tests then tap or long-press
 * panel rows and check where the chosen URL goes. It can open in an external VIEW activity (the
 * panel then finishes) or load inside the floating WebView. The floating and long-press
 * preferences decide between the two, and a stored default engine skips the list entirely.
 */
package com.belledor.textxposed;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.ListView;

import com.belledor.textxposed.core.data.RecyclerItem;
import com.belledor.textxposed.search.Browser;
import com.belledor.textxposed.util.GsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The search side panel and floating browser of search.Browser, started through its manifest entries. */
@RunWith(RobolectricTestRunner.class)
public class SearchPanelTest {

    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences pref = context.getSharedPreferences("my_prefs_search", Context.MODE_PRIVATE);

    /** Starts Browser as Android would: through the manifest entry named alias that takes intent. */
    Browser open(String alias, Intent intent) {
        // The component name is the package name plus the alias, e.g. ".SearchMarsh".
        String name = context.getPackageName() + alias;
        boolean listed = false;
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            listed |= info.activityInfo.name.equals(name);
        }
        // Fails with the alias name unless the package manager lists that entry for the intent.
        // Intents without an action carry only extras and are not matched by a filter, so they are
        // exempt.
        assertTrue(name, listed || intent.getAction() == null);
        // Setting the class makes the intent explicit to that entry, so Browser sees it as the
        // system would deliver it.
        Browser browser = Robolectric.buildActivity(Browser.class, intent.setClassName(context, name)).setup().get();
        ShadowLooper.idleMainLooper();
        return browser;
    }

    /**
     * Returns the last URL loaded into the panel's WebView, or null when nothing has loaded.
     */
    static String loaded(Browser browser) {
        return shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /**
     * Holds a DOWN at (2, 2) inside the view while the main looper advances twice the long-press
     * timeout, so the posted long-press callback fires. The UP is then sent at the current time.
     */
    private void longPress(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() * 2L, TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 2, 2, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void wordOpensPanelAndTapLoadsEngine() {
        // With no stored engines, the panel shows the init warning toast and finishes at once.
        Browser none = open(".search.Browser", new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "cat"));
        assertEquals(context.getString(R.string.search_sidebar_init_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());

        pref.edit().putString("json", GsonUtils.listRecyclerToJson(Arrays.asList(
                new RecyclerItem("A", "https://a.example/?q="), new RecyclerItem("B", "https://b.example/s/")))).commit();
        Browser browser = open(".search.Browser", new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "cat"));
        ListView list = browser.findViewById(R.id.listView);
        // Both seeded engines appear as list rows.
        assertEquals(2, list.getChildCount());
        list.getChildAt(1).performClick();
        Intent external = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://b.example/s/cat", external.getDataString());
        assertTrue(browser.isFinishing());
        assertNull(loaded(browser));
        // A word given as a plain extra is URL-encoded before it is appended: "&" becomes %26, the
        // space %20 and "#" %23. So "R&D #1" becomes "R%26D%20%231".
        browser = open(".search.Browser", new Intent().putExtra("word", "R&D #1"));
        ((ListView) browser.findViewById(R.id.listView)).getChildAt(0).performClick();
        assertEquals("https://a.example/?q=R%26D%20%231", shadowOf(browser).getNextStartedActivity().getDataString());

        // With floating on, a long press opens the engine externally and a tap loads it inline.
        // The inline load also swaps the list layout for the web layout.
        pref.edit().putBoolean("prefEnableFloat", true).commit();
        browser = open(".SearchMarsh", new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "dog"));
        list = browser.findViewById(R.id.listView);
        longPress(list.getChildAt(0));
        assertEquals("https://a.example/?q=dog", shadowOf(browser).getNextStartedActivity().getDataString());
        assertNull(loaded(browser));
        list.getChildAt(0).performClick();
        assertEquals("https://a.example/?q=dog", loaded(browser));
        assertEquals(View.VISIBLE, browser.findViewById(R.id.web_layout).getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.list_layout).getVisibility());

        // Turning on "prefFloatLongPress" swaps the two gestures. A long press now loads inline
        // and the panel stays open, while a tap goes to the external activity.
        pref.edit().putBoolean("prefFloatLongPress", true).commit();
        browser = open(".EnhancedSearch", new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "owl"));
        list = browser.findViewById(R.id.listView);
        longPress(list.getChildAt(1));
        assertEquals("https://b.example/s/owl", loaded(browser));
        assertNull(shadowOf(browser).getNextStartedActivity());
        assertFalse(browser.isFinishing());
        list.getChildAt(1).performClick();
        assertEquals("https://b.example/s/owl", shadowOf(browser).getNextStartedActivity().getDataString());
    }

    @Test
    public void defaultEngineLoadsDirectly() {
        // A stored default template skips the engine list: the word is appended and loaded
        // straight into the WebView. JavaScript is on because no preference turned it off.
        pref.edit().putString("default_url", "https://d.example/?q=").commit();
        Browser browser = open(".search.Browser", new Intent().putExtra("word", "cat"));
        assertEquals("https://d.example/?q=cat", loaded(browser));
        assertEquals(View.VISIBLE, browser.findViewById(R.id.web_layout).getVisibility());
        assertTrue(((WebView) browser.findViewById(R.id.webView)).getSettings().getJavaScriptEnabled());
        // The "out" button hands the current URL to an external VIEW activity and closes the
        // panel.
        browser.findViewById(R.id.out).performClick();
        assertEquals("https://d.example/?q=cat", shadowOf(browser).getNextStartedActivity().getDataString());
        assertTrue(browser.isFinishing());
    }
}
