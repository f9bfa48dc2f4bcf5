/*
 * A ListView adapter that shows one row per DualCheckItem: a label and two checkboxes. A checkbox
 * click writes straight back into the item, so the list held by the adapter (returned as-is by
 * getData) always reflects the user's choices. Rows use the view-holder pattern: a recycled view
 * keeps its holder and listeners, and only the data binding runs again.
 */
package com.belledor.textxposed.core.adapter.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belledor.textxposed.R;
import com.belledor.textxposed.core.data.DualCheckItem;

import java.util.ArrayList;

public class ListAdapterDualCheck extends BaseAdapter {
    ArrayList<DualCheckItem> data;
    Context context;

    public ListAdapterDualCheck(Context c, ArrayList<DualCheckItem> d) {
        context = c;
        data = d;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the same list the adapter edits on each click, not a copy.
     */
    public ArrayList<DualCheckItem> getData() {
        return data;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A row's view and listeners are built only when no recycled view is supplied. Otherwise
        // the holder stored on the view is reused.
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_dual_check, parent, false);
            holder = new ViewHolder();
            holder.item = convertView.findViewById(R.id.list_dual_label);
            holder.check1 = convertView.findViewById(R.id.list_dual_check_one);
            holder.check2 = convertView.findViewById(R.id.list_dual_check_two);
            // The listener finds its item through the tag on check1, not through the captured
            // position. A recycled row then updates whichever item it is showing now, because the
            // tag is reset on every bind.
            holder.check1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    DualCheckItem temp = (DualCheckItem) holder.check1.getTag();
                    temp.check1 = checkBox.isChecked();
                }
            });
            holder.check2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    // The tag lives only on check1, so the second box reads its item from there as
                    // well.
                    DualCheckItem temp = (DualCheckItem) holder.check1.getTag();
                    temp.check2 = checkBox.isChecked();
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DualCheckItem item = data.get(position);
        holder.item.setText(item.item);
        holder.check1.setChecked(item.check1);
        holder.check2.setChecked(item.check2);
        // The second box is hidden for rows whose label matches the "dial" or "enhanced_select"
        // string, ignoring case. INVISIBLE keeps its space so the columns stay aligned.
        holder.check2.setVisibility(item.item.equalsIgnoreCase(context.getString(R.string.dial)) || item.item.equalsIgnoreCase(context.getString(R.string.enhanced_select)) ? View.INVISIBLE : View.VISIBLE);
        // Set after the checked states are applied. setChecked does not fire the click listeners,
        // so binding never writes into the item.
        holder.check1.setTag(item);

        return convertView;
    }

    static class ViewHolder {
        TextView item;
        CheckBox check1;
        CheckBox check2;
    }
}
