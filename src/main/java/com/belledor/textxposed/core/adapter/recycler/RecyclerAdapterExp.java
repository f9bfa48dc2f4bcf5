/*
 * Binds a list of RecyclerItemExp entries to card rows. Each row shows item1 as plain text and
 * item2 as HTML in a WebView. Each WebView is set up once when its holder is created, with
 * scrollbars, overscroll, zoom controls and link navigation turned off. On every bind, font-family
 * and font-face declarations are stripped from the HTML, and the text zoom is set from the
 * "fontVal" preference, read fresh each time. The list passed in is stored by reference, so
 * getData returns that same list.
 */
package com.belledor.textxposed.core.adapter.recycler;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belledor.textxposed.R;
import com.belledor.textxposed.core.data.RecyclerItemExp;

import java.util.List;

public class RecyclerAdapterExp extends RecyclerView.Adapter<RecyclerAdapterExp.ViewHolder> {

    /**
     * Used only by font() to reach the preferences.
     */
    Context context;
    /**
     * Holder class to contain inflated xml file elements.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView item1;
        WebView item2;

        public ViewHolder(final View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_exp);
            item1 = itemView.findViewById(R.id.item1);
            item2 = itemView.findViewById(R.id.item2);

            // A white background is set explicitly so the card's surface doesn't show through the
            // page.
            item2.setBackgroundColor(Color.WHITE);
            item2.setHorizontalScrollBarEnabled(false);
            item2.setVerticalScrollBarEnabled(false);
            item2.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
            // Returning true tells the WebView the URL was handled. Since nothing else is done,
            // tapping a link leaves the current page in place.
            item2.setWebViewClient(new WebViewClient() {
                @SuppressWarnings("deprecation")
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

    private List<RecyclerItemExp> data;

    public RecyclerAdapterExp(Context context, List<RecyclerItemExp> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public List<RecyclerItemExp> getData() {
        return data;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        //noinspection UnnecessaryCallToSuper
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_exp, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        RecyclerItemExp item = data.get(i);
        viewHolder.item1.setText(item.getItem1());

        // Each pattern is case-insensitive and lazy, stopping at the first semicolon. For example,
        // "font-family: Arial; color:red;" becomes " color:red;". A declaration with no trailing
        // semicolon is left alone.
        String strHtml = item.getItem2().replaceAll("(?i)FONT-FAMILY:.*?;", "")
                .replaceAll("(?i)FONT-FACE:.*?;", "");

        // A recycled holder keeps its WebView settings, so the zoom is set again on each bind. A
        // changed preference then takes effect when rows rebind.
        viewHolder.item2.getSettings().setTextZoom(font());
        // A null base URL loads the stripped HTML as given, declared as UTF-8 text/html.
        viewHolder.item2.loadDataWithBaseURL(null, strHtml, "text/html", "utf-8", null);
    }

    /**
     * Maps the stored choice 1..25 to a text zoom of 62 + 2 × choice percent. For example, 1 gives
     * 64, 25 gives 112, and the default of 10 (used when the key is absent) gives 82. Any value
     * outside 1..25 returns 0.
     */
    private int font() {
        int val;
        SharedPreferences pref = context.getSharedPreferences("my_prefs", Context.MODE_MULTI_PROCESS);
        int fontChoice = pref.getInt("fontVal", 10);
        switch (fontChoice) {
            case 1:
                val = 64;
                break;
            case 2:
                val = 66;
                break;
            case 3:
                val = 68;
                break;
            case 4:
                val = 70;
                break;
            case 5:
                val = 72;
                break;
            case 6:
                val = 74;
                break;
            case 7:
                val = 76;
                break;
            case 8:
                val = 78;
                break;
            case 9:
                val = 80;
                break;
            case 10:
                val = 82;
                break;
            case 11:
                val = 84;
                break;
            case 12:
                val = 86;
                break;
            case 13:
                val = 88;
                break;
            case 14:
                val = 90;
                break;
            case 15:
                val = 92;
                break;
            case 16:
                val = 94;
                break;
            case 17:
                val = 96;
                break;
            case 18:
                val = 98;
                break;
            case 19:
                val = 100;
                break;
            case 20:
                val = 102;
                break;
            case 21:
                val = 104;
                break;
            case 22:
                val = 106;
                break;
            case 23:
                val = 108;
                break;
            case 24:
                val = 110;
                break;
            case 25:
                val = 112;
                break;
            default:
                val = 0;
        }
        return val;
    }
}
