/*
 * Shows a floating definition window for a word taken from the launching intent. The word is
 * looked up in one of the sources the user enabled: offline language-pack content providers, local
 * dictionaries read through StarDict, Wikipedia or Wiktionary pages, a thesaurus JSON API or a
 * translation JSON API. onCreate reads the word, fills the selector list in alphabetical order and
 * calls process. process sets current, rebuilds an optional language section and calls init, then
 * hands off to exactly one of defineDictAide, defineLivio, defineOnline or showPlayStoreLink.
 * These share word, the words history, current, the index fields and one WebView, and network
 * replies arrive in static listener classes that hold the views weakly.
 */
package com.belledor.textxposed.define;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belledor.textxposed.R;
import com.belledor.textxposed.core.data.RecyclerItem;
import com.belledor.textxposed.core.view.WebViewCustom;
import com.belledor.textxposed.util.GsonUtils;
import com.belledor.textxposed.util.Util;
import com.belledor.textxposed.util.VolleyUtils;
import com.commonsware.cwac.security.SignatureUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity drawn as a sized window: height and width give its size, gravity gives its screen edge,
 * and finish mirrors the enter animation chosen in onCreate.
 */
@SuppressWarnings({"deprecation", "ResourceType"})
public class DispPopup extends AppCompatActivity {
	// Night and day background colors; applyTheme parses them with Color.parseColor, and
	// formatLivio writes them into thin horizontal rules so the rules blend with the page.
	public static final String dark = "#323232";
	public static final String light = "#ffffff";
	// Mutable static text color that applyTheme rewrites and that format and
	// AdapterSectioned.getView read, so HTML built before a theme change keeps the old color until
	// process renders again.
	public static String textColor = "#141414";
	private WebSettings settings;
	private TextView wordDisp;
	private EditText wordEdit;
	private PopupWindow popupWindow;
	// Static so the nested ViewHolder and WebViewInverter classes can read it; onCreate loads it
	// from preferences and the night button flips it.
	public static boolean isNight;
	// Set by defineOnline when a Wikipedia or Wiktionary page loads; exit clears the WebView cache
	// and cookies only when it is true.
	private boolean clear = false;
	// History of looked-up words with the shown word at index 0; the edit field, wi: links and
	// defineLivio push onto the front and the back key pops it.
	private List<String> words;
	// process uses these two flags, set by init from current, to choose between the local
	// dictionary lookup and the content provider lookup.
	private boolean isDA, isLivio;
	// Most recent content-provider cursor; each new query closes the previous one first, and exit
	// and onDestroy close the last one.
	private Cursor cursor;
	// HTML anchor to the store page that showPlayStoreLink embeds; init sets it only for the
	// offline sources.
	private String link;
	private Context context;
	private RecyclerView recyclerView;
	private ProgressWheel wheel;
	private FrameLayout webHolder;
	private WebViewCustom webView;
	private String lang;
	// True for the web and API sources; it decides whether back moves inside the WebView and
	// whether onPageFinished clears the history after a placeholder page.
	private boolean online = false;
	private SharedPreferences pref;
	private TextView footer;
	private PreferenceReceiver.SharedPreferences prefDA;

	// Provider URI built by defineLivio from authority; the wi: link handler and the back key
	// reuse it, so they query whichever provider was opened last.
	private Uri CONTENT_URI;
	private String hash;
	// Per-source base string: a content-provider authority for the offline packs, or a URL prefix
	// to which the word or key is appended for the online sources.
	private String authority;
	// Package checks done once in onCreate; the language flags decide in init whether an offline
	// source is queried or falls back to the store link.
	private boolean installedDA, installedDAP, installedEN, installedFR, installedDE, installedIT, installedES, installedPtBr;
	// Position of the active source in list; process changes it only for taps above the language
	// section.
	private int current;
	// Position of each chosen source in list, or -1 when that source was not chosen, so comparing
	// current with an unchosen index never matches.
	private int indexThes = -1, indexWiki = -1, indexWikiD = -1, indexYan = -1, indexEn = -1, indexFr = -1, indexDe = -1, indexIt = -1, indexEs = -1, indexPtBr = -1;
	// Position of the section header added for Wikipedia, Wiktionary and the translator, with
	// language rows after it; -1 while no section is in the list.
	private int indexSection = -1;
	private String word = "";
	private int indexDA = -1;
	private AdapterSectioned adapter;
	// Backing list of the selector adapter; process adds and removes rows on it directly and then
	// notifies the adapter.
	@SuppressWarnings("FieldCanBeLocal")
	private List<AdapterSectioned.Item> list;
	// Zone used for the thesaurus daily limit, so the stored limit and today's date are formatted
	// and compared in the same zone.
	private TimeZone tzAmerica;

	// Builds the whole window: reads preferences, sizes and places it, reads the word, wires every
	// view and listener, fills the source list, applies the theme and renders the default source.
	// The words list is created near the end, so the listeners that use it only work once onCreate
	// has returned.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		// Every setting in this class comes from this private file; RecyclerAdapterDA and
		// ThesaurusErrorListener open it by the same name.
		pref = getSharedPreferences("my_prefs", MODE_PRIVATE);
		prefDA = PreferenceReceiver.getSharedPreferences(this);
		tzAmerica = TimeZone.getTimeZone("America/Los_Angeles");

		isNight = pref.getBoolean("popup_define_night_mode", false);

		// The enter slide depends on the gravity setting; left and right gravities, and unknown
		// settings that map to 0, get no enter animation.
		if (gravity() == Gravity.TOP)
			overridePendingTransition(R.anim.slide_top_in, 0);
		else if (gravity() == Gravity.BOTTOM)
			overridePendingTransition(R.anim.slide_bottom_in, 0);
		else if (gravity() == Gravity.CENTER)
			overridePendingTransition(R.anim.slide_bottom_in, 0);

		// The no-title feature has to be requested before setContentView, or the framework rejects
		// it.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_define);
		getWindow().setGravity(gravity());
		// Top and bottom windows get an opaque light window background; the other gravities keep
		// the theme's background.
		if (gravity() == Gravity.TOP || gravity() == Gravity.BOTTOM)
			getWindow().setBackgroundDrawableResource(android.R.color.background_light);

		// Layout size
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
		// The root layout is resized to a fraction of the screen; height and width hold the
		// arithmetic.
		ViewGroup.LayoutParams params = layout.getLayoutParams();
		params.height = height(context);
		params.width = width(context);
		layout.setLayoutParams(params);

		installedDA = Util.isPackageInstalled("com.belledor.dictaide", context);
		installedDAP = Util.isPackageInstalled("com.belledor.dictaide.pro", context);
		installedEN = Util.isPackageInstalled("livio.pack.lang.en_US", context);
		installedFR = Util.isPackageInstalled("livio.pack.lang.fr_FR", context);
		installedDE = Util.isPackageInstalled("livio.pack.lang.de_DE", context);
		installedIT = Util.isPackageInstalled("livio.pack.lang.it_IT", context);
		installedES = Util.isPackageInstalled("livio.pack.lang.es_ES", context);
		installedPtBr = Util.isPackageInstalled("livio.pack.lang.pt_BR", context);

		// Reads the signature hash of whichever of the two packages is installed; a failed lookup
		// is only logged and leaves hash null.
		try {
			if (installedDA)
				hash = SignatureUtils.getSignatureHash(context, "com.belledor.dictaide");
			else if (installedDAP)
				hash = SignatureUtils.getSignatureHash(context, "com.belledor.dictaide.pro");
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
			Log.e("com.belledor.textxposed", e.toString());
		}

		// The plain word extra wins; otherwise the action decides which extra holds the text, and
		// a send intent is read only for text MIME types. If nothing matches, word stays empty.
		Intent intent = getIntent();

		// Text processor & Intent receiver
			if (intent.getStringExtra("word") != null)
				word = intent.getStringExtra("word");
			else if (intent.getAction() != null) {
				if (intent.getAction().equals("colordict.intent.action.SEARCH")) {
					if (intent.getStringExtra("EXTRA_QUERY") != null)
						word = intent.getStringExtra("EXTRA_QUERY");
				} else if (intent.getAction().equals(Intent.ACTION_WEB_SEARCH)) {
					if (intent.getStringExtra("query") != null)
						word = intent.getStringExtra("query");
				} else if (intent.getAction().equals(Intent.ACTION_SEND)) {
					if (intent.getType() != null && intent.getType().startsWith("text/")) {
						if (intent.getStringExtra(Intent.EXTRA_TEXT) != null)
							word = intent.getStringExtra(Intent.EXTRA_TEXT);
					}
				} else if (intent.getAction().equals(Intent.ACTION_PROCESS_TEXT)) {
					CharSequence processText = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
					if (processText != null)
						word = processText.toString();
				}
			}

		// Header
		final LinearLayout header = (LinearLayout) findViewById(R.id.header);
		wordDisp = (TextView) findViewById(R.id.word);

		// EditText
		wordEdit = (EditText) findViewById(R.id.word_edit);

		// Yandex attribution
		footer = (TextView)findViewById(R.id.footer);
		// LinkMovementMethod makes the footer's HTML clickable, and the click listener opens the
		// translator's site through an ACTION_VIEW intent.
		footer.setMovementMethod(LinkMovementMethod.getInstance());
		footer.setText(Html.fromHtml("<font color=\"#808080\">Powered by</font> <font color=\"#e53935\">Yandex.Translate</font>"));
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://translate.yandex.com/");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		// Night mode and view selector
		final ImageView night = (ImageView) findViewById(R.id.night);
		final ImageView selector = (ImageView) findViewById(R.id.selector);

		// Views popup
		View popupView = LayoutInflater.from(context).inflate(R.layout.popup_define, null);
		final PopupListView listView = (PopupListView) popupView.findViewById(R.id.views);
		// The selector list can grow by a whole language section, so its height is capped at the
		// window height less a small margin from Util.px.
		listView.setMaxHeight(height(context) - Util.px(15, context));

		wheel = (ProgressWheel) findViewById(R.id.wheel);

		// RecyclerAdapterDA
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		LinearLayoutManager manager = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(manager);

		// Webview
		webHolder = (FrameLayout) findViewById(R.id.web_holder);
		// The WebView is created in code with the application context and added to the holder,
		// which onDestroy empties again.
		webView = new WebViewCustom(getApplicationContext());
		webHolder.addView(webView);
		webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		setupWebView();

		// Tapping the word swaps it for the edit field and asks for the soft keyboard, so a new
		// word can be typed in place.
		wordDisp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wordDisp.setVisibility(View.GONE);
				wordEdit.setVisibility(View.VISIBLE);
				wordEdit.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(wordEdit, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		wordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Accepts the IME search action or a hardware Enter key-down; anything else
				// returns false so the system handles it.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(wordEdit.getWindowToken(), 0);
					wordEdit.setVisibility(View.GONE);
					wordDisp.setVisibility(View.VISIBLE);

					// The typed word becomes the current word, goes to the front of the history,
					// and process(current) re-renders the same source with it.
					word = wordEdit.getText().toString();
					words.add(0, word);
					wordDisp.setText(word);
					wordEdit.setText("");
					process(current);
					handled = true;
				}
				return handled;
			}
		});

		// Popup design
		TreeSet<String> choices = new TreeSet<>(pref.getStringSet("view_choice", new HashSet<>(Arrays.asList("English"))));
		list = new ArrayList<>();

		// The choices come from a TreeSet, so sources are added in the alphabetical order of their
		// preference keys and each index field records that slot. For example, choosing English,
		// Wikipedia and Yandex gives indexEn 0, indexWiki 1 and indexYan 2.
		for (String l : choices)
			switch (l) {
				case "Dict Aide": {
					AdapterSectioned.Item item = new AdapterSectioned.Item("Dict Aide");
					list.add(item);
					// indexOf uses AdapterSectioned.Item.equals, which compares text and type; the
					// source texts all differ, so it returns the row just added.
					indexDA = list.indexOf(item);
					break;
				}
				case "English": {
					AdapterSectioned.Item item = new AdapterSectioned.Item(getString(R.string.English));
					list.add(item);
					indexEn = list.indexOf(item);
					break;
				}
				case "French": {
					AdapterSectioned.Item item = new AdapterSectioned.Item(getString(R.string.French));
					list.add(item);
					indexFr = list.indexOf(item);
					break;
				}
				case "German": {
					AdapterSectioned.Item item = new AdapterSectioned.Item(getString(R.string.German));
					list.add(item);
					indexDe = list.indexOf(item);
					break;
				}
				case "Italian": {
					AdapterSectioned.Item item = new AdapterSectioned.Item(getString(R.string.Italian));
					list.add(item);
					indexIt = list.indexOf(item);
					break;
				}
				case "Portuguese(BR)": {
					AdapterSectioned.Item item = new AdapterSectioned.Item(getString(R.string.Portuguese_BR));
					list.add(item);
					indexPtBr = list.indexOf(item);
					break;
				}
				case "Spanish": {
					AdapterSectioned.Item item = new AdapterSectioned.Item(getString(R.string.Spanish));
					list.add(item);
					indexEs = list.indexOf(item);
					break;
				}
				case "Thesaurus": {
					AdapterSectioned.Item item = new AdapterSectioned.Item("Thesaurus");
					list.add(item);
					indexThes = list.indexOf(item);
					break;
				}
				case "Wikipedia": {
					AdapterSectioned.Item item = new AdapterSectioned.Item(getString(R.string.Wikipedia));
					list.add(item);
					indexWiki = list.indexOf(item);
					break;
				}
				case "Wiktionary": {
					AdapterSectioned.Item item = new AdapterSectioned.Item(getString(R.string.Wiktionary));
					list.add(item);
					indexWikiD = list.indexOf(item);
					break;
				}
				case "Yandex": {
					AdapterSectioned.Item item = new AdapterSectioned.Item(getString(R.string.yandex));
					list.add(item);
					indexYan = list.indexOf(item);
				}
			}

		// The ArrayAdapter is built on this same list, so edits made to list in process show once
		// notifyDataSetChanged is called.
		adapter = new AdapterSectioned(context, R.layout.list_item_popup_define, list);
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);

		// One handler serves two purposes: a tap on a source row switches source, and a tap in the
		// language section picks a language; process tells them apart by comparing position with
		// indexSection.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				process(position);
				popupWindow.dismiss();
			}
		});

		// Focusable so the list takes input, and with clipping off so the drop-down offsets can
		// push it past the screen edge.
		popupWindow = new PopupWindow(context);
		popupWindow.setAnimationStyle(-1);
		popupWindow.setWidth(Util.px(95, context));
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setClippingEnabled(false);
		popupWindow.setContentView(popupView);

		selector.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shown under the selector icon, moved left by 48 and up by 43 through Util.px, so
				// it lies over the header.
				popupWindow.showAsDropDown(v, -Util.px(48, context), -Util.px(43, context));
			}
		});

		// Night mode
		night.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new mode is written with commit, then the theme is repainted and the current
				// source re-rendered, because format and formatLivio bake the colors into the
				// HTML.
				pref.edit().putBoolean("popup_define_night_mode", !isNight).commit();
				isNight = !isNight;

				applyTheme(header, night, selector, listView);
				process(current);
			}
		});

		wordDisp.setTypeface(null, Typeface.BOLD);
		// A word containing a scheme separator is shown as an error title; the lookups still run
		// with the raw word and show their own link warning.
		if (word.contains("://"))
			wordDisp.setText(R.string.error);
		else
			wordDisp.setText(word);

		// The list is new here, so the seeding branch below always adds the incoming word as the
		// first history entry.
		words = new ArrayList<>();

		// Historic words
		if (words.size() == 0)
			words.add(0, word);
		else if (!words.get(0).equals(word))
			words.add(0, word);

		// Design popup
		applyTheme(header, selector, night, listView);

		// The first render uses the stored default position, which indexes the alphabetically
		// ordered source list.
		process(viewDefault());
	}

	// Installs the page client, a touch listener that closes the selector, zoom settings, and the
	// cookie and DOM storage policy from preferences. It runs once from onCreate before any page
	// loads, and its client reads and writes word, words and cursor.
	private void setupWebView() {
		webView.setWebViewClient(new WebViewClient() {
			// Set when the page that just finished was about:blank or a local asset page while an
			// online source is active; the next finished page then clears history, so back skips
			// that placeholder.
			boolean history = false;

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// Only https loads show the wheel; local asset pages and blank pages never do.
				if (url.startsWith("https://"))
					showWheel();
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				if (url.startsWith("https://")) {
					// For https pages the last path segment, decoded, becomes the shown word, with
					// underscores turned into spaces. For example, a path ending in New_York shows
					// "New York".
					word = Uri.decode(url.substring(url.lastIndexOf('/') + 1)).replace("_", " ");
					wordDisp.setText(word);
				}

				if (history) {
					history = false;
					view.clearHistory();
				}

				// Example: an online source loads about:blank and then a wiki page; the blank
				// finish sets history, the wiki finish clears it, so canGoBack stays false until a
				// link is followed.
				history = online && (url.equals("about:blank") || url.contains("file:///android_asset/font/"));
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Intercept wi:
				if (url.startsWith("wi:")) {
					try {
						word = URLDecoder.decode(url.substring(3), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					wordDisp.setText(word);

					// Adds only when history already has an entry, which onCreate sets up.
					if (words.size() > 0)
						words.add(0, word);

					if (cursor != null)
						cursor.close();
					cursor = context.getContentResolver().query(CONTENT_URI, null, null, new String[]{word}, null);
					if (cursor != null && cursor.moveToFirst()) {
						int col3 = cursor.getColumnIndexOrThrow("suggest_text_2");
						view.loadDataWithBaseURL("file:///android_asset/font/", formatLivio(cursor.getString(col3)), "text/html", "utf-8", "file:///android_asset/font/");
					} else {
						String warning;

						if (word.contains("://"))
							warning = getResources().getString(R.string.error_link);
						else
							warning = getResources().getString(R.string.error_word);

						view.loadDataWithBaseURL("file:///android_asset/font/", formatLivio(warning), "text/html", "utf-8", "file:///android_asset/font/");
					}
					return true;
				} else if (url.contains("wikt://")) {
					return true;
				} else if (url.contains("livio.pack.lang")) {
					// Intercept livio pack link
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					finish();
					return true;
				} else if (url.startsWith("http://")) {
					// Do Not Track header
					HashMap<String, String> header = new HashMap<>();
					header.put("DNT", "1");
					view.loadUrl(url, header);
					return true;
				}

				return false;
			}
		});

		// Any touch on the page closes the selector; returning false lets the WebView still
		// receive the touch.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popupWindow.dismiss();
				return false;
			}
		});

		settings = webView.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);

		// Above API 16, pages loaded from file URLs, such as the asset-based definitions, are kept
		// from reading content from other origins.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
			settings.setAllowUniversalAccessFromFileURLs(false);

		// Handle cookies
		if (!pref.getBoolean("prefEnableCookie", true)) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(false);
			settings.setDomStorageEnabled(false);
		} else {
			CookieManager.getInstance().setAcceptCookie(true);
			settings.setDomStorageEnabled(true);
		}
	}

	@SuppressWarnings("ConstantConditions")
	public void init(int position) {
		if (current == indexDA) {
			isDA = true;
			isLivio = false;
			online = false;

			authority = "";
			link = "<a href= https://play.google.com/store/apps/details?id=com.belledor.dictaide>Play store</a>";
		} else if (current == indexEn) {
			isDA = false;
			isLivio = installedEN;
			online = false;

			authority = "livio.pack.lang.en_US.DictionaryProvider";
			link = "<a href=https://play.google.com/store/apps/details?id=livio.pack.lang.en_US>English</a><br>";
		} else if (current == indexFr) {
			isDA = false;
			isLivio = installedFR;
			online = false;

			authority = "livio.pack.lang.fr_FR.DictionaryProvider";
			link = "<a href=https://play.google.com/store/apps/details?id=livio.pack.lang.fr_FR>French</a><br>";
		} else if (current == indexDe) {
			isDA = false;
			isLivio = installedDE;
			online = false;

			authority = "livio.pack.lang.de_DE.DictionaryProvider";
			link = "<a href=https://play.google.com/store/apps/details?id=livio.pack.lang.de_DE>German</a><br>";
		} else if (current == indexIt) {
			isDA = false;
			isLivio = installedIT;
			online = false;

			authority = "livio.pack.lang.it_IT.DictionaryProvider";
			link = "<a href=https://play.google.com/store/apps/details?id=livio.pack.lang.it_IT>Italian</a><br>";
		} else if (current == indexEs) {
			isDA = false;
			isLivio = installedES;
			online = false;

			authority = "livio.pack.lang.es_ES.DictionaryProvider";
			link = "<a href=https://play.google.com/store/apps/details?id=livio.pack.lang.es_ES>Spanish</a><br>";
		} else if (current == indexPtBr) {
			isDA = false;
			isLivio = installedPtBr;
			online = false;

			authority = "livio.pack.lang.pt_BR.DictionaryProvider";
			link = "<a href=https://play.google.com/store/apps/details?id=livio.pack.lang.pt_BR>Portuguese</a><br>";
		} else if (current == indexThes) {
			isDA = false;
			isLivio = false;
			online = true;

			// The thesaurus base URL can be overridden in preferences; thesaurus() appends the
			// key, the encoded word and /json.
			authority = pref.getString("thes_url", "http://words.bighugelabs.com/api/2/");
		} else if (current == indexWiki) {
			isDA = false;
			isLivio = false;
			online = true;

			// The language subdomain comes from the tapped section row or the stored default,
			// giving a page prefix to which defineOnline appends the word.
			authority = "https://" + wikiLanguage(0, position) + ".wikipedia.org/wiki/";
		} else if (current == indexWikiD) {
			isDA = false;
			isLivio = false;
			online = true;

			authority = "https://" + wikiLanguage(1, position) + ".wiktionary.org/wiki/";
		} else if (current == indexYan) {
			isDA = false;
			isLivio = false;
			online = true;

			// Translator base plus the endpoint and the key parameter name; yandex() appends the
			// key value and the other query parameters.
			authority = pref.getString("yandex_url", "https://translate.yandex.net/api/v1.5/tr.json/") + "translate?key=";
			lang = yandexLanguage(position);
		}
	}

	// Central dispatcher: cancels the old source's pending request, updates current, rebuilds the
	// language section, then calls init and the matching define method. Example with English,
	// Wikipedia and Yandex: tapping row 1 sets current 1 and appends a header at 3 with languages
	// from 4. Tapping row 5 keeps current 1, removes rows 5, 4 and 3, re-adds the same section,
	// and init(5) reads the code of row 5.
	private void process(int position) {
		// Cancelling by tag keeps a late reply for the previous source from drawing over the new
		// one.
		if (current == indexThes)
			VolleyUtils.getInstance(getApplicationContext()).cancelPendingRequests("volley_thes");
		else if (current == indexYan)
			VolleyUtils.getInstance(getApplicationContext()).cancelPendingRequests("volley_yandex");

		// Positions at or past indexSection are language rows, so they leave current unchanged and
		// are only passed on to init.
		if (indexSection < 0)
			current = position;
		else if (position < indexSection)
			current = position;

		footer.setVisibility(current == indexYan ? View.VISIBLE : View.GONE);

		if (indexSection > -1) {
			int size = list.size();

			// Rows are removed from the end back to the header, so the indices still to be removed
			// stay valid.
			for (int i = size - 1; i >= indexSection; i--)
				list.remove(i);

			adapter.notifyDataSetChanged();
			indexSection = -1;
		}

		if (current == indexWiki || current == indexWikiD || current == indexYan) {
			// Language lists are stored as JSON arrays of RecyclerItem; an empty preference parses
			// to null with Gson and falls back to a single English entry.
			Type type = new TypeToken<List<RecyclerItem>>() {}.getType();
			ArrayList<RecyclerItem> languages = null;

			String title = "Wiki";
			if (current == indexWiki)
				languages = new Gson().fromJson(pref.getString("wiki_list", ""), type);
			else if (current == indexWikiD)
				languages = new Gson().fromJson(pref.getString("wikt_list", ""), type);
			else if (current == indexYan) {
				title = "Yandex";
				languages = new Gson().fromJson(pref.getString("yandex_list", ""), type);
			}

			if (languages == null) {
				languages = new ArrayList<>();
				languages.add(new RecyclerItem("English", "en"));
			}

			// The header goes at the current end of the list, so language rows follow the sources
			// and indexSection marks where they begin.
			indexSection = adapter.getCount();
			list.add(new AdapterSectioned.Item(AdapterSectioned.Item.SECTION, title, ""));

			for (RecyclerItem l : languages)
				list.add(new AdapterSectioned.Item(l.actual, l.replacement));

			adapter.notifyDataSetChanged();
		}

		// init must run after the section is rebuilt, because the language lookups index into list
		// with position.
		init(position);

		if (isDA)
			defineDictAide();
		else if (isLivio)
			defineLivio();
		else if (online)
			defineOnline(word, true);
		else {
			// No dictionary available, show the Play Store link
			showPlayStoreLink();
		}
	}

	// Looks word up in the offline provider named by authority, passing it as the only selection
	// argument. On a hit the title shows suggest_text_1 and the page shows suggest_text_2. On a
	// miss the window either closes with a toast when closeNotFound is set, or shows a link or
	// word warning.
	public void defineLivio() {
		recyclerView.setVisibility(View.GONE);
		wordDisp.setText(word);
		webView.loadUrl("about:blank");

		settings.setTextZoom(fontSize(pref));

		// Avoids a duplicate history entry when the word is already on top.
		if (!words.isEmpty()) {
			if (!words.get(0).equals(word))
				words.add(0, word);
		}
		// Rebuilt on every call so later wi: links and back presses query the same provider.
		CONTENT_URI = Uri.parse("content://" + authority + "/dictionary");
		if (cursor != null)
			cursor.close();
		cursor = context.getContentResolver().query(CONTENT_URI, null, null, new String[]{word}, null);
		if (cursor != null && cursor.moveToFirst()) {
			int col3 = cursor.getColumnIndexOrThrow("suggest_text_2");
			int col2 = cursor.getColumnIndexOrThrow("suggest_text_1");
			wordDisp.setText(cursor.getString(col2));
			webView.loadDataWithBaseURL("file:///android_asset/font/", formatLivio(cursor.getString(col3)), "text/html", "utf-8", "file:///android_asset/font/");
		} else if (pref.getBoolean("closeNotFound", false)) {
			Toast.makeText(this, R.string.define_not_found, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			String warning;
			if (word.contains("://"))
				warning = getResources().getString(R.string.error_link);
			else
				warning = getResources().getString(R.string.error_word);

			webView.loadDataWithBaseURL("file:///android_asset/font/", formatLivio(warning), "text/html", "utf-8", "file:///android_asset/font/");
		}
	}

	// Tidies the section headings of the offline packs: heading names are capitalised and
	// part-of-speech labels bolded, with one table per authority and none for German. replaceFirst
	// takes a regex, so the heading text is quoted, and only the first Etymology or Pronunciation
	// heading is bolded. Example: in the English pack a noun heading becomes a bold Noun heading.
	// Then the rules are recoloured and format wraps the result.
	private String formatLivio(String string) {
		if (!authority.equals("livio.pack.lang.de_DE.DictionaryProvider")) {
			if (authority.equals("livio.pack.lang.en_US.DictionaryProvider")) {
				string = string.replace("<span class=head>etymology</span>", "<span class=head>Etymology</span>")
						.replace("<span class=head>pronunciation</span>", "<span class=head>Pronunciation</span>");
				string = string.replaceFirst(Pattern.quote("<span class=head>Etymology</span>"), "<span class=head><b>Etymology</b></span>");
				string = string.replaceFirst(Pattern.quote("<span class=head>Pronunciation</span>"), "<span class=head><b>Pronunciation</b></span>")
						.replace("<span class=head>noun</span>", "<span class=head><b>Noun</b></span>")
						.replace("<span class=head>verb</span>", "<span class=head><b>Verb</b></span>")
						.replace("<span class=head>adverb</span>", "<span class=head><b>Adverb</b></span>")
						.replace("<span class=head>adjective</span>", "<span class=head><b>Adjective</b></span>")
						.replace("<span class=head>pronoun</span>", "<span class=head><b>Pronoun</b></span>")
						.replace("<span class=head>article</span>", "<span class=head><b>Article</b></span>")
						.replace("<span class=head>prefix</span>", "<span class=head><b>Prefix</b></span>")
						.replace("<span class=head>preposition</span>", "<span class=head><b>Preposition</b></span>")
						.replace("<span class=head>interjection</span>", "<span class=head><b>Interjection</b></span>")
						.replace("<span class=head>letter</span>", "<span class=head><b>Letter</b></span>")
						.replace("<span class=head>number</span>", "<span class=head><b>Number</b></span>")
						.replace("<span class=head>acronym</span>", "<span class=head>Acronym</span>")
						.replace("<span class=head>synonyms</span>", "<span class=head>Synonyms</span>")
						.replace("<span class=head>antonyms</span>", "<span class=head>Antonyms</span>")
						.replace("<span class=head>translations</span>", "<span class=head>Translations</span>");
			} else if (authority.equals("livio.pack.lang.es_ES.DictionaryProvider")) {
				string = string.replace("<span class=head>etimología</span>", "<span class=head>Etimología</span>");
				string = string.replaceFirst(Pattern.quote("<span class=head>Etimología</span>"), "<span class=head><b>Etimología</b></span>")
						.replace("<span class=head>pronunciación</span>", "<span class=head>Pronunciación</span>");
				string = string.replaceFirst(Pattern.quote("<span class=head>Pronunciación</span>"), "<span class=head><b>Pronunciación</b></span>")
						.replace("<span class=head>locución</span>", "<span class=head><b>Locución</b></span>")
						.replace("<span class=head>sustantivo</span>", "<span class=head><b>Sustantivo</b></span>")
						.replace("<span class=head>verbe</span>", "<span class=head><b>Verbe</b></span>")
						.replace("<span class=head>pronombre</span>", "<span class=head><b>Pronombre</b></span>")
						.replace("<span class=head>adjetivo</span>", "<span class=head><b>Adjetivo</b></span>")
						.replace("<span class=head>adverbio</span>", "<span class=head><b>Adverbio</b></span>")
						.replace("<span class=head>prefijo</span>", "<span class=head><b>Prefijo</b></span>")
						.replace("<span class=head>preposición</span>", "<span class=head><b>Preposición</b></span>")
						.replace("<span class=head>interjección</span>", "<span class=head><b>Interjección</b></span>")
						.replace("<span class=head>letra</span>", "<span class=head><b>Letra</b></span>")
						.replace("<span class=head>flexión</span>", "<span class=head><b>Flexión</b></span>")
						.replace("<span class=head>traducciones</span>", "<span class=head>Traducciones</span>");
			} else if (authority.equals("livio.pack.lang.fr_FR.DictionaryProvider")) {
				string = string.replace("<span class=head>étymologie</span>", "<span class=head>Étymologie</span>");
				string = string.replaceFirst(Pattern.quote("<span class=head>Étymologie</span>"), "<span class=head><b>Étymologie</b></span>")
						.replace("<span class=head>locution</span>", "<span class=head><b>Locution</b></span>")
						.replace("<span class=head>nom</span>", "<span class=head><b>Nom</b></span>")
						.replace("<span class=head>verbe</span>", "<span class=head><b>Verbe</b></span>")
						.replace("<span class=head>pronom</span>", "<span class=head><b>Pronom</b></span>")
						.replace("<span class=head>adjetif</span>", "<span class=head><b>Adjetif</b></span>")
						.replace("<span class=head>adverbe</span>", "<span class=head><b>Adverbe</b></span>")
						.replace("<span class=head>préfixe</span>", "<span class=head><b>Préfixe</b></span>")
						.replace("<span class=head>préposition</span>", "<span class=head><b>Préposition</b></span>")
						.replace("<span class=head>lettre</span>", "<span class=head><b>Lettre</b></span>")
						.replace("<span class=head>synonymes</span>", "<span class=head>Synonymes</span>")
						.replace("<span class=head>antonymes</span>", "<span class=head>Antonymes</span>")
						.replace("<span class=head>traductions</span>", "<span class=head>Traductions</span>")
						.replace("<span class=head>forme fléchie</span>", "<span class=head><b>Forme fléchie</b></span>");
			} else if (authority.equals("livio.pack.lang.it_IT.DictionaryProvider")) {
				string = string.replace("<span class=head>locuzione</span>", "<span class=head><b>Locuzione</b></span>")
						.replace("<span class=head>sillabazione</span>", "<span class=head><b>Sillabazione</b></span>")
						.replace("<span class=head>etimologia</span>", "<span class=head>Etimologia</span>")
						.replace("<span class=head>pronuncia</span>", "<span class=head><b>Pronuncia</b></span>")
						.replace("<span class=head>sostantivo</span>", "<span class=head><b>Sostantivo</b></span>")
						.replace("<span class=head>verbo</span>", "<span class=head><b>Verbo</b></span>")
						.replace("<span class=head>aggettivo</span>", "<span class=head><b>Aggettivo</b></span>")
						.replace("<span class=head>avverbio</span>", "<span class=head><b>Avverbio</b></span>")
						.replace("<span class=head>prefisso</span>", "<span class=head><b>Prefisso</b></span>")
						.replace("<span class=head>preposizione</span>", "<span class=head><b>Preposizione</b></span>")
						.replace("<span class=head>lettera</span>", "<span class=head><b>Lettera</b></span>")
						.replace("<span class=head>acronimo</span>", "<span class=head>Acronimo</span>")
						.replace("<span class=head>sinonimi</span>", "<span class=head>Sinonimi</span>")
						.replace("<span class=head>contrari</span>", "<span class=head>Contrari</span>")
						.replace("<span class=head>traduzione</span>", "<span class=head>Traduzione</span>")
						.replace("<span class=head>parole derivate</span>", "<span class=head>Parole derivate</span>")
						.replace("<span class=head>termini correlati</span>", "<span class=head>Termini correlati</span>")
						.replace("<span class=head>proverbi e modi</span>", "<span class=head>Proverbi e modi</span>");
			}
		}

		if (string != null) {
			// Thin rules take the theme background color so they blend into the page, while the
			// thick rule becomes a 1px green line.
			string = string.replace("<hr style='clear:both'>", "<hr style='clear:both;height:1px'; color=" + (isNight ? dark : light) + ">");
			string = string.replace("<hr style='clear:both;height:4px;'>", "<hr style='clear:both;height:1px;'; color=" + "#58d25d" + ">");
		}

		return format(string);
	}

	@SuppressLint({"NewApi", "ResourceAsColor"})
	public void defineOnline(String word, boolean blank) {
		recyclerView.setVisibility(View.GONE);
		wordDisp.setText(word);
		if (blank)
			webView.loadUrl("about:blank");

		if (current == indexWiki || current == indexWikiD) {
			clear = true;
			settings.setTextZoom(fontSize(pref) + pref.getInt("wiki_offset", 6));
			webView.loadUrl(authority + word);
		} else {
			showWheel();
			settings.setTextZoom(fontSize(pref));
			if (current == indexThes)
				thesaurus(word);
			else if (current == indexYan)
				yandex(word);
		}
	}

	// Enforces a daily limit kept as a yyyy MM dd string in thes_limit. The parsed limit is
	// midnight of its day in the same zone as now, so a limit of today lies before now and is
	// simply rewritten to today. A future limit, which ThesaurusErrorListener stores, blocks
	// requests and shows the limit page until that midnight passes. A parse failure leaves limit
	// null and skips the check.
	private void thesaurus(String word) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MM dd", Locale.US);
		dateFormat.setTimeZone(tzAmerica);
		Date date, limit = null;
		Calendar calendar = GregorianCalendar.getInstance(tzAmerica);
		date = calendar.getTime();
		String tmp = dateFormat.format(date);
		try {
			limit = dateFormat.parse(pref.getString("thes_limit", tmp));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (limit != null && limit.compareTo(date) < 0) {
			pref.edit().putString("thes_limit", tmp).apply();
		} else if (limit != null && limit.compareTo(date) > 0) {
			webView.loadDataWithBaseURL("file:///android_asset/font/", format(getString(R.string.error_thes_limit)), "text/html", "utf-8", "file:///android_asset/font/");
			return;
		}

		Response.Listener<JSONObject> listener = new ThesaurusResponseListener(context, webView, wheel);
		Response.ErrorListener error = new ThesaurusErrorListener(context, webView, wheel, calendar, dateFormat, date);
		// The URL is authority, key, encoded word and /json, tagged volley_thes so process and
		// exit can cancel it.
		String url = authority + thesaurusKey() + "/" + Uri.encode(word) + "/json";
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, null, listener, error);

		VolleyUtils.getInstance(context.getApplicationContext()).addToRequestQueue(jsonObjReq, "volley_thes");
	}

	// Shows a translating title and asks for word in lang with the stored key; the reply listener
	// rebuilds the page, and the volley_yandex tag lets process and exit cancel the request.
	private void yandex(String word) {
		wordDisp.setText(R.string.translate);

		Response.Listener<JSONObject> listener = new YandexResponseListener(context, webView, wheel, word);
		Response.ErrorListener error = new YandexErrorListener(context, webView, wheel);
		String url = authority + yandexKey() + "&text=" + Uri.encode(word) + "&lang=" + lang + "&format=plain&options=1";
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, null, listener, error);

		VolleyUtils.getInstance(context.getApplicationContext()).addToRequestQueue(jsonObjReq, "volley_yandex");
	}

	// Clears the page and shows the card list, then does the dictionary reads on a worker thread
	// so the file access stays off the UI thread. The results go back through runOnUiThread, since
	// views may only be touched there.
	private void defineDictAide() {
		webView.loadUrl("about:blank");
		wordDisp.setText(word);
		recyclerView.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {
			@Override
			public void run() {
				PackageManager pm = context.getPackageManager();
				int verDA = 0;
				try {
					verDA = pm.getPackageInfo("com.belledor.dictaide", 0).versionCode;
				} catch (PackageManager.NameNotFoundException ignored) {}

				// Only the com.belledor.dictaide package is checked here. A missing package leaves
				// verDA at 0, and any versionCode at or below 16060200 gets the Play Store link.
				if (installedDA && verDA > 16060200) {
					List<RecyclerAdapterDA.Item> listDict = GsonUtils.loadListRecycler(prefDA, 0);
					List<RecyclerAdapterDA.ItemAdd> listDictAdd = GsonUtils.loadListRecyclerAdd(prefDA);
					final List<RecyclerAdapterDA.Item> listExp = new ArrayList<>();
					String path;

					// listDict and listDictAdd are parallel lists, so each dictionary's config is
					// found by index; a missing config throws IndexOutOfBoundsException and that
					// dictionary is skipped. indexOf uses Item.equals, which compares only item2
					// and item3.
					for (RecyclerAdapterDA.Item recyclerItem : listDict) {
						String item1 = recyclerItem.getItem1();
						String item3 = recyclerItem.getItem3();
						String exp[];
						try {
							RecyclerAdapterDA.ItemAdd catConfig = listDictAdd.get(listDict.indexOf(recyclerItem));
							path = Util.BASE_PATH(prefDA, context) + File.separator + item3 + File.separator + item3;

							// getExplanation gives the matched headword at index 0 and its text at
							// index 1; newlines become br tags so the text keeps its lines in
							// HTML.
							exp = new StarDict(path,
									item3,
									Util.IDX_PATH(prefDA, context),
									catConfig.isDictdata())
									.getExplanation(word);
							exp[1] = exp[1].replaceAll("\n", "<br>");

							// A result is kept only when its headword starts with the query,
							// ignoring case; for query run, running is kept and rerun is dropped.
							if (exp[0].toLowerCase().startsWith(word.toLowerCase()))
								listExp.add(new RecyclerAdapterDA.Item(item1, exp[1], ""));
						} catch (IndexOutOfBoundsException ignored) {}
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// With no usable result the window either closes with a toast or falls
							// back to the word warning in the WebView.
							if (listExp.isEmpty()) {
								if (pref.getBoolean("closeNotFound", false)) {
									Toast.makeText(DispPopup.this, R.string.define_not_found, Toast.LENGTH_SHORT).show();
									finish();
								} else {
									recyclerView.setVisibility(View.GONE);
									webView.loadDataWithBaseURL("file:///android_asset/font/", format(getString(R.string.error_word)), "text/html", "utf-8", "file:///android_asset/font/");
								}
							} else {
								RecyclerAdapterDA adapter = new RecyclerAdapterDA(context, listExp);
								recyclerView.setAdapter(adapter);
							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showPlayStoreLink();
						}
					});
				}
			}
		}).start();
	}

	// Shown when the chosen source can't be used: the message names the dictionary app when isDA
	// is set and the language pack otherwise, with link from init embedded. It uses a fixed text
	// zoom of 95 and its own centred style with an asset font.
	private void showPlayStoreLink() {
		webView.loadUrl("about:blank");
		settings.setTextZoom(95);

		String html;
		if (isDA)
			html = "Please download the latest version of Dict Aide from " + link;
		else
			html = "Livio dictionary is required.<br>You can get the " + link + "language pack from Play Store!";
		html = "<!doctype HTML><html><head><style>" +
				"@font-face {font-family: 'regular';src: url('file:///android_asset/font/regular.otf');}" +
				"a {color:#2eb82e;}" +
				"body {font-family: 'regular'; opacity = 0; color:" + textColor + "; text-align:center;}" +
				"</style>" +
				"</head>" +
				"<body>" +
				"<br>" +
				html +
				"</body>" +
				"</html>";
		webView.loadDataWithBaseURL("file:///android_asset/font/", html, "text/html", "utf-8", "file:///android_asset/font/");
	}

	// Wraps an HTML fragment in a full page with the noto asset font and textColor for body text
	// and links; since textColor is static, the page takes the last theme applyTheme set.
	private static String format(String string) {
		return "<!doctype HTML><html><head><style type=\"text/css\">" +
				"@font-face {font-family: 'noto';" +
				"src: url('file:///android_asset/font/regular.ttf');}" +
				"a {color:" + textColor + ";}" +
				"body {font-family: 'noto'; opacity = 0; color:" + textColor + ";}" +
				"</style>" +
				"</head>" +
				"<body>" +
				string +
				"</body>" +
				"</html>";
	}

	// Shows and spins the wheel and starts a poll every second that hides it once the page has
	// loaded enough; the API error paths also hide it.
	private void showWheel() {
		wheel.setVisibility(View.VISIBLE);
		wheel.spin();

		final Handler handler = new Handler ();
		handler.postDelayed(new Runnable() {
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void run () {
				// Polls once a second until the page passes 50% progress and has some content
				// height. Only then does it hide the wheel and stop reposting. It also stops once
				// the popup is finishing.
				if (webView.getProgress() > 50 && webView.getContentHeight() > 5) {
					if (wheel.getVisibility() == View.VISIBLE) {
						wheel.stopSpinning();
						wheel.setVisibility(View.GONE);
					}

					handler.removeCallbacks(this);
				}
				else if (!isFinishing()) handler.postDelayed (this, 1000) ;
			}
		}, 1000);
	}

	// Maps gravityVal 0 to 4 onto top, center, bottom, left and right; the default 1 is center,
	// and any other value gives 0, no gravity, which also skips the slide animations in onCreate
	// and finish.
	private int gravity() {
		int choice = pref.getInt("gravityVal", 1);
		int gravity = 0;
		switch (choice) {
			case 0:
				gravity = Gravity.TOP;
				break;
			case 1:
				gravity = Gravity.CENTER;
				break;
			case 2:
				gravity = Gravity.BOTTOM;
				break;
			case 3:
				gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
				break;
			case 4:
				gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				break;
		}
		return gravity;
	}

	// Height is the screen height times (setting + 1) / 10, using the portrait or landscape
	// setting. Example: a 2000 px tall portrait screen with the default 6 gives 2000 * 7 / 10 =
	// 1400 px; integer division drops any remainder.
	private int height(Context context) {
		boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		int hA = pref.getInt("define_height_port", 6);
		int hB = pref.getInt("define_height_land", 7);

		int tHeight = context.getResources().getDisplayMetrics().heightPixels;
		int height;

		if (portrait)
			height = tHeight * (hA + 1) / 10;
		else
			height = tHeight * (hB + 1) / 10;

		return height;
	}

	// Same scheme as height: a 1080 px wide portrait screen with the default 8 gives 1080 * 9 / 10
	// = 972 px.
	private int width(Context context) {
		boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		int wA = pref.getInt("define_width_port", 8);
		int wB = pref.getInt("define_width_land", 6);

		int tWidth = context.getResources().getDisplayMetrics().widthPixels;
		int width;

		if (portrait)
			width = tWidth * (wA + 1) / 10;
		else
			width = tWidth * (wB + 1) / 10;

		return width;
	}

	// Position in the source list opened first; the default 0 is the alphabetically first chosen
	// source.
	private int viewDefault() {
		return pref.getInt("view_default", 0);
	}

	// Text zoom percentage shared by the main WebView and the dictionary cards; 78 when unset.
	private static int fontSize(SharedPreferences pref) {
		return pref.getInt("define_font_size", 78);
	}

	// No default is given, so an unset key yields null.
	private String thesaurusKey() {
		return pref.getString("keyThesaurus", null);
	}

	private String yandexKey() {
		return pref.getString("key_yandex", "");
	}

	// Uses the replacement code of the tapped row when a section exists and which lies past its
	// header; otherwise the stored default, en when unset.
	private String yandexLanguage(int which) {
		// Dict Aide and Livio takes 0 - n, online 0 - online.size + n
		return indexSection > 0 && which > indexSection ? list.get(which).replacement : pref.getString("yandex_default_lang", "en");
	}

	// Turns a translator language code into a localized language name from string resources, and
	// returns a code with no case unchanged. Example: fr gives the French string, while an
	// unlisted code is shown as the code itself.
	static String getYandexLanguageLabel(Context context, String abbreviation) {
		String language = abbreviation;

		switch (abbreviation) {
			case "az":
				language = context.getString(R.string.Azerbaijan);
				break;
			case "mk":
				language = context.getString(R.string.Macedonian);
				break;
			case "sq":
				language = context.getString(R.string.Albanian);
				break;
			case "mi":
				language = context.getString(R.string.Maori);
				break;
			case "am":
				language = context.getString(R.string.Amharic);
				break;
			case "mr":
				language = context.getString(R.string.Marathi);
				break;
			case "en":
				language = context.getString(R.string.English);
				break;
			case "mhr":
				language = context.getString(R.string.Mari);
				break;
			case "ar":
				language = context.getString(R.string.Arabic);
				break;
			case "mn":
				language = context.getString(R.string.Mongolian);
				break;
			case "hy":
				language = context.getString(R.string.Armenian);
				break;
			case "de":
				language = context.getString(R.string.German);
				break;
			case "af":
				language = context.getString(R.string.Afrikaans);
				break;
			case "ne":
				language = context.getString(R.string.Nepali);
				break;
			case "eu":
				language = context.getString(R.string.Basque);
				break;
			case "no":
				language = context.getString(R.string.Norwegian);
				break;
			case "ba":
				language = context.getString(R.string.Bashkir);
				break;
			case "pa":
				language = context.getString(R.string.Punjabi);
				break;
			case "be":
				language = context.getString(R.string.Belarusian);
				break;
			case "pap":
				language = context.getString(R.string.Papiamento);
				break;
			case "bn":
				language = context.getString(R.string.Bengali);
				break;
			case "fa":
				language = context.getString(R.string.Persian);
				break;
			case "bg":
				language = context.getString(R.string.Bulgarian);
				break;
			case "pl":
				language = context.getString(R.string.Polish);
				break;
			case "bs":
				language = context.getString(R.string.Bosnian);
				break;
			case "pt":
				language = context.getString(R.string.Portuguese);
				break;
			case "cy":
				language = context.getString(R.string.Welsh);
				break;
			case "ro":
				language = context.getString(R.string.Romanian);
				break;
			case "hu":
				language = context.getString(R.string.Hungarian);
				break;
			case "ru":
				language = context.getString(R.string.Russian);
				break;
			case "vi":
				language = context.getString(R.string.Vietnamese);
				break;
			case "ceb":
				language = context.getString(R.string.Cebuano);
				break;
			case "ht":
				language = context.getString(R.string.Haitian);
				break;
			case "sr":
				language = context.getString(R.string.Serbian);
				break;
			case "gl":
				language = context.getString(R.string.Galician);
				break;
			case "si":
				language = context.getString(R.string.Sinhala);
				break;
			case "nl":
				language = context.getString(R.string.Dutch);
				break;
			case "sk":
				language = context.getString(R.string.Slovakian);
				break;
			case "mrj":
				language = context.getString(R.string.Hill_Mari);
				break;
			case "sl":
				language = context.getString(R.string.Slovenian);
				break;
			case "el":
				language = context.getString(R.string.Greek);
				break;
			case "sw":
				language = context.getString(R.string.Swahili);
				break;
			case "ka":
				language = context.getString(R.string.Georgian);
				break;
			case "su":
				language = context.getString(R.string.Sundanese);
				break;
			case "gu":
				language = context.getString(R.string.Gujarati);
				break;
			case "tg":
				language = context.getString(R.string.Tajik);
				break;
			case "da":
				language = context.getString(R.string.Danish);
				break;
			case "th":
				language = context.getString(R.string.Thai);
				break;
			case "he":
				language = context.getString(R.string.Hebrew);
				break;
			case "tl":
				language = context.getString(R.string.Tagalog);
				break;
			case "yi":
				language = context.getString(R.string.Yiddish);
				break;
			case "ta":
				language = context.getString(R.string.Tamil);
				break;
			case "id":
				language = context.getString(R.string.Indonesian);
				break;
			case "tt":
				language = context.getString(R.string.Tatar);
				break;
			case "ga":
				language = context.getString(R.string.Irish);
				break;
			case "te":
				language = context.getString(R.string.Telugu);
				break;
			case "it":
				language = context.getString(R.string.Italian);
				break;
			case "tr":
				language = context.getString(R.string.Turkish);
				break;
			case "is":
				language = context.getString(R.string.Icelandic);
				break;
			case "udm":
				language = context.getString(R.string.Udmurt);
				break;
			case "es":
				language = context.getString(R.string.Spanish);
				break;
			case "uz":
				language = context.getString(R.string.Uzbek);
				break;
			case "kk":
				language = context.getString(R.string.Kazakh);
				break;
			case "uk":
				language = context.getString(R.string.Ukrainian);
				break;
			case "kn":
				language = context.getString(R.string.Kannada);
				break;
			case "ur":
				language = context.getString(R.string.Urdu);
				break;
			case "ca":
				language = context.getString(R.string.Catalan);
				break;
			case "fi":
				language = context.getString(R.string.Finnish);
				break;
			case "ky":
				language = context.getString(R.string.Kyrgyz);
				break;
			case "fr":
				language = context.getString(R.string.French);
				break;
			case "zh":
				language = context.getString(R.string.Chinese);
				break;
			case "hi":
				language = context.getString(R.string.Hindi);
				break;
			case "ko":
				language = context.getString(R.string.Korean);
				break;
			case "hr":
				language = context.getString(R.string.Croatian);
				break;
			case "xh":
				language = context.getString(R.string.Xhosa);
				break;
			case "cs":
				language = context.getString(R.string.Czech);
				break;
			case "la":
				language = context.getString(R.string.Latin);
				break;
			case "sv":
				language = context.getString(R.string.Swedish);
				break;
			case "lv":
				language = context.getString(R.string.Latvian);
				break;
			case "gd":
				language = context.getString(R.string.Scottish_Gaelic);
				break;
			case "lt":
				language = context.getString(R.string.Lithuanian);
				break;
			case "et":
				language = context.getString(R.string.Estonian);
				break;
			case "mg":
				language = context.getString(R.string.Malagasy);
				break;
			case "eo":
				language = context.getString(R.string.Esperanto);
				break;
			case "ms":
				language = context.getString(R.string.Malay);
				break;
			case "jv":
				language = context.getString(R.string.Javanese);
				break;
			case "ml":
				language = context.getString(R.string.Malayalam);
				break;
			case "ja":
				language = context.getString(R.string.Japanese);
				break;
			case "mt":
				language = context.getString(R.string.Maltese);
				break;
		}
		return language;
	}

	// Same choice as yandexLanguage: a tapped language row past the header supplies its code;
	// otherwise WhichWiki 0 reads the Wikipedia default and any other value the Wiktionary
	// default, both en when unset.
	private String wikiLanguage(int WhichWiki, int which) {
		// Dict Aide and Livio takes 0 - n, online 0 - online.size + n
		return indexSection > 0 && which > indexSection ? list.get(which).replacement : WhichWiki == 0 ? pref.getString("wikiLanguage", "en") : pref.getString("wikiDLanguage", "en");
	}

	// Applies the current mode: background, icon tint and the static textColor. In the basic style
	// the icons take the gray tint; otherwise they take the accent, and the header gets its own
	// color and, above API 21, elevation. It must run before HTML is built, because format reads
	// textColor; the two ImageView parameters only receive color filters.
	void applyTheme(LinearLayout header, ImageView night, ImageView selector, PopupListView listView) {
		int tint, background;
		int accent = pref.getInt("define_accent", 0xff5ec800);

		if (isNight) {
			background = Color.parseColor(dark);
			tint = 0xffa5a5a5;
			textColor = "#e5e5e5";
		} else {
			background = Color.parseColor(light);
			tint = 0xff909090;
			textColor = "#141414";
		}

		if (pref.getBoolean("define_style_basic", true)) {
			wordDisp.setTextColor(accent);
			night.setColorFilter(tint);
			selector.setColorFilter(tint);
		} else {
			wordDisp.setTextColor(accent);
			night.setColorFilter(accent);
			selector.setColorFilter(accent);
			header.setBackgroundColor(pref.getInt("define_header_back", 0xff7cb342));

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
				header.setElevation(15);
		}

		findViewById(R.id.layout).setBackgroundColor(background);
		listView.setBackgroundColor(background);
		recyclerView.setBackgroundColor(background);
		webView.setBackgroundColor(background);
	}

	// Back walks the word history: the top word is dropped and, for an offline source whose page
	// is visible, the new top word is looked up again with the same warnings. Otherwise an online
	// source steps back in the WebView when it can, and anything else exits. Example: history
	// [run, walk] becomes [walk] and walk is shown again. Other keys get the default handling.
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					if (words == null) {
						if (webView.getVisibility() == View.VISIBLE && online && webView.canGoBack())
							webView.goBack();
						else exit();
					}

					if (words.size() > 0)
						words.remove(0);

					// Only offline pack sources re-query on back; the lookup mirrors the wi: link
					// handler.
					if (webView.getVisibility() == View.VISIBLE && isLivio && words.size() > 0) {
						word = words.get(0);
						wordDisp.setText(word);
						if (cursor != null)
							cursor.close();
						cursor = getContentResolver().query(CONTENT_URI, null, null, new String[]{word}, null);
						if (cursor != null && cursor.moveToFirst()) {
							int col3 = cursor.getColumnIndexOrThrow("suggest_text_2");
							webView.loadDataWithBaseURL("file:///android_asset/font/", formatLivio(cursor.getString(col3)), "text/html", "utf-8", "file:///android_asset/font/");
						} else {
							String warning;
							if (word.contains("://"))
								warning = getResources().getString(R.string.error_link);
							else
								warning = getResources().getString(R.string.error_word);

							webView.loadDataWithBaseURL("file:///android_asset/font/", formatLivio(warning), "text/html", "utf-8", "file:///android_asset/font/");
						}
					} else if (webView.getVisibility() == View.VISIBLE && online && webView.canGoBack())
						webView.goBack();
					else exit();

					return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	// Closes the cursor and cancels the active request; only after a wiki page was loaded does it
	// also stop loading and clear the cache (on by default) and cookies (off by default) before
	// finishing.
	private void exit() {
		if (cursor != null)
			cursor.close();

		if (current == indexThes)
			VolleyUtils.getInstance(getApplicationContext()).cancelPendingRequests("volley_thes");
		else if (current == indexYan)
			VolleyUtils.getInstance(getApplicationContext()).cancelPendingRequests("volley_yandex");

		if (clear && webView != null) {
			webView.stopLoading();

			if (pref.getBoolean("prefCacheClearExit", true))
				webView.clearCache(true);

			if (pref.getBoolean("prefCookieClearExit", false))
				Util.clearCookies(context);
		}

		finish();
	}

	// Plays the exit slide that mirrors the enter animation; overridePendingTransition has to
	// follow super.finish directly to take effect.
	@Override
	public void finish() {
		super.finish();
		if (gravity() == Gravity.TOP)
			overridePendingTransition(0, R.anim.slide_top);
		else if (gravity() == Gravity.BOTTOM)
			overridePendingTransition(0, R.anim.slide_bottom);
		else if (gravity() == Gravity.CENTER)
			overridePendingTransition(0, R.anim.slide_bottom);
	}

	// Resumes and pauses the WebView with the activity so the page stops its work while the window
	// is hidden.
	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (webView != null)
			webView.onPause();
	}

	// Closes the cursor, then drops the touch listener, destroys the WebView and empties its
	// holder so nothing keeps the view alive.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cursor != null)
			cursor.close();
		if (webHolder != null && webView != null) {
			webView.setOnTouchListener(null);
			webView.removeAllViews();
			webView.destroy();
			webHolder.removeAllViews();
		}
	}

	// ListView whose height is capped at maxHeight: onMeasure replaces the height spec with
	// AT_MOST maxHeight, so the list wraps its rows but never grows past the cap. Until
	// setMaxHeight is called the cap is 0.
	static class PopupListView extends ListView {
		int maxHeight;

		public PopupListView(Context context) {
			super(context);
		}

		public PopupListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public PopupListView(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
		}

		public void setMaxHeight(int h) {
			maxHeight = h;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Example: with maxHeight 1360 px and rows needing 2000 px, the list measures 1360 px
			// and scrolls.
			int newHeight = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, newHeight);
		}
	}

	// Frame that, in night mode, draws its children into an offscreen bitmap and paints it back
	// through a color matrix that inverts red, green and blue while keeping alpha. Each channel
	// becomes 255 minus its value, so white turns black and a gray of 50 turns into 205.
	static class WebViewInverter extends FrameLayout {
		private Paint paint;
		private ColorFilter cf;
		private Rect inversionRect;

		public WebViewInverter(Context context) {
			super(context);
			init();
		}

		public WebViewInverter(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public WebViewInverter(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			init();
		}

		@Override
		protected void dispatchDraw(android.graphics.Canvas canvas) {
			if (isNight) {
				inversionRect = new Rect(0, 0, getWidth(), getHeight());
				// Draw the children into an offscreen bitmap
				Bitmap b = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas cc = new Canvas(b);
				super.dispatchDraw(cc);
				// Draw the bitmap back through the inverting filter
				paint.setColorFilter(cf);
				canvas.drawBitmap(b, inversionRect, inversionRect, paint);
			} else {
				super.dispatchDraw(canvas);
			}
		}

		private void init() {
			paint = new Paint();
			cf = new ColorMatrixColorFilter(new ColorMatrix(new float[] {// inverse rgb, but still let alpha pass
					-1, 0, 0, 0, 255, // red
					0, -1, 0, 0, 255, // green
					0, 0, -1, 0, 255, // blue
					0, 0, 0, 1, 0 // alpha
			}));
		}
	}

	// Adapter for the dictionary result cards: each Item gives a title and an HTML body shown in
	// that card's own WebView. It keeps the list it is given, so rebinding reads the caller's
	// items.
	public static class RecyclerAdapterDA extends RecyclerView.Adapter<RecyclerAdapterDA.ViewHolder> {
		private List<Item> data;
		Context context;

		RecyclerAdapterDA(Context c, List<Item> listData) {
			context = c;
			data = listData;
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}

		@Override
		public int getItemCount() {
			return data.size();
		}

		public List<Item> getData() {
			return data;
		}

		@Override
		public void onAttachedToRecyclerView(RecyclerView recyclerView) {
			super.onAttachedToRecyclerView(recyclerView);
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_exp, viewGroup, false));
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, int position) {
			Item recyclerItem = data.get(position);

			viewHolder.item1.setText(recyclerItem.getItem1());
			String html = recyclerItem.getItem2()
					.replaceAll("(?i)FONT-FAMILY:.*?;", "")
					.replaceAll("(?i)FONT-FACE:.*?;", "");

			viewHolder.item2.getSettings().setTextZoom(fontSize(context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE)));
			viewHolder.item2.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}

		/**
		 * Per-dictionary settings that Gson stores as JSON and defineDictAide matches to a
		 * dictionary by list index; that lookup reads only dictdata.
		 */
		public static class ItemAdd {
			@SerializedName("enabled")
			private boolean enabled;
			@SerializedName("dictdata")
			private boolean dictdata;
			@SerializedName("color")
			private int color;

			public ItemAdd(boolean e, boolean dd, int c) {
				setEnabled(e);
				setColor(c);
				setDictdata(dd);
			}

			public boolean isEnabled() {
				return enabled;
			}
			public void setEnabled(boolean enabled) {
				this.enabled = enabled;
			}

			public boolean isDictdata() {
				return dictdata;
			}
			public void setDictdata(boolean dictdata) {
				this.dictdata = dictdata;
			}

			public int getColor() {
				return color;
			}
			public void setColor(int color) {
				this.color = color;
			}
		}

		/**
		 * Three-string entry that Gson stores as JSON and that can be parcelled. In lookup results
		 * item1 is the dictionary name, item2 the explanation HTML and item3 empty; in the stored
		 * list defineDictAide uses item3 as the folder and base file name.
		 */
		public static class Item implements Parcelable {
			@SerializedName("item1")
			private String item1;
			@SerializedName("item2")
			private String item2;
			@SerializedName("item3")
			private String item3;

			/**
			 * This constructor keeps the two lists as JSON strings.
			 */
			Item(String i1, List<String> i2, List<String> i3) {
				setItem1(i1);
				setItem2(GsonUtils.listToJson(i2));  // exp
				setItem3(GsonUtils.listToJson(i3));
			}

			Item(String i1, String i2, String i3) {
				setItem1(i1);
				setItem2(i2);  // exp
				setItem3(i3);
			}

			Item(Parcel in){
				setItem1(in.readString());
				setItem2(in.readString());
				setItem3(in.readString());
			}

			/**
			 * Combines all three strings with prime 31 and calls hashCode on each, so every field
			 * must be non-null here.
			 */
			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + item1.hashCode();
				result = prime * result + item2.hashCode();
				result = prime * result + item3.hashCode();

				return result;
			}

			@Override
			public boolean equals(Object object) {
				boolean result = false;
				if (object instanceof Item) {
					Item item = (Item) object;

					if (item2 == null) {
						if (item.item2 == null)
							result = true;
					} else if (item2.equals(item.item2)) {
						if (item3 == null) {
							if (item.item3 == null)
								result = true;
						} else if (item3.equals(item.item3))
							result = true;
					}
				}
				return result;
			}

			String getItem1() {
				return item1;
			}
			void setItem1(String i1) {
				this.item1 = i1;
			}

			String getItem2() {
				return item2;
			}
			void setItem2(String item2) {
				this.item2 = item2;
			}

			String getItem3() {
				return item3;
			}
			void setItem3(String item3) {
				this.item3 = item3;
			}

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeString(getItem1());
				dest.writeString(getItem2());
				dest.writeString(getItem3());
			}

			public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
				@Override
				public Item createFromParcel(Parcel in) {
					return new Item(in);
				}

				@Override
				public Item[] newArray(int size) {
					return new Item[size];
				}
			};
		}

		/**
		 * Card views styled once at creation from the static isNight, so cards made before a mode
		 * change keep their old colors. The card WebView refuses every link navigation and has its
		 * zoom controls off.
		 */
		static class ViewHolder extends RecyclerView.ViewHolder {
			TextView item1;
			WebView item2;
			CardView cardView;

			ViewHolder(View v) {
				super(v);

				cardView = (CardView) v.findViewById(R.id.card_exp);
				item1 = (TextView) v.findViewById(R.id.item1);
				item2 = (WebView) v.findViewById(R.id.item2);

				if (isNight)
					item1.setTextColor(0xff979797);
				item2.setBackgroundColor(isNight ? 0xff9f9f9f : Color.parseColor(light));
				item2.setHorizontalScrollBarEnabled(false);
				item2.setVerticalScrollBarEnabled(false);
				item2.setOverScrollMode(View.OVER_SCROLL_NEVER);

				item2.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						return true;
					}
				});

				WebSettings webSettings = item2.getSettings();
				webSettings.setBuiltInZoomControls(false);
				webSettings.setDisplayZoomControls(false);
			}
		}
	}

	// Adapter for the source selector that mixes plain rows with section headers, each row
	// carrying its type. Two view types keep recycled header and row views apart, and getView
	// restyles each row from its type and the current textColor.
	private static class AdapterSectioned extends ArrayAdapter<AdapterSectioned.Item> {
		/**
		 * text is what the row shows; replacement holds the language code for language rows and
		 * stays null for source rows.
		 */
		static class Item {
			static final int ITEM = 0;
			static final int SECTION = 1;
			public int type;
			public String text, replacement;

			Item(String text) {
				this.type = AdapterSectioned.Item.ITEM;
				this.text = text;
			}

			Item(String text, String replacement) {
				this.type = AdapterSectioned.Item.ITEM;
				this.text = text;
				this.replacement = replacement;
			}

			Item(int type, String text, String replacement) {
				this.type = type;
				this.text = text;
				this.replacement = replacement;
			}

			@Override
			public String toString() { return text; }

			/**
			 * Rows match on text and type, or when both texts are null; replacement is ignored,
			 * and hashCode uses the same fields so equal rows hash alike.
			 */
			@Override
			public boolean equals(Object o) {
				boolean result = false;
				if (o instanceof Item) {
					Item item = (Item) o;
					if (this.text == null) {
						if (item.text == null) {
							result = true;
						}} else if (this.text.equals(item.text) && this.type == item.type){
						result = true;
					}
				}
				return result;
			}

			@Override
			public int hashCode() {
				final int prime = 9;
				int result = 1;
				result = prime * result + ((text == null) ? 0 : text.hashCode());
				result = prime * result + this.type;
				return result;
			}
		}

		private Context context;
		private Typeface tfRegular ;

		@Override
		public int getViewTypeCount() {
			// Two types of views, the normal list item and the section header
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).type;
		}

		public AdapterSectioned(Context context, int resource, List<Item> items) {
			super(context, resource, items);

			this.context = context;

			init();
		}

		public AdapterSectioned(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);

			this.context = context;

			init();
		}

		private void init() {
			// The typeface is loaded from assets once per adapter and set on every row.
			tfRegular = Typeface.createFromAsset(context.getAssets(), "font/regular.ttf");
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The cast relies on the row layout having a TextView as its root.
			TextView view = (TextView) super.getView(position, convertView, parent);
			view.setTypeface(tfRegular);

			Item item = getItem(position);
			if (item != null) {
				view.setText(item.text);

				if (item.type == Item.SECTION) {
					view.setBackgroundColor(0xff424242);
					view.setTextColor(0xffefefef);
				} else {
					view.setBackgroundColor(Color.TRANSPARENT);
					view.setTextColor(Color.parseColor(textColor));
				}
			}

			return view;
		}
	}

	@SuppressWarnings("RedundantThrows")
	private static class ThesaurusResponseListener implements Response.Listener<JSONObject> {
		WeakReference<Context> context;
		WeakReference<WebView> webView;
		WeakReference<ProgressWheel> wheel;

		ThesaurusResponseListener(Context c, WebView w, ProgressWheel pW) {
			context = new WeakReference<>(c);
			webView = new WeakReference<>(w);
			wheel = new WeakReference<>(pW);
		}

		/**
		 * For each of adjective, noun and verb in the reply, it writes a bold heading, then
		 * synonyms, antonyms and similar terms when their arrays exist. Entries are HTML-escaped
		 * and joined with commas, with two breaks after the last. Example: syn [big, large] gives
		 * Synonyms, a break, then big, large and two breaks. A JSON error stops the wheel and
		 * shows a toast.
		 */
		public void onResponse(JSONObject response) {
			try {
				StringBuilder sb = new StringBuilder();

				if (response.optJSONObject("adjective") != null) {
					sb.append("<b>Adjective</b></br>");
					JSONObject jsonObject = response.getJSONObject("adjective");

					if (jsonObject.optJSONArray("syn") != null) {
						sb.append("Synonyms</br>");
						JSONArray jsonArray = jsonObject.getJSONArray("syn");
						for (int i = 0; i < jsonArray.length(); i++) {
							if (i != jsonArray.length() - 1)
								sb.append(StringEscapeUtils.escapeHtml4(jsonArray.getString(i))).append(", ");
							else sb.append(StringEscapeUtils.escapeHtml4(jsonArray.getString(jsonArray.length() - 1))).append("</br></br>");
						}
					}

					if (jsonObject.optJSONArray("ant") != null) {
						sb.append("Antonyms</br>");
						JSONArray jsonArray = jsonObject.getJSONArray("ant");
						for (int i = 0; i < jsonArray.length(); i++) {
							if (i != jsonArray.length() - 1)
								sb.append(StringEscapeUtils.escapeHtml4(jsonArray.getString(i))).append(", ");
							else sb.append(StringEscapeUtils.escapeHtml4(jsonArray.getString(jsonArray.length() - 1))).append("</br></br>");
						}
					}

					if (jsonObject.optJSONArray("sim") != null) {
						sb.append("Similar Terms</br>");
						JSONArray jsonArray = jsonObject.getJSONArray("sim");
						for (int i = 0; i < jsonArray.length(); i++) {
							if (i != jsonArray.length() - 1)
								sb.append(StringEscapeUtils.escapeHtml4(jsonArray.getString(i))).append(", ");
							else sb.append(StringEscapeUtils.escapeHtml4(jsonArray.getString(jsonArray.length() - 1))).append("</br></br>");
						}
					}
				}

				if (response.optJSONObject("noun") != null) {
					sb.append("<b>Noun</b></br>");
					JSONObject jsonObject = response.getJSONObject("noun");

					if (jsonObject.optJSONArray("syn") != null) {
						sb.append("Synonyms</br>");
						JSONArray jsonArray = jsonObject.getJSONArray("syn");
						for (int i = 0; i < jsonArray.length(); i++) {
							if (i != jsonArray.length() - 1)
								sb.append(StringEscapeUtils.escapeHtml4(jsonArray.getString(i))).append(", ");
							else sb.append(StringEscapeUtils.escapeHtml4(jsonArray.getString(jsonArray.length() - 1))).append("</br></br>");
						}
					}

					if (jsonObject.optJSONArray("ant") != null) {
						sb.append("Antonyms</br>");
						JSONArray jsonArray = jsonObject.getJSONArray("ant");
						for (int i = 0; i < jsonArray.length(); i++) {
							if (i != jsonArray.length() - 1)
								sb.append(StringEscapeUtils.escapeHtml4(jsonArray.getString(i))).append(", ");
							else sb.append(StringEscapeUtils.escapeHtml4(jsonArray.getString(jsonArray.length() - 1))).append("</br></br>");
						}
					}

					if (jsonObject.optJSONArray("sim") != null) {
						sb.append("Similar Terms</br>");
						JSONArray jsonArray = jsonObject.getJSONArray("sim");
						for (int i = 0; i < jsonArray.length(); i++) {
							if (i != jsonArray.length() - 1)
								sb.append(StringEscapeUtils.escapeHtml4(jsonArray.getString(i))).append(", ");
							else sb.append(StringEscapeUtils.escapeHtml4(jsonArray.getString(jsonArray.length() - 1))).append("</br></br>");
						}
					}
				}

				if (response.optJSONObject("verb") != null) {
					sb.append("<b>Verb</b></br>");
					JSONObject jsonObject = response.getJSONObject("verb");

					if (jsonObject.optJSONArray("syn") != null) {
						sb.append("Synonyms</br>");
						JSONArray jsonArray = jsonObject.getJSONArray("syn");
						for (int i = 0; i < jsonArray.length(); i++) {
							if (i != jsonArray.length() - 1)
								sb.append(StringEscapeUtils.escapeHtml4(jsonArray.getString(i))).append(", ");
							else sb.append(StringEscapeUtils.escapeHtml4(jsonArray.getString(jsonArray.length() - 1))).append("</br></br>");
						}
					}

					if (jsonObject.optJSONArray("ant") != null) {
						sb.append("Antonyms</br>");
						JSONArray jsonArray = jsonObject.getJSONArray("ant");
						for (int i = 0; i < jsonArray.length(); i++) {
							if (i != jsonArray.length() - 1)
								sb.append(StringEscapeUtils.escapeHtml4(jsonArray.getString(i))).append(", ");
							else sb.append(StringEscapeUtils.escapeHtml4(jsonArray.getString(jsonArray.length() - 1))).append("</br></br>");
						}
					}

					if (jsonObject.optJSONArray("sim") != null) {
						sb.append("Similar Terms</br>");
						JSONArray jsonArray = jsonObject.getJSONArray("sim");
						for (int i = 0; i < jsonArray.length(); i++) {
							if (i != jsonArray.length() - 1)
								sb.append(StringEscapeUtils.escapeHtml4(jsonArray.getString(i))).append(", ");
							else sb.append(StringEscapeUtils.escapeHtml4(jsonArray.getString(jsonArray.length() - 1))).append("</br></br>");
						}
					}
				}

				try {
					// The wheel is left alone on success; the showWheel poll hides it once the
					// page has loaded.
					webView.get().loadDataWithBaseURL("file:///android_asset/font/", DispPopup.format(sb.toString()), "text/html", "utf-8", "file:///android_asset/font/");
				} catch (Exception ignored) {}
			} catch (final JSONException e) {
				try {
					wheel.get().stopSpinning();
					wheel.get().setVisibility(View.GONE);
					Toast.makeText(context.get(), e.getMessage(), Toast.LENGTH_SHORT).show();
				} catch (Exception ignore) {}
			}
		}
	}

	@SuppressWarnings("UnusedAssignment")
	private static class ThesaurusErrorListener implements Response.ErrorListener {
		WeakReference<Context> context;
		WeakReference<WebView> webView;
		WeakReference<ProgressWheel> wheel;
		Calendar calendar;
		SimpleDateFormat dateFormat;
		Date date;

		ThesaurusErrorListener(Context c, WebView w, ProgressWheel pW, Calendar cal, SimpleDateFormat f, Date d) {
			context = new WeakReference<>(c);
			webView = new WeakReference<>(w);
			wheel = new WeakReference<>(pW);
			calendar = cal;
			dateFormat = f;
			date = d;
		}

		/**
		 * Returns null once the activity has been collected, so post still runs but without a
		 * resource text.
		 */
		private String getString(int res) {
			if (context.get() != null)
				return context.get().getString(res);
			else return null;
		}

		private void post(String message) {
			try {
				webView.get().loadDataWithBaseURL("file:///android_asset/font/", DispPopup.format(message), "text/html", "utf-8", "file:///android_asset/font/");
			} catch (Exception ignored) { }
		}

		/**
		 * Stops the wheel, then maps timeouts and network failures to fixed messages and otherwise
		 * reads the status: 404 means not found, and a 500 body is searched for the inactive-key
		 * and usage texts. Other codes, and errors without a response body, leave the page
		 * unchanged.
		 */
		public void onErrorResponse(VolleyError error) {
			try {
				wheel.get().stopSpinning();
				wheel.get().setVisibility(View.GONE);
			} catch (Exception ignored) { }

			if (error instanceof TimeoutError) {
				post(getString(R.string.error_http_timeout));
			} else if (error instanceof NetworkError) {
				post(getString(R.string.error_http_unavail));
			} else {
				NetworkResponse response = error.networkResponse;
				if (response != null && response.data != null) {
					String errorMsg = new String(response.data);
					switch (response.statusCode) {
						case 404 :
							post(getString(R.string.define_not_found));
							break;
						case 500 :
							// Both keys are matched inside the body of a 500 reply.
							if (errorMsg.contains("Inactive key")) {
								post(getString(R.string.thes_error_sign_up));
							} else if (errorMsg.contains("Usage Exceeded")) {
								post(getString(R.string.error_thes_limit));

								// Example: a usage error on some day stores the next day's date,
								// so thesaurus() refuses requests until midnight of that next day
								// in the same zone.
								calendar.setTime(date);
								calendar.add(Calendar.DAY_OF_YEAR, 1);
								try {
									context.get().getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit().putString("thes_limit", dateFormat.format(calendar.getTime())).apply();
								} catch (Exception ignored) {}
							}
							break;
					}
				}
			}
		}
	}

	// Renders a translation reply: lang holds the source and target codes joined by a hyphen, and
	// text holds the translated lines. The original word appears under the source label and the
	// lines under the target label, all HTML-escaped.
	private static class YandexResponseListener implements Response.Listener<JSONObject> {
		WeakReference<Context> context;
		WeakReference<WebView> webView;
		WeakReference<ProgressWheel> wheel;
		String word;

		public YandexResponseListener(Context c, WebView w, ProgressWheel pW, String word) {
			context = new WeakReference<>(c);
			webView = new WeakReference<>(w);
			wheel = new WeakReference<>(pW);
			this.word = word;
		}

		public void onResponse(JSONObject response) {
			try {
				StringBuilder builder = new StringBuilder();
				String lang = response.optString("lang");

				if (response.optJSONArray("text") != null) {
					JSONArray array = response.optJSONArray("text");

					for (int i = 0; i < array.length(); i++)
						builder.append(StringEscapeUtils.escapeHtml4(StringEscapeUtils.unescapeHtml4(array.getString(i)))).append("<br>");
				}

				// Example: lang en-fr splits into en and fr, which getYandexLanguageLabel turns
				// into the English and French labels.
				webView.get().loadDataWithBaseURL(
						"file:///android_asset/font/",
						DispPopup.format("<b>" + getYandexLanguageLabel(context.get(), lang.split("-")[0]) + "</b><br>" +
								StringEscapeUtils.escapeHtml4(word) +
								"<br><br>" +
								"<b>" + getYandexLanguageLabel(context.get(), lang.split("-")[1]) + "</b><br>" +
								builder.toString()),
						"text/html", "utf-8", "file:///android_asset/font/");
			} catch (final JSONException e) {
				try {
					wheel.get().stopSpinning();
					wheel.get().setVisibility(View.GONE);
					Toast.makeText(context.get(), e.getMessage(), Toast.LENGTH_SHORT).show();
				} catch (Exception ignore) {}
			}
		}
	}

	// Maps translator failures to message pages: timeouts and network errors get fixed texts, and
	// HTTP statuses 401, 402, 404, 413 and 422 map to invalid key, blocked key, daily limit, text
	// size and translation errors. The wheel is stopped first, and errors without a response body
	// leave the page unchanged.
	private static class YandexErrorListener implements Response.ErrorListener {
		WeakReference<Context> context;
		WeakReference<WebView> webView;
		WeakReference<ProgressWheel> wheel;

		YandexErrorListener(Context c, WebView w, ProgressWheel pW) {
			context = new WeakReference<>(c);
			webView = new WeakReference<>(w);
			wheel = new WeakReference<>(pW);
		}

		private String getString(int res) {
			if (context.get() != null)
				return context.get().getString(res);
			else return null;
		}

		private void post(String message) {
			try {
				webView.get().loadDataWithBaseURL("file:///android_asset/font/", DispPopup.format(message), "text/html", "utf-8", "file:///android_asset/font/");
			} catch (Exception ignored) { }
		}

		public void onErrorResponse(VolleyError error) {
			try {
				wheel.get().stopSpinning();
				wheel.get().setVisibility(View.GONE);
			} catch (Exception ignored) { }

			if (error instanceof TimeoutError) {
				post(getString(R.string.error_http_timeout));
			} else if (error instanceof NetworkError) {
				post(getString(R.string.error_http_unavail));
			} else {
				NetworkResponse response = error.networkResponse;
				if (response != null && response.data != null) {
					String errorMsg = new String(response.data);
					switch (response.statusCode) {
						case 401 :
							post(getString(R.string.yandex_invalid_key));
							break;
						case 402 :
							post(getString(R.string.yandex_blocked_key));
							break;
						case 404 :
							post(getString(R.string.daily_limit));
							break;
						case 413 :
							post(getString(R.string.text_limit));
							break;
						case 422 :
							post(getString(R.string.translate_error));
							break;
						default :
							// Unmapped codes show the numeric code and the escaped body.
							post(String.valueOf(response.statusCode) + " " + StringEscapeUtils.escapeHtml4(errorMsg));
							break;
					}
				}
			}
		}
	}
}
