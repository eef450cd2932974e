package com.tencent.ktcp.vipsdk;

import android.content.Context;
import android.text.TextUtils;

/**
 * Stand-in for the VIP account SDK's manager (com.tencent.ktcp.vipsdk.TencentVideoVipMgr), a sign-in
 * service. It keeps one login that the host sets, answers isTokenExpired from that login's expiry on
 * the calling thread, and Logout clears it. A token it does not hold, or a login without a known
 * expiry, cannot be checked and is answered with OnTokenExpiredFail.
 */
public class TencentVideoVipMgr {
    public static final int ERROR_UNKNOWN_TOKEN = 1;
    public static final int ERROR_NO_EXPIRY = 2;

    private static AccountBaseInfo sLogin;

    public interface OnTokenExpiredListener {
        void OnTokenExpiredSuc(boolean expired);

        void OnTokenExpiredFail(int errorCode);
    }

    /** Signs a user in (the host's part); null signs out. */
    public static synchronized void setLoginUserBaseInfo(Context context, AccountBaseInfo info) {
        sLogin = info;
    }

    /** The signed-in user, or null. */
    public static synchronized AccountBaseInfo getLoginUserBaseInfo(Context context) {
        return sLogin;
    }

    public static void isTokenExpired(Context context, String accessToken, OnTokenExpiredListener listener) {
        AccountBaseInfo login = getLoginUserBaseInfo(context);
        if (login == null || TextUtils.isEmpty(accessToken) || !accessToken.equals(login.accessToken)) {
            listener.OnTokenExpiredFail(ERROR_UNKNOWN_TOKEN);
        } else if (login.expireTime <= 0) {
            listener.OnTokenExpiredFail(ERROR_NO_EXPIRY);
        } else {
            listener.OnTokenExpiredSuc(System.currentTimeMillis() >= login.expireTime);
        }
    }

    public static synchronized void Logout(Context context) {
        sLogin = null;
    }
}
