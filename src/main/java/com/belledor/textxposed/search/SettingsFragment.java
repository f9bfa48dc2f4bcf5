/*
 * Builds the search settings screen from an XML preference resource and wires each entry to a
 * listener that stores a value, opens a dialog or runs an action. The preference widgets persist
 * into the "my_prefs_search" file, which the fragment also reads and edits by hand through one
 * long-lived editor, while three toggles are also copied into the "my_prefs" file through a second
 * editor. onCreate must run first because it fills the context and editor fields that every
 * listener uses later. The position and size dialogs stage values on the shared editor and write
 * them when a button applies or commits. The two overrides at the end give the top list and any
 * nested screen the same divider styling.
 */
package com.belledor.textxposed.search;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.belledor.textxposed.R;
import com.belledor.textxposed.core.view.PreferenceSwitchCompat;
import com.belledor.textxposed.util.MaterialDialog;
import com.belledor.textxposed.util.Util;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Activity captured in onCreate and used by every dialog, toast, package and database call, so
     * the handlers assume the fragment is still attached when they fire.
     */
    Context context;

    /**
     * Editor on "my_prefs", used to copy the cookie and cache-on-exit toggles into that file, with
     * each change applied at once.
     */
    SharedPreferences.Editor prefMainEdit;
    /**
     * Single editor on "my_prefs_search" shared by every dialog here, so a value staged in one
     * dialog is written by whichever later apply or commit runs first.
     */
    SharedPreferences.Editor prefEdit;

    /**
     * pref reads the same file the preference widgets persist to; prefMain is the separate
     * "my_prefs" file.
     */
    SharedPreferences pref, prefMain;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.context = getActivity();
        PreferenceManager manager = getPreferenceManager();
        // The name and mode must be set before the XML is inflated; otherwise the widgets would
        // persist into the default preferences file instead of the one pref reads below.
        manager.setSharedPreferencesName("my_prefs_search");
        manager.setSharedPreferencesMode(Context.MODE_PRIVATE);

        addPreferencesFromResource(R.xml.frag_settings_search);

        pref = context.getSharedPreferences("my_prefs_search", Context.MODE_PRIVATE);
        prefEdit = pref.edit();

        prefMain = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        prefMainEdit = prefMain.edit();

        // Each init call finds its preference by key and casts it, so every key must exist in the
        // inflated XML with the matching widget type, or onCreate fails.
        initPrefEnableFloat();
        initPrefPosition();
        initPrefDimen();
        initPrefCacheClear();
        initPrefCookieClear();
        initPrefCookieEnable();
        initPrefCookieClearExit();
        initPrefCacheClearExit();
    }

    private void initPrefEnableFloat() {

        PreferenceSwitchCompat floatPref = (PreferenceSwitchCompat) findPreference("prefEnableFloat");
        // A warning is attached only below KitKat, and only while "init_float" is still true,
        // which is its default. The check runs once per fragment creation, so within this instance
        // the warning shows on every toggle even after the user confirms it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && pref.getBoolean("init_float", true)) {
            floatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {public boolean onPreferenceChange(Preference preference, Object newValue) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://posts.example/float-warning"));
                // The read-more action opens the intent. The toggle change is accepted whatever
                // the user picks, because the listener returns true.
                AlertDialog.Builder builder = MaterialDialog.warn(context, intent, R.string.warning, R.string.warning_float, R.string.read_more);
                builder.setPositiveButton(R.string.understand, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Storing false means the warning listener is not attached the next time
                        // the fragment is created.
                        prefEdit.putBoolean("init_float", false).apply();
                    }
                });
                builder.show();
                return true;
            }
            });
        }

        CheckBoxPreference searchUniversal = (CheckBoxPreference) findPreference("prefFloatUniversal");
        searchUniversal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Enables or disables the app's FloatUniversal component to match the checkbox.
                // DONT_KILL_APP keeps the running process alive while the component state changes,
                // and returning true lets the checkbox store its own value too.
                context.getPackageManager().setComponentEnabledSetting(new ComponentName("com.belledor.textxposed", "com.belledor.textxposed.FloatUniversal"), (boolean) newValue ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                return true;
            }
        });
    }

    private void initPrefPosition() {

        Preference positionPref = findPreference("popupSearchPosition");
        positionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Maps the two stored flags to a list index. Left true gives 0; otherwise right,
                // which defaults to true, gives 1. With nothing stored the dialog preselects 1,
                // and with both flags false it falls back to 0.
                int checkedItem = 0;
                if (pref.getBoolean("positionSearchLeft", false)) {
                    checkedItem = 0;
                } else if (pref.getBoolean("positionSearchRight", true)) {
                    checkedItem = 1;
                }

                AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.position, -1, true);
                builder.setSingleChoiceItems(R.array.positionSearchMode, checkedItem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Both flags are written together, so exactly one is true after
                                // any choice. commit saves synchronously and also writes anything
                                // other dialogs staged on the shared editor.
                                prefEdit.putBoolean("positionSearchLeft", true);
                                prefEdit.putBoolean("positionSearchRight", false);
                                prefEdit.commit();
                                break;
                            case 1:
                                prefEdit.putBoolean("positionSearchRight", true);
                                prefEdit.putBoolean("positionSearchLeft", false);
                                prefEdit.commit();
                                break;
                        }
                        // Picking an item closes the dialog at once, so there is no separate
                        // confirm step.
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                // Returning false reports the click as unhandled, so the framework may still apply
                // its own handling.
                return false;
            }
        });
    }

    private void initPrefDimen() {

        Preference browserPref = findPreference("prefBrowserDimen");
        browserPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {public boolean onPreferenceClick(Preference preference) {
            AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.dimen, -1, true);
            // The same size layout serves both the browser and sidebar dialogs; only the sidebar
            // dialog makes its auto height row visible.
            View v = LayoutInflater.from(context).inflate(R.layout.dialog_settings_popup_size, null);

            final AppCompatSeekBar seekHeightPort = (AppCompatSeekBar) v.findViewById(R.id.seek_port_height);
            // Seek bars start at the stored raw progress values. The defaults are 6 and 8 for
            // portrait height and width, and 7 and 4 for landscape.
            seekHeightPort.setProgress(pref.getInt("browser_height_port", 6));
            final AppCompatSeekBar seekWidthPort = (AppCompatSeekBar) v.findViewById(R.id.seek_port_width);
            seekWidthPort.setProgress(pref.getInt("browser_width_port", 8));
            final AppCompatSeekBar seekHeightLand = (AppCompatSeekBar) v.findViewById(R.id.seek_land_height);
            seekHeightLand.setProgress(pref.getInt("browser_height_land", 7));
            final AppCompatSeekBar seekWidthLand = (AppCompatSeekBar) v.findViewById(R.id.seek_land_width);
            seekWidthLand.setProgress(pref.getInt("browser_width_land", 4));
            builder.setView(v);
            // Save writes all four progress values with a single apply. This dialog stages nothing
            // before Save, so Cancel only needs to dismiss.
            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
                prefEdit.putInt("browser_height_port", seekHeightPort.getProgress());
                prefEdit.putInt("browser_width_port", seekWidthPort.getProgress());
                prefEdit.putInt("browser_height_land", seekHeightLand.getProgress());
                prefEdit.putInt("browser_width_land", seekWidthLand.getProgress());
                prefEdit.apply();
            }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
            });
            builder.show();
            return true;
        }
        });

        Preference sidebarPref = findPreference("prefSidebarDimen");
        sidebarPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {public boolean onPreferenceClick(Preference preference) {
            AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.dimen, -1, true);
            View v = LayoutInflater.from(context).inflate(R.layout.dialog_settings_popup_size, null);

            final AppCompatSeekBar seekHeightPort = (AppCompatSeekBar) v.findViewById(R.id.seek_port_height);
            // The sidebar defaults differ from the browser ones: 5 and 7 in portrait, 7 and 4 in
            // landscape.
            seekHeightPort.setProgress(pref.getInt("sidebar_height_port", 5));
            final AppCompatSeekBar seekWidthPort = (AppCompatSeekBar) v.findViewById(R.id.seek_port_width);
            seekWidthPort.setProgress(pref.getInt("sidebar_width_port", 7));
            final AppCompatSeekBar seekHeightLand = (AppCompatSeekBar) v.findViewById(R.id.seek_land_height);
            seekHeightLand.setProgress(pref.getInt("sidebar_height_land", 7));
            final AppCompatSeekBar seekWidthLand = (AppCompatSeekBar) v.findViewById(R.id.seek_land_width);
            seekWidthLand.setProgress(pref.getInt("sidebar_width_land", 4));
            final CheckedTextView checkedTextView = (CheckedTextView) v.findViewById(R.id.auto_height);
            checkedTextView.setVisibility(View.VISIBLE);
            // Auto height is stored as an int, where 1 means on and any other value means off.
            // When it is on, both height bars are disabled, so only the widths can be dragged.
            if (pref.getInt("sidebar_auto_height", 0) == 1) {
                checkedTextView.setChecked(true);
                seekHeightLand.setEnabled(false);
                seekHeightPort.setEnabled(false);
            } else {
                checkedTextView.setChecked(false);
                seekHeightLand.setEnabled(true);
                seekHeightPort.setEnabled(true);
            }
            // This only stages the flag on the shared editor. It is written when Save applies;
            // Cancel stages the stored value back, so a later apply or commit does not write it.
            checkedTextView.setOnClickListener(new View.OnClickListener() {public void onClick(View view) {
                // The check mark is toggled by hand because CheckedTextView does not change its
                // own state on click. The height bars' enabled state is kept in step with it.
                if (checkedTextView.isChecked()) {
                    checkedTextView.setChecked(false);
                    seekHeightLand.setEnabled(true);
                    seekHeightPort.setEnabled(true);
                    prefEdit.putInt("sidebar_auto_height", 0);
                } else {
                    checkedTextView.setChecked(true);
                    seekHeightLand.setEnabled(false);
                    seekHeightPort.setEnabled(false);
                    prefEdit.putInt("sidebar_auto_height", 1);
                }
            }
            });

            builder.setView(v);
            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
                // Heights are saved from the bars even while auto height disables them, so the
                // last manual heights are kept. This apply also writes the staged auto height
                // flag.
                prefEdit.putInt("sidebar_height_port", seekHeightPort.getProgress());
                prefEdit.putInt("sidebar_height_land", seekHeightLand.getProgress());
                prefEdit.putInt("sidebar_width_port", seekWidthPort.getProgress());
                prefEdit.putInt("sidebar_width_land", seekWidthLand.getProgress());
                prefEdit.apply();
            }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Overwrites the staged flag with the stored value (default 0), so toggling
                    // and then cancelling leaves the file unchanged on the next write.
                    prefEdit.putInt("sidebar_auto_height", pref.getInt("sidebar_auto_height", 0));
                    dialog.dismiss();
                }
            });
            builder.show();
            return true;
        }
        });
    }

    private void initPrefCacheClearExit() {
        CheckBoxPreference cacheClearExit = (CheckBoxPreference) findPreference("prefCacheClearExit");
        cacheClearExit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The checkbox also persists itself into "my_prefs_search" because the listener
                // returns true; this line keeps a copy in "my_prefs" under the same key.
                prefMainEdit.putBoolean("prefCacheClearExit", (boolean) newValue).apply();
                return true;
            }
        });
    }

    private void initPrefCookieEnable() {
        PreferenceSwitchCompat cookieEnable = (PreferenceSwitchCompat) findPreference("prefEnableCookie");
        cookieEnable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same copying as the cache toggle: the switch value goes into "my_prefs" as soon
                // as it changes.
                prefMainEdit.putBoolean("prefEnableCookie", (boolean) newValue).apply();
                return true;
            }
        });
    }

    private void initPrefCookieClearExit() {
        CheckBoxPreference cookieClearExit = (CheckBoxPreference) findPreference("prefCookieClearExit");
        cookieClearExit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Copies the cookie-clear-on-exit flag into "my_prefs", alongside the value the
                // checkbox stores itself.
                prefMainEdit.putBoolean("prefCookieClearExit", (boolean) newValue).apply();
                return true;
            }
        });
    }

    private void initPrefCacheClear() {
        // This local shadows the pref field, so inside this method pref is the Preference, not the
        // SharedPreferences.
        Preference pref = findPreference("prefCacheClear");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Deletes the two WebView database files from the app's private data by name.
                // deleteDatabase returns false without throwing when a file is absent, and the
                // toast shows either way.
                context.deleteDatabase("webview.db");
                context.deleteDatabase("webviewCache.db");
                Toast.makeText(context, R.string.cleared, Toast.LENGTH_SHORT).show();
                return false;
            }
        });
    }

    private void initPrefCookieClear() {
        Preference pref = findPreference("prefCookieClear");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Cookie clearing is handed to Util, and the toast shows right after the call
                // returns.
                Util.clearCookies(context);
                Toast.makeText(context, R.string.cleared, Toast.LENGTH_SHORT).show();
                return false;
            }
        });
    }

    /** Keep for subpages. to set correct background */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // A nested PreferenceScreen opens in its own dialog, which does not take on the fragment's
        // styling. The background and divider are therefore set on that dialog here.
        if (preference != null) {
            if (preference instanceof PreferenceScreen) {
                Dialog nestedDialog = ((PreferenceScreen) preference).getDialog();
                nestedDialog.getWindow().getDecorView().setBackgroundResource(R.color.background);
                ListView listView = (ListView) nestedDialog.findViewById(android.R.id.list);
                // Uses the same opaque divider colour and 2 pixel height as the top-level list in
                // onActivityCreated, so both levels match.
                listView.setDivider(new ColorDrawable(0xffdbdbdb));
                listView.setDividerHeight(2);
            }
        }
        // Returning false reports the click as unhandled, so the framework carries on with its own
        // processing.
        return false;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView can be null when no view was created. The list id is the standard one
        // PreferenceFragment uses for its entries.
        if (getView() != null) {
            ListView listView = (ListView) getView().findViewById(android.R.id.list);
            listView.setDivider(new ColorDrawable(0xffdbdbdb));
            listView.setDividerHeight(2);
        }
    }
}
