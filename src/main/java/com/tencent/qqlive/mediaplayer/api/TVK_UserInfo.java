package com.tencent.qqlive.mediaplayer.api;

/**
 * The signed-in user a play is made for: the login cookie sent with the play-info requests and
 * the open-API login handed to the download proxy.
 */
public class TVK_UserInfo {

    /**
     * QQ is the only login type and also the default.
     */
    public enum LOGINTYPE {
        LOGIN_QQ
    }

    /**
     * These start as "" rather than null. A user never given a cookie or open-API login therefore
     * sends empty values.
     */
    private String loginCookie = "";
    private LOGINTYPE loginType = LOGINTYPE.LOGIN_QQ;
    private String openId = "";
    private String accessToken = "";
    private String appId = "";
    private String pf = "";

    public void setLoginCookie(String cookie) {
        loginCookie = cookie;
    }

    public String getLoginCookie() {
        return loginCookie;
    }

    public void setLogintype(LOGINTYPE type) {
        loginType = type;
    }

    /**
     * All four open-API fields are replaced together, and a null argument is stored as is.
     */
    public void setOpenApi(String openId, String accessToken, String appId, String pf) {
        this.openId = openId;
        this.accessToken = accessToken;
        this.appId = appId;
        this.pf = pf;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAppId() {
        return appId;
    }

    public String getPf() {
        return pf;
    }
}
