// Stand-in for the ad servers (dp3 config/patch/monitor/exception/feedback, the exposure, click and mind ping hosts
// and any third-party tracking host). One HttpServer on 127.0.0.1 used as the JVM's HTTP proxy: it answers each
// request by the host and path of its absolute URI and records every request (query and form/JSON/gzip body).
// Config XML is whatever the test puts up; a patch is served under its id, encoded as the SDK decodes it
// (base64 of one version byte followed by the data).
// Video ads: lview (livemsg) answers the ad order of a vid from the ad vids booked for it (catalogue vids of the
// video CGI stand-in) or an empty order, and getvmind the play URLs of the ad vids on that stand-in's CDN. Built on
// a VideoCgiServer, it answers through it (one JVM proxy for both).
package com.tencent.ads;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

import standin.VideoCgiServer;

public class AdServer {
    /** One recorded request. */
    public static class Request {
        public String method, host, path, query, body;
        public final Map<String, String> params = new HashMap<String, String>();

        @Override
        public String toString() {
            return method + " " + host + path + "?" + query + (body == null ? "" : " " + body);
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<Request>();
    private final Map<String, byte[]> patches = new HashMap<String, byte[]>();
    private volatile String configXml;
    private VideoCgiServer cgi;
    // ad vids booked per "<vid>/<ad_type>"; ad vids whose click opens the system browser
    private final Map<String, String[]> orders = new HashMap<String, String[]>();
    private final Set<String> browserAds = new HashSet<String>();

    public AdServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
    }

    /** Answers through the video CGI stand-in every request none of its routes (added before this) takes. */
    public AdServer(VideoCgiServer cgi) {
        server = null;
        this.cgi = cgi;
        cgi.route("*/", (ex, query) -> handle(ex));
    }

    /** Books catalogue vids as the ads (in that order) of the vid for an ad_type: "WL" pre-roll, "WH" post-roll. */
    public void book(String vid, String adType, String... adVids) {
        orders.put(vid + "/" + adType, adVids);
    }

    /** The click on this ad vid opens the system browser (open_url_type 1) instead of the landing page. */
    public void openInBrowser(String adVid) {
        browserAds.add(adVid);
    }

    public void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    /** The SDK config XML answered to the config request (get_type=sdkconfig). */
    public void setConfigXml(String xml) {
        configXml = xml;
    }

    public void putPatch(String patchId, byte[] data) {
        patches.put(patchId, data);
    }

    /** Waits (bounded) for a request to host+path accepted by the filter, and returns it (null on timeout). */
    public Request await(String hostPath, String paramKey, String paramValue, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (requests) {
            while (true) {
                for (Request r : requests) {
                    if ((r.host + r.path).equals(hostPath)
                            && (paramKey == null || paramValue.equals(r.params.get(paramKey)))) {
                        return r;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                requests.wait(left);
            }
        }
    }

    public int count(String hostPath) {
        synchronized (requests) {
            int n = 0;
            for (Request r : requests) {
                if ((r.host + r.path).equals(hostPath)) {
                    n++;
                }
            }
            return n;
        }
    }

    private void handle(HttpExchange ex) {
        try {
            URI uri = ex.getRequestURI();
            Request r = new Request();
            r.method = ex.getRequestMethod();
            r.host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            r.path = uri.getPath();
            r.query = uri.getRawQuery();
            InputStream in = ex.getRequestBody();
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            byte[] raw = readAll(in);
            r.body = raw.length == 0 ? null : new String(raw, "UTF-8");
            parse(r.query, r.params);
            if (r.body != null && r.body.startsWith("{")) {
                JSONObject json = new JSONObject(r.body);
                for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    r.params.put(key, String.valueOf(json.get(key)));
                }
            } else if (r.body != null) {
                parse(r.body, r.params);
            }
            byte[] answer = answer(r);
            synchronized (requests) {
                requests.add(r);
                requests.notifyAll();
            }
            ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            if (answer.length > 0) {
                OutputStream os = ex.getResponseBody();
                os.write(answer);
                os.close();
            }
        } catch (Exception e) {
            // the client went away (e.g. the server was stopped): nothing to answer
        } finally {
            ex.close();
        }
    }

    private byte[] answer(Request r) throws Exception {
        String hostPath = r.host + r.path;
        if (hostPath.equals("dp3.qq.com/dynamic/")) {
            String patchId = r.params.get("patchid");
            if ("patchconfig".equals(r.params.get("get_type")) && patches.containsKey(patchId)) {
                return encode(("http://dp3.qq.com/patch/file?patchid=" + patchId).getBytes("UTF-8"));
            }
            if ("sdkconfig".equals(r.params.get("get_type")) && configXml != null) {
                return configXml.getBytes("UTF-8");
            }
        } else if (hostPath.equals("dp3.qq.com/patch/file") && patches.containsKey(r.params.get("patchid"))) {
            return encode(patches.get(r.params.get("patchid")));
        } else if (hostPath.equals("lives.l.qq.com/livemsg")) {
            return order(r.params.get("vid"), r.params.get("ad_type")).getBytes("UTF-8");
        } else if (hostPath.equals("vv.video.qq.com/getvmind") && cgi != null) {
            return vmind(r.params.get("vids")).getBytes("UTF-8");
        }
        return new byte[0];
    }

    /**
     * The order: the vid's ad id, its seconds and a mid-roll point at each join of its clips; play URLs left to
     * getvmind; an item per booked ad vid (its catalogue length, exposure at 1 s, click URL and click tracker),
     * or with none booked one empty item (order_id 1) for the empty ping.
     */
    private String order(String vid, String adType) throws Exception {
        VideoCgiServer.Video v = VideoCgiServer.CATALOGUE.get(vid);
        double[] clips = v == null || v.live ? new double[0] : v.definitions.get(0).clipSeconds;
        String aid = id(vid);
        StringBuilder breaks = new StringBuilder();
        double seconds = 0;
        for (int i = 0; i < clips.length; i++) {
            breaks.append(i > 0 ? "<t>" + seconds + "</t>" : "");
            seconds += clips[i];
        }
        StringBuilder x = new StringBuilder("<root><adLoc><aid>" + aid + "</aid><duration>" + (int) seconds
                + "</duration><breakTime>" + breaks + "</breakTime></adLoc><adGetv><merged>0</merged></adGetv><adList>");
        String ping = "http://livep.l.qq.com/livemsg?l=" + aid + "&amp;oid=";
        String[] booked = orders.get(vid + "/" + adType);
        if (booked == null) {
            x.append("<item><order_id>1</order_id><reportUrl>" + ping + "1</reportUrl></item>");
        }
        for (int i = 0; booked != null && i < booked.length; i++) {
            VideoCgiServer.Video ad = VideoCgiServer.CATALOGUE.get(booked[i]);
            String oid = id(booked[i]);
            String plugins = "{\"plugins\":{\"open_url_type\":\"" + (browserAds.contains(booked[i]) ? 1 : 0) + "\"}}";
            x.append("<item><order_id>" + oid + "</order_id><type>" + adType + "</type><image><vid>" + booked[i]
                    + "</vid></image><duration>" + (ad == null ? 0 : (int) (ad.definitions.get(0).clipSeconds[0] * 1000))
                    + "</duration><link>http://c.l.qq.com/lclick?oid=" + oid + "</link><reportUrl>" + ping + oid
                    + "</reportUrl><ReportTime>1000</ReportTime><clickReportUrlOther><reportitem><url>http://click.tracker.test/c?oid="
                    + oid + "</url><reporttype>1</reporttype><clicktype>1</clicktype></reportitem></clickReportUrlOther><params>richdata="
                    + URLEncoder.encode(plugins, "UTF-8") + "</params></item>");
        }
        return x.append("</adList></root>").toString();
    }

    /** Each asked vid ("a|b") on every CDN with its key, and its sd size; getvmind doesn't check that the CDN holds it. */
    private String vmind(String vids) {
        StringBuilder x = new StringBuilder("<root>");
        for (String vid : vids.split("\\|")) {
            VideoCgiServer.Video v = VideoCgiServer.CATALOGUE.get(vid);
            VideoCgiServer.Definition sd = v == null ? null : v.definition("sd");
            x.append(sd == null || x.indexOf("<id>") >= 0 ? "" : "<id>" + sd.formatId + "</id><br>" + sd.kbps + "</br>");
            x.append("<vi><vid>" + vid + "</vid><fs>" + (sd == null ? 0 : sd.clipBytes(1)) + "</fs>");
            for (String cdn : VideoCgiServer.CDNS) {
                x.append("<url>" + cdn + vid + ".sd.mp4?vkey=" + cgi.clipKey(vid, "sd", 1) + "</url>");
            }
            x.append("</vi>");
        }
        return x.append("</root>").toString();
    }

    private static String id(String vid) {
        return String.valueOf(Math.abs(vid.hashCode()) % 1000000 + 2);
    }

    private static byte[] encode(byte[] data) {
        byte[] withVersion = new byte[data.length + 1];
        System.arraycopy(data, 0, withVersion, 1, data.length);
        return Base64.encode(withVersion, Base64.NO_WRAP);
    }

    private static void parse(String query, Map<String, String> into) throws Exception {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
