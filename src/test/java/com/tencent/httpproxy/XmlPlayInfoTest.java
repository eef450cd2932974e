/*
 * Starts real tasks against a local VideoCgiServer to get the getvinfo XML reply. It then parses
 * that reply with XmlPlayInfo and checks the play URL it builds for a progressive MP4 reply and
 * for an HLS reply. setUp starts a fresh server and tearDown stops it, so no test sees another
 * test's recorded requests.
 */
package com.tencent.httpproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.httpproxy.facade.FactoryManager;
import com.tencent.httpproxy.facade.ProxyFacade;
import com.tencent.qqlive.mediaplayer.config.TencentVideo;
import com.tencent.qqlive.mediaplayer.download.TaskRecorder;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.VideoCgiServer;

@RunWith(RobolectricTestRunner.class)
public class XmlPlayInfoTest {
    private VideoCgiServer server;

    @Before
    public void setUp() throws Exception {
        TencentVideo.setApplicationContext(RuntimeEnvironment.getApplication());
        server = VideoCgiServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The getvinfo reply a task for the vid got, as the proxy keeps it. */
    private String vinfo(String vid, String definition, Map<String, String> cgiParams) throws Exception {
        TaskRecorder recorder = new TaskRecorder();
        ProxyFacade proxy = FactoryManager.getProxy();
        proxy.setController(recorder);
        int id = proxy.startTask(1, "", vid, "", false, true, definition, 0, cgiParams);
        assertEquals("media " + id, recorder.next());
        return proxy.getMediaInfo(id).getXml();
    }

    @Test
    public void playUrlForProgressiveAndHls() throws Exception {
        XmlPlayInfo mp4 = new XmlPlayInfo(vinfo("b00000multi", "hd", null), 0);
        // With no dtype param, this vid's reply gives download type 4, the progressive case.
        assertEquals(4, mp4.getDownloadType());
        Map<String, String> query = VideoCgiServer.query(URI.create(mp4.getPlayUrl()));
        // The play URL carries the requested definition as fmt, and the sdtfrom value the CDN
        // request needs.
        assertEquals("hd", query.get("fmt"));
        assertEquals("v1000", query.get("sdtfrom"));
        // the first clip, 4 s at 320 kbps
        assertEquals(160000, TaskRecorder.fetch(mp4.getPlayUrl()).length);

        Map<String, String> hlsParams = new HashMap<>();
        hlsParams.put("dtype", "3");
        XmlPlayInfo hls = new XmlPlayInfo(vinfo("b00000multi", "hd", hlsParams), 0);
        // Adding dtype=3 to the same vid and definition switches the reply to download type 3, the
        // HLS case.
        assertEquals(3, hls.getDownloadType());
        assertEquals("v1000", VideoCgiServer.query(URI.create(hls.getPlayUrl())).get("sdtfrom"));
        String playlist = new String(TaskRecorder.fetch(hls.getPlayUrl()), "UTF-8");
        // Splitting on "#EXTINF" gives one more piece than there are markers, hence the minus 1,
        // so the playlist is expected to list 5 segments.
        assertEquals(5, playlist.split("#EXTINF").length - 1);
        // Line index 3 is taken as the first segment's URI, after the playlist's header lines. The
        // URI is relative and carries its own vkey.
        String firstClip = playlist.split("\n")[3];
        assertTrue(firstClip.startsWith("b00000multi.hd.1.mp4?vkey="));
        // Resolved against the playlist URL, the first segment is the same 160000-byte clip the
        // MP4 path served.
        assertEquals(160000, TaskRecorder.fetch(URI.create(hls.getPlayUrl()).resolve(firstClip).toString()).length);
    }
}
