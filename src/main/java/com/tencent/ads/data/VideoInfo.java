/*
 * Fetches the XML ad response for one video request and turns it into ad items, ticker time points
 * and a set of video-level string values. The constructor builds a parameter map from the request.
 * parseData then gets the document from a local test file when debug logging is on, and otherwise
 * from an HTTP GET to the configured URL. parseAdItem walks the adList items and then calls
 * parseAidInfo and parseVmindInfo to read the adLoc and adGetv sections of the same document. All
 * parsing runs once inside the constructor, so the getters only return what that pass stored.
 */
package com.tencent.ads.data;

import android.os.Environment;
import android.text.TextUtils;

import com.tencent.ads.network.InternetService;
import com.tencent.ads.service.AdPing;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.utility.XmlParser;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdView;
import com.tencent.tads.data.AdShareInfo;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class VideoInfo {

    /**
     * Compared against each item's display_code. This value marks an item as a blurred-background
     * ad.
     */
    private static final String BLUR_BG = "blur_background";
    /**
     * Compared against display_code. A match either drops the item or marks it as rich media,
     * depending on AdConfig support.
     */
    private static final String RICH_MEDIA = "RichMediaFront";

    private AdRequest req;

    private String videoInfoURL;

    private String videoDuration;
    private String isVip;
    private String adFlag;
    private String aid;
    private String oaid;
    private String vid2aid;
    private String tpid;
    /**
     * Built up with addAll during parsing and never cleared. It is empty rather than null when the
     * document has no break times, ivb or imgtag entries.
     */
    private ArrayList<AdTickerInfo> tickerInfoList = new ArrayList<AdTickerInfo>();

    /**
     * Stays null when no document could be obtained. It is an empty array when the document has no
     * kept items, so callers can tell "no response" apart from "no ads".
     */
    private AdItem[] adItemArray;

    private String oid2url;
    private String hlsUrl;
    private String br;
    private String id;
    /**
     * Keeps its default of 0 unless adGetv/merged holds a numeric value.
     */
    private int merged;

    /**
     * Holds the whole parsed response so getDocument can expose it after construction. It is null
     * if both the local and remote lookups failed.
     */
    private Document doc;

    /**
     * videoInfoURL must be assigned before parseData runs, because requestInfo reads it to build
     * the HTTP request. All network and parse work happens in this constructor.
     */
    public VideoInfo(AdRequest req) {
        this.req = req;
        adItemArray = null;
        videoInfoURL = AdConfig.getInstance().getOidUrl();
        // The map is used twice: its ad_type entry names the local test file, and the whole map is
        // sent as request parameters.
        Map<String, String> dataMap = AdPing.getLViewMap(req, true);
        parseData(dataMap);
    }

    /**
     * The local file is only tried when SLog.isDebug() is true. If it is absent or fails to parse,
     * doc stays null and the network request is used instead.
     */
    private void parseData(Map<String, String> dataMap) {
        if (SLog.isDebug()) {
            doc = requestLocalInfo(dataMap.get("ad_type"), req.getVid());
        }
        // Reached in release builds every time, and in debug builds only when no matching local
        // file was found.
        if (doc == null)
            doc = requestInfo(dataMap);
        // Without a document, adItemArray stays null and none of the adLoc or adGetv fields are
        // filled, so every string getter returns null.
        if (doc != null)
            adItemArray = parseAdItem(doc);
        else
            SLog.d("VideoInfo doc is null");
    }

    /**
     * Reads a hand-placed response from external storage. The specific file adType_vid.xml is
     * preferred, with adType.xml as the fallback. Returns null when neither file exists or parsing
     * throws.
     */
    private Document requestLocalInfo(String adType, String vid) {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Turns off entity-reference expansion in the parser for these local XML files.
        factory.setExpandEntityReferences(false);
        Document doc = null;

        InputStream is = null;
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            String filePath = Environment.getExternalStorageDirectory()
                    .getPath()
                    + File.separator
                    + "tad"
                    + File.separator
                    + Utils.CONTEXT.getApplicationContext().getPackageName()
                    + File.separator
                    + "test"
                    + File.separator;

            File videoFolder = new File(filePath);
            // Creates the test folder on first use, so a tester can find where to drop files. The
            // lookup below still returns null on that first run.
            if (!videoFolder.exists()) {
                videoFolder.mkdirs();
            }
            File file = new File(filePath + adType + "_" + vid + ".xml");
            if (!file.exists()) {
                // Falls back to a file keyed only by ad type. For example, with adType "2" and vid
                // "abc", "2_abc.xml" is tried first and then "2.xml".
                file = new File(filePath + adType + ".xml");
            }
            if (!file.exists()) {
                return null;
            }
            is = new FileInputStream(file);
            doc = builder.parse(is);
        } catch (Exception e) {
            // Any parser or I/O failure is only logged, and doc is returned as null. The caller
            // then falls through to the network request.
            SLog.e(e.getMessage());
        } finally {
            // The stream is closed in finally so it is released on both the success and exception
            // paths. A close failure is ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }

        return doc;
    }

    /**
     * Called once from parseAdItem after the items are built. It fills the adLoc string fields and
     * appends ticker entries in a fixed order: mid-roll break times first, then ivb, then
     * corner-sign entries.
     */
    private void parseAidInfo(Document doc) {
        // 获取视频时长
        String videoDurationXpath = "/root/adLoc/duration";
        videoDuration = XmlParser.getNodeTextValue(doc, videoDurationXpath);

        // 获取VIP
        String isVipXpath = "/root/adLoc/isvip";
        isVip = XmlParser.getNodeTextValue(doc, isVipXpath);

        // 获取广告标识
        String adFlagXpath = "/root/adLoc/adFlag";
        adFlag = XmlParser.getNodeTextValue(doc, adFlagXpath);

        // 获取AID
        String aidXpath = "/root/adLoc/aid";
        aid = XmlParser.getNodeTextValue(doc, aidXpath);

        // 获取TPID
        String tpidXpath = "/root/adLoc/tpid";
        tpid = XmlParser.getNodeTextValue(doc, tpidXpath);

        // 获取中插广告时间点
        String breakTimeXpath = "/root/adLoc/breakTime/t[*]";
        // Each breakTime/t text becomes one mid-roll ticker entry. Texts that are not floats are
        // skipped inside parseMidRollInfo.
        tickerInfoList.addAll(parseMidRollInfo(XmlParser.getNodeTextValueList(doc, breakTimeXpath)));

        // 获取ivb时间点
        String ivb = "/root/adLoc/mult/ivb[*]";
        tickerInfoList.addAll(parseIvbInfo(XmlParser.getNodeList(doc, ivb)));

        // 获取角标时间点
        String imgtag = "/root/adLoc/mult/imgtag[*]";
        tickerInfoList.addAll(parseCornerSignInfo(XmlParser.getNodeList(doc, imgtag)));

        // 获取OAID
        String oaidXpath = "/root/adLoc/oaid";
        oaid = XmlParser.getNodeTextValue(doc, oaidXpath);

        // vid映射到aid的关系
        String vid2aidXpath = "/root/adLoc/vid2aid";
        vid2aid = XmlParser.getNodeTextValue(doc, vid2aidXpath);
    }

    /**
     * The last constructor argument is the entry's position in the raw list, not in the result.
     * With inputs "5", "x", "9", the tickers get indexes 0 and 2, and "x" is dropped.
     */
    private ArrayList<AdTickerInfo> parseMidRollInfo(ArrayList<String> list) {
        ArrayList<AdTickerInfo> tickerList = new ArrayList<AdTickerInfo>();
        if (list == null || list.size() == 0) {
            return tickerList;
        }
        for (int i = 0; i < list.size(); i++) {
            String tStr = list.get(i);
            try {
                float t = Float.parseFloat(tStr);
                int adType = AdView.TYPE_MIDROLL;
                // Mid-roll entries carry no sub-type, so -1 is passed.
                int type = -1;
                // The breakTime text is scaled by 1000, so "2.5" gives time 2500 and a fractional
                // part below a thousandth is cut off by the int cast.
                int time = (int) (t * 1000);
                AdTickerInfo tickerInfo = new AdTickerInfo(adType, type, time, i);
                tickerList.add(tickerInfo);
            } catch (NumberFormatException e) {

            }
        }
        return tickerList;
    }

    /**
     * Unlike break times, ivb time is parsed as an integer as written, with no scaling. Each type
     * and time path is evaluated relative to the current ivb node.
     */
    private ArrayList<AdTickerInfo> parseIvbInfo(ArrayList<Node> nodeList) {
        String typeXPath = "ivb/type";
        String timeXPath = "ivb/time";
        ArrayList<AdTickerInfo> tickerList = new ArrayList<AdTickerInfo>();
        if (nodeList == null || nodeList.size() == 0) {
            return tickerList;
        }
        for (int i = 0; i < nodeList.size(); i++) {
            Node node = nodeList.get(i);
            try {
                String typeStr = XmlParser.getNodeTextValue(node, typeXPath);
                String timeStr = XmlParser.getNodeTextValue(node, timeXPath);
                int adType = AdView.TYPE_IVB;
                // A missing or non-integer type or time makes parseInt throw
                // NumberFormatException. The catch below then skips that entry, and its index is
                // left unused.
                int type = Integer.parseInt(typeStr);
                int time = Integer.parseInt(timeStr);
                AdTickerInfo tickerInfo = new AdTickerInfo(adType, type, time, i);
                tickerList.add(tickerInfo);
            } catch (NumberFormatException e) {
            }
        }
        return tickerList;
    }

    /**
     * Same shape as parseIvbInfo, but for imgtag nodes and tagged as corner-sign entries. Times
     * are taken as plain integers.
     */
    private ArrayList<AdTickerInfo> parseCornerSignInfo(ArrayList<Node> nodeList) {
        String typeXPath = "imgtag/type";
        String timeXPath = "imgtag/time";
        ArrayList<AdTickerInfo> tickerList = new ArrayList<AdTickerInfo>();
        if (nodeList == null || nodeList.size() == 0) {
            return tickerList;
        }
        for (int i = 0; i < nodeList.size(); i++) {
            Node node = nodeList.get(i);
            try {
                String typeStr = XmlParser.getNodeTextValue(node, typeXPath);
                String timeStr = XmlParser.getNodeTextValue(node, timeXPath);
                int adType = AdView.TYPE_CORNER_SIGN;
                int type = Integer.parseInt(typeStr);
                int time = Integer.parseInt(timeStr);
                AdTickerInfo tickerInfo = new AdTickerInfo(adType, type, time, i);
                tickerList.add(tickerInfo);
            } catch (NumberFormatException e) {
            }
        }
        return tickerList;
    }

    /**
     * Reads the adGetv section. merged is only overwritten when its text passes Utils.isNumeric.
     * The other four values are stored as raw text.
     */
    private void parseVmindInfo(Document doc) {
        String mergedXpath = "/root/adGetv/merged";
        String mer = XmlParser.getNodeTextValue(doc, mergedXpath);
        if (Utils.isNumeric(mer)) {
            merged = Integer.parseInt(mer);
        }
        String oid2urlXpath = "/root/adGetv/oid2url";
        oid2url = XmlParser.getNodeTextValue(doc, oid2urlXpath);
        String hlsUrlXpath = "/root/adGetv/m3u8";
        hlsUrl = XmlParser.getNodeTextValue(doc, hlsUrlXpath);
        String brXpath = "/root/adGetv/br";
        br = XmlParser.getNodeTextValue(doc, brXpath);
        String idXpath = "/root/adGetv/id";
        id = XmlParser.getNodeTextValue(doc, idXpath);
    }

    // 解析广告列表，并顺带解析adLoc和adGetv信息
    private AdItem[] parseAdItem(Document doc) {
        String itemXpath = "/root/adList/item[*]";
        // Relative paths starting with "item/" below are evaluated against each item node in this
        // list.
        ArrayList<Node> nlist = XmlParser.getNodeList(doc, itemXpath);
        ArrayList<AdItem> itemList = new ArrayList<AdItem>();

        String oidXpath = "item/order_id";
        String displayXpath = "item/display_code";
        String vidXpath = "item/image/vid";
        String durationXpath = "item/duration";
        String typeXpath = "item/type";
        String linkXpath = "item/link";
        String rptUrlXpath = "item/reportUrl";
        String rptTimeXpath = "item/ReportTime";
        String urlListXpath = "item/image/url[*]";
        String widthXpath = "item/image/width";
        String heightXpath = "item/image/height";
        String md5Xpath = "item/image/md5";
        String csXpath = "item/image/cs";
        String noClickXpath = "item/no_click";
        String controlParamsXpath = "item/params";

        // Counts only items that are added. It is incremented after add, so a skipped rich-media
        // item does not use up a number. Items A, B (skipped), C get lcount 1 and 2.
        int lcount = 1;
        for (Node node : nlist) {
            AdItem adItem = new AdItem();
            String oid = XmlParser.getNodeTextValue(node, oidXpath);
            String displayCode = XmlParser.getNodeTextValue(node, displayXpath);
            String vid = XmlParser.getNodeTextValue(node, vidXpath);
            String duration = XmlParser.getNodeTextValue(node, durationXpath);
            String clickUrl = XmlParser.getNodeTextValue(node, linkXpath);
            String adType = XmlParser.getNodeTextValue(node, typeXpath);
            String rptUrl = XmlParser.getNodeTextValue(node, rptUrlXpath);
            String rptTime = XmlParser.getNodeTextValue(node, rptTimeXpath);
            String width = XmlParser.getNodeTextValue(node, widthXpath);
            String height = XmlParser.getNodeTextValue(node, heightXpath);
            String md5 = XmlParser.getNodeTextValue(node, md5Xpath);
            String cs = XmlParser.getNodeTextValue(node, csXpath);
            String noClick = XmlParser.getNodeTextValue(node, noClickXpath);
            String controlParams = XmlParser.getNodeTextValue(node, controlParamsXpath);
            ArrayList<String> urlList = XmlParser.getNodeTextValueList(node, urlListXpath);

            // These defaults ensure the parseInt and parseLong calls below get numeric text. A
            // non-numeric ReportTime, duration, width or height becomes 0, and a non-numeric
            // order_id becomes 1.
            if (!Utils.isNumeric(rptTime)) rptTime = "0";
            if (!Utils.isNumeric(duration)) duration = "0";
            if (!Utils.isNumeric(width)) width = "0";
            if (!Utils.isNumeric(height)) height = "0";
            if (!Utils.isNumeric(oid)) oid = "1";
            // noClick is stored as an empty string, never null.
            if (noClick == null) noClick = "";

            // Each of these three lists is built separately from the current item node. A list is
            // empty when its section has no valid entries.
            ReportItem[] urlItemArray = parseReportUrlOther(node);
            ReportItem[] urlSdkItemArray = parseReportUrlSdk(node);
            ReportClickItem[] clickItemArray = parseReportClickUrl(node);

            // The main report URL is stored even when reportUrl is absent. Only its time is forced
            // to a number.
            ReportItem reportItem = new ReportItem(rptUrl, Integer.parseInt(rptTime));

            adItem.setOid(Long.parseLong(oid));
            adItem.setVid(vid);
            adItem.setType(adType);
            adItem.setCs(cs);
            adItem.setDuration(Integer.parseInt(duration));
            adItem.setClickUrl(clickUrl);
            adItem.setReportItem(reportItem);
            adItem.setReportUrlOther(urlItemArray);
            adItem.setReportSdkItem(urlSdkItemArray);
            adItem.setReportClickItems(clickItemArray);
            adItem.setWidth(Integer.parseInt(width));
            adItem.setHeight(Integer.parseInt(height));
            adItem.setMd5(md5);
            adItem.setNoClick(noClick);
            adItem.setControlParams(controlParams);
            adItem.setUrlList(urlList);
            adItem.setLcount(lcount);
            // The blur flag is set before the rich-media check. An item skipped below is therefore
            // dropped with its fields already filled, and it is never added.
            if (BLUR_BG.equals(displayCode)) {
                adItem.setBlurBgAd(true);
            }
            if (RICH_MEDIA.equals(displayCode)) {
                // 不支持RichMedia时跳过该广告
                if (!AdConfig.getInstance().isSupportRichMedia()) {
                    // Skipping here also skips handleControlParams and lcount++, so the next kept
                    // item takes this item's lcount.
                    continue;
                }
                adItem.setRichMediaAd(true);
            }

            // 解析控制字段
            handleControlParams(adItem, controlParams);

            itemList.add(adItem);
            lcount++;
        }
        // The adLoc and adGetv sections are parsed only after the item loop. They are therefore
        // skipped only when no document exists at all, never when the item list is empty.
        parseAidInfo(doc);
        parseVmindInfo(doc);

        SLog.d("VideoInfo", "adItemArray: " + itemList);
        return itemList.toArray(new AdItem[itemList.size()]);
    }

    /**
     * Collects timed report URLs from reportUrlOther. An entry is dropped unless it has a url and
     * a numeric reporttime, and invalid entries are skipped rather than defaulted.
     */
    private ReportItem[] parseReportUrlOther(Node parentNode) {
        String rptItemXpath = "item/reportUrlOther/reportitem[*]";
        ArrayList<Node> nlist = XmlParser.getNodeList(parentNode, rptItemXpath);
        ArrayList<ReportItem> rptList = new ArrayList<ReportItem>();
        String urlXpath = "reportItem/url";
        String timeXpath = "reportItem/reporttime";
        for (Node node : nlist) {
            String url = XmlParser.getNodeTextValue(node, urlXpath);
            String rptTime = XmlParser.getNodeTextValue(node, timeXpath);
            if (null != url && null != rptTime && Utils.isNumeric(rptTime)) {
                ReportItem ruo = new ReportItem(url, Integer.parseInt(rptTime));
                rptList.add(ruo);
            }
        }
        return rptList.toArray(new ReportItem[rptList.size()]);
    }

    /**
     * Same rules as parseReportUrlOther, but reads reportUrlSDK. Its result feeds setReportSdkItem
     * instead of setReportUrlOther.
     */
    private ReportItem[] parseReportUrlSdk(Node parentNode) {
        String rptItemXpath = "item/reportUrlSDK/reportitem[*]";
        ArrayList<Node> nlist = XmlParser.getNodeList(parentNode, rptItemXpath);
        ArrayList<ReportItem> rptList = new ArrayList<ReportItem>();
        String urlXpath = "reportItem/url";
        String timeXpath = "reportItem/reporttime";
        for (Node node : nlist) {
            String url = XmlParser.getNodeTextValue(node, urlXpath);
            String rptTime = XmlParser.getNodeTextValue(node, timeXpath);
            if (null != url && null != rptTime && Utils.isNumeric(rptTime)) {
                ReportItem ruo = new ReportItem(url, Integer.parseInt(rptTime));
                rptList.add(ruo);
            }
        }
        return rptList.toArray(new ReportItem[rptList.size()]);
    }

    /**
     * A click report entry is kept only when it has a url, a numeric reporttype and a numeric
     * clicktype. Otherwise it is dropped without a default.
     */
    private ReportClickItem[] parseReportClickUrl(Node parentNode) {
        String rptItemXpath = "item/clickReportUrlOther/reportitem[*]";
        ArrayList<Node> nlist = XmlParser.getNodeList(parentNode, rptItemXpath);
        ArrayList<ReportClickItem> rptList = new ArrayList<ReportClickItem>();
        String urlXpath = "reportItem/url";
        String rptTypeXpath = "reportItem/reporttype";
        String clickTypeXPath = "reportItem/clicktype";
        for (Node node : nlist) {
            String url = XmlParser.getNodeTextValue(node, urlXpath);
            String rptType = XmlParser.getNodeTextValue(node, rptTypeXpath);
            String clickType = XmlParser.getNodeTextValue(node, clickTypeXPath);
            if (null != url && null != rptType && Utils.isNumeric(rptType)
                    && Utils.isNumeric(clickType)) {
                ReportClickItem clickItem = new ReportClickItem();
                clickItem.setClickType(Integer.parseInt(clickType));
                clickItem.setReportType(Integer.parseInt(rptType));
                clickItem.setUrl(url);
                rptList.add(clickItem);
            }
        }
        return rptList.toArray(new ReportClickItem[rptList.size()]);
    }

    /**
     * Reads the richdata value from the link-style params text, URL-decodes it as UTF-8 and parses
     * it as JSON. It then applies each recognised key under plugins to the item. The catch covers
     * every step, so one bad value stops the keys after it, while settings already applied stay.
     */
    private void handleControlParams(AdItem adItem, String controlParams) {
        if (adItem == null || TextUtils.isEmpty(controlParams)) {
            return;
        }
        String richData = Utils.getValueFromLink(controlParams, "richdata");
        if (TextUtils.isEmpty(richData)) {
            return;
        }
        try {
            // richdata arrives URL-encoded inside params, so it must be decoded before JSON
            // parsing. A malformed escape throws and is swallowed below.
            richData = URLDecoder.decode(richData, "utf-8");
            SLog.v("richData: " + richData);
            JSONObject jRichData = new JSONObject(richData);
            // optString gives plugins back as text, which is why it is parsed a second time into
            // its own JSONObject.
            String plugins = jRichData.optString("plugins");
            if (!TextUtils.isEmpty(plugins)) {
                JSONObject jPlugins = new JSONObject(plugins);
                // 打开链接的行为
                if (jPlugins.has("open_url_type")) {
                    String openUrlType = jPlugins.getString("open_url_type");
                    adItem.setOpenUrlType(openUrlType);
                }
                // 自定义【点击跳转】文案
                if (jPlugins.has("click_text_desc")) {
                    String clickTextDesc = jPlugins.getString("click_text_desc");
                    adItem.setClickTextDesc(clickTextDesc);
                }
                // 全屏也可点击
                if (jPlugins.has("fullscreen_click")) {
                    String isFullscreenClickable = jPlugins
                            .getString("fullscreen_click");
                    // Only an exact "Y" enables this. Here the match is case-sensitive, unlike the
                    // trueview and safeInterface checks.
                    if ("Y".equals(isFullscreenClickable)) {
                        adItem.setFullScreenClickable(true);
                    }
                }
                // 落地页分享信息
                if (jPlugins.has("share_landing_page")) {
                    JSONObject jShareLandingPage = jPlugins
                            .optJSONObject("share_landing_page");
                    // Share info is set only when is_custom is "Y" and logo, title, abstract and
                    // url are all non-empty. One empty field means no share info is stored.
                    if (jShareLandingPage != null && "Y".equals(jShareLandingPage.optString("is_custom"))) {
                        String logo = jShareLandingPage.optString("logo");
                        String title = jShareLandingPage.optString("title");
                        String abs = jShareLandingPage.optString("abstract");
                        String url = jShareLandingPage.optString("url");
                        boolean isEmptyShareInfo = TextUtils.isEmpty(logo)
                                || TextUtils.isEmpty(title) || TextUtils.isEmpty(abs)
                                || TextUtils.isEmpty(url);
                        if (!isEmptyShareInfo) {
                            adItem.setShareInfo(new AdShareInfo(logo, title, abs, url));
                        }
                    }
                }
                // trueview广告
                if (jPlugins.has("trueview")) {
                    String trueviewStr = jPlugins.getString("trueview");
                    if ("Y".equalsIgnoreCase(trueviewStr)) {
                        adItem.setTrueview(true);
                    }
                }
                // 下载广告
                if (jPlugins.has("isdownload")) {
                    String isDownloadStr = jPlugins.getString("isdownload");
                    // Only the string "1" turns the item into a download ad. The DownloadItem is
                    // attached before its optional fields are filled, so it exists even when
                    // pname, versioncode and the other keys are absent.
                    if ("1".equals(isDownloadStr)) {
                        adItem.setIsDownload(true);
                        DownloadItem downloadItem = new DownloadItem();
                        adItem.setDownloadItem(downloadItem);
                        if (jPlugins.has("pname")) {
                            String pname = jPlugins.getString("pname");
                            downloadItem.setPname(pname);
                        }
                        if (jPlugins.has("versioncode")) {
                            String versioncodeStr = jPlugins.getString("versioncode");
                            // A non-numeric versioncode is ignored, and the version code stays
                            // unset.
                            if (Utils.isNumeric(versioncodeStr)) {
                                int versionCode = Integer.parseInt(versioncodeStr);
                                downloadItem.setVersionCode(versionCode);
                            }
                        }
                        if (jPlugins.has("channelid")) {
                            String channelid = jPlugins.getString("channelid");
                            downloadItem.setChannelId(channelid);
                        }
                        if (jPlugins.has("autodownload")) {
                            String autoDownloadStr = jPlugins.getString(
                                    "autodownload");
                            // As with isdownload, only "1" enables auto-download and auto-install.
                            // Any other value leaves them false.
                            if ("1".equals(autoDownloadStr)) {
                                downloadItem.setAutoDownload(true);
                            }
                        }
                        if (jPlugins.has("autoinstall")) {
                            String autoInstallStr = jPlugins.getString("autoinstall");
                            if ("1".equals(autoInstallStr)) {
                                downloadItem.setAutoInstall(true);
                            }
                        }
                    }
                }
                // richMediaUrl
                if (jPlugins.has("richMediaUrl")) {
                    String richMediaUrl = jPlugins.getString("richMediaUrl");
                    adItem.setRichMediaUrl(richMediaUrl);
                }
                // 是否使用安全接口
                if (jPlugins.has("safeInterface")) {
                    String useSafeInterface = jPlugins.getString("safeInterface");
                    // Compared case-insensitively, so "y" enables it as well.
                    if ("Y".equalsIgnoreCase(useSafeInterface)) {
                        adItem.setUseSafeInterface(true);
                    }
                }
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    // 请求广告信息
    private Document requestInfo(Map<String, String> dataMap) {
        AdHttpRequest httpReq = new AdHttpRequest(videoInfoURL);
        httpReq.setNeedEncryptData(true);
        httpReq.setNeedRetryParam(true);
        httpReq.setDataMap(dataMap);
        return InternetService.httpGetXml(httpReq);
    }

    /**
     * Returns the document stored during construction. It may be null, and it may come from a
     * local test file in debug builds.
     */
    public Document getDocument() {
        return doc;
    }

    /**
     * null means no document was obtained, and an empty array means no items were kept.
     */
    public AdItem[] getAdItem() {
        return adItemArray;
    }

    public AdRequest getReq() {
        return req;
    }

    public String getAid() {
        return aid;
    }

    public String getOaid() {
        return oaid;
    }

    /**
     * Returns the raw isvip text, not a boolean. It is null when the node is absent or no document
     * was parsed.
     */
    public String isVip() {
        return isVip;
    }
    
    public String getAdFlag() {
        return adFlag;
    }

    public String getVideoDuration() {
        return videoDuration;
    }

    public String getVid2aid() {
        return vid2aid;
    }

    public String getOid2url() {
        return oid2url;
    }

    public String getHlsUrl() {
        return hlsUrl;
    }

    public String getBr() {
        return br;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns 0 when adGetv/merged was missing or non-numeric.
     */
    public int getMerged() {
        return merged;
    }

    public String getTpid() {
        return tpid;
    }

    /**
     * Returns the live list, not a copy, so changes made by a caller are seen by later callers.
     */
    public ArrayList<AdTickerInfo> getTickerInfoList() {
        return tickerInfoList;
    }
}
