/*
 * Exercises the macro settings screen, opened through the list's settings menu item, under
 * Robolectric. Each test clicks preferences by key or title in the fragment's ListView, answers
 * the dialogs they open, then checks the shared store, sent broadcasts and started activities.
 * reset() clears the cached store handle and makes AsyncTask work run directly on the calling
 * thread, so imports and exports finish inside the click that starts them. Static helpers locate
 * preferences and views, press dialog buttons and run the main looper for half a second after each
 * step. The user dictionary and file copy tests also poll with real sleeps until their results
 * appear.
 */
package com.belledor.textxposed.macro;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.UserDictionary;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belledor.textxposed.AppData;
import com.belledor.textxposed.Common;
import com.belledor.textxposed.R;
import com.belledor.textxposed.ShadowModuleActive;
import com.belledor.textxposed.XposedHost;
import com.belledor.textxposed.core.helper.MultiProcessSharedPreferences;
import com.belledor.textxposed.ui.picker.FilePicker;
import com.belledor.textxposed.util.Crypt;
import com.belledor.textxposed.util.GsonUtils;
import com.jakewharton.processphoenix.ProcessPhoenix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.List;

import de.robv.android.xposed.XposedBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowModuleActive.class)
public class MacroSettingsTest {

    /**
     * The two-macro JSON used as the seeded store, the expected import result and the expected
     * JSON export line.
     */
    private static final String LIST = "[{\"actual\":\"btw\",\"replacement\":\"by the way\"},{\"actual\":\"omw\",\"replacement\":\"on my way\"}]";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Settings> controller;
    private Settings settings;
    /**
     * The settings fragment's list, read again on every open(), so it refers to the newest
     * activity.
     */
    private ListView list;

    @After
    public void unhook() {
        XposedBridge.unhookAll();
    }

    @Before
    public void reset() {
        // Forces the store handle to be rebuilt, so values from an earlier test's object are not
        // reused.
        PreferenceReceiver.sharedPreferences = null;
        // Running AsyncTasks inline removes the need to wait for background executors in the
        // import, export and password tests.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Opens the settings the way the list's menu does. */
    private void open() {
        Macro macro = Robolectric.buildActivity(Macro.class).setup().get();
        shadowOf(macro).clickMenuItem(R.id.action_settings);
        // Settings is built from the intent the list activity started, so it receives whatever
        // that menu click put into it.
        controller = Robolectric.buildActivity(Settings.class, shadowOf(macro).getNextStartedActivity()).setup();
        settings = controller.get();
        idle();
        list = settings.findViewById(android.R.id.list);
    }

    @Test
    public void entriesWork() {
        open();
        click(list, "prefEnableMacro");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.macro_warning_acc), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // With the module inactive, enabling macros warns about accessibility; OK opens the system
        // accessibility settings and stores true.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(store().getBoolean("prefEnableMacro", false));

        click(list, "prefMacroFilterType");
        // One click on the filter type stores "whitelist", and the filter entry's title changes to
        // match.
        assertEquals("whitelist", store().getString("filterType", null));
        assertEquals(settings.getString(R.string.macro_whitelist), preference("prefMacroFilter").getTitle());
        click(list, "prefMacroFilter");
        assertEquals(Blacklist.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        click(list, "prefAutoShift");
        click(list, "prefIgnoreCase");
        click(list, "prefIgnoreContained");
        // The getter defaults are the opposite of the expected values, so each check fails unless
        // the click wrote something.
        assertFalse(store().getBoolean("prefAutoShift", true));
        assertTrue(store().getBoolean("prefIgnoreCase", false) && store().getBoolean("prefIgnoreContained", false));
        // The Xposed off switch is absent while the module is not active.
        assertNull(preference("prefXposedDisable"));

        ListView dates = screen(settings.getString(R.string.macro_date_time));
        click(dates, "prefMacroListDate");
        assertEquals("file:///android_asset/html/macro_dynamic_date.html", shadowOf((WebView) find(ShadowDialog.getLatestDialog(), WebView.class)).getLastLoadedUrl());
        ShadowDialog.getLatestDialog().dismiss();
        click(dates, "prefDateFormat");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        click(dates, "prefDateSeparator");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(2, store().getInt("dateFormat", -1));
        assertEquals(1, store().getInt("dateSeparator", -1));
        click(dates, "prefMacroDay");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The day macro's edit field starts at "!d"; the new value goes to both the store and the
        // entry's summary.
        assertEquals("!d", ((EditText) find(dialog, EditText.class)).getText().toString());
        ((EditText) find(dialog, EditText.class)).setText("!day");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("!day", store().getString("prefValueMacroDay", null));
        assertEquals("!day", preference("prefMacroDay").getSummary());

        assertFalse(preference("location").isEnabled());
        assertEquals(settings.getString(R.string.addon_missing), preference("location").getSummary());
        // The GPS timeout value is present in the store even while the location entry is disabled.
        assertEquals("10", store().getString("prefMacroLocationTimeoutGPS", null));
        install("com.belledor.textaidelocation");
        // The screen is destroyed and opened again after installing, so the location entry is
        // evaluated on a fresh build.
        controller.pause().stop().destroy();
        open();
        assertTrue(preference("location").isEnabled());
    }

    @Test
    public void xposedOffSwitchWhileTheModuleIsActive() throws Throwable {
        XposedHost.load(app.getPackageName());
        open();
        click(list, "prefEnableMacro");
        // With the module active, enabling macros opens no warning dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(store().getBoolean("prefEnableMacro", false));
        assertEquals(preference("prefCatMacroBehaviour"), preference("prefXposedDisable").getParent());
        // The first pass turns the switch on and expects the accessibility warning; the second
        // turns it off and expects the disable warning. Both passes end in the accessibility
        // settings.
        for (boolean off : new boolean[]{true, false}) {
            click(list, "prefXposedDisable");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(settings.getString(off ? R.string.macro_warning_acc : R.string.macro_warning_acc_disable),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
            assertEquals(off, store().getBoolean("prefXposedDisable", !off));
        }
    }

    @Test
    public void appListStoresChoice() {
        install("com.example.chat");
        open();
        click(list, "prefMacroFilter");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        for (int pass = 0; pass < 2; pass++) {
            // Each pass builds a new Blacklist activity from the same intent. Pass 0 finds Chat
            // unchecked and checks it; pass 1 finds it checked and clears it.
            ActivityController<Blacklist> blacklist = Robolectric.buildActivity(Blacklist.class, intent).setup();
            ListView apps = (ListView) find(blacklist.get().getWindow().getDecorView(), ListView.class);
            int position = -1;
            for (int i = 0; i < apps.getCount(); i++) {
                // The label comes from install(), which names every installed package Chat; if no
                // row matches, position stays -1.
                if ("Chat".equals(apps.getItemAtPosition(i).toString())) position = i;
            }
            assertEquals(pass == 1, apps.isItemChecked(position));
            apps.performItemClick(null, position, position);
            // Pausing saves the choice and sends a BLACKLIST broadcast.
            blacklist.pause();
            assertEquals(pass == 0 ? "[\"com.example.chat\"]" : "[]", store().getString("blacklist", null));
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            assertEquals("BLACKLIST", sent.get(sent.size() - 1).getStringExtra("COMMAND"));
            // Clearing the handle makes the next pass read the choice back from the store.
            PreferenceReceiver.sharedPreferences = null;
        }
    }

    @Test
    public void passwordSetResetRemove() throws Exception {
        open();
        click(list, "prefEnablePassword");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText("secret");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // decrypt() derives its key from the same password, so getting "secret" back shows the
        // stored value was built from "secret".
        assertEquals("secret", decrypt(store().getString("pass", null), "secret"));

        // Seeds one macro encrypted under "secret" and flagged crypt true, next to a plain one.
        store().edit().putString("json", "[{\"actual\":\"pw\",\"replacement\":\"" + Crypt.encrypt("hunter2", Crypt.generateKeyFromPassword("secret", "9fh4")) + "\"},"
                + "{\"actual\":\"btw\",\"replacement\":\"by the way\"}]")
                .putString("list_check", "[{\"macro\":\"pw\",\"crypt\":true},{\"macro\":\"btw\",\"crypt\":false}]").apply();
        // The entry is clicked twice and the latest dialog's positive button pressed once before
        // its current and new password fields are filled on that same dialog.
        click(list, "prefEnablePassword");
        click(list, "prefEnablePassword");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        ((EditText) dialog.findViewById(R.id.edit_pass_current)).setText("wrong");
        ((EditText) dialog.findViewById(R.id.edit_pass_new)).setText("fresh");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // A wrong current password clears that field and leaves the stored password unchanged.
        assertEquals("", ((EditText) dialog.findViewById(R.id.edit_pass_current)).getText().toString());
        assertEquals("secret", decrypt(store().getString("pass", null), "secret"));
        ((EditText) dialog.findViewById(R.id.edit_pass_current)).setText("secret");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals("fresh", decrypt(store().getString("pass", null), "fresh"));
        // Changing the password also re-encrypts the encrypted macro, so it now decrypts with
        // "fresh".
        assertEquals("hunter2", decrypt(GsonUtils.loadList(store()).get(0).replacement, "fresh"));

        click(list, "prefEnablePassword");
        click(list, "prefEnablePassword");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button sets a new password without the current one; encrypted macros are
        // dropped, so only btw remains in json and list_check.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        ((EditText) dialog.findViewById(R.id.edit)).setText("third");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("third", decrypt(store().getString("pass", null), "third"));
        assertEquals("[{\"actual\":\"btw\",\"replacement\":\"by the way\"}]", store().getString("json", null));
        // The pattern matches a list_check holding exactly one object, which mentions btw.
        assertTrue(store().getString("list_check", "").matches("\\[\\{[^}]*btw[^}]*}]"));
    }

    @Test
    public void exportThenImport() throws Exception {
        // The canonical form is compared against the paths the result messages print.
        File dir = Files.createTempDirectory("macros").toFile().getCanonicalFile();
        store().edit().putString("json", LIST).putBoolean("prefEnablePassword", true)
                .putString("list_check", "[{\"crypt\":false,\"macro\":\"btw\"},{\"crypt\":false,\"macro\":\"omw\"}]").apply();
        open();
        // Turning on debug import makes each import also write a .log file next to the imported
        // file, named in the message.
        click(list, "prefImportDebug");
        // Format index 0 is the AHK file and 1 is the JSON file, matching the dialog's item order.
        String[] files = {"macros.ahk", "macros.json"};
        for (int format = 0; format < 2; format++) {
            assertTrue(pick("prefExportMacros", format, dir).startsWith("Exported 2 macro(s) to " + dir));
            List<String> lines = Files.readAllLines(new File(dir, files[format]).toPath(), StandardCharsets.UTF_8);
            // AHK export writes each macro as "::key::text", and JSON export writes the stored
            // list; both files end in a line that starts with the marker checked below.
            assertEquals(format == 0 ? "::btw::by the way" : LIST, lines.get(0));
            assertTrue(lines.get(lines.size() - 1).startsWith("#$@% [{"));

            // Empties the store so the import alone must restore both macros.
            store().edit().putString("json", "[]").putString("list_check", "[]").apply();
            assertEquals("Imported 2 macro(s) from " + new File(dir, files[format]) + "\n\nDebug log output to " + new File(dir, files[format]) + ".log",
                    pick("prefImportMacros", format, new File(dir, files[format])));
            assertEquals(LIST, store().getString("json", null));
            assertTrue(store().getString("list_check", "").contains("omw"));
            press(((AlertDialog) ShadowDialog.getLatestDialog()), DialogInterface.BUTTON_POSITIVE);
            // Confirming the import's result dialog restarts the app through ProcessPhoenix.
            assertEquals(ProcessPhoenix.class.getName(), started(ProcessPhoenix.class));
        }

        File plain = new File(dir, "plain.ahk");
        Files.write(plain.toPath(), "::ty::thank you\n".getBytes(StandardCharsets.UTF_8));
        store().edit().putString("list_check", "[{\"crypt\":true,\"macro\":\"pw\"}]").apply();
        // A file with just one AHK line and no trailing marker line still imports.
        assertTrue(pick("prefImportMacros", 0, plain).startsWith("Imported 1 macro(s)"));
        // The import replaces list_check, so the earlier pw entry is gone and one ty entry is
        // left.
        assertTrue(store().getString("list_check", "").matches("\\[\\{[^}]*ty[^}]*}]"));
    }

    @Test
    public void userDictionaryImport() throws Exception {
        // btw is already stored; importing the dictionary must add only omw to produce LIST.
        store().edit().putString("json", "[{\"actual\":\"btw\",\"replacement\":\"by the way\"}]").apply();
        final MatrixCursor words = new MatrixCursor(new String[]{UserDictionary.Words.WORD, UserDictionary.Words.SHORTCUT});
        words.addRow(new Object[]{"by the way", "btw"});
        // A word with no shortcut gives no macro.
        words.addRow(new Object[]{"hello", null});
        words.addRow(new Object[]{"on my way", "omw"});
        ShadowContentResolver.registerProviderInternal(UserDictionary.AUTHORITY, new UserDictionaryStandIn(words));
        open();
        click(list, "prefImportUD");
        String started = null;
        // Polls for up to 400 × 25 ms, about ten seconds, until the restart activity is started.
        for (int i = 0; i < 400 && started == null; i++) {
            Thread.sleep(25);
            idle();
            started = started(ProcessPhoenix.class);
        }
        assertEquals(ProcessPhoenix.class.getName(), started);
        assertEquals(LIST, store().getString("json", null));
        assertEquals(settings.getString(R.string.done_button), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void providerKeepsWorldReadableCopyForXposed() throws Exception {
        AppData.link(app);
        // Creates the files directory before the copy path is used.
        app.getFilesDir();
        File copy = new File(Common.PATH_FILES, "my_prefs_macro.xml");
        store().edit().putString("json", LIST).apply();
        Thread.sleep(300);
        // Without the installer package present, writing the store produces no copy.
        assertFalse(copy.exists());
        install("de.robv.android.xposed.installer");
        store().edit().putString("json", LIST).apply();
        // After installing, the same write must produce the copy within about 2.5 seconds; the
        // extra sleep lets the write finish before it is read.
        for (int i = 0; i < 100 && !copy.exists(); i++) Thread.sleep(25);
        Thread.sleep(100);
        assertTrue(new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8).contains("on my way"));
        // The copy must be readable by other users.
        assertTrue(Files.getPosixFilePermissions(copy.toPath()).contains(PosixFilePermission.OTHERS_READ));
    }

    /** Chooses a format in the import or export dialog, answers the file picker with file, returns the result text. */
    private String pick(String key, int format, File file) {
        click(list, key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, format, format);
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(FilePicker.class.getName(), request.intent.getComponent().getClassName());
        // The authority must match the app's FileProvider so the URI resolves back to the file.
        Uri uri = FileProvider.getUriForFile(settings, "com.belledor.textxposed.provider", file);
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        // Imports ask for confirmation before running, so one more positive press is needed;
        // exports report straight away.
        if (key.equals("prefImportMacros")) {
            press(((AlertDialog) ShadowDialog.getLatestDialog()), DialogInterface.BUTTON_POSITIVE);
            idle();
        }
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** The next activity started of the given class, passing over others. */
    private String started(Class<?> type) {
        // Drains started intents until one matches; the ones passed over are consumed and are not
        // seen by later calls.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return type.getName();
        }
        return null;
    }

    private static String decrypt(String text, String password) throws Exception {
        // Parses the stored text form back into a CipherTextIvMac and decrypts it with a key
        // derived from password.
        return Crypt.decryptString(new Crypt.CipherTextIvMac(text), Crypt.generateKeyFromPassword(password, "9fh4"));
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Every package installed here gets the label Chat, which appListStoresChoice relies on to
        // find its row.
        info.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static MultiProcessSharedPreferences store() {
        return PreferenceReceiver.getSharedPreferences();
    }

    private Preference preference(String key) {
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        // Returns null when the key is not on the screen, which the tests use to check that an
        // entry is hidden.
        return fragment.findPreference(key);
    }

    /** Opens a nested screen by its title and returns the list its dialog shows. */
    private ListView screen(String title) {
        click(list, title);
        // The nested screen shows its own dialog, whose list holds that screen's entries.
        return (ListView) ((PreferenceScreen) find(list, title)).getDialog().findViewById(android.R.id.list);
    }

    private static Preference find(ListView list, String keyOrTitle) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // A key match or a title match both count, and the first matching item in list order
            // is returned.
            if (item instanceof Preference && (keyOrTitle.equals(((Preference) item).getKey())
                    || keyOrTitle.equals(String.valueOf(((Preference) item).getTitle())))) {
                return (Preference) item;
            }
        }
        return null;
    }

    private static void click(ListView list, String keyOrTitle) {
        Preference preference = find(list, keyOrTitle);
        // Fails the test with the key or title, so a missing entry is named in the failure.
        if (preference == null) fail(keyOrTitle);
        for (int i = 0; i < list.getCount(); i++) {
            // Compares identity to click the exact Preference object found above.
            if (list.getItemAtPosition(i) == preference) list.performItemClick(null, i, i);
        }
        idle();
    }

    private static android.view.View find(Dialog dialog, Class<?> type) {
        return find(dialog.getWindow().getDecorView(), type);
    }

    private static android.view.View find(android.view.View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Stands in for Android's user dictionary provider, answering with the words the test hands it. */
    private static class UserDictionaryStandIn extends ContentProvider {
        private final Cursor words;

        UserDictionaryStandIn(Cursor words) {
            this.words = words;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return words;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
