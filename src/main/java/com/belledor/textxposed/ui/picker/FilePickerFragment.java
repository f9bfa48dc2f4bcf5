/*
 * Extends the library file picker so its list becomes a fast-scrolling RecyclerView showing
 * entries through FilePickerAdapter. inflateRootView swaps the inflated list in place, then
 * onCreateView installs the adapter on the inherited recyclerView.
 */
package com.belledor.textxposed.ui.picker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

public class FilePickerFragment extends com.nononsenseapps.filepicker.FilePickerFragment {

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        View view = super.inflateRootView(inflater, container);
        View list = view.findViewById(android.R.id.list);
        ViewGroup parent = (ViewGroup) list.getParent();
        FastScrollRecyclerView fastList = new FastScrollRecyclerView(getActivity());
        // Reusing android.R.id.list lets lookups by that id find the replacement.
        fastList.setId(android.R.id.list);
        // Same index and layout params keep its position before the old list goes.
        parent.addView(fastList, parent.indexOfChild(list), list.getLayoutParams());
        parent.removeView(list);
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Set after super.onCreateView, so this adapter is the one recyclerView keeps.
        mAdapter = new FilePickerAdapter(this);
        recyclerView.setAdapter(mAdapter);
        return view;
    }
}
