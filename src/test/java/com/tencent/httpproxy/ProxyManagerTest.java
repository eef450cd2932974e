/*
 * Checks that when the player config forbids the P2P proxy, a play still runs on the Java download
 * path, even though both engine libraries are offered. The config flag is cleared before the
 * library callback, application context and host config are set, because the test's comment
 * requires it to be in place before the engines load. The finally block sets the flag back to true
 * and stops the server, so later tests in the same sandbox see the default config.
 */
package com.tencent.httpproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.httpproxy.facade.FactoryManager;
import com.tencent.httpproxy.facade.ProxyFacade;
import com.tencent.qqlive.mediaplayer.api.TVK_SDKMgr;
import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.config.TencentVideo;
import com.tencent.qqlive.mediaplayer.download.TaskRecorder;
import com.tencent.updatelib.UpdateLibHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.EngineLibraries;
import standin.VideoCgiServer;

/**
 * Engine selection by the player config, in a Robolectric sandbox of its own (see PlayManagerTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tencent.nonp2pproxy")
public class ProxyManagerTest {

    @Test
    public void configWithoutP2pKeepsPlaysOnTheJavaPath() throws Exception {
        // before the engines load: both could be, the player config doesn't allow the P2P one
        MediaPlayerConfig.PlayerConfig.is_allow_load_proxy = false;
        // EngineLibraries is given both names, so the engine choice here can depend only on the
        // config flag.
        UpdateLibHelper.setUpdateLibCallback(new EngineLibraries("p2p", "nonp2p"));
        TencentVideo.setApplicationContext(RuntimeEnvironment.getApplication());
        TVK_SDKMgr.setHostConfigBeforeInitSDK(PlayManagerTest.HOSTS);
        VideoCgiServer server = VideoCgiServer.start();
        try {
            assertFalse(FactoryManager.getComponent().isP2pLoaded());
            // Facade type 2 is fetched straight from ProxyManager; it is expected to report
            // version "1.0.28" even though the P2P engine is not loaded.
            assertEquals("1.0.28", ProxyManager.getFacadeByType(2).getVersion());
            ProxyFacade proxy = FactoryManager.getProxy();
            TaskRecorder recorder = new TaskRecorder();
            proxy.setController(recorder);
            // The task asks for vid a0000single at hd and passes null CGI params. recorder.next()
            // waits up to 20 s for the first controller event, and that event must be the
            // media-info notice for this id, not a segment error.
            int id = proxy.startTask(1, "", "a0000single", "hd", false, true, "hd", 0, null);
            assertEquals("media " + id, recorder.next());
            // 240000 is the single clip's size: 6 s at 320 kbps is 6 × 320 × 125 bytes.
            assertTrue(proxy.getFilePath(id, false).contains("<CLIPSIZE>240000</CLIPSIZE>"));
        } finally {
            MediaPlayerConfig.PlayerConfig.is_allow_load_proxy = true;
            server.stop();
        }
    }
}
