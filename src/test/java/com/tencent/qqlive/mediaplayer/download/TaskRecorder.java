/*
 * A DownloadController for tests that turns each media-info and segment notice into a string and
 * queues it in arrival order. The test thread takes the strings with next(). The other controller
 * methods return 0 or do nothing. fetch is a static helper for a plain HTTP GET of URLs the proxy
 * hands out.
 */
package com.tencent.qqlive.mediaplayer.download;

import com.tencent.httpproxy.facade.DownloadController;
import com.tencent.httpproxy.facade.MediaInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A task controller noting what the proxy tells it: "media <id>" or "segment <id> <errno>". */
public class TaskRecorder implements DownloadController {
    /**
     * A blocking queue lets notices added on any thread be taken by the test thread waiting in
     * next().
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    public String next() throws InterruptedException {
        // poll gives null after 20 s with no event, so a test comparing the result fails instead
        // of hanging.
        return events.poll(20, TimeUnit.SECONDS);
    }

    /** The body of a GET (through the stand-in), or null when the status isn't 200. */
    public static byte[] fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // getResponseCode sends the request. On any non-200 status the body is never read.
        if (conn.getResponseCode() != 200) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            // transferTo copies until the end of the stream, and the try block closes the stream
            // afterwards.
            in.transferTo(out);
        }
        return out.toByteArray();
    }

    @Override
    public void setMediaInfo(int id, MediaInfo info) {
        // The MediaInfo itself is not kept; tests read it back through the proxy's getMediaInfo.
        events.add("media " + id);
    }

    @Override
    public void setSegment(int id, int errno) {
        // The errno is part of the string, so one assertEquals checks both the id and the error.
        events.add("segment " + id + " " + errno);
    }

    @Override
    public int getState() {
        // A constant 0, whatever the proxy has asked of the controller.
        return 0;
    }

    @Override
    public long getDownloadedBytes() {
        return 0;
    }

    @Override
    public long getTotalBytes() {
        return 0;
    }

    @Override
    public long getSpeed() {
        return 0;
    }

    @Override
    public void setUrl(String url) {
    }

    @Override
    public void setRetryCount(int count) {
    }

    @Override
    public void setSavePath(String path) {
    }

    @Override
    public void setMaxSpeed(int maxSpeed) {
    }

    @Override
    public void setThreadCount(int threadCount) {
    }

    @Override
    public void setRange(int begin, int end) {
    }

    @Override
    public void setProperty(String tag, String value) {
    }

    @Override
    public void setParamInt(String key, int value) {
    }

    @Override
    public void setPriority(int priority) {
    }
}
