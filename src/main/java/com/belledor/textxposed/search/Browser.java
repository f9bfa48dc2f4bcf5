/*
 * Shows a floating, edge-anchored search panel that takes a search term from the launching intent
 * (a "word" extra, a web-search query, shared text or selected text), or opens an http link
 * straight away. When no default engine URL is saved, a list of engines loaded from stored JSON
 * lets the user pick one. A tap or long press builds the URL and sends it either to an external
 * browser through loadBrowser or to the embedded WebView through loadFloat, depending on the float
 * preferences. width and height turn preference steps and the current orientation into pixel
 * sizes, and setParams applies them to the root layout. finish stops the WebView, clears its state
 * as the preferences ask and plays the exit slide.
 */
package com.belledor.textxposed.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belledor.textxposed.R;
import com.belledor.textxposed.core.data.RecyclerItem;
import com.belledor.textxposed.util.GsonUtils;
import com.belledor.textxposed.util.Util;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Browser extends AppCompatActivity {

    Context context;
    SharedPreferences pref;
    int smallestWidthDp;
    Typeface tfRegular;
    /**
     * Screen pixel size captured in onCreate; the width and height methods read the display
     * metrics again instead of using these fields.
     */
    static int width;
    static int height;
    WebView webView;
    /**
     * Target address shared by loadBrowser and loadFloat; link navigations inside the WebView
     * overwrite it, so the open-out button hands the current page to the external browser.
     */
    String url;
    /**
     * Search term; it stays empty when no intent source supplies one, so the built URL is then
     * just the engine template.
     */
    String word = "";
    /**
     * Parallel to listEngineTemplate: index i in both lists refers to the same engine, which is
     * how a list position maps to its URL template.
     */
    List<String> listEngineName;
    List<String> listEngineTemplate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        pref = getSharedPreferences("my_prefs_search", MODE_PRIVATE);
        // Left is checked first and right defaults to true, so with no saved prefs the panel
        // slides in from the right; if both are false, no custom animation is set.
        if (pref.getBoolean("positionSearchLeft", false)) {
            overridePendingTransition(R.anim.slide_left_in, 0);
        } else if (pref.getBoolean("positionSearchRight", true)) {
            overridePendingTransition(R.anim.slide_right_in, 0);
        }
        tfRegular = Typeface.createFromAsset(getAssets(), "font/regular.otf");
        smallestWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
        width = context.getResources().getDisplayMetrics().widthPixels;
        height = context.getResources().getDisplayMetrics().heightPixels;
        // Window features have to be requested before setContentView, which is why this comes
        // ahead of the layout inflation.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        if (pref.getBoolean("positionSearchLeft", false)) {
            getWindow().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        } else if (pref.getBoolean("positionSearchRight", true)) {
            getWindow().setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        }
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_browser);

        webView = (WebView) findViewById(R.id.webView);

        Intent intent = getIntent();

        // Only schemes starting with "http" (http and https) are loaded; any other scheme leaves
        // url unset and nothing is opened.
        if (intent.getScheme() != null) {
            if (intent.getScheme().startsWith("http")) {
                if (intent.getData() != null) {
                    url = intent.getData().toString();
                    loadFloat();
                }
            }
        } else {
            // Find search word.
            if (intent.getStringExtra("word") != null) {
                word = intent.getStringExtra("word");
            } else if (intent.getAction() != null) {
                if (intent.getAction().equals(Intent.ACTION_WEB_SEARCH)) {
                    if (intent.getStringExtra(SearchManager.QUERY) != null) {
                        word = intent.getStringExtra(SearchManager.QUERY);
                    }
                } else if (intent.getAction().equals(Intent.ACTION_SEND)) {
                    if (intent.getType() != null) {
                        if (intent.getType().startsWith("text/")) {
                            if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
                                word = intent.getStringExtra(Intent.EXTRA_TEXT);
                            }
                        }
                    }
                } else if (intent.getAction().equals(Intent.ACTION_PROCESS_TEXT)) {
                    if (intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT) != null) {
                        word = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT).toString();
                    }
                }
            }

            // Activate search engine popup or skip it with default search engine.
            String defaultUrl = pref.getString("default_url", "");
            // An empty default URL means the user must choose an engine; otherwise the picker is
            // skipped entirely.
            if (defaultUrl.isEmpty()) {
                ListView listView = (ListView) findViewById(R.id.listView);
                // A transparent divider, so the list shows no dividers.
                ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
                listView.setDivider(colorDrawable);
                // Load sidebar preferences to match the RecyclerItem parameters.
                List<RecyclerItem> listEngine = new ArrayList<>();
                // With no saved engine list, the user is told to set up the sidebar first and the
                // activity is asked to close.
                if (pref.getString("json", null) == null) {
                    Toast.makeText(this, R.string.search_sidebar_init_warning, Toast.LENGTH_LONG).show();
                    finish();
                }
                listEngine.clear();
                listEngine.addAll(GsonUtils.loadList(pref));

                listEngineName = new ArrayList<>();
                listEngineTemplate = new ArrayList<>();

                // The display name comes from actual and the URL template from replacement, added
                // at the same index.
                for (RecyclerItem engine : listEngine) {
                    listEngineName.add(engine.actual);
                    listEngineTemplate.add(engine.replacement);
                }

                ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(context, R.layout.list_item_sidebar, listEngineName) {
                    class ViewHolder {
                        TextView item;
                    }

                    @Override
                    @NonNull
                    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
                        ViewHolder holder;
                        // Rows are recycled: a fresh row is inflated and styled once, and reused
                        // rows get their holder back from the view tag.
                        if (convertView == null) {
                            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_sidebar, null);
                            holder = new ViewHolder();
                            holder.item = (TextView) convertView.findViewById(R.id.item);
                            holder.item.setTypeface(tfRegular);
                            convertView.setTag(holder);
                        } else {
                            holder = (ViewHolder) convertView.getTag();
                        }
                        holder.item.setText(getItem(position));
                        holder.item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String template = listEngineTemplate.get(position);
                                // The word is appended URL-encoded to the template, so the template
                                // must end where the query goes. With no word found, url is the bare
                                // template.
                                url = template + Uri.encode(word);
                                // Tap routing: with float off, the tap opens the external browser;
                                // with float on and long-press-to-float set, the tap also goes
                                // external; with float on and long-press-to-float off, the tap
                                // opens the floating view.
                                if (!pref.getBoolean("prefEnableFloat", false)) {
                                    loadBrowser();
                                    finish();
                                } else {
                                    if (pref.getBoolean("prefFloatLongPress", false)) {
                                        loadBrowser();
                                        finish();
                                    } else {
                                        loadFloat();
                                    }
                                }
                            }
                        });

                        holder.item.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                String template = listEngineTemplate.get(position);
                                url = template + Uri.encode(word);
                                // A long press only acts when float is enabled, and it does the
                                // reverse of the tap. The return value is that same flag, so with
                                // float off the long press is not consumed.
                                if (pref.getBoolean("prefEnableFloat", false)) {
                                    if (pref.getBoolean("prefFloatLongPress", false)) {
                                        loadFloat();
                                    } else {
                                        loadBrowser();
                                        finish();
                                    }
                                }
                                return pref.getBoolean("prefEnableFloat", false);
                            }
                        });

                        return convertView;

                    }
                };

                listView.setAdapter(listAdapter);
                // Sizes the panel with the sidebar settings (argument 0) before any page is shown.
                setParams(height(0), width(0));
            } else {
                // With a saved default engine, the encoded word is appended to it and the page
                // opens straight in the floating view.
                url = defaultUrl + Uri.encode(word);
                loadFloat();
            }
        }
    }

    private void setUrl(String url) {
        this.url = url;
    }

    /**
     * Arguments are in height-then-width order, matching the calls that pass height(...) first.
     */
    private void setParams(int height, int width) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.height = height;
        params.width = width;
        layout.setLayoutParams(params);
    }

    /**
     * Hands url to whatever app handles ACTION_VIEW. Any exception, for example when no app can
     * take the URL, is logged, and a toast is picked by scheme.
     */
    private void loadBrowser() {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Log.d("TASearch+", e.toString());
            if (url.startsWith("http") && !url.startsWith("https")) {
                Toast.makeText(context, R.string.search_url_warning2, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.search_url_warning1, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Swaps the engine list for the web layout and resizes the panel with the browser settings
     * (argument 1).
     */
    private void loadFloat() {
        findViewById(R.id.list_layout).setVisibility(View.GONE);
        findViewById(R.id.web_layout).setVisibility(View.VISIBLE);

        setParams(height(1), width(1));

        final ProgressWheel wheel = (ProgressWheel) findViewById(R.id.wheel);
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);

        WebSettings webSettings = webView.getSettings();
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        // JavaScript is only switched on here; when the pref is false the WebView keeps its
        // default, which has JavaScript off.
        if (pref.getBoolean("prefEnableJS", true)) {
            webSettings.setJavaScriptEnabled(true);
        }
        if (!pref.getBoolean("prefEnableCache", true)) {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        // CookieManager is a process-wide singleton, so this choice applies to every WebView in
        // the app, not only this one.
        if (!pref.getBoolean("prefEnableCookie", true)) {
            CookieManager.getInstance().setAcceptCookie(false);
            webSettings.setDomStorageEnabled(false);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
            webSettings.setDomStorageEnabled(true);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                wheel.setVisibility(View.VISIBLE);
                wheel.spin();
                final Handler handler = new Handler();
                // Poll until the page has rendered enough to hide the progress wheel.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The wheel hides once the page is past 50% progress and has some content
                        // height, or the activity is finishing; until then this re-posts itself
                        // every second. Each page start launches its own poller.
                        if (isFinishing() || webView.getProgress() > 50 && webView.getContentHeight() > 0) {
                            if (wheel.getVisibility() == View.VISIBLE) {
                                wheel.stopSpinning();
                                wheel.setVisibility(View.GONE);
                            }
                            handler.removeCallbacks(this);
                        } else {
                            handler.postDelayed(this, 1000);
                        }
                    }
                }, 1000);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Link navigations are reloaded here with a DNT header and recorded in url.
                // Returning true tells the WebView this method handled the load. The first load
                // below is sent without that header.
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("DNT", "1");
                view.loadUrl(url, extraHeaders);
                setUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Ends the pull-to-refresh spinner once the page finishes, whether the load came
                // from a swipe or not.
                swipe.setRefreshing(false);
            }
        });
        webView.loadUrl(url);

        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });

        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) webView.goBack();
            }
        });

        ImageView forward = (ImageView) findViewById(R.id.forward);
        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) webView.goForward();
            }
        });

        // Opens the page currently shown (the last url recorded) in the external browser and
        // closes the panel.
        ImageView out = (ImageView) findViewById(R.id.out);
        out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBrowser();
                finish();
            }
        });
    }

    // 0 = sidebar
    // 1 = browser
    private int width(int isBrowser) {

        boolean vertical = false;
        int vertWidth;
        int horiWidth;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            vertical = true;
        }
        if (isBrowser == 0) {
            vertWidth = pref.getInt("sidebar_width_port", 7);
            horiWidth = pref.getInt("sidebar_width_land", 4);
        } else {
            vertWidth = pref.getInt("browser_width_port", 8);
            horiWidth = pref.getInt("browser_width_land", 4);
        }

        int tWidth = context.getResources().getDisplayMetrics().widthPixels;

        if (vertical) {
            // The stored value is a step: the sidebar gets (step+1)/20 of the screen width and the
            // browser (step+1)/10. For example, on a 1080 px portrait screen with the defaults,
            // the sidebar is 8*1080/20 = 432 and the browser 9*1080/10 = 972. Integer division
            // drops any remainder.
            return ((vertWidth + 1) * tWidth / (isBrowser == 0 ? 20 : 10));
        } else {
            return ((horiWidth + 1) * tWidth / (isBrowser == 0 ? 20 : 10));
        }
    }

    private int height(int isBrowser) {

        boolean vertical = false;
        int vertHeight;
        int horiHeight;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            vertical = true;
        }

        int tHeight = context.getResources().getDisplayMetrics().heightPixels;

        if (isBrowser == 0) {
            vertHeight = pref.getInt("sidebar_height_port", 5);
            horiHeight = pref.getInt("sidebar_height_land", 7);
        } else {
            vertHeight = pref.getInt("browser_height_port", 6);
            horiHeight = pref.getInt("browser_height_land", 7);
        }
        // Auto height applies only to the sidebar and only when sidebar_auto_height is non-zero;
        // the browser always uses the step formula.
        if (pref.getInt("sidebar_auto_height", 0) == 0 || isBrowser == 1) {
            if (vertical) {
                // The height is (step+1)/10 of the screen height. For example, on a 1920 px
                // portrait screen the sidebar default 5 gives 6*1920/10 = 1152 and the browser
                // default 6 gives 1344.
                return ((vertHeight + 1) * tHeight / 10);
            } else {
                return ((horiHeight + 1) * tHeight / 10);
            }
        } else {
            // Fit the sidebar to its entries, capped at the screen height minus the status bar.
            int autoHeight = Util.px(55 + 32.5 * listEngineName.size(), context);
            // Each entry adds 32.5 to a fixed 55 before Util.px, so three engines give 152.5. This
            // relies on listEngineName, which onCreate fills before calling height(0).
            int result = 0;
            // The status bar height is looked up by its system resource name. If it is not found,
            // result stays 0 and the full screen height is the cap.
            int resourceId = getResources()
                    .getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
            tHeight = tHeight - result;
            if (autoHeight > tHeight) {
                return tHeight;
            } else {
                return autoHeight;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the panel instead of stepping back in WebView history; in-page back is only
        // available through the panel's back button.
        finish();
        if (pref.getBoolean("positionSearchLeft", false)) {
            overridePendingTransition(0, R.anim.slide_left);
        } else if (pref.getBoolean("positionSearchRight", true)) {
            overridePendingTransition(0, R.anim.slide_right);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void finish() {
        super.finish();
        // The guard covers finish being called before the WebView is found. Clearing the cache on
        // exit defaults to on and clearing cookies defaults to off.
        if (webView != null) {
            webView.stopLoading();
            if (pref.getBoolean("prefCacheClearExit", true)) {
                webView.clearCache(true);
            }
            if (pref.getBoolean("prefCookieClearExit", false)) {
                Util.clearCookies(context);
            }
        }
        // The exit slide goes out toward the same edge the panel entered from, using the same
        // left/right preference order.
        if (pref.getBoolean("positionSearchLeft", false)) {
            overridePendingTransition(0, R.anim.slide_left);
        } else if (pref.getBoolean("positionSearchRight", true)) {
            overridePendingTransition(0, R.anim.slide_right);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses WebView processing while the activity is in the background; onResume reverses it.
        if (webView != null) webView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView once the activity is gone.
        if (webView != null) webView.destroy();
    }
}
