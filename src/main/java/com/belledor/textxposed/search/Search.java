/*
 * Keeps a user-edited list of search engines, each a name and a URL template, in the private
 * preferences file "my_prefs_search". onCreate finds the views and then calls setup, which loads
 * the list through GsonUtils and hands it to a RecyclerAdapter. setup also wires swipe-to-delete,
 * handle-started dragging, the filter SearchView and first-run seeding. The boolean move is shared
 * state: it is false while the filter is open, and add, sort and drag are refused until then.
 * onPause writes the list back through the same preferences editor, so edits are stored only when
 * the screen pauses.
 */
package com.belledor.textxposed.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belledor.textxposed.R;
import com.belledor.textxposed.core.adapter.recycler.RecyclerAdapter;
import com.belledor.textxposed.core.data.RecyclerItem;
import com.belledor.textxposed.core.helper.recycler.RecyclerItemClickListener;
import com.belledor.textxposed.core.helper.recycler.RecyclerScroll;
import com.belledor.textxposed.util.GsonUtils;
import com.belledor.textxposed.util.MaterialDialog;

import java.util.ArrayList;

/**
 * Implements the adapter's drag callback so a row's handle can ask this activity to start a drag,
 * which onStartDrag allows only outside filter mode.
 */
public class Search extends AppCompatActivity implements RecyclerAdapter.OnStartDragListener {
    FloatingActionButton fab;

    private SharedPreferences pref;
    /**
     * One editor is shared by setup, initialEngines and onPause, and each of them calls apply on
     * it after writing.
     */
    private SharedPreferences.Editor prefEdit;

    private RecyclerView recyclerView;
    Toolbar toolbar;
    /**
     * The same list reference is given to the adapter, read by index in the click handler, and
     * saved in onPause.
     */
    private ArrayList<RecyclerItem> listEngine;
    private RecyclerAdapter adapter;
    private TextView empty;
    SearchView searchView;
    private ItemTouchHelper itemTouchHelper;
    ImageView back;
    TextView label;
    /**
     * True unless the filter SearchView is expanded; the search click listener clears it and the
     * close listener sets it again.
     */
    boolean move = true;
    /**
     * Set only by the snackbar's restore action, read and reset in that snackbar's dismiss
     * callback.
     */
    boolean restore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pref = getSharedPreferences("my_prefs_search", Context.MODE_PRIVATE);
        prefEdit = pref.edit();

        setContentView(R.layout.activity_card_two_items);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // View.setElevation exists only from API 21, so older devices keep the toolbar flat.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            toolbar.setElevation(20);

        back = findViewById(R.id.nav);//back arrow in searchview

        searchView = findViewById(R.id.searchView);
        label = findViewById(R.id.label);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The query is emptied before collapsing, so the view closes with no leftover
                // filter text.
                searchView.setQuery("",false);
                searchView.setIconified(true);
                label.setVisibility(View.VISIBLE);
                back.setVisibility(View.GONE);
            }
        });

        recyclerView = findViewById(R.id.recycler);
        LinearLayoutManager layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        empty = findViewById(R.id.listEmptyText);
        empty.setText(R.string.search_empty);

        // Slides the add button in from the bottom over 800 ms each time the activity is created.
        Animation bottomUp = AnimationUtils.loadAnimation(Search.this,R.anim.slide_bottom_in);
        bottomUp.setDuration(800);
        fab = findViewById(R.id.fab);
        fab.startAnimation(bottomUp);

        // Must run after fab, recyclerView, searchView, back, label and empty are found, because
        // setup attaches listeners to all of them.
        setup();

        final LinearLayout warningDefault = findViewById(R.id.warningReboot);

        // The key defaults to true, so the info banner shows until its close icon is tapped, which
        // stores false and hides it for later launches.
        if(!pref.getBoolean("search_default",true)) {
            warningDefault.setVisibility(View.GONE);
        } else {
            TextView textDefault = findViewById(R.id.textWarningReboot);
            textDefault.setText(R.string.search_default_info);
            ImageView cancelDefault = findViewById(R.id.cancelWarningReboot);

            cancelDefault.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    warningDefault.setVisibility(View.GONE);
                    pref.edit().putBoolean("search_default",false).apply();
                }
            });
        }
    }

    protected void setup() {
        //Load engines from gson
        listEngine = GsonUtils.loadList(pref);
        //Get an adapter on the list
        adapter = new RecyclerAdapter(this, listEngine, this);
        //Set the adapter on recyclerView
        recyclerView.setAdapter(adapter);
        //Use RecyclerView with itemTouchHelper
        ItemTouchHelper.Callback callback =
                new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                    @Override
                    public boolean isLongPressDragEnabled() {
                        // Long-press dragging is off, so a drag starts only through onStartDrag,
                        // which applies the filter-mode check.
                        return false;
                    }
                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                        //Swipe to remove
                        removeEngine(adapter.getItemVisible(viewHolder.getAdapterPosition()));
                    }
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                        int fromPosition = source.getAdapterPosition();
                        int toPosition = target.getAdapterPosition();
                        // Returning true tells ItemTouchHelper the move was applied, so it keeps
                        // tracking the drag from the new position.
                        adapter.swapData(fromPosition, toPosition);
                        return true;
                    }
                };
        itemTouchHelper= new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        //Recycler events
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, View v, final int position) {
                // Opens the edit dialog with the item at the clicked index and that index, so
                // saving replaces it in place.
                editEngine(listEngine.get(position),position);
             }
            @Override
            public void onLongPress(RecyclerView recyclerView, View v, int position) {
            }
        }));

        //Floating action button to add search engine
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding is refused while the filter is open.
                if(move)
                    addEngine();
                else
                    Toast.makeText(Search.this,R.string.filter_mode_warning,Toast.LENGTH_SHORT).show();
            }
        });

        //Slide the floating action button in and out while scrolling
        recyclerView.addOnScrollListener(new RecyclerScroll() {
            @Override
            public void show() {
                fab.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
            }
            @Override
            public void hide() {
                // Moves the button down by its own height plus 40 pixels, so it is fully off
                // screen; show returns it to offset 0.
                fab.animate().translationY(fab.getHeight()+40).setInterpolator(new AccelerateInterpolator(2)).start();
            }
        });

        // The SearchView's internal text field, restyled to a normal typeface at 17.
        final EditText textView =  searchView.findViewById(R.id.search_src_text);
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setTextSize(17);

        searchView.setFocusable(false);

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                move = false; //can't move cards while in filter mode
                back.setVisibility(View.VISIBLE);
                label.setVisibility(View.GONE);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // The list is filtered only on submit; onQueryTextChange does nothing, so typing
                // alone does not narrow the list.
                adapter.filter(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Leaving filter mode re-enables add, sort and drag. flushFilter then restores the
                // full list, and returning false keeps the SearchView's default collapse.
                move = true; //filter mode is over and cards can moved
                toolbar.setNavigationIcon(null);
                label.setVisibility(View.VISIBLE);
                back.setVisibility(View.GONE);

                adapter.flushFilter();

                // After the filter is cleared, the empty message shows when the backing list has
                // no engines.
                if(listEngine.isEmpty())
                    empty.setVisibility(View.VISIBLE);

                return false;
            }
        });

        // This runs only when engines were already seeded but "startup_studio" was never set to
        // false. It drops the stored "json" list and the one already loaded, and turns seeding
        // back on, so the check below seeds again.
        if(!pref.getBoolean("init_search_engine",true) && pref.getBoolean("startup_studio",true)) {
            prefEdit.remove("json").apply();
            // The adapter is reloaded with an empty list so the rows already loaded are cleared
            // before the seeding below adds the defaults again.
            adapter.reload(new ArrayList<RecyclerItem>(), null);
            prefEdit.putBoolean("init_search_engine", true).apply();
            // Storing false here means this reset branch can run at most once per stored state.
            prefEdit.putBoolean("startup_studio", false).apply();
        }

        // Defaults to true, so a fresh install seeds the default engines; initialEngines then
        // stores false.
        if (pref.getBoolean("init_search_engine", true)) {
            initialEngines();
        }
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, so the empty message matches the list after setup or
        // after coming back from Settings.
        if (listEngine==null || listEngine.isEmpty()) {
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // An open filter is closed on pause, so the activity never resumes with a half-filtered
        // list.
        if (!searchView.isIconified()) {
            searchView.setQuery("",false);
            searchView.setIconified(true);
        }

        // saveList writes into the shared editor, and apply afterwards stores it without blocking
        // the UI thread.
        GsonUtils.saveList(listEngine,prefEdit);
        prefEdit.apply();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open filter first and leaves the activity only when the SearchView is
        // already collapsed.
        if (searchView.isIconified()) {
            super.onBackPressed();
        } else {
            searchView.setQuery("",false);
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
                if(move)
                    adapter.sortData();
                else
                    Toast.makeText(this,R.string.filter_mode_warning,Toast.LENGTH_SHORT).show();
                break;
            case R.id.action_settings:
                startActivity(new Intent(Search.this, Settings.class));
                overridePendingTransition(R.anim.slide_right_in, R.anim.hold);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addEngine() {
        editEngine(new RecyclerItem("","https://"), -1);
    }

    private void editEngine(final RecyclerItem entry, final int position) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The shared two-item dialog layout is reused, and its three password views are hidden.
        @SuppressLint("InflateParams") final View textEntryView = inflater.inflate(R.layout.dialog_edit_card_two_items, null);
        textEntryView.findViewById(R.id.pass).setVisibility(View.GONE);
        textEntryView.findViewById(R.id.passCheck).setVisibility(View.GONE);
        textEntryView.findViewById(R.id.passEdit).setVisibility(View.GONE);
        final EditText actual = textEntryView.findViewById(R.id.actual);
        actual.setHint(R.string.search_add_engine);
        final EditText replacement = textEntryView.findViewById(R.id.replacement);
        replacement.setHint(R.string.search_add_template);
        TextView macroSave = textEntryView.findViewById(R.id.macroSave);
        TextView macroCancel = textEntryView.findViewById(R.id.macroCancel);

        actual.setText(entry.actual, TextView.BufferType.EDITABLE);
        replacement.setText(entry.replacement, TextView.BufferType.EDITABLE);

        // Passing -1 as the third argument to MaterialDialog.basic, together with true.
        AlertDialog.Builder alert = MaterialDialog.basic(this, R.string.search_add_title, -1, true);
        alert.setView(textEntryView);
        final AlertDialog edit = alert.create();

        macroSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String actualString = actual.getText().toString();
                String replacementString = replacement.getText().toString();
                if (!(actualString.equals("") || replacementString.equals(""))) {
                    RecyclerItem item = new RecyclerItem(actualString, replacementString);
                    // An existing entry is replaced at its index; a new one is inserted at index
                    // 0, the top of the list.
                    if(position>-1)
                        adapter.editData(position, entry, item);
                    else
                        adapter.addData(0, item);
                    // After a save the list has at least one engine, so the empty message is
                    // hidden.
                    empty.setVisibility(View.GONE);
                    edit.cancel();
                } else {
                    TextView header = textEntryView.findViewById(R.id.label_header);
                    header.setText(R.string.dialog_empty);
                    header.setVisibility(View.VISIBLE);
                }
            }
        });

        macroCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit.cancel();
            }
        });

        edit.show();
    }

    private void removeEngine(final RecyclerItem item) {
        // Deletion is deferred. The swiped row stays in the data until the snackbar is dismissed.
        Snackbar snackbar = Snackbar
                .make(findViewById(R.id.coordinatorLayout), R.string.snackbar_search, Snackbar.LENGTH_LONG)
                .setAction(R.string.snackbar_restore,new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // This only marks the item as kept; the dismiss callback, which runs
                        // afterward, acts on the mark.
                        restore = true;
                    }
                });
        snackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                // Without the restore mark the item is removed from the adapter. With it,
                // notifyItemChanged rebinds the swiped-away row so it is drawn again at its
                // visible position.
                if(!restore) {
                    adapter.removeData(item);
                    // The empty message shows only outside filter mode, so an empty filter result
                    // is not mistaken for an empty list.
                    if(adapter.getListVisible().isEmpty()&&move)
                        empty.setVisibility(View.VISIBLE);
                } else {
                    adapter.notifyItemChanged(adapter.getPositionVisible(item));
                }
                // The flag is cleared after every dismissal so the next swipe starts undecided.
                restore=false;
            }
        });
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(getResources().getColor(R.color.black_38));
        snackbar.show();
    }

    /**
     * Seeds eleven default engines at indexes 0 to 10 in the order listed. Both flags are then
     * stored as false so setup neither reseeds nor runs its reset branch on later launches.
     */
    private void initialEngines() {
        RecyclerItem bing = new RecyclerItem("Bing", "https://bing.com/search?q=");
        RecyclerItem duckduckgo = new RecyclerItem("DuckDuckGo",
                "https://duckduckgo.com/?q=");
        RecyclerItem facebook = new RecyclerItem("Facebook",
                "https://facebook.com/search?q=");
        RecyclerItem github = new RecyclerItem("Github", "https://github.com/search?q=");
        RecyclerItem google = new RecyclerItem("Google", "https://google.com/search?q=");
        RecyclerItem stackoverflow = new RecyclerItem("Stack Overflow",
                "https://stackoverflow.com/search?q=");
        RecyclerItem startpage = new RecyclerItem("Startpage",
                "https://startpage.com/do/m/mobilesearch?language=english&query=");
        RecyclerItem twitter = new RecyclerItem("Twitter", "https://twitter.com/search?q=");
        RecyclerItem wikipedia = new RecyclerItem("Wikipedia", "https://en.wikipedia.org/wiki/");
        RecyclerItem yahoo = new RecyclerItem("Yahoo", "https://search.yahoo.com/search?p=");
        RecyclerItem youtube = new RecyclerItem("Youtube",
                "https://www.youtube.com/results?search_query=");

        adapter.addData(0,bing);
        adapter.addData(1,duckduckgo);
        adapter.addData(2,facebook);
        adapter.addData(3,github);
        adapter.addData(4,google);
        adapter.addData(5,stackoverflow);
        adapter.addData(6,startpage);
        adapter.addData(7,twitter);
        adapter.addData(8,wikipedia);
        adapter.addData(9,yahoo);
        adapter.addData(10,youtube);

        // The list now has entries, so the empty message is hidden.
        empty.setVisibility(View.GONE);

        prefEdit.putBoolean("startup_studio",false);
        prefEdit.putBoolean("init_search_engine",false);
        prefEdit.apply();
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the slide-out exit animation after every finish call, including the one made by
        // the default back action.
        overridePendingTransition(0, R.anim.slide_right);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by the adapter when a row's handle is touched; the drag is refused with a toast
        // while the filter is open.
        if(move)
            itemTouchHelper.startDrag(viewHolder);
        else
            Toast.makeText(Search.this,R.string.filter_mode_warning,Toast.LENGTH_SHORT).show();
    }
}
