/*
 * Resolves a per-name cache directory: it prefers a "cache" folder inside the app's external cache
 * dir when external storage is mounted and otherwise uses the internal cache dir. It creates the
 * directory if needed and returns its path, or null when no base dir exists or the directory is
 * missing afterwards.
 */
package com.calvinor.android.common.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public final class CacheDirs {

    public static String getDiskCacheDir(Context context, String uniqueName) {
        context = context.getApplicationContext();

        String cachePath = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File extCacheDir = context.getExternalCacheDir();
            if (extCacheDir != null) {
                cachePath = extCacheDir.getAbsolutePath() + File.separator + "cache";
            }
        }

        if (cachePath == null) {
            File internalCacheDir = context.getCacheDir();
            if (internalCacheDir != null) {
                cachePath = internalCacheDir.getAbsolutePath();
            } else {
                return null;
            }
        }

        File dir = null;

        String dirpath = null;
        try {
            dirpath = cachePath + File.separator + uniqueName;
            dir = new File(dirpath);
            // mkdirs returns true only when it made the directory, so the .nomedia marker is added
            // only on first creation; a directory that already existed is reused as is.
            if (dir.mkdirs()) {
                File noMedia = new File(dirpath, ".nomedia");
                try {
                    noMedia.createNewFile();
                } catch (IOException e2) {
                }
            }

        } catch (Throwable t) {
        }

        if (dir == null || !dir.exists()) {
            dirpath = null;
        }

        return dirpath;
    }


}
