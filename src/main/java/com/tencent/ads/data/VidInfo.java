/*
 * Looks up playback URLs for a "|"-joined vid list. The constructor makes a blocking HTTP GET to
 * the configured media URL and parses the XML reply into a codec id, a bitrate and one UrlItem per
 * vi node. Because the request runs inside the constructor, creating an instance blocks the
 * calling thread until the request finishes or fails.
 */
package com.tencent.ads.data;

import com.tencent.ads.network.InternetService;
import com.tencent.ads.service.AdPing;
import com.tencent.ads.utility.XmlParser;
import com.tencent.ads.view.AdRequest;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Map;

/**
 * 向getvmind接口查询一组vid("vid1|vid2")的播放地址, 构造时同步请求
 */
public class VidInfo {
    private ArrayList<UrlItem> urlItemList;
    private String codeFormat;
    private String codeRate;

    public VidInfo(AdRequest req, String vids) {
        // Starts from the parameter map that AdPing builds for the request, then adds the vids,
        // the definition from req.getFmt() (null when req is null) and the output type.
        Map<String, String> data = AdPing.getLViewMap(req, false);
        data.put(AdParam.VIDS, vids);
        data.put(AdParam.DEFN, req == null ? null : req.getFmt());
        data.put(AdParam.OTYPE, AdParam.OTYPE_VALUE);
        AdHttpRequest httpReq = new AdHttpRequest(AdConfig.getInstance().getMediaUrl());
        httpReq.setDataMap(data);
        Document doc = InternetService.httpGetXml(httpReq);
        // When the request fails, all three fields stay null, so getUrlItemList returns null
        // rather than an empty list and callers must check for null.
        if (doc != null) {
            codeFormat = XmlParser.getNodeTextValue(doc, "/root/id");
            codeRate = XmlParser.getNodeTextValue(doc, "/root/br");
            urlItemList = new ArrayList<UrlItem>();
            for (Node node : XmlParser.getNodeList(doc, "/root/vi[*]")) {
                UrlItem item = new UrlItem();
                item.vid = XmlParser.getNodeTextValue(node, "vi/vid");
                item.fileSize = XmlParser.getNodeTextValue(node, "vi/fs");
                item.md5 = XmlParser.getNodeTextValue(node, "vi/md5");
                item.urlList = XmlParser.getNodeTextValueList(node, "vi/url[*]");
                urlItemList.add(item);
            }
        }
        // Logs null as the list when the request failed.
        SLog.d("VidInfo", vids + " -> " + urlItemList);
    }

    public ArrayList<UrlItem> getUrlItemList() {
        return urlItemList;
    }

    public String getCodeFormat() {
        return codeFormat;
    }

    public String getCodeRate() {
        return codeRate;
    }

    /**
     * Parsed entry for one vi node. Its fields are set only by the enclosing constructor, and
     * fileSize is kept as the raw text read from the XML.
     */
    public static class UrlItem {
        private String vid;
        private String fileSize;
        private String md5;
        private ArrayList<String> urlList;

        public String getVid() {
            return vid;
        }

        public String getFileSize() {
            return fileSize;
        }

        public String getMd5() {
            return md5;
        }

        public ArrayList<String> getUrlList() {
            return urlList;
        }

        @Override
        public String toString() {
            return vid + ":" + urlList;
        }
    }
}
