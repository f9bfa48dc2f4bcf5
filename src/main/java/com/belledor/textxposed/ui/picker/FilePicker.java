/*
 * Supplies the file picker activity with its fragment, a FilePickerFragment configured from the
 * launch options.
 */
package com.belledor.textxposed.ui.picker;

import android.os.Environment;
import android.support.annotation.Nullable;

import com.nononsenseapps.filepicker.AbstractFilePickerActivity;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;

import java.io.File;

public class FilePicker extends AbstractFilePickerActivity<File> {

    @Override
    protected AbstractFilePickerFragment<File> getFragment(
            @Nullable final String startPath, final int mode, final boolean allowMultiple,
            final boolean allowDirCreate, final boolean allowExistingFile, final boolean singleClick) {
        AbstractFilePickerFragment<File> fragment = new FilePickerFragment();
        // A null start path falls back to the root of external storage; every other option passes
        // through unchanged.
        fragment.setArgs(startPath != null ? startPath : Environment.getExternalStorageDirectory().getPath(),
                mode, allowMultiple, allowDirCreate, allowExistingFile, singleClick);
        return fragment;
    }
}
