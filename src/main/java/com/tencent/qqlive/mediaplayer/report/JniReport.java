/*
 * Collects per-playback statistics for a native stat library through JniStatistic. Setters keep
 * some values in fields and, only when the library loaded, forward them as keyed int, long, string
 * or time entries; reportNow then sends what the native side has gathered to a URL. The static
 * loadSucceed flag gates every forwarding call, and each of these calls discards any Throwable, so
 * a missing library turns them into no-ops. Apart from that, addRecord and toSummaryString keep an
 * in-memory list of up to 16 playback segments. Many methods are synchronized on the instance, but
 * addRecord, clearRecords and several setters are not.
 */
package com.tencent.qqlive.mediaplayer.report;

import android.text.TextUtils;

import com.tencent.qqlive.api.JniStatistic;
import com.tencent.qqlive.mediaplayer.config.TencentVideo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class JniReport implements Serializable {
    private static final long serialVersionUID = -4230208944569370501L;

    public static String statDomain = "mdevstat.player.example";
    public static String statDomainBackup = "bkmdevstat.player.example";
    /**
     * Gates every forwarding call in this class. When false, nothing reaches JniStatistic and
     * reportNow returns -1.
     */
    private static boolean loadSucceed = false;

    private long  lastTime;

    private long          reqTime;
    /**
     * These two-slot arrays are handed to JniStatistic.getTimeVal by fillTimeVal to be filled, and
     * resetAll zeroes them.
     */
    private long[]        loadTimes      = new long[2];
    /**
     * Holds playback segment strings for toSummaryString; addRecord caps it at 16 entries.
     */
    private ArrayList<String> reportItems = new ArrayList<String>();
    private long          stepTime;
    private long          netTime;
    private long[]        playTimes      = new long[2];
    private long          startTime;
    private long[]        elapsedTimes   = new long[2];
    private long          totalTime;
    private long          dataLen;
    private long[]        dataTimes      = new long[2];
    private long[]        bufferTimes    = new long[2];
    private long[]        seekTimes      = new long[2];
    private long[]        cgiTimes       = new long[2];

    /**
     * This public map is not read or written by any method here, and resetAll does not clear it.
     */
    public Map<Integer, Integer> counters = new HashMap<Integer, Integer>();

    private int reportType;
    private String errorMsg;
    private int errorCode;
    private String sourceUrl;
    private String playerType;
    private String sessionId;
    private  String videoId;
    private int netState;
    private int networkType;

    public static boolean isLoadSucceed() {
        return loadSucceed;
    }

    public static void setLoadSucceed(boolean succeed) {
        loadSucceed = succeed;
    }

    static {
        // Reads the native library state once, when the class loads. Because the flag is static,
        // setLoadSucceed later changes it for all instances.
        loadSucceed = JniStatistic.isLoadSucceed();
    }

    public void addRecord(int beginTime, int endTime, int bufferStart, int bufferCount, int totalBufferTime,
            int isPlayFlag, int multiplierSpeedFlag, int userActionFlag) {
        // Records past the 16th are dropped until clearRecords empties the list. Each record is
        // eight numbers joined by underscores, so (0, 5000, 1200, 2, 800, 1, 0, 0) becomes
        // 0_5000_1200_2_800_1_0_0.
        if (reportItems.size() < 16) {
            StringBuilder sbInfo = new StringBuilder();
            sbInfo.append(beginTime).append("_").append(endTime).append("_").append(bufferStart).append("_");
            sbInfo.append(bufferCount).append("_").append(totalBufferTime).append("_");
            sbInfo.append(isPlayFlag).append("_").append(multiplierSpeedFlag).append("_");
            sbInfo.append(userActionFlag);
            String info = sbInfo.toString();
            reportItems.add(info);
        }
    }

    public synchronized void setSessionId(String id) {
        // The id is kept in the field even when the library is absent; only the forwarding depends
        // on loadSucceed.
        sessionId = id;
        try {
            if (loadSucceed) {
                setStringKv((short) 10, id);
            }
        } catch (Throwable t) {
        }
    }

    public synchronized void setVideoUrl(String videoUrl) {
        // Empty urls are not forwarded, and nothing is kept in a field, unlike setSourceUrl.
        if (loadSucceed && !TextUtils.isEmpty(videoUrl)) {
            setStringKv((short) 6, videoUrl);
        }
    }

    public synchronized void setDeviceInfo(String devInfo) {
        if (loadSucceed && !TextUtils.isEmpty(devInfo)) {
            setStringKv((short) 61, devInfo);
        }
    }

    public synchronized void setNetworkInfo(String netInfo) {
        if (loadSucceed && !TextUtils.isEmpty(netInfo)) {
            setStringKv((short) 34, netInfo);
        }
    }

    public synchronized void setReportType(int reportType) {
        this.reportType = reportType;
        if (loadSucceed) {
            setIntKv((short) 11, reportType);
        }
    }

    public synchronized long getStartTime() {
        return startTime;
    }

    public synchronized long[] getElapsedTimes() {
        // Returns the live array, not a copy, so a caller's writes change this instance's data.
        // The same holds for the other array getters.
        return elapsedTimes;
    }

    public synchronized void setStartTime(long startTime) {
        this.startTime = startTime;
        try {
            if (loadSucceed) {
                // JniStatistic fills elapsedTimes at the moment the start time is set.
                fillTimeVal(elapsedTimes);
            }
        } catch (Throwable t) {
        }
    }

    public synchronized long[] getDataTimes() {
        return dataTimes;
    }

    public synchronized long getLastTime() {
        return this.lastTime;
    }

    /**
     * Wraps each record in brackets and separates records with underscores, so two records give
     * [a]_[b] and an empty list gives an empty string.
     */
    public String toSummaryString() {
        StringBuilder sbInfo = new StringBuilder();
        int size = reportItems.size();
        String item = null;
        for (int i = 0; i < size; i++) {
            if (sbInfo.length() != 0) {
                sbInfo.append('_');
            }
            item = reportItems.get(i);
            sbInfo.append("[").append(item).append("]");
        }
        return sbInfo.toString();
    }

    /**
     * 清空操作记录
     * */
    public void clearRecords() {
        if (reportItems != null)
            reportItems.clear();
    }

    public synchronized long getStepTime() {
        return stepTime;
    }

    public synchronized long[] getBufferTimes() {
        return bufferTimes;
    }

    public synchronized long getDataLen() {
        return dataLen;
    }

    public synchronized long[] getSeekTimes() {
        return seekTimes;
    }

    public synchronized void setDataLen(long dataLen) {
        this.dataLen = dataLen;
        if (loadSucceed) {
            fillTimeVal(seekTimes);
        }

    }

    public synchronized void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        if (loadSucceed) {
            setIntKv((short) 211, errorCode);
        }
    }

    public synchronized void setErrorInfo(String msg) {
        if (loadSucceed) {
            // The message is not kept in a field, and setStringKv drops a null or empty message.
            setStringKv((short) 222, msg);
        }
    }

    public void setNetworkType(int type) {
        this.networkType = type;
        if (loadSucceed) {
            setIntKv((short) 213, type);
        }
    }

    public void setNetState(int netState) {
        this.netState = netState;
        if (loadSucceed) {
            setIntKv((short) 214, netState);
        }
    }

    public synchronized void setSourceUrl(String url) {
        this.sourceUrl = url;
        if (loadSucceed) {
            setStringKv((short) 217, url);
        }

    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        if (loadSucceed) {
            setStringKv((short) 219, errorMsg);
        }
    }

    public void setPlayerType(String playerType) {
        // A null or empty type becomes "0" both in the field and in the forwarded value, so the
        // native side gets a non-empty string.
        if (TextUtils.isEmpty(playerType)) {
            this.playerType = "0";
        } else {
            this.playerType = playerType;
        }
        if (loadSucceed) {
            setStringKv((short) 218, this.playerType);
        }
    }

    public void setCommand(short cmd) {
        try {
            if (loadSucceed) {
                JniStatistic.setCommand(cmd);
            }
        } catch (Throwable t) {
        }
    }

    public long getNetTime() {
        return netTime;
    }

    public long[] getPlayTimes() {
        return playTimes;
    }

    public void setNetTime(long netTime) {
        this.netTime = netTime;
        if (loadSucceed) {
            fillTimeVal(playTimes);
        }
    }

    public long getReqTime() {
        return reqTime;
    }

    public long[] getLoadTimes() {
        return loadTimes;
    }

    public void setReqTime(long reqTime) {
        this.reqTime = reqTime;
        if (loadSucceed) {
            fillTimeVal(loadTimes);
        }
    }

    public void setAppName(String appName) {
        if (loadSucceed) {
            setStringKv((short) 9, appName);
        }
    }

    public synchronized void setVideoId(String videoId) {
        // An empty id leaves the previously stored videoId in place rather than clearing it.
        if (!TextUtils.isEmpty(videoId)) {
            this.videoId = videoId;
            if (loadSucceed) {
                setStringKv((short) 7, videoId);
            }
        }
    }

    public synchronized void setFrameCount(int count) {
        // Zero or negative counts are ignored.
        if (count > 0) {
            if (loadSucceed)
                setIntKv((short) 25, count);
        }
    }

    public synchronized long getTotalTime() {
        return totalTime;
    }

    public synchronized long[] getCgiTimes() {
        return cgiTimes;
    }

    /**
     * Zeroes only the timing fields and arrays. The string fields, reportItems, counters and the
     * native store stay as they are, which is why clearRecords and clearStats are separate calls.
     */
    public synchronized void resetAll() {
        reqTime = 0;
        netTime = 0;
        startTime = 0;
        stepTime = 0;
        dataLen = 0;
        totalTime = 0;
        lastTime = 0;
        clearArray(loadTimes);
        clearArray(playTimes);
        clearArray(elapsedTimes);
        clearArray(bufferTimes);
        clearArray(seekTimes);
        clearArray(cgiTimes);
        clearArray(dataTimes);
    }

    public static void clearArray(long[] array) {
        if (array != null) {
            Arrays.fill(array, 0);
        }
    }

    /**
     * Each forwarder checks loadSucceed again itself, so callers may use it directly. Any
     * Throwable from the native call is discarded.
     */
    public void setIntKv(short key, int value) {
        try {
            if (loadSucceed) {
                JniStatistic.setIntKV(key, value);
            }
        } catch (Throwable t) {
        }
    }

    public void setLongKv(short key, long value) {
        try {
            if (loadSucceed) {
                JniStatistic.setLongKV(key, value);
            }
        } catch (Throwable t) {
        }
    }

    public void setStringKv(short key, String value) {
        try {
            // Null or empty strings are never forwarded.
            if (loadSucceed && !TextUtils.isEmpty(value)) {
                JniStatistic.setStringKV(key, value);
            }
        } catch (Throwable t) {
        }
    }

    public void fillTimeVal(long[] buffer) {
        try {
            if (loadSucceed) {
                JniStatistic.getTimeVal(buffer);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * This method is static and passes no instance handle to JniStatistic, so every JniReport
     * writes into the same native state.
     */
    public static void setTimeVal(short command, long index, long timeVal) {
        try {
            if (loadSucceed) {
                JniStatistic.setTimeVal(command, index, timeVal);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Returns the native report's result, or -1 when the library is not loaded or the call throws.
     * The last argument is the stat timeout configured in TencentVideo, separate from the timeout
     * parameter.
     */
    public int reportNow(String url, short timeout) {
        try {
            if (loadSucceed) {
                return JniStatistic.report(url, timeout, false, TencentVideo.getStaTimeout());
            }
        } catch (Throwable t) {
        }

        return -1;
    }

    public void clearStats() {
        try {
            if (loadSucceed) {
                JniStatistic.clear();
            }
        } catch (Throwable t) {
        }
    }

    public static void setTime(short key) {
        try {
            if (loadSucceed) {
                JniStatistic.setTime(key);
            }
        } catch (Throwable t) {
        }
    }
}
