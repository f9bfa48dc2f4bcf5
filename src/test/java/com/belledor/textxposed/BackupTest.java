/*
 * Robolectric tests that drive the settings screen's backup and restore preferences from end to
 * end. setUp links the app data folder, grants storage permission and writes word=saved into each
 * of the five preference files. Backup then produces Backup_TA.zip on external storage. Restore is
 * tested by changing one value, restoring the zip, confirming the dialog and expecting a
 * ProcessPhoenix restart into Settings with the saved value back on disk. pick runs the
 * file-picker activity by hand and passes its result back, and await polls the main looper because
 * the results arrive asynchronously.
 */
package com.belledor.textxposed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belledor.textxposed.ui.Settings;
import com.belledor.textxposed.ui.picker.FilePicker;
import com.belledor.textxposed.util.Util;
import com.jakewharton.processphoenix.ProcessPhoenix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Backup and restore from the settings screen, through the app's file picker. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Each name is written in setUp and is expected back in the zip as name plus ".xml".
     */
    private static final String[] FILES = {"my_prefs", "my_prefs_blacklisted", "my_prefs_float", "my_prefs_macro", "my_prefs_search"};

    private Context context;
    private Settings settings;
    private File zip;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Linking first makes Common.PATH_PREF resolve to Robolectric's data folder, so the
        // restored file read later is the one the app itself uses.
        AppData.link(context);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String name : FILES) {
            // commit writes synchronously, so every file is on disk before any backup runs.
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString("word", "saved").commit();
        }
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        zip = new File(Environment.getExternalStorageDirectory(), "Backup_TA.zip");
    }

    @Test
    public void backupZipsTheFivePreferenceFiles() throws Exception {
        // With Common.PATH_FILES removed, the backup must still hold exactly the five .xml
        // entries.
        Util.deleteRecursive(Common.PATH_FILES);
        Set<String> names = backup();
        Set<String> expected = new HashSet<>();
        for (String name : FILES) expected.add(name + ".xml");
        assertEquals(expected, names);
        // The toast reports the zip's path; canonical paths are compared so that symlinks or
        // relative segments don't cause a mismatch.
        assertEquals(zip.getCanonicalPath(), new File(ShadowToast.getTextOfLatestToast()).getCanonicalPath());
    }

    @Test
    public void restoreBringsTheSettingsBackAndRestarts() throws Exception {
        backup();
        // Changing a value after the backup gives the restore something to undo.
        context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit().putString("word", "changed").commit();
        pick("prefRestore", zip.getName());
        // Discards the activity starts recorded so far, so the first start awaited next is the
        // restart.
        shadowOf(settings).clearNextStartedActivities();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until the restart intent is recorded, because it is issued only after the restore
        // work finishes.
        Intent rebirth = await(() -> shadowOf(settings).getNextStartedActivity());
        assertEquals(ProcessPhoenix.class.getName(), rebirth.getComponent().getClassName());
        // ProcessPhoenix carries the intents to relaunch under this extra, and the first of them
        // must reopen Settings.
        Intent next = (Intent) rebirth.getParcelableArrayListExtra("phoenix_restart_intents").get(0);
        assertEquals(Settings.class.getName(), next.getComponent().getClassName());
        String xml = new String(Files.readAllBytes(new File(Common.PATH_PREF, "my_prefs.xml").toPath()));
        // ">saved<" matches the string element's text from setUp rather than "changed"; the file
        // content is passed as the message, so a failure shows it.
        assertTrue(xml, xml.contains(">saved<"));
    }

    /** Backs up to the picker's start folder; returns the zip's entries once it is complete. */
    private Set<String> backup() throws Exception {
        // A null name accepts the picker's start folder as the backup target.
        pick("prefBackup", null);
        // Waits for the completion toast first, then for a zip that opens cleanly.
        await(ShadowToast::getTextOfLatestToast);
        return await(() -> {
            try (ZipFile file = new ZipFile(zip)) {
                Set<String> entries = new HashSet<>();
                for (ZipEntry entry : Collections.list(file.entries())) entries.add(entry.getName());
                return entries;
            } catch (ZipException unfinished) {
                return null;
            }
        });
    }

    /** Clicks the preference, answers the picker it opens (picking the named file, if any) and hands its result back. */
    private void pick(String key, final String name) throws Exception {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        // The request intent is kept so its result can be replayed to Settings at the end.
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(FilePicker.class.getName(), request.getComponent().getClassName());
        final FilePicker picker = Robolectric.buildActivity(FilePicker.class, request).setup().get();
        if (name != null) {
            // Robolectric doesn't lay out views on its own, so each try measures and lays out the
            // list at 480 by 800 until a row whose text1 equals the name appears, and that row is
            // then clicked.
            await(() -> {
                ViewGroup list = picker.findViewById(android.R.id.list);
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView text = list.getChildAt(i).findViewById(android.R.id.text1);
                    if (text != null && name.contentEquals(text.getText())) return list.getChildAt(i);
                }
                return null;
            }).performClick();
        }
        picker.findViewById(com.nononsenseapps.filepicker.R.id.nnf_button_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // receiveResult delivers the picker's result to Settings as the answer to the original
        // request.
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /**
     * Makes up to 2000 tries about 10 ms apart, roughly 20 seconds in all. Each try first runs
     * pending main-looper work, then ends on the first non-null value; if every try returns null,
     * it fails with "timed out".
     */
    private static <T> T await(Callable<T> result) throws Exception {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.call();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
