// Stand-in for the video CGI servers (checktime, getvinfo, getvkey/getvbkey, live info) and the CDN serving
// the clips: one HttpServer on 127.0.0.1, port 0, answering by the host and path of each request's
// absolute URI from the catalogue in standin/catalogue.txt. start() also points the JVM's http://
// traffic at it (http.proxyHost/http.proxyPort); other stand-in answers are added with route().
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoCgiServer {
	/** em of a getvinfo/getvkey reply for a vid the catalogue doesn't hold. */
	public static final int EM_UNKNOWN_VID = 62;
	/** getvkey answers em 85 (type -3) when the cKey time is further than this from its clock. */
	public static final long TIME_TOLERANCE_SECONDS = 60;
	public static final String[] CDNS = {"http://cdn.video.test/vod/", "http://cdn2.video.test/vod/"};
	/** Where the live info CGI sends a channel's stream: "<channel>.<definition>.m3u8". */
	public static final String LIVE_CDN = "http://cdn.video.test/live/";
	public static final Map<String, Video> CATALOGUE = load();

	/** Answers one request; query holds the decoded query parameters. */
	public interface Route {
		void answer(HttpExchange exchange, Map<String, String> query) throws IOException;
	}

	public static class Definition {
		public final String name;
		public final int formatId;
		public final int kbps;
		/** Empty for a live channel. */
		public final double[] clipSeconds;

		Definition(String[] f) {
			name = f[0];
			formatId = Integer.parseInt(f[1]);
			kbps = Integer.parseInt(f[2]);
			String[] clips = f.length > 3 ? f[3].split(",") : new String[0];
			clipSeconds = new double[clips.length];
			for (int i = 0; i < clips.length; i++) {
				clipSeconds[i] = Double.parseDouble(clips[i]);
			}
		}

		/** Bytes of clip idx (1-based): its seconds at the definition's bitrate. */
		public int clipBytes(int idx) {
			return (int) (clipSeconds[idx - 1] * kbps * 125);
		}
	}

	public static class Video {
		public final String id;
		public final boolean live;
		/** x, y, w, h of the logo in the picture. */
		public final int[] logo = new int[4];
		public final List<Definition> definitions = new ArrayList<>();

		Video(String[] f) {
			live = "live".equals(f[0]);
			id = f[1];
			for (int i = 2; i < f.length; i++) {
				if (f[i].startsWith("logo=")) {
					String[] xywh = f[i].substring(5).split(",");
					for (int j = 0; j < 4; j++) {
						logo[j] = Integer.parseInt(xywh[j]);
					}
				} else {
					definitions.add(new Definition(f[i].split(":")));
				}
			}
		}

		/** The definition of that name or format id, else null. */
		public Definition definition(String nameOrId) {
			for (Definition d : definitions) {
				if (d.name.equals(nameOrId) || String.valueOf(d.formatId).equals(nameOrId)) {
					return d;
				}
			}
			return null;
		}
	}

	private final Map<String, Route> routes = new LinkedHashMap<>();
	private final List<URI> requests = Collections.synchronizedList(new ArrayList<URI>());
	private final String rand = UUID.randomUUID().toString().replace("-", "");
	private HttpServer server;
	private ExecutorService pool;

	public static VideoCgiServer start() throws IOException {
		VideoCgiServer s = new VideoCgiServer();
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.server.createContext("/", s::handle);
		s.pool = Executors.newCachedThreadPool();
		s.server.setExecutor(s.pool);
		s.server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s.server.getAddress().getPort()));
		return s;
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
		pool.shutdownNow();
	}

	private VideoCgiServer() {
		route("*/checktime", (ex, q) -> json(ex, "{\"s\":\"o\",\"svrtime\":" + now() + ",\"rand\":\"" + rand + "\"}"));
		route("*/getvinfo", this::getvinfo);
		route("*/getvkey", this::getvkey);
		route("*/getvbkey", this::getvkey);
		route("*/openqq/info.zb/", this::liveInfo);
		route("*.video.test/vod/", this::cdn);
		route("*.video.test/live/", this::live);
	}

	/**
	 * Adds an answer for "host/path": host "*" is any host, "*.x" any host ending in ".x"; a path
	 * ending in "/" takes every path under it. Earlier routes win.
	 */
	public void route(String hostAndPath, Route route) {
		routes.put(hostAndPath, route);
	}

	/** Every request taken so far (absolute URIs) whose path is the given one. */
	public List<URI> requests(String path) {
		List<URI> list = new ArrayList<>();
		synchronized (requests) {
			for (URI uri : requests) {
				if (uri.getPath().equals(path)) {
					list.add(uri);
				}
			}
		}
		return list;
	}

	public static Map<String, String> query(URI uri) {
		Map<String, String> query = new HashMap<>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				int eq = pair.indexOf('=');
				query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return query;
	}

	public static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The key for clip idx (1-based) of a vid's definition; idx 0 is the HLS key. */
	public String clipKey(String vid, String definition, int idx) {
		return digest(rand + "|" + vid + "|" + definition + "|" + idx);
	}

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host").split(":")[0];
		requests.add(uri);
		try {
			for (Map.Entry<String, Route> r : routes.entrySet()) {
				String h = r.getKey().substring(0, r.getKey().indexOf('/'));
				String p = r.getKey().substring(h.length());
				if ((h.equals("*") || h.equals(host) || (h.startsWith("*.") && host.endsWith(h.substring(1))))
						&& (p.endsWith("/") ? uri.getPath().startsWith(p) : uri.getPath().equals(p))) {
					r.getValue().answer(ex, query(uri));
					return;
				}
			}
			reply(ex, 404, "text/plain", new byte[0]);
		} catch (Exception e) {
			reply(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private void getvinfo(HttpExchange ex, Map<String, String> q) throws IOException {
		Video v = CATALOGUE.get(q.get("vid"));
		if (v == null || v.live) {
			xml(ex, "<root><s>f</s><em>" + EM_UNKNOWN_VID + "</em><msg>vid not found</msg></root>");
			return;
		}
		Definition sel = v.definition(q.get("defn"));
		sel = sel != null ? sel : v.definitions.get(0);
		int clips = sel.clipSeconds.length;
		double seconds = 0;
		long bytes = 0;
		for (int i = 1; i <= clips; i++) {
			seconds += sel.clipSeconds[i - 1];
			bytes += sel.clipBytes(i);
		}
		StringBuilder x = new StringBuilder("<root><s>o</s><dltype>" + ("3".equals(q.get("dtype")) ? 3 : 1) + "</dltype><fl>");
		for (Definition d : v.definitions) {
			x.append("<fi><id>" + d.formatId + "</id><name>" + d.name + "</name><sl>" + (d == sel ? 1 : 0) + "</sl></fi>");
		}
		x.append("</fl><vl><vi><fn>" + clipName(v, sel, 1) + "</fn><fvkey>" + clipKey(v.id, sel.name, 1) + "</fvkey><fs>"
				+ bytes + "</fs><fsha>" + digest(v.id + sel.name) + "</fsha><type>1</type><ch>0</ch><td>" + seconds
				+ "</td><br>" + sel.kbps + "</br><level>0</level><sp>0</sp>" + logo(v, "<logo><x>%d</x><y>%d</y><w>%d</w><h>%d</h></logo>")
				+ "<ul>");
		for (String cdn : CDNS) {
			x.append("<ui><url>" + cdn + "</url><vt>200</vt><hls><pt>" + v.id + "." + sel.name + ".m3u8?ver=4</pt><hk>"
					+ clipKey(v.id, sel.name, 0) + "</hk></hls></ui>");
		}
		x.append("</ul><cl><fc>" + (clips > 1 ? clips : 0) + "</fc>");
		for (int i = 1; i <= clips; i++) {
			x.append("<ci><idx>" + i + "</idx><cd>" + sel.clipSeconds[i - 1] + "</cd><cs>" + sel.clipBytes(i) + "</cs><cn>"
					+ clipName(v, sel, i) + "</cn><keyid>" + v.id + "." + sel.formatId + "." + i + "</keyid></ci>");
		}
		xml(ex, x.append("</cl></vi></vl></root>").toString());
	}

	private void getvkey(HttpExchange ex, Map<String, String> q) throws IOException {
		Video v = CATALOGUE.get(q.get("vid"));
		Definition d = v == null ? null : v.definition(q.get("format"));
		if (d == null || v.live) {
			json(ex, "{\"s\":\"f\",\"em\":" + EM_UNKNOWN_VID + ",\"msg\":\"vid not found\"}");
			return;
		}
		String ckey = q.containsKey("cKey") ? q.get("cKey") : "";
		long keyTime = ckey.indexOf('.') > 0 ? Long.parseLong(ckey.substring(0, ckey.indexOf('.'))) : 0;
		if (Math.abs(keyTime - now()) > TIME_TOLERANCE_SECONDS) {
			json(ex, "{\"s\":\"f\",\"em\":85,\"type\":-3,\"rand\":\"" + rand + "\",\"svrtime\":" + now() + "}");
			return;
		}
		StringBuilder ci = new StringBuilder();
		for (String idx : q.get("idx").split("\\|")) {
			int i = Integer.parseInt(idx);
			if (i >= 1 && i <= d.clipSeconds.length) {
				ci.append(ci.length() > 0 ? "," : "").append("{\"idx\":" + i + ",\"key\":\"" + clipKey(v.id, d.name, i) + "\"}");
			}
		}
		json(ex, "{\"s\":\"o\",\"vl\":{\"vi\":[{\"cl\":{\"ci\":[" + ci + "]}}]}}");
	}

	/**
	 * Live info (zb_cgi_host): cnlid and defn asked, plain JSON answered: the stream of the channel in that
	 * definition (else its first) and the logo, or s "f" with em for a channel the catalogue doesn't hold.
	 */
	private void liveInfo(HttpExchange ex, Map<String, String> q) throws IOException {
		Video v = CATALOGUE.get(q.get("cnlid"));
		String body = "{\"s\":\"f\",\"em\":" + EM_UNKNOWN_VID + ",\"msg\":\"channel not found\"}";
		if (v != null && v.live) {
			Definition d = v.definition(q.get("defn"));
			d = d != null ? d : v.definitions.get(0);
			body = "{\"s\":\"o\",\"defn\":\"" + d.name + "\",\"playurl\":\"" + LIVE_CDN + v.id + "." + d.name + ".m3u8\","
					+ logo(v, "\"logo\":{\"x\":%d,\"y\":%d,\"w\":%d,\"h\":%d}") + "}";
		}
		reply(ex, 200, "application/json", body.getBytes("UTF-8"));
	}

	private static String logo(Video v, String format) {
		return String.format(format, v.logo[0], v.logo[1], v.logo[2], v.logo[3]);
	}

	/** "<vid>.<definition>.mp4" (single clip), "<vid>.<definition>.<idx>.mp4", "<vid>.<definition>.m3u8". */
	private void cdn(HttpExchange ex, Map<String, String> q) throws IOException {
		String[] name = ex.getRequestURI().getPath().substring(ex.getRequestURI().getPath().lastIndexOf('/') + 1).split("\\.");
		Video v = CATALOGUE.get(name[0]);
		Definition d = v == null || name.length < 3 ? null : v.definition(name[1]);
		if (d == null || v.live) {
			reply(ex, 404, "text/plain", new byte[0]);
		} else if ("m3u8".equals(name[2])) {
			if (!clipKey(v.id, d.name, 0).equals(q.get("hlskey"))) {
				reply(ex, 403, "text/plain", new byte[0]);
				return;
			}
			StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
			for (int i = 1; i <= d.clipSeconds.length; i++) {
				m3u8.append("#EXTINF:" + d.clipSeconds[i - 1] + ",\n" + clipName(v, d, i) + "?vkey=" + clipKey(v.id, d.name, i) + "\n");
			}
			reply(ex, 200, "application/vnd.apple.mpegurl", m3u8.append("#EXT-X-ENDLIST\n").toString().getBytes("UTF-8"));
		} else {
			int idx = name.length > 3 ? Integer.parseInt(name[2]) : 1;
			if (idx < 1 || idx > d.clipSeconds.length || !clipKey(v.id, d.name, idx).equals(q.get("vkey"))) {
				reply(ex, 403, "text/plain", new byte[0]);
				return;
			}
			// Unlike a real CDN, which serves encoded MP4 data, each clip body here is filler
			// bytes (position plus idx), and only its length follows the bitrate: for example, 10
			// s at 800 kbps gives 10 × 800 × 125 = 1,000,000 bytes.
			byte[] clip = new byte[d.clipBytes(idx)];
			for (int i = 0; i < clip.length; i++) {
				clip[i] = (byte) (i + idx);
			}
			reply(ex, 200, "video/mp4", clip);
		}
	}

	/** A live channel's "<id>.<definition>.m3u8" (its last three 2-second segments) and "<id>.<definition>.<n>.ts". */
	private void live(HttpExchange ex, Map<String, String> q) throws IOException {
		String[] name = ex.getRequestURI().getPath().substring(ex.getRequestURI().getPath().lastIndexOf('/') + 1).split("\\.");
		Video v = CATALOGUE.get(name[0]);
		Definition d = v == null || !v.live || name.length < 3 ? null : v.definition(name[1]);
		if (d == null) {
			reply(ex, 404, "text/plain", new byte[0]);
		} else if ("m3u8".equals(name[2])) {
			long n = now() / 2;
			StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + (n - 2) + "\n");
			for (long i = n - 2; i <= n; i++) {
				m3u8.append("#EXTINF:2.0,\n" + v.id + "." + d.name + "." + i + ".ts\n");
			}
			reply(ex, 200, "application/vnd.apple.mpegurl", m3u8.toString().getBytes("UTF-8"));
		} else {
			// Each live segment is two seconds' worth of zero bytes at the definition's bitrate,
			// not a decodable MPEG-TS segment as a real live CDN would send.
			reply(ex, 200, "video/mp2t", new byte[2 * d.kbps * 125]);
		}
	}

	private static String clipName(Video v, Definition d, int idx) {
		return v.id + "." + d.name + (d.clipSeconds.length > 1 ? "." + idx : "") + ".mp4";
	}

	private static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	private static void xml(HttpExchange ex, String body) throws IOException {
		reply(ex, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes("UTF-8"));
	}

	private static void json(HttpExchange ex, String body) throws IOException {
		reply(ex, 200, "text/plain", ("QZOutputJson=" + body + ";").getBytes("UTF-8"));
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String digest(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.substring(0, 32);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, Video> load() {
		Map<String, Video> videos = new LinkedHashMap<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				VideoCgiServer.class.getResourceAsStream("/standin/catalogue.txt"), "UTF-8"))) {
			for (String line; (line = in.readLine()) != null; ) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					Video v = new Video(line.trim().split("\\s+"));
					videos.put(v.id, v);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return videos;
	}
}
