/*
 * Supplies one startup slide whose whole content is a layout resource chosen at creation:
 * newInstance stores the id in the arguments bundle, onCreate reads it back, and onCreateView
 * inflates it.
 */
package com.belledor.textxposed.startup;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class StartupFragment extends Fragment {

    public static final String ARG_LAYOUT_RES_ID = "layoutResId";

    /**
     * Stays 0 when the arguments lack the key, and is passed to the inflater as it is.
     */
    private int layoutResId;

    public static StartupFragment newInstance(int layoutResId) {
        StartupFragment sampleSlide = new StartupFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reading from arguments, not a constructor, keeps the id when the system recreates the
        // fragment.
        if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(layoutResId, container, false);
    }
}
