/*
 * Shows the user's text macros, each a trigger text and its expansion, in a list where they can be
 * added, edited, swiped away with undo, sorted, dragged into a new order and searched. A parallel
 * list of Check records stores, for each trigger, whether its expansion is kept encrypted.
 * onResume loads both lists from the multi-process preferences into the adapter, and onPause
 * writes them back and broadcasts a "TAMacro" intent with COMMAND "LIST". While the search view is
 * open the move flag is false, which blocks adding, sorting and dragging. Saving an encrypted
 * expansion needs the password that unlocks the stored "pass" value.
 */
package com.belledor.textxposed.macro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belledor.textxposed.R;
import com.belledor.textxposed.core.adapter.recycler.RecyclerAdapter;
import com.belledor.textxposed.core.data.RecyclerItem;
import com.belledor.textxposed.core.helper.MultiProcessSharedPreferences;
import com.belledor.textxposed.core.helper.recycler.RecyclerItemClickListener;
import com.belledor.textxposed.core.helper.recycler.RecyclerScroll;
import com.belledor.textxposed.util.Crypt;
import com.belledor.textxposed.util.GsonUtils;
import com.belledor.textxposed.util.MaterialDialog;
import com.belledor.textxposed.util.Util;
import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * The adapter calls onStartDrag to begin a drag, because long-press dragging is turned off in
 * setup.
 */
public class Macro extends AppCompatActivity implements RecyclerAdapter.OnStartDragListener {

    private RecyclerView recyclerView;
    private RecyclerAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    private TextView empty;
    private MultiProcessSharedPreferences pref;
    private MultiProcessSharedPreferences.Editor prefEdit;
    /**
     * Cleared when the search view opens and set again when it closes. While it is false, add,
     * sort and drag only show a toast.
     */
    boolean move = true;
    Context context;
    /**
     * Set by the snackbar's undo action and read and reset in the snackbar's onDismissed, so it
     * covers only the removal shown at that moment.
     */
    private boolean restore = false;

    /**
     * Gson record that pairs a trigger text with whether its expansion is encrypted, under the
     * JSON keys "crypt" and "macro". The adapter looks these up per entry.
     */
    public static class Check {

        @SerializedName("crypt")
        public Boolean crypt;
        @SerializedName("macro")
        public String macro;

        public Check(String macro, Boolean crypt) {
            this.crypt = crypt;
            this.macro = macro;
        }
    }

    FloatingActionButton fab;
    SearchView searchView;
    Toolbar toolbar;
    ImageView back;
    TextView label;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The single editor taken here is reused by every later write in this activity, each
        // finished with apply().
        pref = PreferenceReceiver.getSharedPreferences();
        prefEdit = pref.edit();
        // Defaults to true, so the reboot banner keeps showing until the user closes it once.
        // Closing it stores false.
        boolean startup = pref.getBoolean("startup_macro", true);
        setContentView(R.layout.activity_card_two_items);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // View elevation exists only from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) toolbar.setElevation(25);
        back = (ImageView) findViewById(R.id.nav);
        searchView = (SearchView) findViewById(R.id.searchView);
        label = (TextView) findViewById(R.id.label);

        // Leaves search mode by clearing the query and iconifying the search view, then swaps the
        // back arrow for the title label again.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setQuery("", false);
                searchView.setIconified(true);
                label.setVisibility(View.VISIBLE);
                back.setVisibility(View.GONE);
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        empty = (TextView) findViewById(R.id.listEmptyText);
        empty.setText(R.string.macro_empty);
        // The FAB slides in from the bottom over 800 ms when the screen opens.
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
        animation.setDuration(800);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.startAnimation(animation);
        // Must run after recyclerView, fab and searchView are looked up above, because it attaches
        // listeners to all three.
        setup();

        final LinearLayout warningXposed = (LinearLayout) findViewById(R.id.warningReboot);
        // The banner stays visible only when the module reports itself active and the startup flag
        // is still true. In every other case it is hidden at once.
        if (com.belledor.textxposed.ui.SettingsFragment.isModuleActive()) {
            if (startup) {
                ((TextView)findViewById(R.id.textWarningReboot)).setText(R.string.reboot_required_message);
                ImageView cancelWarningXposed = (ImageView) findViewById(R.id.cancelWarningReboot);
                cancelWarningXposed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        warningXposed.setVisibility(View.GONE);
                        prefEdit.putBoolean("startup_macro", false).apply();
                    }
                });
            } else {
                warningXposed.setVisibility(View.GONE);
            }
        } else {
            warningXposed.setVisibility(View.GONE);
        }
    }

    private void setup() {
        // Rows can be dragged up or down and swiped either way. A swipe in either direction
        // deletes.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int positionFrom = viewHolder.getAdapterPosition();
                int positionTo = target.getAdapterPosition();
                // The adapter swaps the two rows at each step the dragged row passes over, so a
                // drag from 0 to 3 makes three swaps.
                adapter.swapData(positionFrom, positionTo);
                return false;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Drags start only through onStartDrag, which the adapter triggers, never from a
                // long press on the row.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // Converts the swiped row's position to its visible item. The actual removal is
                // postponed by removeMacro until the undo snackbar goes away.
                removeMacro(adapter.getItemVisible(viewHolder.getAdapterPosition()));
            }
        };

        itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, View view, int position) {
            // A tap opens the edit dialog with the tapped item and its position. A position of -1
            // is reserved for adding.
            editMacro(adapter.getItemVisible(position), position);
            }

            @Override
            public void onLongPress(RecyclerView recyclerView, View view, int position) {
            }
        }));

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New macros can be added only outside search mode.
                if (move) addMacro(); else Toast.makeText(Macro.this, R.string.filter_mode_warning, Toast.LENGTH_SHORT).show();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerScroll() {
            @Override
            public void show() {
                // Scrolling back brings the FAB to its resting place. Scrolling the other way
                // pushes it down by its own height plus 40 px so it leaves the screen fully.
                fab.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
            }

            @Override
            public void hide() {
                fab.animate().translationY(fab.getHeight() + 40).setInterpolator(new AccelerateInterpolator(2)).start();
            }
        });

        // The search field is reached through the appcompat internal id so its typeface and size
        // can be set.
        EditText textView = (EditText)searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setTextSize(17);
        searchView.setFocusable(false);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening search enters filter mode, which disables add, sort and drag, and shows
                // the back arrow in place of the title.
                move = false;
                back.setVisibility(View.VISIBLE);
                label.setVisibility(View.GONE);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The list is filtered only when the query is submitted. Typing alone changes
                // nothing because onQueryTextChange does no work.
                adapter.filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing search leaves filter mode and clears the adapter's filter. The
                // empty-list text is shown again if no items remain visible.
                move = true;
                toolbar.setNavigationIcon(null);
                adapter.flushFilter();

                if (adapter.getListVisible().isEmpty()) {
                    empty.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            // On later resumes the existing adapter gets fresh copies of both lists from
            // preferences, instead of being rebuilt.
            adapter.reload(GsonUtils.loadList(pref), GsonUtils.loadlistCheck(pref));
        } else {
            ArrayList<RecyclerItem> listMacro = GsonUtils.loadList(pref);
            List<Check> listCheck;
            // With no stored check list, one is built that marks every macro as unencrypted and is
            // saved at once. For example, stored macros "brb" and "omw" give (brb,false) and
            // (omw,false).
            if (pref.getString("list_check", null) == null) {
                listCheck = new ArrayList<>();
                for (RecyclerItem item : listMacro) {
                    listCheck.add(new Check(item.actual, false));
                }
                GsonUtils.saveListCheck(listCheck, prefEdit);
                prefEdit.apply();
            } else {
                listCheck = GsonUtils.loadlistCheck(pref);
            }

            adapter = new RecyclerAdapter(this, listCheck, listMacro, this);
            recyclerView.setAdapter(adapter);

            // The empty-list text depends on whether any macros were loaded.
            if (listMacro == null || listMacro.isEmpty()) {
                empty.setVisibility(View.VISIBLE);
            } else {
                empty.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any open search is reset first, because the list saved on the next line is the adapter's
        // visible list.
        if(!searchView.isIconified()) {
            searchView.setQuery("", false);
            searchView.setIconified(true);
        }
        GsonUtils.saveList(adapter.getListVisible(), prefEdit);
        GsonUtils.saveListCheck(adapter.getListCheck(), prefEdit);
        prefEdit.apply();
        // Sent after apply() so other processes are told to reload the macro list once the new
        // values are written.
        sendBroadcast(new Intent("TAMacro").putExtra("COMMAND", "LIST"));
    }

    @Override
    public void onBackPressed() {
        // Back closes an open search first. Only a second press leaves the screen.
        if (searchView.isIconified()) {
            super.onBackPressed();
        } else {
            searchView.setQuery("", false);
            searchView.setIconified(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_macro, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sort:
                // Sorting is refused in filter mode, like adding and dragging.
                if (move) adapter.sortData(); else Toast.makeText(this, R.string.filter_mode_warning, Toast.LENGTH_SHORT).show();
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, Settings.class));
                overridePendingTransition(R.anim.slide_right_in, R.anim.hold);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addMacro() {
        // A blank item with position -1 makes editMacro run in add mode. This skips the Check
        // lookup and the password prompt, and the new item goes to index 0.
        editMacro(new RecyclerItem("", ""), -1);
    }

    /**
     * Builds the add/edit dialog. The save handler validates the input, optionally encrypts the
     * expansion, and then calls editData or addData. The dialog stays open and shows a message in
     * the header when input is rejected.
     */
    private void editMacro(final RecyclerItem entry, final int position) {
        final View textEntryView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_card_two_items, null);
        final TextView header = (TextView) textEntryView.findViewById(R.id.label_header);
        final EditText actual = (EditText) textEntryView.findViewById(R.id.actual);
        actual.setHint(R.string.macro_add_macro);
        final EditText replacement = (EditText) textEntryView.findViewById(R.id.replacement);
        replacement.setHint(R.string.macro_add_expanded);
        final TextView macroSave = (TextView) textEntryView.findViewById(R.id.macroSave);
        final TextView macroCancel = (TextView) textEntryView.findViewById(R.id.macroCancel);
        actual.setText(entry.actual, TextView.BufferType.EDITABLE);

        final AppCompatEditText passEdit = (AppCompatEditText) textEntryView.findViewById(R.id.passEdit);
        final AppCompatCheckBox check = (AppCompatCheckBox) textEntryView.findViewById(R.id.passCheck);

        // Existing entries start with the checkbox set from their stored Check record.
        if (position > -1) check.setChecked(adapter.getItemCheck(entry).crypt);
        // Without a stored "pass" value, encryption can't be switched on, because no password
        // could be verified.
        if (pref.getString("pass", null) == null) {
            check.setEnabled(false);
        }
        if (check.isChecked()) passEdit.setVisibility(View.VISIBLE);

        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passEdit.setVisibility(View.VISIBLE);
                } else {
                    passEdit.setVisibility(View.GONE);
                }
            }
        });

        AlertDialog.Builder alert = MaterialDialog.basic(this, R.string.macro_define, -1,true);
        alert.setView(textEntryView);
        final AlertDialog dialog = alert.create();

        macroSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                // Only leading whitespace is removed, so "  brb " is kept as "brb ".
                final String actualText = actual.getText().toString().replaceAll("^\\s+", "");
                final String replacementText = replacement.getText().toString().replaceAll("^\\s+", "");
                if (!replacementText.equals("") && !actualText.equals("")) {
                    // An expansion that contains its own trigger is rejected with the conflict
                    // message. For example, trigger "hi" with expansion "hi there" is refused.
                    if (!replacementText.contains(actualText)) {
                        for (RecyclerItem item : adapter.getListVisible()) {
                            // A trigger that overlaps another in either direction is refused. For
                            // example, "br" against an existing "brb" fails. The entry's own old
                            // trigger is skipped so an edit does not clash with itself.
                            if (!item.actual.equals(entry.actual) && (item.actual.contains(actualText) || actualText.contains(item.actual))) {
                                header.setText(R.string.dialog_macro_duplicate);
                                header.setVisibility(View.VISIBLE);
                                actual.setText("");
                                return;
                            }
                        }

                        if (check.isChecked()) {
                            if (passEdit.getText().length() == 0) {
                                header.setText(R.string.pass_empty);
                                header.setVisibility(View.VISIBLE);
                                return;
                            } else {
                                String pass = "";
                                try {
                                    // The typed password counts as correct only if the key derived
                                    // from it decrypts the stored "pass" value back into that same
                                    // text. A failed decryption leaves pass as "", which never
                                    // equals a non-empty input.
                                    pass = Crypt.decryptString(new Crypt.CipherTextIvMac(pref.getString("pass", "")), Crypt.generateKeyFromPassword(passEdit.getText().toString(), "9fh4"));
                                } catch (GeneralSecurityException | UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                if (passEdit.getText().toString().contains(" ") || !passEdit.getText().toString().equals(pass)) {
                                    header.setText(R.string.pass_incorrect);
                                    header.setVisibility(View.VISIBLE);
                                    passEdit.setText("");
                                    return;
                                }
                            }
                        }

                        RecyclerItem newItem = null;
                        if (!check.isChecked() ) {
                            newItem = new RecyclerItem(actualText, replacementText);
                        } else {
                            try {
                                    // The encrypted expansion is stored as the toString form of
                                    // the cipher object. It is parsed back with the
                                    // CipherTextIvMac string constructor when the entry is opened.
                                    String crypt = Crypt.encrypt(replacementText, Crypt.generateKeyFromPassword(passEdit.getText().toString(), "9fh4")).toString();
                                    newItem = new RecyclerItem(actualText, crypt);
                            } catch (UnsupportedEncodingException | GeneralSecurityException e) {
                                e.printStackTrace();
                            }
                        }
                        // An edit replaces the entry at its position along with its Check. An add
                        // inserts both at the top of the list.
                        if (position > -1)
                            adapter.editData(position, new Check(actualText, check.isChecked()), entry, newItem);
                        else
                            adapter.addData(0, new Check(actualText, check.isChecked()), newItem);
                        empty.setVisibility(View.GONE);
                        dialog.cancel();
                    } else {
                        header.setText(R.string.dialog_macro_conflict);
                        header.setVisibility(View.VISIBLE);
                        actual.setText("");
                    }
                } else {
                    header.setText(R.string.dialog_empty);
                    header.setVisibility(View.VISIBLE);
                }
            }
        });

        macroCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();

        // For an encrypted entry, a non-cancelable password prompt is shown above the edit dialog.
        // A correct password decrypts the stored expansion into the field, while a wrong or empty
        // one dismisses the edit dialog.
        if (position > -1 && adapter.getItemCheck(entry).crypt) {
            AlertDialog.Builder passwordBuilder = MaterialDialog.basic(this, -1, -1, true);
            final EditText edit = new EditText(this);
            // Uses 20 as converted by Util.px on the left, top and right, with no bottom padding.
            edit.setPadding(Util.px(20, this), Util.px(20, this), Util.px(20, this), 0);
            edit.setBackgroundColor(Color.TRANSPARENT);
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            edit.setHint(R.string.macro_pass);
            edit.setHintTextColor(0xff919191);
            passwordBuilder.setView(edit);
            passwordBuilder.setPositiveButton(R.string.okk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    String pass = "";
                    if (edit.getText().length() >= 1) {
                        try {
                            pass = Crypt.decryptString(new Crypt.CipherTextIvMac(pref.getString("pass", "")), Crypt.generateKeyFromPassword(edit.getText().toString(), "9fh4"));
                        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
                            Log.e("TA", e.getMessage());
                        }
                        if (edit.getText().toString().equals(pass)) {
                            String expansion = "";
                            try {
                                // The key is derived from the password that was just verified,
                                // using the same fixed salt string as at encryption.
                                expansion = Crypt.decryptString(new Crypt.CipherTextIvMac(entry.replacement), Crypt.generateKeyFromPassword(pass, "9fh4"));
                            } catch (UnsupportedEncodingException | GeneralSecurityException e) {
                                Log.e("TA", e.getMessage());
                            }
                            replacement.setText(expansion);
                        } else {
                            dialog.dismiss();
                        }
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            passwordBuilder.setCancelable(false);
            passwordBuilder.show();
        } else {
            // Plain expansions go straight into the field, with no prompt.
            replacement.setText(entry.replacement, TextView.BufferType.EDITABLE);
        }
    }

    /**
     * The item stays in the adapter while the snackbar is up. If undo is pressed, onDismissed only
     * rebinds the swiped row at its position, which redraws it in place instead of removing it.
     */
    private void removeMacro(final RecyclerItem item) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinatorLayout), R.string.snackbar_macro, Snackbar.LENGTH_LONG)
                .setAction(R.string.snackbar_restore, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        restore = true;
                    }
                });
        snackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                if (!restore) {
                    adapter.removeData(item);
                    // The empty-list text is shown only outside filter mode, when the last item is
                    // gone.
                    if (adapter.getListVisible().isEmpty() && move) empty.setVisibility(View.VISIBLE);
                } else {
                    adapter.notifyItemChanged(adapter.getPositionVisible(item));
                }
                // Reset here so the next swipe deletes unless undo is pressed again.
                restore = false;
            }
        });
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(getResources().getColor(R.color.black_38));
        snackbar.show();
    }

    @Override
    public void finish() {
        super.finish();
        // Every way of closing the screen gets the slide-right exit animation.
        overridePendingTransition(0, R.anim.slide_right);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Drag requests from the adapter are honoured only outside filter mode.
        if (move) itemTouchHelper.startDrag(viewHolder); else Toast.makeText(this, R.string.filter_mode_warning, Toast.LENGTH_SHORT).show();
    }
}
