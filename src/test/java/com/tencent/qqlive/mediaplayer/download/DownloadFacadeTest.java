/*
 * Exercises the Java download path through FactoryManager's proxy against VideoCgiServer. It
 * covers a task's media info, clip XML and CDN URLs, and how getvkey requests are batched by clip
 * index. It also checks how an unknown vid, a stale server clock and unreachable vkey hosts reach
 * the controller. setUp zeroes the server time and sets the fenpian size to 2, and tearDown sets
 * the size back to 10. The recorder collects each task's controller events in order.
 */
package com.tencent.qqlive.mediaplayer.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import com.tencent.httpproxy.facade.FactoryManager;
import com.tencent.httpproxy.facade.MediaInfo;
import com.tencent.httpproxy.facade.ProxyFacade;
import com.tencent.qqlive.mediaplayer.api.TVK_SDKMgr;
import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.config.TencentVideo;
import com.tencent.qqlive.mediaplayer.config.UrlConfig;
import com.tencent.qqlive.mediaplayer.wrapper.ServerConfig;

import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.VideoCgiServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadFacadeTest {
    /**
     * Group 1 is the listed clip size, group 2 the clip's base URL, and group 3 the rest of the
     * clip up to </CLIPINFO>, where the URLPARAM elements sit. The lazy .*? keeps each match
     * inside one clip.
     */
    private static final Pattern CLIP = Pattern.compile("<CLIPSIZE>(\\d+)</CLIPSIZE><URL>(.*?)</URL>(.*?)</CLIPINFO>");
    private VideoCgiServer server;
    private final TaskRecorder recorder = new TaskRecorder();
    private ProxyFacade proxy;

    @Before
    public void setUp() throws Exception {
        TencentVideo.setApplicationContext(RuntimeEnvironment.getApplication());
        server = VideoCgiServer.start();
        MediaPlayerConfig.ServerTimeInfo.svrTime = 0;
        // With 2 clips per getvkey request, a five-clip vid whose first key comes with getvinfo
        // needs two requests: idx "2|3" and "4|5".
        MediaPlayerConfig.PlayerConfig.java_cgi_fenpian_size = 2;
        proxy = FactoryManager.getProxy();
        proxy.setController(recorder);
    }

    @After
    public void tearDown() {
        MediaPlayerConfig.PlayerConfig.java_cgi_fenpian_size = 10;
        server.stop();
    }

    /**
     * Platform 1, an empty format and no extra CGI params; only the vid and definition vary
     * between calls.
     */
    private int start(String vid, String definition) throws Exception {
        return proxy.startTask(1, "", vid, "", false, true, definition, 0, null);
    }

    /** Fetches every clip of the CLIPMP4 list from the CDN; gives each clip's listed and served size. */
    private static List<String> fetchClips(String clipXml) throws Exception {
        List<String> sizes = new ArrayList<>();
        Matcher clip = CLIP.matcher(clipXml);
        while (clip.find()) {
            // Turns the URLPARAM list into a query string. Empty elements are dropped, neighbours
            // are joined with '&', and the remaining tags are stripped. For example,
            // "<URLPARAM>a</URLPARAM><URLPARAM>b</URLPARAM>" becomes "a&b", which is appended to
            // the URL as it stands.
            String query = clip.group(3).replaceAll("<URLPARAM></URLPARAM>", "").replaceAll("</URLPARAM><URLPARAM>", "&")
                    .replaceAll("</?URLPARAM>", "");
            // Each entry is "listed=served", so one list comparison checks both sizes of every
            // clip.
            sizes.add(clip.group(1) + "=" + TaskRecorder.fetch(clip.group(2) + query).length);
        }
        return sizes;
    }

    /**
     * Gives the idx param of each getvkey request, in the order the server recorded them.
     */
    private List<String> idxAsked() {
        List<String> idx = new ArrayList<>();
        for (URI uri : server.requests("/getvkey")) {
            idx.add(VideoCgiServer.query(uri).get("idx"));
        }
        return idx;
    }

    @Test
    public void taskGivesMediaInfoClipsAndUrls() throws Exception {
        int id = start("a0000single", "hd");
        assertEquals("media " + id, recorder.next());
        assertEquals(1, server.requests("/checktime").size());
        MediaInfo info = proxy.getMediaInfo(id);
        assertEquals(10209, info.getFormatId());
        assertEquals(6, info.getDuration());
        // 320 kbps is 40000 bytes a second, so 6 s gives 240000 bytes.
        assertEquals(6 * 320 * 125, info.getFileSize());
        assertEquals(List.of("240000=240000"), fetchClips(proxy.getFilePath(id, false)));
        // getUrls is expected to give the server's CDN list, in the same order.
        assertArrayEquals(VideoCgiServer.CDNS, proxy.getUrls(id));
        // the single clip's key came with getvinfo
        assertEquals(0, server.requests("/getvkey").size());

        id = start("b00000multi", "sd");
        assertEquals("media " + id, recorder.next());
        assertEquals(2, proxy.getMediaInfo(id).getFormatId());
        // Four 80000-byte clips and one 60000-byte clip: 380000 bytes in all for sd.
        assertEquals(List.of("80000=80000", "80000=80000", "80000=80000", "80000=80000", "60000=60000"),
                fetchClips(proxy.getFilePath(id, false)));
        assertEquals(List.of("2|3", "4|5"), idxAsked());
        // Still one checktime request after the second task, so the time sync from the first task
        // is reused.
        assertEquals(1, server.requests("/checktime").size());
    }

    @Test
    public void errorsReachTheController() throws Exception {
        int id = start("zz00unknown", "hd");
        assertEquals("segment " + id + " 10006", recorder.next());
        // The segment errno 10006 and the error code from getErrorCode are separate values; the
        // error code is the server's em for an unknown vid.
        assertEquals(VideoCgiServer.EM_UNKNOWN_VID, proxy.getErrorCode(id));

        // the last sync an hour ago gave a time two hours late: getvkey answers em 85, the retry passes
        MediaPlayerConfig.ServerTimeInfo.svrTime = System.currentTimeMillis() / 1000 - 7200;
        MediaPlayerConfig.ServerTimeInfo.syncElapsedRealtime = SystemClock.elapsedRealtime() - 3600 * 1000;
        id = start("b00000multi", "hd");
        assertEquals("media " + id, recorder.next());
        // Clips 2 and 3 are asked for twice, once refused and once after the retry, before 4 and 5
        // are asked for.
        assertEquals(List.of("2|3", "2|3", "4|5"), idxAsked());

        // both vkey hosts refuse the connection
        String[] saved = {UrlConfig.URL_GET_VKEY_NEW, UrlConfig.URL_GET_VKEY_NEW_ALT, ServerConfig.getConfig()};
        int port;
        // Binding port 0 gets a free port; closing it at once leaves a port where connections are
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // This call overwrites the static UrlConfig hosts and the ServerConfig JSON that later
        // tests read. That is why all three values are saved before it and restored in the finally
        // block.
        TVK_SDKMgr.setHostConfigBeforeInitSDK("{\"player_host_config\":{\"vkey_cgi_host\":\"http://127.0.0.1:" + port
                + "/getvkey\",\"vkey_cgi_host_bk\":\"http://127.0.0.1:" + port + "/getvkey\"}}");
        try {
            id = start("b00000multi", "hd");
            // With no vkey host reachable, the controller gets errno 10001 and the task's error
            // code is -10002.
            assertEquals("segment " + id + " 10001", recorder.next());
            assertEquals(-10002, proxy.getErrorCode(id));
        } finally {
            UrlConfig.URL_GET_VKEY_NEW = saved[0];
            UrlConfig.URL_GET_VKEY_NEW_ALT = saved[1];
            ServerConfig.setConfig(saved[2]);
        }
    }
}
