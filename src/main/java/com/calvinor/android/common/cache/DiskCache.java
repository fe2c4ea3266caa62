/*
 * Stores strings as files in a per-name cache directory, one file per key named cache_ plus the
 * MD5 of the key, with a 24-hour lifetime. The constructor picks and creates the directory and
 * starts a background sweep of stale files. get and put then work only when that directory exists.
 * Both the sweep and a read delete files last modified 24 hours or more ago.
 */
package com.calvinor.android.common.cache;

import android.content.Context;
import android.os.Environment;

import com.calvinor.android.common.utils.IOUtils;
import com.calvinor.android.common.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DiskCache {

    /**
     * False when no cache directory could be found or created; both the read path and the write
     * path check it first.
     */
    private boolean available;
    private String cacheName;
    String cacheDirPath;

    public DiskCache(Context context, String name) {
        this.cacheName = name;
        initDirectory(context);
    }

    private boolean initDirectory(Context context) {
        context = context.getApplicationContext();
        
        String base = "";
        // With external storage mounted, the cache goes under Android/data/<package>/cache on that
        // storage; otherwise it goes under the app's internal cache directory.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            base = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+context.getPackageName()+"/cache";
        } else {
            File cacheDir = context.getCacheDir();
            if (cacheDir == null) {
                available = false;
                return available;
            } else {
                base = cacheDir.getAbsolutePath();
            }
        }
        
        cacheDirPath = base + "/" + cacheName;
        File dir = new File(cacheDirPath);
        // mkdirs returns true only when it created the directory, so the .nomedia marker is made
        // once, when the directory is first created.
        if (dir.mkdirs()) {
            File nomedia = new File(cacheDirPath, ".nomedia");
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
            }
        }
        
        available = dir.exists();
        if (available) {
            // The sweep runs on its own thread, outside the instance lock that get and put hold.
            new Thread(new Runnable() {
                public void run() {
                    File cacheDir = new File(cacheDirPath);
                    File[] files = cacheDir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            long lastModified = file.lastModified();
                            // delete caches older than 24 hours.
                            if (System.currentTimeMillis() - lastModified >= 24 * 60 * 60 * 1000) {
                                file.delete();
                            }
                        }
                    }
                 }
            }).start();
        }

        return available;
    }

    private File getCacheFile(String key) {
        // Returning null here makes read report a miss.
        if (!available) {
            return null;
        }
        
    	String filePrefix = "cache_";
    	String fileName = "";
		try {
			fileName = filePrefix + StringUtils.md5(key);
		} catch (Exception e) {
			return null;
		}
    	
        File cacheFile = new File(cacheDirPath + "/" + fileName);
        return cacheFile;
    }

    public final synchronized String get(String key) {
        return read(key);
    }
    
    private synchronized String read(String key) {
        File file = getCacheFile(key);
        // A missing file and an unavailable cache both count as a miss.
        if (file == null || !file.exists()) {
            return null;
        }

        String result = null;
        long lastModified = file.lastModified();
        // delete caches older than 24 hours.
        if (System.currentTimeMillis() - lastModified >= 24 * 60 * 60
                * 1000) {
            file.delete();
            return null;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // A read failure leaves result null, the same as a miss, and the stream is closed
            // either way.
            result = IOUtils.readStream(fis);
        } catch (Exception e) {
        } finally {
            IOUtils.closeQuietly(fis);
        }

        return result;
    }

    public final synchronized void put(String key, byte[] bytes) {
        if (!available) {
            return;
        }
        
        // Null data stores nothing and leaves any earlier entry for the key in place.
        if (bytes == null) {
            return;
        }

        File file = getCacheFile(key);
        BufferedOutputStream bos = null;
        try {
            // Replaces any existing file for the key; on a write error no file is kept.
            file.createNewFile();
            bos = new BufferedOutputStream(
                    new FileOutputStream(file));
            bos.write(bytes);
            bos.close();
        } catch (Exception e) {
            IOUtils.closeQuietly(bos);
            file.delete();
        }
    }
}
