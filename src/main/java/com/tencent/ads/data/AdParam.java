/*
 * Holds the request parameter names and values used by the ad code, as public static strings. Most
 * are compile-time constants: parameter keys such as "adtype", "guid" or "vid", some paired with a
 * matching _VALUE constant. A small set of non-final fields carries values that depend on the host
 * app. Their defaults are set first, then a static block replaces the whole set when AdSetting
 * reports the TV app. Callers read those non-final fields at run time, so they see whichever set
 * the class loaded with.
 */
package com.tencent.ads.data;

import com.tencent.ads.utility.AdSetting;

/**
 * 广告的参数
 */
public class AdParam {
    /**
     * The non-final fields from here down to AD_TYPE_SPONSOR_VALUE hold app-dependent values;
     * these initializers are only the defaults. Because the fields are not final, each read goes
     * through the class at run time and returns the value chosen by the static block below. Any
     * code with access can also reassign them.
     */
    public static String Ad_TYPE_PAUSE_VALUE = "WZ";
    
    public static String AD_TYPE_POSTROLL_VALUE = "WH";
    
    public static String AD_TYPE_MIDROLL_VALUE = "WC";
    
    public static String AD_TYPE_IVB_VALUE = "WI";
    
    public static String AD_TYPE_CORNER_SIGN_VALUE = "WJ";
    
    public static String FROM_VALUE = "5";
    
    public static String PLATFORM_VALUE = "10303";
    
    public static String AD_TYPE_LOADING_VALUE = "WL";
    
    public static String AD_TYPE_SPONSOR_VALUE = "WK";
    
    static {
        // Runs once, when the class is first initialized, and after the field initializers above
        // because it follows them in the source; moving it above those declarations would let the
        // initializers overwrite the TV values. AdSetting.getApp() must already return the right
        // app at that moment, since a later change does not re-run the block. Example: with TV,
        // FROM_VALUE becomes "7" and PLATFORM_VALUE "10603"; otherwise they stay "5" and "10303".
        if (AdSetting.getApp() == AdSetting.APP.TV) {
            FROM_VALUE = "7";
            PLATFORM_VALUE = "10603";
            AD_TYPE_LOADING_VALUE = "TL";
            Ad_TYPE_PAUSE_VALUE = "TZ";
            AD_TYPE_POSTROLL_VALUE = "TH";
            AD_TYPE_MIDROLL_VALUE = "TZC";
            AD_TYPE_IVB_VALUE = "TI";
            AD_TYPE_SPONSOR_VALUE = "TK";
            AD_TYPE_CORNER_SIGN_VALUE = "TJ";
        }
    }
    
    /**
     * 广告类型
     */
    public static final String ADTYPE                      = "adtype";
    /**
     * 广告类型暂停广告
     */
    public static final String ADTYPE_PAUSE_VALUE          = "1";
    /**
     * 广告类型后贴片广告
     */
    public static final String ADTYPE_POSTROLL_VALUE       = "3";
    /**
     * 广告类型前贴片广告
     */
    public static final String ADTYPE_VALUE                = "0";
    /**
     * From here the static final String fields are compile-time constants, so javac copies their
     * values into the calling code. Reading one of them does not initialize AdParam or run the
     * static block, and a changed value only takes effect in callers once they are recompiled.
     */
    public static final String V                           = "v";
    public static final String T                           = "t";
    public static final String PLATFORM                    = "platform";
    public static final String DEVICE                      = "device";
    public static final String TPID                        = "tpid";
    public static final String APPID                       = "appid";
    /**
     * 版本号
     */
    public static final String APPVERSION                  = "appversion";
    public static final String APPNAME                     = "appname";
    /**
     * IMEI
     */
    public static final String IMEI                        = "imei";
    public static final String L                           = "l";
    /**
     * 用户id
     */
    public static final String GUID                        = "guid";
    /**
     * 返回数据格式
     */
    public static final String OTYPE                       = "otype";
    /**
     * 请求的返回数据格式: xml
     */
    public static final String OTYPE_VALUE                 = "xml";
    /**
     * Key and value pairs follow one pattern: the bare name is the parameter key, and the _VALUE
     * constant is the fixed value sent with it. For example, TY gives "ty" with "web".
     */
    public static final String TY                          = "ty";
    public static final String TY_VALUE                    = "web";
    public static final String CLIP                        = "clip";
    public static final String CLIP_VALUE                  = "1";
    public static final String OPENID                      = "openid";
    /**
     * SDK 版本代码
     */
    public static final String SDKVERSION                  = "sdkversion";
    /**
     * 分辨率
     */
    public static final String RESOLUTION                  = "resolution";
    public static final String TARGET                      = "target";
    public static final String CKEY                        = "cKey";
    public static final String LIVE                        = "live";
    public static final String PF                          = "pf";
    /**
     * 序列号
     */
    public static final String REQUEST_ID                  = "requestid";
    /**
     * "appVer" and APPVERSION's "appversion" are separate keys that differ in case, so each must
     * be used exactly as written.
     */
    public static final String APPVER                      = "appVer";
    public static final String APPVER_VALUE                = "1.0";
    public static final String SDK_TYPE                    = "sdktype";

    /**
     * Paired with SDK_TYPE_VIDEO below as the two values for the "sdktype" key: "2" here and "1"
     * there.
     */
    public static final String SDK_TYPE_NON_VIDEO = "2";
    public static final String VIDS                       = "vids";
    public static final String STEP                        = "step";
    public static final String PRELOAD                     = "preload";
    public static final String PRELOAD_VALUE               = "1";
    public static final String QQ                          = "qq";
    public static final String CHID                        = "chid";
    /**
     * Holds the same string as CHID, so either name yields the key "chid".
     */
    public static final String PARAM_CHID                  = "chid";
    public static final String COVERID                     = "coverid";
    public static final String VID                         = "vid";
    public static final String MID                         = "mid";
    public static final String CID                         = "cid";
    public static final String LCOUNT                      = "lcount";
    public static final String PU                          = "pu";
    public static final String ZCINDEX                     = "zcindex";
    public static final String ACTID                       = "actid";

    public static final String OADID                       = "oadid";
    
    public static final String SDK_TYPE_VIDEO              = "1";

    
    /**
     * 曝光actid
     */
    public static final String ACTID_TYPE_BANNER_EXPOSURE  = "10305";
    
    /**
     * 点击actid
     */
    public static final String ACTID_TYPE_BANNER_CLICK     = "10306";
    
    /**
     * The ACTID_TYPE_ codes are numeric strings kept as text, so they can be concatenated into
     * requests without conversion.
     */
    public static final String ACTID_TYPE_DOWNLOAD_YYB     = "10183";
    
    public static final String ACTID_TYPE_DOWNLOAD_TOAST     = "10184";
    
    public static final String ACTID_TYPE_DOWNLOAD_NORMAL     = "10185";
    
    /**
     * 二跳落地页分享
     */
    public static final String ACTID_TYPE_LANDING_SHARE_JUMP  = "10233";
    
    public static final String ACTID_TYPE_PAGE             = "16001";
    
    public static final String ACTID_TYPE_STREAM_AD_VIDEO_START  = "10243";
    
    public static final String ACTID_TYPE_STREAM_AD_VIDEO_FINISH = "10244";
    
    public static final String PARAM_DOMAIN                = "domain";
    public static final String ENCRYPTVER                  = "encryptVer";
    public static final String ENCRYPTVER_VALUE            = "1.0";
    public static final String NETSTATUS                   = "netstatus";
    public static final String WIFINAME                    = "wifiName";
    public static final String ANDROIDID                   = "androidid";
    public static final String OSVERSION                   = "osversion";
    public static final String BRANDS                      = "brands";
    public static final String HWMODEL                     = "hwmodel";
    public static final String HWMACHINE                   = "hwmachine";
    public static final String SCREENSIZE                  = "screenSize";
    public static final String DTYPE                       = "dtype";
    public static final String MACADDRESS                  = "macaddress";
    public static final String SPEED                       = "speed";
    public static final String DURA                        = "dura";
    /**
     * Here the key string differs from the constant name ("mobileNetworkCode", and
     * "oauth_consumer_key" on the next line). Match on the string value, not on the field name.
     */
    public static final String SIMOPERATOR                 = "mobileNetworkCode";
    public static final String CONSUMERID                  = "oauth_consumer_key";
    public static final String ROUTERMACADDRESS            = "routerMacAddress";
    public static final String DEFN                        = "defn";
    public static final String ADAPTOR                     = "adaptor";
    /**
     * "ad_type" is a different key from ADTYPE's "adtype".
     */
    public static final String AD_TYPE                     = "ad_type";
    public static final String OPENUDID                    = "openudid";
    public static final String FROM                        = "from";
    public static final String TIMESTAMP                   = "timestamp";
    
}
