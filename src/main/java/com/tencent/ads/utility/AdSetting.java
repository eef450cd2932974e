/*
 * Holds process-wide static settings for the ad code. initAdSetting stores the given chid string,
 * parses it to an int when it is numeric, and maps that int to an APP value. Other code reads the
 * result through getApp; SystemUtil.getPf, for example, uses it to choose its platform string.
 * Until initAdSetting runs, the getters return "0", 0 and VIDEO.
 */
package com.tencent.ads.utility;

import com.tencent.tads.main.SLog;

public class AdSetting {
	public static final String CHID_TAIJIE = "100";
	public static final String CHID_BAIDU = "107";
	public static final String CHID_XF = "12";

	public static final String APP_VERSION_CODE = "160301";
	public static final String SDK_VERSION = "APP_AD_SDK";
	public static String CLIENT_DOMAIN = "";

	public static final boolean USE_DOWNLOADERSDK = false;

	private static String CHID = "0";
	private static APP CURRENT_APP = APP.VIDEO;
	private static int CHID_VALUE = 0;

	public static enum APP {
		VIDEO, MUSIC, NEWS, TV, WECHAT, WUTUOBANG, SPORT, MAP, AUTO, STOCK, OTHER
	}

	/**
	 * A non-numeric chid is still stored as CHID, but CHID_VALUE keeps its previous value and the
	 * local value 0 drives the mapping, so the result is VIDEO. For example, "205" gives TV, "15"
	 * gives AUTO and "abc" gives VIDEO.
	 */
	public static final void initAdSetting(String chid) {
		CHID = chid;
		int chidVal = 0;
		if(Utils.isNumeric(chid)){
			chidVal = Integer.parseInt(chid);
			CHID_VALUE = chidVal;
		}
		// This test runs before the switch, so 100, 112 and every value of 200 or more map to TV
		// whatever the switch cases say.
		if(chidVal == 100 || chidVal == 112 || chidVal >= 200){
			CURRENT_APP = APP.TV;
		}else{
			switch (chidVal) {
			case 0:
				CURRENT_APP = APP.VIDEO;
				break;
			case 1:
				CURRENT_APP = APP.MUSIC;
				break;
			case 2:
				CURRENT_APP = APP.NEWS;
				break;
			case 3:
				CURRENT_APP = APP.WECHAT;
				break;
			case 4:
				CURRENT_APP = APP.WUTUOBANG;
				break;
			case 8:
				CURRENT_APP = APP.SPORT;
				break;
			case 15:
				CURRENT_APP = APP.AUTO;
				break;
			case 11:
				CURRENT_APP = APP.MAP;
				break;
			case 16:
				CURRENT_APP = APP.STOCK;
				break;
			default:
				CURRENT_APP = APP.OTHER;
			}
		}
	}

	public static final String getChid() {
		return CHID;
	}

	public static final int getChidValue() {
		return CHID_VALUE;
	}
	
	public static final APP getApp() {
		return CURRENT_APP;
	}

	public static final void enableAdLog(boolean enableLog) {
		SLog.setDebug(enableLog);
	}
}
