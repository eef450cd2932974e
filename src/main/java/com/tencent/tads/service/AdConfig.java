/*
 * Keeps the ad SDK's runtime configuration in one lazily created singleton. Its fields start from
 * built-in defaults and are then overwritten from a private SharedPreferences store. On the first
 * getInstance, updateSp reads the stored strings and parses, range-checks or falls back for each
 * setting. A later update call fetches an XML document on a background thread;
 * updateSharedPreferences copies its nodes into the store and commits, then updateSp runs again so
 * the fields show the new values. The same thread then checks for a newer patch, re-initialises
 * the Countly monitoring client and prunes the image and video caches. Host names are built at
 * class load, and a TV build with a client domain replaces them with hosts under that domain.
 */
package com.tencent.tads.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.tencent.ads.mma.api.Countly;
import com.tencent.ads.network.InternetService;
import com.tencent.ads.service.AdPatchHelper;
import com.tencent.ads.service.AdPing;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.AdVideoCache;
import com.tencent.ads.utility.ImageCache;
import com.tencent.ads.utility.SystemUtil;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.utility.XmlParser;
import com.tencent.tads.main.AdPatchManager;
import com.tencent.tads.main.SLog;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * 管理从服务器更新的Config文件
 */
public class AdConfig {
    
    private boolean isTrueViewAllowed = false;// 是否允许true view
    private int trueViewSkipPos = 5;          // 在第几秒点击进入skip状态
    private int trueViewThreshold = 180;      // 进入针对时间长视频的trueview的时长配置, 单位s
    /**
     * Starts from the app-level setting, so it has a value before any config is read. updateSp
     * turns it off only when the stored value is "false" in any letter case.
     */
    private boolean isSupportRichMedia = AppAdConfig.getInstance().isSupportRichMedia();   // 是否支持动画
    /**
     * updateSp accepts only 1 here; any other stored number is normalised to 0, and a non-numeric
     * value leaves the current value alone.
     */
    private int pvType = 0;                   // pv类型，0：按照图片url，1：按照pvid
    private int impressionCount = 10;         // 展示曝光次数
    private int impressionRatio = 50;         // 部分上报次数占比 1-100
    private int impressionUnit = 100;         // 部分上报个数基数
    private int adFreeInterval = 600;                // 两次弹片的时间间隔
    private boolean isOpenAd = true;                 // 是否开启广告, 此广告包括pre/mid/post
    private boolean isOpenSplash = true;             // 是否打开开屏广告功能
    private boolean isOpenClick = true;              // 是否打开点击跳转详情页或第三方页面
    private boolean isOpenCache = false;             // 是否打开广告发送投放前获取图片并缓存
    private boolean isOpenSkip = true;               // 是否打开广告发送跳过button
    private boolean isUseWebp=true;                  //是否使用WEBP

    /**
     * Comes straight from the store with no parsing, so an empty string is a valid value and means
     * no custom text.
     */
    private String skipAdText = DEFAULT_SKIP_AD_TEXT; // 跳过广告的提示文本

    /**
     * Parsed case-insensitively in updateSp; with no stored value it stays true.
     */
    private boolean enableCellularOffline=true;     // 移动网络是否使用离线视频

    private int clickShowTime = 1;            // 用户点击后，用于展示跳转页面的时间，单位second
    private int reportRate=100;               // 监控数据上报采样率
    private int frequency=0;                  //p1页面请求AIDurl的时间间隔
    private int loopPreFrequency=0;           //loop前贴的主动请求间隔,单位second
    /**
     * Its default is "1" on phones and "3" on TV, chosen in updateSp before the stored value is
     * read.
     */
    private int adaptor=1;                    // session适配配置

    /**
     * Each URL field starts from its DEFAULT_ constant and is reassigned by updateSp from the
     * store. The constant is used only when the key is absent, so a stored empty string is kept as
     * is.
     */
    private String adidUrl = DEFAULT_ADID_URL;
    private String oidUrl = DEFAULT_OID_URL;
    private String mediaUrl = DEFAULT_MEDIA_URL;
    private String monitorUrl = DEFAULT_MONITOR_URL;
    private String configUrl = DEFAULT_CONFIG_URL;
    private String exceptionUrl = DEFAULT_EXCEPTION_URL;
    private String freqUrl = DEFAULT_FREQ_URL;
    private String templateUrl = DEFAULT_TEMPLATE;

    /**
     * updateSp falls back to a TV-specific default URL on TV builds and to this phone default
     * elsewhere; updateMma passes the final value to the Countly client.
     */
    private String mmaConfig = DEFAULT_MMACONFIG;
    private String adToast = DEFAULT_AD_TOAST;

    private boolean isUseMma = true;
    private boolean isUseDownloaderSDK = false;
    private boolean isAllNetworkAd = false;
    private boolean enableVideoCache = true;        // 视频缓存开关
    private boolean enableWhyme = false;            // 产品的内部功能，当前设置了关闭
    private boolean enableLoopPre = false;          // 大片的循环前贴轮播 (频繁配置开关)
    private boolean enableLoop = false;             // 影子的循环前贴轮播 (频繁配置开关)
    /**
     * Passed to AdVideoCache.updateCacheFiles together with maxVideoCacheCount after every config
     * fetch in which enableVideoCache is true.
     */
    private int videoCacheExpiredTime = 21;         // 视频广告缓存的过期时长
    private int maxVideoCacheCount = 30;            // 视频广告缓存保留的上限个数 默认是30个
    private int vidPlayInterval = 600;              // vid 播放间隔 单位s 点播
    private int liveVidPlayInterval = 600;          // vid 播放间隔 单位s 直播
    

    private String feedback = DEFAULT_FEEDBACK;
    private String updateUrl = DEFAULT_UPDATEURL;
    private String patchReportUrl = DEFAULT_PATCH_REPORT_URL;

    /**
     * updateSp reads this key with a null default, so when nothing is stored the initial 180 stays
     * rather than being re-parsed from a constant.
     */
    private int duration = 180;

    private boolean fullscreen = false;

    private String secclick = DEFAULT_SECCLICK;

    private boolean testuser = false;

    /**
     * Expressed in seconds; update multiplies it by 1000 and compares it with the milliseconds
     * since lastUpdateTime to decide whether a fetch is due.
     */
    private int expiredtime = 7200;

    private String version = DEFAULT_VERSION;

    /**
     * Passed to the 402 feedback ping when parsing a fetched config fails, and persisted by
     * setSoid.
     */
    private String soid = "";

    /**
     * The only float setting; updateSp falls back to 1.0 when the stored text does not parse as a
     * float.
     */
    private float pertimeout = 1.0f;

    private int totaltimeout = 3;

    private int magicNum = 12345;

    private int platform = 10303;

    private String clientVer = DEFAULT_CLIENTVER;
    private String encryptVer = DEFAULT_ENCRYPTVER;

    /**
     * Milliseconds, unlike most other intervals here, which are in seconds.
     */
    private int splashWait = 1000;                      // 开屏广告最小持续时间 单位 ms
    private boolean useSplashCPM = true;                // 是否使用CPM 开屏计费

    private int cacheExpiredTime = 7;                   // 广告缓存过期时长
    private int splashInterval = 600;                   // 开屏广告请求间隔时间, 在区分直播、点播的情况下使用
    private int channelInterval = 600;                  // 帧广告请求间隔时间, 在区分直播、点播的情况下使用
    private int monitorInterval = 180;                  // 存在曝光/点击数据的时间间隔,单位s
    private int wwanTimeout = 30;                       // 移动网络超时
    private int wifiTimeout = 30;                       // WIFI网络超时
    private boolean isByGet = true;                     // 曝光/点击上报使用GET方式
    /**
     * Read from the store under the splashDeviceLevel key; its default is 21 on phones and 11 on
     * TV.
     */
    private int deviceLevel = 21;                         // 用于视频下载的设备档次
    private String defn = "shd";
    
    private String mindUrl = DEFAULT_MIND_URL;
    private String clickUrl = DEFAULT_CLICK_URL;
    private String exposureUrl = DEFAULT_EXPOSURE_URL;
    private String lviewUrl = DEFAULT_LVIEW_URL;
    private String picMonitorUrl = DEFAULT_PIC_MONITOR_URL;
    
    /**
     * Maps a channel id to its list of ad types. updateSp replaces the whole map on each run, so
     * callers holding the old map do not see later changes.
     */
    private HashMap<String, ArrayList<String>> reportChannelType;
    /**
     * Maps a regex to a URL, filled from the h5_resource setting. updateSp only adds or overwrites
     * entries, so a regex that drops out of a later config stays in this map.
     */
    private HashMap<String, String> h5_resources = new HashMap<String, String>();
    
    
    /**
     * Wall-clock milliseconds, persisted under PARAM_ADPLAY_TIME so the value survives a restart
     * and is reloaded by updateSp.
     */
    private long lastAdPlayTime;                    // 上次广告展示的时间
    /**
     * Set from the updateTime key that updateSharedPreferences writes on every successful parse;
     * zero when no config has been stored yet, which makes the first update call fetch.
     */
    private long lastUpdateTime;                    // 上次更新广告的时间
    private long lastLoopPreAdPlayTime;              // 上次循环前贴广告播放时间
    /**
     * Stays null until init runs with a non-null Utils.CONTEXT; every read and write below goes
     * through it.
     */
    private SharedPreferences mPreferences;
    /**
     * Patch id and MD5 live only in memory. They are set at the end of a successful parse and read
     * by updatePatch on the same update thread.
     */
    private String patchId;
    private String patchMd5;
    
    private boolean autoPlay = true;                // 自动播放还是手动播放
    
    /**
     * Created once under the class lock in getInstance; all callers share this one object and its
     * fields.
     */
    private static AdConfig mAdConfig = null;

    private static final String TAG = "AdConfig";

    /**
     * These DEFAULT_ strings are the fallbacks passed to getString in updateSp, so each one
     * applies only when its key is missing from the store.
     */
    private static final String DEFAULT_CLIENTVER = "1.0"; // 默认clientVer
    private static final String DEFAULT_ENCRYPTVER = "1.0";// 默认encryptVer

    private static final String DEFAULT_IMPRESSION_COUNT = "10";    // 默认曝光次数
    private static final String DEFAULT_IMPRESSION_RATIO = "50";   //默认部分上报次数占比为50%
    private static final String DEFAULT_IMPRESSION_UNIT = "100";    //默认部分上报个数基数为100
    private static final String DEFAULT_AD_FREE_INTERVAL = "600";  // 默认两次弹片的时间间隔
    private static final String DEFAULT_OPEN_AD = "true";  // 默认打开广告
    private static final String DEFAULT_OPEN_CLICK = "true";  //默认打开点击跳转
    private static final String DEFAULT_OPEN_CACHE = "false";  // 广告发送投放前获取图片并缓存
    private static final String DEFAULT_OPEN_SKIP = "true";    // 广告发送跳过button
    private static final String DEFAULT_SKIP_AD_TEXT = "";    // 跳过广告的提示文本，默认不设置
    private static final String DEFAULT_CLICK_SHOWTIME = "1"; //点击跳转时展示落地页的时间
    private static final String DEFAULT_REPORT_RATE = "100";  // 默认采样率1/100
    private static final String DEFAULT_FREQUENCY = "0";    //默认p1页面请求AIDurl的时间间隔为0
    private static final String DEFAULT_LOOP_PRE_FREQUENCY = "600";    //默认 大片的循环播放分发 时间间隔
    private static final String DEFAULT_TOTALTIMEOUT = "3";    //默认aid请求超时时间
    private static final String DEFAULT_PERTIMEOUT = "1.0";    //默认aid请求间隔时间
    private static final String DEFAULT_DURATION = "180";      //默认PRE播放180s之后显示skip
    private static final String DEFAULT_FULLSCREEN = "false";  //默认视频播放结果关闭
    private static final String DEFAULT_TESTUSER = "false";    //默认无测试用户信息
    private static final String DEFAULT_EXPIREDTIME = "7200";  //默认aid配置文件缓存时间为2小时
    private static final String DEFAULT_MAGICNUM = "12345";    //默认magicnum
    private static final String DEFAULT_PLATFORM = "10303";    //默认platform
    private static final String DEFAULT_ALL_NETWORK_AD = "false"; //默认不下载大广告
    private static final String DEFAULT_CACHE_EXPIRED_TIME = "7"; //默认广告缓存过期时长
    private static final String DEFAULT_SPLASH_AD_INTERVAL = "600";  // 默认开屏广告请求间隔时间
    private static final String DEFAULT_CHANNEL_AD_INTERVAL = "600";   // 默认帧广告请求间隔时间
    private static final String DEFAULT_MONITOR_INTERVAL = "180";      // 默认曝光/点击数据上报时间间隔 s
    private static final String DEFAULT_WWAN_TIMEOUT = "30";            // 默认广告请求超时间隔 s
    /**
     * Used as the toast text when the server sends no adToast node.
     */
    private static final String DEFAULT_AD_TOAST = "版权方不让跳过广告，臣妾也无奈啊";
    private static final String DEFAULT_VIDEO_CACHE_EXPIRED_TIME = "21"; // 默认视频缓存过期时长
    private static final String DEFAULT_MAX_VIDEO_CACHE_COUNT = "30"; // 默认视频广告缓存最大个数
    private static final String DEFAULT_VERSION = "";
    
    private static final boolean DEFAULT_TRUEVIEW_ALLOWED = false;
    private static final int DEFAULT_TRUEVIEW_SKIP_POS = 5;
    private static final int DEFAULT_TRUEVIEW_THRESHOLD = 180;

    /**
     * The name of the private preferences file; changing it orphans every value already stored
     * under the old name.
     */
    private static final String SP_NAME = "ads.service.AdConfiguration";

    /**
     * The PARAM_ strings are store keys. updateSharedPreferences writes under them and updateSp
     * reads them back, so a key must match on both sides or the value silently falls back to its
     * default.
     */
    private static final String PARAM_IMPRESSION_COUNT = "impressionCount";
    private static final String PARAM_PV_TYPE = "pv_type";
    private static final String PARAM_IMPRESSION_RATIO = "impressionRatio";
    private static final String PARAM_IMPRESSION_UNIT = "impressionUnit";
    private static final String PARAM_AD_FREE_INTERVAL = "adFreeInterval";
    private static final String PARAM_OPEN_AD = "ad";
    private static final String PARAM_OPEN_SPLASH = "splash";
    private static final String PARAM_ENABLE_WHYME = "enableWhyme";
    private static final String PARAM_ENABLE_LOOP_PRE = "enableLoopPre";
    private static final String PARAM_ENABLE_LOOP = "enableLoop";
    private static final String PARAM_VID_PLAY_INTERVAL = "vidPlayInterval";
    private static final String PARAM_LIVE_VID_PLAY_INTERVAL = "liveVidPlayInterval";
    private static final String PARAM_OPEN_CLICK = "click";
    private static final String PARAM_OPEN_CACHE = "cache";
    private static final String PARAM_OPEN_SKIP = "skip";
    private static final String PARAM_SKIP_AD_TEXT = "skipAdText";
    private static final String PARAM_CLICK_SHOWTIME = "showtime";
    private static final String PARAM_REPORT_RATE = "report";
    private static final String PARAM_FREQUENCY = "frequency";  
    private static final String PARAM_LOOP_PRE_FREQUENCY = "loopPreFrequency";
    private static final String PARAM_PERTIMEOUT = "pertimeout";
    private static final String PARAM_TOTALTIMEOUT = "totaltimeout";
    private static final String PARAM_ADAPTOR = "enableLviewAdaptor";
    private static final String PARAM_DURATION = "duration";
    /**
     * The key text must match both the XML path in updateSharedPreferences and the read in
     * updateSp, because values are stored and found by this exact string.
     */
    private static final String PARAM_FULLSCREEN = "fullsreen";
    private static final String PARAM_USEMMA = "usemma";
    private static final String PARAM_FEATURE_LIST="featurelist";
    private static final String PARAM_USEDOWNLOADERSDK = "usedownloaderSDK";
    private static final String PARAM_ALL_NETWORK_AD = "allNetworkAd";
    private static final String PARAM_TESTUSER = "testuser";
    private static final String PARAM_HLS = "hls";
    private static final String PARAM_TIMESTAMP_URL = "timestamp";
    private static final String PARAM_MEDIA_URL = "mediahls";
    private static final String PARAM_ADID_URL = "adid";
    private static final String PARAM_MONITOR_URL = "log";
    private static final String PARAM_CONFIG_URL = "config";
    private static final String PARAM_EXCEPTION_URL = "exceptionurl";
    private static final String PARAM_OID_URL = "oid";
    private static final String PARAM_FREQ_URL="freqUrl";
    private static final String PARAM_SECCLICK = "secclick";
    private static final String PARAM_CLIENTVER = "clientVer";
    private static final String PARAM_COOKIE = "cookie";
    private static final String PARAM_ENCRYPTVER = "encryptVer";
    private static final String PARAM_VERSION = "version";
    private static final String PARAM_SOID = "";
    private static final String PARAM_UPDATEURL = "updateurl";
    private static final String PARAM_PATCH_REPORT_URL = "patchReportUrl";
    private static final String PARAM_FEEDBACK = "feedback";
    private static final String PARAM_MMACONFIG="mmaconfig";
    private static final String PARAM_TEMPLATE = "template";
    private static final String PARAM_PLATFORM="platform";
    private static final String PARAM_EXPIREDTIME = "expiredtime";
    private static final String PARAM_MAGICNUM = "magicNum";
    private static final String PARAM_EXPOSURE_URL = "exposureUrl";
    private static final String PARAM_CLICK_URL = "clickUrl";
    private static final String PARAM_MIND_URL="mindUrl";
    private static final String PARAM_LVIEW_URL="lviewUrl";
    private static final String PARAM_PIC_MONITOR_URL="monitorUrl";
    private static final String PARAM_MONITOR_RANGE = "monitoringRange";
    private static final String PARAM_SPLASH_AD_INTERVAL = "splashAdInterval";
    private static final String PARAM_CHANNEL_AD_INTERVAL = "channelAdInterval";
    private static final String PARAM_MONITOR_INTERVAL = "monitorInterval";
    private static final String PARAM_WWAN_TIMEOUT = "wwanRequestTimeout";
    private static final String PARAM_CACHE_EXPIRED_TIME = "cacheExpiredTime";
    private static final String PARAM_AD_TOAST = "adToast";
    /**
     * Stored from the XML node /root/controller/deviceLevel, so the store key and the server node
     * name differ here.
     */
    private static final String PARAM_SPLASH_DEVICE_LEVEL = "splashDeviceLevel";
    private static final String PARAM_SPLASH_DEFN = "splashDefn";
    private static final String PARAM_OFFLINE_CPD_RULE = "offline_cpd_rule";//移动网络cpd投放策略
    /**
     * Holds a long, unlike most keys, which hold strings; it is written on each successful parse
     * and by setVersion("-1").
     */
    private static final String PARAM_UPDATE_TIME = "updateTime";           // 广告配置更新时间
    private static final String PARAM_ADPLAY_TIME = "adplayTime";           // 广告播放时间
    private static final String PARAM_LOOP_PRE_AD_PLAY_TIME = "loopPrePlayTime";    // 循环前贴广告播放时间
    private static final String PARAM_AUTO_PLAY = "auto_play";
    private static final String PARAM_USE_SPLASH_CPM = "useSplashCPM";
    private static final String PARAM_H5_RESOURCE = "h5_resource";
    
    private static final String PARAM_TRUEVIEW_ALLOWED = "trueViewAllowed";
    private static final String PARAM_SPLASH_WAIT = "splashWait";
    private static final String PARAM_TRUEVIEW_SKIP_POS = "trueViewSkipPos";
    private static final String PARAM_TRUEVIEW_THRESHOLD = "trueViewThreshold";
    private static final String PARAM_RICH_MEDIA_SUPPORT = "richMdeidSupport";
    
    private static final String PARAM_VIDEO_CACHE_EXPIRED_TIME = "videoCacheExpiredTime"; // 视频缓存过期时长
    private static final String PARAM_MAX_VIDEO_CACHE_COUNT = "maxVideoCacheCount"; // 视频广告缓存上限
    private static final String PARAM_ENABLE_VIDEO_CACHE= "enableVideoCache";   // 是否开启视频缓存
    private static final String PARAM_ENABLE_CELLULAR_OFFLINE = "enableCellularOffline";

//对外封装的腾讯域名, 此域名升级时或改域名时需要一起更新   
    private static String QQ_DOMAIN = ".qq.com";
    /**
     * These hosts are not final because the static block below may reassign them before the
     * dependent constants further down are computed.
     */
    private static String L_QQ_DOMAIN = ".l" + QQ_DOMAIN;
    private static String VIDEO_QQ_DOMAIN = ".video" + QQ_DOMAIN;
    private static String T_DOMAIN = "t" + L_QQ_DOMAIN;
    private static boolean isDomainSet = false;
    private static String P_DOMAIN="http://p" + L_QQ_DOMAIN;
    private static String C_DOMAIN="http://c" + L_QQ_DOMAIN;
    private static String NEWS_DOMAIN = "http://news" + L_QQ_DOMAIN;

    // TV 端可通过客户端配置的域名替换默认域名
    static {
        // Static initialisers run in source order, so this block runs after the default host
        // strings above and before the final host and URL constants below, which therefore pick up
        // any replaced values. For example, CLIENT_DOMAIN "example.com" becomes ".example.com",
        // QQ_DOMAIN ".play.example.com" and T_DOMAIN "t-l.play.example.com".
        String domain = AdSetting.CLIENT_DOMAIN;
        if(AdSetting.getApp() == AdSetting.APP.TV) {
            if(!TextUtils.isEmpty(domain)) {
                isDomainSet = true;
                // Adds a leading dot so a domain given with or without it yields the same hosts.
                if(!domain.startsWith(".")) {
                    domain = "." + domain;
                }
                QQ_DOMAIN = ".play" + domain;
                // On TV the "l" host takes the bare client domain, not the ".play" form used by
                // the other hosts.
                L_QQ_DOMAIN = ".l" + domain;
                VIDEO_QQ_DOMAIN = ".play" + domain;
                T_DOMAIN = "t-l" + QQ_DOMAIN;
                P_DOMAIN="http://p-l" + QQ_DOMAIN;
                C_DOMAIN="http://c-l" + QQ_DOMAIN;
                NEWS_DOMAIN = "http://news-l" + QQ_DOMAIN;
            }
        }
    }

    /**
     * Computed after the static block, so with the example client domain above this becomes
     * "lives.l.example.com".
     */
    private static final String LIVES_DOMAIN = "lives" + L_QQ_DOMAIN;

    private static final String LIVEP_DOMAIN = "livep" + L_QQ_DOMAIN;
    
    private static final String DP3_DOMAIN = "dp3" + QQ_DOMAIN;

    private static final String VV_DOMAIN = "vv" + VIDEO_QQ_DOMAIN;

    private static final String AID_DOMAIN = "aid" + VIDEO_QQ_DOMAIN;
    
    /**
     * A literal constant, so it does not depend on the domain block.
     */
    private static final String DEFAULT_TEMPLATE="http://b.gtimg.com/";
    private static final String DEFAULT_EXCEPTION_URL = "http://" + DP3_DOMAIN + "/exception/";
    private static final String DEFAULT_MONITOR_URL = "http://" + DP3_DOMAIN + "/qqvideo/?";
    private static final String DEFAULT_CONFIG_URL = "http://" + DP3_DOMAIN + "/dynamic/?get_type=videosdk&platform=android";
    private static final String DEFAULT_FEEDBACK ="http://" + DP3_DOMAIN + "/confstat/?setconf=videosdk";
    private static final String DEFAULT_UPDATEURL = "http://" + DP3_DOMAIN + "/dynamic/?";
    private static final String DEFAULT_PATCH_REPORT_URL = "http://" + DP3_DOMAIN + "/patch/?";
    private static final String DEFAULT_MMACONFIG = "http://" + DP3_DOMAIN + "/dynamic/?get_type=videosdk&platform=android_static_mma";
    private static final String DEFAULT_MMACONFIG_TV = "http://" + DP3_DOMAIN + "/dynamic/?get_type=videosdk&platform=atv_static_mma";
    private static final String DEFAULT_OID_URL = "http://" + LIVES_DOMAIN + "/livemsg?";
    private static final String DEFAULT_FREQ_URL = "http://" + LIVEP_DOMAIN + "/livemsg?o=169";
    private static final String DEFAULT_SECCLICK = "http://" + T_DOMAIN + "/?t=s";
    private static final String DEFAULT_MEDIA_URL = "http://" + VV_DOMAIN + "/getvmind?";
    /**
     * Built from AID_DOMAIN at class load, so this is the host the ad-id request uses until the
     * server sends an adid URL.
     */
    private static final String DEFAULT_ADID_URL = "http://" + AID_DOMAIN + "/fcgi-bin/aid?";
    private static final String DEFAULT_EXPOSURE_URL=P_DOMAIN + "/p"  + "?";
    private static final String DEFAULT_CLICK_URL=C_DOMAIN + "/lclick" + "?busi=ping&";    //监测点击url
    private static final String DEFAULT_MIND_URL ="http://" + T_DOMAIN + "/ping?t=s";
    private static final String DEFAULT_LVIEW_URL = NEWS_DOMAIN + "/app?";
    private static final String DEFAULT_PIC_MONITOR_URL = "http://" + DP3_DOMAIN + "/qqnews/?";

    /**
     * Private so every caller goes through getInstance and shares one configuration.
     */
    private AdConfig() {
    }

    /**
     * 获取单例对象
     */
    public static synchronized AdConfig getInstance() {
        // The check and init run under the class lock, so two threads calling at once still create
        // and load only one instance.
        if (mAdConfig == null) {
            mAdConfig = new AdConfig();
            mAdConfig.init();
        }

       
        return mAdConfig;
    }

    /**
     * Utils.CONTEXT has to be set before the first getInstance call; otherwise no store is opened
     * and the fields keep their declared defaults.
     */
    private void init() {
        if (Utils.CONTEXT != null) {
            mPreferences = Utils.CONTEXT.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            updateSp();
        }
    }

    /**
     * Copies one parsed config document into the store, then reloads the fields. Every edit is
     * staged on one editor and written only by the commit at the end, so a parse error discards
     * the whole update rather than leaving a partial config behind.
     */
    public void updateSharedPreferences(Document doc) {
        SharedPreferences.Editor e = mPreferences.edit();
        try {
            // A missing node yields null, and putString with a null value removes the key, so
            // updateSp falls back to the default for that setting. A missing expiredtime or ad
            // node throws instead, which aborts the update.
            e.putString(PARAM_EXPIREDTIME, getNodeTextValue(doc, "/root/config/expiredtime"));
            String tempUrl = getNodeTextValue(doc, "/root/config/updateurl");
            // Unlike the other values, an invalid or missing updateurl is not written, so the
            // previously stored update URL stays in effect.
            if (URLUtil.isValidUrl(tempUrl))
                e.putString(PARAM_UPDATEURL, tempUrl);
            e.putString(PARAM_PATCH_REPORT_URL, getNodeTextValue(doc, "/root/config/patchReportUrl"));
            e.putString(PARAM_FEEDBACK, getNodeTextValue(doc, "/root/config/feedback"));
            e.putString(PARAM_MMACONFIG, getNodeTextValue(doc, "/root/config/mmaconfig"));
            e.putString(PARAM_PLATFORM, getNodeTextValue(doc, "/root/ckey/platform"));
            e.putString(PARAM_CLIENTVER, getNodeTextValue(doc, "/root/ckey/clientVer"));
            e.putString(PARAM_ENCRYPTVER, getNodeTextValue(doc, "/root/ckey/encryptVer"));
            e.putString(PARAM_MAGICNUM, getNodeTextValue(doc, "/root/ckey/magicNum"));
            e.putString(PARAM_IMPRESSION_COUNT, getNodeTextValue(doc, "/root/controller/impressionCount"));
            e.putString(PARAM_PV_TYPE, getNodeTextValue(doc, "/root/controller/pvType"));
            e.putString(PARAM_IMPRESSION_RATIO, getNodeTextValue(doc, "/root/controller/impressionRatio"));
            e.putString(PARAM_IMPRESSION_UNIT, getNodeTextValue(doc, "/root/controller/impressionUnit"));
            e.putString(PARAM_AD_FREE_INTERVAL, getNodeTextValue(doc, "/root/controller/adFreeInterval"));
            e.putString(PARAM_OPEN_AD, getNodeTextValue(doc, "/root/controller/ad"));
            e.putString(PARAM_OPEN_SPLASH, getNodeTextValue(doc, "/root/controller/splash"));
            e.putString(PARAM_VID_PLAY_INTERVAL, getNodeTextValue(doc, "/root/controller/vidPlayInterval"));
            e.putString(PARAM_LIVE_VID_PLAY_INTERVAL, getNodeTextValue(doc, "/root/controller/liveVidPlayInterval"));
            e.putString(PARAM_OPEN_CLICK, getNodeTextValue(doc, "/root/controller/click"));
            e.putString(PARAM_OPEN_SKIP, getNodeTextValue(doc, "/root/controller/skip"));
            e.putString(PARAM_SKIP_AD_TEXT, getNodeTextValue(doc, "/root/controller/skipAdText"));
            e.putString(PARAM_OPEN_CACHE, getNodeTextValue(doc, "/root/controller/cache"));
            e.putString(PARAM_REPORT_RATE, getNodeTextValue(doc, "/root/controller/report"));
            e.putString(PARAM_CLICK_SHOWTIME, getNodeTextValue(doc, "/root/controller/showtime"));
            e.putString(PARAM_FREQUENCY, getNodeTextValue(doc, "/root/controller/frequency"));
            e.putString(PARAM_LOOP_PRE_FREQUENCY, getNodeTextValue(doc, "/root/controller/loopPreFrequency"));
            e.putString(PARAM_ADAPTOR, getNodeTextValue(doc, "/root/controller/enableLviewAdaptor"));
            e.putString(PARAM_FULLSCREEN, getNodeTextValue(doc, "/root/controller/fullsreen"));
            e.putString(PARAM_TESTUSER, getNodeTextValue(doc, "/root/controller/testuser"));
            e.putString(PARAM_PERTIMEOUT, getNodeTextValue(doc, "/root/controller/pertimeout"));
            e.putString(PARAM_TOTALTIMEOUT, getNodeTextValue(doc, "/root/controller/totaltimeout"));
            e.putString(PARAM_DURATION, getNodeTextValue(doc, "/root/controller/duration"));
            e.putString(PARAM_USEMMA, getNodeTextValue(doc, "/root/controller/usemma"));
            e.putString(PARAM_FEATURE_LIST, getNodeTextValue(doc, "/root/controller/featurelist"));
            e.putString(PARAM_USEDOWNLOADERSDK, getNodeTextValue(doc, "/root/controller/usedownloderSDK"));
            e.putString(PARAM_ALL_NETWORK_AD, getNodeTextValue(doc, "/root/controller/allNetworkAd"));
            e.putString(PARAM_TIMESTAMP_URL, getNodeTextValue(doc, "/root/server/timestamp"));
            e.putString(PARAM_MEDIA_URL, getNodeTextValue(doc, "/root/server/mediahls"));
            e.putString(PARAM_ADID_URL, getNodeTextValue(doc, "/root/server/adid"));
            e.putString(PARAM_OID_URL, getNodeTextValue(doc, "/root/server/oid"));
            e.putString(PARAM_EXCEPTION_URL, getNodeTextValue(doc, "/root/server/exceptionurl"));
            e.putString(PARAM_MONITOR_URL, getNodeTextValue(doc, "/root/server/log"));
            e.putString(PARAM_FREQ_URL,getNodeTextValue(doc,"/root/server/frequency"));
            e.putString(PARAM_HLS, getNodeTextValue(doc, "/root/server/hls"));
            e.putString(PARAM_SECCLICK, getNodeTextValue(doc, "/root/server/secclick"));
            e.putString(PARAM_TEMPLATE, getNodeTextValue(doc, "/root/server/template"));

            // The video cache values are stored as strings and parsed in updateSp; the flag is
            // accepted as "true" in any letter case.
            e.putString(PARAM_ENABLE_VIDEO_CACHE, getNodeTextValue(doc, "/root/controller/enableVideoCache"));   // 视频缓存配置
            e.putString(PARAM_VIDEO_CACHE_EXPIRED_TIME, getNodeTextValue(doc, "/root/controller/videoCacheExpiredTime")); // 视频缓存过期时长
            e.putString(PARAM_MAX_VIDEO_CACHE_COUNT, getNodeTextValue(doc, "/root/controller/maxVideoCacheCount")); // 视频缓存上限
            e.putString(PARAM_ENABLE_CELLULAR_OFFLINE, getNodeTextValue(doc, "/root/controller/enableCellularOffline"));

            // Stamped before the commit so the reload that follows sets lastUpdateTime, which
            // restarts the expiry window checked by update.
            e.putLong(PARAM_UPDATE_TIME, System.currentTimeMillis());
            
            e.putString(PARAM_EXPOSURE_URL, getNodeTextValue(doc, "/root/server/exposureUrl"));
            e.putString(PARAM_CLICK_URL, getNodeTextValue(doc, "/root/server/clickUrl"));
            e.putString(PARAM_MIND_URL, getNodeTextValue(doc, "/root/server/mindUrl"));
            e.putString(PARAM_LVIEW_URL, getNodeTextValue(doc, "/root/server/lviewUrl"));
            e.putString(PARAM_PIC_MONITOR_URL, getNodeTextValue(doc, "/root/server/monitorUrl"));
            
            e.putString(PARAM_SPLASH_AD_INTERVAL, getNodeTextValue(doc, "/root/controller/splashAdInterval"));
            e.putString(PARAM_CHANNEL_AD_INTERVAL, getNodeTextValue(doc, "/root/controller/channelAdInterval"));
            e.putString(PARAM_MONITOR_INTERVAL, getNodeTextValue(doc, "/root/controller/monitorInterval"));
            e.putString(PARAM_WWAN_TIMEOUT, getNodeTextValue(doc, "/root/controller/wwanRequestTimeout"));
            e.putString(PARAM_CACHE_EXPIRED_TIME, getNodeTextValue(doc, "/root/controller/cacheExpiredTime"));
            // Note the store key is splashDeviceLevel while the XML node is deviceLevel.
            e.putString(PARAM_SPLASH_DEVICE_LEVEL, getNodeTextValue(doc, "/root/controller/deviceLevel"));
            e.putString(PARAM_SPLASH_DEFN, getNodeTextValue(doc, "/root/controller/defn"));
            e.putString(PARAM_ENABLE_WHYME, getNodeTextValue(doc, "/root/controller/enableWhyme"));
            e.putString(PARAM_ENABLE_LOOP_PRE, getNodeTextValue(doc, "/root/controller/enableLoopPre"));
            e.putString(PARAM_ENABLE_LOOP, getNodeTextValue(doc, "/root/controller/enableLoop"));

            e.putString(PARAM_AD_TOAST, getNodeTextValue(doc, "/root/controller/adToast"));
            e.putString(PARAM_H5_RESOURCE, getNodeTextValue(doc, "/root/controller/h5_resource"));
            e.putString(PARAM_AUTO_PLAY, getNodeTextValue(doc, "/root/controller/autoPlay"));
            e.putString(PARAM_SPLASH_WAIT, getNodeTextValue(doc, "/root/controller/splashWait"));
            e.putString(PARAM_USE_SPLASH_CPM, getNodeTextValue(doc, "/root/controller/useSplashCPM"));
            
            e.putString(PARAM_TRUEVIEW_ALLOWED, getNodeTextValue(doc, "/root/controller/trueViewAllowed"));
            e.putString(PARAM_TRUEVIEW_SKIP_POS, getNodeTextValue(doc, "/root/controller/trueViewSkipPos"));
            e.putString(PARAM_TRUEVIEW_THRESHOLD, getNodeTextValue(doc, "/root/controller/trueViewThreshold"));
            e.putString(PARAM_RICH_MEDIA_SUPPORT, getNodeTextValue(doc, "/root/controller/richMdeidSupport"));
            // 监控上报的channel与adType
            ArrayList<Node> nlist = XmlParser.getNodeList(doc, "/root/controller/monitoringRange/report[*]");
            JSONObject jsonObject = new JSONObject();
            for (Node node : nlist) {
                String channel = XmlParser.getNodeTextValue(node, "report/channel");
                String adTypeStr = XmlParser.getNodeTextValue(node, "report/adType");
                // A report entry missing either child is skipped rather than failing the whole
                // update.
                if (channel == null || adTypeStr == null)
                    continue;
                // JSONObject.put replaces an existing key, so a repeated channel keeps only its
                // last adType string.
                jsonObject.put(channel, adTypeStr);
            }
            e.putString(PARAM_MONITOR_RANGE, jsonObject.toString());
            
            // 离线cpd投放策略, 以";"拼接
            ArrayList<String> rules = XmlParser.getNodeTextValueList(doc, "/root/controller/offlineCpdStrategy/item[*]");
            StringBuilder builder = new StringBuilder();
            if (!Utils.isEmpty(rules)) {
            	for (String rule : rules) {
					builder.append(rule).append(";");
				}
            	// Drops the trailing separator added after the last rule; it runs only when at
            	// least one rule was appended, so the builder is never empty here.
            	builder.deleteCharAt(builder.length()-1);
            }
            e.putString(PARAM_OFFLINE_CPD_RULE, builder.toString());
            // The patch values are set on the fields, not in the store, and only when every
            // earlier step succeeded; updatePatch reads them next on the same thread.
            setPatchId(getNodeTextValue(doc, "/root/config/patchId"));
            setPatchMd5(getNodeTextValue(doc, "/root/config/patchMd5"));

        } catch (Exception ex) {
            // Any exception, including the NullPointerException for a required node, lands here.
            // Nothing is committed, updateSp is not run, and a 402 feedback ping carrying soid is
            // sent.
            SLog.d(TAG, "updateSharedPreferences throws Exception: " + ex.getMessage());
            // 数据解析出错，上报状态码402
            AdPing.doFeedbackPing(soid, 402);
            return;
        }
        // commit writes synchronously, so updateSp right after reads the values just stored.
        e.commit();
        updateSp();
    }

    /**
     * xml文件中nodeName对应的值，如果获取的值为null且为非null的节点，抛出异常
     */
    private String getNodeTextValue(Document doc, String nodeName) {
        // Wraps XmlParser so that a missing required node becomes an exception. That exception
        // aborts updateSharedPreferences instead of quietly removing a key the config depends on.
        String nodeValue = XmlParser.getNodeTextValue(doc, nodeName);

        // Only these paths are required; any other missing node returns null and simply clears its
        // stored key.
        if (("/root/config/expiredtime".equals(nodeName)) || ("/root/controller/ad".equals(nodeName))
                || ("/root/server/config".equals(nodeName))) {
            if (nodeValue == null) {// 判断空值的路径
                throw new NullPointerException(nodeName + " is null");// 抛空值异常
            }

        }

        return nodeValue;
    }

    /**
     * Rebuilds every field from the store. A value that is missing, non-numeric or out of range
     * leaves the field's current value. Because this runs again after each config fetch, such a
     * field keeps whatever the previous run set rather than going back to its declared default.
     */
    private void updateSp() {
        String impressionCountStr = null;                               // 最终播放是需要上报的曝光次数
        String pvTypeStr = null;
        String impressionRatioStr = null;                               //部分上报占比
        String impressionUnitStr = null;                                //部分上报基数
        String adFreeIntervalStr = null;
        String openAdStr = null;
        String openSplashStr = null;
        String vidPlayIntervalStr=null;
        String liveVidPlayIntervalStr=null;
        String openClickStr = null;
        String openCacheStr = null;
        String openSkipStr = null;
        String clickShowTimeStr = null;
        String reportRateStr = null;
        String frequencyStr=null;
        String loopPreFrequencyStr=null;
        String totalTimeoutStr=null;
        String perTimeoutStr=null;
        String durationStr=null;
        String expiredTimeStr=null;
        String videoCacheExpiredTimeStr = null;
        String splashIntervalStr = null;
        String channelIntervalStr = null;
        String monitorIntervalStr = null;
        String wwanTimeoutStr = null;
        String cacheExpiredTimeStr = null;
        String deviceLevelStr = null;
        String magicNumStr=null;
        String platformStr=null;
        String adaptorStr=null;
        // The fallback for the rich-media key is the app-level setting as text, so an absent key
        // keeps the app's choice.
        String richMediaSupport = String.valueOf(AppAdConfig.getInstance().isSupportRichMedia());
        String defaultUseSplashCPM = "true";
        String defaultAdaptor = "1";
        String autoPlayStr = null;
        String splashWaitStr = null;
        String defaultMmaConfig = DEFAULT_MMACONFIG;
        String defaultPlayerLevel = "21";
        
        // TV builds use different fallbacks for four settings; stored server values still override
        // them.
        if(AdSetting.getApp() == AdSetting.APP.TV) {
            defaultUseSplashCPM = "false";
            defaultAdaptor = "3";
            defaultMmaConfig = DEFAULT_MMACONFIG_TV;
            defaultPlayerLevel = "11";
        }

        impressionCountStr = mPreferences.getString(PARAM_IMPRESSION_COUNT, DEFAULT_IMPRESSION_COUNT);
        // Keys read with a null default are parsed only when a value exists, so their fields stay
        // as they were when the key is absent.
        pvTypeStr = mPreferences.getString(PARAM_PV_TYPE, null);
        impressionRatioStr = mPreferences.getString(PARAM_IMPRESSION_RATIO, DEFAULT_IMPRESSION_RATIO);
        impressionUnitStr = mPreferences.getString(PARAM_IMPRESSION_UNIT, DEFAULT_IMPRESSION_UNIT);
        adFreeIntervalStr = mPreferences.getString(PARAM_AD_FREE_INTERVAL, DEFAULT_AD_FREE_INTERVAL);
        openAdStr = mPreferences.getString(PARAM_OPEN_AD, null);
        openSplashStr = mPreferences.getString(PARAM_OPEN_SPLASH, null);
        openClickStr = mPreferences.getString(PARAM_OPEN_CLICK, DEFAULT_OPEN_CLICK);
        openCacheStr = mPreferences.getString(PARAM_OPEN_CACHE, DEFAULT_OPEN_CACHE);
        openSkipStr = mPreferences.getString(PARAM_OPEN_SKIP, DEFAULT_OPEN_SKIP);
        clickShowTimeStr = mPreferences.getString(PARAM_CLICK_SHOWTIME, DEFAULT_CLICK_SHOWTIME);
        reportRateStr = mPreferences.getString(PARAM_REPORT_RATE, DEFAULT_REPORT_RATE);
        frequencyStr=mPreferences.getString(PARAM_FREQUENCY, DEFAULT_FREQUENCY);
        loopPreFrequencyStr = mPreferences.getString(PARAM_LOOP_PRE_FREQUENCY, DEFAULT_LOOP_PRE_FREQUENCY);
        durationStr=mPreferences.getString(PARAM_DURATION, null);
        expiredTimeStr=mPreferences.getString(PARAM_EXPIREDTIME, DEFAULT_EXPIREDTIME);
        totalTimeoutStr=mPreferences.getString(PARAM_TOTALTIMEOUT, DEFAULT_TOTALTIMEOUT);
        perTimeoutStr=mPreferences.getString(PARAM_PERTIMEOUT, DEFAULT_PERTIMEOUT);
        videoCacheExpiredTimeStr = mPreferences.getString(PARAM_VIDEO_CACHE_EXPIRED_TIME, DEFAULT_VIDEO_CACHE_EXPIRED_TIME);
        String maxVideoCacheCountStr = mPreferences.getString(PARAM_MAX_VIDEO_CACHE_COUNT, DEFAULT_MAX_VIDEO_CACHE_COUNT);

        skipAdText = mPreferences.getString(PARAM_SKIP_AD_TEXT, DEFAULT_SKIP_AD_TEXT);
        adidUrl = mPreferences.getString(PARAM_ADID_URL, DEFAULT_ADID_URL);
        oidUrl = mPreferences.getString(PARAM_OID_URL, DEFAULT_OID_URL);
        mediaUrl = mPreferences.getString(PARAM_MEDIA_URL, DEFAULT_MEDIA_URL);
        monitorUrl = mPreferences.getString(PARAM_MONITOR_URL, DEFAULT_MONITOR_URL);
        configUrl = mPreferences.getString(PARAM_CONFIG_URL, DEFAULT_CONFIG_URL);
        freqUrl = mPreferences.getString(PARAM_FREQ_URL,DEFAULT_FREQ_URL);
        mmaConfig=mPreferences.getString(PARAM_MMACONFIG, defaultMmaConfig);
        exceptionUrl = mPreferences.getString(PARAM_EXCEPTION_URL, DEFAULT_EXCEPTION_URL);
        adToast = mPreferences.getString(PARAM_AD_TOAST, DEFAULT_AD_TOAST);

        clientVer = mPreferences.getString(PARAM_CLIENTVER, DEFAULT_CLIENTVER);
        encryptVer = mPreferences.getString(PARAM_ENCRYPTVER, DEFAULT_ENCRYPTVER);
        platformStr = mPreferences.getString(PARAM_PLATFORM, DEFAULT_PLATFORM);
        magicNumStr = mPreferences.getString(PARAM_MAGICNUM, DEFAULT_MAGICNUM);

        // Times are stored as longs, and zero means never recorded.
        lastUpdateTime = mPreferences.getLong(PARAM_UPDATE_TIME, 0L);
        lastAdPlayTime = mPreferences.getLong(PARAM_ADPLAY_TIME, 0L);
        lastLoopPreAdPlayTime = mPreferences.getLong(PARAM_LOOP_PRE_AD_PLAY_TIME, 0L);
        
        vidPlayIntervalStr = mPreferences.getString(PARAM_VID_PLAY_INTERVAL, null);
        // Parsed only when numeric, so a bad stored value keeps the previous interval instead of
        // throwing.
        if (Utils.isNumeric(vidPlayIntervalStr))
            vidPlayInterval = Integer.parseInt(vidPlayIntervalStr);
        
        liveVidPlayIntervalStr = mPreferences.getString(PARAM_LIVE_VID_PLAY_INTERVAL, null);
        if (Utils.isNumeric(liveVidPlayIntervalStr))
            liveVidPlayInterval = Integer.parseInt(liveVidPlayIntervalStr);

        adaptorStr = mPreferences.getString(PARAM_ADAPTOR, defaultAdaptor);
        if (Utils.isNumeric(adaptorStr))
            adaptor = Integer.parseInt(adaptorStr);

        // Case-insensitive, so "TRUE" enables MMA here, while isUseDownloaderSDK and
        // isAllNetworkAd below need exactly lowercase "true".
        isUseMma = "true".equalsIgnoreCase(mPreferences.getString(PARAM_USEMMA, "true"));
        // Each feature is "type,enabled,head,tail", separated by ";". The default depends on
        // whether the build is TV, and initFeatureList parses whichever string applies.
        initFeatureList(mPreferences.getString(PARAM_FEATURE_LIST, 
                AdSetting.getApp() == AdSetting.APP.TV ? 
                "TZC,true,10000,0;TI,true,10000,15000;TJ,true,10000,90000" : 
                "WC,true,10000,0;WI,true,10000,15000"));
        isUseDownloaderSDK = "true".equals(mPreferences.getString(PARAM_USEDOWNLOADERSDK, "false"));
        isAllNetworkAd = "true".equals(mPreferences.getString(PARAM_ALL_NETWORK_AD, DEFAULT_ALL_NETWORK_AD));
        enableVideoCache = "true".equalsIgnoreCase(mPreferences.getString(PARAM_ENABLE_VIDEO_CACHE, "true"));
        enableWhyme = "true".equalsIgnoreCase(mPreferences.getString(PARAM_ENABLE_WHYME, "false"));
        enableLoopPre = "true".equalsIgnoreCase(mPreferences.getString(PARAM_ENABLE_LOOP_PRE, "false"));
        enableLoop = "true".equalsIgnoreCase(mPreferences.getString(PARAM_ENABLE_LOOP, "false"));
        enableCellularOffline =  "true".equalsIgnoreCase(mPreferences.getString(PARAM_ENABLE_CELLULAR_OFFLINE, "true"));

        // These four flags are reset to true on every run, then turned off only by the checks
        // below, so each run starts from the same base value.
        this.isOpenSkip = true;
        this.isOpenCache = true;
        this.isOpenClick = true;
        this.isOpenAd = true;

        // Example: a stored "2" parses to 2 and is then forced to 0; only "1" survives.
        if (Utils.isNumeric(pvTypeStr)) {
            pvType = Integer.parseInt(pvTypeStr);
            if( pvType != 1) {
                pvType = 0;
            }
        }

        // The range checks keep impressionCount at zero or more, the ratio within 1..100 and the
        // unit above zero. For example, a ratio of 0 or 150 is ignored and the previous ratio
        // stays.
        try {
            if (Utils.isNumeric(impressionCountStr)) {
                int temp = Integer.parseInt(impressionCountStr);
                if(temp >= 0) {
                    impressionCount = temp;
                }
            }

            if (Utils.isNumeric(impressionRatioStr)) {
                int temp = Integer.parseInt(impressionRatioStr);
                if(temp > 0 && temp <= 100) {
                    impressionRatio = temp;
                }
            }

            if (Utils.isNumeric(impressionUnitStr)) {
                int temp = Integer.parseInt(impressionUnitStr);
                if(temp > 0) {
                    impressionUnit = temp;
                }
            }
        } catch (Exception e) {
            SLog.v(TAG, Log.getStackTraceString(e));
        }

        // An empty catch here means a parse failure just keeps the previous interval.
        if (Utils.isNumeric(adFreeIntervalStr)) {
            try {
                adFreeInterval = Integer.parseInt(adFreeIntervalStr);
            } catch (Exception e) {
            }
        }

        // Any non-empty value other than exactly "true" disables ads, so "TRUE" or "1" both turn
        // ads off. An empty or missing value leaves the reset-to-true value.
        if (!TextUtils.isEmpty(openAdStr)) {
            this.isOpenAd = "true".equals(openAdStr);
        }
        
        // isOpenSplash is not reset above, so an empty stored value keeps whatever the previous
        // run set.
        if (!TextUtils.isEmpty(openSplashStr)) {
            this.isOpenSplash = "true".equals(openSplashStr);
        }

        // The default is never null, so equals is safe here, and only exactly "false" turns
        // click-through off.
        if (openClickStr.equals("false")) {
            this.isOpenClick = false;
        }

        // The default for this key is "false", so with no stored value cache ends up off despite
        // the reset to true above.
        if (openCacheStr.equals("false")) {
            this.isOpenCache = false;
        }

        if (openSkipStr.equals("false")) {
            this.isOpenSkip = false;
        }


        if (Utils.isNumeric(clickShowTimeStr)) {
            clickShowTime = Integer.parseInt(clickShowTimeStr);
        }

        if (Utils.isNumeric(reportRateStr)) {
            reportRate = Integer.parseInt(reportRateStr);
        }

        if (Utils.isNumeric(frequencyStr)) {
            frequency=Integer.parseInt(frequencyStr);
        }

        if (Utils.isNumeric(loopPreFrequencyStr)) {
            loopPreFrequency = Integer.parseInt(loopPreFrequencyStr);
        }

        if (Utils.isNumeric(durationStr)) {
            duration = Integer.parseInt(durationStr);
        }
        if (Utils.isNumeric(expiredTimeStr)) {
            expiredtime=Integer.parseInt(expiredTimeStr);
        }
        if (Utils.isNumeric(totalTimeoutStr)) {
            totaltimeout=Integer.parseInt(totalTimeoutStr);
        }
        if(Utils.isNumeric(platformStr)) {
            platform=Integer.parseInt(platformStr);
        }
        if(Utils.isNumeric(magicNumStr)) {
            magicNum=Integer.parseInt(magicNumStr);
        }
        if(Utils.isNumeric(videoCacheExpiredTimeStr)) {
            videoCacheExpiredTime = Integer.parseInt(videoCacheExpiredTimeStr);
        }
        
        if(Utils.isNumeric(maxVideoCacheCountStr)) {
            maxVideoCacheCount = Integer.parseInt(maxVideoCacheCountStr);
        }

        // For example, "1.5" gives 1.5 and "abc" falls back to 1.0.
        try {
            pertimeout = Float.parseFloat(perTimeoutStr);
        } catch (NumberFormatException e) {
            pertimeout = Float.parseFloat(DEFAULT_PERTIMEOUT);
        }
        // Any stored value other than exactly "false" turns fullscreen on, so "False" or "no" both
        // enable it.
        if (mPreferences.getString(PARAM_FULLSCREEN, DEFAULT_FULLSCREEN).equals("false")) {
            this.fullscreen = false;
        } else {
            this.fullscreen = true;
        }
        // Same rule as fullscreen: only an exact "false" keeps the user out of test mode.
        if (mPreferences.getString(PARAM_TESTUSER, DEFAULT_TESTUSER).equals("false")) {
            this.testuser = false;
        } else {
            this.testuser = true;
        }
        
        feedback = mPreferences.getString(PARAM_FEEDBACK, DEFAULT_FEEDBACK);
        updateUrl=mPreferences.getString(PARAM_UPDATEURL,DEFAULT_UPDATEURL);
        patchReportUrl=mPreferences.getString(PARAM_PATCH_REPORT_URL, DEFAULT_PATCH_REPORT_URL);
        secclick=mPreferences.getString(PARAM_SECCLICK, DEFAULT_SECCLICK);
        version=mPreferences.getString(PARAM_VERSION, DEFAULT_VERSION);
        templateUrl = mPreferences.getString(PARAM_TEMPLATE, DEFAULT_TEMPLATE);
        
        String isTrueViewAllowedStr = mPreferences.getString(PARAM_TRUEVIEW_ALLOWED,
                String.valueOf(DEFAULT_TRUEVIEW_ALLOWED));
        String trueViewSkipPosStr = mPreferences.getString(PARAM_TRUEVIEW_SKIP_POS,
                String.valueOf(DEFAULT_TRUEVIEW_SKIP_POS));
        String trueViewThresholdStr = mPreferences.getString(PARAM_TRUEVIEW_THRESHOLD,
                String.valueOf(DEFAULT_TRUEVIEW_THRESHOLD));
        // Case-insensitive, and the default is false, so only a stored "true" in any case enables
        // true view.
        isTrueViewAllowed = "true".equalsIgnoreCase(isTrueViewAllowedStr);
        
        if (Utils.isNumeric(trueViewSkipPosStr)) {
            trueViewSkipPos = Integer.parseInt(trueViewSkipPosStr);
        }
        
        if (Utils.isNumeric(trueViewThresholdStr)) {
            trueViewThreshold = Integer.parseInt(trueViewThresholdStr);
        }
        
        // Only "false" in any case turns the feature off; anything else, including an unexpected
        // value, leaves it on.
        isSupportRichMedia = !"false".equalsIgnoreCase(mPreferences.getString(
                PARAM_RICH_MEDIA_SUPPORT, richMediaSupport));
        useSplashCPM = !"false".equalsIgnoreCase(mPreferences.getString(
                PARAM_USE_SPLASH_CPM, defaultUseSplashCPM));

        // 曝光,点击相关的数据上报url
        exposureUrl = mPreferences.getString(PARAM_EXPOSURE_URL, DEFAULT_EXPOSURE_URL);
        clickUrl = mPreferences.getString(PARAM_CLICK_URL, DEFAULT_CLICK_URL);
        mindUrl = mPreferences.getString(PARAM_MIND_URL, DEFAULT_MIND_URL);
        lviewUrl = mPreferences.getString(PARAM_LVIEW_URL, DEFAULT_LVIEW_URL);
        picMonitorUrl = mPreferences.getString(PARAM_PIC_MONITOR_URL, DEFAULT_PIC_MONITOR_URL);
        
        defn = mPreferences.getString(PARAM_SPLASH_DEFN, "shd");
        splashIntervalStr = mPreferences.getString(PARAM_SPLASH_AD_INTERVAL, DEFAULT_SPLASH_AD_INTERVAL);
        channelIntervalStr = mPreferences.getString(PARAM_CHANNEL_AD_INTERVAL, DEFAULT_CHANNEL_AD_INTERVAL);
        monitorIntervalStr = mPreferences.getString(PARAM_MONITOR_INTERVAL, DEFAULT_MONITOR_INTERVAL);
        wwanTimeoutStr = mPreferences.getString(PARAM_WWAN_TIMEOUT, DEFAULT_WWAN_TIMEOUT);
        cacheExpiredTimeStr = mPreferences.getString(PARAM_CACHE_EXPIRED_TIME, DEFAULT_CACHE_EXPIRED_TIME);
        deviceLevelStr = mPreferences.getString(PARAM_SPLASH_DEVICE_LEVEL, defaultPlayerLevel);     // 设定最低的设备等级
        // Read with a null default; null is not "false", so auto play stays on when the key is
        // absent.
        autoPlayStr = mPreferences.getString(PARAM_AUTO_PLAY, null); 
        splashWaitStr = mPreferences.getString(PARAM_SPLASH_WAIT, null);
        
        if (Utils.isNumeric(splashIntervalStr)) {
            splashInterval = Integer.parseInt(splashIntervalStr);
        }

        if(Utils.isNumeric(splashWaitStr)) {
            splashWait = Integer.parseInt(splashWaitStr);
        } 
        
        if (Utils.isNumeric(channelIntervalStr)) {
            channelInterval = Integer.parseInt(channelIntervalStr);
        }
        
        if (Utils.isNumeric(monitorIntervalStr)) {
            monitorInterval = Integer.parseInt(monitorIntervalStr);
        }
        
        if (Utils.isNumeric(wwanTimeoutStr)) {
            wwanTimeout = Integer.parseInt(wwanTimeoutStr);
        }
        
        if (Utils.isNumeric(cacheExpiredTimeStr)) {
            cacheExpiredTime = Integer.parseInt(cacheExpiredTimeStr);
        }
        
        if (Utils.isNumeric(deviceLevelStr)) {
            deviceLevel = Integer.parseInt(deviceLevelStr);
        }
        autoPlay = !"false".equalsIgnoreCase(autoPlayStr);
        

        // The fallback when no monitoring range has been stored; it yields the mapping "100101" to
        // ["focus"].
        String jsonStr = "{\"100101\":\"focus\"}"; //默认值
        String monitorChannels = mPreferences.getString(PARAM_MONITOR_RANGE, jsonStr);

        // The new map is created before the try, so if parsing below fails, reportChannelType is
        // empty rather than keeping the old mapping.
        reportChannelType = new HashMap<String, ArrayList<String>>();
        try {
            
            // The h5 parsing shares a try with the channel parsing, so a bad h5 entry also stops
            // the channel map from being built.
            String h5resources = mPreferences.getString(PARAM_H5_RESOURCE, "");
            if(!TextUtils.isEmpty(h5resources)) {
                // The stored value is URL-encoded JSON, decoded as UTF-8 into an array of objects
                // that each have "regex" and "url".
                JSONArray h5array = new JSONArray(URLDecoder.decode(h5resources, "UTF-8"));
                for(int i = 0; i < h5array.length(); i++) {
                    JSONObject jsonObj = h5array.getJSONObject(i);
                    // getString throws when the key is absent, which jumps to the catch below and
                    // skips the remaining entries.
                    String regex = jsonObj.getString("regex");
                    String url = jsonObj.getString("url");
                    // Entries with an empty regex or url are skipped instead of being stored.
                    if(!TextUtils.isEmpty(regex) && !TextUtils.isEmpty(url)) {
                        h5_resources.put(regex, url);
                    }
                }
            }
            
            JSONObject jsonObject = new JSONObject(monitorChannels);
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = jsonObject.getString(key);
                // For example, "focus,banner" becomes the list ["focus", "banner"] for that
                // channel.
                String[] adTypes = value.split(",");
                if (adTypes.length > 0) {
                    ArrayList<String> adTypeList = new ArrayList<String>(Arrays.asList(adTypes));
                    reportChannelType.put(key, adTypeList);
                }
            }
        } catch (Exception e) {
            // Parse errors are only logged; any fields set earlier in this method remain in place.
            SLog.v(TAG, e.getStackTrace().toString());
        }
    }

    public int getPvType() {
        return pvType;
    }

    public int getImpressionCount() {
        return this.impressionCount;
    }

    public int getImpressionRatio() {
        return this.impressionRatio;
    }

    public int getImpressionUnit() {
        return this.impressionUnit;
    }

    public int getAdFreeInterval() {
        return this.adFreeInterval;
    }

    /**
     * Keyed by ad type. initFeatureList adds to this map and never clears it, so a type from an
     * earlier config stays until a later config redefines it.
     */
    private HashMap<String, AdFeatureInfo> featureList = new HashMap<String, AdFeatureInfo>();
    /**
     * Holds one parsed feature entry. Fields not given in the text keep their defaults: disabled,
     * with zero head and tail durations.
     */
    class AdFeatureInfo {
        private String adType;
        private boolean enable = false;
        private int headDuration = 0;
        private int tailDuration = 0;
        
        /**
         * Example: "WC,true,10000,0" gives adType "WC", enabled, headDuration 10000 and
         * tailDuration 0. A non-numeric duration is skipped and stays 0.
         */
        public void fromString(String featureList) {
            String[] features = featureList.split(",");
            if(features.length > 0) {
                adType = features[0];
            }
            if(features.length > 1) {
                // Only exactly "true" enables the feature.
                enable = "true".equals(features[1]);
            }
            if(features.length > 2 && Utils.isNumeric(features[2])) {
                headDuration = Integer.parseInt(features[2]);
            }
            if(features.length > 3 && Utils.isNumeric(features[3])) {
                tailDuration = Integer.parseInt(features[3]);
            }
        }
    }
    /**
     * Splits the list on ";" and parses each part with AdFeatureInfo.fromString.
     */
    private void initFeatureList(String featureList) {
        String[] features = featureList.split(";");
        for(String feature : features) {
            AdFeatureInfo featureInfo = new AdFeatureInfo();
            featureInfo.fromString(feature);
            // A type that appears twice keeps the entry parsed last.
            this.featureList.put(featureInfo.adType, featureInfo);
        }
    }

    public String getLivepDomain() {
        return LIVEP_DOMAIN;
    }
    public boolean isOpenAd() {
        return this.isOpenAd;
    }

    public boolean isOpenSplash() {
        return this.isOpenSplash;
    }

    public boolean isOpenClick() {
        return this.isOpenClick;
    }

    public boolean isOpenCache() {
        return this.isOpenCache;
    }

    public boolean isOpenSkip() {
        return this.isOpenSkip;
    }

    public String getSkipAdText() {
        return this.skipAdText;
    }

    public boolean isFullScreen() {
        return this.fullscreen;
    }

    public boolean isTestUser() {
        return this.testuser;
    }

    public int getClickShowTime() {
        return this.clickShowTime;
    }

    public int getReportRate() {
        return this.reportRate;
    }

    public int getFrequency() {
        return  this.frequency;
    }
    
    public int getLoopPreFrequency() {
        return this.loopPreFrequency;
    }

    public int getAdaptor() {
        return adaptor;
    }

    public String getAdidUrl() {
        return adidUrl;
    }

    public String getOidUrl() {
        return oidUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getMonitorUrl() {
        return monitorUrl;
    }

    public String getConfigUrl() {
        return configUrl;
    }
    
    public String getFreqUrl() {
        return freqUrl;
    }

    public long getLastUpdateTime() {
        return this.lastUpdateTime;
    }
    public long getLastAdPlayTime() {
        return this.lastAdPlayTime;
    }
    public long getLastLoopPreAdPlayTime() {
        return this.lastLoopPreAdPlayTime;
    }

    public String getFeedBack() {
        return this.feedback;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }
    
    public String getPatchReportUrl() {
        return patchReportUrl;
    }

    public int getDuration() {
        return duration;
    }

    public int getExpiredTime() {
        return expiredtime;
    }

    public String getVersion() {
        return version;
    }

    public String getSecClick() {
        return secclick;
    }

    public float getPerTimeout() {
        return pertimeout;
    }

    public int getTotalTimeout() {
        return totaltimeout;
    }

    public String getTemplateUrl() {
        return this.templateUrl;
    }

    /**
     * Updates the in-memory time and persists it so updateSp can reload it after a restart. commit
     * blocks until the value is written.
     */
    public void updateLastAdPlayTime() {
        this.lastAdPlayTime = System.currentTimeMillis();
        SLog.d("updateLastAdPlayTime: " + lastAdPlayTime);
        SharedPreferences.Editor e = mPreferences.edit();
        e.putLong(PARAM_ADPLAY_TIME, this.lastAdPlayTime);
        e.commit();
    }

    /**
     * Same pattern as updateLastAdPlayTime, kept under its own key for loop pre-roll ads.
     */
    public void updateLastLoopPreAdPlayTime() {
        this.lastLoopPreAdPlayTime = System.currentTimeMillis();
        SLog.d("updateLastLoopPreAdPlayTime: " + lastLoopPreAdPlayTime);
        SharedPreferences.Editor e = mPreferences.edit();
        e.putLong(PARAM_LOOP_PRE_AD_PLAY_TIME, this.lastLoopPreAdPlayTime);
        e.commit();
    }

    /**
     * The cookie is not cached in a field; each call reads the store, and "" means none was saved.
     */
    public String getCookie() {
        return mPreferences.getString(PARAM_COOKIE, "");
    }

    /**
     * Writes only to the store; getCookie reads it back on each call.
     */
    public void setCookie(String livepCookie) {
        SharedPreferences.Editor e = mPreferences.edit();
        e.putString(PARAM_COOKIE, livepCookie);
        e.commit();
    }

    public int getMagicNum() {
        return this.magicNum;
    }

    public int getPlatform() {
        return this.platform;
    }

    public String getClientVer() {
        return clientVer;
    }

    public String getEncryptVer() {
        return encryptVer;
    }

    public String getMmaConfig() {
        return mmaConfig;
    }

    public boolean isUseMma() {
        return isUseMma;
    }

    public boolean isUseWebp(){
        return isUseWebp;
    }

    /**
     * An unknown ad type counts as disabled; the head and tail getters below likewise return 0 for
     * unknown types.
     */
    public boolean isFeatureEnable(String adType) {
        return featureList.get(adType) != null ? featureList.get(adType).enable : false;
    }
    
    public int getAdHeadDuration(String adType) {
        return featureList.get(adType) != null ? featureList.get(adType).headDuration : 0;
    }
    
    public int getAdTailDuration(String adType) {
        return featureList.get(adType) != null ? featureList.get(adType).tailDuration : 0;
    }

    public boolean isUseDownloaderSDK() {
        return isUseDownloaderSDK;
    }

    /**
     * On TV this also writes true into the field, so the value is forced on every call regardless
     * of config.
     */
    public boolean isAllNetworkAd() {
        if(AdSetting.getApp() == AdSetting.APP.TV) { // TV产品默认下载大广告
            isAllNetworkAd = true;
        }
        return isAllNetworkAd;
    }

    /**
     * Persists the version. "-1" also stamps the update time in the store, while the
     * lastUpdateTime field changes only when updateSp next runs.
     */
    public void setVersion(String version) {
        this.version = version;
        updateSingleRecord(PARAM_VERSION, version);
        if("-1".equals(version)) {
            mPreferences.edit().putLong(PARAM_UPDATE_TIME, System.currentTimeMillis()).commit();
        }
    }

    public String getSoid() {
        return this.soid;
    }

    /**
     * Persists the value through updateSingleRecord under PARAM_SOID.
     */
    public void setSoid(String soid) {
        this.soid = soid;
        updateSingleRecord(PARAM_SOID, soid);
    }

    /**
     * Writes one string key and commits at once, without re-running updateSp.
     */
    private void updateSingleRecord(String param, String value) {
        SharedPreferences.Editor e = mPreferences.edit();
        e.putString(param, value);
        e.commit();
    }
    
    public int getCacheExpiredTime() {
        return cacheExpiredTime;
    }
    
    public int getSplashInterval() {
        return splashInterval;
    }
    
    public int getChannelInterval() {
        return channelInterval;
    }
    
    public int getMonitorInterval() {
        return monitorInterval;
    }
    
    public int getWwanTimeout() {
        return wwanTimeout;
    }

    public int getWifiTimeout() {
        return wifiTimeout;
    }

    public boolean isByGet() {
        return isByGet;
    }

    /**
     * Returns the same flag as isOpenAd.
     */
    public boolean shouldUseAdSdk() {
        return isOpenAd;
    }

    /**
     * Returns the same flag as isOpenSplash.
     */
    public boolean useAdvertSplash() {
        return isOpenSplash;
    }
    
    public String getExceptionUrl() {
        return exceptionUrl;
    }
    
    public String getMindUrl(){
        return mindUrl;
    }
    
    public String getClickUrl(){
        return clickUrl;
    }
    
    /**
     * 获取移动网络是否使用离线视频
     */
    public boolean isEnableCellularOffline(){
    	return enableCellularOffline;
    }
    
    public String getExposureUrl() {
        return exposureUrl;
    }
    
    public String getLviewUrl() {
        return lviewUrl;
    }
   
    public String getPicMonitorUrl() {
        return picMonitorUrl;
    }
    
    /**
     * Returns the map itself, and updateSp replaces it on each reload, so a caller holding it
     * keeps the old mapping.
     */
    public HashMap<String, ArrayList<String>> getReportChannelType() {
        return reportChannelType;
    }
    
    public boolean shouldAutoPlay() {
        return autoPlay;
    }
    
    
    public boolean isTrueViewAllowed() {
        return this.isTrueViewAllowed;
    }
    
    public boolean isSupportRichMedia() {
        return this.isSupportRichMedia;
    }
    
    public int getTrueViewSkipPos() {
        return this.trueViewSkipPos;
    }
    
    public int getTrueViewThreshold() {
        return this.trueViewThreshold;
    }
    
    public boolean isEnableVideoCache() {
        return this.enableVideoCache;
    }
    
    public boolean isEnableWhyme() {
        return this.enableWhyme;
    }
    
    public boolean isEnableLoopPre() {
        return this.enableLoopPre;
    }
    
    public boolean isEnableLoop() {
        return this.enableLoop;
    }
    
    public int getVidPlayInterval() {
        return vidPlayInterval;
    }
    
    public int getLiveVidPlayInterval() {
        return liveVidPlayInterval;
    }
    
    public int getVideoCacheExpiredTime() {
        return this.videoCacheExpiredTime;
    }
    
    public int getMaxVideoCacheCount() {
        return maxVideoCacheCount;
    }
    
    public String getDefn() {
        return this.defn;
    }
    
    public int getSplashWait() {
        return this.splashWait;
    }
    
    public boolean useSplashCPM() {
        return this.useSplashCPM;
    }
    
    /**
     * Returns the live map, which updateSp adds to on later reloads.
     */
    public HashMap<String, String> getH5Resources() {
        return h5_resources;
    }
    
    public int getDeviceLevel() {
        return deviceLevel;
    }
    
    public String getAdToast() {
    	return adToast;
    }
    
    public String getPatchId() {
        return this.patchId;
    }
    
    /**
     * Set in memory by updateSharedPreferences; updatePatch copies it to AdPatchManager only after
     * a successful patch check.
     */
    public void setPatchId(String patchId) {
        this.patchId = patchId;
    }
    
    public String getPatchMd5() {
        return this.patchMd5;
    }
    
    public void setPatchMd5(String patchMd5) {
        this.patchMd5 = patchMd5;
    }
    
    /**
     * Fetches only when the cached config has expired.
     */
    public void update() {
        update(false);
    }

    public void update(boolean runImmediately) {
        update(runImmediately, false);
    }

    /**
     * Decides on the calling thread whether a fetch is due, then does all network and cache work
     * on a new thread.
     */
    public void update(final boolean runImmediately, final boolean useMma) {
        // MMA starts when either the caller or the app-level config asks for it, and only if the
        // server config also has usemma enabled; that last check is read when the thread runs,
        // after any fresh config is loaded.
        final boolean appUseMma = useMma || AppAdConfig.getInstance().isUseMma();
        // Example: with expiredtime 7200, the window is 7,200,000 ms. If the last update was
        // 3,600,000 ms ago and runImmediately is false, no fetch happens and only updateMma runs.
        // At 8,000,000 ms, or with runImmediately true, the config is fetched.
        long duration = System.currentTimeMillis() - getLastUpdateTime();

        // cache expired
        final boolean updateNeeded = (duration < getExpiredTime() * 1000) && !runImmediately ? false : true;

        Runnable checker = new Runnable() {
            @Override
            public void run() {
                // Even without a fetch, the Countly client is initialised with the stored
                // mmaConfig.
                if (!updateNeeded) {
                    updateMma(appUseMma && isUseMma);
                } else {
                    // The request body is a JSON object built from this map and posted to
                    // updateUrl.
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("data", Utils.getUserData(null));
                    map.put("openudid", SystemUtil.getOpenUdid());
                    map.put("appversion", SystemUtil.getAppVersionCode());
                    map.put("pf", SystemUtil.getPf());
                    map.put("chid", AdSetting.getChidValue());
                    map.put("sdktype","1");
                    map.put("get_type", "sdkconfig");

                    try {
                        JSONObject json = new JSONObject(map);

                        if (json != null) {
                            // A null document leaves the stored config untouched, and the patch,
                            // MMA and cache steps below still run with the current values.
                            Document d = InternetService.getXmlConfig(updateUrl, json.toString());
                            if (d != null) {
                                updateSharedPreferences(d);
                            }
                        }
                    } catch (Throwable e) {
                        // Fetch or parse errors are reported but do not stop the steps below.
                        AdPing.doExceptionPing(e, "update config");
                    }
                    
                    // These run after the config is reloaded: updatePatch needs the new patchId
                    // and patchMd5, updateMma the new mmaConfig, and the video cache the new size
                    // and expiry limits.
                    updatePatch();
                    updateMma(appUseMma && isUseMma);
                    ImageCache.updateCacheFiles();
                    if(enableVideoCache) {
                        AdVideoCache.updateCacheFiles(maxVideoCacheCount, videoCacheExpiredTime);
                    }
                }
            }
        };
        // 在后台线程中更新配置
        try {
            // Starting the thread can fail, for example under resource limits; that failure is
            // reported and the caller returns without an update.
            new Thread(checker).start();
        } catch (Throwable e) {
            AdPing.doExceptionPing(e, "update AdConfig");
        }
    }
    
    /**
     * Checks for a new patch only when the config names a patch MD5 that differs, ignoring letter
     * case, from the one AdPatchManager has already installed.
     */
    private void updatePatch() {
        String currentPatchMd5 = AdPatchManager.getInstance(Utils.CONTEXT).getMd5();
        if(!TextUtils.isEmpty(patchMd5) && !patchMd5.equalsIgnoreCase(currentPatchMd5)) {
            String patchUrl = updateUrl + "get_type=patchconfig" + "&patchid=" + patchId; 
            SLog.d(TAG, "patchUrl:" + patchUrl);
            boolean checkResult = AdPatchHelper.checkPatch(patchUrl, patchMd5);
            // The MD5 and id are recorded only after a successful check, so a failed check is
            // retried on the next update.
            if(checkResult) {
                SLog.d(TAG, "checkPatch OK");
                AdPatchManager.getInstance(Utils.CONTEXT).setMd5(patchMd5);
                AdPatchManager.getInstance(Utils.CONTEXT).setPatchId(patchId);
            }
        }
    }
    
    /**
     * Skips initialisation when MMA is off or no config URL is set; errors from the client are
     * reported instead of being thrown.
     */
    private void updateMma(boolean usemma) {
        if(usemma && !TextUtils.isEmpty(mmaConfig)) {
            try {
                Countly.sharedInstance().init(Utils.CONTEXT, mmaConfig);
            } catch (Throwable e) {
                AdPing.doExceptionPing(e, "update mma");
            }
        }
    }
}
