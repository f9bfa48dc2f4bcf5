/*
 * Adapts a list of two-text items for a RecyclerView, with a filterable view of them and an
 * optional parallel list of Macro.Check entries. It holds the full list (data), the subset
 * currently shown (visible) and, when built with the four-argument constructor, a check list kept
 * index-aligned with data, so entry i of check belongs to item i of data. Editing methods change
 * all the lists together and send the matching notify call, while filter and flushFilter rebuild
 * only visible from data. Without a check list, a long press on a row toggles that row's
 * replacement as the "default_url" search preference; with one, entries marked crypt show "****".
 */
package com.belledor.textxposed.core.adapter.recycler;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belledor.textxposed.R;
import com.belledor.textxposed.core.data.RecyclerItem;
import com.belledor.textxposed.macro.Macro;
import com.belledor.textxposed.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {

	public interface OnStartDragListener {
		void onStartDrag (RecyclerView.ViewHolder holder);
	}

	/**
	 * data is the full list and visible is what the RecyclerView shows; positions passed to the
	 * notify calls are visible positions.
	 */
	private ArrayList<RecyclerItem> data, visible;
	/**
	 * Null when built with the three-argument constructor; methods that touch it either check for
	 * null or need the four-argument constructor.
	 */
	private List<Macro.Check> check;
	private OnStartDragListener startDragListener;
	private Context context;
	private SharedPreferences pref;

	static class ViewHolder extends RecyclerView.ViewHolder {

		RelativeLayout cardView, parent;
		TextView item1, item2;
		ImageView handle;

		ViewHolder (View itemView) {
			super (itemView);
			cardView = (RelativeLayout) itemView.findViewById (R.id.card_two_items);
			parent = (RelativeLayout) itemView.findViewById (R.id.itemHolder);
			item1 = (TextView) itemView.findViewById (R.id.item1);
			item2 = (TextView) itemView.findViewById (R.id.item2);
			handle = (ImageView) itemView.findViewById (R.id.handle);
		}

	}

	public RecyclerAdapter (Context context, ArrayList<RecyclerItem> data, OnStartDragListener startDragListener) {
		init (context, startDragListener, data);
	}

	public RecyclerAdapter (Context context, List<Macro.Check> check, ArrayList<RecyclerItem> data, OnStartDragListener startDragListener) {
		init (context, startDragListener, data);
		this.check = check;
	}

	/**
	 * data gets its own copy of the given list, but visible is that given list itself, so changes
	 * to visible also show in the caller's list, and filtering never removes anything from data.
	 */
	private void init(Context context, OnStartDragListener startDragListener, ArrayList<RecyclerItem> data) {
		this.context = context;
		pref = context.getSharedPreferences ("my_prefs_search", Context.MODE_PRIVATE);
		this.data = new ArrayList<RecyclerItem> ();
		this.data.addAll (data);
		visible = data;
		this.startDragListener = startDragListener;
	}

	@Override
	public long getItemId (int position) {
		return super.getItemId (position);
	}

	@Override
	public int getItemCount () {
		return visible.size ();
	}

	public List<Macro.Check> getListCheck () {
		return check;
	}

	public ArrayList<RecyclerItem> getList () {
		return data;
	}

	public ArrayList<RecyclerItem> getListVisible () {
		return visible;
	}

	/**
	 * These index data and check; the Visible variants index the filtered list, and the two differ
	 * while a filter is active.
	 */
	public int getPosition (RecyclerItem item) {
		return data.indexOf (item);
	}

	public RecyclerItem getItem (int pos) {
		return data.get (pos);
	}

	public int getPositionVisible (RecyclerItem item) {
		return visible.indexOf (item);
	}

	public RecyclerItem getItemVisible (int pos) {
		return visible.get (pos);
	}

	public int getPositionCheck (Macro.Check check) {
		return this.check.indexOf (check);
	}

	public Macro.Check getItemCheck (int pos) {
		return check.get (pos);
	}

	/**
	 * Finds the item's index in data and returns the check at that same index; an item not in data
	 * gives -1, and check.get then throws.
	 */
	public Macro.Check getItemCheck (RecyclerItem item) {
		return check.get (data.indexOf (item));
	}

	/**
	 * Inserts at the same index in every list, which relies on visible and data being aligned at
	 * that point, as they are with no filter.
	 */
	public void addData (int pos, RecyclerItem item) {
		data.add (pos, item);
		visible.add (pos, item);
		notifyItemInserted (pos);
	}

	public void addData (int pos, Macro.Check itemCheck, RecyclerItem item) {
		check.add (pos, itemCheck);
		data.add (pos, item);
		visible.add (pos, item);
		notifyItemInserted (pos);
	}

	/**
	 * pos is the row's position in visible, while the item's place in data, and in check, is found
	 * by indexOf, so editing works under a filter.
	 */
	public void editData (int pos, RecyclerItem item, RecyclerItem updated) {
		int pos2 = data.indexOf (item);
		data.remove (pos2);
		data.add (pos2, updated);
		visible.remove (pos);
		visible.add (pos, updated);
		notifyItemChanged (pos);
	}

	public void editData (int pos, Macro.Check itemCheck, RecyclerItem item, RecyclerItem updated) {
		int pos2 = data.indexOf (item);
		check.remove (pos2);
		check.add (pos2, itemCheck);
		data.remove (pos2);
		data.add (pos2, updated);
		visible.remove (pos);
		visible.add (pos, updated);
		notifyItemChanged (pos);
	}

	/**
	 * The check index is read before data.remove, because after removal indexOf no longer finds
	 * the item. An item hidden by the current filter is dropped from data without any notify call.
	 */
	public void removeData (RecyclerItem item) {
		if (check != null)
			check.remove (data.indexOf (item));
		data.remove (item);
		int pos = visible.indexOf (item);
		visible.remove (item);
		if (pos != -1)
			notifyItemRemoved (pos);
	}

	/**
	 * Uses the same two indices in data, check and visible, so it relies on the lists being in the
	 * same order.
	 */
	public void swapData (int posFrom, int posTo) {
		Collections.swap (data, posFrom, posTo);
		if (check != null)
			Collections.swap (check, posFrom, posTo);
		Collections.swap (visible, posFrom, posTo);
		notifyItemMoved (posFrom, posTo);
	}

	/**
	 * Replaces contents in place rather than swapping list references, so visible stays the same
	 * list object; a null listCheck keeps the current check list.
	 */
	public void reload (List<RecyclerItem> list, List<Macro.Check> listCheck) {
		data.clear ();
		data.addAll (list);
		visible.clear ();
		visible.addAll (list);
		if (listCheck != null) {
			check.clear ();
			check.addAll (listCheck);
		}
		notifyDataSetChanged ();
	}

	/**
	 * check is sorted with its own comparator, so its alignment with data holds only if both
	 * comparators put matching entries in the same order.
	 */
	public void sortData () {
		Collections.sort (data, Util.ALPHABETICAL_RECYCLER_ITEM);
		if (check != null)
			Collections.sort (check, Util.ALPHABETICAL_CHECK_ITEM);
		Collections.sort (visible, Util.ALPHABETICAL_RECYCLER_ITEM);
		notifyDataSetChanged ();
	}

	public void flushFilter () {
		visible.clear ();
		visible.addAll (data);
		notifyDataSetChanged ();
	}

	/**
	 * Case-insensitive substring match on either text; an empty query keeps every item, and "ab"
	 * matches an item whose actual is "Tab".
	 */
	public void filter (String query) {
		visible.clear ();
		for (RecyclerItem value : data)
			if (value.actual.toLowerCase ().contains (query.toLowerCase ()) || value.replacement.toLowerCase ().contains (query.toLowerCase ()))
				visible.add (value);
		notifyDataSetChanged ();
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView)
	{
		super.onAttachedToRecyclerView(recyclerView);
	}

	@Override
	public ViewHolder onCreateViewHolder (ViewGroup viewGroup, int i) {
		View itemView = LayoutInflater.from(viewGroup.getContext()).inflate (R.layout.card_two_items, viewGroup, false);
		return new ViewHolder (itemView);
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, int i) {

		// Binds nothing when data is empty, or when a check list exists but is empty, leaving the
		// recycled row as it was.
		if (data.size () != 0 && (check == null || check.size () != 0)) {

			final RecyclerItem recyclerItem = visible.get (i);

			viewHolder.item1.setText (recyclerItem.actual);
			// check is indexed by the item's place in data, not by the visible position i.
			if (check != null && check.get (data.indexOf (recyclerItem)).crypt)
				viewHolder.item2.setText ("****");
			else
				viewHolder.item2.setText (recyclerItem.replacement);

			// Only without a check list: a long press stores this row's replacement as
			// "default_url", or removes it when it is already the stored one.
			if (check == null)
				viewHolder.parent.setOnLongClickListener (new View.OnLongClickListener () {
					@Override
					public boolean onLongClick (View v) {
						String url = pref.getString ("default_url", null);
						if (url != null && url.equals (recyclerItem.replacement)) {
							pref.edit ().remove ("default_url").apply ();
							Toast.makeText (context, R.string.removed, Toast.LENGTH_SHORT).show ();
						} else {
							pref.edit ().putString ("default_url", recyclerItem.replacement).apply ();
							Toast.makeText (context, context.getString (R.string.default_url) + " " + recyclerItem.actual, Toast.LENGTH_SHORT).show ();
						}
						return true;
					}
				});

			// Any touch on the handle, not only a drag, asks the listener to start dragging this
			// row, and the event is consumed.
			viewHolder.handle.setOnTouchListener (new View.OnTouchListener () {
				@Override
				public boolean onTouch (View v, MotionEvent event) {
					startDragListener.onStartDrag (viewHolder);
					return true;
				}
			});

		}

	}

}
