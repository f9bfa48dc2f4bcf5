package com.belledor.textxposed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.InputType;
import android.widget.EditText;

import com.belledor.textxposed.core.data.RecyclerItem;
import com.belledor.textxposed.core.helper.MultiProcessSharedPreferences;
import com.belledor.textxposed.macro.PreferenceReceiver;
import com.belledor.textxposed.ui.SettingsFragment;
import com.belledor.textxposed.util.Crypt;
import com.belledor.textxposed.util.GsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Xposed framework: loads the classes assets/xposed_init lists into a host app, builds an
 * EditText there through its hooked constructor, types -Dtext into it one character at a time
 * (a password field with -Dpassword=true, the clipboard holding -Dclip if given) and prints its
 * text and caret; then loads them into this
 * app and prints whether the app sees the module active. The settings are the app's own, saved
 * first through its preferences: macros on, passwords on, "brb" and "pin" (password "secret").
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowModuleActive.class)
public class XposedHost {
    public static final String HOST = "com.example.notes";

    @Test
    public void host() throws Throwable {
        save(Arrays.asList(new RecyclerItem("brb", "be right back"), encrypted("pin", "1234", "secret")),
                "prefEnableMacro", true, "prefEnablePassword", true);
        if (System.getProperty("clip") != null) {
            ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("clip", System.getProperty("clip")));
        }
        EditText field = type(System.getProperty("text", ""), Boolean.getBoolean("password"));
        System.out.println("Field in " + HOST + ": \"" + field.getText() + "\", caret at " + field.getSelectionStart());
        load(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("Module active in the app: " + SettingsFragment.isModuleActive());
        XposedBridge.unhookAll();
    }

    /**
     * Starts packageName's process: no hooks yet, then each listed class gets initZygote and
     * handleLoadPackage.
     */
    public static void load(String packageName) throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        AppData.link(context);
        XposedBridge.unhookAll();
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = packageName;
        param.classLoader = XposedHost.class.getClassLoader();
        BufferedReader list = new BufferedReader(new InputStreamReader(context.getAssets().open("xposed_init")));
        for (String name = list.readLine(); name != null; name = list.readLine()) {
            Object module = Class.forName(name.trim()).newInstance();
            if (module instanceof IXposedHookZygoteInit) {
                ((IXposedHookZygoteInit) module).initZygote(new IXposedHookZygoteInit.StartupParam());
            }
            if (module instanceof IXposedHookLoadPackage) {
                ((IXposedHookLoadPackage) module).handleLoadPackage(param);
            }
        }
    }

    /**
     * Loads the modules into HOST, builds an EditText in HOST through its hooked constructor and
     * types text into it at the caret.
     */
    public static EditText type(String text, boolean password) throws Throwable {
        load(HOST);
        PackageInfo info = new PackageInfo();
        info.packageName = HOST;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Context host = RuntimeEnvironment.getApplication().createPackageContext(HOST, 0);
        EditText field = (EditText) XposedBridge.invokeHooked(EditText.class.getConstructor(Context.class), null, host);
        if (password) {
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        for (char c : text.toCharArray()) {
            field.getText().insert(field.getSelectionStart(), String.valueOf(c));
        }
        return field;
    }

    /**
     * Saves macros and settings (key, value, ...) through the app's preferences, as its macro
     * screens do, with the Xposed installer present; waits for the app's copy the module reads.
     */
    public static void save(List<RecyclerItem> macros, Object... settings) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppData.link(context);
        context.getFilesDir();
        PackageInfo installer = new PackageInfo();
        installer.packageName = "de.robv.android.xposed.installer";
        shadowOf(context.getPackageManager()).installPackage(installer);
        PreferenceReceiver.sharedPreferences = null;
        MultiProcessSharedPreferences.Editor editor = PreferenceReceiver.getSharedPreferences().edit();
        GsonUtils.saveList(macros, editor);
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) {
                editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            } else {
                editor.putString((String) settings[i], (String) settings[i + 1]);
            }
        }
        editor.apply();
        File copy = new File(Common.PATH_FILES, "my_prefs_macro.xml");
        byte[] saved = Files.readAllBytes(new File(Common.PATH_PREF, "my_prefs_macro.xml").toPath());
        for (int wait = 0; wait < 500 && !(copy.exists() && Arrays.equals(Files.readAllBytes(copy.toPath()), saved)); wait++) {
            Thread.sleep(10);
        }
    }

    /**
     * A macro whose replacement is encrypted with password, as the app's macro list stores it.
     */
    public static RecyclerItem encrypted(String key, String text, String password) throws Exception {
        return new RecyclerItem(key, Crypt.encrypt(text, Crypt.generateKeyFromPassword(password, "9fh4")).toString());
    }
}
