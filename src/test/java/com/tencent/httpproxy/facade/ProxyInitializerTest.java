/*
 * Drives ProxyInitializer through one full init and one later config save. It checks the download
 * dirs init logs, the default config it stores, and the ckey version it applies to the component.
 * An info-level log listener gathers messages into the log buffer, and tearDown removes it so
 * later tests don't write into this test's buffer. The first FactoryManager.getComponent() call
 * after the flag reset is what the test expects to have run init.
 */
package com.tencent.httpproxy.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.httpproxy.api.ProxyComponent;
import com.tencent.qqlive.mediaplayer.api.TVK_SDKMgr;
import com.tencent.qqlive.mediaplayer.config.ConfigStorage;
import com.tencent.qqlive.mediaplayer.util.MediaLog;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProxyInitializerTest {
    private final StringBuilder log = new StringBuilder();

    @After
    public void tearDown() {
        MediaLog.setLogListener(null);
    }

    @Test
    public void initPicksDirsStoresDefaultsAndAppliesConfig() throws Exception {
        // init runs once per process, and the test sandbox outlives one test
        Field initialized = ProxyInitializer.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // initialized is static, so it is set with a null target; clearing it lets init run again
        // in a sandbox where another test may already have run it.
        initialized.setBoolean(null, false);
        MediaLog.setLogListener(new TVK_SDKMgr.OnLogListener() {
            public int d(String tag, String msg) { return 0; }
            public int e(String tag, String msg) { return 0; }
            public int i(String tag, String msg) { log.append(msg).append('\n'); return 0; }
            public int v(String tag, String msg) { return 0; }
            public int w(String tag, String msg) { return 0; }
        });
        Context context = RuntimeEnvironment.getApplication();
        // The stored proxy config is written before setAppInfo and init, so init reads
        // ckey_version 3 from it.
        ConfigStorage.setHttpProxyConfig(context, "{\"httpproxy_config\":{\"ckey_version\":3}}");
        ProxyInitializer.setAppInfo(context, "appkey");

        // external storage is not mounted here: the download dir is in the internal cache
        ProxyComponent store = FactoryManager.getComponent();
        assertTrue(ProxyInitializer.isInitialized());
        // The log is expected to hold the cache-dir download path directly followed by the
        // files-dir download path, then "{". Passing the log as the failure message shows
        // everything captured if the match fails.
        assertTrue(log.toString(), log.toString().contains("initDownloadDir()" + context.getCacheDir() + "/download"
                + context.getFilesDir() + "/download{"));
        // When no player config has been stored, init writes both P2P switches as 0.
        assertEquals("{\"force_none_p2p\":0,\"use_new_p2p\":0}", ConfigStorage.getConfig(context));
        assertEquals(3, store.getCKeyVersion());

        // Only the httpproxy_config member is kept and "other" is dropped. The new ckey_version 5
        // reaches the same component object fetched before the save.
        ProxyInitializer.saveHttpProxyConfig("{\"httpproxy_config\":{\"ckey_version\":5},\"other\":1}", context);
        assertEquals("{\"httpproxy_config\":{\"ckey_version\":5}}", ConfigStorage.getHttpProxyConfig(context));
        assertEquals(5, store.getCKeyVersion());
    }
}
