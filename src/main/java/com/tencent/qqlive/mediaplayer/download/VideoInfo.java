/*
 * Most members set or return a field as given. The derived reads are getFileUrl, which maps null
 * to empty; findFormatId and the two selected-format methods, which search the formats list; and
 * the first-segment methods, which read segment 0. Lists start empty and are returned directly, so
 * callers can change them. DownloadFacade keeps these infos by task id, and TaskInfoAdapter reads
 * them for the player.
 */
package com.tencent.qqlive.mediaplayer.download;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * Holds the result of a play-info fetch: segments, formats, clips and the play and backup
 * urls.
 */
public class VideoInfo {
    /**
     * One entry of the formats list; selected equal to 1 marks the format the selected-format
     * methods return.
     */
    public static class Format {
        private String name;
        private int formatId;
        private int bitrate;
        private String codec;
        private int selected;
        public int getFormatId() {
            return formatId;
        }
        public void setFormatId(int formatId) {
            this.formatId = formatId;
        }
        public void setName(String name) {
            this.name = name;
        }
        public String getName() {
            return name;
        }
        public void setCodec(String codec) {
            this.codec = codec;
        }
        public void setSelected(int selected) {
            this.selected = selected;
        }
        public void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }        
    }
    /**
     * One playable piece; only segment 0 is read by the first-segment methods and getFullUrl.
     */
    public static class Segment {
        private int index;
        private int duration;
        private String url;
        private String backupUrl;
        private int size;
        private String cdnUrl;
        /**
         * Optional; getFullUrl appends its domain only when this is non-null.
         */
        private Host host;
        
        private int vt;
        
        public void setIndex(int index) {
            this.index = index;
        }        
        public void setDuration(int duration) {
            this.duration = duration;
        }      
        public String getUrl() {
            return url;
        }
        public void setUrl(String url) {
            this.url = url;
        }
        public String getBackupUrl() {
            return backupUrl;
        }
        public void setBackupUrl(String backupUrl) {
            this.backupUrl = backupUrl;
        }
        public int getSize() {
            return size;
        }
        public void setSize(int size) {
            this.size = size;
        }
        public String getCdnUrl() {
            return cdnUrl;
        }
        public void setCdnUrl(String cdnUrl) {
            this.cdnUrl = cdnUrl;
        }
        public int getVt() {
            return vt;
        }
        public void setVt(int vt) {
            this.vt = vt;
        }
        public Host getHost() {
            return host;
        }
        public void setHost(Host host) {
            this.host = host;
        }
    }
    
    /**
     * Address parts for a segment; only getDomain feeds a derived url, through getFullUrl.
     */
    public static class Host {
        private String ip;
        private int port;
        private String domain;
        private String protocol;

        public String getIp() {
            return ip;
        }
        public void setIp(String ip) {
            this.ip = ip;
        }
        public void setPort(int port) {
            this.port = port;
        }
        public String getDomain() {
            return domain;
        }
        public void setDomain(String domain) {
            this.domain = domain;
        }
        public void setProtocol(String protocol) {
            this.protocol = protocol;
        }
    }

    /**
     * One clip with its own key fields, collected by addClip and returned by getClips as the live
     * list.
     */
    public static class ClipInfo {
        private double duration;
        private int size;
        private String fileName;
        private int index;
        private String vkey;
        private String keyId;
        
        public String getKeyId() {
            return keyId;
        }
        public void setKeyId(String keyId) {
            this.keyId = keyId;
        }
        
        public void setSize(int size) {
            this.size = size;
        }
        public int getSize() {
            return size;
        }
        public String getVkey() {
            return vkey;
        }
        public void setVkey(String vkey) {
            this.vkey = vkey;
        }
        public double getDuration() {
            return duration;
        }
        public void setDuration(double duration) {
            this.duration = duration;
        }
        public String getFileName() {
            return fileName;
        }
        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
        public void setIndex(int index) {
            this.index = index;
        }
    }
    
    public static class DrmInfo {
        private boolean enabled;
        private int maxRetries;
        private int timeoutMs;
        private int bufferSize;
        private int cacheLevel;
        
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
        public void setMaxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
        }
        public void setTimeoutMs(int timeoutMs) {
            this.timeoutMs = timeoutMs;
        }
        public void setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
        }
        public void setCacheLevel(int cacheLevel) {
            this.cacheLevel = cacheLevel;
        }
    }
        
    /**
     * Has no setter, so getIndex returns 0.
     */
    private int index = 0;
    
    private String description;
    private int startTime;
    /**
     * Starts empty and grows only through addSegment or through callers changing the list
     * getSegments returns.
     */
    private ArrayList<Segment> segments = new ArrayList<>();
    private String fileUrl;
    private int downloadType;
    /**
     * Starts at 0; DownloadFacade reads it on failure and reports it through getErrorCode.
     */
    private int failureCode = 0;
    /**
     * Separate from totalBytes: TaskInfoAdapter reports totalBytes as the file size, not this
     * field.
     */
    private int fileSize = 0;
    // 视频的格式列表
    private ArrayList<Format> formats = new ArrayList<Format>();
    /**
     * fileVkey, coverUrl and playUrl return empty, not null, until set.
     */
    private String fileVkey = "";
    private String coverUrl = "";
    private String playUrl = "";
    private String copyright = "";
    /**
     * Set only by findFormatId: to "mp4" at the start of each call, then to the name on a match.
     */
    private String formatName;
    /**
     * Set directly through setFormatId and independent of the formats list; findFormatId does not
     * change it.
     */
    private int formatId;
    private int keyFetchMode;
    /**
     * Null until setBackupUrls; the array is returned as stored, not copied.
     */
    private String[] backupUrls;
    private int videoType;
    private int channel;
    private long totalBytes;
    /**
     * Written only by setTitle; TaskInfoAdapter's title comes from the first segment's vt, not
     * from this field.
     */
    private String title = "";
    private int chapterCount;
    private String cdnUrl;
    private String sourceUrl;
    private String bitrate;
    /**
     * Separate from failureCode, which is the code DownloadFacade reports.
     */
    private int errorCode;
    private int priority;
    /**
     * Kept as a double; TaskInfoAdapter truncates it to whole seconds.
     */
    private double durationSeconds;
    private String signature;
    private ArrayList<ClipInfo> clips = new ArrayList<>();
    private String errorMessage;
    private String exMsg;
    private String exInfo;
    private String xml;
    private DrmInfo drmInfo;

    public int getIndex() {
        return index;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public void setStartTime(int time) {
        this.startTime = time;
    }

    /**
     * Appends in call order; the first segment added becomes segment 0, used by the first-segment
     * methods and getFullUrl.
     */
    public void addSegment(Segment segment) {
        this.segments.add(segment);
    }

    public ArrayList<Segment> getSegments() {
        return segments;
    }

    public void setFileUrl(String fileurl) {
        this.fileUrl = fileurl;
    }

    /**
     * Null and empty both come back as the empty string, so callers can tell only that no url is
     * set.
     */
    public String getFileUrl() {
        return TextUtils.isEmpty(fileUrl) ? "" : fileUrl;
    }

    public int getDownloadType() {
        return downloadType;
    }

    /**
     * Value 3 makes isFinished true; TaskInfoAdapter also reports this value as the download type.
     */
    public void setDownloadType(int downloadType) {
        this.downloadType = downloadType;
    }

    public int getFailureCode() {
        return failureCode;
    }

    public void setFailureCode(int failureCode) {
        this.failureCode = failureCode;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * 添加视频画质格式
     */
    public void addFormat(Format format) {
        this.formats.add(format);
    }

    /**
     * 根据name获取规清晰度
     */
    public int findFormatId(String name) {
        // Reset on every call, so a failed lookup leaves formatName as "mp4" even if an earlier
        // call matched.
        this.formatName = "mp4";
        if (formats != null && name != null) {
            int count = formats.size();

            // The first match wins if names repeat. Example: with formats hd (id 3) and sd (id 2),
            // findFormatId("hd") returns 3 and sets formatName to "hd"; findFormatId("fhd") or a
            // null name returns 2 and leaves "mp4".
            for (int i = 0; i < count; i++) {
                Format format = formats.get(i);
                if (name.equals(format.getName())) {
                    this.formatName = name;
                    return format.getFormatId();
                }
            }
        }
        return 2;
    }

    public String getSelectedFormat() {
        // An empty list is treated as invalid and throws instead of returning null.
        if (formats == null || (formats != null && formats.size() == 0)) {
            throw new IllegalArgumentException("formatList is null, vinfo is not valiad!!");
        }
        // Returns the name of the first format with selected equal to 1; with none, it logs and
        // returns null.
        for (Format formatTemp : formats) {
            if (formatTemp.selected == 1) {
                return formatTemp.name;
            }
        }

        Log.e("VideoInfo", "no selected  format:");
        return null;
    }

    public int getSelectedFormatId() {
        if (formats == null || (formats != null && formats.size() == 0)) {
            throw new IllegalArgumentException("formatList is null, vinfo is not valiad!!");
        }
        // Same search as getSelectedFormat; with no selected format it returns 0, which cannot be
        // told apart from a selected format whose id is 0.
        for (Format formatTemp : formats) {
            if (formatTemp.selected == 1) {
                return formatTemp.formatId;
            }
        }

        Log.e("VideoInfo", "no selected  format:");
        return 0;
    }

    public String[] getBackupUrls() {
        return backupUrls;
    }

    public void setBackupUrls(String[] backupUrls) {
        this.backupUrls = backupUrls;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public String getFileVkey() {
        return fileVkey;
    }

    public void setFileVkey(String fileVkey) {
        this.fileVkey = fileVkey;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public int getFormatId() {
        return formatId;
    }

    public void setFormatId(int formatId) {
        this.formatId = formatId;
    }

    public int getKeyFetchMode() {
        return keyFetchMode;
    }

    public void setKeyFetchMode(int keyFetchMode) {
        this.keyFetchMode = keyFetchMode;
    }

    public int getVideoType() {
        return videoType;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setChapterCount(int c) {
        this.chapterCount = c;
    }

    public String getCdnUrl() {
        return cdnUrl;
    }

    public void setCdnUrl(String cdnUrl) {
        this.cdnUrl = cdnUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getBitrate() {
        return bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public void setErrorCode(int c) {
        this.errorCode = c;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public double getDurationSeconds() {
        return this.durationSeconds;
    }

    public void setDurationSeconds(double seconds) {
        this.durationSeconds = seconds;
    }

    public String getSignature() {
        return this.signature;
    }

    public void setSignature(String s) {
        this.signature = s;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setExMsg(String exMsg) {
        this.exMsg = exMsg;
    }

    public void setExInfo(String exInfo) {
        this.exInfo = exInfo;
    }

    public String getFirstSegmentUrl() {
        String url = null;
        if (segments.size() > 0) {
            // The first segment's CDN url, or null when there are no segments.
            url = getSegments().get(0).getCdnUrl();
        }
        return url;
    }

    public int getFirstSegmentVt() {
        int vt = 0;
        if (segments.size() > 0) {
            // Reads the first segment's vt field; 0 when there are no segments.
            vt = getSegments().get(0).getVt();
        }
        return vt;
    }

    public void addClip(ClipInfo clip) {
        clips.add(clip);
    }

    public ArrayList<ClipInfo> getClips() {
        return clips;
    }

    public boolean isFinished() {
        // Only download type 3 counts as finished.
        return downloadType == 3;
    }

    public String getFullUrl() {
        String url = null;
        if (segments.size() > 0) {
            Segment segment = segments.get(0);
            // The first segment's CDN url with its host's domain appended when a host is set; a null
            // CDN url plus a domain gives text starting with "null".
            url = segment.getCdnUrl();
            if (segment.getHost() != null) {
                url += segment.getHost().getDomain();
            }
        }
        return url;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public void setDrmInfo(DrmInfo drmInfo) {
        this.drmInfo = drmInfo;
    }
}
