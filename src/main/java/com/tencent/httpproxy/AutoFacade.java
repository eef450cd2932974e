/*
 * Routes proxy engine calls to up to three delegates taken from ProxyManager by type: 2 for
 * non-P2P, 1 for P2P and 4 for DRM. init must run first, because it fills activeFacades, the list
 * that broadcast calls and record lookups walk; before init those calls do nothing. Each start
 * call stores the delegate that served it in facadeByPlayId, and most later per-play calls look it
 * up there. Live, TV, by-URL and tuning calls fetch the P2P delegate from ProxyManager directly
 * instead.
 */
package com.tencent.httpproxy;

import android.os.Looper;
import android.text.TextUtils;

import com.tencent.httpproxy.api.DownloadRecord;
import com.tencent.httpproxy.api.HttpParam;
import com.tencent.httpproxy.facade.AdvDownloadListener;
import com.tencent.httpproxy.facade.DownloadController;
import com.tencent.httpproxy.facade.MediaInfo;
import com.tencent.httpproxy.facade.ProxyStatus;
import com.tencent.qqlive.mediaplayer.util.MediaLog;
import com.tencent.updatelib.UpdateLibHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 自动分流
 */
public class AutoFacade implements ProxyEngine {

    /**
     * 下载组件使用接口
     */
    private ProxyEngine nonP2pFacade = null;
    private ProxyEngine p2pFacade = null;
    private ProxyEngine spareFacade = null;

    private ProxyEngine drmFacade = null;

    /**
     * Maps the value a delegate's start call returns (or the taskId, for TV plays) to the delegate
     * serving that play; only stopPlay and stopLivePlay remove entries.
     */
    private Map<Integer, ProxyEngine> facadeByPlayId = new HashMap<Integer, ProxyEngine>();
    /**
     * Filled in init in the order non-P2P, P2P, DRM; that order decides which delegate wins in
     * getDownloadRecord and in the record check of startPlayEx_V5.
     */
    private List<ProxyEngine> activeFacades = new ArrayList<ProxyEngine>();

    /**
     * Set on the first init and never cleared, so a second init logs and returns -1 without
     * touching any delegate.
     */
    private boolean initialized = false;

    @Override
    public synchronized int init(String downloadDir, String storageDir, String config, ArrayList<HttpParam> params) {
        if (initialized == true) {
            MediaLog.print(null, 31, 30, "AutoFacade", "重复初始化下载组件");
            return -1;
        }
        initialized = true;

        // A fresh list is built here, so only delegates found during this call are listed.
        activeFacades = new ArrayList<ProxyEngine>();

        // 非p2p 初始化
        nonP2pFacade = ProxyManager.getFacadeByType(2);
        if (nonP2pFacade != null) {
            MediaLog.print(null, 40, 30, "AutoFacade", "非P2P下载组件实例存在");
            // Listed before its own init runs, and the init result is ignored, so the delegate is
            // used even if its init fails.
            activeFacades.add(nonP2pFacade);
            nonP2pFacade.init(downloadDir, storageDir, config, params);
            // Only the non-P2P delegate starts a log client, on port 10002 with log size 2097152;
            // a failure is only logged and init still returns 0.
            boolean ret = nonP2pFacade.initLogClient(10002, 2097152);
            if (!ret)
                MediaLog.print(null, 434, 50, "AutoFacade", "unable to initialize log server.");
        }

        // p2p 初始化
        p2pFacade = ProxyManager.getFacadeByType(1);
        if (p2pFacade != null) {
            MediaLog.print(null, 47, 30, "AutoFacade", "P2P下载组件实例存在");
            activeFacades.add(p2pFacade);
            p2pFacade.init(downloadDir, storageDir, config, params);
        }

        // drm 初始化
        drmFacade = ProxyManager.getFacadeByType(4);
        if (drmFacade != null) {
            String soPath = UpdateLibHelper.getInstance().getModulePath("wasabi", "libWasabiJni.so");
            // DRM is used only when the update library reports a non-empty path for the wasabi JNI
            // module; otherwise drmFacade is kept but never listed, so no broadcast or lookup
            // reaches it.
            if (!TextUtils.isEmpty(soPath)) {
                MediaLog.print(null, 47, 30, "AutoFacade", "DRM_PROXY下载实例存在");
                activeFacades.add(drmFacade);
                drmFacade.init(downloadDir, storageDir, config, params);
            }
        }

        // Returns 0 even when no delegate exists and activeFacades stays empty.
        return 0;
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public void setUserData(List<HttpParam> userData) {
        if (userData == null || userData.size() == 0)
            return;

        // 这个函数没有playId 无法判断是要给那一个组件发送.
        for (int i = 0; i < activeFacades.size(); ++i) {
            activeFacades.get(i).setUserData(userData);
        }
    }

    @Override
    public void setCookie(String cookie) {
        for (int i = 0; i < activeFacades.size(); ++i) {
            activeFacades.get(i).setCookie(cookie);
        }
    }

    @Override
    public int startPlayEx_V5(int playId, String referUrl, String vid, String format, boolean seekAll,
                              boolean openMp4, String title, int fileFormat, Map<String, String> tokens) {
        int ret = 0;
        Class nonP2pClass = null;
        Class p2pClass = null;
        String fileName = null;
        // The record key is vid joined to format with a dot, so "v1" and "mp4" give
        // "v1.mp4"; when either is null, the lookup key is null.
        if (null == vid || null == format) {
            fileName = null;
        } else {
            fileName = vid + "." + format;
        }
        // Both delegate classes are looked up by name, so routing works when either package is
        // absent; a missing class only prints a stack trace and leaves its Class null.
        try {
            nonP2pClass = Class.forName("com.tencent.nonp2pproxy.DownloadFacade");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            p2pClass = Class.forName("com.tencent.p2pproxy.DownloadFacade");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Delegates are asked in list order, and the first that already holds a record for the
        // vid.format name takes the play; for example, a non-P2P record for "v1.mp4" wins over
        // P2P.
        for (int i = 0; i < activeFacades.size(); ++i) {
            DownloadRecord record = activeFacades.get(i).getDownloadRecord(fileName);
            if (null != record) {
                // Sets ProxyManager's player type to 1 or 2 from the delegate's runtime class; a
                // DRM delegate matches neither branch and leaves the type unchanged.
                if (p2pClass != null && p2pClass.isInstance(activeFacades.get(i))) {
                    ProxyManager.setPlayerType(1);
                } else if (nonP2pClass != null && nonP2pClass.isInstance(activeFacades.get(i))) {
                    ProxyManager.setPlayerType(2);
                }

                ret = activeFacades.get(i).startPlayEx_V5(playId, referUrl, vid, format, seekAll, openMp4, title,
                        fileFormat, tokens);

                // The delegate's return value, not the caller's playId, becomes the key, so later
                // per-play calls must pass the value this method returns.
                facadeByPlayId.put(ret, activeFacades.get(i));
                return ret;
            }
        }

        // 没有下载过的视频
        ProxyEngine facade = ProxyManager.selectFacade("", vid, "");
        if (facade == null) {
            ret = 0;
        } else {
            ret = facade.startPlayEx_V5(playId, referUrl, vid, format, seekAll, openMp4, title, fileFormat,
                    tokens);
            facadeByPlayId.put(ret, facade);
        }
        return ret;
    }

    @Override
    public String startPlayMutliPlay(String url) {
        // Uses the P2P delegate stored by init and returns an empty string, not null, when it is
        // absent.
        if (p2pFacade != null) {
            return p2pFacade.startPlayMutliPlay(url);
        } else {
            MediaLog.print(null, 30, 30, "AutoFacade", "无p2p组件实例，返回空字符串");
            return "";
        }
    }

    @Override
    public void stopPlay(int playId) {
        // Event 16 goes to every listed delegate before the stop, not only to the one serving the
        // play.
        pushEvent(16);
        ProxyEngine facade = facadeByPlayId.get(playId);
        if (facade != null) {
            facade.stopPlay(playId);
            // Because the entry is removed after the stop, a second stopPlay for the same id falls
            // through to the P2P delegate from ProxyManager.
            facadeByPlayId.remove(playId);
        } else {
            facade = ProxyManager.getFacadeByType(1);
            if (facade != null)
                facade.stopPlay(playId);
        }
    }

    @Override
    public void prepareMP4(int playId) {
        ProxyEngine facade = facadeByPlayId.get(playId);
        if (facade != null) {
            facade.prepareMP4(playId);
        }
    }

    @Override
    public String buildPlayURLMP4(int playId, boolean block) {
        // As in the other per-play lookups here, an id that was never started or was already
        // stopped returns null without reaching a delegate.
        ProxyEngine facade = facadeByPlayId.get(playId);
        if (facade != null) {
            return facade.buildPlayURLMP4(playId, block);
        } else {
            return null;
        }
    }

    @Override
    public String buildCaptureImageURLMP4(int playId, boolean block) {
        ProxyEngine facade = facadeByPlayId.get(playId);
        if (facade != null) {
            return facade.buildCaptureImageURLMP4(playId, block);
        } else {
            return null;
        }
    }

    @Override
    public int getErrorCode(int playId) {
        // The error code is read from the delegate that owns the play; an unmapped id, as in
        // stopPlay, goes to the P2P delegate.
        ProxyEngine facade = facadeByPlayId.get(playId);
        if (facade == null)
            facade = ProxyManager.getFacadeByType(1);
        if (facade != null) {
            return facade.getErrorCode(playId);
        } else {
            // 0 is returned only when there is neither a mapped delegate nor a P2P delegate.
            return 0;
        }
    }

    @Override
    public MediaInfo getVideoInfo(int playId) {
        // Any Throwable from the delegate becomes null; a non-null result is wrapped in
        // VideoInfoDelegate rather than returned as is.
        try {
            ProxyEngine facade = facadeByPlayId.get(playId);
            if (facade != null) {
                MediaInfo videoInfo = facade.getVideoInfo(playId);
                if (videoInfo != null)
                    return new VideoInfoDelegate(videoInfo);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean isLocalVideo(int playId) {
        ProxyEngine facade = facadeByPlayId.get(playId);
        if (facade != null) {
            return facade.isLocalVideo(playId);
        } else {
            return false;
        }
    }

    @Override
    public long getCurrentOffset(int playId) {
        ProxyEngine facade = facadeByPlayId.get(playId);
        if (facade != null) {
            return facade.getCurrentOffset(playId);
        } else {
            return 0;
        }
    }

    @Override
    public long getTotalOffset(int playId) {
        ProxyEngine facade = facadeByPlayId.get(playId);
        if (facade != null) {
            return facade.getTotalOffset(playId);
        } else {
            return 0;
        }
    }

    @Override
    public void pushEvent(int event) {
        // The try wraps the whole loop, so a delegate that throws stops delivery to every delegate
        // after it in the list.
        try {
            for (int i = 0; i < activeFacades.size(); ++i) {
                activeFacades.get(i).pushEvent(event);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public DownloadRecord getDownloadRecord(String fileName) {
        DownloadRecord record = null;
        for (int i = 0; i < activeFacades.size(); ++i) {
            // Unlike pushEvent, each delegate has its own try here, so a throwing delegate is
            // skipped and the next is still asked; the first non-null record is returned.
            try {
                record = activeFacades.get(i).getDownloadRecord(fileName);
            } catch (Throwable e) {
                e.printStackTrace();
                continue;
            }

            if (record != null) {
                return record;
            }
        }
        return null;
    }

    @Override
    public void setAdvDownloadListener(AdvDownloadListener l) {
        for (int i = 0; i < activeFacades.size(); ++i) {
            activeFacades.get(i).setAdvDownloadListener(l);
        }
    }

    @Override
    public void setPlayListener(DownloadController listener) {
        for (int i = 0; i < activeFacades.size(); ++i) {
            activeFacades.get(i).setPlayListener(listener);
        }
    }

    @Override
    public ProxyStatus getTimecostReport(int playId) {
        ProxyEngine facade = facadeByPlayId.get(playId);
        if (facade != null) {
            return facade.getTimecostReport(playId);
        } else {
            return null;
        }
    }

    @Override
    public String getCurrentPlayCDNURL() {
        return "";
    }
    @Override
    public void setOpenApi(String openId, String openKey, String via, String pf) {
        for (int i = 0; i < activeFacades.size(); ++i) {
            activeFacades.get(i).setOpenApi(openId, openKey, via, pf);
        }
    }
    @Override
    public int getDWType() {
        // Uses the delegate for ProxyManager's current player type, which startPlayEx_V5 sets when
        // it routes by an existing record; returns -1 when no delegate exists for that type.
        ProxyEngine facade = ProxyManager.getFacadeByType(ProxyManager.getPlayerType());
        if (facade == null) {
            MediaLog.print(null, 1452, 30, "AutoFacade", "getOfflineFacade()返回为null");
            return -1;
        } else {
            return facade.getDWType();
        }
    }
    
    

    @Override
    public String[] buildPlayURLMP4Back(int playId) {
        ProxyEngine facade = facadeByPlayId.get(playId);
        if (facade != null) {
            return facade.buildPlayURLMP4Back(playId);
        } else {
            return null;
        }
    }

    @Override
    public void initHandler(Looper looper) {
        // The looper goes to the P2P and non-P2P delegates straight from ProxyManager, whether or
        // not init ran; the DRM delegate never receives it.
        ProxyEngine facade = ProxyManager.getFacadeByType(1);
        if (facade != null) {
            facade.initHandler(looper);
        }

        facade = ProxyManager.getFacadeByType(2);
        if (facade != null) {
            facade.initHandler(looper);
        }
    }

    @Override
    public boolean initLogClient(int port, long logSize) {
        // Always returns false, since the log client is started only on the non-P2P delegate
        // during init.
        return false;
    }

    @Override
    public void setPlayDataError(int playId, int errcode) {
        // This local shadows the field. This method and those after it fetch the P2P delegate from
        // ProxyManager on every call, never from facadeByPlayId.
        ProxyEngine p2pFacade = ProxyManager.getFacadeByType(1);
        if (p2pFacade != null) {
            p2pFacade.setPlayDataError(playId, errcode);
        }
    }

    @Override
    public int startPlayTV(int dataId, String vid, String referer, boolean isOfflineDownload, String vinfoXml,
                           long taskId, long startTime, long endTime, int taskType) {
        int ret = 0;
        ProxyEngine p2pFacade = ProxyManager.getFacadeByType(1);
        if (p2pFacade != null) {
            ret = p2pFacade.startPlayTV(dataId, vid, referer, isOfflineDownload, vinfoXml, taskId, startTime,
                    endTime, taskType);
            // Converts taskId to an int key through its decimal string; a value outside int
            // range makes parseInt throw NumberFormatException after the TV play has already
            // started.
            int taskKey = Integer.parseInt(Long.toString(taskId));
            // TV plays are keyed by taskId, not by the returned value.
            facadeByPlayId.put(taskKey, p2pFacade);
        } else {
            // -1 means no P2P delegate exists; no map entry is made.
            ret = -1;
        }
        return ret;
    }

    @Override
    public int startLivePlay(String url, String sdkVersion, String cmdId, int channel, String wifiInfo) {
        int ret = 0;
        ProxyEngine p2pFacade = ProxyManager.getFacadeByType(1);
        if (p2pFacade != null) {
            ret = p2pFacade.startLivePlay(url, sdkVersion, cmdId, channel, wifiInfo);
            // Mapped under the returned id so stopLivePlay can remove it; with no P2P delegate, 0
            // is returned.
            facadeByPlayId.put(ret, p2pFacade);
        }
        return ret;
    }

    @Override
    public void stopLivePlay(int playId) {
        ProxyEngine p2pFacade = ProxyManager.getFacadeByType(1);
        if (p2pFacade != null) {
            p2pFacade.stopLivePlay(playId);
            // The entry is removed only when a P2P delegate exists; otherwise any mapping for the
            // id stays.
            facadeByPlayId.remove(playId);
        }

    }

    @Override
    public int setLiveLibraryPath(String p2pSoPath) {
        ProxyEngine p2pFacade = ProxyManager.getFacadeByType(1);
        if (p2pFacade != null) {
            // Any Throwable while setting the library path becomes -1, the same value as a missing
            // P2P delegate.
            try {
                return p2pFacade.setLiveLibraryPath(p2pSoPath);
            } catch (Throwable e) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    @Override
    public int StartPlayByUrl(int playId, int p2pType, int channelNum, String url, String offlinePath,
                              int type, String bsData) {
        int ret = 0;
        ProxyEngine p2pFacade = ProxyManager.getFacadeByType(1);
        if (p2pFacade != null) {
            ret = p2pFacade.StartPlayByUrl(playId, p2pType, channelNum, url, offlinePath, type, bsData);
            // Mapped under the returned value, as in startPlayEx_V5; unlike startLivePlay, a
            // missing P2P delegate gives -1.
            facadeByPlayId.put(ret, p2pFacade);
        } else {
            ret = -1;
        }
        return ret;
    }

    @Override
    public void SetIsCharge(int playId, boolean isCharge) {
        ProxyEngine p2pFacade = ProxyManager.getFacadeByType(1);
        if (p2pFacade != null) {
            // Throwables from SetIsCharge, SetGuid and SetPlayTime are dropped without logging, so
            // callers see no difference from success.
            try {
                p2pFacade.SetIsCharge(playId, isCharge);
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public void SetGuid(int playId, String guid) {
        ProxyEngine p2pFacade = ProxyManager.getFacadeByType(1);
        if (p2pFacade != null) {
            try {
                p2pFacade.SetGuid(playId, guid);
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public void SetPlayTime(int playId, int playTime, int timesOfP2pFail) {
        ProxyEngine p2pFacade = ProxyManager.getFacadeByType(1);
        if (p2pFacade != null) {
            try {
                p2pFacade.SetPlayTime(playId, playTime, timesOfP2pFail);
            } catch (Throwable e) {
            }
        }

    }

    @Override
    public int GetDownloadSpeed(int playId, int playerType) {
        ProxyEngine p2pFacade = ProxyManager.getFacadeByType(1);
        if (p2pFacade != null) {
            try {
                return p2pFacade.GetDownloadSpeed(playId, playerType);
            } catch (Throwable e) {
            }
        }
        // -1 covers both a missing P2P delegate and a delegate that threw.
        return -1;
    }

}
