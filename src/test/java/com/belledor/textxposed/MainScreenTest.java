/*
 * Robolectric tests of the Settings main screen: the copy and float switches starting and stopping
 * their services, the colour and enter-action dialogs, the Xposed banner and shared files, the
 * sample text's search action, the options menu, the changelog and storage prompts, and the boot
 * receiver. ShadowModuleActive is installed as a shadow, and every Xposed hook is removed after
 * each test so hooks don't carry over. setUp links the data folder and presets perm_check_storage
 * and pref_dict_aide to false and update to 9; the prompt tests change these values to bring the
 * prompts up.
 */
package com.belledor.textxposed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Selection;
import android.text.Spannable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belledor.textxposed.core.helper.PreferenceReceiver;
import com.belledor.textxposed.define.DictAide;
import com.belledor.textxposed.ui.About;
import com.belledor.textxposed.ui.Donate;
import com.belledor.textxposed.ui.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.ArrayList;

import de.robv.android.xposed.XposedBridge;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen ui.Settings: its switches, dialogs, banner, menu and first-run prompts, and boot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowModuleActive.class)
public class MainScreenTest {

    private Application app;
    private SharedPreferences pref;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppData.link(app);
        shadowApp = shadowOf(app);
        pref = app.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        pref.edit().putBoolean("perm_check_storage", false).putBoolean("pref_dict_aide", false)
                .putFloat("update", 9f).commit();
    }

    @After
    public void unhook() {
        XposedBridge.unhookAll();
    }

    private Settings open() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Runs main-looper work due within one second, so anything the screen posts with a delay
        // has run before the test looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return settings;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the button's handler posts before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copySwitchStartsAndStopsTheWatcher() {
        Settings settings = open();
        settings.findViewById(R.id.copy_aide).performClick();
        assertTrue(pref.getBoolean("copyaide", false));
        // Turning the switch on also sets the indicator to the colour the test expects.
        assertEquals(0xff97c94f, ((ColorDrawable) settings.findViewById(R.id.copy_indicator).getBackground()).getColor());
        assertEquals(ServiceClip.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        settings.findViewById(R.id.copy_aide).performClick();
        assertFalse(pref.getBoolean("copyaide", true));
        assertEquals(ServiceClip.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());

        // With copyaide already stored as true, just opening the screen starts the watcher.
        pref.edit().putBoolean("copyaide", true).commit();
        open();
        assertEquals(ServiceClip.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void floatSwitchAsksForOverlayThenStartsAndStopsTheBubble() {
        ShadowSettings.setCanDrawOverlays(false);
        Settings settings = open();
        View label = settings.findViewById(R.id.float_aide);
        // Without overlay permission the first tap only opens the permission screen; it writes no
        // preference and starts no service.
        label.performClick();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(settings).getNextStartedActivity().getAction());
        assertFalse(pref.contains("floataide"));
        assertNull(shadowApp.getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        label.performClick();
        assertTrue(pref.getBoolean("floataide", false));
        assertEquals(ServiceFloat.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        label.performClick();
        assertFalse(pref.getBoolean("floataide", true));
        assertEquals(ServiceFloat.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void coloursDialogStoresThroughTheProviderOnOkOnly() {
        // This store reads through the named provider, which is where the colours dialog saves its
        // values.
        PreferenceReceiver.SharedPreferences multi =
                PreferenceReceiver.getSharedPreferences(app, "com.belledor.textxposed.MacroPrefProvider");
        Settings settings = open();
        View settingsCopy = settings.findViewById(R.id.copy_settings);

        settingsCopy.performClick();
        ((EditText) dialog().findViewById(R.id.color)).setText("ff123456");
        dialog().findViewById(R.id.color_back).performClick();
        pickLeftmostShade(dialog().findViewById(R.id.sliderBackground));
        // Cancelling after typing a hex colour and picking a shade must leave both keys at their
        // -1 default and send no broadcast.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(-1, multi.getInt("pref_copy_noti_color_bubble", -1));
        assertEquals(-1, multi.getInt("pref_copy_noti_color_back", -1));
        assertTrue(shadowApp.getBroadcastIntents().isEmpty());

        settingsCopy.performClick();
        ((EditText) dialog().findViewById(R.id.color)).setText("ff123456");
        dialog().findViewById(R.id.color_back).performClick();
        pickLeftmostShade(dialog().findViewById(R.id.sliderBackground));
        // Confirming stores the typed bubble colour exactly and a background that is neither unset
        // nor 0xfff9f9f9, then broadcasts "TACopy", which ClipWatcherTest shows makes the
        // notification redraw.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xff123456, multi.getInt("pref_copy_noti_color_bubble", -1));
        int back = multi.getInt("pref_copy_noti_color_back", -1);
        assertTrue(back != -1 && back != 0xfff9f9f9);
        assertEquals("TACopy", shadowApp.getBroadcastIntents().get(0).getAction());
    }

    private static void pickLeftmostShade(View slider) {
        // Idles first so the slider has been laid out; a down and up at x 1, half the slider's
        // height, picks the shade at its left edge.
        shadowOf(Looper.getMainLooper()).idle();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, slider.getHeight() / 2f, 0));
        }
    }

    @Test
    public void enterActionDialogStoresTheChoice() {
        Settings settings = open();
        settings.findViewById(R.id.float_settings).performClick();
        // Choosing the second option and confirming stores float_enter as 2.
        dialog().findViewById(R.id.check2).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, pref.getInt("float_enter", 0));
    }

    @Test
    public void xposedBannerShowsUntilDismissedAndFilesAreShared() throws Throwable {
        PackageInfo installer = new PackageInfo();
        installer.packageName = "de.robv.android.xposed.installer";
        // Registers the Xposed installer package so the screen's installed check finds it.
        shadowOf(app.getPackageManager()).installPackage(installer);
        new File(Common.PATH_PREF).mkdirs();
        // The macro file is written under Common.PATH_PREF; the test later expects a copy of it
        // under Common.PATH_FILES.
        try (FileOutputStream out = new FileOutputStream(new File(Common.PATH_PREF, "my_prefs_macro.xml"))) {
            out.write("<map />".getBytes());
        }
        pref.edit().remove("update").commit();

        // With the module hooks loaded for this package, the banner stays hidden and the sample
        // text gets no custom selection callback.
        XposedHost.load(app.getPackageName());
        Settings settings = open();
        assertEquals(View.GONE, settings.findViewById(R.id.warningXposed).getVisibility());
        assertNull(((TextView) settings.findViewById(R.id.test)).getCustomSelectionActionModeCallback());
        // With every hook removed, the screen sees the module as inactive and shows the banner,
        // whose text starts with reminder_header.
        XposedBridge.unhookAll();
        settings = open();
        View banner = settings.findViewById(R.id.warningXposed);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(((TextView) settings.findViewById(R.id.textWarningXposed)).getText().toString()
                .startsWith(settings.getString(R.string.reminder_header)));
        // The close control responds to a touch-down event rather than a click.
        settings.findViewById(R.id.cancelWarningXposed)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(pref.getBoolean("startup_xposed", true));
        // Dismissal is stored as startup_xposed false, so a freshly opened screen keeps the banner
        // hidden.
        assertEquals(View.GONE, open().findViewById(R.id.warningXposed).getVisibility());

        File macro = new File(Common.PATH_FILES, "my_prefs_macro.xml");
        assertEquals("<map />", new String(Files.readAllBytes(macro.toPath())));
        // The copied macro file must have the same content and be readable by other users, and the
        // blacklist file must exist there too, although the test never wrote it.
        assertTrue(Files.getPosixFilePermissions(macro.toPath()).contains(PosixFilePermission.OTHERS_READ));
        assertTrue(new File(Common.PATH_FILES, "my_prefs_blacklisted.xml").exists());
    }

    @Test
    public void sampleTextSelectionSearches() {
        Settings settings = open();
        TextView test = settings.findViewById(R.id.test);
        // Selects the first four characters; the search is expected to send "TEST" as its query.
        Selection.setSelection((Spannable) test.getText(), 0, 4);
        ActionMode.Callback callback = test.getCustomSelectionActionModeCallback();
        // An empty menu from a PopupMenu is passed to onCreateActionMode, which adds the item with
        // id Settings.ID_SEARCH; the ActionMode argument is null in both calls.
        Menu menu = new PopupMenu(settings, test).getMenu();
        callback.onCreateActionMode(null, menu);
        callback.onActionItemClicked(null, menu.findItem(Settings.ID_SEARCH));
        Intent search = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("TEST", search.getStringExtra(android.app.SearchManager.QUERY));
    }

    @Test
    public void optionsMenuOpensAboutAndDonate() {
        Settings settings = open();
        shadowOf(settings).clickMenuItem(R.id.about);
        Activity about = Robolectric.buildActivity(About.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // About's first content view must show Common.VERSION_UPDATE.
        assertTrue(text(about).contains(String.valueOf(Common.VERSION_UPDATE)));
        shadowOf(settings).clickMenuItem(R.id.donate);
        Activity donate = Robolectric.buildActivity(Donate.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals(donate.getString(R.string.donate_text), text(donate));
    }

    private static String text(Activity activity) {
        // Reads the first child of the activity's content root as a TextView.
        return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void changelogShownForAnOldUpdateUntilOk() {
        // An older stored update value makes the screen open the changelog dialog.
        pref.edit().putFloat("update", 7.0f).commit();
        open();
        AlertDialog changelog = dialog();
        assertTrue(changelog.isShowing());
        assertTrue(((TextView) changelog.findViewById(R.id.message)).getText().length() > 0);
        // Tapping the nougat header expands that section of the changelog.
        changelog.findViewById(R.id.nougat_parent).performClick();
        assertEquals(View.VISIBLE, changelog.findViewById(R.id.nougat).getVisibility());
        press(changelog, DialogInterface.BUTTON_POSITIVE);
        // Confirming stores update as 8.001, and after that a reopened screen shows no dialog.
        assertEquals(8.001f, pref.getFloat("update", 0), 0);
        ShadowDialog.reset();
        open();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void storagePromptOnceThenDictAidePanel() {
        // With both flags removed, the screen first asks about storage access.
        pref.edit().remove("perm_check_storage").remove("pref_dict_aide").commit();
        Settings settings = open();
        AlertDialog prompt = dialog();
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(WRITE_EXTERNAL_STORAGE,
                shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        // Granting request code 1 is what leads on to the DictAide panel.
        settings.onRequestPermissionsResult(1, new String[]{WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(DictAide.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        ShadowDialog.reset();
        // Reopening shows no prompt but still opens the DictAide panel.
        settings = open();
        assertNull(ShadowDialog.getLatestDialog());
        Intent panel = shadowOf(settings).getNextStartedActivity();
        assertEquals(DictAide.class.getName(), panel.getComponent().getClassName());
        DictAide dictAide = Robolectric.buildActivity(DictAide.class, panel).setup().get();
        ArrayList<View> store = new ArrayList<>();
        // The store button is found by its label text; clicking it opens a link ending in
        // Common.DICT_AIDE and finishes the panel.
        dictAide.getWindow().getDecorView().findViewsWithText(store, dictAide.getString(R.string.dict_aide_store),
                View.FIND_VIEWS_WITH_TEXT);
        store.get(0).performClick();
        assertTrue(shadowOf(dictAide).getNextStartedActivity().getDataString().endsWith(Common.DICT_AIDE));
        assertTrue(dictAide.isFinishing());
    }

    @Test
    public void bootStartsWhatIsEnabled() {
        // Only floataide is on, so boot must start ServiceFloat and nothing else; the null check
        // after it confirms ServiceClip did not start.
        pref.edit().putBoolean("copyaide", false).putBoolean("floataide", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ServiceFloat.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertNull(shadowApp.getNextStartedService());
    }
}
