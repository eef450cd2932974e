/*
 * Turns each startTask call into a vkey fetch. It builds the request from the call's arguments
 * plus the cookie and user fields stored earlier, registers a one-shot callback under a fresh
 * request id, and passes both to VkeyManager. The callback stores the returned VideoInfo (and, on
 * failure, its failure code) under the task id it receives, tells the controller from
 * setController, then releases itself. The query methods read those stored infos; the other
 * download-style methods return fixed values or do nothing.
 */
package com.tencent.qqlive.mediaplayer.download;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.tencent.httpproxy.facade.DownloadController;
import com.tencent.httpproxy.facade.MediaInfo;
import com.tencent.httpproxy.facade.AdvDownloadListener;
import com.tencent.httpproxy.facade.ProxyFacade;
import com.tencent.httpproxy.facade.ProxyStatus;
import com.tencent.qqlive.mediaplayer.util.MediaLog;

import java.util.Map;

/**
 * 该类只提供获取播放地址的功能
 *
 */

public class DownloadFacade implements ProxyFacade {
    /**
     * Read by startTask at call time, so setUserInfo affects only requests started after it.
     */
    private String openId = "";
    private String pf = "";
    private String openKey = "";
    private String via = "";
    /**
     * Filled only by setDataDir and put on every request startTask builds; empty until then.
     */
    private String cookie = "";
    /**
     * Pending callbacks keyed by request id; an entry lives from startTask until releaseCallback
     * runs for that id on success, failure or cancelTask.
     */
    private SparseArray<DownloadCallback> callbacks = new SparseArray<>();
    /**
     * Holds the error code stored from a failed fetch's info; getErrorCode reads it back.
     */
    private SparseIntArray errorCodes = new SparseIntArray();
    /**
     * Infos keyed by the task id a callback receives, read by getFilePath, getUrls, getMediaInfo
     * and getPlayInfo; nothing in this class removes them.
     */
    private SparseArray<VideoInfo> videoInfos = new SparseArray<>();
    private static DownloadFacade instance;
    /**
     * Shared across calls and only grows; startTask increments it before use, so the first id
     * handed out is 20001.
     */
    private static int requestSeq = 20000;

    public static synchronized DownloadFacade getInstance() {
        if (instance == null) {
            instance = new DownloadFacade();
        }
        return instance;
    }

    @Override
    public String getFilePath(int taskId, boolean isGetRedirect) {
        // Empty string when the id has no info, and also when the stored info has no file url,
        // since getFileUrl maps null to empty.
        VideoInfo info = videoInfos.get(taskId);
        return info != null ? info.getFileUrl() : "";
    }

    @Override
    public String[] getUrls(int taskId) {
        VideoInfo info = videoInfos.get(taskId);
        return info != null ? info.getBackupUrls() : null;
    }

    @Override
    public int getErrorCode(int taskId) {
        // SparseIntArray.get returns 0 for an absent key, so ids that succeeded, or whose failure
        // carried no info, report 0.
        Integer code = errorCodes.get(taskId);
        return code != null ? code : 0;
    }

    @Override
    public MediaInfo getMediaInfo(int taskId) {
        // For an unknown id the adapter wraps null, unlike getPlayInfo, which returns null.
        VideoInfo info = videoInfos.get(taskId);
        return new TaskInfoAdapter(info);
    }

    /**
     * Receives results from the callbacks; it may stay null, in which case results are only
     * stored.
     */
    private DownloadController listener;

    @Override
    public void setController(DownloadController listener) {
        this.listener = listener;
    }

    @Override
    public ProxyStatus getPlayInfo(int taskId) {
        VideoInfo info = videoInfos.get(taskId);
        return info != null ? new ProxyStatusAdapter(info) : null;
    }

    @Override
    public void setDataDir(String cookie) {
        this.cookie = cookie;
    }

    @Override
    public int startTask(int type, String url, String vid, String format, boolean needPay, boolean trial, String definition
            , int callType, Map<String, String> cgiParams) {
        // Bumped first so this call's id is the new value; it is both the callbacks key and the
        // value startTask returns.
        requestSeq++;
        DownloadCallback callback = new DownloadCallback() {
            @Override
            public void onSuccess(int taskId, VideoInfo info) {
                // Stores the info before notifying, so a controller that queries getFilePath or
                // getMediaInfo from setMediaInfo already sees it.
                videoInfos.put(taskId, info);
                TaskInfoAdapter mediaInfo = new TaskInfoAdapter(info);
                if (listener != null) {
                    listener.setMediaInfo(taskId, mediaInfo);
                }
                releaseCallback(taskId);
            }

            @Override
            public void onFailure(int taskId, int errno, VideoInfo vinfo) {
                // With a null info nothing is stored, so getErrorCode stays 0 and only errno
                // reaches the controller.
                if (vinfo != null) {
                    videoInfos.put(taskId, vinfo);
                    // The failure info's failure code is what getErrorCode later returns for this id.
                    errorCodes.put(taskId, vinfo.getFailureCode());
                    MediaLog.print("DownloadFacadeOnlyGetUrl.java", 0, 10, "MediaPlayerMgr",
                            "getUrlCallBack, onFailure: " + vinfo.getErrorMessage());
                }
                if (listener != null) {
                    listener.setSegment(taskId, errno);
                }
                releaseCallback(taskId);
            }
        };
        // Registered before fetch so that a callback invoked during fetch still finds its own
        // entry to release.
        callbacks.put(requestSeq, callback);
        VkeyRequest request;
        // The user is attached only once setUserInfo has supplied a non-empty open key.
        if (!TextUtils.isEmpty(openKey)) {
            VkeyRequest.OpenApiUser user = new VkeyRequest.OpenApiUser(openId, openKey, via, pf);
            request = new VkeyRequest.VkeyRequestBuilder(vid).setSourceType(type).setReferer(url).setNeedPay
                    (needPay).setCookie(cookie).setTrial(trial).setFormatId(definition).setUser(user)
                    .setExtraParams(cgiParams).setPriority(0).build();
        } else {
            request = new VkeyRequest
                    .VkeyRequestBuilder(vid).setSourceType(type).setReferer(url).setNeedPay(needPay).setCookie
                    (cookie).setTrial(trial).setFormatId(definition).setExtraParams(cgiParams).setPriority(0).build();
        }
        VkeyManager.getInstance().fetch(requestSeq, request, callback);
        return requestSeq;
    }

    @Override
    public void setUserInfo(String openId, String openKey, String via, String pf) {
        this.openId = openId;
        this.openKey = openKey;
        this.via = via;
        this.pf = pf;
    }

    @Override
    public String getRedirectUrl(String taskId) {
        return null;
    }

    @Override
    public int getVersion() {
        return 3;
    }

    @Override
    public void cancelTask(int taskId) {
        // Only releases the callback; the info and error code already stored for the id stay
        // readable.
        releaseCallback(taskId);
    }

    @Override
    public void deleteTask(int taskId) {
    }

    @Override
    public boolean isComplete(int taskId) {
        return false;
    }

    @Override
    public long getDownloadedSize(int taskId) {
        return 0;
    }

    @Override
    public long getTotalSize(int taskId) {
        return 0;
    }

    @Override
    public String getUrl(int taskId, boolean isRedirect) {
        return null;
    }

    @Override
    public void setCallback(AdvDownloadListener callback) {
    }

    /**
     * Marks the callback cancelled before dropping it; a second call for the same id finds nothing
     * and does nothing.
     */
    private void releaseCallback(int taskId) {
        DownloadCallback callback = callbacks.get(taskId);
        if (callback != null) {
            callback.cancel();
            callbacks.delete(taskId);
        }
    }

    @Override
    public void resumeTask(int taskId) {
    }

    @Override
    public int openUrl(String url, String sdkVersion, String cmdId, int channel, String wifiInfo) {
        return 0;
    }

    @Override
    public int createTask(int taskId, int p2pType, int channelNum, String url, String offlinePath, int type, boolean isCharge, String guid, int playTime, int timesOfP2pFail, String bsData) {
        return 0;
    }

    @Override
    public int getTaskState(int taskId, int playerType) {
        return 0;
    }

    @Override
    public void setTaskUrl(int taskId, String guid) {
    }
}
