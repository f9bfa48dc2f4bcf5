/*
 * Robolectric tests for the main settings screen of the text module and the screens and dialogs it
 * leads to. Before each test the preference receiver's cached preferences are reset and a fresh
 * Settings activity is built. The intents it started while opening are then drained, so each
 * test's next() sees only its own launches. Each test clicks a preference by key, works the dialog
 * it shows, and checks stored values in "my_prefs", the blacklist file, or the XML copy written
 * under Common.PATH_FILES. Some tests finish by building the activity the settings feed, such as
 * the definition popup, and checking that it honours them. Xposed hooks loaded by a test are
 * removed after it.
 */
package com.belledor.textxposed;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Selection;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belledor.textxposed.define.DictAide;
import com.belledor.textxposed.define.DispPopup;
import com.belledor.textxposed.define.SpeakerService;
import com.belledor.textxposed.macro.Macro;
import com.belledor.textxposed.macro.PreferenceReceiver;
import com.belledor.textxposed.search.Search;
import com.belledor.textxposed.ui.Settings;
import com.belledor.textxposed.ui.SettingsFragment;
import com.belledor.textxposed.ui.Test;
import com.belledor.textxposed.xposed.XposedBlacklist;
import com.jakewharton.processphoenix.ProcessPhoenix;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import de.robv.android.xposed.XposedBridge;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowModuleActive.class)
public class SettingsFragmentTest {

    /**
     * The main preference file, where the look, view and key settings are stored.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = app.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
    /**
     * Rebuilt by open(); tests that need a changed module state call open() again to get a fresh
     * screen.
     */
    private Settings activity;
    private SettingsFragment fragment;

    @Before
    public void open() {
        // Clearing the static cache makes the receiver reload its preferences in this test's
        // environment.
        PreferenceReceiver.sharedPreferences = null;
        activity = Robolectric.buildActivity(Settings.class).setup().get();
        // The empty loop that follows pops every activity started during setup until next()
        // returns null.
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        while (next() != null) ;
    }

    @After
    public void unhook() {
        // Removes the hooks that XposedHost.load installed, so a module reported active in one
        // test does not carry over to the next.
        XposedBridge.unhookAll();
    }

    /**
     * Pops the next activity the application started, or null when none is queued.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the preference, idles the main looper, and returns the latest dialog cast to whatever
     * type the caller asks for. If the click showed no dialog, the result is an earlier dialog or
     * null. A wrong type fails with a ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    private <T extends Dialog> T click(String key) {
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        idle();
        return (T) ShadowDialog.getLatestDialog();
    }

    /**
     * Presses the positive button and idles so the button's save or launch runs before the caller
     * asserts.
     */
    private static void press(Dialog dialog) {
        ((AlertDialog) dialog).getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the view itself or the first descendant of the given type,
     * or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private CharSequence summary(String key) {
        return fragment.findPreference(key).getSummary();
    }

    @org.junit.Test
    public void testPanel() {
        // The "test" entry starts the test activity. Its layout is sized with DictAide using the
        // width and height arguments shown.
        click("test");
        Intent intent = next();
        assertEquals(Test.class.getName(), intent.getComponent().getClassName());
        Test test = Robolectric.buildActivity(Test.class, intent).setup().get();
        ViewGroup.LayoutParams params = test.findViewById(R.id.layout).getLayoutParams();
        assertEquals(DictAide.width(test, 400, 400), params.width);
        assertEquals(DictAide.height(test, 200, 250), params.height);

        TextView text = test.findViewById(R.id.test);
        // Selects the first six characters, which read "Select". The custom action mode adds
        // exactly one item, and clicking it starts a web search with the selection in "query".
        Selection.setSelection((Spannable) text.getText(), 0, 6);
        ActionMode.Callback callback = text.getCustomSelectionActionModeCallback();
        Menu menu = new RoboMenu(test);
        callback.onCreateActionMode(null, menu);
        assertEquals(1, menu.size());
        callback.onActionItemClicked(null, menu.getItem(0));
        Intent search = next();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("Select", search.getStringExtra("query"));

        // The edit button hides the read-only text and shows the editable field; close finishes
        // the activity.
        test.findViewById(R.id.edit).performClick();
        assertEquals(View.VISIBLE, test.findViewById(R.id.test_edit).getVisibility());
        assertEquals(View.GONE, text.getVisibility());
        test.findViewById(R.id.close).performClick();
        assertTrue(test.isFinishing());
    }

    @org.junit.Test
    public void xposedEntriesNeedTheModule() {
        // With the module not reported active, the list-type entry is disabled. Both Xposed
        // entries only show the error toast and start nothing; the toast is reset first so each
        // key is checked on its own toast.
        assertFalse(fragment.findPreference("doubleTapBlacklistType").isEnabled());
        for (String key : new String[]{"doubleTapBlacklist", "actionItem"}) {
            ShadowToast.reset();
            click(key);
            assertEquals(app.getString(R.string.error_xposed), ShadowToast.getTextOfLatestToast());
            assertNull(next());
        }
    }

    @org.junit.Test
    public void doubleTapFilterWithTheModuleActive() throws Throwable {
        // Loading the hooks makes the module report active, getFilesDir() ensures the files
        // directory exists, and open() rebuilds the screen so it sees that state.
        XposedHost.load(app.getPackageName());
        app.getFilesDir();
        open();
        // The first click shows a caution dialog and starts nothing until its "filter" button is
        // pressed. After reopening, the same click goes straight to XposedBlacklist, so the
        // caution appears only once.
        AlertDialog caution = click("doubleTapBlacklist");
        assertNull(next());
        assertEquals(app.getString(R.string.filter), caution.getButton(BUTTON_POSITIVE).getText().toString());
        press(caution);
        assertEquals(XposedBlacklist.class.getName(), next().getComponent().getClassName());
        open();
        click("doubleTapBlacklist");
        assertEquals(XposedBlacklist.class.getName(), next().getComponent().getClassName());

        // The copy is deleted first, so an existing file proves a new write.
        File mirror = new File(Common.PATH_FILES, "my_prefs_blacklisted.xml");
        mirror.delete();
        // One click switches the filter to "whitelist" and updates both the type summary and the
        // title of the list entry.
        click("doubleTapBlacklistType");
        assertEquals("whitelist", app.getSharedPreferences(Common.PREF_BLACKLIST, Context.MODE_PRIVATE).getString("filterType", null));
        assertEquals(app.getString(R.string.filter_summary_whitelist), summary("doubleTapBlacklistType"));
        assertEquals(app.getString(R.string.double_tap_whitelist), fragment.findPreference("doubleTapBlacklist").getTitle());
        // The copy is written off the test thread. The loop polls for up to 50 × 100 ms = 5 s, and
        // the extra 200 ms lets the write finish before the file is read.
        for (int i = 0; i < 50 && !mirror.exists(); i++) Thread.sleep(100);
        Thread.sleep(200);
        assertTrue(new String(Files.readAllBytes(mirror.toPath())).contains("whitelist"));
    }

    @org.junit.Test
    public void enforceActionsStoredAndMirrored() throws Throwable {
        XposedHost.load(app.getPackageName());
        app.getFilesDir();
        open();
        // The action dialog lists 9 rows. Each starts enabled, and only the first is enforced.
        AlertDialog dialog = click("actionItem");
        ListView rows = find(dialog.getWindow().getDecorView(), ListView.class);
        assertEquals(9, rows.getCount());
        for (int i = 0; i < 9; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            CheckBox enable = row.findViewById(R.id.list_dual_check_one), enforce = row.findViewById(R.id.list_dual_check_two);
            assertTrue(enable.isChecked());
            assertEquals(i == 0, enforce.isChecked());
            // Every row's enable box is cleared, and the enforce box of row index 5 is toggled on.
            enable.performClick();
            if (i == 5) enforce.performClick();
        }
        press(dialog);
        SharedPreferences actions = app.getSharedPreferences(Common.PREF_BLACKLIST, Context.MODE_PRIVATE);
        // All 9 actions end disabled. Enforcement holds for numbers 1 and 3, so row index 5 maps
        // to "actionEnforce_3" and row order differs from the key numbering.
        for (int n = 1; n <= 9; n++) {
            assertFalse(actions.getBoolean("actionEnable_" + n, true));
            assertEquals(n == 1 || n == 3, actions.getBoolean("actionEnforce_" + n, false));
        }
        // The XML copy holds the same enforce flag in SharedPreferences' name/value form.
        assertTrue(new String(Files.readAllBytes(new File(Common.PATH_FILES, "my_prefs_blacklisted.xml").toPath()))
                .contains("actionEnforce_3\" value=\"true"));
    }

    @org.junit.Test
    public void xposedBlacklistStoresAndMirrorsTheList() throws Exception {
        app.getFilesDir();
        // Installs a stand-alone package so the blacklist screen has a known row to toggle.
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.notes";
        shadowOf(app.getPackageManager()).installPackage(info);
        File mirror = new File(Common.PATH_FILES, "my_prefs_blacklisted.xml");
        ActivityController<XposedBlacklist> controller = Robolectric.buildActivity(XposedBlacklist.class).setup();
        ListView list = find(controller.get().getWindow().getDecorView(), ListView.class);
        int position = 0;
        while (!list.getItemAtPosition(position).toString().equals("org.example.notes")) position++;
        assertFalse(list.isItemChecked(position));
        // The first pass checks the row and expects it stored, and the second unchecks it and
        // expects it gone. Each pause saves the set to the blacklist file and rewrites the XML
        // copy, which is deleted beforehand and polled for.
        for (boolean listed : new boolean[]{true, false}) {
            list.performItemClick(null, position, position);
            AppData.link(app);
            mirror.delete();
            controller.pause();
            for (int i = 0; i < 50 && !mirror.exists(); i++) Thread.sleep(100);
            Thread.sleep(200);
            assertEquals(listed, app.getSharedPreferences(Common.PREF_BLACKLIST, Context.MODE_PRIVATE)
                    .getStringSet("blacklist", new HashSet<String>()).contains("org.example.notes"));
            assertEquals(listed, new String(Files.readAllBytes(mirror.toPath())).contains("org.example.notes"));
            controller.resume();
        }
    }

    @org.junit.Test
    public void popupReadsTheLookAndViewSettings() {
        // The define entry opens a nested screen dialog whose toolbar reads "Define"; its nav
        // button dismisses it.
        Dialog screen = click("pref_define");
        Toolbar toolbar = find(screen.getWindow().getDecorView(), Toolbar.class);
        assertEquals("Define", ((TextView) toolbar.findViewById(R.id.title)).getText().toString());
        toolbar.findViewById(R.id.nav).performClick();
        assertFalse(screen.isShowing());

        Dialog dialog = click("prefDefineFont");
        // The summary shows progress plus one, so progress 59 is shown as "60".
        find(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(59);
        press(dialog);
        assertEquals("60", summary("prefDefineFont"));

        dialog = click("wikiFont");
        find(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(50);
        press(dialog);

        // Both size bars run 0 to 9 and map to tenths of the screen: height progress 4 gives 5/10
        // and width progress 2 gives 3/10, as checked on the popup below.
        dialog = click("prefDefineDimen");
        SeekBar height = dialog.findViewById(R.id.seek_port_height);
        assertEquals(9, height.getMax());
        height.setProgress(4);
        ((SeekBar) dialog.findViewById(R.id.seek_port_width)).setProgress(2);
        press(dialog);

        // Gravity entry 0 is saved as soon as it is tapped; its summary becomes popupT, which the
        // popup applies as Gravity.TOP.
        AlertDialog gravity = click("prefDefineGravity");
        gravity.getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(app.getString(R.string.popupT), summary("prefDefineGravity"));

        // Checking entry 1 adds "Wiktionary" to the chosen views. The default-view list then
        // offers exactly those 2 choices, and picking entry 1 makes Wiktionary the default.
        AlertDialog views = click("viewChoice");
        views.getListView().performItemClick(null, 1, 1);
        press(views);
        assertEquals(new HashSet<>(Arrays.asList("Wikipedia", "Wiktionary")), pref.getStringSet("view_choice", null));
        AlertDialog viewDefault = click("viewDefault");
        assertEquals(2, viewDefault.getListView().getAdapter().getCount());
        viewDefault.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(app.getString(R.string.Wiktionary), summary("viewDefault"));

        // Saving the style restarts the process through ProcessPhoenix, whose first restart intent
        // reopens Settings.
        dialog = click("prefDefineStyle");
        dialog.findViewById(R.id.check_material).performClick();
        ((EditText) dialog.findViewById(R.id.color_accent)).setText("ff112233");
        ((EditText) dialog.findViewById(R.id.color_back)).setText("ff445566");
        press(dialog);
        Intent phoenix = next();
        assertEquals(ProcessPhoenix.class.getName(), phoenix.getComponent().getClassName());
        Intent restart = phoenix.<Intent>getParcelableArrayListExtra("phoenix_restart_intents").get(0);
        assertEquals(Settings.class.getName(), restart.getComponent().getClassName());

        // The popup for "test" follows the choices above: top gravity, 5/10 × 3/10 size, and the
        // Wiktionary page for the word. The accent and background colours come from the ARGB hex
        // typed in the style dialog.
        DispPopup popup = Robolectric.buildActivity(DispPopup.class,
                new Intent(app, DispPopup.class).putExtra("word", "test")).setup().get();
        idle();
        assertEquals(Gravity.TOP, popup.getWindow().getAttributes().gravity);
        DisplayMetrics metrics = popup.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = popup.findViewById(R.id.layout).getLayoutParams();
        assertEquals(metrics.heightPixels * 5 / 10, params.height);
        assertEquals(metrics.widthPixels * 3 / 10, params.width);
        WebView web = (WebView) ((ViewGroup) popup.findViewById(R.id.web_holder)).getChildAt(0);
        assertEquals("https://en.wiktionary.org/wiki/test", shadowOf(web).getLastLoadedUrl());
        assertEquals(110 + 10, web.getSettings().getTextZoom());
        assertEquals(0xFF112233, ((TextView) popup.findViewById(R.id.word)).getCurrentTextColor());
        assertEquals(0xFF445566, ((ColorDrawable) popup.findViewById(R.id.header).getBackground()).getColor());
    }

    @org.junit.Test
    public void closedLookDialogsLeaveTheirValues() {
        // Negative, cancel and a dismissed dialog leave their stored values at the defaults. Only
        // the gravity list, which saves on tap, writes 0.
        Dialog dialog = click("prefDefineFont");
        find(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(10);
        ((AlertDialog) dialog).getButton(BUTTON_NEGATIVE).performClick();
        dialog = click("wikiFont");
        find(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(0);
        dialog.cancel();
        dialog = click("prefDefineStyle");
        dialog.findViewById(R.id.check_material).performClick();
        dialog.cancel();
        AlertDialog gravity = click("prefDefineGravity");
        gravity.getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(0, pref.getInt("gravityVal", 1));
        assertEquals(78, pref.getInt("define_font_size", 78));
        assertEquals(6, pref.getInt("wiki_offset", 6));
        assertTrue(pref.getBoolean("define_style_basic", true));
    }

    @org.junit.Test
    public void wikiLanguageLists() {
        String[][] keys = {{"wikiLanguage", "wiki_list"}, {"wikiDLanguage", "wikt_list"}};
        for (String[] key : keys) {
            // Adding "German"/"de" brings the list to 2 entries with the new one at position 0.
            // Tapping it sets the summary to "de" at once.
            Dialog dialog = click(key[0]);
            ((EditText) dialog.findViewById(R.id.edit_name)).setText("German");
            ((EditText) dialog.findViewById(R.id.edit_code)).setText("de");
            dialog.findViewById(R.id.add).performClick();
            ListView list = dialog.findViewById(R.id.list);
            assertEquals(2, list.getCount());
            list.performItemClick(null, 0, 0);
            assertEquals("de", summary(key[0]));
            // A long click on position 1 removes the other entry. Pressing save then stores "de"
            // and a JSON list holding only German.
            list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
            press(dialog);
            assertEquals("de", pref.getString(key[0], null));
            assertEquals("[{\"actual\":\"German\",\"replacement\":\"de\"}]", pref.getString(key[1], null));
        }
    }

    @org.junit.Test
    public void livioAndThesaurusAndOtherScreens() {
        // Picking pack 0 when it is not installed shows a dialog whose positive button opens that
        // pack's store page.
        AlertDialog packs = click("livioCustomise");
        packs.getListView().performItemClick(null, 0, 0);
        idle();
        press(ShadowDialog.getLatestDialog());
        assertEquals("https://play.google.com/store/apps/details?id=livio.pack.lang.en_US", next().getDataString());

        Intent customise = new Intent("livio.intent.action.CUSTOMIZEVIEW").setPackage("livio.pack.lang.fr_FR");
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = "livio.pack.lang.fr_FR";
        resolve.activityInfo.name = "livio.pack.Customize";
        // Registering a resolver for the customize action in the second pack makes entry 1 start
        // that action in that package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(customise, resolve);
        packs = click("livioCustomise");
        packs.getListView().performItemClick(null, 1, 1);
        idle();
        Intent started = next();
        assertEquals("livio.intent.action.CUSTOMIZEVIEW", started.getAction());
        assertEquals("livio.pack.lang.fr_FR", started.getPackage());

        // "getKey" opens a VIEW intent, and "linkPlayTX" copies the app's store link to the
        // clipboard.
        click("getKey");
        assertEquals(Intent.ACTION_VIEW, next().getAction());
        click("linkPlayTX");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://play.google.com/store/apps/details?id=com.belledor.textxposed",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Two keys are entered in turn, and the stored value ends up as the second.
        for (String key : new String[]{"x", "thesaurus-key"}) {
            Dialog dialog = click("enterKey");
            find(dialog.getWindow().getDecorView(), EditText.class).setText(key);
            press(dialog);
        }
        assertEquals("thesaurus-key", pref.getString("keyThesaurus", null));

        click("expand");
        assertEquals(Macro.class.getName(), next().getComponent().getClassName());
        click("search");
        assertEquals(Search.class.getName(), next().getComponent().getClassName());
    }

    @org.junit.Test
    public void speechSettings() {
        // The first click shows a dialog whose positive button opens the TTS settings. After
        // reopening, the click opens them directly.
        press(click("speakSettings"));
        assertEquals("com.android.settings.TTS_SETTINGS", next().getAction());
        open();
        click("speakSettings");
        assertEquals("com.android.settings.TTS_SETTINGS", next().getAction());

        // Each pair maps a preference key to the receiver-side key it writes, e.g. "speakToast" to
        // "speak_toast".
        String[][] keys = {{"speakToast", "speak_toast"}, {"speak_advanced", "speak_advanced"},
                {"speak_retain", "speak_retain"}, {"speakAlive", "speak_alive"}};
        for (String[] key : keys) {
            click(key[0]);
            assertTrue(PreferenceReceiver.getSharedPreferences().getBoolean(key[1], false));
        }
        // A second click turns "speak_alive" off and stops SpeakerService.
        click("speakAlive");
        assertFalse(PreferenceReceiver.getSharedPreferences().getBoolean("speak_alive", true));
        assertEquals(SpeakerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Without overlay permission, turning on "speakStop" stores the flag and opens the overlay
        // permission screen.
        ShadowSettings.setCanDrawOverlays(false);
        click("speakStop");
        assertTrue(PreferenceReceiver.getSharedPreferences().getBoolean("speak_stop", false));
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", next().getAction());
    }
}
