/*
 * Saves the cached splash and channel ad data by Java-serializing each object into its own file in
 * a tad_cache folder under the app's files directory. The public read and cache methods only
 * choose the file name and cast the result. The private read and write methods do the stream work,
 * and they log and swallow every error, so callers get null or a skipped write instead of an
 * exception.
 */
package com.tencent.tads.cache;

import com.tencent.tads.data.TadCacheChannel;
import com.tencent.tads.data.TadCacheSplash;
import com.tencent.tads.main.SLog;
import com.tencent.tads.utility.TadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 开屏和频道广告数据的本地缓存(对象序列化到文件)
 */
public class TadCache {
    private static final String TAG = "TadCache";
    private static final String SPLASH_FILE = "splash.dat";
    private static final String CHANNEL_FILE = "channel.dat";

    /**
     * Creates the folder on every call so that the first write has a parent directory. The result
     * of mkdirs is ignored because it is false whenever the folder already exists.
     */
    private static File getFile(String name) {
        File dir = new File(TadUtil.CONTEXT.getFilesDir(), "tad_cache");
        dir.mkdirs();
        return new File(dir, name);
    }

    public static TadCacheSplash readSplashCache() {
        return (TadCacheSplash) read(SPLASH_FILE);
    }

    public static TadCacheChannel readChannelCache() {
        return (TadCacheChannel) read(CHANNEL_FILE);
    }

    public static void cacheSplashAd(TadCacheSplash data) {
        write(SPLASH_FILE, data);
    }

    public static void cacheChannelAd(TadCacheChannel data) {
        write(CHANNEL_FILE, data);
    }

    /**
     * Returns null when the file is absent or when opening or deserializing it fails. The finally
     * block closes the stream on both the success path and the error path.
     */
    private static Object read(String name) {
        File file = getFile(name);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (Throwable t) {
            SLog.e(TAG, "read " + name + ": " + t);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * A null value returns early, so any previous file stays in place rather than being cleared.
     */
    private static void write(String name, Object data) {
        if (data == null) {
            return;
        }
        ObjectOutputStream out = null;
        try {
            // Opening a FileOutputStream on an existing file truncates it before the new object is
            // written.
            out = new ObjectOutputStream(new FileOutputStream(getFile(name)));
            out.writeObject(data);
        } catch (Throwable t) {
            SLog.e(TAG, "write " + name + ": " + t);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable t) {
                }
            }
        }
    }
}
