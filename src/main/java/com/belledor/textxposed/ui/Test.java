/*
 * Shows a bottom-anchored test panel where the user can select text in a TextView and act on the
 * selection. onCreate sizes the panel, wires the close and edit buttons, and installs
 * actionModeCallback on the sample TextView. The callback reads the selection from the field test,
 * which onCreate must assign before the callback can run. Below Android M the callback adds Share
 * and Search buttons that pass the selected text to other apps; from M on it adds only Search.
 * Every exit goes through finish, which plays the slide-down animation.
 */
package com.belledor.textxposed.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belledor.textxposed.R;
import com.belledor.textxposed.define.DictAide;
import com.belledor.textxposed.util.Util;

public class Test extends AppCompatActivity{
    Context context;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enter animation slides the panel in from the bottom and pairs with the exit animation
        // set in finish.
        overridePendingTransition(R.anim.slide_bottom_in, 0);
        context = this;
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.background_light);
        getWindow().setGravity(Gravity.BOTTOM);
        setContentView(R.layout.activity_test);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        // Panel size comes from DictAide using the context and the two given values; the layout
        // params object is changed in place and then reapplied.
        params.height = DictAide.height(context, 200, 250);
        params.width = DictAide.width(context, 400, 400);
        layout.setLayoutParams(params);
        test = (TextView) findViewById(R.id.test);
        test.setCustomSelectionActionModeCallback(actionModeCallback);
        final EditText editText = (EditText) findViewById(R.id.test_edit);
        ImageView edit = (ImageView) findViewById(R.id.edit);
        ImageView close = (ImageView) findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is cleared on every tap, so the editor always reopens empty; the branch
                // then swaps which of the two views is visible.
                editText.setText("");
                if(editText.getVisibility() == View.VISIBLE){
                    editText.setVisibility(View.GONE);
                    test.setVisibility(View.VISIBLE);
                }
                else {
                    editText.setVisibility(View.VISIBLE);
                    test.setVisibility(View.GONE);
                }
            }
        });
        TextView desc = (TextView) findViewById(R.id.desc);
        String html = "On Android Marshmallow and newer, you will see all Text Aide actions in the selection menu right away!<br><br>If you use an older Android, click on Share or Search to access the actions.<br><br>You may also enable Text Aide's Copy feature to perform the actions on copied text.";
        // fromHtml turns each <br> into a line break, giving the blank lines between paragraphs.
        desc.setText(Html.fromHtml(html));
    }

    @Override
    public void onBackPressed() {
        // Routing back through finish makes the back key play the same slide-down exit as the
        // close button.
        finish();
    }


    /**
     * Item ids checked in onActionItemClicked; the two must differ from each other.
     */
    private final int ID_SHARE = 2405;
    private final int ID_SEARCH = 2406;

    /**
     * Assigned in onCreate before the callback is installed, and read by the callback to get the
     * selection.
     */
    TextView test;

    ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // On M and newer no Share item is added, so ID_SHARE can only be clicked on older
            // releases.
            if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                menu.add(0, ID_SHARE, 0, R.string.share);
                menu.findItem(ID_SHARE).setIcon(R.drawable.abc_ic_menu_share_mtrl_alpha).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            menu.add(0, ID_SEARCH, 0, R.string.search);
            menu.findItem(ID_SEARCH).setIcon(R.drawable.abc_ic_search_api_material).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Returning true lets the action mode start.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed on this prepare pass.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Both branches pass Util.selectedText(test): Share sends it as plain-text ACTION_SEND
            // extra text, Search as the SearchManager.QUERY of an ACTION_WEB_SEARCH.
            if (item.getItemId() == ID_SHARE) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, Util.selectedText(test));
                startActivity(shareIntent);
            } else if (item.getItemId() == ID_SEARCH) {
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, Util.selectedText(test));
                startActivity(intent);
            }
            // False for every item, so this callback never finishes the action mode itself.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    };

    @Override
    public void finish() {
        super.finish();
        // Called right after super.finish so the slide-down replaces the default close transition.
        overridePendingTransition(0, R.anim.slide_bottom);
    }
}
