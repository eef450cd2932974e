package com.tencent.qqlive.mediaplayer.download;

import android.os.Handler;
import android.os.SystemClock;

import com.tencent.httpproxy.XmlPlayInfo;
import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.config.TencentVideo;
import com.tencent.qqlive.mediaplayer.config.UrlConfig;
import com.tencent.qqlive.mediaplayer.http.FileParams;
import com.tencent.qqlive.mediaplayer.http.TextHttpCallback;
import com.tencent.qqlive.mediaplayer.logic.PlayerInfoUtil;
import com.tencent.qqlive.mediaplayer.util.MediaLog;
import com.tencent.qqlive.mediaplayer.util.MediaUtils;
import com.tencent.qqlive.mediaplayer.util.NetworkErrorCodes;
import com.tencent.qqlive.mediaplayer.util.TaskScheduler;
import com.tencent.qqlive.mediaplayer.util.UrlUtils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One play-info fetch: syncs the server time from checktime when it was never synced, asks
 * getvinfo for the request's vid and format, fills a VideoInfo from the reply and runs VkeyFetcher
 * for the clip keys. Each CGI is tried on its main host, then once on its backup host. Failures
 * before VkeyFetcher reach the callback on the report looper, as VkeyFetcher's do: 10001 network
 * (failure code = mapped network code), 10006 server error (failure code = em), 40000 unreadable reply.
 */
public class VkeyFetchTask {
    private final int requestId;
    private final VkeyRequest request;
    private final DownloadCallback callback;
    /**
     * Shared by both CGIs. It is set on a first failure and reset after checktime succeeds, so
     * getvinfo starts again on its main host.
     */
    private boolean useAltHost = false;

    public VkeyFetchTask(int requestId, VkeyRequest request, DownloadCallback callback) {
        this.requestId = requestId;
        this.request = request;
        this.callback = callback;
    }

    public void start() {
        // From a pool thread the requests run and answer on pool threads, off the caller's looper.
        TaskScheduler.executor.execute(new Runnable() {
            @Override
            public void run() {
                // svrTime 0 means never synced. Because it is static, once it is set every later
                // task skips checktime.
                if (0 == MediaPlayerConfig.ServerTimeInfo.svrTime) {
                    requestTime();
                } else {
                    requestVinfo();
                }
            }
        });
    }

    private void requestTime() {
        FileParams params = new FileParams(null);
        params.put("otype", "json");
        params.put("platform", PlayerInfoUtil.getPlatform());
        // Makes each request URL differ, so an HTTP cache cannot answer it.
        params.put("randnum", String.valueOf(Math.random()));
        String url = useAltHost ? UrlConfig.URL_CHECK_TIME_ALT : UrlConfig.URL_CHECK_TIME;
        UrlUtils.sendRequest(TencentVideo.getApplicationContext(), url, headers(), params, "checktime",
                new TextHttpCallback("UTF-8") {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        MediaLog.print("VkeyFetchTask.java", 0, 40, "MediaPlayerMgr", "[checktime]return = " + responseString);
                        try {
                            JSONObject time = new JSONObject(UrlUtils.stripJsonPrefix(responseString));
                            // A reply without "svrtime" throws here before anything is stored.
                            // svrTime stays 0, and the next task tries checktime again.
                            MediaPlayerConfig.ServerTimeInfo.svrTime = time.getLong("svrtime");
                            MediaPlayerConfig.ServerTimeInfo.rand = time.optString("rand");
                            // Taken right after parsing, so svrTime and this mark describe the
                            // same moment.
                            MediaPlayerConfig.ServerTimeInfo.syncElapsedRealtime = SystemClock.elapsedRealtime();
                        } catch (Exception e) {
                            fail(40000, NetworkErrorCodes.toErrorCode(e), String.valueOf(e));
                            return;
                        }
                        // Reset so getvinfo first tries its main host even when checktime needed
                        // the backup.
                        useAltHost = false;
                        requestVinfo();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Each CGI gets exactly one retry: the first failure moves to the backup
                        // host, and the second reports 10001.
                        if (!useAltHost) {
                            useAltHost = true;
                            requestTime();
                        } else {
                            fail(10001, NetworkErrorCodes.toErrorCode(throwable), String.valueOf(throwable));
                        }
                    }
                });
    }

    private void requestVinfo() {
        FileParams params = new FileParams(request.getExtraParams());
        params.put("vid", request.getVid());
        params.put("defn", request.getFormatId());
        params.put("otype", "xml");
        params.put("platform", PlayerInfoUtil.getPlatform());
        params.put("sdtfrom", PlayerInfoUtil.getSdtfrom());
        params.put("appVer", PlayerInfoUtil.getAppVersion());
        params.put("guid", TencentVideo.getStaGuid());
        params.put("charge", request.isNeedPay() ? 1 : 0);
        params.put("randnum", String.valueOf(Math.random()));
        String url = useAltHost ? UrlConfig.URL_GET_VINFO_ALT : UrlConfig.URL_GET_VINFO;
        UrlUtils.sendRequest(TencentVideo.getApplicationContext(), url, headers(), params, "getvinfo",
                new TextHttpCallback("UTF-8") {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        MediaLog.print("VkeyFetchTask.java", 0, 40, "MediaPlayerMgr", "[getvinfo]return = " + responseString);
                        // A cancelled request gets no callback at all, neither data nor failure.
                        if (callback.isCancelled()) {
                            return;
                        }
                        try {
                            onVinfo(responseString);
                        } catch (Exception e) {
                            // Any exception in parsing or in starting VkeyFetcher ends up here as
                            // 40000. This includes a reply without "vi" or without any "ui".
                            fail(40000, NetworkErrorCodes.toErrorCode(e), String.valueOf(e));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        if (callback.isCancelled()) {
                            return;
                        }
                        if (!useAltHost) {
                            useAltHost = true;
                            requestVinfo();
                        } else {
                            fail(10001, NetworkErrorCodes.toErrorCode(throwable), String.valueOf(throwable));
                        }
                    }
                });
    }

    /**
     * Fills the VideoInfo fields that TaskInfoAdapter and VkeyFetcher read: the MediaInfo values
     * from XmlPlayInfo, formats, CDN urls (segment 0's is the first) and one ClipInfo per clip.
     */
    private void onVinfo(String xml) throws Exception {
        XmlPlayInfo playInfo = new XmlPlayInfo(xml, 0);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // External entities are turned off, so parsing the reply cannot pull in outside files or
        // URLs.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        VideoInfo info = new VideoInfo();
        if (!playInfo.isSuccess()) {
            // "em" becomes the failure code for 10006. A missing "em" gives 0.
            info.setFailureCode(MediaUtils.parseIntOrDefault(text(root, "em"), 0));
            info.setErrorMessage(text(root, "msg"));
            fail(10006, info);
            return;
        }
        info.setXml(xml);
        info.setDownloadType(playInfo.getDownloadType());
        info.setFormatId(playInfo.getFormatId());
        info.setVideoType(playInfo.getVideoType());
        info.setChannel(playInfo.getChannel());
        info.setTotalBytes(playInfo.getFileSize());
        // key fetch mode 2: VkeyFetcher fetches the keys of every clip, in batches
        info.setKeyFetchMode(2);
        // Only the first "vi" is read. If it is missing, the text() calls below throw.
        Element vi = (Element) root.getElementsByTagName("vi").item(0);
        info.setDurationSeconds(MediaUtils.parseDoubleOrDefault(text(vi, "td"), 0));
        info.setBitrate(text(vi, "br"));
        info.setFileVkey(text(vi, "fvkey"));
        NodeList fl = root.getElementsByTagName("fi");
        for (int i = 0; i < fl.getLength(); i++) {
            VideoInfo.Format format = new VideoInfo.Format();
            format.setFormatId(MediaUtils.parseIntOrDefault(text((Element) fl.item(i), "id"), 0));
            format.setName(text((Element) fl.item(i), "name"));
            format.setSelected(MediaUtils.parseIntOrDefault(text((Element) fl.item(i), "sl"), 0));
            info.addFormat(format);
        }
        NodeList ul = vi.getElementsByTagName("ui");
        // One url per "ui" in reply order. When there is none, urls[0] below throws.
        String[] urls = new String[ul.getLength()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = text((Element) ul.item(i), "url");
        }
        info.setBackupUrls(urls);
        VideoInfo.Segment segment = new VideoInfo.Segment();
        segment.setCdnUrl(urls[0]);
        segment.setVt(MediaUtils.parseIntOrDefault(playInfo.getTitle(), 0));
        info.addSegment(segment);
        NodeList cl = vi.getElementsByTagName("ci");
        for (int i = 0; i < cl.getLength(); i++) {
            Element ci = (Element) cl.item(i);
            VideoInfo.ClipInfo clip = new VideoInfo.ClipInfo();
            clip.setDuration(MediaUtils.parseDoubleOrDefault(text(ci, "cd"), 0));
            clip.setSize(MediaUtils.parseIntOrDefault(text(ci, "cs"), 0));
            clip.setFileName(text(ci, "cn"));
            clip.setKeyId(text(ci, "keyid"));
            info.addClip(clip);
        }
        VkeyRequest.OpenApiUser user = request.getUser();
        // VkeyFetcher is asked for the format the reply chose, not the one requested. uin is the
        // user's open key, or "" when there is no user.
        DownloadRequest params = new DownloadRequest(new DownloadRequest.Builder(request.getVid())
                .setFormatId(playInfo.getFormatId()).setNeedPay(request.isNeedPay()).setLoginCookie(request.getCookie())
                .setUin(null == user ? "" : user.getOpenKey()));
        // From here on, VkeyFetcher reports success and any later failure.
        new VkeyFetcher(requestId, params, callback, info).requestNextBatch();
    }

    /**
     * The request's cookie is what the facade's setDataDir got: PlayManager hands its cookie there.
     */
    private Header[] headers() {
        String cookie = request.getCookie();
        // The Cookie header is sent only for a non-empty cookie; User-Agent is always sent.
        return (null == cookie || cookie.isEmpty()) ? new Header[] {new BasicHeader("User-Agent", "qqlive")}
                : new Header[] {new BasicHeader("Cookie", cookie), new BasicHeader("User-Agent", "qqlive")};
    }

    /**
     * The VideoInfo passed on carries only the failure code and message.
     */
    private void fail(int errno, int code, String message) {
        VideoInfo info = new VideoInfo();
        info.setFailureCode(code);
        info.setErrorMessage(message);
        fail(errno, info);
    }

    private void fail(final int errno, final VideoInfo info) {
        // Posted so that callback.onFailure runs on the report looper's thread, not on the network
        // callback's thread.
        new Handler(TaskScheduler.getReportLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(requestId, errno, info);
            }
        });
    }

    private static String text(Element parent, String tag) {
        Node node = parent.getElementsByTagName(tag).item(0);
        // A missing tag gives "" rather than null, and that "" is what the callers' parse helpers
        // receive.
        return null == node ? "" : node.getTextContent();
    }
}
