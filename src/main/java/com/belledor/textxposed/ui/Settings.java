/*
 * A settings screen that hosts SettingsFragment under a toolbar and adds two switches, a copy aide
 * and a floating aide. Each switch stores a boolean in the private "my_prefs" file and starts or
 * stops ServiceClip or ServiceFloat. A gear icon beside each switch opens a dialog with more
 * options. onCreate runs the steps in order: build views, check whether the Xposed module is
 * active, prepare the shared macro and blacklist files, ask for storage permission, then possibly
 * open DictAide or the changelog. Every step reads and writes through the shared pref and prefEdit
 * fields.
 */
package com.belledor.textxposed.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belledor.textxposed.Common;
import com.belledor.textxposed.R;
import com.belledor.textxposed.ServiceClip;
import com.belledor.textxposed.ServiceFloat;
import com.belledor.textxposed.core.helper.PreferenceReceiver;
import com.belledor.textxposed.core.helper.TagHandler;
import com.belledor.textxposed.define.DictAide;
import com.belledor.textxposed.util.MaterialDialog;
import com.belledor.textxposed.util.Util;
import com.larswerkman.lobsterpicker.LobsterPicker;
import com.larswerkman.lobsterpicker.OnColorListener;
import com.larswerkman.lobsterpicker.adapters.BitmapColorAdapter;
import com.larswerkman.lobsterpicker.sliders.LobsterOpacitySlider;
import com.larswerkman.lobsterpicker.sliders.LobsterShadeSlider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class Settings extends AppCompatActivity
{
    /**
     * Both context and activity hold this activity. Anonymous listeners use context to build
     * intents, services and dialogs, and use activity as the target of
     * ActivityCompat.requestPermissions.
     */
    Context context;

    Toolbar toolbar;
    TextView test;

    /**
     * copy and floating mirror the stored "copyaide" and "floataide" booleans, and each click
     * flips them after the new value is saved. dict is read once in onCreate, defaulting to true.
     * It decides whether DictAide opens after the permission step and whether the changelog may
     * show.
     */
    boolean copy, floating, dict;
    /**
     * isXposedInstalled is set in onCreate from the installer package check. isXposedAvailable is
     * only meaningful after setupXposed has run, because that method assigns it.
     */
    boolean isXposedInstalled, isXposedAvailable;

    /**
     * A single editor is reused for the whole activity. Any apply() on it writes every change
     * pending in it, including changes queued by a different dialog.
     */
    SharedPreferences pref;
    SharedPreferences.Editor prefEdit;

    private Activity activity;

    /**
     * Matched in onRequestPermissionsResult to recognise the storage request made in
     * setupPermissionRequest.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Item ids added to the text selection menu of the test view. onActionItemClicked compares
     * against them to tell Share from Search.
     */
    public static final int ID_SHARE = 2405;
    public static final int ID_SEARCH = 2406;

    /**
     * Text selection callback that onCreate attaches to the test view only when the Xposed module
     * is not active. It adds Share and Search items that pass the selected text, taken through
     * Util.selectedText, to other apps.
     */
    ActionMode.Callback actionModeCallback = new ActionMode.Callback()
    {
        @Override
        public boolean onCreateActionMode(final ActionMode mode, Menu menu)
        {
            // The Share item is added only below API 23. On newer versions only Search is added
            // here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                menu.add(Menu.NONE, ID_SHARE, 0, R.string.share);
                menu.findItem(ID_SHARE).setIcon(R.drawable.abc_ic_menu_share_mtrl_alpha).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            menu.add(Menu.NONE, ID_SEARCH, 0, R.string.search);
            menu.findItem(ID_SEARCH).setIcon(R.drawable.abc_ic_search_api_material).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returning false tells the framework the menu was not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
        {
            if (item.getItemId() == ID_SHARE)
            {
                // Sends the selection as plain text with ACTION_SEND, so the system offers apps
                // that accept shared text.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, Util.selectedText(test));
                startActivity(share);
            }

            else if (item.getItemId() == ID_SEARCH)
            {
                // ACTION_WEB_SEARCH carries the selected text in SearchManager.QUERY as the search
                // terms.
                Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
                search.putExtra(SearchManager.QUERY, Util.selectedText(test));
                startActivity(search);
            }

            // Returns false for every item, including the two handled above.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) { }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = this;
        activity = this;

        // "my_prefs" in private mode holds every local flag this activity reads: the aide
        // switches, float_enter, startup_xposed, perm_check_storage and update.
        pref = getSharedPreferences("my_prefs", MODE_PRIVATE);
        prefEdit = pref.edit();

        // Only checks whether the installer package is present, not whether the module is active.
        // setupXposed and updateNougat both depend on this value.
        isXposedInstalled = Util.isPackageInstalled("de.robv.android.xposed.installer", context);

        dict = pref.getBoolean("pref_dict_aide", true);

        final TextView labelCopy, labelFloat;
        final ImageView indicatorCopy, settingCopy, indicatorFloat, settingFloat;

        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(0xfff5f5f5);

        // The fragment is replaced, not added, so content_frame holds a single SettingsFragment
        // each time onCreate runs.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();

        labelCopy = (TextView) findViewById(R.id.copy_aide);
        indicatorCopy = (ImageView) findViewById(R.id.copy_indicator);
        settingCopy = (ImageView) findViewById(R.id.copy_settings);

        setupCopy(labelCopy, indicatorCopy, settingCopy);

        labelFloat = (TextView) findViewById(R.id.float_aide);
        indicatorFloat = (ImageView) findViewById(R.id.float_indicator);
        settingFloat = (ImageView) findViewById(R.id.float_settings);

        setupFloat(labelFloat, indicatorFloat, settingFloat);

        test = (TextView) findViewById(R.id.test);
        // The sample text and its styling are applied only on Lollipop and above. Older versions
        // keep whatever the layout defines for the test view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            test.setText("TEST \u2219 ESSAYER \u2219 TESTEN \u2219 PROVARE \u2219 PROBAR");
            test.setTextSize(13.9f);
            test.setTextColor(0xff606060);
            test.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }

        // setupXposed must run before the next line, because it is what assigns isXposedAvailable.
        setupXposed();
        if (!isXposedAvailable) test.setCustomSelectionActionModeCallback(actionModeCallback);

        // updateNougat prepares the shared files before the permission prompt.
        // setupPermissionRequest may then show a dialog or schedule DictAide.
        updateNougat();
        setupPermissionRequest();

        // The stored "update" value defaults to 7.55 when absent. For example, a first launch with
        // dict false reads 7.55, 7.55 <= 7.55 holds, and the changelog is shown. Once the
        // changelog's OK stores 8.001, the test fails and it stops appearing.
        if (!dict && pref.getFloat("update", 7.55f) <= 7.55f)
        {
            // The Handler is created on the main thread, so changelog() runs on the UI thread half
            // a second after onCreate.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    changelog();
                }
            }, 500);
        }
    }

    private void setupCopy(@NonNull final TextView label, @NonNull final ImageView indicator, @NonNull ImageView settings)
    {
        copy = pref.getBoolean("copyaide", false);

        // A click saves the opposite of copy first, then recolours the indicator and starts or
        // stops ServiceClip. Only after that is the field flipped, so it always matches what was
        // just stored.
        label.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (copy)
                {
                    prefEdit.putBoolean("copyaide", false).apply();
                    indicator.setBackgroundColor(0xffd0d0d0);
                    stopService(new Intent(context, ServiceClip.class));
                }

                else
                {
                    prefEdit.putBoolean("copyaide", true).apply();
                    indicator.setBackgroundColor(0xff97c94f);
                    startService(new Intent(context, ServiceClip.class));
                }

                copy = !copy;
            }
        });

        // Re-syncs the indicator with the stored state on every onCreate and starts ServiceClip
        // again when it is on. Starting a service that is already running delivers a new start
        // command to it rather than creating a second instance.
        if (copy)
        {
            indicator.setBackgroundColor(0xff97c94f);
            startService(new Intent(context, ServiceClip.class));
        }

        else
        {
            indicator.setBackgroundColor(0xffd0d0d0);
        }

        settings.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A fresh provider-backed preference set and editor are made each time the dialog
                // opens. Edits are queued in prefEditMulti and reach storage only when OK calls
                // apply().
                final PreferenceReceiver.SharedPreferences prefMulti = PreferenceReceiver.getSharedPreferences(context, "com.belledor.textxposed.MacroPrefProvider");
                final PreferenceReceiver.SharedPreferences.Editor prefEditMulti = prefMulti.edit();

                AlertDialog.Builder builder = MaterialDialog.basic(context, -1, -1, true);
                final View view = LayoutInflater.from(context).inflate(R.layout.dialog_settings_copy, null);

                // The bubble colour and the background colour below use these defaults when
                // nothing has been stored yet.
                final int color = prefMulti.getInt("pref_copy_noti_color_bubble", 0xff8bc34a);
                LinearLayout colorBubble = (LinearLayout) view.findViewById(R.id.color_bubble);
                colorBubble.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Tapping the bubble row toggles the whole picker layout between GONE and
                        // VISIBLE.
                        LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_picker);
                        if (layout.getVisibility() == View.GONE)
                        {
                            layout.setVisibility(View.VISIBLE);
                        }

                        else
                        {
                            layout.setVisibility(View.GONE);
                        }
                    }
                });

                final ImageView preview = (ImageView) view.findViewById(R.id.color_preview);
                preview.setColorFilter(color);

                final EditText editColor = (EditText) view.findViewById(R.id.color);
                LobsterPicker picker = (LobsterPicker) view.findViewById(R.id.pickerColor);
                LobsterShadeSlider shade = (LobsterShadeSlider) view.findViewById(R.id.sliderShade);
                LobsterOpacitySlider opacity = (LobsterOpacitySlider) view.findViewById(R.id.sliderOpacity);

                // The shade and opacity sliders are attached as decorators before the colour is
                // set. History and current colour are both set to the stored value, so the picker
                // opens on it.
                picker.addDecorator(shade);
                picker.addDecorator(opacity);
                picker.setHistory(color);
                picker.setColor(color);
                editColor.setText(Integer.toHexString(color));
                // While the picker moves, the preview and the hex field follow it live. Nothing is
                // saved here; the OK button reads the hex field instead.
                picker.addOnColorListener(new OnColorListener()
                {
                    @Override
                    public void onColorChanged(int color)
                    {
                        preview.setColorFilter(color);
                        editColor.setText(Integer.toHexString(color));
                    }

                    @Override
                    public void onColorSelected(int color) { }
                });

                final int colorBack = prefMulti.getInt("pref_copy_noti_color_back", 0xfff9f9f9);
                final ImageView previewBack = (ImageView) view.findViewById(R.id.color_preview_back);
                final LobsterShadeSlider shadeBack = (LobsterShadeSlider) view.findViewById(R.id.sliderBackground);
                // The background slider takes its shades from the noti_back drawable, not from a
                // generated palette.
                shadeBack.setColorAdapter(new BitmapColorAdapter(context, R.drawable.noti_back));

                LinearLayout colorBackground = (LinearLayout) view.findViewById(R.id.color_back);
                colorBackground.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (shadeBack.getVisibility() == View.VISIBLE)
                        {
                            shadeBack.setVisibility(View.GONE);
                        }

                        else
                        {
                            shadeBack.setVisibility(View.VISIBLE);
                        }
                    }
                });

                previewBack.setColorFilter(colorBack);
                // The slider starts at shade position 5, while the preview starts on the stored
                // background colour. The two can differ until the slider is moved.
                shadeBack.setShadePosition(5);
                shadeBack.addOnColorListener(new OnColorListener()
                {
                    @Override
                    public void onColorChanged(@ColorInt int color)
                    {
                        previewBack.setColorFilter(color);
                        // Each slider change queues the background colour in prefEditMulti. It is
                        // written only if OK applies that editor; after Cancel, the queued value
                        // is left in an editor that is discarded with the dialog.
                        prefEditMulti.putInt("pref_copy_noti_color_back", color);
                    }

                    @Override
                    public void onColorSelected(@ColorInt int color) { }
                });

                builder.setPositiveButton(R.string.okk, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        int newColor;
                        try
                        {
                            // The field is parsed as a long and narrowed to int so that colours
                            // with a high alpha byte still fit. For example, "ff8bc34a" parses to
                            // 4287349578, and the cast keeps its low 32 bits, which is 0xff8bc34a
                            // as a negative int. Integer.parseInt would reject that text as out of
                            // range.
                            newColor = (int) Long.parseLong(editColor.getText().toString(), 16);
                        }

                        catch (NumberFormatException e)
                        {
                            // Empty text, non-hex characters or more than sixteen hex digits throw
                            // here. In that case the colour stored when the dialog opened is kept.
                            newColor = color;
                            e.printStackTrace();
                        }

                        prefEditMulti.putInt("pref_copy_noti_color_bubble", newColor);
                        prefEditMulti.apply();
                        // Also writes any changes still pending in the shared main editor.
                        prefEdit.apply();
                        // After saving, broadcasts the "TACopy" action so receivers registered for
                        // it can react to the new colours.
                        sendBroadcast(new Intent("TACopy"));
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                builder.setView(view);
                builder.show();
            }
        });
    }

    private void setupFloat(@NonNull final TextView label, @NonNull final ImageView indicator, @NonNull ImageView settings)
    {
        floating = pref.getBoolean("floataide", false);

        label.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // On API 23 and above, without overlay permission, the click does not toggle
                // anything. It opens the system overlay settings for this package, and the user
                // must tap again after granting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.canDrawOverlays(context))
                {
                    startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }

                else
                {
                    if (floating)
                    {
                        prefEdit.putBoolean("floataide", false).apply();
                        indicator.setBackgroundColor(0xffd0d0d0);
                        stopService(new Intent(context, ServiceFloat.class));
                    }

                    else
                    {
                        prefEdit.putBoolean("floataide", true).apply();
                        indicator.setBackgroundColor(0xff97c94f);
                        startService(new Intent(context, ServiceFloat.class));
                    }

                    floating = !floating;
                }
            }
        });

        // Same start-up sync as the copy aide: the indicator colour follows the stored flag, and
        // ServiceFloat is started when the flag is on.
        if (floating)
        {
            indicator.setBackgroundColor(0xff97c94f);
            startService(new Intent(context, ServiceFloat.class));
        }

        else
        {
            indicator.setBackgroundColor(0xffd0d0d0);
        }

        settings.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = MaterialDialog.basic(context, -1, -1, true);
                View view = LayoutInflater.from(context).inflate(R.layout.dialog_settings_float, null);

                final CheckedTextView check0 = (CheckedTextView) view.findViewById(R.id.check0);
                final CheckedTextView check1 = (CheckedTextView) view.findViewById(R.id.check1);
                final CheckedTextView check2 = (CheckedTextView) view.findViewById(R.id.check2);

                // Maps the stored float_enter value 0, 1 or 2 to one checked row. Any other value
                // leaves all three rows unchecked.
                switch (pref.getInt("float_enter", 0))
                {
                    case 0:
                        check0.setChecked(true);
                        break;
                    case 1:
                        check1.setChecked(true);
                        break;
                    case 2:
                        check2.setChecked(true);
                        break;
                }

                // The three listeners make the checked rows behave like a radio group: a tap
                // checks its own row and clears the other two.
                check0.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        check0.setChecked(true);
                        check1.setChecked(false);
                        check2.setChecked(false);
                    }
                });

                check1.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        check1.setChecked(true);
                        check0.setChecked(false);
                        check2.setChecked(false);
                    }
                });

                check2.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        check2.setChecked(true);
                        check0.setChecked(false);
                        check1.setChecked(false);
                    }
                });

                builder.setView(view);
                builder.setPositiveButton(R.string.okk, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Starting from the stored value means that if no row is checked, the old
                        // value is saved again. For example, a stored 5 with nothing ticked is
                        // written back as 5.
                        int status = pref.getInt("float_enter", 0);
                        if (check0.isChecked())
                        {
                            status = 0;
                        }

                        else if (check1.isChecked())
                        {
                            status = 1;
                        }

                        else if (check2.isChecked())
                        {
                            status = 2;
                        }

                        prefEdit.putInt("float_enter", status);
                        prefEdit.apply();
                    }
                });
                // Cancel does nothing itself. The dialog's button closes it, and no float_enter
                // change is saved.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });

                builder.show();
            }
        });
    }

    private void setupXposed()
    {
        final LinearLayout warningXposed;

        // startup_xposed defaults to true and becomes false once the warning's close icon is
        // touched.
        boolean startupXposed = pref.getBoolean("startup_xposed", true);
        // Asks SettingsFragment whether the module is active. The result also decides, back in
        // onCreate, whether the custom selection menu is attached.
        isXposedAvailable = SettingsFragment.isModuleActive();

        warningXposed = (LinearLayout) findViewById(R.id.warningXposed);

        // The warning appears only when all three hold: the installer is present, the module is
        // inactive, and the warning has not been dismissed.
        if (startupXposed && isXposedInstalled && !isXposedAvailable)
        {
            warningXposed.setVisibility(View.VISIBLE);

            TextView textWarningXposed = (TextView) findViewById(R.id.textWarningXposed);
            String warning = this.getString(R.string.reminder_header) + "\r\n" + this.getString(R.string.reminder_body1);

            textWarningXposed.setText(warning);

            ImageView cancelWarningXposed = (ImageView) findViewById(R.id.cancelWarningXposed);

            // Fires on the first touch event of any kind, usually the press. It hides the warning
            // and stores the dismissal so it stays hidden on later launches. Returning false
            // leaves the event for any other handler.
            cancelWarningXposed.setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    warningXposed.setVisibility(View.GONE);
                    prefEdit.putBoolean("startup_xposed", false).apply();

                    return false;
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The superclass result is returned, so the menu shows as that method decides.
        getMenuInflater().inflate(R.menu.menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // About and Donate open with the same hold and fade animation pair. Every item, matched or
        // not, still goes through the superclass and returns its result.
        switch (item.getItemId())
        {
            case R.id.about:
                startActivity(new Intent(context, About.class));
                overridePendingTransition(R.anim.hold, R.anim.fade);
                break;

            case R.id.donate:
                startActivity(new Intent(context, Donate.class));
                overridePendingTransition(R.anim.hold, R.anim.fade);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void changelog()
    {
        AlertDialog.Builder builder = MaterialDialog.basic(context, -1, -1, true);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_changelog, null);

        TextView message = (TextView) view.findViewById(R.id.message);
        // The changelog HTML is read from a raw resource. TagHandler receives the tags that
        // Html.fromHtml does not handle itself.
        message.setText(Html.fromHtml(Util.readHtml(context, R.raw.changelog), null, new TagHandler()));

        final TextView nougat = (TextView) view.findViewById(R.id.nougat);
        // The second raw page is parsed without a custom tag handler.
        nougat.setText(Html.fromHtml(Util.readHtml(context, R.raw.nougat)));

        view.findViewById(R.id.nougat_parent).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Tapping its parent row shows or hides the nougat text.
                nougat.setVisibility(nougat.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Storing 8.001 lifts "update" above 7.55. That turns off both the changelog check
                // in onCreate and the permission refresh in updateNougat, which needs exactly
                // 7.55.
                prefEdit.putFloat("update", 8.001f).apply();
            }
        });

        // With cancel disabled and only an OK button, OK is the only way to close the dialog.
        // Until it is pressed, "update" is unchanged and the changelog returns on the next launch.
        builder.setCancelable(false);
        builder.setView(view);
        builder.show();
    }

    private void setupPermissionRequest()
    {
        // Below API 23 there is no runtime prompt, and DictAide opens directly when dict is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // perm_check_storage starts true and is cleared after the first check, so this path is
            // taken once.
            boolean check = pref.getBoolean("perm_check_storage", true);

            if (check)
            {
                int result = ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE);

                // The dialog appears only when storage permission is missing. If it is already
                // granted, nothing is shown and DictAide is not opened on this pass.
                if (result != PackageManager.PERMISSION_GRANTED)
                {
                    AlertDialog.Builder builder = MaterialDialog.basic(context, -1, R.string.perm_desc, true);
                    builder.setPositiveButton(R.string.grant, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The answer arrives in onRequestPermissionsResult under
                            // PERMISSION_REQUEST_CODE, and that method opens DictAide.
                            ActivityCompat.requestPermissions(
                                    activity,
                                    new String[]{WRITE_EXTERNAL_STORAGE},
                                    PERMISSION_REQUEST_CODE
                            );

                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            // Declining skips the system prompt and goes straight to DictAide when
                            // dict is on.
                            if (dict) openDictAide();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }

                // The flag is cleared right after show() returns, before any button is pressed.
                // Later launches take the else branch whatever the user chose.
                prefEdit.putBoolean("perm_check_storage", false).apply();
            }

            else
            {
                // On launches after the first check, DictAide opens without looking at the
                // permission again.
                if (dict) openDictAide();
            }
        }

        else
        {
            if (dict) openDictAide();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            case PERMISSION_REQUEST_CODE:
                // An empty result array, which happens when the request is interrupted, is
                // reported as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(this, R.string.perm_granted, Toast.LENGTH_SHORT).show();
                }

                else
                {
                    Toast.makeText(this, R.string.perm_denied, Toast.LENGTH_SHORT).show();
                }

                // DictAide opens here whether the permission was granted or denied. It starts at
                // once, without the 500 ms delay used by openDictAide.
                if (dict)
                {
                    startActivity(new Intent(this, DictAide.class));
                    overridePendingTransition(R.anim.slide_bottom_in, 0);
                }
                break;
        }
    }

    private void openDictAide()
    {
        // The Handler is created on the main thread. DictAide starts half a second later, sliding
        // in from the bottom with no exit animation.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                startActivity(new Intent(Settings.this, DictAide.class));
                overridePendingTransition(R.anim.slide_bottom_in, 0);
            }
        }, 500);
    }

    // Creates world-readable macro and blacklist preference files under PATH_FILES, seeded from PATH_PREF
    private void updateNougat()
    {
        // Nothing is created when the installer package is absent. The isXposedInstalled value
        // from onCreate must already be set.
        if (isXposedInstalled)
        {
            File files = new File(Common.PATH_FILES);
            File macro = new File(files, "my_prefs_macro.xml");
            File blacklist = new File(files, "my_prefs_blacklisted.xml");

            // A missing folder means both files are created and seeded together. If the folder
            // exists, the else branch below handles each missing file on its own.
            if (!files.exists())
            {
                files.mkdir();
                // setReadable(true, false) grants read to everyone. setWritable(false, false)
                // removes write from everyone, and setWritable(true) gives it back to the owner
                // alone. setExecutable(true, false) lets everyone enter the folder.
                files.setReadable(true, false);
                files.setWritable(false, false);
                files.setWritable(true);
                files.setExecutable(true, false);

                try
                {
                    macro.createNewFile();
                    macro.setReadable(true, false);
                    macro.setWritable(false, false);
                    macro.setWritable(true);
                    macro.setExecutable(true, false);

                    blacklist.createNewFile();
                    blacklist.setReadable(true, false);
                    blacklist.setWritable(false, false);
                    blacklist.setWritable(true);
                    blacklist.setExecutable(true, false);

                    // The same two channel variables serve both copies below. The first copy's
                    // finally block closes them before they are reassigned.
                    FileChannel channelIn = null;
                    FileChannel channelOut = null;

                    File preload_blacklist = new File(Common.PATH_PREF, "my_prefs_blacklisted.xml");

                    // A seed file is copied only if it exists in PATH_PREF. Otherwise the newly
                    // created file stays empty.
                    if (preload_blacklist.exists())
                    {
                        try
                        {
                            channelIn = new FileInputStream(preload_blacklist).getChannel();
                            // The copy writes into the file just created and truncates it. The
                            // permission bits set above stay on that file.
                            channelOut = new FileOutputStream(new File(Common.PATH_FILES, "my_prefs_blacklisted.xml")).getChannel();
                            channelIn.transferTo(0, channelIn.size(), channelOut);
                        }

                        catch (IOException e)
                        {
                            Log.e("TA", e.toString());
                        }

                        finally
                        {
                            try
                            {
                                if (channelIn != null) channelIn.close();
                                if (channelOut != null) channelOut.close();
                            }
                            catch (IOException e)
                            {
                                Log.e("TA", e.toString());
                            }
                        }
                    }

                    File preload_macro = new File(Common.PATH_PREF, "my_prefs_macro.xml");

                    if (preload_macro.exists())
                    {
                        try
                        {
                            channelIn = new FileInputStream(preload_macro).getChannel();
                            channelOut = new FileOutputStream(new File(Common.PATH_FILES, "my_prefs_macro.xml")).getChannel();
                            channelIn.transferTo(0, channelIn.size(), channelOut);
                        }

                        catch (IOException e)
                        {
                            Log.e("TA", e.toString());
                        }

                        finally
                        {

                            try
                            {
                                if (channelIn != null) channelIn.close();
                                if (channelOut != null) channelOut.close();
                            }
                            catch (IOException e)
                            {
                                Log.e("TA", e.toString());
                            }
                        }
                    }
                }

                catch (IOException e)
                {
                    // If creating either file fails, the rest of this block, including both seed
                    // copies, is skipped.
                    e.printStackTrace();
                }
            }

            else
            {
                // In an existing folder, a file that is already there is left as it is and is
                // never seeded again. Only a missing file is recreated and seeded.
                if (!macro.exists())
                {
                    try
                    {
                        macro.createNewFile();
                        macro.setReadable(true, false);
                        macro.setWritable(false, false);
                        macro.setWritable(true);
                        macro.setExecutable(true, false);

                        FileChannel channelIn = null;
                        FileChannel channelOut = null;

                        File preload_macro = new File(Common.PATH_PREF, "my_prefs_macro.xml");

                        if (preload_macro.exists())
                        {
                            try
                            {
                                channelIn = new FileInputStream(preload_macro).getChannel();
                                channelOut = new FileOutputStream(new File(Common.PATH_FILES, "my_prefs_macro.xml")).getChannel();
                                channelIn.transferTo(0, channelIn.size(), channelOut);
                            }

                            catch (IOException e)
                            {
                                Log.e("TA", e.toString());
                            }

                            finally
                            {

                                try
                                {
                                    if (channelIn != null) channelIn.close();
                                    if (channelOut != null) channelOut.close();
                                }
                                catch (IOException e)
                                {
                                    Log.e("TA", e.toString());
                                }
                            }
                        }
                    }

                    catch (IOException e) {}
                }

                // The blacklist file gets the same treatment as the macro file above,
                // independently of whether the macro file had to be recreated.
                if (!blacklist.exists())
                {
                    try
                    {
                        blacklist.createNewFile();
                        blacklist.setReadable(true, false);
                        blacklist.setWritable(false, false);
                        blacklist.setWritable(true);
                        blacklist.setExecutable(true, false);

                        FileChannel channelIn = null;
                        FileChannel channelOut = null;

                        File preload_blacklist = new File(Common.PATH_PREF, "my_prefs_blacklisted.xml");

                        if (preload_blacklist.exists())
                        {
                            try
                            {
                                channelIn = new FileInputStream(preload_blacklist).getChannel();
                                channelOut = new FileOutputStream(new File(Common.PATH_FILES, "my_prefs_blacklisted.xml")).getChannel();
                                channelIn.transferTo(0, channelIn.size(), channelOut);
                            }

                            catch (IOException e)
                            {
                                Log.e("TA", e.toString());
                            }

                            finally
                            {

                                try
                                {
                                    if (channelIn != null) channelIn.close();
                                    if (channelOut != null) channelOut.close();
                                }
                                catch (IOException e)
                                {
                                    Log.e("TA", e.toString());
                                }
                            }
                        }
                    }

                    catch (IOException e) {}
                }
            }

            // Permissions are re-applied on every launch while "update" is exactly 7.55, which is
            // also its value when unset. This stops once the changelog's OK stores 8.001. With
            // dict on, the changelog never shows, so the refresh keeps running.
            if (pref.getFloat("update", 7.55f) == 7.55f)
            {
                if (files.exists())
                {
                    files.setReadable(true, false);
                    files.setWritable(false, false);
                    files.setWritable(true);
                    files.setExecutable(true, false);
                }

                // Each file is touched only if it exists, so a failed create above is skipped here
                // rather than reported.
                if (macro.exists())
                {
                    macro.setReadable(true, false);
                    macro.setWritable(false, false);
                    macro.setWritable(true);
                    macro.setExecutable(true, false);
                }

                if (blacklist.exists())
                {
                    blacklist.setReadable(true, false);
                    blacklist.setWritable(false, false);
                    blacklist.setWritable(true);
                    blacklist.setExecutable(true, false);
                }
            }
        }
    }
}
