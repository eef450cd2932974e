/*
 * Takes a one-time snapshot of total and free space, in megabytes, for the system root directory,
 * the app's files directory and the storage directory returned by StorageUtils. The figures are
 * computed in the private constructor, which runs once through the lazily created singleton. The
 * getters therefore return values as they stood at first use and never refresh. If a StatFs call
 * throws, the error is logged and the fields not yet filled stay zero.
 */
package com.tencent.qqlive.mediaplayer.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

public class DiskStorage {
    private String rootPath;
    private String filesPath;
    private String externalCachePath;
    private long rootTotalMb;
    private long rootFreeMb;
    private long externalTotalMb;
    private long externalFreeMb;
    private long filesTotalMb;
    private long filesFreeMb;
    private static DiskStorage instance = null;
    private StatFs statFs;

    /**
     * Only the first caller's Context is used, because it fixes the paths. Contexts passed on
     * later calls are ignored.
     */
    public static DiskStorage getInstance(Context appContext) {
        if (instance == null) {
            synchronized (DiskStorage.class) {
                if (instance == null)
                    instance = new DiskStorage(appContext);
            }
        }
        return instance;
    }

    private DiskStorage(Context appContext) {
        rootPath = Environment.getRootDirectory().getAbsolutePath();
        filesPath = appContext.getFilesDir().getAbsolutePath();
        // When StorageUtils returns null, externalCachePath stays null, the isEmpty checks below
        // skip it, and both external figures remain 0.
        if (StorageUtils.getStorageDir(appContext) != null) {
            externalCachePath = StorageUtils.getStorageDir(appContext).getAbsolutePath();
        }

        // Root is measured first, then external, then files. A failure partway leaves the earlier
        // fields set and the later ones at 0.
        try {
            long blockSize = 0;
            // From API 18 the long getters are used. Older devices use the int getters, whose
            // block size widens into the long blockSize so the products are still computed in
            // long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                statFs = new StatFs(rootPath);
                blockSize = statFs.getBlockSizeLong();
                // Integer division truncates, e.g. 4096-byte blocks × 1,000,000 blocks =
                // 4,096,000,000 bytes / 1,048,576 = 3906 MB.
                rootTotalMb = blockSize * statFs.getBlockCountLong() / (1024 * 1024);
                rootFreeMb = blockSize * statFs.getAvailableBlocksLong() / (1024 * 1024);

                if (!TextUtils.isEmpty(externalCachePath)) {
                    statFs = new StatFs(externalCachePath);
                    blockSize = statFs.getBlockSizeLong();
                    externalTotalMb = blockSize * statFs.getBlockCountLong() / (1024 * 1024);
                    externalFreeMb = blockSize * statFs.getAvailableBlocksLong() / (1024 * 1024);
                }

                statFs = new StatFs(filesPath);
                blockSize = statFs.getBlockSizeLong();
                filesTotalMb = blockSize * statFs.getBlockCountLong() / (1024 * 1024);
                filesFreeMb = blockSize * statFs.getAvailableBlocksLong() / (1024 * 1024);
            } else {
                statFs = new StatFs(rootPath);
                blockSize = statFs.getBlockSize();
                rootTotalMb = blockSize * statFs.getBlockCount() / (1024 * 1024);
                rootFreeMb = blockSize * statFs.getAvailableBlocks() / (1024 * 1024);

                if (!TextUtils.isEmpty(externalCachePath)) {
                    statFs = new StatFs(externalCachePath);
                    blockSize = statFs.getBlockSize();
                    externalTotalMb = blockSize * statFs.getBlockCount() / (1024 * 1024);
                    externalFreeMb = blockSize * statFs.getAvailableBlocks() / (1024 * 1024);
                }

                statFs = new StatFs(filesPath);
                blockSize = statFs.getBlockSize();
                filesTotalMb = blockSize * statFs.getBlockCount() / (1024 * 1024);
                filesFreeMb = blockSize * statFs.getAvailableBlocks() / (1024 * 1024);
            }

        } catch (Throwable e) {
            MediaLog.print("DiskStorage.java",
                    0, 20, "DiskStorage", "DiskStorage()," + e.toString());
        }

    }

    public long getRootTotalMb() {
        return rootTotalMb;
    }

    public long getRootFreeMb() {
        return rootFreeMb;
    }

    public long getExternalTotalMb() {
        return externalTotalMb;
    }

    public long getExternalFreeMb() {
        return externalFreeMb;
    }

    public long getFilesTotalMb() {
        return filesTotalMb;
    }

    public long getFilesFreeMb() {
        return filesFreeMb;
    }

}
