package com.tencent.ktcp.vipsdk;

/**
 * Stand-in for the VIP account SDK's login record (com.tencent.ktcp.vipsdk.AccountBaseInfo): the
 * signed-in user's access token and when it expires.
 */
public class AccountBaseInfo {
    public String accessToken;
    /** Expiry time in ms since the epoch; 0 when unknown. */
    public long expireTime;
}
