/*
 * Runs the video proxy's play path against a local CGI server and two engine libraries supplied
 * through UpdateLibHelper, and checks what reaches each engine. setUp wires the app context, the
 * CGI hosts, the engine libraries and a TaskRecorder as the proxy's controller. Each test then
 * starts tasks through the ProxyFacade and reads the recorder's callbacks in order with next().
 * The tests cover merged plays through the P2P engine, error relay and cancel, offline records
 * routing plays when merging is off, live and URL plays, and settings and events pushed to both
 * engines. tearDown restores the shared mergeConfig flag and stops the server.
 */
package com.tencent.httpproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.httpproxy.api.ProxyCallback;
import com.tencent.httpproxy.api.ProxyComponent;
import com.tencent.httpproxy.facade.FactoryManager;
import com.tencent.httpproxy.facade.ProxyFacade;
import com.tencent.httpproxy.facade.ProxyInitializer;
import com.tencent.httpproxy.facade.ProxyStatus;
import com.tencent.qqlive.mediaplayer.api.TVK_SDKMgr;
import com.tencent.qqlive.mediaplayer.config.TencentVideo;
import com.tencent.qqlive.mediaplayer.download.TaskRecorder;
import com.tencent.qqlive.mediaplayer.logic.PlayerInfoUtil;
import com.tencent.updatelib.UpdateLibHelper;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.EngineLibraries;
import standin.VideoCgiServer;

/**
 * The engine path, both engine stand-ins loaded. ProxyManager loads the engines once per class
 * loader: the instrumented package only gives this class a Robolectric sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tencent.p2pproxy")
public class PlayManagerTest {
    /**
     * The CGI hosts are handed to the SDK before init, so the time, vinfo and bkey requests go to
     * the test server.
     */
    static final String HOSTS = "{\"httpproxy_config\":{\"time_cgi_host\":\"http://vv.play.ott.video.qq.com/checktime\","
            + "\"vinfo_cgi_host\":\"http://vv.play.ott.video.qq.com/getvinfo\","
            + "\"bkey_cgi_host\":\"http://vv.play.ott.video.qq.com/getvbkey\"}}";
    /**
     * Non-greedy, so each URL element in the clip list is captured on its own.
     */
    private static final Pattern URL = Pattern.compile("<URL>(.*?)</URL>");
    private final TaskRecorder recorder = new TaskRecorder();
    /**
     * Each engine's facade, read directly to see which settings and events reached it.
     */
    private final com.tencent.nonp2pproxy.DownloadFacade nonP2p = com.tencent.nonp2pproxy.DownloadFacade.instance();
    private final com.tencent.nonp2pproxy.DownloadFacade p2p = com.tencent.p2pproxy.DownloadFacade.instance();
    private VideoCgiServer server;
    private ProxyFacade proxy;

    @Before
    public void setUp() throws Exception {
        TencentVideo.setApplicationContext(RuntimeEnvironment.getApplication());
        TVK_SDKMgr.setHostConfigBeforeInitSDK(HOSTS);
        UpdateLibHelper.setUpdateLibCallback(new EngineLibraries("p2p", "nonp2p"));
        server = VideoCgiServer.start();
        proxy = FactoryManager.getProxy();
        // With the recorder as controller, task callbacks queue in it for next().
        proxy.setController(recorder);
    }

    @After
    public void tearDown() {
        // A test may turn merging off; setting it back to true keeps the next test on the merged
        // path.
        ProxyInitializer.mergeConfig = true;
        server.stop();
    }

    /** The engine path reads the definition from the 4th argument (AutoFacade's "vid.fmt"), the Java path from the 7th. */
    private int start(int id, String vid, String definition, boolean offline) throws Exception {
        // definition goes in both the fourth and the seventh position so each path finds it;
        // offline and the id are passed through as given.
        return proxy.startTask(id, "", vid, definition, offline, true, definition, 0, null);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times, 100 ms apart (about 20 s), then asserts once more, so a timeout
        // fails on the condition's final value.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The size of each clip the CLIPMP4 list names, fetched from its URL (the CDN or a file). */
    static List<Long> clipSizes(String clipXml) throws Exception {
        List<Long> sizes = new ArrayList<>();
        for (Matcher m = URL.matcher(clipXml); m.find(); ) {
            // URLs in the XML carry &amp; escapes, which are undone first. http URLs are fetched
            // and measured by byte count; anything else is read as a local file path.
            String url = m.group(1).replace("&amp;", "&");
            sizes.add(url.startsWith("http") ? TaskRecorder.fetch(url).length : new File(url).length());
        }
        return sizes;
    }

    @Test
    public void enginesLoadedAndMergedPlayGoesThroughP2p() throws Exception {
        assertTrue(proxy instanceof PlayManager);
        assertTrue(FactoryManager.getComponent().isP2pLoaded());
        assertEquals("2.0.110", FactoryManager.getComponent().getP2pVersion());

        // For b00000multi in hd, the recorder's first callback is the media info for this task id.
        int id = start(1, "b00000multi", "hd", false);
        assertEquals("media " + id, recorder.next());
        // getvinfo by the Java path, whose reply the engine got; the keys of clips 2-5 by the engine
        assertEquals(1, server.requests("/getvinfo").size());
        List<String> idx = new ArrayList<>();
        for (URI uri : server.requests("/getvbkey")) {
            idx.add(VideoCgiServer.query(uri).get("idx"));
        }
        assertEquals(List.of("2|3|4|5"), idx);
        assertEquals(10209, proxy.getMediaInfo(id).getFormatId());
        assertEquals(19, proxy.getMediaInfo(id).getDuration());
        assertArrayEquals(VideoCgiServer.CDNS, proxy.getUrls(id));
        // Five clips, four of 160000 bytes and one of 120000: 4*160000 + 120000 = 760000, the
        // total size checked next and the downloaded size waited for.
        assertEquals(List.of(160000L, 160000L, 160000L, 160000L, 120000L), clipSizes(proxy.getFilePath(id, false)));
        assertEquals(760000, proxy.getTotalSize(id));
        waitFor(() -> proxy.getDownloadedSize(id) == 760000);
        ProxyStatus cost = proxy.getPlayInfo(id);
        // TS slot 4 holds a time of zero or more, while slot 5 is still -1.
        assertTrue(cost.getTS(4) >= 0);
        assertEquals(-1, cost.getTS(5));
        assertEquals(VideoCgiServer.CDNS[0], ProxyManager.getFacadeByType(1).getCurrentPlayCDNURL());
    }

    @Test
    public void taskErrorsReachEngineAndCancelEndsThePlay() throws Exception {
        // An unknown vid gives a segment callback with code 10006 instead of media info.
        int id = start(1, "zz00unknown", "hd", false);
        assertEquals("segment " + id + " 10006", recorder.next());
        // the relaying controller handed the server's em to the engine, which answers it
        assertEquals(VideoCgiServer.EM_UNKNOWN_VID, proxy.getErrorCode(id));
        // The server's error is seen both through the proxy and by the P2P engine directly.
        assertEquals(VideoCgiServer.EM_UNKNOWN_VID, p2p.getErrorCode(id));

        int played = start(1, "a0000single", "sd", false);
        assertEquals("media " + played, recorder.next());
        // Once all bytes are down, isComplete still reports false for this played task.
        waitFor(() -> proxy.getDownloadedSize(played) == proxy.getTotalSize(played));
        assertFalse(proxy.isComplete(played));
        // After cancel, the file path is gone and the engine's last recorded event is 16.
        proxy.cancelTask(played);
        assertNull(proxy.getFilePath(played, false));
        assertEquals(Integer.valueOf(16), p2p.events().get(p2p.events().size() - 1));
    }

    @Test
    public void offlineRecordsRouteNonMergedPlays() throws Exception {
        // With merging off, plays are routed by the offline record; tearDown restores the flag.
        ProxyInitializer.mergeConfig = false;
        ProxyCallback records = FactoryManager.getCallback();
        ProxyComponent store = FactoryManager.getComponent();
        // no record: the P2P engine takes it, its download held back by the stop event
        records.pushEventStop();
        // Offline task 7 has no record yet, so the P2P engine takes it (isP2pPlayer true, version
        // 1), and the start returns the given id 7.
        assertEquals(7, start(7, "a0000single", "sd", true));
        assertEquals("media 7", recorder.next());
        assertTrue(store.isP2pPlayer());
        assertEquals(1, proxy.getVersion());
        assertEquals(2, records.getDownloadRecord("a0000single.sd").getCurrState());
        assertEquals(0, proxy.getDownloadedSize(7));
        assertFalse(records.isCompleted("a0000single", "sd"));
        records.pushEventStart();
        waitFor(() -> records.isCompleted("a0000single", "sd"));
        // The whole offline download needed one getvinfo request.
        assertEquals(1, server.requests("/getvinfo").size());

        // recorded: the first engine holding it plays it from its files
        assertEquals(8, start(8, "a0000single", "sd", false));
        assertEquals("media 8", recorder.next());
        assertFalse(store.isP2pPlayer());
        assertEquals(2, proxy.getVersion());
        assertTrue(proxy.isComplete(8));
        assertEquals(List.of(120000L), clipSizes(proxy.getFilePath(8, false)));
        assertEquals(1, server.requests("/getvinfo").size());

        // Deleting the task also drops its completed record.
        proxy.deleteTask(8);
        assertFalse(records.isCompleted("a0000single", "sd"));
    }

    @Test
    public void liveAndUrlPlays() throws Exception {
        String live = "http://cdn.video.test/live/100001.sd.m3u8";
        // openUrl on a live m3u8. The wait is for TS slot 2 to be set, by which time three
        // 120000-byte segments (360000 bytes) are down.
        int liveId = proxy.openUrl(live, "", "", 0, "");
        waitFor(() -> proxy.getPlayInfo(liveId).getTS(2) >= 0);
        assertEquals(live, proxy.getFilePath(liveId, false));
        assertEquals(3 * 120000, proxy.getDownloadedSize(liveId));
        assertTrue(proxy.getTaskState(liveId, 1) > 0);
        // After resumeTask, the live task reports no file path.
        proxy.resumeTask(liveId);
        assertNull(proxy.getFilePath(liveId, false));

        // A vkey from the server makes the clip URL valid; createTask saves the clip to the cache
        // file, which holds 240000 bytes once complete.
        String clip = "http://cdn.video.test/vod/a0000single.hd.mp4?vkey=" + server.clipKey("a0000single", "hd", 1);
        File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        assertEquals(9, proxy.createTask(9, 1, 0, clip, saved.getPath(), 0, false, "guid", 0, 0, ""));
        waitFor(() -> proxy.isComplete(9));
        assertEquals(240000, saved.length());
        assertEquals(saved.getPath(), proxy.getFilePath(9, false));
        assertTrue(proxy.getTaskState(9, 1) > 0);

        // The route answers 302 with Location set to the clip URL, so getRedirectUrl returns that
        // target; for the none clip URL it returns an empty string.
        server.route("redirect.video.test/", (ex, q) -> {
            ex.getResponseHeaders().set("Location", clip);
            VideoCgiServer.reply(ex, 302, "text/plain", new byte[0]);
        });
        assertEquals(clip, proxy.getRedirectUrl("http://redirect.video.test/a0000single"));
        assertEquals("", proxy.getRedirectUrl("http://cdn.video.test/vod/none.hd.mp4"));
    }

    @Test
    public void componentsReachTheEngines() throws Exception {
        ProxyComponent store = FactoryManager.getComponent();
        // Settings pushed through the component reach both engines under their own keys: vip as 1,
        // the cookie, and the four open API values.
        store.setVipState(true);
        store.setCookie("uin=1");
        store.setOpenApi("id", "key", "via", "pf");
        // Each engine records the second value of pushEvent.
        store.pushEvent(5, 20);
        store.pushEvent(102, 22);
        store.pushEvent(101, 21);
        for (com.tencent.nonp2pproxy.DownloadFacade engine : List.of(nonP2p, p2p)) {
            assertEquals("1", engine.setting("qq_is_vip"));
            assertEquals("uin=1", engine.setting("cookie"));
            assertEquals("id key via pf", engine.setting("openid") + " " + engine.setting("openkey") + " "
                    + engine.setting("via") + " " + engine.setting("pf"));
            // at init: the SDK's device data, then its play capacity
            assertEquals(PlayerInfoUtil.getPlatform(), engine.setting("platform"));
            assertTrue(engine.setting("play_capacity_level").matches("\\d+"));
            List<Integer> events = engine.events();
            // The current player's engine gets all three events (20, 22, 21), while the other
            // engine gets only 20 and 22, so pushEvent(101, 21) reaches only the current one.
            boolean current = (engine == p2p) == store.isP2pPlayer();
            assertEquals(current ? List.of(20, 22, 21) : List.of(20, 22),
                    events.subList(events.size() - (current ? 3 : 2), events.size()));
        }
        assertEquals("10002/2097152", nonP2p.setting("log_client"));
    }
}
