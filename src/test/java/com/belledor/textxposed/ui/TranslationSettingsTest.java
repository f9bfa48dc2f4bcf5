package com.belledor.textxposed.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;

import com.belledor.textxposed.AppData;
import com.belledor.textxposed.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import webapi.WebApiServer;

import static com.belledor.textxposed.define.DefinePopupTest.await;
import static com.belledor.textxposed.define.DefinePopupTest.closedPort;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TranslationSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);

    private static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static List<String> items() {
        List<String> items = new ArrayList<>();
        ListAdapter adapter = dialog() == null || dialog().getListView() == null ? null : dialog().getListView().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Preference languages() throws Exception {
        AppData.link(context);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame)).findPreference("yandex_lang");
    }

    @Test
    public void languagesComeFromTheServerInTheBaseLocaleAndAreStored() throws Exception {
        WebApiServer server = new WebApiServer("tr en-fr cat chat", "tr en-de cat Katze",
                "lang en en English", "lang en fr French", "lang en de German",
                "lang fr en Anglais", "lang fr fr Français", "lang fr de Allemand");
        pref.edit().putString("yandex_url", server.url("/api/v1.5/tr.json/")).putString("key_yandex", "k1").commit();
        Preference languages = languages();
        languages.getOnPreferenceClickListener().onPreferenceClick(languages);
        await(() -> items().equals(Arrays.asList("English", "French", "German")));
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals("fr", pref.getString("yandex_base_locale", null));

        await(() -> items().equals(Arrays.asList("Allemand", "Anglais", "Français")));
        dialog().getListView().performItemClick(null, 0, 0);
        dialog().getListView().performItemClick(null, 2, 2);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[{\"actual\":\"Allemand\",\"replacement\":\"de\"},{\"actual\":\"Français\",\"replacement\":\"fr\"}]",
                pref.getString("yandex_list", null));

        languages.getOnPreferenceClickListener().onPreferenceClick(languages);
        await(() -> items().equals(Arrays.asList("Allemand", "Anglais", "Français")));
        press(DialogInterface.BUTTON_NEUTRAL);
        await(() -> items().equals(Arrays.asList("Allemand", "Français")));
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals("fr", pref.getString("yandex_default_lang", null));
        server.close();
    }

    @Test
    public void eachErrorShowsItsToast() throws Exception {
        WebApiServer server = new WebApiServer("key bad invalid", "key stop blocked");
        ServerSocket silent = new ServerSocket(0);
        String[][] errors = {{"bad", server.url("/"), context.getString(R.string.yandex_invalid_key)},
                {"stop", server.url("/"), context.getString(R.string.yandex_blocked_key)},
                {"k1", "http://127.0.0.1:" + closedPort() + "/", context.getString(R.string.error_http_unavail)},
                {"k1", "http://127.0.0.1:" + silent.getLocalPort() + "/", context.getString(R.string.error_http_timeout)}};
        Preference languages = languages();
        for (final String[] error : errors) {
            pref.edit().putString("key_yandex", error[0]).putString("yandex_url", error[1]).commit();
            languages.getOnPreferenceClickListener().onPreferenceClick(languages);
            await(() -> error[2].equals(ShadowToast.getTextOfLatestToast()));
        }
        silent.close();
        server.close();
    }
}
