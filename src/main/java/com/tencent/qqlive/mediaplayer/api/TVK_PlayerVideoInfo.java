package com.tencent.qqlive.mediaplayer.api;

/**
 * The video to open: vid (for live the channel id), cid, the play type (1 live, 2 VOD) and
 * whether the play is charged.
 */
public class TVK_PlayerVideoInfo {
    /**
     * The defaults are empty strings and VOD. The setters do no checks, so setVid(null) stores
     * null.
     */
    private String vid = "";
    private String cid = "";
    private int playType = 2;
    private boolean needCharge = false;
    private String reportExtraInfo = "";

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getVid() {
        return vid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getCid() {
        return cid;
    }

    public void setPlayType(int playType) {
        this.playType = playType;
    }

    public int getPlayType() {
        return playType;
    }

    /**
     * Defaults to false, so a play is uncharged unless set.
     */
    public void setNeedCharge(boolean needCharge) {
        this.needCharge = needCharge;
    }

    public boolean isNeedCharge() {
        return needCharge;
    }

    public void setReportExtraInfo(String info) {
        reportExtraInfo = info;
    }
}
