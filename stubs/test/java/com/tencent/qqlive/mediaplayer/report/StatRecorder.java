package com.tencent.qqlive.mediaplayer.report;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.VideoCgiServer;

/**
 * Stands in for the statistics servers (the statistics SDK's report URL, the stat hosts, the boss
 * CGI) on the video CGI stand-in, which the JVM's http proxy points at while it runs. It answers
 * 200 "ok" and records each request (host, URI, User-Agent, body) for the test to read back.
 */
public class StatRecorder {
    public static class Request {
        public String host;
        public String uri;
        public String userAgent;
        public String body;
    }

    private final VideoCgiServer server;
    private final List<Request> received = new ArrayList<Request>();

    public StatRecorder() throws IOException {
        server = VideoCgiServer.start();
        server.route("*/", (ex, query) -> handle(ex));
    }

    public void stop() {
        server.stop();
    }

    private void handle(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.uri = ex.getRequestURI().toString();
        r.host = ex.getRequestHeaders().getFirst("Host");
        r.userAgent = ex.getRequestHeaders().getFirst("User-Agent");
        r.body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
        VideoCgiServer.reply(ex, 200, "text/plain", "ok".getBytes("UTF-8"));
        synchronized (received) {
            received.add(r);
            received.notifyAll();
        }
    }

    /** Takes the oldest request to the host, waiting up to 10 s; null if none came. */
    public Request next(String host) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (received) {
            for (long left; (left = end - System.currentTimeMillis()) > 0; received.wait(left)) {
                for (Request r : received) {
                    if (host.equals(r.host)) {
                        received.remove(r);
                        return r;
                    }
                }
            }
        }
        return null;
    }
}
