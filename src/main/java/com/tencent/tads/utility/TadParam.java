/*
 * Extends AdParam with string constants used as request and report parameter names, a few fixed
 * parameter values and two exposure type codes. It holds constants only and has no behaviour.
 */
package com.tencent.tads.utility;

import com.tencent.ads.data.AdParam;

public class TadParam extends AdParam {

	/*
	 * ad info parameters
	 */
	public static final String UIN = "uin";

	public static final String SLOT = "slot";
	public static final String POSW = "posw";// WIDTH
	public static final String POSH = "posh";// HEIGHT
	public static final String DATA = "data";
	public static final String PARAM_INDEX = "index";
	public static final String PF = "pf";
	public static final String EXT = "ext";
	public static final String MOB = "mob";
	public static final String MOBSTR = "mobstr";
	public static final String VERSION_DATE = "160301";
	public static final String CONFIG = "configversion";
	public static final String APPVERSION = "appversion";

	public static final String CHID = "chid";

	public static final String PARAM_CHANNEL = "channel";
	public static final String PARAM_LOC = "loc";
	public static final String PARAM_DTYPE = "dtype";
	/**
	 * Fixed value meant to be sent with the PARAM_DTYPE key.
	 */
	public static final String PARAM_DTYPE_VALUE = "3";
    /**
     * Unlike the bare key names, this already includes the leading separator and trailing equals
     * sign, so a value can be appended directly to a query string.
     */
    public static final String PARAM_RT = "&rt=";

	/**
	 * Prefix for log tags rather than a parameter name.
	 */
	public static final String LOG_TAG = "TENCENT_AD_";
	/**曝光类型0-adview 1-pv*/
	public static final int EXP_VIEW = 0;
	public static final int EXP_PV = 1;

	public static final String PARAM_LOID = "loid";
	public static final String PARAM_MID = "mid";
	public static final String PARAM_OID = "oid";
	public static final String PARAM_ESSENCE = "essence";
	public static final String PARAM_PV_TYPE = "pv_type";
	public static final String PARAM_REQUEST_ID = "requestid";
	public static final String PARAM_SOID = "soid";
	public static final String PARAM_ACTID = "actid";
	public static final String PARAM_ARTICLE_ID = "article_id";
	public static final String PARAM_SERVER_DATA = "server_data";

	public static final String PARAM_PING_DATA = "ping_data";
	/**
	 * A fixed value rather than a key name, paired by its name with PARAM_ACTID.
	 */
	public static final String PARAM_ACTID_READ = "16001";
	public static final String PARAM_PLAY_ROUND = "playround";
	public static final String PARAM_DATE = "date";
	public static final String PARAM_CLICK_DATA = "click_data";
	public static final String PARAM_EXP = "exp";
	public static final String PARAM_FCS = "pvFcs";
	public static final String PARAM_LIMIT = "pvLimit";
	public static final String PARAM_CID = "cid";
	public static final String PARAM_ROT = "rot";
}
