/*
 * Builds the settings screen from an XML preference resource and attaches a click or change
 * handler to each entry. Each handler opens a dialog, launches another screen, turns a manifest
 * component on or off, or writes a value. Values go to three stores: the main my_prefs file; the
 * my_prefs_blacklisted file, whose XML is copied into Common.PATH_FILES after the handlers here
 * commit it; and a multi-process store for the speech switches. Yandex language lists are fetched
 * through Volley, and two static listeners holding weak references show the results. Backup zips
 * the preference XML files through a staging folder; restore unzips them and restarts the process.
 */
package com.belledor.textxposed.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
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

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belledor.textxposed.Common;
import com.belledor.textxposed.R;
import com.belledor.textxposed.core.data.RecyclerItem;
import com.belledor.textxposed.core.helper.MultiProcessSharedPreferences;
import com.belledor.textxposed.core.view.PreferenceSwitchCompat;
import com.belledor.textxposed.define.SpeakerService;
import com.belledor.textxposed.macro.Macro;
import com.belledor.textxposed.macro.PreferenceReceiver;
import com.belledor.textxposed.search.Search;
import com.belledor.textxposed.ui.picker.FilePicker;
import com.belledor.textxposed.util.GsonUtils;
import com.belledor.textxposed.util.MaterialDialog;
import com.belledor.textxposed.util.Util;
import com.belledor.textxposed.util.VolleyUtils;
import com.belledor.textxposed.xposed.XposedBlacklist;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.larswerkman.lobsterpicker.LobsterPicker;
import com.larswerkman.lobsterpicker.OnColorListener;
import com.larswerkman.lobsterpicker.sliders.LobsterOpacitySlider;
import com.larswerkman.lobsterpicker.sliders.LobsterShadeSlider;
import com.nononsenseapps.filepicker.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Set to the host activity in onCreate. Every handler and dialog below builds its views and
     * starts activities with it.
     */
    Context context;

    /**
     * The my_prefs store, which is also the file the PreferenceManager is pointed at in onCreate.
     * Values written by widgets declared in the XML and by the handlers here therefore land in one
     * file.
     */
    SharedPreferences pref;
    /**
     * One editor shared by every handler. A value put by one handler stays pending until any later
     * apply or commit on this editor writes it, whichever handler makes that call.
     */
    SharedPreferences.Editor prefEdit;

    /**
     * Store obtained from PreferenceReceiver. The speech switches write here so the values can be
     * read across processes. Its single editor is shared the same way as prefEdit.
     */
    MultiProcessSharedPreferences prefProvider;
    MultiProcessSharedPreferences.Editor prefProviderEdit;

    /**
     * The my_prefs_blacklisted store. It holds the filter type and the per-action enable and
     * enforce flags. After a successful commit, its XML is copied from Common.PATH_PREF into
     * Common.PATH_FILES.
     */
    SharedPreferences prefXposed;
    SharedPreferences.Editor prefXposedEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set on the activity before any preference view is built from the resource
        // below.
        context = getActivity();
        context.setTheme(R.style.PreferenceScreenTheme);

        // The manager's file name and mode must be set before addPreferencesFromResource. Widgets
        // declared in the XML read and persist their values through that file, which here is
        // my_prefs, the same file pref opens on the next lines.
        PreferenceManager prefM = getPreferenceManager();
        prefM.setSharedPreferencesName("my_prefs");
        prefM.setSharedPreferencesMode(Context.MODE_PRIVATE);
        pref = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        prefEdit = pref.edit();

        prefProvider = PreferenceReceiver.getSharedPreferences();
        prefProviderEdit = prefProvider.edit();

        prefXposed = context.getSharedPreferences("my_prefs_blacklisted", Context.MODE_PRIVATE);
        prefXposedEdit = prefXposed.edit();

        // Every init method below looks up keys from this resource with findPreference, so all of
        // them must run after it. A key missing from the XML returns a null Preference, and the
        // first call on it would throw.
        addPreferencesFromResource(R.xml.frag_settings);

        // Each init method installs its listeners once. Where a listener is chosen by reading a
        // flag at this point, that branch stays in place until the fragment is created again.
        initialisePrefDoubleTap();
        initialisePrefEnforceAction();
        initPrefViewDefault();
        initPrefViewChoice();
        initPrefLivio();
        initPrefThesaurus();
        initPrefYandex();
        initialisePrefWiki();
        initPrefDimen();
        initPrefFont();
        initialisePrefGravity();
        initPrefStyle();
        initPrefExpand();
        initPrefSearch();
        initPrefSpeak();
        initPrefBackupRestore();

        switchComponents();

        // The test entry opens the Test activity. Its icon is tinted like the section headers
        // below.
        Preference test = findPreference("test");
        test.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(context, Test.class));
                return true;
            }
        });

        // setIcon tints each drawable grey before assigning it. A resource that resolves to null
        // leaves its entry without an icon instead of failing.
        setIcon(findPreference("pref_define"), R.drawable.ic_pref_define);
        setIcon(findPreference("expand"), R.drawable.ic_pref_expand);
        setIcon(findPreference("search"), R.drawable.ic_pref_search);
        setIcon(findPreference("share"), R.drawable.ic_pref_share);
        setIcon(findPreference("speak"), R.drawable.ic_pref_speak);
        setIcon(findPreference("xposed"), R.drawable.ic_pref_xposed);
        setIcon(findPreference("misc"), R.drawable.ic_pref_misc);
        setIcon(test, R.drawable.ic_pref_test);
    }

    /**
     * SRC_ATOP keeps the drawable's alpha and replaces its colour, so the icon keeps its shape and
     * takes the fixed grey.
     */
    private void setIcon(Preference preference, int id) {
        Drawable drawable = ContextCompat.getDrawable(context, id);
        if (drawable != null) {
            drawable.setColorFilter(0xFF696969, PorterDuff.Mode.SRC_ATOP);
            preference.setIcon(drawable);
        }
    }

    //Double tap filter preferences
    private void initialisePrefDoubleTap() {
        // This entry opens the filter list. Its title and the type switch's summary both follow
        // the stored filter type.
        final Preference doubleTapBlacklist = findPreference("doubleTapBlacklist");
        final PreferenceSwitchCompat filterType = (PreferenceSwitchCompat) findPreference("doubleTapBlacklistType");
        // True until the first click in the active branch clears it. The flag is read only here,
        // so after that click the direct-launch listener replaces the warning only once the
        // fragment is created again.
        boolean blacklistInit = pref.getBoolean("blacklisted_init_doubletap", true);

        // When isModuleActive returns false, the entry only shows an error toast and the type
        // switch is disabled. None of the listeners that write the filter file are installed in
        // that branch.
        if (!isModuleActive()) {
            doubleTapBlacklist.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Toast.makeText(context, R.string.error_xposed, Toast.LENGTH_SHORT).show();
                    return false;
                }
            });
            filterType.setEnabled(false);
        } else {
            if (blacklistInit) {
                doubleTapBlacklist.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // commit writes the cleared flag synchronously before the warning opens.
                        // MaterialDialog.warn receives XposedBlacklist as the class it targets.
                        prefEdit.putBoolean("blacklisted_init_doubletap", false).commit();
                        AlertDialog.Builder builder = MaterialDialog.warn(context, XposedBlacklist.class, R.string.caution_header, R.string.caution_body, R.string.filter);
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
                        // The hold animation is used for both the enter and the exit side of this
                        // launch.
                        getActivity().overridePendingTransition(R.anim.hold, R.anim.hold);
                        return false;
                    }
                });
            }

            // A missing filterType counts as blacklist, so on a fresh install the switch summary
            // and the entry title start in blacklist form.
            if (prefXposed.getString("filterType", "blacklist").equals("blacklist")) {
                filterType.setSummary(R.string.filter_summary_blacklist);
                doubleTapBlacklist.setTitle(R.string.double_tap_blacklist);
            } else {
                filterType.setSummary(R.string.filter_summary_whitelist);
                doubleTapBlacklist.setTitle(R.string.double_tap_whitelist);
            }
            filterType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Switch on means blacklist and switch off means whitelist. The summary and
                    // the entry title are changed together, so both always name the same mode.
                    if ((Boolean) newValue) {
                        prefXposedEdit.putString("filterType", "blacklist");
                        preference.setSummary(R.string.filter_summary_blacklist);
                        doubleTapBlacklist.setTitle(R.string.double_tap_blacklist);
                    } else {
                        prefXposedEdit.putString("filterType", "whitelist");
                        preference.setSummary(R.string.filter_summary_whitelist);
                        doubleTapBlacklist.setTitle(R.string.double_tap_whitelist);
                    }
                    //Commit blacklist pref
                    if (prefXposedEdit.commit()) {
                        // The copy runs on its own thread. A failure is only logged, so the
                        // files-folder copy can keep the old mode even though the listener still
                        // returns true.
                        new Thread(new Runnable() {
                            public void run() {
                                FileChannel channelIn = null;
                                FileChannel channelOut = null;

                                //Copy the preference file into the files folder
                                try {
                                    // transferTo copies from position 0 for the full source size.
                                    // It overwrites the file of the same name in
                                    // Common.PATH_FILES.
                                    channelIn = new FileInputStream(new File(Common.PATH_PREF, "my_prefs_blacklisted.xml")).getChannel();
                                    channelOut = new FileOutputStream(new File(Common.PATH_FILES, "my_prefs_blacklisted.xml")).getChannel();
                                    channelIn.transferTo(0, channelIn.size(), channelOut);

                                } catch (IOException e) {
                                    Log.e("TA", e.toString());
                                } finally {
                                    try {
                                        if (channelIn != null) channelIn.close();
                                        if (channelOut != null) channelOut.close();
                                    } catch (IOException e) {
                                        Log.e("TA", e.toString());
                                    }
                                }
                            }
                        }).start();
                    }
                    // Returning true lets the switch persist its own checked state to my_prefs, in
                    // addition to the filterType written above.
                    return true;
                }
            });
        }
    }

    /**
     * This entry opens a dialog in which each text action has two flags, enable and enforce. They
     * are stored in my_prefs_blacklisted under keys numbered by action.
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
                    // MaterialDialog.basic receives -1 as its third argument. The dialog body is
                    // the container built below.
                    AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.action_item, -1, false);

                    //Container
                    LinearLayout layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.VERTICAL);

                    //Message
                    TextView textView = new TextView(context);
                    textView.setPadding(Util.px(20, context), Util.px(10, context), Util.px(20, context), Util.px(0, context));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
                    textView.setTextColor(0xFF606060);
                    textView.setText(R.string.action_enforce_message);

                    //List view
                    final ListView listView = new ListView(context);
                    listView.setPadding(Util.px(20, context), Util.px(15, context), Util.px(20, context), Util.px(0, context));

                    // Each row pairs a label with its two stored flags. Action numbers are: define
                    // 1, dial 2, search 3, share 4, speak 5, enhanced select 6, transform 7, find
                    // and replace 8, open 9. Rows appear in a different order from their numbers.
                    // Enable defaults to true for every action; enforce defaults to true only for
                    // define.
                    final ArrayList<ListAdapterDualCheck.Item> list = new ArrayList<>();
                    list.add(new ListAdapterDualCheck.Item(getString(R.string.button_define), prefAction(0, 1, true), prefAction(1, 1, true)));
                    list.add(new ListAdapterDualCheck.Item(getString(R.string.button_dial), prefAction(0, 2, true), prefAction(1, 2, false)));
                    list.add(new ListAdapterDualCheck.Item(getString(R.string.enhanced_select), prefAction(0, 6, true), prefAction(1, 6, false)));
                    list.add(new ListAdapterDualCheck.Item(getString(R.string.find_replace), prefAction(0, 8, true), prefAction(1, 8, false)));
                    list.add(new ListAdapterDualCheck.Item(getString(R.string.open), prefAction(0, 9, true), prefAction(1, 9, false)));
                    list.add(new ListAdapterDualCheck.Item(getString(R.string.button_search), prefAction(0, 3, true), prefAction(1, 3, false)));
                    list.add(new ListAdapterDualCheck.Item(getString(R.string.button_share), prefAction(0, 4, true), prefAction(1, 4, false)));
                    list.add(new ListAdapterDualCheck.Item(getString(R.string.button_speak), prefAction(0, 5, true), prefAction(1, 5, false)));
                    list.add(new ListAdapterDualCheck.Item(getString(R.string.transform), prefAction(0, 7, true), prefAction(1, 7, false)));

                    // The adapter holds this same list, and its check boxes write into the items
                    // directly. That is why the confirm handler can read the user's choices back
                    // through getData.
                    final ListAdapterDualCheck listAdapterDualCheck = new ListAdapterDualCheck(context, list);
                    listView.setAdapter(listAdapterDualCheck);

                    layout.addView(textView);
                    layout.addView(listView);

                    builder.setView(layout);

                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Labels are matched back to action numbers by comparing them with the
                            // same string resources used to build the rows. A row whose label
                            // matched none of them would be skipped without saving.
                            ArrayList<ListAdapterDualCheck.Item> list = listAdapterDualCheck.getData();
                            for (int i = 0; i < list.size(); i++) {
                                ListAdapterDualCheck.Item item = list.get(i);
                                if (getString(R.string.button_define).equals(item.item)) {
                                    prefEditAction(1, item);
                                } else if (getString(R.string.button_dial).equals(item.item)) {
                                    prefEditAction(2, item);
                                } else if (getString(R.string.enhanced_select).equals(item.item)) {
                                    prefEditAction(6, item);
                                } else if (getString(R.string.find_replace).equals(item.item)) {
                                    prefEditAction(8, item);
                                } else if (getString(R.string.open).equals(item.item)) {
                                    prefEditAction(9, item);
                                } else if (getString(R.string.button_search).equals(item.item)) {
                                    prefEditAction(3, item);
                                } else if (getString(R.string.button_share).equals(item.item)) {
                                    prefEditAction(4, item);
                                } else if (getString(R.string.button_speak).equals(item.item)) {
                                    prefEditAction(5, item);
                                } else if (getString(R.string.transform).equals(item.item)) {
                                    prefEditAction(7, item);
                                }
                            }

                            // All flags are committed in one batch, and the XML is copied to
                            // Common.PATH_FILES only on success. Unlike the filter-type switch,
                            // this copy runs on the UI thread inside the button handler.
                            if (prefXposedEdit.commit()) {
                                FileChannel channelIn = null;
                                FileChannel channelOut = null;

                                //Copy the preference file into the files folder
                                try {
                                    channelIn = new FileInputStream(new File(Common.PATH_PREF, "my_prefs_blacklisted.xml")).getChannel();
                                    channelOut = new FileOutputStream(new File(Common.PATH_FILES, "my_prefs_blacklisted.xml")).getChannel();
                                    channelIn.transferTo(0, channelIn.size(), channelOut);

                                } catch (IOException e) {
                                    Log.e("TA", e.toString());
                                } finally {
                                    try {
                                        if (channelIn != null) channelIn.close();
                                        if (channelOut != null) channelOut.close();
                                    } catch (IOException e) {
                                        Log.e("TA", e.toString());
                                    }
                                }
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
                    return true;
                }
            });
        }
    }

    /**
     * Reads actionEnable_N for mode 0 or actionEnforce_N for mode 1, where N is the action number.
     * For example, mode 1 with which 1 reads actionEnforce_1. Any other mode returns false without
     * reading.
     */
    private boolean prefAction(int mode, int which, boolean defValue) {
        boolean pref = false;

        switch (mode) {
            case 0:
                pref = prefXposed.getBoolean("actionEnable_" + String.valueOf(which), defValue);
                break;
            case 1:
                pref = prefXposed.getBoolean("actionEnforce_" + String.valueOf(which), defValue);
                break;
        }

        return pref;
    }

    /**
     * Puts both flags for one action on the shared blacklist editor without writing them. The
     * caller commits once, after every row has been put.
     */
    private void prefEditAction(int which, ListAdapterDualCheck.Item item) {
        prefXposedEdit.putBoolean("actionEnable_" + String.valueOf(which), item.check1);
        prefXposedEdit.putBoolean("actionEnforce_" + String.valueOf(which), item.check2);
    }

    //Wiki preferences
    private void initialisePrefWiki() {
        // Font offset entry. The stored offset runs from -40 to 40 and defaults to 6.
        Preference wikiFont = findPreference("wikiFont");
        wikiFont.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final int fontVal = pref.getInt("wiki_offset", 6);
                AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.font_offset, -1, false);

                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(Util.px(10, context), Util.px(10, context), Util.px(10, context), Util.px(5, context));

                final TextView textView = new TextView(context);
                textView.setLayoutParams(params);
                textView.setGravity(Gravity.CENTER);
                textView.setText(String.valueOf(fontVal));

                AppCompatSeekBar seekBar = new AppCompatSeekBar(context);
                seekBar.setLayoutParams(params);
                // A SeekBar cannot go negative, so it holds offset + 40. Max 80 covers -40 to 40,
                // and the default offset 6 sits at progress 46.
                seekBar.setMax(80);
                seekBar.setProgress(fontVal + 40);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Shows progress minus 40, which is the value OK will store.
                        textView.setText(String.valueOf(progress - 40));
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
                        // Stores progress minus 40; for example, progress 30 saves -10. Cancel
                        // leaves the stored offset unchanged.
                        prefEdit.putInt("wiki_offset", seekBar.getProgress() - 40);
                        prefEdit.apply();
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
                return true;
            }
        });

        // Wikipedia language entry. Its summary shows the current language code, which defaults to
        // en.
        Preference wiki = findPreference("wikiLanguage");
        wiki.setSummary(pref.getString("wikiLanguage", "en"));
        wiki.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.wiki_title, -1, false);

                View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_wiki, null);

                final EditText editName = (EditText) view.findViewById(R.id.edit_name);
                final EditText editCode = (EditText) view.findViewById(R.id.edit_code);
                ImageView add = (ImageView) view.findViewById(R.id.add);
                ListView listView = (ListView) view.findViewById(R.id.list);

                // The saved list is a JSON array of RecyclerItem. Here actual holds the display
                // name and replacement holds the language code.
                Type type = new TypeToken<List<RecyclerItem>>() {}.getType();
                ArrayList<RecyclerItem> list = new Gson().fromJson(pref.getString("wiki_list", ""), type);

                // Gson returns null for the empty default string. So the first time the dialog
                // opens, it shows a single English row with code en.
                if (list == null) {
                    list = new ArrayList<>();
                    list.add(new RecyclerItem("English", "en"));
                }

                // Each row is a new TextView showing name and code; convertView is not reused.
                final ArrayAdapter<RecyclerItem> adapter = new ArrayAdapter<RecyclerItem>(context, android.R.layout.simple_list_item_1, list) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        final RecyclerItem item = getItem(position);

                        TextView textView = new TextView(context);
                        textView.setPadding(Util.px(4, context), Util.px(6, context), Util.px(4, context), Util.px(6, context));
                        textView.setTextSize(16);
                        textView.setTextColor(0xFF525252);
                        textView.setText(item.actual + " - " + item.replacement);
                        return textView;
                    }
                };
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // A tap puts the row's code as wikiLanguage and updates the summary at
                        // once. The put stays on the shared editor until the next apply or commit
                        // on it.
                        prefEdit.putString("wikiLanguage", adapter.getItem(i).replacement);
                        wiki.setSummary(adapter.getItem(i).replacement);
                        Toast.makeText(context, R.string.done_button, Toast.LENGTH_SHORT).show();
                    }
                });
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // A long press removes the row from the adapter only. The saved list
                        // changes only when Save is pressed.
                        adapter.remove(adapter.getItem(i));
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                });
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A row is added at the top only when both the name and the code fields
                        // are non-empty. Duplicates are not checked.
                        if (!editName.getText().toString().isEmpty() && !editCode.getText().toString().isEmpty()) {
                            adapter.insert(new RecyclerItem(editName.getText().toString(), editCode.getText().toString()), 0);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                builder.setView(view);
                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Save serialises the adapter's current rows in the order shown. Additions
                        // and removals made in this dialog are kept only through this button.
                        List<RecyclerItem> list = new ArrayList<>();
                        for (int i = 0; i < adapter.getCount(); i++) {
                            list.add(adapter.getItem(i));
                        }
                        prefEdit.putString("wiki_list", GsonUtils.listRecyclerToJson(list));
                        prefEdit.apply();
                    }
                });
                // The neutral button opens an external page in a browser through ACTION_VIEW.
                builder.setNeutralButton(R.string.wiki_list_code, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://bit.ly/listwiki"));
                        context.startActivity(link);
                    }
                });
                builder.show();

                return true;
            }
        });

        // Wiktionary counterpart of the Wikipedia entry above. It uses wikiDLanguage for the
        // chosen code and wikt_list for the saved rows.
        final Preference wikt = findPreference("wikiDLanguage");
        wikt.setSummary(pref.getString("wikiDLanguage", "en"));
        wikt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.wikiD_title, -1, false);

                View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_wiki, null);

                final EditText editName = (EditText) view.findViewById(R.id.edit_name);
                final EditText editCode = (EditText) view.findViewById(R.id.edit_code);
                ImageView add = (ImageView) view.findViewById(R.id.add);
                ListView listView = (ListView) view.findViewById(R.id.list);

                Type type = new TypeToken<List<RecyclerItem>>() {}.getType();
                // Same parsing and English fallback as the Wikipedia list, read from wikt_list.
                ArrayList<RecyclerItem> list = new Gson().fromJson(pref.getString("wikt_list", ""), type);

                if (list == null) {
                    list = new ArrayList<>();
                    list.add(new RecyclerItem("English", "en"));
                }

                final ArrayAdapter<RecyclerItem> adapter = new ArrayAdapter<RecyclerItem>(context, android.R.layout.simple_list_item_1, list) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        final RecyclerItem item = getItem(position);

                        TextView textView = new TextView(context);
                        textView.setPadding(Util.px(4, context), Util.px(6, context), Util.px(4, context), Util.px(6, context));
                        textView.setTextSize(16);
                        textView.setTextColor(0xFF525252);
                        textView.setText(item.actual + " - " + item.replacement);
                        return textView;
                    }
                };
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // As in the Wikipedia dialog, the chosen code waits on the shared editor
                        // until a later apply or commit.
                        prefEdit.putString("wikiDLanguage", adapter.getItem(i).replacement);
                        wikt.setSummary(adapter.getItem(i).replacement);
                        Toast.makeText(context, R.string.done_button, Toast.LENGTH_SHORT).show();
                    }
                });
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                        adapter.remove(adapter.getItem(i));
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                });
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!editName.getText().toString().isEmpty() && !editCode.getText().toString().isEmpty()) {
                            adapter.insert(new RecyclerItem(editName.getText().toString(), editCode.getText().toString()), 0);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                builder.setView(view);
                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Replaces wikt_list with the rows shown now, in order.
                        List<RecyclerItem> list = new ArrayList<>();
                        for (int i = 0; i < adapter.getCount(); i++) {
                            list.add(adapter.getItem(i));
                        }
                        prefEdit.putString("wikt_list", GsonUtils.listRecyclerToJson(list));
                        prefEdit.apply();
                    }
                });
                builder.setNeutralButton(R.string.wiki_list_code, new DialogInterface.OnClickListener() {
                    @Override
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

    //Font size preference
    private void initPrefFont() {
        final Preference preference = findPreference("prefDefineFont");
        // The summary shows the stored size minus 50. With the default 78 it reads 28, and the bar
        // opens at progress 27.
        preference.setSummary(String.valueOf(pref.getInt("define_font_size", 78) - 50));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preferences) {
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

                AppCompatSeekBar seekBar = new AppCompatSeekBar(context);
                seekBar.setLayoutParams(params);
                // Progress p stores p + 51 and shows p + 1, so stored values run from 51 to 110
                // and shown values from 1 to 60. When the dialog opens, the bar sits at the stored
                // value minus 51.
                seekBar.setMax(59);
                seekBar.setProgress(fontVal - 51);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
                        // commit is synchronous, so the summary read back on the next line already
                        // reflects the new value.
                        prefEdit.putInt("define_font_size", seekBar.getProgress() + 51);
                        prefEdit.commit();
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
                return true;
            }
        });
    }

    //Popup size preference
    private void initPrefDimen() {
        // Popup size entry with four seek bars: height and width, each in portrait and landscape.
        // Their ranges come from the inflated layout.
        Preference preference = findPreference("prefDefineDimen");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.dimen, -1, true);

                View view = LayoutInflater.from(context).inflate(R.layout.dialog_settings_popup_size, null);

                AppCompatSeekBar seekHeightPort = (AppCompatSeekBar) view.findViewById(R.id.seek_port_height);
                // Defaults when unset are: portrait height 6, portrait width 8, landscape height
                // 7, landscape width 6.
                seekHeightPort.setProgress(pref.getInt("define_height_port", 6));

                AppCompatSeekBar seekWidthPort = (AppCompatSeekBar) view.findViewById(R.id.seek_port_width);
                seekWidthPort.setProgress(pref.getInt("define_width_port", 8));

                AppCompatSeekBar seekHeightLand = (AppCompatSeekBar) view.findViewById(R.id.seek_land_height);
                seekHeightLand.setProgress(pref.getInt("define_height_land", 7));

                AppCompatSeekBar seekWidthLand = (AppCompatSeekBar) view.findViewById(R.id.seek_land_width);
                seekWidthLand.setProgress(pref.getInt("define_width_land", 6));

                builder.setView(view);

                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Save stores all four raw progress values in one apply; Cancel writes
                        // none of them.
                        prefEdit.putInt("define_height_port", seekHeightPort.getProgress());
                        prefEdit.putInt("define_width_port", seekWidthPort.getProgress());
                        prefEdit.putInt("define_height_land", seekHeightLand.getProgress());
                        prefEdit.putInt("define_width_land", seekWidthLand.getProgress());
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

    //Popup view preferences
    private void initialisePrefGravity() {
        final Preference preference = findPreference("prefDefineGravity");
        // gravityVal is an index into R.array.gravityMode and defaults to 1. Each index from 0 to
        // 4 has its own summary string; any other value leaves the summary from the XML in place.
        int gravityVal = pref.getInt("gravityVal", 1);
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
        }

        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preferences) {
                AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.popup_gravity, -1, true);

                // The dialog preselects the stored index. The summary strings in the switch below
                // must follow the same order as the array's entries.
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
                        }
                        // A tap saves at once with commit and closes the dialog; there is no
                        // confirm button.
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

    //Style picker
    private void initPrefStyle() {
        Preference preference = findPreference("prefDefineStyle");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.style, -1, true);

                View view = LayoutInflater.from(context).inflate(R.layout.dialog_settings_define_style, null);

                final CheckedTextView basic = (CheckedTextView) view.findViewById(R.id.check_basic);
                final CheckedTextView material = (CheckedTextView) view.findViewById(R.id.check_material);

                // The basic style is the default. The checked option is saved with the colours on
                // Save.
                if (pref.getBoolean("define_style_basic", true)) {
                    basic.setChecked(true);
                } else {
                    material.setChecked(true);
                }
                // The two checked views act as a radio pair: clicking one checks it and unchecks
                // the other.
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

                final LinearLayout accent = (LinearLayout) view.findViewById(R.id.layout_color_accent);
                final LinearLayout pickerParentAccent = (LinearLayout) view.findViewById(R.id.layout_picker_accent);
                // Tapping the accent row shows or hides its picker block.
                accent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pickerParentAccent.setVisibility(pickerParentAccent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                });

                final ImageView preview = (ImageView) view.findViewById(R.id.color_preview_accent);
                final EditText editColor = (EditText) view.findViewById(R.id.color_accent);
                LobsterPicker picker = (LobsterPicker) view.findViewById(R.id.picker_accent);
                LobsterShadeSlider shade = (LobsterShadeSlider) view.findViewById(R.id.shade_accent);
                LobsterOpacitySlider opacity = (LobsterOpacitySlider) view.findViewById(R.id.opacity_accent);

                // The stored accent is set on the preview, the picker, its history and the hex
                // text, all before any listener is attached.
                final int colorAccent = pref.getInt("define_accent", 0xFF5EC800);
                preview.setColorFilter(colorAccent);

                picker.addDecorator(shade);
                picker.addDecorator(opacity);
                picker.setHistory(colorAccent);
                picker.setColor(colorAccent);
                // Integer.toHexString gives the unsigned hex form with no prefix. A colour with
                // full alpha gives eight digits, such as ff112233.
                editColor.setText(Integer.toHexString(colorAccent));
                // Dragging updates both the preview and the text; selecting updates only the text.
                // Save reads the text field, so a hex value typed after picking is the one stored.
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
                // The header background row uses the same toggle, picker and text pairing as the
                // accent.
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pickerParentBack.setVisibility(pickerParentBack.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                });

                final ImageView previewBack = (ImageView) view.findViewById(R.id.color_preview_back);
                final EditText editColorBack = (EditText) view.findViewById(R.id.color_back);
                LobsterPicker pickerBack = (LobsterPicker) view.findViewById(R.id.picker_back);
                LobsterShadeSlider shadeBack = (LobsterShadeSlider) view.findViewById(R.id.shade_back);
                LobsterOpacitySlider opacityBack = (LobsterOpacitySlider) view.findViewById(R.id.opacity_back);

                final int colorBack = pref.getInt("define_header_back", 0xFF7CB342);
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
                            // Parsed as a long because eight hex digits with a high alpha overflow
                            // int. The cast keeps the low 32 bits, so ff112233 becomes 0xFF112233.
                            // If either text fails to parse, both colours fall back to the values
                            // loaded when the dialog opened.
                            newColor = (int) Long.parseLong(editColor.getText().toString(), 16);
                            newColorBack = (int) Long.parseLong(editColorBack.getText().toString(), 16);
                        } catch (NumberFormatException e) {
                            newColor = colorAccent;
                            newColorBack = colorBack;
                            e.printStackTrace();
                        }

                        // The style choice and both colours are committed together. On success the
                        // process restarts into Settings; on failure a toast is shown and nothing
                        // restarts.
                        prefEdit.putBoolean("define_style_basic", basic.isChecked());
                        prefEdit.putInt("define_accent", newColor);
                        prefEdit.putInt("define_header_back", newColorBack);
                        if (prefEdit.commit()) {
                            ProcessPhoenix.triggerRebirth(context, new Intent(context, Settings.class));
                        } else {
                            Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                builder.show();

                return false;
            }
        });
    }

    //Views selection
    private void initPrefViewChoice() {
        Preference viewChoice = findPreference("viewChoice");
        // On first run, the chosen views default to English, Wikipedia and Wiktionary. They are
        // committed before any listener reads them.
        if (!pref.contains("view_choice")) {
            Set<String> set = new TreeSet<>();
            set.add("English");
            set.add("Wikipedia");
            set.add("Wiktionary");
            prefEdit.putStringSet("view_choice", set);
            prefEdit.commit();
        }
        viewChoice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Copied into a new set because the set returned by getStringSet must not be
                // modified.
                Set<String> oldSet = new TreeSet<>(pref.getStringSet("view_choice", new TreeSet<String>()));
                // Insertion order fixes the dialog rows. The stored names are fixed English keys
                // while the labels come from resources. Positions 0 to 10 here must match the
                // indices the positive button reads.
                LinkedHashMap<String, Boolean> map = new LinkedHashMap<>();

                map.put("Dict Aide", oldSet.contains("Dict Aide"));
                map.put(getString(R.string.English), oldSet.contains("English"));
                map.put(getString(R.string.French), oldSet.contains("French"));
                map.put(getString(R.string.German), oldSet.contains("German"));
                map.put(getString(R.string.Italian), oldSet.contains("Italian"));
                map.put(getString(R.string.Portuguese_BR), oldSet.contains("Portuguese(BR)"));
                map.put(getString(R.string.Spanish), oldSet.contains("Spanish"));
                map.put(getString(R.string.Thesaurus), oldSet.contains("Thesaurus"));
                map.put(getString(R.string.Wikipedia), oldSet.contains("Wikipedia"));
                map.put(getString(R.string.Wiktionary), oldSet.contains("Wiktionary"));
                map.put(getString(R.string.yandex), oldSet.contains("Yandex"));

                // Keys and values of one LinkedHashMap iterate in the same order, so items[i] and
                // checked[i] describe the same view.
                String[] items = map.keySet().toArray(new String[map.size()]);
                boolean[] checked = Util.toPrimitiveBooleanArray(map.values().toArray(new Boolean[map.size()]));

                AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.views, -1, false);

                builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Only this local array changes until Confirm is pressed; closing the
                        // dialog another way writes nothing.
                        checked[which] = isChecked;
                    }
                });

                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The saved set is rebuilt by position, mapping each index back to its
                        // fixed key. For example, checked[8] adds Wikipedia.
                        Set<String> set = new TreeSet<>();

                        if (checked[0]) set.add("Dict Aide");
                        if (checked[1]) set.add("English");
                        if (checked[2]) set.add("French");
                        if (checked[3]) set.add("German");
                        if (checked[4]) set.add("Italian");
                        if (checked[5]) set.add("Portuguese(BR)");
                        if (checked[6]) set.add("Spanish");
                        if (checked[7]) set.add("Thesaurus");
                        if (checked[8]) set.add("Wikipedia");
                        if (checked[9]) set.add("Wiktionary");
                        if (checked[10]) set.add("Yandex");

                        prefEdit.putStringSet("view_choice", set).apply();
                        dialog.dismiss();
                    }
                });
                builder.show();

                return true;
            }
        });
    }

    //Default views selection
    private void initPrefViewDefault() {
        final Preference viewDefault = findPreference("viewDefault");
        // view_default starts at 0, the first view in the filtered list.
        if (!pref.contains("view_default")) {
            prefEdit.putInt("view_default", 0).apply();
        }
        // The summary text is stored separately because view_default is only a position, and it
        // points into a list that changes with the chosen views.
        viewDefault.setSummary(pref.getString("default_view_summary", getString(R.string.English)));

        viewDefault.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Only chosen views are listed, in the same fixed order as the choice dialog. With
                // English and Wikipedia chosen, position 1 means Wikipedia.
                Set<String> set = pref.getStringSet("view_choice", new TreeSet<String>());

                final List<String> list = new ArrayList<>();
                if (set.contains("Dict Aide")) list.add("Dict Aide");
                if (set.contains("English")) list.add(getString(R.string.English));
                if (set.contains("French")) list.add(getString(R.string.French));
                if (set.contains("German")) list.add(getString(R.string.German));
                if (set.contains("Italian")) list.add(getString(R.string.Italian));
                if (set.contains("Portuguese(BR)")) list.add(getString(R.string.Portuguese_BR));
                if (set.contains("Spanish")) list.add(getString(R.string.Spanish));
                if (set.contains("Thesaurus")) list.add(getString(R.string.Thesaurus));
                if (set.contains("Wikipedia")) list.add(getString(R.string.Wikipedia));
                if (set.contains("Wiktionary")) list.add(getString(R.string.Wiktionary));
                if (set.contains("Yandex")) list.add(getString(R.string.yandex));

                final ListAdapter adapter = new ArrayAdapter<>(context, R.layout.list_item_single_choice, list);
                int defaultInt = pref.getInt("view_default", 0);

                AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.view_default, -1, false);

                builder.setSingleChoiceItems(adapter, defaultInt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saves the position and its label together, so the summary names the same
                        // view that was picked.
                        prefEdit.putInt("view_default", which);
                        viewDefault.setSummary(list.get(which));
                        prefEdit.putString("default_view_summary", list.get(which));
                        prefEdit.apply();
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

    //Livio preferences
    private void initPrefLivio() {
        Preference preference = findPreference("livioCustomise");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.livio, -1, true);

                // Positions 0 to 5 each select a language pack. The same suffix is used both for
                // the target package and for the store page address.
                CharSequence[] items = {getString(R.string.English), getString(R.string.French), getString(R.string.German), getString(R.string.Italian), getString(R.string.Portuguese_BR), getString(R.string.Spanish)};
                builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A custom action sent to an explicit package, so only the matching pack
                        // can receive it.
                        final Intent intent = new Intent("livio.intent.action.CUSTOMIZEVIEW");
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
                                intent.setPackage("livio.pack.lang.pt_BR");
                                stringBuilder.append("pt_BR");
                                break;
                            case 5:
                                intent.setPackage("livio.pack.lang.es_ES");
                                stringBuilder.append("es_ES");
                                break;
                        }

                        dialog.dismiss();
                        // The intent is launched only if an activity in that package resolves it.
                        // Otherwise a second dialog offers to open the store page for the same
                        // suffix.
                        List<ResolveInfo> lri = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (lri != null && lri.size() > 0) {
                            SettingsFragment.this.startActivity(intent);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(getString(R.string.livio_error_download));
                            builder.setPositiveButton(R.string.downlaod, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent play = new Intent(Intent.ACTION_VIEW, Uri.parse(stringBuilder.toString()));
                                    startActivity(play);
                                }
                            });
                            // Cancel does nothing beyond the default dismissal.
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder.show();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });
    }

    //Thesaurus preferences
    private void initPrefThesaurus() {
        // Opens an external page in a browser through ACTION_VIEW.
        Preference preference = findPreference("getKey");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://bit.ly/1zG2uTL")));
                return false;
            }
        });

        Preference p = findPreference("linkPlayTX");
        // Tapping linkPlayTX copies the app's store page address to the clipboard, with no
        // confirmation.
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://play.google.com/store/apps/details?id=com.belledor.textxposed"));
                return false;
            }
        });

        Preference enter = findPreference("enterKey");
        enter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.thesaurus_api_key, -1, false);

                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(Util.px(15, context), 0, Util.px(15, context), 0);

                final EditText editKey = new EditText(context);
                editKey.setLayoutParams(params);
                editKey.setBackgroundColor(Color.TRANSPARENT);
                // Pre-filled with the saved key, or empty if there is none.
                editKey.setText(pref.getString("keyThesaurus", ""));
                layout.addView(editKey);

                builder.setView(layout);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Text of fewer than two characters is not saved, so an existing key
                        // cannot be cleared through this dialog.
                        if (editKey.getText().length() > 1) {
                            prefEdit.putString("keyThesaurus", editKey.getText().toString()).commit();
                            dialog.dismiss();
                        }
                    }
                });
                builder.show();

                return false;
            }
        });
    }

    //Yandex preference
    private void initPrefYandex() {
        Preference yandex = findPreference("yandex_translate");
        yandex.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens an external page in a browser through ACTION_VIEW.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://bit.ly/2hJmXoZ")));
                return true;
            }
        });

        // Same key dialog as the thesaurus entry, including its title string, but it stores
        // key_yandex.
        Preference yandexKey = findPreference("yandex_key");
        yandexKey.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = MaterialDialog.basic(context, R.string.thesaurus_api_key, -1, false);

                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(Util.px(15, context), 0, Util.px(15, context), 0);

                final EditText editKey = new EditText(context);
                editKey.setLayoutParams(params);
                editKey.setBackgroundColor(Color.TRANSPARENT);
                editKey.setText(pref.getString("key_yandex", ""));
                layout.addView(editKey);

                builder.setView(layout);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editKey.getText().length() > 1) {
                            prefEdit.putString("key_yandex", editKey.getText().toString()).commit();
                            dialog.dismiss();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });

        Preference yandexLang = findPreference("yandex_lang");
        yandexLang.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Starts the two-step language fetch described at fetchLanguageList.
                fetchLanguageList(context, pref);
                return true;
            }
        });

    }

    /**
     * Static so the Volley listeners can call it again without holding the fragment. If no base
     * locale is saved yet, the response listener offers a base-language list. Picking one saves
     * yandex_base_locale and calls this method again, and that second pass shows the multi-choice
     * language list.
     */
    private static void fetchLanguageList(final Context context, SharedPreferences pref) {
        boolean isBaseLocaleSet = pref.contains("yandex_base_locale");

        // The progress dialog is indeterminate and cancelable. Cancelling it drops any pending
        // request tagged volley_yandex.
        final ProgressDialog progress = ProgressDialog.show(context, "", "Fetching languages", true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                VolleyUtils.getInstance(context.getApplicationContext()).cancelPendingRequests("volley_yandex");
            }
        });
        Response.Listener<JSONObject> responseListener = new YandexResponseListener(context, pref, progress, isBaseLocaleSet);
        Response.ErrorListener errorListener = new YandexErrorListener(context, progress);

        // The request address joins four parts: a base that yandex_url can override, the getLangs
        // path, the saved key, and the ui locale, which defaults to en.
        String url = pref.getString("yandex_url", "https://translate.yandex.net/api/v1.5/tr.json/") + "getLangs?key=" + pref.getString("key_yandex", "") + "&ui=" + pref.getString("yandex_base_locale", "en");
        // A null body makes JsonObjectRequest send a GET.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, null, responseListener, errorListener);
        // The tag is what lets the cancel listener above remove this request.
        VolleyUtils.getInstance(context.getApplicationContext()).addToRequestQueue(jsonObjReq, "volley_yandex");
    }

    //Expand preference
    public void initPrefExpand() {
        // Opens Macro in a new task and applies a slide-in animation on the host activity.
        Preference expand = findPreference("expand");
        expand.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                context.startActivity(new Intent(context, Macro.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.hold);
                return false;
            }
        });
    }

    //Search preference
    private void initPrefSearch() {
        // Same launch pattern as the expand entry, opening Search.
        Preference search = findPreference("search");
        search.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                context.startActivity(new Intent(context, Search.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.hold);

                return false;
            }
        });
    }

    //Text to speech preferences
    private void initPrefSpeak() {
        Preference speak = findPreference("speakSettings");

        // This first-run flag is cleared when the fragment is built, not on click. The reminder
        // listener is therefore installed only during that first build; every later build opens
        // the system text-to-speech settings directly.
        boolean initChangeSpeech = pref.getBoolean("speech_change_init", true);
        if (initChangeSpeech) {
            prefEdit.putBoolean("speech_change_init", false).commit();

            speak.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The reminder cannot be dismissed with back or an outside touch.
                    // MaterialDialog.warn receives the text-to-speech settings action as its
                    // target.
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
                    context.startActivity(new Intent("com.android.settings.TTS_SETTINGS")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return false;
                }
            });
        }

        // Each speech switch is mirrored into the multi-process store. Each listener returns true,
        // so the switch also persists its own key in my_prefs.
        PreferenceSwitchCompat alive = (PreferenceSwitchCompat) findPreference("speakAlive");
        alive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                prefProviderEdit.putBoolean("speak_alive", (boolean) o).apply();

                // Turning keep-alive off also stops SpeakerService at once.
                if (!((boolean) o)) {
                    context.stopService(new Intent(context, SpeakerService.class));
                }
                return true;
            }
        });

        PreferenceSwitchCompat toast = (PreferenceSwitchCompat) findPreference("speakToast");
        toast.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                prefProviderEdit.putBoolean("speak_toast", (boolean) o).apply();
                return true;
            }
        });

        PreferenceSwitchCompat stop = (PreferenceSwitchCompat) findPreference("speakStop");
        stop.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                prefProviderEdit.putBoolean("speak_stop", (boolean) newValue).apply();

                // On M and later, turning this on opens the overlay permission screen for this
                // package when the app cannot draw overlays yet. The switch stays on either way.
                if ((boolean) newValue && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!android.provider.Settings.canDrawOverlays(context)) {
                        startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                                Uri.parse("package:" + context.getPackageName()))
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
                return true;
            }
        });

        PreferenceSwitchCompat advanced = (PreferenceSwitchCompat) findPreference("speak_advanced");
        advanced.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                prefProviderEdit.putBoolean("speak_advanced", (boolean) o).apply();
                return true;
            }
        });

        PreferenceSwitchCompat retain = (PreferenceSwitchCompat) findPreference("speak_retain");
        retain.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                prefProviderEdit.putBoolean("speak_retain", (boolean) o).apply();
                return true;
            }
        });
    }

    //Component switcher container
    private void switchComponents() {
        // Each switch or box here enables or disables a manifest component of this package. The
        // component state is what takes effect, not the stored preference.
        final PreferenceSwitchCompat copy = (PreferenceSwitchCompat) findPreference("clipboard");
        CheckBoxPreference copyBrowser = (CheckBoxPreference) findPreference("copyBrowser");
        CheckBoxPreference copyShare = (CheckBoxPreference) findPreference("copyShare");

        PreferenceSwitchCompat shareDefine = (PreferenceSwitchCompat) findPreference("shareDefine");
        PreferenceSwitchCompat shareDial = (PreferenceSwitchCompat) findPreference("shareDial");
        PreferenceSwitchCompat shareEnhanced = (PreferenceSwitchCompat) findPreference("shareEnhanced");
        PreferenceSwitchCompat shareOpen = (PreferenceSwitchCompat) findPreference("shareOpen");
        PreferenceSwitchCompat shareSearch = (PreferenceSwitchCompat) findPreference("shareSearch");
        PreferenceSwitchCompat shareSpeak = (PreferenceSwitchCompat) findPreference("shareSpeak");

        PreferenceSwitchCompat marshDefine = (PreferenceSwitchCompat) findPreference("prefDefineMarsh");
        PreferenceSwitchCompat marshDial = (PreferenceSwitchCompat) findPreference("prefDialMarsh");
        PreferenceSwitchCompat marshEnhanced = (PreferenceSwitchCompat) findPreference("prefEnhancedMarsh");
        PreferenceSwitchCompat marshFind = (PreferenceSwitchCompat) findPreference("prefFindReplace");
        PreferenceSwitchCompat marshOpen = (PreferenceSwitchCompat) findPreference("prefOpenMarsh");
        PreferenceSwitchCompat marshSearch = (PreferenceSwitchCompat) findPreference("prefSearchMarsh");
        PreferenceSwitchCompat marshSpeak = (PreferenceSwitchCompat) findPreference("prefSpeakMarsh");
        PreferenceSwitchCompat marshTransform = (PreferenceSwitchCompat) findPreference("prefTransformMarsh");

        // Below M these switches are disabled, and their components are left as they are.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            marshDefine.setEnabled(false);
            marshDial.setEnabled(false);
            marshEnhanced.setEnabled(false);
            marshFind.setEnabled(false);
            marshOpen.setEnabled(false);
            marshSearch.setEnabled(false);
            marshSpeak.setEnabled(false);
            marshTransform.setEnabled(false);
        }

        // The titles of the two sub-options start with three spaces.
        copyBrowser.setTitle("   " + getString(R.string.copy_browser));
        copyShare.setTitle("   " + getString(R.string.copy_share));
        // The master clipboard switch sets both clipboard components to the same state. The two
        // boxes then set them one at a time.
        copy.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // DONT_KILL_APP keeps the running process alive after the component change.
                context.getPackageManager().setComponentEnabledSetting(new ComponentName("com.belledor.textxposed", "com.belledor.textxposed.ClipboardBrowser"),
                        (boolean) newValue ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                context.getPackageManager().setComponentEnabledSetting(new ComponentName("com.belledor.textxposed", "com.belledor.textxposed.Clipboard"),
                        (boolean) newValue ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                return true;
            }
        });

        setupComponentSwitch(copyBrowser, ".ClipboardBrowser");
        setupComponentSwitch(copyShare, ".Clipboard");

        setupComponentSwitch(shareDefine, ".Define");
        setupComponentSwitch(shareDial, ".Dial");
        setupComponentSwitch(shareEnhanced, ".EnhancedShare");
        setupComponentSwitch(shareOpen, ".Open");
        setupComponentSwitch(shareSearch, ".EnhancedSearch");
        setupComponentSwitch(shareSpeak, ".Speak");

        setupComponentSwitch(marshDefine, ".DefineMarsh");
        setupComponentSwitch(marshDial, ".DialMarsh");
        setupComponentSwitch(marshEnhanced, ".EnhancedMarsh");
        setupComponentSwitch(marshFind, ".FindMarsh");
        setupComponentSwitch(marshOpen, ".OpenMarsh");
        setupComponentSwitch(marshSearch, ".SearchMarsh");
        setupComponentSwitch(marshSpeak, ".SpeakMarsh");
        setupComponentSwitch(marshTransform, ".TransformMarsh");
    }

    /**
     * The suffix is appended to the package name, so .Define names com.belledor.textxposed.Define.
     * On maps to ENABLED and off to DISABLED; the default state is never set here.
     */
    private void setupComponentSwitch(Preference preference, final String comp) {
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                context.getPackageManager().setComponentEnabledSetting(new ComponentName("com.belledor.textxposed", "com.belledor.textxposed" + comp), (Boolean) o ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                return true;
            }
        });
    }

    //Backup restore container
    private void initPrefBackupRestore() {
        // Backup picks a folder and restore picks a file. The results arrive in onActivityResult
        // under request codes 0 and 1.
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
     * Export asks FilePicker for a directory, allowing new folders, under request code 0. Import
     * asks for a single file under request code 1. Both start at the external storage root.
     */
    private void fileChooser(boolean export) {
        Intent intent = new Intent(context, FilePicker.class);
        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
        if (export) {
            intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
            intent.putExtra("nononsense.intent.MODE", FilePicker.MODE_DIR);
        } else {
            intent.putExtra("nononsense.intent.MODE", FilePicker.MODE_FILE);
        }
        intent.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());
        if (export)
            startActivityForResult(intent, 0);
        else
            startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or missing data does nothing. The picked URI is turned into a file path
        // by the picker library's Utils.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            final String path = Utils.getFileForUri(uri).getPath();
            // Export: staging, zipping, cleanup and the toast all run on a background thread.
            if (requestCode == 0) {
                new Thread(new Runnable() {
                    public void run() {
                        // The staging folder is emptied by deleting and recreating it.
                        File base = new File(Common.PATH_FILES);
                        if (base.exists()) {
                            Util.deleteRecursive(base);
                        }
                        base.mkdir();

                        // Five preference files can be backed up. Each is staged only if it
                        // exists, so the zip holds whichever of them are present.
                        File main = new File(Common.PATH_PREF, "my_prefs.xml");
                        File blacklist = new File(Common.PATH_PREF, "my_prefs_blacklisted.xml");
                        File floating = new File(Common.PATH_PREF, "my_prefs_float.xml");
                        File macro = new File(Common.PATH_PREF, "my_prefs_macro.xml");
                        File search = new File(Common.PATH_PREF, "my_prefs_search.xml");

                        if (main.exists()) copyFile(Common.PATH_PREF, Common.PATH_FILES, "my_prefs");
                        if (blacklist.exists())
                            copyFile(Common.PATH_PREF, Common.PATH_FILES, "my_prefs_blacklisted");
                        if (floating.exists())
                            copyFile(Common.PATH_PREF, Common.PATH_FILES, "my_prefs_float");
                        if (macro.exists()) copyFile(Common.PATH_PREF, Common.PATH_FILES, "my_prefs_macro");
                        if (search.exists()) copyFile(Common.PATH_PREF, Common.PATH_FILES, "my_prefs_search");

                        ZipOutputStream zos = null;
                        FileInputStream fis = null;
                        try {
                            // The archive is always named Backup_TA.zip inside the chosen folder
                            // and replaces any earlier one there.
                            String zipFile = path + File.separator + "Backup_TA.zip";

                            // Each file in the staging folder becomes one top-level entry named
                            // after the file, copied in 1024-byte chunks.
                            File[] fileList = base.listFiles();
                            byte[] buffer = new byte[1024];
                            FileOutputStream fos = new FileOutputStream(zipFile);
                            zos = new ZipOutputStream(fos);

                            for (File file : fileList) {
                                fis = new FileInputStream(file);
                                zos.putNextEntry(new ZipEntry(file.getName()));

                                int length;

                                while ((length = fis.read(buffer)) > 0) {
                                    zos.write(buffer, 0, length);
                                }

                                zos.closeEntry();
                                fis.close();
                            }
                            // The staging folder is deleted once the archive is written. The
                            // finally block recreates it through restoreXposed.
                            Util.deleteRecursive(Common.PATH_FILES);
                            // Toasts are posted to the UI thread because this code runs on the
                            // worker thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, path + File.separator + "Backup_TA.zip", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } catch (final IOException ioe) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, ioe.toString(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } finally {
                            try {
                                if (fis != null) fis.close();
                                if (zos != null) zos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Runs after both success and failure, so the module-readable copies
                            // exist again after every export.
                            restoreXposed(base);
                        }
                    }
                }).start();
            } else if (requestCode == 1) {
                // Restore asks for confirmation first; the work runs on a worker thread after OK.
                AlertDialog.Builder builder = MaterialDialog.basic(context, -1, R.string.restore_confirm, true);
                builder.setPositiveButton(R.string.okk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new Thread(new Runnable() {
                            public void run() {
                                SharedPreferences sharedPreferences = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
                                SharedPreferences sharedPreferencesXposed = context.getSharedPreferences("my_prefs_blacklisted", Context.MODE_PRIVATE);
                                SharedPreferences sharedPreferencesFloat = context.getSharedPreferences("my_prefs_float", Context.MODE_PRIVATE);
                                SharedPreferences sharedPreferencesMacro = context.getSharedPreferences("my_prefs_macro", Context.MODE_PRIVATE);
                                SharedPreferences sharedPreferencesSearch = context.getSharedPreferences("my_prefs_search", Context.MODE_PRIVATE);
                                // The restore goes ahead only if an empty commit on each of the
                                // five stores succeeds. The && chain stops at the first false, and
                                // then nothing is unzipped or restarted.
                                if (sharedPreferences.edit().commit() && sharedPreferencesXposed.edit().commit() && sharedPreferencesFloat.edit().commit() && sharedPreferencesMacro.edit().commit() && sharedPreferencesSearch.edit().commit()) {
                                    File base = new File(Common.PATH_FILES);
                                    // Here the staging folder is cleared and recreated only if it
                                    // already existed.
                                    if (base.exists()) {
                                        Util.deleteRecursive(base);
                                        base.mkdir();
                                    }

                                    ZipInputStream zis = null;
                                    try
                                    {
                                        String filename;
                                        zis = new ZipInputStream(new FileInputStream(path));
                                        ZipEntry ze;
                                        int size;
                                        byte[] buffer = new byte[8024];

                                        // Each remaining entry is written to Common.PATH_PREF
                                        // under its own name, replacing any preference file with
                                        // that name.
                                        while ((ze = zis.getNextEntry()) != null)
                                        {
                                            filename = ze.getName();
                                            //Skip entries that would be written outside the preference folder
                                            if (filename.contains("/") || filename.contains("..")) continue;
                                            FileOutputStream fileOutputStream;
                                            File file = new File(Common.PATH_PREF, filename);
                                            BufferedOutputStream bufferOutputStream = null;

                                            try
                                            {
                                                // A failure to open one output ends the whole loop
                                                // through the outer catch. Entries already written
                                                // stay in place.
                                                fileOutputStream = new FileOutputStream(file);
                                                bufferOutputStream = new BufferedOutputStream(fileOutputStream);
                                                // Reads until the end of the current entry only;
                                                // getNextEntry then moves to the next one.
                                                while ((size = zis.read(buffer)) != -1)
                                                {
                                                    bufferOutputStream.write(buffer, 0, size);
                                                }
                                            } finally {
                                                if (bufferOutputStream != null) {
                                                    bufferOutputStream.flush();
                                                    bufferOutputStream.close();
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
                                        // Closing, copying for the module and restarting all run
                                        // whether or not unzipping failed. The restart drops the
                                        // in-memory preference caches that still hold the old
                                        // values.
                                        try {
                                            if (zis != null) zis.close();
                                            restoreXposed(base);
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

    /**
     * Runs only when the package de.robv.android.xposed.installer is installed. It recreates the
     * staging folder and two files in it with read, write and execute set for everyone, then
     * copies the macro and blacklist preference files into them. Each copy is skipped if its
     * source is missing, and copy errors are only logged.
     */
    private void restoreXposed(File base) {
        if (Util.isPackageInstalled("de.robv.android.xposed.installer", context)) {
            base.mkdir();
            base.setReadable(true, false);
            base.setWritable(true, false);
            base.setExecutable(true, false);
            try {
                File xposedMacro = new File(base, "my_prefs_macro.xml");
                xposedMacro.createNewFile();
                xposedMacro.setReadable(true, false);
                xposedMacro.setWritable(true, false);
                xposedMacro.setExecutable(true, false);

                File xposedBlacklist = new File(base, "my_prefs_blacklisted.xml");
                xposedBlacklist.createNewFile();
                xposedBlacklist.setReadable(true, false);
                xposedBlacklist.setWritable(true, false);
                xposedBlacklist.setExecutable(true, false);

                FileChannel channelIn = null;
                FileChannel channelOut = null;
                File xposedMacroPref = new File(Common.PATH_PREF, "my_prefs_macro.xml");
                if (xposedMacroPref.exists()) {
                    try {
                        channelIn = new FileInputStream(xposedMacroPref).getChannel();
                        channelOut = new FileOutputStream(xposedMacro).getChannel();
                        channelIn.transferTo(0, channelIn.size(), channelOut);

                    } catch (IOException e) {
                        Log.e("TA", e.toString());
                    } finally {
                        try {
                            if (channelIn != null) channelIn.close();
                            if (channelOut != null) channelOut.close();
                        } catch (IOException e) {
                            Log.e("TA", e.toString());
                        }
                    }
                }

                File xposedBlacklistPref = new File(Common.PATH_PREF, "my_prefs_blacklisted.xml");
                if (xposedBlacklistPref.exists()) {
                    try {
                        channelIn = new FileInputStream(xposedBlacklistPref).getChannel();
                        channelOut = new FileOutputStream(xposedBlacklist).getChannel();
                        channelIn.transferTo(0, channelIn.size(), channelOut);

                    } catch (IOException e) {
                        Log.e("TA", e.toString());
                    } finally {
                        try {
                            if (channelIn != null) channelIn.close();
                            if (channelOut != null) channelOut.close();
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
     * Copies in/pref.xml to out/pref.xml with one transferTo; the name is passed without its
     * extension. Errors are logged under TA and swallowed, so callers cannot tell whether a copy
     * failed.
     */
    private void copyFile(String in, String out, String pref) {
        FileChannel channelIn = null;
        FileChannel channelOut = null;

        //Copy the preference file from one folder to the other
        try {
            channelIn = new FileInputStream(new File(in, pref + ".xml")).getChannel();
            channelOut = new FileOutputStream(new File(out, pref + ".xml")).getChannel();
            channelIn.transferTo(0, channelIn.size(), channelOut);

        } catch (IOException e) {
            Log.e("TA", e.toString());
        } finally {
            try {
                if (channelIn != null) channelIn.close();
                if (channelOut != null) channelOut.close();
            } catch (IOException e) {
                Log.e("TA", e.toString());
            }
        }
    }

    //Adds a toolbar to nested preference screens
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        // super opens the nested screen's dialog, so getDialog returns it by the time it is styled
        // below.
        super.onPreferenceTreeClick(preferenceScreen, preference);

        if (preference != null) {
            if (preference instanceof PreferenceScreen) {
                final Dialog dialog = ((PreferenceScreen) preference).getDialog();
                dialog.getWindow().getDecorView().setBackgroundResource(R.color.background);

                final ListView listView = (ListView) dialog.findViewById(android.R.id.list);
                listView.setDivider(new ColorDrawable(0xFFDBDBDB));
                listView.setDividerHeight(2);
                // Summaries are resized on focus and on every scroll, because setSummarySize
                // changes only the rows attached at that moment.
                listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) setSummarySize(listView);
                    }
                });

                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int i) {

                    }

                    @Override
                    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                        setSummarySize(listView);
                    }
                });

                // The toolbar is added only on JELLY_BEAN and later; elevation only on LOLLIPOP
                // and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (listView.getParent() instanceof LinearLayout) {
                        LinearLayout root = (LinearLayout) listView.getParent();
                        Toolbar toolbar = (Toolbar) LayoutInflater.from(context).inflate(R.layout.toolbar, root, false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) toolbar.setElevation(25);
                        // When the parent is a LinearLayout, the toolbar is inserted at index 0,
                        // above the list.
                        root.addView(toolbar, 0);

                        TextView title = (TextView) toolbar.findViewById(R.id.title);
                        title.setText(preference.getTitle());

                        ImageView navigation = (ImageView) toolbar.findViewById(R.id.nav);
                        navigation.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The navigation icon closes the nested screen's dialog.
                                dialog.dismiss();
                            }
                        });
                    } else if (listView.getParent() instanceof FrameLayout) {
                        // A FrameLayout would stack the toolbar over the list, so the list is
                        // moved into a new vertical LinearLayout beneath the toolbar.
                        FrameLayout root = (FrameLayout) listView.getParent();
                        Toolbar toolbar = (Toolbar) LayoutInflater.from(context).inflate(R.layout.toolbar, root, false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) toolbar.setElevation(25);

                        LinearLayout layout = new LinearLayout(context);
                        layout.setOrientation(LinearLayout.VERTICAL);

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
            }
        }
        // Returns false no matter what super returned.
        return false;
    }

    //Padding + Divider for the preferences
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            // The list comes from the fragment's own layout. It gets the same divider as the
            // nested screens, but only once its adapter is set.
            final ListView listView = (ListView) getView().findViewById(android.R.id.list);
            Adapter adapter = listView.getAdapter();

            if (adapter != null) {
                listView.setPadding(0, Util.px(0, context), 0, 0);
                listView.setDivider(new ColorDrawable(0xFFDBDBDB));
                listView.setDividerHeight(2);
            }
        }
    }

    //Listview summary size alter
    public static void setSummarySize(ListView listView) {
        // Sets 14sp on the summary of each child row attached now. Rows without a summary view are
        // skipped.
        for (int i = 0; i < listView.getChildCount(); i++) {
            TextView textView = (TextView) listView.getChildAt(i).findViewById(android.R.id.summary);
            if (textView != null) textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
    }

    /**
     * Callers use this result to choose between the error toast and the filter dialogs.
     */
    public static Boolean isModuleActive() {
        return false;
    }

    /**
     * Handles the Yandex language list and shows the language dialogs
     */
    private static class YandexResponseListener implements Response.Listener<JSONObject> {

        //Weak reference to not leak context
        WeakReference<Context> context;
        /**
         * pref and progress are weak references too. Once one is cleared, get() returns null, and
         * the exception from using it is swallowed by the catch blocks below.
         */
        WeakReference<SharedPreferences> pref;
        WeakReference<ProgressDialog> progress;
        /**
         * Captured when the request was sent. It chooses between the base-language list and the
         * multi-choice list.
         */
        boolean isBaseLocaleSet;

        public YandexResponseListener(Context context, SharedPreferences pref, ProgressDialog progress, boolean isBaseLocaleSet) {
            this.context = new WeakReference<>(context);
            this.pref = new WeakReference<>(pref);
            this.progress = new WeakReference<>(progress);
            this.isBaseLocaleSet = isBaseLocaleSet;
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // A response without a langs object does nothing further.
                if (response.optJSONObject("langs") != null) {
                    JSONObject json = response.optJSONObject("langs");
                    // langs maps language codes to names. It is passed through Util.sortByValues
                    // and kept as a LinkedHashMap so its order stays fixed.
                    final LinkedHashMap<String, String> map = Util.sortByValues(new Gson().fromJson(json.toString(), new TypeToken<LinkedHashMap<String, String>>() {}.getType()));
                    if (isBaseLocaleSet) {
                        try {
                            AlertDialog.Builder builder = MaterialDialog.basic(context.get(), "Languages", "", true);

                            // Names and codes come from the same map's values and keys, so
                            // names[i] and codes[i] belong to one language.
                            final CharSequence[] names = map.values().toArray(new CharSequence[map.size()]);
                            final CharSequence[] codes = map.keySet().toArray(new CharSequence[map.size()]);

                            final boolean[] checked = new boolean[map.size()];
                            final ArrayList<RecyclerItem> list = new ArrayList<>();

                            Type type = new TypeToken<List<RecyclerItem>>() {
                            }.getType();

                            // Without a saved list, English is pre-checked.
                            if (!pref.get().contains("yandex_list")) {
                                list.add(new RecyclerItem("English", "en"));
                            } else
                                list.addAll(new Gson().fromJson(pref.get().getString("yandex_list", ""), type));

                            for (int i = 0; i < names.length; i++) {
                                for (RecyclerItem item : list) {
                                    // A language is pre-checked if any saved name contains its
                                    // name as a substring, so an exact match is not required.
                                    if (item.actual.contains(names[i].toString())) {
                                        checked[i] = true;
                                    }
                                }
                            }

                            builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                                    checked[which] = isChecked;
                                }
                            });
                            // Save replaces yandex_list with the checked languages, in display
                            // order.
                            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    List<RecyclerItem> list = new ArrayList<>();
                                    for (int j = 0; j < checked.length; j++) {
                                        if (checked[j]) {
                                            list.add(new RecyclerItem(names[j].toString(), codes[j].toString()));
                                        }
                                    }

                                    pref.get().edit().putString("yandex_list", GsonUtils.listRecyclerToJson(list)).apply();
                                }
                            });
                            // The neutral button first saves the checked list, then asks which of
                            // those languages is the default.
                            builder.setNeutralButton("Default language", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    LinkedHashMap<String, String> map = new LinkedHashMap<>();

                                    List<RecyclerItem> list = new ArrayList<>();
                                    for (int j = 0; j < checked.length; j++) {
                                        if (checked[j]) {
                                            list.add(new RecyclerItem(names[j].toString(), codes[j].toString()));
                                            map.put(names[j].toString(), codes[j].toString());
                                        }
                                    }

                                    // With nothing checked, the fetch starts again and the
                                    // multi-choice dialog comes back.
                                    if (map.isEmpty()) {
                                        Toast.makeText(context.get(), "No languages selected", Toast.LENGTH_SHORT).show();
                                        fetchLanguageList(context.get(), pref.get());
                                    } else {
                                        pref.get().edit().putString("yandex_list", GsonUtils.listRecyclerToJson(list)).apply();

                                        AlertDialog.Builder builder = new AlertDialog.Builder(context.get());
                                        // This inner map runs from name to code, the reverse of
                                        // the outer map, so names[i] and codes[i] still pair.
                                        final String[] names = map.keySet().toArray(new String[map.size()]);
                                        final String[] codes = map.values().toArray(new String[map.size()]);

                                        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context.get(), android.R.layout.simple_list_item_1, names);

                                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Stores the code of the tapped language as
                                                // yandex_default_lang.
                                                pref.get().edit().putString("yandex_default_lang", codes[i]).apply();
                                            }
                                        });
                                        builder.show();
                                    }
                                }
                            });
                            // The progress dialog closes just before the list appears.
                            progress.get().cancel();
                            builder.show();
                        } catch (Exception ignored) {}
                    } else {
                        try {
                            // Base-language step: one tappable row for each language name.
                            AlertDialog.Builder builder = MaterialDialog.basic(context.get(), "Base language", "", true);
                            final ArrayAdapter<String> adapter = new ArrayAdapter<>(context.get(), android.R.layout.simple_list_item_1);

                            for (Map.Entry<String, String> entry : map.entrySet()) {
                                adapter.add(entry.getValue());
                            }

                            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The tapped name is mapped back to its code by scanning the
                                    // map, and the match is saved as yandex_base_locale.
                                    for (Map.Entry<String, String> entry : map.entrySet()) {
                                        if (entry.getValue().equals(adapter.getItem(i))) {
                                            if (pref.get() != null)
                                                pref.get().edit().putString("yandex_base_locale", entry.getKey()).apply();
                                        }
                                    }
                                    dialogInterface.dismiss();

                                    // Fetching again now that a base locale is saved leads to the
                                    // multi-choice step, with the chosen locale sent as ui.
                                    if (context.get() != null && pref.get() != null) {
                                        fetchLanguageList(context.get(), pref.get());
                                    }
                                }
                            });
                            if (progress.get() != null) progress.get().cancel();
                            builder.show();
                        } catch (Exception ignored) {}
                    }
                }
            } catch (Exception e) {
                // An error while reading the response closes the progress dialog and shows the
                // message. Failures inside this handler are dropped too.
                try {
                    progress.get().cancel();
                    Toast.makeText(context.get(), e.getMessage(), Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Listen to errors returned by {@link JsonObjectRequest}
     */
    private static class YandexErrorListener implements Response.ErrorListener {

        /**
         * Weak references, as in the response listener.
         */
        WeakReference<Context> context;
        WeakReference<ProgressDialog> progress;

        public YandexErrorListener(Context context, ProgressDialog progress) {
            this.context = new WeakReference<>(context);
            this.progress = new WeakReference<>(progress);
        }

        /**
         * Resolves the resource through the context. If the context is gone, the exception is
         * dropped and nothing is shown.
         */
        private void showToast(int msg) {
            try {
                showToast(context.get().getString(msg));
            } catch (Exception ignored) {}
        }

        private void showToast(String msg) {
            try {
                Toast.makeText(context.get(), msg, Toast.LENGTH_LONG).show();
            } catch(Exception e) {
                Log.e("Text Aide", e.toString());
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                // Closes the progress dialog first; a cleared reference is ignored.
                progress.get().cancel();
            } catch (Exception ignored) {}

            // Timeouts and network failures get fixed messages. Volley's NoConnectionError is a
            // subclass of NetworkError, so it takes the second branch.
            if (error instanceof TimeoutError) {
                showToast(R.string.error_http_timeout);
            } else if (error instanceof NetworkError) {
                showToast(R.string.error_http_unavail);
            } else { // server error
                // Status 401 and 402 have their own messages; any other status shows its code and
                // body. Without a response body, nothing is shown.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    switch (response.statusCode) {
                        case 401:
                            showToast(R.string.yandex_invalid_key);
                            break;
                        case 402:
                            showToast(R.string.yandex_blocked_key);
                            break;
                        default:
                            // other server errors
                            showToast(response.statusCode + " " + new String(response.data));
                            break;
                    }
                }
            }
        }
    }

    /**
     * List adapter with two check boxes per row
     */
    static class ListAdapterDualCheck extends BaseAdapter {
        /**
         * Used to inflate rows and to read the strings that decide which rows hide the second box.
         */
        private Context context;
        /**
         * The caller's list itself, not a copy. Check-box clicks change its items in place.
         */
        private ArrayList<Item> data;

        ListAdapterDualCheck(Context context, ArrayList<Item> data) {
            this.context = context;
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the row id.
            return position;
        }

        /**
         * Returns the same list passed to the constructor, which now holds every click made in the
         * dialog.
         */
        public ArrayList<Item> getData() {
            return data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Item dualCheckItem = data.get(position);
            final ViewHolder viewHolder;

            // Recycled rows take their ViewHolder from the tag; new rows inflate the layout and
            // store one.
            if (convertView == null) {
                convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_dual_check, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.item = (TextView) convertView.findViewById(R.id.list_dual_label);
                viewHolder.check1 = (CheckBox) convertView.findViewById(R.id.list_dual_check_one);
                viewHolder.check2 = (CheckBox) convertView.findViewById(R.id.list_dual_check_two);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            //Bind the listeners to the item shown by this row
            viewHolder.check1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dualCheckItem.check1 = ((CheckBox) v).isChecked();
                }
            });
            viewHolder.check2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dualCheckItem.check2 = ((CheckBox) v).isChecked();
                }
            });

            // Box states are set from the item on every call, so a recycled row never shows the
            // marks of the item it showed before.
            viewHolder.item.setText(dualCheckItem.item);
            viewHolder.check1.setChecked(dualCheckItem.check1);
            viewHolder.check2.setChecked(dualCheckItem.check2);

            // The second box is hidden but keeps its space for rows whose label matches, ignoring
            // case, the dial, find and replace, open or transform strings. Their enforce value is
            // still saved on confirm.
            viewHolder.check2.setVisibility(dualCheckItem.item.equalsIgnoreCase(context.getString(R.string.dial)) || dualCheckItem.item.equalsIgnoreCase(context.getString(R.string.find_replace)) ||
                    dualCheckItem.item.equalsIgnoreCase(context.getString(R.string.open)) || dualCheckItem.item.equalsIgnoreCase(context.getString(R.string.transform)) ? View.INVISIBLE : View.VISIBLE);
            return convertView;
        }

        /**
         * Caches the three views of a row so that recycling skips findViewById.
         */
        private static class ViewHolder {
            TextView item;
            CheckBox check1;
            CheckBox check2;
        }

        /**
         * item is the row label, check1 the enable flag and check2 the enforce flag, as the action
         * dialog reads and writes them.
         */
        static class Item {
            public String item;
            boolean check1;
            boolean check2;

            public Item(String item, boolean check1, boolean check2) {
                this.item = item;
                this.check1 = check1;
                this.check2 = check2;
            }
        }
    }
}
