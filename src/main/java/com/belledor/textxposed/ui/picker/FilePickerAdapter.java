/*
 * Adapts file picker rows for a fast-scroll RecyclerView by naming the section each row belongs
 * to.
 */
package com.belledor.textxposed.ui.picker;

import android.support.annotation.NonNull;

import com.nononsenseapps.filepicker.FileItemAdapter;
import com.nononsenseapps.filepicker.LogicHandler;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;

public class FilePickerAdapter extends FileItemAdapter<File> implements FastScrollRecyclerView.SectionedAdapter{
    public FilePickerAdapter(@NonNull LogicHandler<File> logic) {
        super(logic);
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        // A null item gets ".."; otherwise the section is the first character of the name,
        // upper-cased, so "notes.txt" gives "N". The name must have at least one character, since
        // substring(0, 1) throws on an empty string.
        String ret;
        File item = getItem(position);
        if (item == null) {
            ret = "..";
        } else {
            ret = mLogic.getName(item).substring(0, 1).toUpperCase();
        }
        return ret;
    }
}
