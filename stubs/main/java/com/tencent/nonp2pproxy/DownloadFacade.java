// Stand-in for the native non-P2P download engine (libnonp2pproxy.so with its Java face
// com.tencent.nonp2pproxy.DownloadFacade), which ProxyManager loads through UpdateLibHelper and
// AutoFacade drives as a ProxyEngine. A plain Java engine: it fetches play info (getvinfo), clip keys
// (getvbkey) and the clips over HTTP from the hosts of the httpproxy_config given to init, the same
// video CGI servers and CDN as the SDK's Java path; live channels (m3u8 and segments) and single URLs
// likewise. It keeps per-play state (URLs, sizes, offsets, time costs, errors) and offline records:
// a finished "vid.fmt" download is a folder of that name in the storage dir given to init.
// Its work runs on the looper given to initHandler.
package com.tencent.nonp2pproxy;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.httpproxy.CKeyFacade;
import com.tencent.httpproxy.ProxyEngine;
import com.tencent.httpproxy.XmlPlayInfo;
import com.tencent.httpproxy.api.DownloadRecord;
import com.tencent.httpproxy.api.HttpParam;
import com.tencent.httpproxy.facade.AdvDownloadListener;
import com.tencent.httpproxy.facade.DownloadController;
import com.tencent.httpproxy.facade.MediaInfo;
import com.tencent.httpproxy.facade.ProxyStatus;
import com.tencent.qqlive.mediaplayer.util.MediaUtils;
import com.tencent.qqlive.mediaplayer.util.UrlUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DownloadFacade implements ProxyEngine {
	private static DownloadFacade instance;

	public static synchronized DownloadFacade instance() {
		if (null == instance) {
			instance = new DownloadFacade();
		}
		return instance;
	}

	/** A server's error reply: its em. */
	private static class CgiError extends Exception {
		final int em;

		CgiError(int em, String msg) {
			super(msg);
			this.em = em;
		}
	}

	/**
	 * One play: a vid, a live channel or a URL. As a record: 1 downloading, 2 stopped (event 12), 3
	 * finished. Its time costs are in ms.
	 */
	protected class Play implements ProxyStatus, DownloadRecord {
		final int id;
		String vid, fmt = "", formatId, xml, url, guid;
		boolean offline, local, charge;
		volatile boolean done, cancelled, waiting;
		File dir;
		/** Per clip: name, seconds, bytes, keyid, key. */
		final List<String[]> clips = new ArrayList<String[]>();
		String[] cdns = new String[0];
		volatile long total, offset, millis;
		int next, playTime, p2pFails, sync, vinfo, m3u8, key;
		final List<Integer> ts = new ArrayList<Integer>();

		Play(int id) {
			this.id = id;
		}

		public int getCurrState() {
			return done ? 3 : (offline && stopped) ? 2 : 1;
		}

		public int syncTime() {
			return sync;
		}

		public int getvinfo() {
			return vinfo;
		}

		public int getM3U8() {
			return m3u8;
		}

		public int getkey() {
			return key;
		}

		public synchronized int getTS(int index) {
			return index < ts.size() ? ts.get(index) : -1;
		}
	}

	private final Map<Integer, Play> plays = new HashMap<Integer, Play>();
	/** This engine's offline downloads under way, by "vid.fmt"; finished ones are on disk. */
	private final Map<String, Play> records = new HashMap<String, Play>();
	private final Map<Integer, Integer> errors = new HashMap<Integer, Integer>();
	private final Map<String, String> settings = new HashMap<String, String>();
	private final List<Integer> events = new ArrayList<Integer>();
	private JSONObject hosts = new JSONObject();
	private File store;
	private Handler handler;
	private DownloadController listener;
	private AdvDownloadListener advListener;
	private volatile boolean stopped = false;
	private long clockOffset = Long.MIN_VALUE;
	private String cdnUrl = "";
	private int nextId = 1;

	protected DownloadFacade() {
	}

	/** What the SDK handed this engine: init params and user data by key, "cookie", "openid", "openkey", "via", "pf". */
	public synchronized String setting(String key) {
		return settings.get(key);
	}

	/** The events pushed so far. */
	public synchronized List<Integer> events() {
		return new ArrayList<Integer>(events);
	}

	@Override
	public synchronized int init(String downloadDir, String storageDir, String config, ArrayList<HttpParam> params) {
		store = new File(null != storageDir ? storageDir : downloadDir);
		try {
			hosts = new JSONObject(config).getJSONObject("httpproxy_config");
		} catch (Exception e) {
			hosts = new JSONObject();
		}
		setUserData(params);
		return 0;
	}

	@Override
	public synchronized void pushEvent(int type) {
		events.add(type);
		// 12: offline downloads stop; 11: they go on
		if (12 == type) {
			stopped = true;
		} else if (11 == type) {
			stopped = false;
			for (final Play p : records.values()) {
				if (p.waiting) {
					p.waiting = false;
					post(new Runnable() {
						public void run() {
							fetch(p);
						}
					});
				}
			}
		}
	}

	@Override
	public int getDWType() {
		return 2;
	}

	@Override
	public String getVersion() {
		return "1.0.28";
	}

	@Override
	public synchronized int setLiveLibraryPath(String name) {
		settings.put("live_library", name);
		return 0;
	}

	@Override
	public synchronized void setUserData(List<HttpParam> params) {
		if (null != params) {
			for (HttpParam param : params) {
				settings.put(param.getKey(), param.getValue());
			}
		}
	}

	@Override
	public synchronized void initHandler(Looper looper) {
		handler = new Handler(looper);
	}

	@Override
	public synchronized boolean initLogClient(int port, long size) {
		settings.put("log_client", port + "/" + size);
		return true;
	}

	@Override
	public synchronized DownloadRecord getDownloadRecord(String name) {
		if (null == name) {
			return null;
		}
		Play p = records.get(name);
		if (null == p && null != store && new File(store, name + "/done").exists()) {
			p = new Play(0);
			p.done = true;
		}
		return p;
	}

	@Override
	public synchronized void setCookie(String cookie) {
		settings.put("cookie", cookie);
	}

	@Override
	public synchronized void setOpenApi(String openId, String openKey, String via, String pf) {
		settings.put("openid", openId);
		settings.put("openkey", openKey);
		settings.put("via", via);
		settings.put("pf", pf);
	}

	/** A vid's play; a finished record of vid.format is played from disk. */
	@Override
	public int startPlayEx_V5(int dataId, String url, String vid, String format, boolean offline, boolean is429,
			String mccmnc, int crop, Map<String, String> cgiParams) {
		Play p = newPlay(dataId);
		p.vid = vid;
		p.fmt = format;
		p.offline = offline;
		p.dir = new File(store, vid + "." + format);
		p.local = new File(p.dir, "done").exists();
		startVod(p, cgiParams);
		return dataId;
	}

	/** A vid's play whose getvinfo reply the SDK already has. */
	@Override
	public int startPlayTV(int dataId, String vid, String referer, boolean offline, String vinfoXml, long taskId,
			long startTime, long endTime, int taskType) {
		Play p = newPlay(dataId);
		p.vid = vid;
		p.offline = offline;
		p.xml = vinfoXml;
		startVod(p, null);
		return dataId;
	}

	/** The URL it answers at: its redirect target, itself, or "" when it can't be had. */
	@Override
	public String startPlayMutliPlay(String url) {
		try {
			HttpURLConnection conn = open(url);
			conn.setInstanceFollowRedirects(false);
			int status = conn.getResponseCode();
			String location = conn.getHeaderField("Location");
			conn.disconnect();
			if (status / 100 == 3 && null != location) {
				return new URL(new URL(url), location).toString();
			}
			return 200 == status ? url : "";
		} catch (IOException e) {
			return "";
		}
	}

	/** Ends a play; an offline download goes on as a download. */
	@Override
	public synchronized void stopPlay(int dataId) {
		Play p = plays.remove(dataId);
		if (null != p && !p.offline) {
			p.cancelled = true;
		}
	}

	/** Deletes what the play stored: its record and files. */
	@Override
	public synchronized void prepareMP4(int dataId) {
		Play p = plays.get(dataId);
		if (null != p && null != p.dir) {
			p.cancelled = true;
			records.remove(p.vid + "." + p.fmt);
			File[] files = p.dir.listFiles();
			for (int i = 0; null != files && i < files.length; i++) {
				files[i].delete();
			}
			p.dir.delete();
			p.done = false;
		}
	}

	/** A vid's clip list (CLIPMP4, local files for a recorded play), else the live or URL play's address. */
	@Override
	public synchronized String buildPlayURLMP4(int dataId, boolean isPhone) {
		Play p = plays.get(dataId);
		if (null == p) {
			return null;
		}
		if (p.clips.isEmpty()) {
			return (p.done && null != p.dir) ? p.dir.getPath() : p.url;
		}
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CLIPMP4><VERSION>2</VERSION><CLIPSINFO>");
		for (int i = 0; i < p.clips.size(); i++) {
			String[] clip = p.clips.get(i);
			x.append("<CLIPINFO><DURATION>").append((long) (Double.parseDouble(clip[1]) * 1000 * 1000))
					.append("</DURATION><CLIPSIZE>").append(clip[2]).append("</CLIPSIZE><URL>")
					.append(clipUrl(p, i).replace("&", "&amp;")).append("</URL></CLIPINFO>");
		}
		return x.append("</CLIPSINFO></CLIPMP4>").toString();
	}

	/** The first clip's address. */
	@Override
	public synchronized String buildCaptureImageURLMP4(int dataId, boolean isPhone) {
		Play p = plays.get(dataId);
		return (null == p || p.clips.isEmpty()) ? buildPlayURLMP4(dataId, isPhone) : clipUrl(p, 0);
	}

	@Override
	public synchronized String[] buildPlayURLMP4Back(int dataId) {
		Play p = plays.get(dataId);
		return null == p ? null : p.cdns;
	}

	@Override
	public synchronized int getErrorCode(int dataId) {
		Integer code = errors.get(dataId);
		return null == code ? 0 : code;
	}

	@Override
	public synchronized MediaInfo getVideoInfo(int dataId) {
		Play p = plays.get(dataId);
		return (null == p || null == p.xml) ? null : new XmlPlayInfo(p.xml, 0);
	}

	@Override
	public synchronized void setPlayListener(DownloadController listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setAdvDownloadListener(AdvDownloadListener listener) {
		advListener = listener;
	}

	@Override
	public synchronized long getTotalOffset(int dataId) {
		Play p = plays.get(dataId);
		return null == p ? 0 : p.total;
	}

	@Override
	public synchronized long getCurrentOffset(int dataId) {
		Play p = plays.get(dataId);
		return null == p ? 0 : p.offset;
	}

	@Override
	public synchronized ProxyStatus getTimecostReport(int dataId) {
		return plays.get(dataId);
	}

	/** Whether the play is held on disk in full. */
	@Override
	public synchronized boolean isLocalVideo(int dataId) {
		Play p = plays.get(dataId);
		return null != p && p.done && null != p.dir;
	}

	@Override
	public synchronized String getCurrentPlayCDNURL() {
		return cdnUrl;
	}

	@Override
	public synchronized void setPlayDataError(int dataId, int errcode) {
		errors.put(dataId, errcode);
	}

	/** A live channel's m3u8: the playlist and its segments are fetched; the id is returned. */
	@Override
	public int startLivePlay(String url, String sdkVersion, String cmdId, int channel, String wifiInfo) {
		final Play p = newPlay(nextId());
		p.url = url;
		post(new Runnable() {
			public void run() {
				try {
					long t = System.currentTimeMillis();
					String playlist = new String(get(p.url), "UTF-8");
					p.m3u8 = since(t);
					for (String line : playlist.split("\n")) {
						if (p.cancelled) {
							return;
						}
						if (!line.trim().isEmpty() && !line.startsWith("#")) {
							fetched(p, new URL(new URL(p.url), line.trim()).toString(), null);
						}
					}
					p.total = p.offset;
				} catch (Exception e) {
					fail(p, e);
				}
			}
		});
		return p.id;
	}

	@Override
	public synchronized void stopLivePlay(int dataId) {
		Play p = plays.remove(dataId);
		if (null != p) {
			p.cancelled = true;
		}
	}

	/** A single URL's play, saved to offlinePath when given. */
	@Override
	public int StartPlayByUrl(int playId, int p2pType, int channelNum, String url, String offlinePath, int type,
			String bsData) {
		final Play p = newPlay(playId);
		p.url = url;
		p.dir = TextUtils.isEmpty(offlinePath) ? null : new File(offlinePath);
		post(new Runnable() {
			public void run() {
				try {
					fetched(p, p.url, p.dir);
					p.total = p.offset;
					p.done = true;
				} catch (Exception e) {
					fail(p, e);
				}
			}
		});
		return playId;
	}

	@Override
	public synchronized void SetIsCharge(int playId, boolean charge) {
		Play p = plays.get(playId);
		if (null != p) {
			p.charge = charge;
		}
	}

	@Override
	public synchronized void SetGuid(int playId, String guid) {
		Play p = plays.get(playId);
		if (null != p) {
			p.guid = guid;
		}
	}

	@Override
	public synchronized void SetPlayTime(int playId, int playTime, int p2pFails) {
		Play p = plays.get(playId);
		if (null != p) {
			p.playTime = playTime;
			p.p2pFails = p2pFails;
		}
	}

	/** Bytes a second over the time spent fetching; -1 for an unknown play. */
	@Override
	public synchronized int GetDownloadSpeed(int playId, int type) {
		Play p = plays.get(playId);
		return null == p ? -1 : (int) (p.offset * 1000 / Math.max(1, p.millis));
	}

	private synchronized Play newPlay(int id) {
		Play p = new Play(id);
		plays.put(id, p);
		return p;
	}

	private synchronized int nextId() {
		while (plays.containsKey(nextId)) {
			nextId++;
		}
		return nextId++;
	}

	private void post(Runnable work) {
		Handler h;
		synchronized (this) {
			h = handler;
		}
		if (null == h || !h.post(work)) {
			new Thread(work).start();
		}
	}

	private void startVod(final Play p, final Map<String, String> cgiParams) {
		post(new Runnable() {
			public void run() {
				vod(p, cgiParams);
			}
		});
	}

	/** Play info, keys, the listener told, then the clips. */
	private void vod(Play p, Map<String, String> cgiParams) {
		try {
			if (p.local) {
				p.xml = new String(Files.readAllBytes(new File(p.dir, "vinfo.xml").toPath()), "UTF-8");
			} else if (null == p.xml) {
				Map<String, String> q = params(cgiParams);
				q.put("vid", p.vid);
				q.put("defn", p.fmt);
				q.put("otype", "xml");
				long t = System.currentTimeMillis();
				p.xml = cgi("vinfo_cgi_host", q);
				p.vinfo = since(t);
			}
			parse(p);
			if (!p.local && p.clips.size() > 1) {
				keys(p);
			}
			if (p.local) {
				p.offset = p.total;
				p.done = true;
			} else if (p.offline) {
				p.dir = new File(store, p.vid + "." + p.fmt);
				p.dir.mkdirs();
				write(new File(p.dir, "vinfo.xml"), p.xml.getBytes("UTF-8"));
				synchronized (this) {
					records.put(p.vid + "." + p.fmt, p);
				}
			}
		} catch (Exception e) {
			fail(p, e);
			return;
		}
		DownloadController l;
		synchronized (this) {
			cdnUrl = p.cdns.length > 0 ? p.cdns[0] : "";
			l = listener;
		}
		if (null != l) {
			l.setMediaInfo(p.id, getVideoInfo(p.id));
		}
		if (!p.done) {
			fetch(p);
		}
	}

	/** Fetches the clips not yet fetched, to the record folder for an offline download. */
	private void fetch(Play p) {
		try {
			while (p.next < p.clips.size()) {
				synchronized (this) {
					if (p.cancelled) {
						return;
					}
					if (p.offline && stopped) {
						p.waiting = true;
						return;
					}
				}
				fetched(p, clipUrl(p, p.next), p.offline ? new File(p.dir, (p.next + 1) + ".mp4") : null);
				p.next++;
			}
			if (p.offline) {
				new File(p.dir, "done").createNewFile();
				synchronized (this) {
					records.remove(p.vid + "." + p.fmt);
				}
			}
			p.done = true;
		} catch (Exception e) {
			fail(p, e);
		}
	}

	/** GETs one piece of the play, counting its bytes and time; saved to the file when given. */
	private void fetched(Play p, String url, File to) throws IOException {
		long t = System.currentTimeMillis();
		byte[] bytes = get(url);
		if (null != to) {
			write(to, bytes);
		}
		synchronized (p) {
			p.ts.add(since(t));
			p.millis += since(t);
			p.offset += bytes.length;
		}
	}

	private void parse(Play p) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(p.xml))).getDocumentElement();
		if ("f".equals(text(root, "s"))) {
			throw new CgiError(Integer.parseInt(text(root, "em")), text(root, "msg"));
		}
		NodeList list = root.getElementsByTagName("fi");
		for (int i = 0; i < list.getLength(); i++) {
			if ("1".equals(text((Element) list.item(i), "sl"))) {
				p.fmt = text((Element) list.item(i), "name");
				p.formatId = text((Element) list.item(i), "id");
			}
		}
		p.total = Long.parseLong(text(root, "fs"));
		list = root.getElementsByTagName("ui");
		p.cdns = new String[list.getLength()];
		for (int i = 0; i < p.cdns.length; i++) {
			p.cdns[i] = text((Element) list.item(i), "url");
		}
		list = root.getElementsByTagName("ci");
		for (int i = 0; i < list.getLength(); i++) {
			Element ci = (Element) list.item(i);
			p.clips.add(new String[] {text(ci, "cn"), text(ci, "cd"), text(ci, "cs"), text(ci, "keyid"),
					0 == i ? text(root, "fvkey") : null});
		}
	}

	/** The keys of clips 2 and on from getvbkey, its cKey on the server's clock (checktime, once). */
	private void keys(Play p) throws Exception {
		if (Long.MIN_VALUE == clockOffset) {
			long t = System.currentTimeMillis();
			JSONObject time = new JSONObject(UrlUtils.stripJsonPrefix(cgi("time_cgi_host", params(null))));
			clockOffset = time.getLong("svrtime") - System.currentTimeMillis() / 1000;
			p.sync = since(t);
		}
		StringBuilder idx = new StringBuilder();
		for (int i = 2; i <= p.clips.size(); i++) {
			idx.append(i > 2 ? "|" : "").append(i);
		}
		Map<String, String> q = params(null);
		q.put("vid", p.vid);
		q.put("format", p.formatId);
		q.put("idx", idx.toString());
		q.put("otype", "json");
		q.put("cKey", CKeyFacade.getCKey(MediaUtils.parseIntOrDefault(setting("ckey_version"), 0),
				System.currentTimeMillis() / 1000 + clockOffset, p.vid, MediaUtils.parseIntOrDefault(q.get("platform"), 0),
				q.get("appVer")));
		long t = System.currentTimeMillis();
		JSONObject reply = new JSONObject(UrlUtils.stripJsonPrefix(cgi("bkey_cgi_host", q)));
		p.key = since(t);
		if (!"o".equals(reply.optString("s"))) {
			throw new CgiError(reply.optInt("em"), reply.optString("msg"));
		}
		JSONArray ci = reply.getJSONObject("vl").getJSONArray("vi").getJSONObject(0).getJSONObject("cl").getJSONArray("ci");
		for (int i = 0; i < ci.length(); i++) {
			p.clips.get(ci.getJSONObject(i).getInt("idx") - 1)[4] = ci.getJSONObject(i).getString("key");
		}
	}

	/** The failure to the listener as the SDK codes it: 10006 a server's error (em kept), 10001 network, 40000 reply. */
	private void fail(Play p, Exception e) {
		int errno = (e instanceof CgiError) ? 10006 : (e instanceof IOException) ? 10001 : 40000;
		DownloadController l;
		synchronized (this) {
			errors.put(p.id, (e instanceof CgiError) ? ((CgiError) e).em : errno);
			l = listener;
		}
		if (null != l) {
			l.setSegment(p.id, errno);
		}
	}

	private String clipUrl(Play p, int index) {
		String[] clip = p.clips.get(index);
		if (p.local) {
			return new File(p.dir, (index + 1) + ".mp4").getPath();
		}
		return p.cdns[0] + clip[0] + "?vkey=" + clip[4] + "&platform=" + setting("platform") + "&fmt=" + p.fmt
				+ "&sdtfrom=" + setting("sdtfrom_online") + "&guid=" + setting("GUID") + "&keyid=" + clip[3];
	}

	/** The parameters every CGI request carries, over the caller's. */
	private Map<String, String> params(Map<String, String> cgiParams) {
		Map<String, String> q = null == cgiParams ? new HashMap<String, String>() : new HashMap<String, String>(cgiParams);
		q.put("platform", setting("platform"));
		q.put("sdtfrom", setting("sdtfrom_online"));
		q.put("guid", setting("GUID"));
		q.put("appVer", setting("app_version_name"));
		q.put("randnum", String.valueOf(Math.random()));
		return q;
	}

	/** The reply of the CGI named in the config, from its host, else its backup host. */
	private String cgi(String hostKey, Map<String, String> q) throws IOException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> e : q.entrySet()) {
			query.append(query.length() > 0 ? "&" : "").append(e.getKey()).append('=')
					.append(URLEncoder.encode(null == e.getValue() ? "" : e.getValue(), "UTF-8"));
		}
		IOException failure = new IOException("no " + hostKey);
		for (String key : new String[] {hostKey, hostKey + "_bk"}) {
			Object host;
			synchronized (this) {
				host = hosts.opt(key);
			}
			// the SDK merges the server's and the stored config into arrays of both values
			host = (host instanceof JSONArray) ? ((JSONArray) host).opt(0) : host;
			if (null != host && !host.toString().isEmpty()) {
				try {
					return new String(get(host + "?" + query), "UTF-8");
				} catch (IOException e) {
					failure = e;
				}
			}
		}
		throw failure;
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setRequestProperty("User-Agent", "qqlive");
		String cookie = setting("cookie");
		if (!TextUtils.isEmpty(cookie)) {
			conn.setRequestProperty("Cookie", cookie);
		}
		return conn;
	}

	private byte[] get(String url) throws IOException {
		HttpURLConnection conn = open(url);
		if (200 != conn.getResponseCode()) {
			throw new IOException(url + ": " + conn.getResponseCode());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		}
		return out.toByteArray();
	}

	private static void write(File file, byte[] bytes) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
	}

	private static String text(Element parent, String tag) {
		Node node = parent.getElementsByTagName(tag).item(0);
		return null == node ? "" : node.getTextContent();
	}

	private static int since(long start) {
		return (int) (System.currentTimeMillis() - start);
	}
}
