/*
 * With no engine libraries offered, FactoryManager is expected to report P2P as not loaded and to
 * hand out the DownloadFacade singleton itself as the proxy. That proxy reports version 3.
 */
package com.tencent.httpproxy.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.tencent.qqlive.mediaplayer.config.TencentVideo;
import com.tencent.qqlive.mediaplayer.download.DownloadFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FactoryManagerTest {

    @Test
    public void withoutEnginesTheProxyIsTheJavaPath() {
        TencentVideo.setApplicationContext(RuntimeEnvironment.getApplication());
        assertFalse(FactoryManager.getComponent().isP2pLoaded());
        // assertSame checks identity, so the proxy must be that very instance and not an equal
        // copy.
        assertSame(DownloadFacade.getInstance(), FactoryManager.getProxy());
        assertEquals(3, FactoryManager.getProxy().getVersion());
    }
}
