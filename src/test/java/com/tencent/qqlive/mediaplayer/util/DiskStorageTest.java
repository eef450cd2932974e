/*
 * Checks that DiskStorage turns the StatFs block counts of the root directory, the external
 * storage directory and the files directory into whole megabytes, using Robolectric's shadow
 * StatFs.
 */
package com.tencent.qqlive.mediaplayer.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DiskStorageTest {

    @Test
    public void snapshotOfRootExternalCacheAndFiles() {
        Context ctx = RuntimeEnvironment.getApplication();
        // External storage is reported as mounted for this snapshot.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 4096-byte blocks: 256 blocks are 1 MB
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 256 * 8, 0, 256 * 3);
        // StorageUtils.getStorageDir gives the directory that is measured as external.
        ShadowStatFs.registerStats(StorageUtils.getStorageDir(ctx), 256 * 20, 0, 256 * 5);
        // This is 7 MB plus 255 blocks, which is 1020 KB; the expected 7 shows the remainder is
        // dropped rather than rounded up.
        ShadowStatFs.registerStats(ctx.getFilesDir(), 256 * 40, 0, 256 * 7 + 255);

        DiskStorage disk = DiskStorage.getInstance(ctx);
        assertEquals(8, disk.getRootTotalMb());
        assertEquals(3, disk.getRootFreeMb());
        assertEquals(20, disk.getExternalTotalMb());
        assertEquals(5, disk.getExternalFreeMb());
        assertEquals(40, disk.getFilesTotalMb());
        assertEquals(7, disk.getFilesFreeMb());
    }
}
