/*
 * Checks that a patch named in the ad config is downloaded, checked against its MD5, and written
 * to the patch manager's new-patch path. A direct checkPatch call with a mismatched digest runs
 * first and must leave no file. Then config XML carrying the patch id and the real MD5 is served,
 * and AdConfig.update starts the download. Storing finishes after the request, so the test polls
 * for the manager's patch id.
 */
package com.tencent.ads.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.tencent.ads.AdServer;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.Utils;
import com.tencent.tads.main.AdPatchManager;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.service.AdConfigTest;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdPatchHelperTest {

    @Test
    public void configNamingAPatchDownloadsChecksAndStoresIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AdSetting.initAdSetting("0");
        Utils.initParams(app);
        byte[] patch = "patch classes v7".getBytes("UTF-8");
        // The hex MD5 of the patch bytes, joined with an empty separator, is the value the config
        // announces.
        String md5 = Utils.toHexString(MessageDigest.getInstance("MD5").digest(patch), "");
        AdServer server = new AdServer();
        try {
            server.putPatch("p7", patch);
            final AdPatchManager patches = AdPatchManager.getInstance(app);
            File file = new File(patches.getNewPatchFilePath());

            // a wrong md5 keeps nothing
            assertFalse(AdPatchHelper.checkPatch(AdConfig.getInstance().getUpdateUrl()
                    + "get_type=patchconfig&patchid=p7", "00000000000000000000000000000000"));
            assertFalse(file.exists());

            server.setConfigXml("<root><config><expiredtime>7200</expiredtime><patchId>p7</patchId><patchMd5>"
                    + md5 + "</patchMd5></config><controller><ad>true</ad></controller></root>");
            AdConfig.getInstance().update(true);
            // The download request for p7 must reach the server within 5 s; the manager's patch id
            // is then polled, because storing happens after the request.
            assertNotNull(server.await("dp3.qq.com/patch/file", "patchid", "p7", 5000));
            AdConfigTest.waitFor(() -> "p7".equals(patches.getPatchId()));
            assertEquals(md5, patches.getMd5());
            assertEquals("p7", patches.getPatchId());
            // The stored file must hold exactly the served bytes.
            assertArrayEquals(patch, Files.readAllBytes(file.toPath()));
        } finally {
            server.stop();
        }
    }
}
