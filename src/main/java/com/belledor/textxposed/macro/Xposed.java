/*
 * When "prefEnableMacro" is on and "prefXposedDisable" is off in the copied preference file, hooks
 * every EditText constructor in each loaded package whose name lacks "systemui". It attaches a
 * TextWatcher that runs Engine.replaceText on each change. initZygote builds the blacklist, macro
 * list and engine once; handleLoadPackage relies on the pref field set there and repeats the same
 * enable check. Changed text is written back, and the cursor is moved to the position Engine
 * reports.
 */
package com.belledor.textxposed.macro;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;

import com.belledor.textxposed.Common;
import com.belledor.textxposed.core.data.RecyclerItem;
import com.belledor.textxposed.util.GsonUtils;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;
import java.util.ArrayList;

public class Xposed implements IXposedHookLoadPackage, IXposedHookZygoteInit {
    /**
     * Loaded from the file that PreferencesProvider copies into Common.PATH_FILES, and shared by
     * both hook methods.
     */
    private XSharedPreferences pref;
    private Engine engine;
    private static BlacklistHelper blacklistHelper;
    private ArrayList<RecyclerItem> macroList;

    @Override
    public void initZygote(StartupParam startupParam) throws Throwable {
        pref = new XSharedPreferences(new File(Common.PATH_FILES, "my_prefs_macro.xml"));
        // When disabled, engine and blacklistHelper stay unset; handleLoadPackage repeats this
        // test, so the hook that uses them is not installed.
        if (pref.getBoolean("prefEnableMacro", false) && !pref.getBoolean("prefXposedDisable", false)) {
            // The static helper is created once, but reload runs on every initZygote call.
            if (blacklistHelper == null) {
                blacklistHelper = new BlacklistHelper(pref);
            }
            blacklistHelper.reload();
            if (macroList == null) {
                macroList = GsonUtils.loadList(pref);
            }
            engine = new Engine(pref, this.macroList);
        }
    }

    @Override
    public void handleLoadPackage(final XC_LoadPackage.LoadPackageParam lpparam) throws Throwable {
        if (!lpparam.packageName.toLowerCase().contains("systemui") && pref.getBoolean("prefEnableMacro", false) && !pref.getBoolean("prefXposedDisable", false)) {
            /*
              EditText hook
             */
            XposedBridge.hookAllConstructors(EditText.class, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                    final EditText editText = (EditText) param.thisObject;
                    // Skips fields created in this app's own package, including its password
                    // prompt, so typing there is never rewritten.
                    if (editText.getContext().getPackageName().contains("textxposed")) {
                        return;
                    }
                    if (blacklistHelper.shouldIgnore(editText.getContext().getPackageName())) {
                        return;
                    }
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Equality with exact sums means a field whose input type carries
                            // extra flags, such as no-suggestions, is not treated as a password
                            // field.
                            boolean password = editText.getInputType() == InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                                    editText.getInputType() == InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                                    editText.getInputType() == InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                            String originalText = s.toString();
                            String text = engine.replaceText(editText.getContext(), editText, null, originalText, password);
                            // setText fires afterTextChanged again; the second pass stops unless
                            // replaceText changes the new text once more.
                            if (!originalText.equals(text)) {
                                editText.setText(text);
                                // For MultiAutoCompleteTextView the cursor is not moved to
                                // Engine's position.
                                if (!(editText instanceof MultiAutoCompleteTextView)) {
                                    editText.setSelection(engine.getCursor());
                                }
                            }
                        }
                    });
                }
            });
        }
    }
}
