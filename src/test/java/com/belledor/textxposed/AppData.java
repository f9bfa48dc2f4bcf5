package com.belledor.textxposed;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Links /data/data/com.belledor.textxposed, where Common's paths point, to the app's data folder
 * under Robolectric.
 */
public class AppData {

    public static void link(Context context) throws Exception {
        Path link = Paths.get(new File(Common.PATH_PREF).getParent());
        Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, context.getDataDir().toPath());
    }
}
