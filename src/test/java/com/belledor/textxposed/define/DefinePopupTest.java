/*
 * Drives the define popup activity end to end under Robolectric, one test per lookup source: entry
 * intents, Dict Aide StarDict files, the Livio content provider, a thesaurus and a translation web
 * API answered by a local WebApiServer, and Wikipedia and Wiktionary URLs. Each test first writes
 * the shared "my_prefs" settings or installs fake packages and providers. It then opens DispPopup
 * through open and reads the result from the word title and from the WebView's last loaded HTML or
 * URL. Lookups that finish in the background are waited on with await, which keeps the main looper
 * moving until the expected text appears.
 */
package com.belledor.textxposed.define;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belledor.dictaide.PreferenceProvider;
import com.belledor.textxposed.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import livio.pack.lang.DictionaryProvider;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DefinePopupTest {
    /**
     * The popup is expected to read this same "my_prefs" file, so what the tests write here
     * decides which views it shows and which keys and URLs it uses.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);

    /**
     * Polls the condition for up to 20 seconds of wall time. Each miss advances the paused main
     * looper by 100 ms so that posted results get delivered, then sleeps 20 ms so background
     * threads can run. The final assertTrue turns a timeout into a test failure instead of a
     * silent return.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.call());
    }

    /**
     * setup() runs create, start and resume, so the popup has built its views and started its
     * first lookup before the test inspects it.
     */
    private DispPopup open(Intent intent) {
        return Robolectric.buildActivity(DispPopup.class, intent).setup().get();
    }

    private DispPopup open(String word, String... views) {
        // commit is used rather than apply so the view choice is stored before the activity reads
        // it. A HashSet keeps no order, so the order of the views is left to the popup.
        pref.edit().putStringSet("view_choice", new HashSet<>(Arrays.asList(views))).commit();
        return open(new Intent().putExtra("word", word));
    }

    /**
     * The web view is taken as child 0 of web_holder rather than looked up by id, so the holder
     * must keep it at that index.
     */
    private static WebView page(DispPopup popup) {
        return (WebView) ((ViewGroup) popup.findViewById(R.id.web_holder)).getChildAt(0);
    }

    private static String html(DispPopup popup) {
        // Returns an empty string until something has been loaded, so await conditions can call
        // contains without a null check.
        return shadowOf(page(popup)).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(page(popup)).getLastLoadDataWithBaseURL().data;
    }

    private static String word(DispPopup popup) {
        return ((TextView) popup.findViewById(R.id.word)).getText().toString();
    }

    /**
     * Registers a fake installed package with a dummy signature. The Dict Aide test calls this
     * twice for the same package to switch it to an older version code.
     */
    private void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void eachEntryPointOpensThePopupWithItsWord() {
        // One intent per way into the popup, each carrying its word under a different extra key:
        // the explicit word extra, the ColorDict search action, web search, a text share and the
        // process-text action.
        Intent[] intents = {
                new Intent().setClassName(context, DispPopup.class.getName()).putExtra("word", "one"),
                new Intent("colordict.intent.action.SEARCH").putExtra("EXTRA_QUERY", "two"),
                new Intent(Intent.ACTION_WEB_SEARCH).putExtra("query", "three"),
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "four"),
                new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "five")};
        String[] words = {"one", "two", "three", "four", "five"};
        for (int i = 0; i < intents.length; i++) {
            List<String> targets = new ArrayList<>();
            // Reading targetActivity as well as name lets the check pass when the manifest routes
            // an intent through an activity alias.
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intents[i], 0)) {
                targets.add(info.activityInfo.targetActivity != null ? info.activityInfo.targetActivity : info.activityInfo.name);
            }
            assertTrue(targets.toString(), targets.contains(DispPopup.class.getName()));
            assertEquals(words[i], word(open(intents[i])));
        }
    }

    /**
     * Writes a minimal StarDict set named name: an .idx file under idx, and an .ifo file plus a
     * .dict or gzipped .dict.dz file under base. entries alternates headword and definition.
     */
    private static void starDict(File base, File idx, String name, boolean zipped, String... entries) throws Exception {
        ByteArrayOutputStream dict = new ByteArrayOutputStream();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream indexOut = new DataOutputStream(index);
        // Offsets accumulate in dict. In the plain set, bat's "a flying mammal" sits at offset 0
        // with length 15, and cat's "a small\nfeline" follows at offset 15 with length 14.
        for (int i = 0; i < entries.length; i += 2) {
            // The zipped set has no sametypesequence, so each record carries its own type marker m
            // and a NUL terminator. "a fruit" is therefore stored as 9 bytes.
            byte[] data = (zipped ? "m" + entries[i + 1] + "\0" : entries[i + 1]).getBytes(StandardCharsets.UTF_8);
            indexOut.write((entries[i] + "\0").getBytes(StandardCharsets.UTF_8));
            // DataOutputStream.writeInt writes big-endian 32-bit values: first the offset into the
            // data file, then the record length.
            indexOut.writeInt(dict.size());
            indexOut.writeInt(data.length);
            dict.write(data);
        }
        // The index and the data go into separate trees, so the popup can only find them through
        // the separate basePath and idxPath settings.
        new File(base, name).mkdirs();
        new File(idx, name).mkdirs();
        Files.write(new File(idx, name + "/" + name + ".idx").toPath(), index.toByteArray());
        // wordcount is the number of pairs (3 for six entries), and idxfilesize is the byte count
        // of the index just built.
        Files.write(new File(base, name + "/" + name + ".ifo").toPath(), ("StarDict's dict ifo file\nversion=2.4.2\nwordcount="
                + entries.length / 2 + "\nidxfilesize=" + index.size() + "\nbookname=" + name + (zipped ? "" : "\nsametypesequence=m") + "\n").getBytes());
        try (OutputStream out = zipped ? new GZIPOutputStream(new FileOutputStream(new File(base, name + "/" + name + ".dict.dz")))
                : new FileOutputStream(new File(base, name + "/" + name + ".dict"))) {
            out.write(dict.toByteArray());
        }
    }

    @Test
    public void dictAideFindsAWordInPlainAndZippedStarDictSets() throws Exception {
        // Both sets contain cat, so one lookup should give one card per set.
        File base = new File(context.getFilesDir(), "DictAide");
        File idx = new File(context.getFilesDir(), "index");
        starDict(base, idx, "plain", false, "bat", "a flying mammal", "cat", "a small\nfeline", "dog", "a hound");
        starDict(base, idx, "zipped", true, "apple", "a fruit", "cat", "un chat", "cow", "a bovine");
        install("com.belledor.dictaide", 16060201);
        Robolectric.setupContentProvider(PreferenceProvider.class, "com.belledor.dictaide.PreferenceProvider");
        ContentValues values = new ContentValues();
        // item1 becomes a card's title and item3 names the folder built above. The plain set's
        // newline is expected back as <br>.
        values.put("json", "[{item1:'Plain',item2:'p',item3:'plain'},{item1:'Zipped',item2:'z',item3:'zipped'}]");
        values.put("jsonAdd", "[{enabled:true,dictdata:true,color:0},{enabled:true,dictdata:false,color:0}]");
        values.put("basePath", base.getPath());
        values.put("idxPath", idx.getPath());
        context.getContentResolver().insert(Uri.parse("content://com.belledor.dictaide.PreferenceProvider/key/type"), values);

        final RecyclerView cards = open("cat", "Dict Aide").findViewById(R.id.recycler);
        await(() -> cards.getAdapter() != null);
        // Measuring and laying out the list at 800 by 1600 binds both cards as children so they
        // can be inspected.
        cards.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 800, 1600);
        assertEquals(2, cards.getChildCount());
        assertEquals("Plain", ((TextView) cards.getChildAt(0).findViewById(R.id.item1)).getText().toString());
        assertEquals("a small<br>feline", shadowOf((WebView) cards.getChildAt(0).findViewById(R.id.item2)).getLastLoadDataWithBaseURL().data);
        assertEquals("Zipped", ((TextView) cards.getChildAt(1).findViewById(R.id.item1)).getText().toString());
        assertEquals("un chat", shadowOf((WebView) cards.getChildAt(1).findViewById(R.id.item2)).getLastLoadDataWithBaseURL().data);

        // emu is in neither set, so the popup should show the word-not-found error.
        final DispPopup missing = open("emu", "Dict Aide");
        await(() -> html(missing).contains(context.getString(R.string.error_word)));

        // One below the version code accepted above. The popup is expected to ask for an update
        // instead of looking the word up.
        install("com.belledor.dictaide", 16060200);
        final DispPopup old = open("cat", "Dict Aide");
        await(() -> html(old).contains("latest version of Dict Aide"));
    }

    @Test
    public void livioShowsTheFormattedDefinitionAndThePopupControlsWork() throws Exception {
        // With no Livio package installed, the install prompt appears without waiting, so no await
        // is used.
        final DispPopup none = open("cat", "English");
        assertTrue(html(none).contains("Livio dictionary is required"));

        install("livio.pack.lang.en_US", 1);
        // The provider authority is the dictionary package name followed by .DictionaryProvider.
        Robolectric.setupContentProvider(DictionaryProvider.class, "livio.pack.lang.en_US.DictionaryProvider");
        Uri uri = Uri.parse("content://livio.pack.lang.en_US.DictionaryProvider/dictionary");
        for (String[] entry : new String[][]{{"cat", "<span class=head>noun</span> a small feline, see <a href=wi:dog>dog</a>"},
                {"dog", "<span class=head>noun</span> a hound"}}) {
            ContentValues values = new ContentValues();
            values.put("suggest_text_1", entry[0]);
            values.put("suggest_text_2", entry[1]);
            context.getContentResolver().insert(uri, values);
        }
        // The word is looked up in upper case, but the title shows the stored lowercase headword.
        // The head span's text is expected bolded and capitalised.
        DispPopup popup = open("CAT", "English");
        assertEquals("cat", word(popup));
        assertTrue(html(popup).contains("<span class=head><b>Noun</b></span> a small feline"));

        // Returning true means the popup handled the wi: link itself, looking up dog in place
        // rather than letting the WebView navigate.
        assertTrue(shadowOf(page(popup)).getWebViewClient().shouldOverrideUrlLoading(page(popup), "wi:dog"));
        assertEquals("dog", word(popup));
        assertTrue(html(popup).contains("a hound"));
        // Back returns to the previous lookup and restores the title as it was first entered, CAT,
        // not the stored headword.
        popup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("CAT", word(popup));
        assertTrue(html(popup).contains("a small feline"));

        // Clicking the title swaps it for an edit field. The search action there runs a new lookup
        // with the typed word.
        popup.findViewById(R.id.word).performClick();
        EditText edit = popup.findViewById(R.id.word_edit);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.setText("dog");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("dog", word(popup));
        assertTrue(html(popup).contains("a hound"));

        // Night mode is stored as a preference and applied at once as the DispPopup.dark
        // background.
        popup.findViewById(R.id.night).performClick();
        assertTrue(pref.getBoolean("popup_define_night_mode", false));
        assertEquals(Color.parseColor(DispPopup.dark), ((ColorDrawable) popup.findViewById(R.id.layout).getBackground()).getColor());

        // With closeNotFound set, a missing word closes the popup and shows a toast instead of an
        // error page.
        pref.edit().putBoolean("closeNotFound", true).commit();
        assertTrue(open("emu", "English").isFinishing());
        assertEquals(context.getString(R.string.define_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thesaurusShowsTheStandInsTermsAndEachError() throws Exception {
        // Each string scripts one reply of the local server. The two synonym lines for big
        // adjective are expected to be merged into one list, in order.
        WebApiServer server = new WebApiServer("thes big adjective syn large", "thes big adjective syn huge",
                "thes big adjective ant small", "thes big verb sim puff up", "thes ice+cream noun syn gelato",
                "key dead inactive", "key spent exceeded");
        pref.edit().putString("thes_url", server.url("/api/2/")).putString("keyThesaurus", "k1").commit();
        final DispPopup popup = open("big", "Thesaurus");
        await(() -> html(popup).contains("<b>Adjective</b></br>Synonyms</br>large, huge</br></br>Antonyms</br>small</br></br>"
                + "<b>Verb</b></br>Similar Terms</br>puff up"));
        // The server entry is keyed ice+cream, so the space in the phrase should reach the server
        // encoded as a plus.
        final DispPopup phrase = open("ice cream", "Thesaurus");
        await(() -> html(phrase).contains("<b>Noun</b></br>Synonyms</br>gelato"));

        // Each row holds a key, a word and the expected message. The last row uses the working key
        // k1 yet still expects the limit message, so the limit reached with spent is expected to
        // persist until the thes_limit preference is removed below.
        String[][] errors = {{"k1", "emu", context.getString(R.string.define_not_found)},
                {"dead", "big", context.getString(R.string.thes_error_sign_up)},
                {"spent", "big", context.getString(R.string.error_thes_limit)},
                {"k1", "big", context.getString(R.string.error_thes_limit)}};
        for (final String[] error : errors) {
            pref.edit().putString("keyThesaurus", error[0]).commit();
            final DispPopup failed = open(error[1], "Thesaurus");
            await(() -> html(failed).contains(error[2]));
        }
        // Removing thes_limit lets lookups run again. The URL then points at a port with no
        // listener, so the connection fails and the unavailable message should be shown.
        pref.edit().remove("thes_limit").putString("thes_url", "http://127.0.0.1:" + closedPort() + "/").commit();
        final DispPopup unreachable = open("big", "Thesaurus");
        await(() -> html(unreachable).contains(context.getString(R.string.error_http_unavail)));
        server.close();
    }

    /**
     * Binding port 0 makes the OS pick a free port, and the socket is closed on return, so nothing
     * listens there afterwards unless another process takes the port.
     */
    public static int closedPort() throws Exception {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void wikipediaAndWiktionaryLoadTheChosenLanguage() {
        // Each list entry maps a display name (actual) to a language code (replacement).
        // wikiDLanguage sets the Wiktionary language on its own.
        pref.edit().putString("wiki_list", "[{actual:'English',replacement:'en'},{actual:'French',replacement:'fr'}]")
                .putString("wikiDLanguage", "de").commit();
        DispPopup popup = open("chat", "Wikipedia", "Wiktionary");
        // With both views chosen, the first page is Wikipedia in the first listed language, en.
        assertEquals("https://en.wikipedia.org/wiki/chat", shadowOf(page(popup)).getLastLoadedUrl());

        popup.findViewById(R.id.selector).performClick();
        // The selector opens a popup window listing views and languages. The test expects French
        // at position 4 and Wiktionary at position 1.
        ListView views = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.views);
        assertEquals("French", views.getAdapter().getItem(4).toString());
        views.performItemClick(null, 4, 4);
        assertEquals("https://fr.wikipedia.org/wiki/chat", shadowOf(page(popup)).getLastLoadedUrl());
        // Wiktionary uses wikiDLanguage, so its URL is de even though French was just picked for
        // Wikipedia.
        views.performItemClick(null, 1, 1);
        assertEquals("https://de.wiktionary.org/wiki/chat", shadowOf(page(popup)).getLastLoadedUrl());
    }

    @Test
    public void translationShowsTheStandInsTranslationAndEachError() throws Exception {
        WebApiServer server = new WebApiServer("tr fr-en café coffee", "tr fr-de café Kaffee",
                "key bad invalid", "key stop blocked", "key over exceeded");
        pref.edit().putString("yandex_url", server.url("/api/v1.5/tr.json/")).putString("key_yandex", "k1")
                .putString("yandex_list", "[{actual:'English',replacement:'en'},{actual:'German',replacement:'de'}]")
                .putString("yandex_default_lang", "en").commit();
        final DispPopup popup = open("café", "Yandex");
        // In translation mode the title shows the translate label instead of the word, and the
        // footer is visible.
        assertEquals(context.getString(R.string.translate), word(popup));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.footer).getVisibility());
        // The source language from the fr-en reply is shown as French, and the accented word is
        // expected HTML-escaped as caf&eacute;.
        await(() -> html(popup).contains("<b>French</b><br>caf&eacute;<br><br><b>English</b><br>coffee<br>"));

        popup.findViewById(R.id.selector).performClick();
        ListView views = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.views);
        // Position 3 is expected to be German. Choosing it translates the word again, into de.
        views.performItemClick(null, 3, 3);
        await(() -> html(popup).contains("<b>German</b><br>Kaffee<br>"));

        // Each row pairs a scripted key with the message its reply should produce.
        String[][] errors = {{"bad", context.getString(R.string.yandex_invalid_key)},
                {"stop", context.getString(R.string.yandex_blocked_key)},
                {"over", context.getString(R.string.daily_limit)}};
        for (final String[] error : errors) {
            pref.edit().putString("key_yandex", error[0]).commit();
            final DispPopup failed = open("cat", "Yandex");
            await(() -> html(failed).contains(error[1]));
        }
        server.close();
    }
}
