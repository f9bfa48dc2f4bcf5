/*
 * Builds the search settings screen from frag_settings_search, backed by the "my_prefs_search"
 * preferences file, and attaches click and change handlers to its entries. onCreate sets that
 * file's name and mode before inflating the XML so the inflated preferences read and write it,
 * then opens the same file for direct edits and a second file, "my_prefs", into which some toggles
 * are copied. Click handlers open dialogs that write position and size values straight into the
 * search file, or clear web view data and cookies. Change handlers copy new values into the main
 * file and return true so the preference itself also stores them. Every init helper runs before
 * the prefSearchMarsh step, so that step's early return skips nothing else.
 */
package com.belledor.textxposed.search;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.belledor.textxposed.R;
import com.belledor.textxposed.core.view.PreferenceSwitchCompat;
import com.belledor.textxposed.util.MaterialDialog;
import com.belledor.textxposed.util.Util;

public class SettingsFragmentSearch extends PreferenceFragment {

    /**
     * Search preferences file; prefEdit is one editor shared by every dialog handler, each of
     * which applies or commits after its puts.
     */
    SharedPreferences pref;
    SharedPreferences.Editor prefEdit;
    /**
     * The "my_prefs" file, written only by the listeners that copy toggle values into it.
     */
    SharedPreferences prefMain;
    SharedPreferences.Editor prefMainEdit;
    /**
     * Set to the hosting activity in onCreate; every handler uses it, so none may run before
     * onCreate.
     */
    Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        // The name and mode must be set before addPreferencesFromResource, or the inflated
        // preferences would bind to the default preferences file instead of "my_prefs_search".
        PreferenceManager prefManager = getPreferenceManager();
        prefManager.setSharedPreferencesName("my_prefs_search");
        prefManager.setSharedPreferencesMode(Context.MODE_WORLD_READABLE);

        addPreferencesFromResource(R.xml.frag_settings_search);


        // Initialise shared preferences
        pref = context.getSharedPreferences("my_prefs_search", Context.MODE_WORLD_READABLE);
        prefEdit = pref.edit();

        prefMain = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        prefMainEdit = prefMain.edit();

        // Each helper uses the result of findPreference without a null check, so every key these
        // helpers look up must exist in frag_settings_search.
        initPrefEnableFloat();
        initPrefPosition();
        initPrefDimen();
        initPrefCacheClear();
        initPrefCookieClear();
        initPrefCookieEnable();
        initPrefCookieClearExit();
        initPrefCacheClearExit();

        // The "prefSearchMarsh" switch stays visible below Android M but cannot be toggled there.
        // It is skipped where frag_settings_search has none (the main settings hold it).
        PreferenceSwitchCompat searchMarsh = (PreferenceSwitchCompat) findPreference("prefSearchMarsh");
        if (searchMarsh == null)
            return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            searchMarsh.setEnabled(false);

        // newValue is the switch's new Boolean; it enables or disables the SearchMarsh component
        // of this package without killing the app, and returning true lets the switch store the
        // value.
        searchMarsh.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                context.getPackageManager().setComponentEnabledSetting(new ComponentName("com.belledor.textxposed", "com.belledor.textxposed" + ".SearchMarsh"), (Boolean) newValue ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                return true;
            }
        });
    }

    /**
     * Installs the warning listener only below KitKat while "init_float" is true (default true).
     * The check runs once at setup, so on this screen the dialog shows on every toggle, even after
     * the positive button clears the flag, until the fragment is created again.
     */
    private void initPrefEnableFloat(){
        PreferenceSwitchCompat enableFloat = (PreferenceSwitchCompat) findPreference("prefEnableFloat");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && pref.getBoolean("init_float",true))
            enableFloat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://posts.example/overlay-warning"));
                    AlertDialog.Builder builder = MaterialDialog.warn(context,intent, R.string.warning, R.string.warning_float, R.string.read_more);
                    builder.setPositiveButton(R.string.understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            prefEdit.putBoolean("init_float",false).apply();
                        }
                    });
                    builder.show();
                    // Returning true accepts the toggle at once; the dialog only informs and does
                    // not undo the change.
                    return true;
                }
            });
    }

    private void initPrefPosition(){
        Preference choicePosition = findPreference("popupSearchPosition");
        choicePosition.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                int position = 0;

                // Position defs
                if (pref.getBoolean("positionSearchLeft",false)){
                    position = 0;
                } else if (pref.getBoolean("positionSearchRight",true)){
                    position = 1;
                }

                AlertDialog.Builder builder = MaterialDialog.basic(context,R.string.position, -1, true);
                builder.setSingleChoiceItems(R.array.positionSearchMode, position, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both flags are written together so exactly one is true after a pick, and
                        // commit writes them synchronously before the dialog closes; any other
                        // index writes nothing.
                        switch (which){
                            case 0:
                                prefEdit.putBoolean("positionSearchLeft",true);
                                prefEdit.putBoolean("positionSearchRight",false);
                                prefEdit.commit();
                                break;
                            case 1:
                                prefEdit.putBoolean("positionSearchRight",true);
                                prefEdit.putBoolean("positionSearchLeft",false);
                                prefEdit.commit();
                                break;
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                // Returning false leaves the click to the framework's default handling.
                return false;
            }
        });
    }

    /**
     * Opens a dialog with four seek bars for portrait and landscape browser height and width,
     * seeded from stored values or from the defaults 6, 8, 7 and 4.
     */
    private void initPrefDimen(){
        Preference preference = findPreference("prefBrowserDimen");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                AlertDialog.Builder builder = MaterialDialog.basic(context,R.string.dimen, -1, true);

                // Inflated with no parent because the dialog takes the view through setView.
                final View view = LayoutInflater.from(context).inflate(R.layout.dialog_settings_popup_size, null);

                final AppCompatSeekBar seekHeightPort = (AppCompatSeekBar) view.findViewById(R.id.seek_port_height);
                seekHeightPort.setProgress(pref.getInt("browser_height_port", 6));
                final AppCompatSeekBar seekWidthPort = (AppCompatSeekBar) view.findViewById(R.id.seek_port_width);
                seekWidthPort.setProgress(pref.getInt("browser_width_port", 8));

                final AppCompatSeekBar seekHeightLand = (AppCompatSeekBar) view.findViewById(R.id.seek_land_height);
                seekHeightLand.setProgress(pref.getInt("browser_height_land", 7));
                final AppCompatSeekBar seekWidthLand = (AppCompatSeekBar) view.findViewById(R.id.seek_land_width);
                seekWidthLand.setProgress(pref.getInt("browser_width_land", 4));

                builder.setView(view);

                // The four values are saved only on this button; cancel or dismissal leaves the
                // stored values as they were, since the seek bars are read nowhere else.
                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefEdit.putInt("browser_height_port", seekHeightPort.getProgress());
                        prefEdit.putInt("browser_width_port", seekWidthPort.getProgress());
                        prefEdit.putInt("browser_height_land", seekHeightLand.getProgress());
                        prefEdit.putInt("browser_width_land", seekWidthLand.getProgress());
                        prefEdit.apply();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();


                return false;
            }
        });
    }

    /**
     * Copies the checkbox into the main file under the same key, while returning true lets the
     * search file keep it too.
     */
    private void initPrefCacheClearExit(){
        CheckBoxPreference preference = (CheckBoxPreference) findPreference("prefCacheClearExit");
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                prefMainEdit.putBoolean("prefCacheClearExit",(boolean) newValue).apply();
                return true;
            }
        });
    }

    /**
     * Same copying into the main file, for the cookie switch.
     */
    private void initPrefCookieEnable(){
        PreferenceSwitchCompat preference = (PreferenceSwitchCompat) findPreference("prefEnableCookie");
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                prefMainEdit.putBoolean("prefEnableCookie",(boolean) newValue).apply();
                return true;
            }
        });
    }

    /**
     * Same copying into the main file, for the cookie-on-exit checkbox.
     */
    private void initPrefCookieClearExit(){
        CheckBoxPreference preference = (CheckBoxPreference) findPreference("prefCookieClearExit");
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                prefMainEdit.putBoolean("prefCookieClearExit",(boolean) newValue).apply();
                return true;
            }
        });
    }

    /**
     * Deletes the two web view databases by name from the app's database directory and confirms
     * with a toast; the boolean results of deleteDatabase are ignored.
     */
    private void initPrefCacheClear(){
        Preference cacheClear = findPreference("prefCacheClear");
        cacheClear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                context.deleteDatabase("webview.db");
                context.deleteDatabase("webviewCache.db");
                Toast.makeText(context, R.string.cleared, Toast.LENGTH_SHORT).show();
                return false;
            }
        });
    }

    /**
     * Cookie clearing is left to Util.clearCookies, and the toast follows it unconditionally.
     */
    private void initPrefCookieClear(){
        Preference cookieClear = findPreference("prefCookieClear");
        cookieClear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Util.clearCookies(context);

                Toast.makeText(context, R.string.cleared, Toast.LENGTH_SHORT).show();
                return false;
            }
        });
    }

    /**
     * A nested preference screen opens in its own dialog, whose decor view gets the app background
     * colour before default handling. Other preferences, and screens without a dialog, pass
     * straight through.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference != null)
            if (preference instanceof PreferenceScreen)
                if (((PreferenceScreen) preference).getDialog() != null)
                    ((PreferenceScreen) preference).getDialog().getWindow().getDecorView().setBackgroundResource(R.color.background);
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
