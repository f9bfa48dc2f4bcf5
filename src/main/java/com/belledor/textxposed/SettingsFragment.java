/*
 * Builds the app's settings screen from the frag_settings XML and wires its preferences to
 * dialogs, activity launches, component switches and storage writes. onCreate points the
 * preference manager at the "my_prefs" store, opens a provider-backed store and the
 * "my_prefs_blacklisted" store, then runs a fixed sequence of init methods. Each init method looks
 * up its preferences by key and attaches listeners. Those listeners share the fragment's single
 * editors, so a value put by one is written by whichever commit or apply comes next on that
 * editor. After writes to the blacklist store, its XML file is copied from Common.PATH_PREF into
 * Common.PATH_FILES, and backup and restore move the stores' XML files into and out of a zip
 * chosen through a file picker.
 */
package com.belledor.textxposed;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belledor.textxposed.core.adapter.list.ListAdapterDualCheck;
import com.belledor.textxposed.core.data.DualCheckItem;
import com.belledor.textxposed.core.helper.PreferenceReceiver;
import com.belledor.textxposed.core.view.PreferenceSwitchCompat;
import com.belledor.textxposed.define.SpeakerService;
import com.belledor.textxposed.macro.Macro;
import com.belledor.textxposed.search.Search;
import com.belledor.textxposed.ui.Settings;
import com.belledor.textxposed.util.MaterialDialog;
import com.belledor.textxposed.util.Util;
import com.belledor.textxposed.xposed.XposedBlacklist;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.larswerkman.lobsterpicker.LobsterPicker;
import com.larswerkman.lobsterpicker.OnColorListener;
import com.larswerkman.lobsterpicker.sliders.LobsterOpacitySlider;
import com.larswerkman.lobsterpicker.sliders.LobsterShadeSlider;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A PreferenceFragment whose state lives in the fields below; onCreate fills them once, and the
 * listeners attached by the init methods read them on later clicks.
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * Host activity, captured in onCreate; every dialog, intent and file call below uses it, so
     * none of the listeners may run before onCreate has stored it.
     */
    Context context;
    /**
     * pref reads "my_prefs", the store the XML preferences also persist to; prefXposed reads
     * "my_prefs_blacklisted", whose file is copied to Common.PATH_FILES after its writes.
     */
    SharedPreferences pref, prefXposed;
    /**
     * Store reached through PreferenceReceiver under the MacroPrefProvider name; in this fragment
     * only the speak switches write to it.
     */
    PreferenceReceiver.SharedPreferences prefProvider;
    /**
     * Single editors shared by all listeners: a put stays pending in the editor until a later
     * commit or apply on that same editor, even one made by another listener for another key.
     */
    SharedPreferences.Editor prefEdit, prefXposedEdit;
    PreferenceReceiver.SharedPreferences.Editor prefProviderEdit;
    /**
     * Summary last shown for the default view, read from default_view_summary with "English" as
     * the fallback when the key is absent.
     */
    String defaultViewSummary;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured first because the shared preference calls and every init method below read
        // context.
        context = getActivity();

        PreferenceManager prefM = getPreferenceManager();
        // The name and mode must be set before addPreferencesFromResource, so the XML preferences
        // persist into "my_prefs", the same file that pref reads and prefEdit writes.
        prefM.setSharedPreferencesName("my_prefs");
        prefM.setSharedPreferencesMode(Context.MODE_PRIVATE);
        // Opened directly so code outside the preference widgets can read and edit the same values
        // the widgets store.
        pref = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        prefEdit = pref.edit();

        // The editor is created once here and reused by the speak switches, which write with
        // apply.
        prefProvider = PreferenceReceiver.getSharedPreferences(context, "com.belledor.textxposed.MacroPrefProvider");
        prefProviderEdit = prefProvider.edit();

        // The blacklist store is kept apart from "my_prefs" because its XML file is the one copied
        // to Common.PATH_FILES after changes.
        prefXposed = context.getSharedPreferences("my_prefs_blacklisted", Context.MODE_PRIVATE);
        prefXposedEdit = prefXposed.edit();

        // Inflates the preference tree; every init method below calls findPreference with keys
        // that must exist in frag_settings, otherwise the returned null is dereferenced on the
        // next call.
        addPreferencesFromResource(R.xml.frag_settings);

        // The default-view dialog reads view_choice only when clicked, by which time
        // initPrefViewChoice, run after it here, has already seeded and committed that set on a
        // first launch.
        initialisePrefDoubleTap();
        initialisePrefEnforceAction();
        initialisePrefViewDefault();
        initPrefViewChoice();
        initPrefLivio();
        initPrefThesaurus();
        initialisePrefWikiEdit();
        initialisePrefWiktEdit();
        initPrefDimen();
        initPrefFont();
        initialisePrefGravity();
        initPrefStyle();
        initPrefExpand();
        initPrefSearch();
        initialisePrefSpeak();
        initPrefBackupRestore();

        // Runs last; it only attaches listeners to the component switches and disables the API 23
        // ones on older releases.
        switchComponents();


    }

    /**
     * Sets up the blacklist entry and the filter-type switch. The click behaviour is fixed when
     * this runs: error toast when the module is inactive, a one-time caution dialog, or a direct
     * launch of XposedBlacklist.
     */
    private void initialisePrefDoubleTap() {
        final Preference doubleTapBlacklist = findPreference("doubleTapBlacklist");
        PreferenceSwitchCompat filterType = (PreferenceSwitchCompat) findPreference("doubleTapBlacklistType");
        // True until the caution dialog has been shown once; an absent key counts as true, so a
        // fresh install sees the warning.
        boolean blacklistInit = pref.getBoolean("blacklisted_init_doubletap", true);

        // isModuleActive returns false as written, so this branch is the one taken: clicks only
        // toast an error and the filter-type switch is disabled.
        if (!isModuleActive()) {
            doubleTapBlacklist.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Toast.makeText(context, R.string.error_xposed, Toast.LENGTH_SHORT).show();
                    // Returning false leaves the click unconsumed, so the framework goes on to
                    // onPreferenceTreeClick and any intent set on the preference in the XML.
                    return false;
                }
            });
            filterType.setEnabled(false);
        } else {
            // The flag is cleared on the first click, but this listener stays attached, so later
            // clicks keep showing the warning until the fragment is created again and the else
            // branch is chosen.
            if (blacklistInit) {
                doubleTapBlacklist.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        prefEdit.putBoolean("blacklisted_init_doubletap", false).commit();
                        // MaterialDialog.warn receives XposedBlacklist.class along with the
                        // caution texts; the dialog itself is built by that helper.
                        AlertDialog.Builder builder = MaterialDialog.warn(context, XposedBlacklist.class,
                                R.string.caution_header, R.string.caution_body, R.string.filter);
                        builder.show();
                        return false;
                    }
                });
            } else {
                doubleTapBlacklist.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(context, XposedBlacklist.class);
                        context.startActivity(intent);
                        // The hold animation is used for both the entering and the exiting side of
                        // the transition.
                        getActivity().overridePendingTransition(R.anim.hold, R.anim.hold);

                        return false;
                    }
                });
            }

            // The filter type is stored as the string "blacklist" or "whitelist"; an absent key
            // counts as blacklist, and any value other than "blacklist" gets the whitelist texts.
            if (prefXposed.getString("filterType", "blacklist").equals("blacklist")) {
                filterType.setSummary(R.string.filter_summary_blacklist);
                doubleTapBlacklist.setTitle(R.string.double_tap_blacklist);
            } else {
                filterType.setSummary(R.string.filter_summary_whitelist);
                doubleTapBlacklist.setTitle(R.string.double_tap_whitelist);
            }

            // Switch on means blacklist and off means whitelist; the summary and the entry's title
            // follow the new state right away, before the write below.
            filterType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if ((boolean) newValue) {
                        prefXposedEdit.putString("filterType", "blacklist");
                        preference.setSummary(R.string.filter_summary_blacklist);
                        doubleTapBlacklist.setTitle(R.string.double_tap_blacklist);
                    } else {
                        prefXposedEdit.putString("filterType", "whitelist");
                        preference.setSummary(R.string.filter_summary_whitelist);
                        doubleTapBlacklist.setTitle(R.string.double_tap_whitelist);
                    }

                    // The file is copied only after commit has written it to disk, since copying
                    // first would mirror the old values. The copy runs on a new thread, and an
                    // IOException there is only logged.
                    if (prefXposedEdit.commit()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                FileChannel channelIn = null;
                                FileChannel channelOut = null;

                                try {
                                    channelIn = new FileInputStream(new File(Common.PATH_PREF, "my_prefs_blacklisted.xml")).getChannel();
                                    channelOut = new FileOutputStream(new File(Common.PATH_FILES, "my_prefs_blacklisted.xml")).getChannel();

                                    // transferTo copies the whole file from position 0;
                                    // FileOutputStream truncates the target on opening, so a
                                    // failed transfer leaves it shorter than the source or empty.
                                    channelIn.transferTo(0, channelIn.size(), channelOut);
                                } catch (IOException e) {
                                    Log.e("TA", e.toString());
                                } finally {
                                    try {
                                        if (channelIn != null) {
                                            channelIn.close();
                                        }

                                        if (channelOut != null) {
                                            channelOut.close();
                                        }
                                    } catch (IOException e) {
                                        Log.e("TA", e.toString());
                                    }
                                }
                            }
                        }).start();
                    }

                    // Returning true lets the switch accept its new checked state and persist it
                    // into "my_prefs" as well.
                    return true;
                }
            });

        }
    }

    /**
     * Shows a dialog with one row per action, each with two check boxes: whether the action is
     * enabled and whether it is enforced. Confirm writes all twelve booleans to the blacklist
     * store and mirrors its file.
     */
    private void initialisePrefEnforceAction() {
        final Preference actionItem = findPreference("actionItem");

        if (!isModuleActive()) {
            actionItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Toast.makeText(context, R.string.error_xposed, Toast.LENGTH_SHORT).show();
                    return false;
                }
            });
        } else {
            actionItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // MaterialDialog.basic receives the title, the explanatory message and false;
                    // the list view is added below that message.
                    AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.action_item, R.string.action_enforce_message, false);
                    final LinearLayout layout = new LinearLayout(context);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layout.setOrientation(LinearLayout.VERTICAL);

                    ListView listView = new ListView(context);

                    // Suffixes 1 to 6 are tied to define, dial, search, share, speak and enhanced
                    // select, in the same order as the list rows below; enable defaults to true
                    // for all six, enforce to true only for define.
                    boolean valDefine = prefXposed.getBoolean("actionEnable_1", true);
                    boolean valDial = prefXposed.getBoolean("actionEnable_2", true);
                    boolean valSearch = prefXposed.getBoolean("actionEnable_3", true);
                    boolean valShare = prefXposed.getBoolean("actionEnable_4", true);
                    boolean valSpeak = prefXposed.getBoolean("actionEnable_5", true);
                    boolean valEnhanced = prefXposed.getBoolean("actionEnable_6", true);
                    boolean valEnforceDefine = prefXposed.getBoolean("actionEnforce_1", true);
                    boolean valEnforceDial = prefXposed.getBoolean("actionEnforce_2", false);
                    boolean valEnforceSearch = prefXposed.getBoolean("actionEnforce_3", false);
                    boolean valEnforceShare = prefXposed.getBoolean("actionEnforce_4", false);
                    boolean valEnforceSpeak = prefXposed.getBoolean("actionEnforce_5", false);
                    boolean valEnforceEnhance = prefXposed.getBoolean("actionEnforce_6", false);

                    // Row order must match the key numbering, because row i is saved under suffix
                    // i + 1 in the confirm handler.
                    final ArrayList<DualCheckItem> list = new ArrayList<>();
                    list.add(new DualCheckItem(getString(R.string.button_define), valDefine, valEnforceDefine));
                    list.add(new DualCheckItem(getString(R.string.button_dial), valDial, valEnforceDial));
                    list.add(new DualCheckItem(getString(R.string.button_search), valSearch, valEnforceSearch));
                    list.add(new DualCheckItem(getString(R.string.button_share), valShare, valEnforceShare));
                    list.add(new DualCheckItem(getString(R.string.button_speak), valSpeak, valEnforceSpeak));
                    list.add(new DualCheckItem(getString(R.string.enhanced_select), valEnhanced, valEnforceEnhance));

                    // The adapter holds the rows' check states as the user edits them; the confirm
                    // handler reads them back from it.
                    final ListAdapterDualCheck listAdapterDualCheck = new ListAdapterDualCheck(context, list);

                    listView.setAdapter(listAdapterDualCheck);

                    params.setMargins(Util.px(20, context), Util.px(15, context), Util.px(20, context), Util.px(5, context));
                    layout.addView(listView, params);

                    builder.setView(layout);
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            final ArrayList<DualCheckItem> list = listAdapterDualCheck.getData();
                            // For each row, check1 goes to actionEnable_N and check2 to
                            // actionEnforce_N, with N the row index plus one; for example
                            // unticking the second box of the third row stores actionEnforce_3 as
                            // false.
                            for (int i = 0; i < list.size(); i++) {
                                DualCheckItem item = list.get(i);
                                if (item.check1) {
                                    prefXposedEdit.putBoolean("actionEnable_" + String.valueOf(i + 1), true);
                                } else {
                                    prefXposedEdit.putBoolean("actionEnable_" + String.valueOf(i + 1), false);
                                }
                            }
                            for (int i = 0; i < list.size(); i++) {
                                DualCheckItem item = list.get(i);
                                if (item.check2) {
                                    prefXposedEdit.putBoolean("actionEnforce_" + String.valueOf(i + 1), true);
                                } else {
                                    prefXposedEdit.putBoolean("actionEnforce_" + String.valueOf(i + 1), false);
                                }
                            }

                            // Mirrors the blacklist store to Common.PATH_FILES only after a
                            // successful commit; unlike the filter-type switch, this copy runs on
                            // the main thread inside the click handler.
                            if (prefXposedEdit.commit()) {

                                FileChannel channelIn = null;
                                FileChannel channelOut = null;

                                try {
                                    channelIn = new FileInputStream(new File(Common.PATH_PREF, "my_prefs_blacklisted.xml")).getChannel();
                                    channelOut = new FileOutputStream(new File(Common.PATH_FILES, "my_prefs_blacklisted.xml")).getChannel();

                                    channelIn.transferTo(0, channelIn.size(), channelOut);
                                } catch (IOException e) {
                                    Log.e("TA", e.toString());
                                } finally {
                                    try {
                                        if (channelIn != null) {
                                            channelIn.close();
                                        }

                                        if (channelOut != null) {
                                            channelOut.close();
                                        }
                                    } catch (IOException e) {
                                        Log.e("TA", e.toString());
                                    }
                                }
                            }

                            dialog.dismiss();
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    // Returning true consumes the click, so onPreferenceTreeClick is not reached
                    // for this entry.
                    return true;
                }
            });
        }
    }

    /**
     * Lets the user type the language code used for Wikipedia lookups, stored under wikiLanguage
     * and shown as the entry's summary.
     */
    private void initialisePrefWikiEdit() {
        final Preference wiki = findPreference("wikiLanguage");
        // Shows the stored code, or en when no code is stored.
        String wikiLanguage = pref.getString("wikiLanguage", "en");
        wiki.setSummary(wikiLanguage);

        wiki.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.wiki_title, -1, false);

                final LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(Util.px(18, context), Util.px(10, context), Util.px(18, context), Util.px(10, context));

                final EditText wikiEdit = new EditText(context);
                wikiEdit.setLayoutParams(params);
                wikiEdit.setBackgroundColor(Color.TRANSPARENT);
                wikiEdit.setHint(R.string.wiki_dialog_enter_code);
                wikiEdit.setHintTextColor(0xff919191);

                layout.addView(wikiEdit);

                builder.setView(layout);

                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Codes of fewer than two characters are not saved and the summary stays
                        // as it was; accepted text is stored as typed, without trimming or any
                        // other check.
                        if (wikiEdit.getText().length() > 1) {
                            prefEdit.putString("wikiLanguage", wikiEdit.getText().toString()).commit();
                            wiki.setSummary(wikiEdit.getText().toString());
                            dialog.dismiss();
                        }
                    }
                });

                // The negative button is reused to open a web page of language codes via
                // ACTION_VIEW; it does not save anything.
                builder.setNegativeButton(R.string.wiki_list_code, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://bit.ly/listwiki"));
                        context.startActivity(link);
                    }
                });

                builder.show();

                return true;
            }


        });

    }

    /**
     * Same flow as the Wikipedia code dialog, but for the wikiDLanguage key, its own title and its
     * own page of codes.
     */
    private void initialisePrefWiktEdit() {
        final Preference wikiD = findPreference("wikiDLanguage");
        String wikiDLanguage = pref.getString("wikiDLanguage", "en");
        wikiD.setSummary(wikiDLanguage);
        wikiD.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.wikiD_title, -1, false);

                final LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(Util.px(18, context), Util.px(10, context), Util.px(18, context), Util.px(10, context));

                final EditText wikiDEdit = new EditText(context);
                wikiDEdit.setLayoutParams(params);
                wikiDEdit.setBackgroundColor(Color.TRANSPARENT);
                wikiDEdit.setHint(R.string.wiki_dialog_enter_code);
                wikiDEdit.setHintTextColor(0xff919191);

                layout.addView(wikiDEdit);

                builder.setView(layout);

                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Codes shorter than two characters are ignored here as well; the entry's
                        // summary changes only when a code is saved.
                        if (wikiDEdit.getText().length() > 1) {
                            prefEdit.putString("wikiDLanguage", wikiDEdit.getText().toString()).commit();
                            wikiD.setSummary(wikiDEdit.getText().toString());
                            dialog.dismiss();
                        }
                    }
                });

                builder.setNegativeButton(R.string.wiki_list_code, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://bit.ly/listwikt"));
                        context.startActivity(link);
                    }
                });

                builder.show();

                return false;
            }


        });
    }


    /**
     * Font size is stored offset by 50: the stored value runs from 51 to 110 and is shown to the
     * user as 1 to 60.
     */
    private void initPrefFont() {
        final Preference preference = findPreference("prefDefineFont");
        // With the default 78 stored, the summary reads 28.
        preference.setSummary(String.valueOf(pref.getInt("define_font_size", 78) - 50));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preferences) {
                // Read on each click, so the dialog always opens at the last saved size.
                final int fontVal = pref.getInt("define_font_size", 78);
                AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.font_size, -1, false);

                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(Util.px(10, context), Util.px(10, context), Util.px(10, context), Util.px(5, context));

                final TextView textView = new TextView(context);
                textView.setLayoutParams(params);
                textView.setGravity(Gravity.CENTER);

                textView.setText(String.valueOf(fontVal - 50));


                final AppCompatSeekBar seekBar = new AppCompatSeekBar(context);
                seekBar.setLayoutParams(params);
                // Progress 0 to 59 maps to stored 51 to 110 (progress + 51) and to shown 1 to 60
                // (progress + 1); for example stored 78 gives progress 27 and label 28.
                seekBar.setMax(59);
                seekBar.setProgress(fontVal - 51);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The label follows the bar live; nothing is stored until the OK button is
                        // pressed.
                        textView.setText(String.valueOf(progress + 1));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                layout.addView(textView);
                layout.addView(seekBar);

                builder.setPositiveButton(R.string.okk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefEdit.putInt("define_font_size", seekBar.getProgress() + 51);
                        prefEdit.commit();
                        // The summary is read back from pref after the commit, so it shows the
                        // value actually stored.
                        preference.setSummary(String.valueOf(pref.getInt("define_font_size", 78) - 50));
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setView(layout);

                builder.show();

                return false;
            }
        });
    }

    /**
     * Four seek bars inflated from dialog_settings_popup_size edit portrait and landscape height
     * and width; their ranges come from that layout, and the raw progress is what gets stored.
     */
    private void initPrefDimen() {
        final Preference preference = findPreference("prefDefineDimen");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.dimen, -1, true);
                View view = LayoutInflater.from(context).inflate(R.layout.dialog_settings_popup_size, null);

                final AppCompatSeekBar seekHeightPort = (AppCompatSeekBar) view.findViewById(R.id.seek_port_height);
                // Defaults when unset: portrait 6 high and 8 wide, landscape 7 high and 6 wide.
                seekHeightPort.setProgress(pref.getInt("define_height_port", 6));

                final AppCompatSeekBar seekWidthPort = (AppCompatSeekBar) view.findViewById(R.id.seek_port_width);
                seekWidthPort.setProgress(pref.getInt("define_width_port", 8));

                final AppCompatSeekBar seekHeightLand = (AppCompatSeekBar) view.findViewById(R.id.seek_land_height);
                seekHeightLand.setProgress(pref.getInt("define_height_land", 7));

                final AppCompatSeekBar seekWidthLand = (AppCompatSeekBar) view.findViewById(R.id.seek_land_width);
                seekWidthLand.setProgress(pref.getInt("define_width_land", 6));

                builder.setView(view);

                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefEdit.putInt("define_height_port", seekHeightPort.getProgress());
                        prefEdit.putInt("define_width_port", seekWidthPort.getProgress());
                        prefEdit.putInt("define_height_land", seekHeightLand.getProgress());
                        prefEdit.putInt("define_width_land", seekWidthLand.getProgress());
                        // apply writes to disk asynchronously, unlike the commit used by most
                        // other dialogs here; it also writes anything else pending in prefEdit.
                        prefEdit.apply();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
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
     * gravityVal holds an index from 0 to 4 into the gravityMode array, default 1; the summary is
     * chosen with the same mapping at setup and on each choice.
     */
    private void initialisePrefGravity() {
        final Preference preference = findPreference("prefDefineGravity");
        int gravityVal = pref.getInt("gravityVal", 1);
        // Values outside 0 to 4 match no case and leave the summary set in the XML unchanged.
        switch (gravityVal) {
            case 0:
                preference.setSummary(R.string.popupT);
                break;
            case 1:
                preference.setSummary(R.string.popupC);
                break;
            case 2:
                preference.setSummary(R.string.popupB);
                break;
            case 3:
                preference.setSummary(R.string.popupL);
                break;
            case 4:
                preference.setSummary(R.string.popupR);
                break;
        }
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preferences) {
                AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.popup_gravity, -1, true);
                // The stored index preselects the row, so the order of the gravityMode array must
                // match the cases in this switch.
                builder.setSingleChoiceItems(R.array.gravityMode, pref.getInt("gravityVal", 1), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                preference.setSummary(R.string.popupT);
                                break;
                            case 1:
                                preference.setSummary(R.string.popupC);
                                break;
                            case 2:
                                preference.setSummary(R.string.popupB);
                                break;
                            case 3:
                                preference.setSummary(R.string.popupL);
                                break;
                            case 4:
                                preference.setSummary(R.string.popupR);
                                break;
                        }
                        // The index is stored as is; tapping a row saves immediately and closes
                        // the dialog, with no confirm button.
                        prefEdit.putInt("gravityVal", which).commit();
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
                return false;
            }
        });
    }

    /**
     * Edits the popup style: a basic or material choice and two colours, accent and header
     * background, each with a picker. Save stores all three and restarts the app's process.
     */
    private void initPrefStyle() {

        final Preference preference = findPreference("prefDefineStyle");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.style, -1, true);
                View view = LayoutInflater.from(context).inflate(R.layout.dialog_settings_define_style, null);
                final CheckedTextView basic = (CheckedTextView) view.findViewById(R.id.check_basic);
                final CheckedTextView material = (CheckedTextView) view.findViewById(R.id.check_material);


                // define_style_basic true, the default, checks basic; false checks material. The
                // two rows act as a radio pair because each click clears the other row.
                if (pref.getBoolean("define_style_basic", true)) {
                    basic.setChecked(true);
                } else {
                    material.setChecked(true);
                }

                basic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        material.setChecked(false);
                        basic.setChecked(true);
                    }
                });

                material.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        basic.setChecked(false);
                        material.setChecked(true);
                    }
                });


                // Tapping a colour row toggles its picker panel between visible and gone.
                final LinearLayout accent = (LinearLayout) view.findViewById(R.id.layout_color_accent);
                final LinearLayout pickerParentAccent = (LinearLayout) view.findViewById(R.id.layout_picker_accent);

                accent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pickerParentAccent.setVisibility(pickerParentAccent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                });

                final ImageView preview = (ImageView) view.findViewById(R.id.color_preview_accent);

                final EditText editColor = (EditText) view.findViewById(R.id.color_accent);
                final LobsterPicker picker = (LobsterPicker) view.findViewById(R.id.picker_accent);
                LobsterShadeSlider shade = (LobsterShadeSlider) view.findViewById(R.id.shade_accent);
                LobsterOpacitySlider opacity = (LobsterOpacitySlider) view.findViewById(R.id.opacity_accent);

                // Preview tint, picker colour, picker history and hex field all start from the
                // stored accent colour, or from the ARGB default when none is stored.
                final int colorAccent = pref.getInt("define_accent", 0xff5ec800);
                preview.setColorFilter(colorAccent);

                picker.addDecorator(shade);
                picker.addDecorator(opacity);
                picker.setHistory(colorAccent);
                picker.setColor(colorAccent);
                // Integer.toHexString drops leading zeros, so a colour with alpha below 0x10 shows
                // fewer than eight digits; the parse on save still reads it back to the same
                // value, e.g. 0x0a123456 shows as a123456 and parses back to 0x0a123456.
                editColor.setText(Integer.toHexString(colorAccent));

                // Dragging updates both the preview and the hex text, while selecting updates only
                // the text. The hex field is what gets saved, so a typed value overrides the
                // picker.
                picker.addOnColorListener(new OnColorListener() {
                    @Override
                    public void onColorChanged(int color) {
                        preview.setColorFilter(color);
                        editColor.setText(Integer.toHexString(color));
                    }

                    @Override
                    public void onColorSelected(int color) {
                        editColor.setText(Integer.toHexString(color));
                    }
                });


                final LinearLayout back = (LinearLayout) view.findViewById(R.id.layout_color_back);
                final LinearLayout pickerParentBack = (LinearLayout) view.findViewById(R.id.layout_picker_back);

                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pickerParentBack.setVisibility(pickerParentBack.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                });

                final ImageView previewBack = (ImageView) view.findViewById(R.id.color_preview_back);

                final EditText editColorBack = (EditText) view.findViewById(R.id.color_back);
                final LobsterPicker pickerBack = (LobsterPicker) view.findViewById(R.id.picker_back);
                LobsterShadeSlider shadeBack = (LobsterShadeSlider) view.findViewById(R.id.shade_back);
                LobsterOpacitySlider opacityBack = (LobsterOpacitySlider) view.findViewById(R.id.opacity_back);

                // The header background follows the same setup as the accent, with its own key and
                // default.
                final int colorBack = pref.getInt("define_header_back", 0xff7cb342);
                previewBack.setColorFilter(colorBack);

                pickerBack.addDecorator(shadeBack);
                pickerBack.addDecorator(opacityBack);
                pickerBack.setHistory(colorBack);
                pickerBack.setColor(colorBack);
                editColorBack.setText(Integer.toHexString(colorBack));

                pickerBack.addOnColorListener(new OnColorListener() {
                    @Override
                    public void onColorChanged(int color) {
                        previewBack.setColorFilter(color);
                        editColorBack.setText(Integer.toHexString(color));
                    }

                    @Override
                    public void onColorSelected(int color) {
                        editColorBack.setText(Integer.toHexString(color));
                    }
                });

                builder.setView(view);
                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        int newColor;
                        int newColorBack;
                        try {
                            // Parsed as a long because Integer.parseInt with radix 16 rejects
                            // values above 7fffffff; the cast keeps the low 32 bits. For example
                            // ff00ff00 parses to 4278255360 and casts to -16711936, which is
                            // 0xff00ff00 as an int.
                            newColor = (int) Long.parseLong(editColor.getText().toString(), 16);
                            newColorBack = (int) Long.parseLong(editColorBack.getText().toString(), 16);
                        } catch (NumberFormatException e) {
                            // an unparsable entry keeps both stored colours
                            newColor = colorAccent;
                            newColorBack = colorBack;
                            e.printStackTrace();
                        }

                        // The checked row is saved together with the colours.
                        prefEdit.putBoolean("define_style_basic", basic.isChecked());
                        prefEdit.putInt("define_accent", newColor);
                        prefEdit.putInt("define_header_back", newColorBack);
                        prefEdit.commit();

                        // After the synchronous commit, ProcessPhoenix restarts the app's process
                        // and opens Settings, so the screen is rebuilt with the new style values.
                        ProcessPhoenix.triggerRebirth(context, new Intent(context, Settings.class));
                    }

                });
                builder.show();
                return false;
            }
        });
    }

    /**
     * Seeds the enabled views on first run and shows a multi-choice list of the nine known views;
     * confirm stores the ticked names as the view_choice set.
     */
    private void initPrefViewChoice() {
        final Preference viewChoice = findPreference("viewChoice");

        // On the very first run English, Wikipedia and Wiktionary are enabled, both in the
        // view_choice set and as the vEn, vWiki and vWikiD flags; startup_values is then cleared
        // so later runs keep the user's choice. The dialog below updates only view_choice.
        Boolean startup = pref.getBoolean("startup_values", true);
        if (startup) {
            Set<String> set = new TreeSet<>();
            set.add("English");
            set.add("Wikipedia");
            set.add("Wiktionary");
            prefEdit.putStringSet("view_choice", set);
            prefEdit.putBoolean("vEn", true);
            prefEdit.putBoolean("vWiki", true);
            prefEdit.putBoolean("vWikiD", true);
            prefEdit.putBoolean("startup_values", false);
            prefEdit.commit();
        }

        viewChoice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Copies the stored set so the instance returned by getStringSet is never
                // modified.
                Set<String> set = new TreeSet<>(pref.getStringSet("view_choice", new TreeSet<String>()));

                // A TreeMap sorts its String keys, so items and checked come out in the same
                // order: Dict Aide, English, French, German, Italian, Spanish, Thesaurus,
                // Wikipedia, Wiktionary. Stored names outside these nine are dropped on the next
                // confirm.
                Map<String, Boolean> map = new TreeMap<>();
                map.put("Dict Aide", set.contains("Dict Aide"));
                map.put("English", set.contains("English"));
                map.put("French", set.contains("French"));
                map.put("German", set.contains("German"));
                map.put("Italian", set.contains("Italian"));
                map.put("Spanish", set.contains("Spanish"));
                map.put("Thesaurus", set.contains("Thesaurus"));
                map.put("Wikipedia", set.contains("Wikipedia"));
                map.put("Wiktionary", set.contains("Wiktionary"));

                final String[] items = map.keySet().toArray(new String[map.size()]);
                // The two arrays stay aligned by position; for example a stored set of English and
                // Wikipedia gives true at positions 1 and 7 only.
                final boolean[] checked = Util.toPrimitiveBooleanArray(map.values().toArray(new Boolean[map.size()]));

                AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.views, -1, false);

                builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position, boolean isChecked) {
                        // need to manually track checked items
                        checked[position] = isChecked;
                    }
                });
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // this will save the current checked states
                        TreeSet<String> set = new TreeSet<>();
                        for (int i = 0; i < checked.length; ++i)
                            if (checked[i])
                                set.add(items[i]);
                        // An empty selection stores an empty set. view_default is not adjusted
                        // here, so as an index into the sorted set it can point at a different
                        // name after the set changes.
                        prefEdit.putStringSet("view_choice", set).commit();
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
                return true;
            }
        });
    }

    /**
     * Shows the current default view as the summary and lets the user pick one of the chosen
     * views; the pick is stored both as an index and as a name.
     */
    private void initialisePrefViewDefault() {
        final Preference viewDefault = findPreference("viewDefault");

        // On first run sets view_default to 0 and clears startup_default without committing; both
        // puts stay in prefEdit and are written by its next commit, such as the one
        // initPrefViewChoice makes right after on a first run.
        Boolean startup = pref.getBoolean("startup_default", true);
        if (startup) {
            prefEdit.putInt("view_default", 0);
            prefEdit.putBoolean("startup_default", false);
        }

        defaultViewSummary = pref.getString("default_view_summary", "English");
        viewDefault.setSummary(defaultViewSummary);
        viewDefault.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // view_default is an index into the chosen views sorted with
                // Util.ALPHABETICAL_STRING, not a name; the same sort must be used here and in the
                // handler for the index to match.
                final int defaultInt = pref.getInt("view_default", 0);
                final Set<String> set = pref.getStringSet("view_choice", null);
                final List<String> list = new ArrayList<>(set);
                Collections.sort(list, Util.ALPHABETICAL_STRING);
                // Each row uses the list_item_single_choice layout, and the sorted names are the
                // rows' text.
                ListAdapter adapter = new ArrayAdapter<>(context, R.layout.list_item_single_choice, list);

                AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.view_default, -1, false);

                // Preselects the stored index; picking a row saves its index and its name as
                // default_view_summary, then commits both and closes the dialog.
                builder.setSingleChoiceItems(adapter, defaultInt, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefEdit.putInt("view_default", which);

                        // The index is turned back into a name by comparing it with indexOf for
                        // each known name; indexOf gives -1 for a name not in the list, which
                        // never equals a row index. If the list is English, Wikipedia, Wiktionary,
                        // picking row 1 stores 1 and Wikipedia.
                        if (which == list.indexOf("Dict Aide")) {
                            viewDefault.setSummary("Dict Aide");
                            prefEdit.putString("default_view_summary", "Dict Aide");
                        } else if (which == list.indexOf("English")) {
                            viewDefault.setSummary("English");
                            prefEdit.putString("default_view_summary", "English");
                        } else if (which == list.indexOf("French")) {
                            viewDefault.setSummary("French");
                            prefEdit.putString("default_view_summary", "French");
                        } else if (which == list.indexOf("German")) {
                            viewDefault.setSummary("German");
                            prefEdit.putString("default_view_summary", "German");
                        } else if (which == list.indexOf("Italian")) {
                            viewDefault.setSummary("Italian");
                            prefEdit.putString("default_view_summary", "Italian");
                        } else if (which == list.indexOf("Spanish")) {
                            viewDefault.setSummary("Spanish");
                            prefEdit.putString("default_view_summary", "Spanish");
                        } else if (which == list.indexOf("Thesaurus")) {
                            viewDefault.setSummary("Thesaurus");
                            prefEdit.putString("default_view_summary", "Thesaurus");
                        } else if (which == list.indexOf("Wikipedia")) {
                            viewDefault.setSummary("Wikipedia");
                            prefEdit.putString("default_view_summary", "Wikipedia");
                        } else if (which == list.indexOf("Wiktionary")) {
                            viewDefault.setSummary("Wiktionary");
                            prefEdit.putString("default_view_summary", "Wiktionary");
                        }

                        prefEdit.commit();
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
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
     * Offers five languages and opens the customise screen of the matching language-pack app, or,
     * when no app handles the intent, a dialog that opens that pack's store page.
     */
    private void initPrefLivio() {
        Preference preference = findPreference("livioCustomise");

        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.livio, -1, true);
                CharSequence[] items = {getString(R.string.English), getString(R.string.French), getString(R.string.German), getString(R.string.Italian), getString(R.string.Spanish)};
                // -1 means no row is preselected, so any tap is a fresh choice.
                builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The intent is pinned to one package so only that language pack
                                // can answer it; the store address is built from the same locale
                                // suffix, e.g. row 2 appends de_DE to both.
                                Intent intent = new Intent("livio.intent.action.CUSTOMIZEVIEW");
                                final StringBuilder stringBuilder = new StringBuilder("https://play.google.com/store/apps/details?id=livio.pack.lang.");
                                switch (which) {
                                    case 0:
                                        intent.setPackage("livio.pack.lang.en_US");
                                        stringBuilder.append("en_US");
                                        break;
                                    case 1:
                                        intent.setPackage("livio.pack.lang.fr_FR");
                                        stringBuilder.append("fr_FR");
                                        break;
                                    case 2:
                                        intent.setPackage("livio.pack.lang.de_DE");
                                        stringBuilder.append("de_DE");
                                        break;
                                    case 3:
                                        intent.setPackage("livio.pack.lang.it_IT");
                                        stringBuilder.append("it_IT");
                                        break;
                                    case 4:
                                        intent.setPackage("livio.pack.lang.es_ES");
                                        stringBuilder.append("es_ES");
                                        break;
                                }
                                dialog.dismiss();
                                // queryIntentActivities with MATCH_DEFAULT_ONLY checks that some
                                // activity accepts the intent before startActivity is called; an
                                // empty or null result leads to the download dialog.
                                List<ResolveInfo> lri = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                if ((lri != null) && (lri.size() > 0)) {
                                    startActivity(intent);
                                } else {
                                    // This builder shadows the outer one and uses the plain
                                    // AlertDialog.Builder, not MaterialDialog, so it does not
                                    // share the other dialogs' styling.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(getString(R.string.livio_error_download));

                                    builder.setPositiveButton(R.string.downlaod, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent play = new Intent(Intent.ACTION_VIEW, Uri.parse(stringBuilder.toString()));
                                            startActivity(play);
                                        }
                                    });

                                    // Cancel has an empty handler; the dialog button still closes
                                    // the dialog.
                                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    builder.show();
                                }
                            }
                        }

                );

                builder.show();
                return true;
            }
        });
    }

    /**
     * Wires three entries: one opens a web page for getting an API key, one copies the app's store
     * address to the clipboard, and one stores a key typed by the user.
     */
    private void initPrefThesaurus() {

        Preference get = findPreference("getKey");
        get.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://bit.ly/1zG2uTL")));
                return false;
            }
        });

        final Preference link = findPreference("linkPlayTX");
        // The clipboard service is fetched once here and reused by every click on the link entry.
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        link.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Each click replaces the primary clip with the address, labelled "link"; no toast
                // or other feedback is shown.
                clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://play.google.com/store/apps/details?id=com.belledor.textxposed"));

                return false;

            }
        });

        Preference enter = findPreference("enterKey");
        enter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.thesaurus_api_key, -1, false);

                final LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // These margins are given as raw pixel numbers, unlike the Util.px values used by
                // the other dialogs.
                params.setMargins(20, 0, 20, 0);

                final EditText editKey = new EditText(context);
                editKey.setLayoutParams(params);

                layout.addView(editKey);

                builder.setView(layout);

                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Keys shorter than two characters are not saved; accepted text is stored
                        // under keyThesaurus as typed and is not shown in any summary.
                        if (editKey.getText().length() > 1) {
                            prefEdit.putString("keyThesaurus", editKey.getText().toString()).commit();
                            dialog.dismiss();
                        }
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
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
     * Opens Macro in a new task with the hold animation on both sides; returning false lets the
     * click continue to onPreferenceTreeClick.
     */
    public void initPrefExpand() {
        Preference expand = findPreference("expand");
        expand.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                context.startActivity(new Intent(context, Macro.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                getActivity().overridePendingTransition(R.anim.hold, R.anim.hold);
                return false;
            }
        });
    }

    /**
     * Same launch pattern as initPrefExpand, for the Search activity.
     */
    private void initPrefSearch() {
        Preference search = findPreference("search");
        search.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                context.startActivity(new Intent(context, Search.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                getActivity().overridePendingTransition(R.anim.hold, R.anim.hold);
                return false;
            }
        });
    }

    /**
     * Sets up the text-to-speech settings entry and the three speak switches, which mirror their
     * values into the provider store.
     */
    private void initialisePrefSpeak() {
        Preference speak = findPreference("speakSettings");
        // speech_change_init is cleared as soon as this runs, before any click, so the reminder
        // listener is only installed during the first creation of this fragment; every later
        // creation installs the direct launch.
        boolean initChangeSpeech = pref.getBoolean("speech_change_init", true);
        if (initChangeSpeech) {
            prefEdit.putBoolean("speech_change_init", false).commit();
            speak.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // setCancelable(false) stops back presses and outside touches from closing the
                    // reminder; MaterialDialog.warn receives the text-to-speech settings action
                    // string along with the texts.
                    AlertDialog.Builder builder = MaterialDialog.warn(context, "com.android.settings.TTS_SETTINGS", R.string.reminder, R.string.speak_init, R.string.understand);
                    builder.setCancelable(false);
                    builder.show();
                    return false;
                }
            });
        } else {
            speak.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the system text-to-speech settings by action string, in a new task.
                    context.startActivity(new Intent("com.android.settings.TTS_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return false;
                }
            });
        }

        // The speak switches write to the provider store with apply, and returning true also lets
        // each switch keep its own value in my_prefs.
        PreferenceSwitchCompat alive = (PreferenceSwitchCompat) findPreference("speakAlive");
        alive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                prefProviderEdit.putBoolean("speak_alive", (Boolean) o).apply();
                if (!((Boolean) o)) {
                    // Turning the switch off stops SpeakerService at once; turning it on starts
                    // nothing here.
                    context.stopService(new Intent(context, SpeakerService.class));
                }
                return true;
            }
        });

        PreferenceSwitchCompat toast = (PreferenceSwitchCompat) findPreference("speakToast");
        toast.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                prefProviderEdit.putBoolean("speak_toast", (Boolean) o).apply();
                return true;
            }
        });

        PreferenceSwitchCompat stop = (PreferenceSwitchCompat) findPreference("speakStop");
        stop.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                prefProviderEdit.putBoolean("speak_stop", (Boolean) newValue).apply();
                // From API 23 on, drawing over other apps needs a permission the user grants in
                // system settings; when it is missing, the overlay settings page for this package
                // opens. The switch is accepted either way.
                if ((boolean) newValue) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (!android.provider.Settings.canDrawOverlays(context)) {
                            startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }
                }
                return true;
            }
        });

    }

    /**
     * Each switch enables or disables one of the app's own components through PackageManager with
     * DONT_KILL_APP, so the running app is not killed by the change. The components are named by
     * fixed class strings in this package.
     */
    private void switchComponents() {
        final PreferenceSwitchCompat copy = (PreferenceSwitchCompat) findPreference("clipboard");


        final CheckBoxPreference copyBrowser = (CheckBoxPreference) findPreference("copyBrowser");
        final CheckBoxPreference copyShare = (CheckBoxPreference) findPreference("copyShare");

        final PreferenceSwitchCompat shareDefine = (PreferenceSwitchCompat) findPreference("shareDefine");
        final PreferenceSwitchCompat shareEnhanced = (PreferenceSwitchCompat) findPreference("shareEnhanced");
        final PreferenceSwitchCompat shareDial = (PreferenceSwitchCompat) findPreference("shareDial");
        final PreferenceSwitchCompat shareEnhancedSearch = (PreferenceSwitchCompat) findPreference("shareSearch");
        final PreferenceSwitchCompat shareOpen = (PreferenceSwitchCompat) findPreference("open");
        final PreferenceSwitchCompat shareSpeak = (PreferenceSwitchCompat) findPreference("shareSpeak");

        final PreferenceSwitchCompat defineMarsh = (PreferenceSwitchCompat) findPreference("prefDefineMarsh");
        final PreferenceSwitchCompat speakMarsh = (PreferenceSwitchCompat) findPreference("prefSpeakMarsh");
        final PreferenceSwitchCompat findMarsh = (PreferenceSwitchCompat) findPreference("prefFindReplace");
        final PreferenceSwitchCompat enhancedMarsh = (PreferenceSwitchCompat) findPreference("prefEnhancedMarsh");

        // The three leading spaces indent the two child checkbox titles under the clipboard
        // switch.
        copyBrowser.setTitle("   " + getString(R.string.copy_browser));
        copyShare.setTitle("   " + getString(R.string.copy_share));

        // Below API 23 the four switches for the API 23 components are disabled; their listeners
        // are still attached, but a disabled preference cannot be toggled.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            defineMarsh.setEnabled(false);
            speakMarsh.setEnabled(false);
            findMarsh.setEnabled(false);
            enhancedMarsh.setEnabled(false);
        }

        copy.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The parent switch sets both clipboard components to the same state; it does not
                // change the checked state of the two child checkboxes.
                context.getPackageManager().setComponentEnabledSetting(new ComponentName("com.belledor.textxposed", "com.belledor.textxposed.ClipboardBrowser"), (boolean) newValue ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                context.getPackageManager().setComponentEnabledSetting(new ComponentName("com.belledor.textxposed", "com.belledor.textxposed.Clipboard"), (boolean) newValue ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                return true;
            }
        });

        copyBrowser.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Each child checkbox toggles only its own component, independently of the parent
                // switch.
                context.getPackageManager().setComponentEnabledSetting(new ComponentName("com.belledor.textxposed", "com.belledor.textxposed.ClipboardBrowser"), (boolean) newValue ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                return true;
            }
        });

        copyShare.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                context.getPackageManager().setComponentEnabledSetting(new ComponentName("com.belledor.textxposed", "com.belledor.textxposed.Clipboard"), (boolean) newValue ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                return true;
            }
        });

        shareDefine.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The remaining switches follow one pattern: true maps to
                // COMPONENT_ENABLED_STATE_ENABLED and false to COMPONENT_ENABLED_STATE_DISABLED,
                // for the component named in the call.
                context.getPackageManager().setComponentEnabledSetting(new ComponentName("com.belledor.textxposed", "com.belledor.textxposed.Define"), (boolean) newValue ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                return true;
            }
        });

        shareEnhanced.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                context.getPackageManager().setComponentEnabledSetting(new ComponentName("com.belledor.textxposed", "com.belledor.textxposed.EnhancedShare"), (boolean) newValue ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                return true;
            }
        });

        shareDial.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                context.getPackageManager().setComponentEnabledSetting(new ComponentName("com.belledor.textxposed", "com.belledor.textxposed.Dial"), (boolean) newValue ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                return true;
            }
        });

        shareEnhancedSearch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                context.getPackageManager().setComponentEnabledSetting(new ComponentName("com.belledor.textxposed", "com.belledor.textxposed.EnhancedSearch"), (boolean) newValue ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                return true;
            }
        });

        shareOpen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                context.getPackageManager().setComponentEnabledSetting(new ComponentName("com.belledor.textxposed", "com.belledor.textxposed.Open"), (boolean) newValue ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                return true;
            }
        });

        shareSpeak.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                context.getPackageManager().setComponentEnabledSetting(new ComponentName("com.belledor.textxposed", "com.belledor.textxposed.Speak"), (boolean) newValue ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                return true;
            }
        });

        defineMarsh.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The four API 23 switches use the same pattern for their own components.
                context.getPackageManager().setComponentEnabledSetting(new ComponentName("com.belledor.textxposed", "com.belledor.textxposed.DefineMarsh"), (boolean) newValue ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                return true;
            }
        });

        speakMarsh.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                context.getPackageManager().setComponentEnabledSetting(new ComponentName("com.belledor.textxposed", "com.belledor.textxposed.SpeakMarsh"), (boolean) newValue ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                return true;
            }
        });

        findMarsh.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                context.getPackageManager().setComponentEnabledSetting(new ComponentName("com.belledor.textxposed", "com.belledor.textxposed.FindMarsh"), (boolean) newValue ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                return true;
            }
        });

        enhancedMarsh.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                context.getPackageManager().setComponentEnabledSetting(new ComponentName("com.belledor.textxposed", "com.belledor.textxposed.EnhancedMarsh"), (boolean) newValue ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                return true;
            }
        });

    }

    /**
     * Backup and restore both go through fileChooser; their results arrive in onActivityResult
     * with request code 0 for backup and 1 for restore.
     */
    private void initPrefBackupRestore() {
        Preference backup = findPreference("prefBackup");
        Preference restore = findPreference("prefRestore");

        backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                fileChooser(true);
                return true;
            }
        });

        restore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                fileChooser(false);
                return true;
            }
        });

    }

    /**
     * Builds a FilePickerActivity intent: export picks a directory and may create one, import
     * picks a single file, and multiple selection is off in both cases.
     */
    private void fileChooser(boolean export) {
        Intent intent = new Intent(context, FilePickerActivity.class);
        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
        if (export) {
            intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
            intent.putExtra("nononsense.intent.MODE", FilePickerActivity.MODE_DIR);
        } else {
            intent.putExtra("nononsense.intent.MODE", FilePickerActivity.MODE_FILE);
        }
        // The picker starts at backup_path, which onActivityResult saves after each pick, or at
        // the external storage root when nothing is saved.
        intent.putExtra("nononsense.intent.START_PATH", pref.getString("backup_path", Environment.getExternalStorageDirectory().getPath()));

        // Request code 0 marks a backup and 1 a restore; onActivityResult branches on these two
        // values only.
        if (export)
            startActivityForResult(intent, 0);
        else
            startActivityForResult(intent, 1);
    }

    /**
     * Handles the picker result: 0 zips the stores into the chosen directory, 1 asks for
     * confirmation and then extracts a chosen zip over the stores and restarts the app.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers and results without data do nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                final String path = Utils.getFileForUri(uri).getPath();
                // The chosen path becomes the next start path; after a restore this is the zip
                // file itself, not its folder.
                prefEdit.putString("backup_path", path).commit();

                if (requestCode == 0) {
                    // Backup runs on a background thread: stage the XML files in
                    // Common.PATH_FILES, zip that folder's files into Backup_TA.zip in the chosen
                    // directory, delete the folder, then rebuild it through restoreXposed.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            File main = new File(Common.PATH_PREF, "my_prefs.xml");
                            File blacklist = new File(Common.PATH_PREF, "my_prefs_blacklisted.xml");
                            File floating = new File(Common.PATH_PREF, "my_prefs_float.xml");
                            File macro = new File(Common.PATH_PREF, "my_prefs_macro.xml");
                            File search = new File(Common.PATH_PREF, "my_prefs_search.xml");

                            // Only store files that exist are staged; anything else already in
                            // Common.PATH_FILES is zipped too, since the loop below takes every
                            // file in that folder.
                            new File(Common.PATH_FILES).mkdir();
                            if (main.exists()) {
                                copyFile(Common.PATH_PREF, Common.PATH_FILES, "my_prefs");
                            }
                            if (blacklist.exists()) {
                                copyFile(Common.PATH_PREF, Common.PATH_FILES, "my_prefs_blacklisted");
                            }
                            if (floating.exists()) {
                                copyFile(Common.PATH_PREF, Common.PATH_FILES, "my_prefs_float");
                            }
                            if (macro.exists()) {
                                copyFile(Common.PATH_PREF, Common.PATH_FILES, "my_prefs_macro");
                            }
                            if (search.exists()) {
                                copyFile(Common.PATH_PREF, Common.PATH_FILES, "my_prefs_search");
                            }

                            ZipOutputStream zos = null;
                            FileInputStream fis = null;
                            try {
                                // An existing Backup_TA.zip in the chosen directory is
                                // overwritten.
                                String zipFile = path + File.separator + "Backup_TA.zip";
                                File dir = new File(Common.PATH_FILES);
                                File[] files = dir.listFiles();

                                byte[] buffer = new byte[1024];
                                int len;

                                FileOutputStream fos = new FileOutputStream(zipFile);
                                zos = new ZipOutputStream(fos);

                                // Entries carry only the file name, so the archive is flat and
                                // restore writes each entry straight into Common.PATH_PREF.
                                for (File file : files) {
                                    fis = new FileInputStream(file);
                                    zos.putNextEntry(new ZipEntry(file.getName()));

                                    // Each file is copied in chunks of up to 1024 bytes; the loop
                                    // ends when read returns 0 or -1.
                                    while ((len = fis.read(buffer)) > 0) {
                                        zos.write(buffer, 0, len);
                                    }
                                    zos.closeEntry();
                                    fis.close();
                                }

                                // The staging folder is removed after zipping, which is why
                                // restoreXposed runs in finally to recreate its two mirrored
                                // files.
                                Util.deleteRecursive(Common.PATH_FILES);
                                // Toasts must be shown on the UI thread, so both the success path
                                // and the error path post through runOnUiThread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, path + File.separator + "Backup_TA.zip", Toast.LENGTH_SHORT).show();
                                    }
                                });

                            } catch (final IOException e) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } finally {
                                if (zos != null) {
                                    try {
                                        if (fis != null) fis.close();
                                        zos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Runs whether the zip step succeeded or not.
                                restoreXposed();
                            }
                        }
                    }).start();

                } else if (requestCode == 1) {
                    // Restore asks for confirmation first; only OK starts the work, on a
                    // background thread.
                    AlertDialog.Builder builder = MaterialDialog.basic(context, -1, R.string.restore_confirm, true);
                    builder.setPositiveButton(R.string.okk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // All five stores are opened and an empty edit is committed on
                                    // each; the && chain stops at the first false, and extraction
                                    // happens only when all five return true.
                                    SharedPreferences main = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
                                    SharedPreferences blacklist = context.getSharedPreferences("my_prefs_blacklisted", Context.MODE_PRIVATE);
                                    SharedPreferences floating = context.getSharedPreferences("my_prefs_float", Context.MODE_PRIVATE);
                                    SharedPreferences macro = context.getSharedPreferences("my_prefs_macro", Context.MODE_PRIVATE);
                                    SharedPreferences search = context.getSharedPreferences("my_prefs_search", Context.MODE_PRIVATE);

                                    if (main.edit().commit() && blacklist.edit().commit() && floating.edit().commit() && macro.edit().commit() && search.edit().commit()) {
                                        ZipInputStream zipStream = null;
                                        try {
                                            zipStream = new ZipInputStream(new FileInputStream(path));
                                            ZipEntry zipEntry;

                                            // Each entry is written to Common.PATH_PREF under its
                                            // own name, replacing a store file of the same name.
                                            while ((zipEntry = zipStream.getNextEntry()) != null) {
                                                File target = new File(Common.PATH_PREF, zipEntry.getName());
                                                // Entries whose name resolves outside the
                                                // preferences directory, such as ../x.xml, are
                                                // skipped instead of written.
                                                if (!isInsideDir(new File(Common.PATH_PREF), target)) {
                                                    continue;
                                                }
                                                BufferedOutputStream stream = null;
                                                try {
                                                    stream = new BufferedOutputStream(new FileOutputStream(target));
                                                    int n;
                                                    byte[] buf = new byte[8024];
                                                    // Reading the zip stream returns -1 at the end of
                                                    // the current entry, so this copies one entry at a
                                                    // time.
                                                    while ((n = zipStream.read(buf)) != -1) {
                                                        stream.write(buf, 0, n);

                                                    }

                                                } finally {
                                                    // Flushing and closing in finally keeps a failed
                                                    // write from leaving the stream open; the exception
                                                    // still ends the whole extraction through the outer
                                                    // catch.
                                                    if (stream != null) {
                                                        stream.flush();
                                                        stream.close();
                                                    }
                                                }
                                            }
                                        } catch (final IOException e) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        } finally {
                                            try {
                                                if (zipStream != null) {
                                                    zipStream.close();
                                                }
                                                // Runs even after an extraction error: the mirrored
                                                // files are rebuilt, then the process restarts into
                                                // Settings, which drops the SharedPreferences
                                                // already loaded in memory so the restored files are
                                                // read afresh.
                                                restoreXposed();
                                                ProcessPhoenix.triggerRebirth(context, new Intent(context, Settings.class));
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }).start();
                        }
                    });

                    builder.show();
                }
            }
        }
    }

    /**
     * Only when the Xposed installer package is installed: recreates Common.PATH_FILES as readable
     * by all, creates the macro and blacklist files there as readable by all, then copies both
     * from Common.PATH_PREF.
     */
    private void restoreXposed() {
        File file = new File(Common.PATH_FILES);
        boolean isXposedInstalled = Util.isPackageInstalled("de.robv.android.xposed.installer", context);
        if (isXposedInstalled) {
            file.mkdir();
            // setReadable(true, false) grants read to every user, not only the owner, while
            // setWritable(true) grants write to the owner only.
            file.setReadable(true, false);
            file.setWritable(true);

            try {
                File macroFile = new File(file, "my_prefs_macro.xml");
                // createNewFile does nothing when the file exists; the read permission set here
                // stays when the copy below truncates and rewrites the same file.
                macroFile.createNewFile();
                macroFile.setReadable(true, false);

                File blacklistFile = new File(file, "my_prefs_blacklisted.xml");
                blacklistFile.createNewFile();
                blacklistFile.setReadable(true, false);

                if (isXposedInstalled) {

                    FileChannel channelIn = null;
                    FileChannel channelOut = null;

                    try {
                        // Each copy has its own try, so a missing macro or blacklist source is
                        // only logged and the other file is still copied.
                        channelIn = new FileInputStream(new File(Common.PATH_PREF, "my_prefs_blacklisted.xml")).getChannel();
                        channelOut = new FileOutputStream(new File(Common.PATH_FILES, "my_prefs_blacklisted.xml")).getChannel();

                        channelIn.transferTo(0, channelIn.size(), channelOut);
                    } catch (IOException e) {
                        Log.e("TA", e.toString());
                    } finally {
                        try {
                            if (channelIn != null) {
                                channelIn.close();
                            }
                            if (channelOut != null) {
                                channelOut.close();
                            }
                        } catch (IOException e) {
                            Log.e("TA", e.toString());
                        }
                    }

                    try {
                        channelIn = new FileInputStream(new File(Common.PATH_PREF, "my_prefs_macro.xml")).getChannel();
                        channelOut = new FileOutputStream(new File(Common.PATH_FILES, "my_prefs_macro.xml")).getChannel();

                        channelIn.transferTo(0, channelIn.size(), channelOut);
                    } catch (IOException e) {
                        Log.e("TA", e.toString());
                    } finally {
                        try {
                            if (channelIn != null) {
                                channelIn.close();
                            }
                            if (channelOut != null) {
                                channelOut.close();
                            }
                        } catch (IOException e) {
                            Log.e("TA", e.toString());
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The base gets a trailing
     * separator first, so /a/prefs2/x.xml does not pass for base /a/prefs, and a target equal to
     * the base itself fails too. getCanonicalPath may throw IOException, which ends the restore
     * loop like a read error.
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * Copies in/pref.xml to out/pref.xml, e.g. ("A", "B", "my_prefs") copies A/my_prefs.xml to
     * B/my_prefs.xml. Errors are only logged, and the target is truncated on opening, so a failed
     * transfer can leave it partly written.
     */
    private void copyFile(String in, String out, String pref) {
        FileChannel channelIn = null;
        FileChannel channelOut = null;

        try {
            channelIn = new FileInputStream(new File(in, pref + ".xml")).getChannel();
            channelOut = new FileOutputStream(new File(out, pref + ".xml")).getChannel();

            channelIn.transferTo(0, channelIn.size(), channelOut);
        } catch (IOException e) {
            Log.e("TA", e.toString());
        } finally {
            try {
                if (channelIn != null) {
                    channelIn.close();
                }
                if (channelOut != null) {
                    channelOut.close();
                }
            } catch (IOException e) {
                Log.e("TA", e.toString());
            }
        }

    }

    /**
     * Nested PreferenceScreen entries open in their own Dialog; this adds the app toolbar with the
     * screen's title and a back button that dismisses that dialog. The result of super is not
     * used, and false is returned in every case.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);

        if (preference != null)
            if (preference instanceof PreferenceScreen) {
                final Dialog dialog = ((PreferenceScreen) preference).getDialog();
                // Gives the nested dialog's window the app background colour.
                dialog.getWindow().getDecorView().setBackgroundResource(R.color.background);

                // How the toolbar is attached depends on the list's parent: a LinearLayout takes
                // it at index 0, above the list.
                if (dialog.findViewById(android.R.id.list).getParent() instanceof LinearLayout) {
                    LinearLayout root = (LinearLayout) dialog.findViewById(android.R.id.list).getParent();
                    // Inflating with the root but without attaching gives the toolbar layout
                    // params that match the parent's type.
                    Toolbar toolbar = (Toolbar) LayoutInflater.from(context).inflate(R.layout.toolbar, root, false);
                    root.addView(toolbar, 0);

                    TextView title = (TextView) toolbar.findViewById(R.id.title);
                    title.setText(preference.getTitle());

                    ImageView navigation = (ImageView) toolbar.findViewById(R.id.nav);
                    navigation.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                } else if (dialog.findViewById(android.R.id.list).getParent() instanceof FrameLayout) {
                    // A FrameLayout would stack the toolbar over the list, so the list is moved
                    // into a new vertical LinearLayout under the toolbar, and that layout is added
                    // to the frame.
                    FrameLayout root = (FrameLayout) dialog.findViewById(android.R.id.list).getParent();
                    Toolbar toolbar = (Toolbar) LayoutInflater.from(context).inflate(R.layout.toolbar, root, false);
                    ListView listView = (ListView) dialog.findViewById(android.R.id.list);

                    LinearLayout layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.VERTICAL);

                    // The list is removed from the frame before it is added to the new layout,
                    // because a view can have only one parent.
                    root.removeView(listView);
                    layout.addView(toolbar);
                    layout.addView(listView);
                    root.addView(layout);

                    TextView title = (TextView) toolbar.findViewById(R.id.title);
                    title.setText(preference.getTitle());

                    ImageView navigation = (ImageView) toolbar.findViewById(R.id.nav);
                    navigation.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });


                }
            }
        return false;
    }

    /**
     * Once the view exists, sets the root list's top padding to Util.px(0, context) when an
     * adapter is attached, and its other sides to 0.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() != null) {
            final ListView listView = (ListView) getView().findViewById(android.R.id.list);
            final ListAdapter adapter = listView.getAdapter();
            if (adapter != null)
                listView.setPadding(0, Util.px(0, context), 0, 0);
        }
    }

    /**
     * Returns false as written, so every check in this fragment takes its inactive branch.
     */
    public static Boolean isModuleActive() {
        return false;
    }
}
