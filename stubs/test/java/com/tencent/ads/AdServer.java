// Stand-in for the ad servers (dp3 config/patch/monitor/exception/feedback, the exposure, click and mind ping hosts
// and any third-party tracking host). One HttpServer on 127.0.0.1 used as the JVM's HTTP proxy: it answers each
// request by the host and path of its absolute URI and records every request (query and form/JSON/gzip body).
// Config XML is whatever the test puts up; a patch is served under its id, encoded as the SDK decodes it
// (base64 of one version byte followed by the data). The splash lview (POST JSON, slot loid 0) is answered with
// today's index and orders built from the request (image sized posw x posh, video, H5 zip), getvmind with the
// videos' urls, sizes and md5, and the material host serves those files (honouring Range with 206).
// Other files (e.g. H5 resources) are answered with the bytes a test puts up for their host+path.
// Video ads: lview (livemsg) answers the ad order of a vid from the ad vids booked for it (catalogue vids of the
// video CGI stand-in) or an empty order, and getvmind the play URLs of the ad vids on that stand-in's CDN. Built on
// a VideoCgiServer, it answers through it (one JVM proxy for both). A pause ad (WZ) booked for a vid is answered
// with an image URL on the material host and that generated PNG's md5. The stream and channel lviews (slot loid 1 or
// "1,4") are answered per requested channel with stream and, for loid 4, focus items.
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
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.VideoCgiServer;

public class AdServer {
    /** One recorded request. */
    public static class Request {
        public String method, host, path, query, body, range;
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
    /** Oids of today's splash index: "img…" image orders, "vid…" video, "h5…" H5 zip; any other oid has no order. */
    public volatile String splashRot = "img1,vid1,h51";
    /** pvLimit and timelife (s) of every splash order. */
    public volatile int splashPvLimit, splashTimelife = 5;
    /** Feed ads of each requested channel c: stream oids at positions streamSeq, focus oids (loid "1,4" only), each
     *  oid suffixed "_c"; "none…" oids have no order (empty items). */
    public volatile String streamRot = "st1,none2,st3", streamSeq = "3,6,9", focusRot = "fc1,fc2,fc3";
    public static final String FODDER = "http://fodder.l.qq.com/splash/";
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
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

    /** Books catalogue vids as the ads (in that order) of the vid for an ad_type: "WL" pre-roll, "WH" post-roll;
     *  for "WZ" (pause) the names book image ads. */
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

    /** Bytes answered for host+path, e.g. "h5.example.com/res/lib.js". */
    public void serve(String hostPath, byte[] body) {
        files.put(hostPath, body);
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
        return count(hostPath, null, null);
    }

    public int count(String hostPath, String paramKey, String paramValue) {
        synchronized (requests) {
            int n = 0;
            for (Request r : requests) {
                if ((r.host + r.path).equals(hostPath) && (paramKey == null || paramValue.equals(r.params.get(paramKey)))) {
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
            r.range = ex.getRequestHeaders().getFirst("Range");
            InputStream in = ex.getRequestBody();
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            byte[] raw = in.readAllBytes();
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
            int status = 200;
            // Only an open-ended Range of the form "bytes=N-" gets a 206 here. Any other Range
            // form, and any empty answer, comes back whole with 200, which HTTP permits a server
            // to do.
            if (r.range != null && r.range.matches("bytes=\\d+-") && answer.length > 0) {
                int from = Integer.parseInt(r.range.substring(6, r.range.length() - 1));
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (answer.length - 1) + "/" + answer.length);
                answer = java.util.Arrays.copyOfRange(answer, Math.min(from, answer.length), answer.length);
                status = 206;
            }
            ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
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
        if (files.containsKey(hostPath)) {
            return files.get(hostPath);
        }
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
        } else if (hostPath.equals("news.l.qq.com/app") && r.params.containsKey("slot")) {
            JSONObject slot = new JSONArray(r.params.get("slot")).getJSONObject(0);
            if ("0".equals(slot.optString("loid"))) {
                return splash(slot.optInt("posw"), slot.optInt("posh")).getBytes("UTF-8");
            }
            return feed(slot.optString("channel").split(","), slot.optString("loid").contains("4")).getBytes("UTF-8");
        } else if (hostPath.equals("vv.video.qq.com/getvmind")) {
            StringBuilder xml = new StringBuilder("<root>");
            for (String vid : r.params.get("vids").split("\\|")) {
                xml.append("<vi><vid>").append(vid).append("</vid><fs>").append(video(vid).length).append("</fs><md5>")
                        .append(md5(video(vid))).append("</md5><url>").append(FODDER).append(vid).append(".mp4</url></vi>");
            }
            return xml.append("</root>").toString().getBytes("UTF-8");
        } else if (hostPath.startsWith("fodder.l.qq.com/splash/")) {
            String name = r.path.substring("/splash/".length());
            String oid = name.substring(0, name.indexOf('.'));
            if (name.endsWith(".mp4")) {
                return video(oid);
            } else if (name.endsWith(".zip")) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ZipOutputStream zip = new ZipOutputStream(bos);
                zip.putNextEntry(new ZipEntry("index.html"));
                zip.write(("<html><body>" + oid + "</body></html>").getBytes("UTF-8"));
                zip.close();
                return bos.toByteArray();
            } else if (name.endsWith(".png")) {
                return png(Integer.parseInt(r.params.get("w")), Integer.parseInt(r.params.get("h")));
            }
        }
        return new byte[0];
    }

    /** The lview reply: today's splash index over splashRot, and an order for each oid of a known kind. */
    private String splash(int w, int h) throws Exception {
        JSONArray orders = new JSONArray();
        for (String oid : splashRot.split(",")) {
            JSONObject o = new JSONObject().put("oid", oid).put("cid", "c" + oid).put("loc", "L" + oid)
                    .put("timelife", splashTimelife).put("video_timelife", splashTimelife).put("h5_timelife", splashTimelife)
                    .put("pvLimit", splashPvLimit).put("title", "title " + oid).put("abstract", "about " + oid)
                    .put("url", "http://lp.l.qq.com/" + oid + ".html").put("resource_url0", FODDER + oid + ".png?w=" + w + "&h=" + h);
            if (oid.startsWith("vid")) {
                o.put("sub_type", 1).put("video", oid).put("creative_click_map",
                        new JSONObject().put("c" + oid, new JSONObject().put("open_type", 1).put("params", "vid=" + oid)));
            } else if (oid.startsWith("h5")) {
                o.put("sub_type", 2).put("resource_url1", FODDER + oid + ".zip");
            } else if (!oid.startsWith("img")) {
                continue;
            }
            orders.put(o);
        }
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        JSONObject index = new JSONObject().put("channel", today).put("splash",
                new JSONObject().put("rot", splashRot).put("loc", "Lsplash").put("server_data", splashRot.replaceAll("[^,]+", "sd")));
        return new JSONObject().put("ret", 0).put("index", new JSONArray().put(index)).put("order", orders).toString();
    }

    /** The stream/channel lview reply: each channel's stream (and focus) index and an order for each oid with one. */
    private String feed(String[] channels, boolean focus) throws Exception {
        JSONArray index = new JSONArray(), orders = new JSONArray();
        for (String c : channels) {
            String stream = streamRot.replaceAll("[^,]+", "$0_" + c), fc = focusRot.replaceAll("[^,]+", "$0_" + c);
            JSONObject item = new JSONObject().put("channel", c).put("stream", new JSONObject().put("rot", stream)
                    .put("seq", streamSeq).put("loc", "Ls_" + c).put("server_data", stream.replaceAll("[^,]+", "sd")));
            if (focus) {
                item.put("focus", new JSONObject().put("rot", fc).put("loc", "Lf_" + c));
            }
            index.put(item);
            for (String oid : (focus ? stream + "," + fc : stream).split(",")) {
                if (!oid.startsWith("none")) {
                    orders.put(new JSONObject().put("oid", oid).put("cid", "c" + oid).put("sub_type", 10)
                            .put("title", "title " + oid).put("url", "http://lp.l.qq.com/" + oid + ".html"));
                }
            }
        }
        return new JSONObject().put("ret", 0).put("index", index).put("order", orders).toString();
    }

    /** An image material: a black w x h PNG. */
    private static byte[] png(int w, int h) throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    /** A video material's bytes (the decoder is Robolectric's, so any bytes play). */
    public static byte[] video(String vid) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; sb.length() < 3000; i++) {
            sb.append(vid).append(':').append(i).append('\n');
        }
        return sb.toString().getBytes();
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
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
            String image = !"WZ".equals(adType) ? "<vid>" + booked[i] + "</vid>" : "<url>" + FODDER + booked[i]
                    + ".png?w=400&amp;h=300</url><md5>" + md5(png(400, 300)) + "</md5><width>400</width><height>300</height>";
            x.append("<item><order_id>" + oid + "</order_id><type>" + adType + "</type><image>" + image
                    + "</image><duration>" + (ad == null ? 0 : (int) (ad.definitions.get(0).clipSeconds[0] * 1000))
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
}
