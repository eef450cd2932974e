package com.tencent.qqlive.mediaplayer.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {

    /**
     * The app's external cache directory, or null while external storage is not mounted.
     */
    public static File getStorageDir(Context context) {
        // A read-only or removed card is not MEDIA_MOUNTED, so null comes back then too.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return context.getExternalCacheDir();
    }
}
