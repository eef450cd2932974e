/*
 * Collects device, app and network facts for ad requests, mostly through the static Context in
 * Utils.CONTEXT. Many getters cache their first result in a static field, so later calls return
 * the same value without asking the system again. getWifiName and getRouterMacAddress share one
 * refresh, updateNetworkStatus, which fills both fields. getUserMap and getDeviceMap gather these
 * values, together with identifiers from AdStore and AdSetting, into string maps. Many methods
 * catch any Throwable and fall back to false, "" or null, so a missing Context or permission
 * yields a value instead of an exception.
 */
package com.tencent.ads.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tencent.ads.service.AdStore;
import com.tencent.tads.main.SLog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.HashMap;

public class SystemUtil {

	// 平台
	private static String platform = null;
	// MAC地址
	private static String macAddress = null;
	// WIFI SSID
	private static String wifiName = null;
	// 路由器MAC
	private static String routerMacAddress = null;
	// IMEI
	private static String imei = null;
	// 运营商信息
	private static String simOperator = null;
	// 硬件模式
	private static String hwmodel = null;
	// 操作系统版本
	private static String osversion = null;
	// 设备品牌
	private static String brand = null;
	// 硬件机器
	private static String hwmachine = null;
	// 分辨率
	private static String resolution = null;
	// 设备尺寸
	private static String screenSize = null;
	// Android ID
	private static String androidId = null;
	// Open UDID
	private static String openUdid = null;
	// package name
	private static String packageName = null;

	// SDK版本号
	private static String sdkversion = AdSetting.SDK_VERSION;
	// 保留一位小数
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0");

	/**
	 * 判断Wifi是否已连接
	 * 
	 * @return
	 */
	public static boolean isWifiConnected() {
		// Stays false unless Utils.CONTEXT is set and the Wi-Fi network reports CONNECTED; any
		// exception also leaves it false.
		boolean connected = false;
		Context context = Utils.CONTEXT;
		if (context != null) {
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivityManager != null) {
					NetworkInfo wifiNetworkInfo = connectivityManager
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (wifiNetworkInfo != null
							&& wifiNetworkInfo.getState()
									.equals(NetworkInfo.State.CONNECTED)) {
						connected = true;
					}
				}
			} catch (Throwable t) {

			}
		}
		return connected;
	}

	/**
	 * 判断是否是4G
	 * 
	 * @return
	 */
	public static boolean is4G() {
		boolean f4G = false;
		Context context = Utils.CONTEXT;
		if (context != null) {
			// Uses getNetStatus, which checks Wi-Fi first, so this is true only when Wi-Fi is not
			// connected and the mobile subtype is LTE.
			f4G = "4g".equals(getNetStatus(context));
		}
		return f4G;
	}

	/**
	 * 判断是否是3G
	 * 
	 * @return
	 */
	public static boolean is3G() {
		// True whenever the active network is of mobile type; no subtype is checked here, so a 2G
		// or LTE link also counts.
		boolean isMobile = false;
		Context context = Utils.CONTEXT;
		if (context != null) {
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivityManager != null) {
					NetworkInfo mobNetworkInfo = connectivityManager
							.getActiveNetworkInfo();
					if (mobNetworkInfo != null
							&& mobNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						isMobile = true;
					}
				}
			} catch (Throwable t) {

			}
		}
		return isMobile;
	}

	/**
	 * 判断网络是否可用
	 *
	 * @return
	 */
	public static boolean isNetworkAvailable() {
		boolean available = false;
		Context context = Utils.CONTEXT;
		try {
			if (context != null) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivityManager == null) {
					return false;
				}
				NetworkInfo[] networkInfo = connectivityManager
						.getAllNetworkInfo();
				if (networkInfo != null) {
					// Scans every network the manager reports, not just the active one, and stops
					// at the first CONNECTED entry.
					for (int i = 0; i < networkInfo.length; i++) {
						if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
							available = true;
							break;
						}
					}
				}
			}
		} catch (Throwable e) {
		}
		return available;
	}

	/**
	 * 	判断Ethernet是否已连接
	 * @return
	 */
	public static boolean isEthernetConnected() {
		boolean connected = false;
		Context context = Utils.CONTEXT;
		if (context != null) {
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivityManager != null) {
					NetworkInfo ethernetNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
					if (ethernetNetworkInfo != null
							&& ethernetNetworkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
						connected = true;
					}
				}
			} catch (Throwable t) {

			}
		}
		return connected;
	}

	/**
	 * 获取MAC
	 */
	public static String getMac() {
		// Lookup order is the in-memory field, then the stored preference "macAddress", then the
		// Wi-Fi connection info. A value found through Wi-Fi is upper-cased and written to the
		// preference, so later process starts skip the Wi-Fi query.
		if (macAddress != null) {
			return macAddress;
		}
		try {
			macAddress = Utils.getPreference("macAddress", null);
			if (macAddress != null)
				return macAddress;
			WifiManager wifiManager = (WifiManager) Utils.CONTEXT
					.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null) {
					macAddress = wifiInfo.getMacAddress();
				}
			}
			// A null result leaves the field null, so the next call tries again. An empty string
			// is kept in the field and not saved as a preference.
			if (!TextUtils.isEmpty(macAddress)) {
				macAddress = macAddress.toUpperCase();
				Utils.putPreference("macAddress", macAddress);
			}
		} catch (Throwable t) {
			// After a failure the field holds "", which is non-null, so later calls return ""
			// without retrying.
			macAddress = "";
		}
		return macAddress;
	}

	/**
	 * 获取WIFI SSID
	 * 
	 * @return
	 */
	public synchronized static String getWifiName() {
		// The first call triggers updateNetworkStatus, which fills this field and routerMacAddress
		// together. A failed lookup is pinned to "", so it is not retried unless
		// updateNetworkStatus is called directly. The lock is the class, shared with
		// updateNetworkStatus.
		if (wifiName == null) {
			updateNetworkStatus();
		}
		if (wifiName == null) {
			wifiName = "";
		}
		return wifiName;
	}

	/**
	 * 获取路由器MAC
	 * 
	 * @return
	 */
	public synchronized static String getRouterMacAddress() {
		// Same lazy pattern as getWifiName: one updateNetworkStatus call serves both getters, and
		// "" is cached when nothing was found.
		if (routerMacAddress == null) {
			updateNetworkStatus();
		}
		if (routerMacAddress == null) {
			routerMacAddress = "";
		}
		return routerMacAddress;
	}

	/**
	 * 获取网络ip地址
	 * 
	 * @return
	 */
	public static String getLocalIpAddress() {
		try {
			// Returns the first address, across all interfaces in enumeration order, that is
			// neither loopback nor link-local. It can be IPv4 or IPv6. Returns null when no
			// address qualifies or enumeration throws.
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& !inetAddress.isLinkLocalAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (Throwable t) {
			SLog.e("WifiPreference IpAddress", t.toString());
		}
		return null;
	}

	/**
	 * 获取wifi的ssid与路由器mac地址
	 */
	public synchronized static void updateNetworkStatus() {
		// Overwrites both cached fields on every call, so calling it directly refreshes values
		// that the getters would otherwise keep. With no Context nothing changes.
		Context context = Utils.CONTEXT;
		if (context != null) {
			try {
				WifiManager wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				if (wifiManager != null) {
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					if (wifiInfo != null) {
						// wifi ssid
						wifiName = wifiInfo.getSSID();
						// Surrounding quotes are stripped, so an SSID reported as "home" in quotes
						// becomes home; an SSID without quotes on both ends is kept as is.
						if(wifiName.startsWith("\"") && wifiName.endsWith("\"")) {
							wifiName = wifiName.substring(1, wifiName.length() - 1);
						}
						// route mac address
						routerMacAddress = wifiInfo.getBSSID();
						// Upper-casing gives the router MAC the same case as the value getMac
						// stores.
						if (!TextUtils.isEmpty(routerMacAddress)) {
							routerMacAddress = routerMacAddress.toUpperCase();
						}
					}
				}
			} catch (Throwable t) {
				SLog.e(t.getMessage());
			}
		}
	}

	/**
	 * 获取时间戳
	 * 
	 * @return
	 */
	public static String getSystemTimestamp() {
		// Seconds since the epoch as a decimal string; for example, 1700000000123 ms becomes
		// "1700000000".
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/**
	 * 获取平台
	 * 
	 * @return
	 */
	public static String getPf() {
		// Recomputed on every call from AdSetting.getApp, so it follows a later initAdSetting; the
		// static field only mirrors the last result.
		platform = "aphone";
		if (AdSetting.getApp() == AdSetting.APP.TV) {
			platform = "atv";
		}
		return platform;
	}

	/**
	 * 获取硬件模式
	 * 
	 * @return
	 */
	public static String getHwModel() {
		if (hwmodel == null) {
			// Uses Build.DEVICE, whereas getModel and getHwMachine return Build.MODEL.
			hwmodel = android.os.Build.DEVICE;
		}
		return hwmodel;
	}

	/**
	 * 获取操作系统版本
	 * 
	 * @return
	 */
	public static String getOsVersion() {
		if (osversion == null) {
			// Cached once as "Android " followed by the release string, for example "Android 9".
			osversion = "Android " + Build.VERSION.RELEASE;
		}
		return osversion;
	}

	/**
	 * 设备品牌
	 * 
	 * @return
	 */
	public static String getBrand() {
		String brandName = "";
		try {
			if (brand == null) {
				brand = android.os.Build.BRAND;
			}
			brandName = brand;
		} catch (Throwable t) {
		}
		return brandName;
	}

	public static String getModel() {
		return android.os.Build.MODEL;
	}

	public static String getPlatform() {
		// Returns the device model; it is unrelated to the "aphone" or "atv" string from getPf.
		return getModel();
	}

	/**
	 * 硬件机器
	 * 
	 * @return
	 */
	public static String getHwMachine() {
		if (hwmachine == null) {
			hwmachine = Build.MODEL;
		}
		return hwmachine;
	}

	/**
	 * 获取网络状态
	 * 
	 * @return
	 */
	public static String getNetStatus() {
		return getNetStatus(Utils.CONTEXT);
	}

	/**
	 * 获取mraid提供的网络信息
	 */
	public static String getMraidNetworkStatus(Context context) {
		// Only "unavailable" is renamed to "offline"; wifi, 2g, 3g, 4g and wwan pass through
		// unchanged.
		String status = getNetStatus(context);
		if (status.equals("unavailable")) {
			status = "offline";
		}
		return status;
	}

	/**
	 * 获取网络状态
	 */
	public static String getNetStatus(Context context) {
		// A connected Wi-Fi network takes precedence over mobile. A mobile network that is
		// connected or still connecting is classed by subtype: listed subtypes give "2g", "3g" or
		// "4g", NETWORK_TYPE_UNKNOWN gives "wwan", and any other subtype falls back to "3g". No
		// Context, no usable network or an exception gives "unavailable".
		if (context != null) {
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivityManager != null) {
					NetworkInfo wifiNwInfo = connectivityManager
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (wifiNwInfo != null
							&& wifiNwInfo.getState().equals(
							NetworkInfo.State.CONNECTED)) {
						return "wifi";
					}
					NetworkInfo mobNwInfo = connectivityManager
							.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					if (mobNwInfo != null
							&& (mobNwInfo.isConnected() || mobNwInfo.isConnectedOrConnecting())) {
						switch (mobNwInfo.getSubtype()) {
							case TelephonyManager.NETWORK_TYPE_GPRS:
							case TelephonyManager.NETWORK_TYPE_EDGE:
							case TelephonyManager.NETWORK_TYPE_CDMA:
							case TelephonyManager.NETWORK_TYPE_1xRTT:
							case TelephonyManager.NETWORK_TYPE_IDEN:
								return "2g";
							case TelephonyManager.NETWORK_TYPE_EVDO_0:
							case TelephonyManager.NETWORK_TYPE_EVDO_A:
							case TelephonyManager.NETWORK_TYPE_UMTS:
							case TelephonyManager.NETWORK_TYPE_HSPA:
							case TelephonyManager.NETWORK_TYPE_HSDPA:
							case TelephonyManager.NETWORK_TYPE_HSUPA:
							case TelephonyManager.NETWORK_TYPE_EHRPD:
							case TelephonyManager.NETWORK_TYPE_HSPAP:
								return "3g";
							case TelephonyManager.NETWORK_TYPE_LTE:
								return "4g";
							case TelephonyManager.NETWORK_TYPE_UNKNOWN:
								return "wwan";
							default:
								return "3g";
						}
					}
				}
			} catch (Throwable t) {
			}
		}
		return "unavailable";
	}

	/**
	 * 获取应用名称
	 * 
	 * @return
	 */
	public static String getAppName() {
		// Label, a space, then the version name, for example "Player 1.2.3". Both parts fall back
		// to "" on failure, so the result can be a single space.
		return new StringBuilder().append(getAppNameLabel()).append(" ")
				.append(getAppVersionName()).toString();
	}

	/**
	 * 获取应用名称
	 *
	 * @return
	 */
	public static String getApkName() {
		// Package name, an underscore, then the version name, for example "pkg_1.2.3".
		return new StringBuilder().append(getPackageName()).append("_")
				.append(getAppVersionName()).toString();
	}

	/**
	 * 获取应用名称标签
	 * 
	 * @return
	 */
	public static String getAppNameLabel() {
		// Looked up on every call with no caching; a null Context ends in the catch and returns
		// "".
		String appname = "";
		try {
			Context context = Utils.CONTEXT;
			String packageName = context.getPackageName();
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
					packageName, 0);
			appname = packageManager
					.getApplicationLabel(applicationInfo).toString();
		} catch (Throwable t) {
		}
		return appname;
	}

	/**
	 * 应用包名
	 * 
	 * @return
	 */
	public static String getPackageName() {
		// Cached once. When the Context is null, "" is stored and returned for the rest of the
		// process, even after the Context is set.
		if(packageName == null) {
			try {
				Context context = Utils.CONTEXT;
				if(context != null) {
					packageName = context.getPackageName();
				}
			} catch (Throwable t) {

			}
		}

		if(packageName == null) {
			packageName = "";
		}

		return packageName;
	}

	/**
	 * 应用版本名称
	 * 
	 * @return
	 */
	public static String getAppVersionName() {
		// Not cached; a null Context or a failed lookup returns "".
		String versionName = "";
		try {
			Context context = Utils.CONTEXT;
			PackageManager packageManager = context.getPackageManager();
			String packageName = context.getPackageName();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					packageName, 0);
			versionName = packageInfo.versionName;
		} catch (Throwable t) {
		}
		return versionName;
	}

	/**
	 * 应用版本号
	 * 
	 * @return
	 */
	public static String getAppVersionCode() {
		// Returns the fixed AdSetting constant, not the installed package's version code.
		return AdSetting.APP_VERSION_CODE;
	}

	/**
	 * IMEI码
	 * 
	 * @return
	 */
	public synchronized static String getImei() {
		try {
			// The first outcome is kept for the process lifetime, including "" when the manager
			// gives no ID or the call throws, for example for a missing phone permission.
			if (imei == null) {
				TelephonyManager telephonyManager = (TelephonyManager) Utils.CONTEXT
						.getSystemService(Context.TELEPHONY_SERVICE);
				String deviceId = null;
				if (telephonyManager != null) {
					deviceId = telephonyManager.getDeviceId();
				}
				if (deviceId != null) {
					imei = deviceId;
				} else {
					imei = "";
				}
			}
		} catch (Throwable t) {
			imei = "";
		}
		return imei;
	}

	public static final String getDevice() {
		return String.valueOf(AdStore.getInstance().getDevice());
	}

	/**
	 * 运营商信息
	 * 
	 * @return
	 */
	public synchronized static String getSimOperator() {
		// Read only outside airplane mode and only while the SIM is ready. Otherwise "" is cached,
		// so a SIM that becomes ready later is not picked up.
		if (simOperator == null) {
			try {
				Context context = Utils.CONTEXT;
				if (context != null) {
					// 飞行模式下不去取运营商信息
					int isAirPlaneMode = Settings.System.getInt(
							context.getContentResolver(),
							Settings.System.AIRPLANE_MODE_ON, 0);
					if (isAirPlaneMode != 1) {
						TelephonyManager telephonyManager = (TelephonyManager) context
								.getSystemService(Context.TELEPHONY_SERVICE);
						if (telephonyManager != null) {
							if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
								// SIM卡就绪时
								simOperator = telephonyManager.getSimOperator();
							}
						}
					}
				}
			} catch (Throwable t) {
			}
			if (simOperator == null) {
				simOperator = "";
			}
		}
		return simOperator;
	}

	/**
	 * 分辨率
	 * 
	 * @return
	 */
	public static String getResolution() {
		if (resolution == null) {
			// Built once from Utils.sWidth and Utils.sHeight as width "x" height, so later changes
			// to those values are not reflected.
			resolution = new StringBuilder().append(Utils.sWidth).append("x")
					.append(Utils.sHeight).toString();
		}
		return resolution;
	}

	/**
	 * 尺寸
	 * 
	 * @return
	 */
	public static String getScreenSize() {
		// Computes the screen diagonal as sqrt((sWidth/sXDpi)^2 + (sHeight/sYDpi)^2) and formats
		// it to one decimal place. It returns null and retries on later calls while sDpi is 0.
		if (screenSize == null && Utils.sDpi != 0) {
			double size = Math.sqrt((double) (Utils.sWidth
					/ Utils.sXDpi * Utils.sWidth / Utils.sXDpi)
					+ (double) (Utils.sHeight / Utils.sYDpi * Utils.sHeight / Utils.sYDpi));
			screenSize = DECIMAL_FORMAT.format(size);
		}
		return screenSize;
	}

	/**
	 * SDk版本
	 * 
	 * @return
	 */
	public static String getSdkVersion() {
		return sdkversion;
	}

	/**
	 * 获取Android ID
	 * 
	 * @return
	 */
	public static String getAndroidId() {
		if (androidId == null) {
			try {
				String android_id = Settings.Secure.getString(
						Utils.CONTEXT.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				// Accepts only IDs longer than 14 characters that differ from one fixed excluded
				// value. Anything else leaves the field null, so the method returns null and reads
				// the setting again on the next call.
				if (android_id != null && android_id.length() > 14
						&& !android_id.equals("9774d56d682e549c")) {
					androidId = android_id;
				}
			} catch (Throwable t) {

			}
		}
		return androidId;
	}

	public static String getOpenUdid() {
		try {
			// A null result or an exception leaves the field null, so the next call tries OpenUDID
			// again.
			if (openUdid == null) {
				openUdid = OpenUDID.getOpenUDIDInContext();
			}
		}catch (Throwable t) {

		}
		return openUdid;
	}

	public static HashMap<String, String> getDeviceMap() {
		// A smaller map holding only the three hardware identifiers. androidid can be null here,
		// since getAndroidId returns null when no ID passes its checks.
		HashMap<String, String> data = new HashMap<String, String>();

		data.put("imei", getImei());
		data.put("macaddress", getMac());
		data.put("androidid", getAndroidId());

		return data;
	}

	public static HashMap<String, String> getUserMap() {
		// Timestamp and net status are read fresh on every call, while most other values come from
		// the caches above. The first call may trigger updateNetworkStatus through getWifiName.
		// mid and guid are always put, even when null, but qq, openid, oauth_consumer_key and
		// appid are added only when non-empty.
		HashMap<String, String> data = new HashMap<String, String>();

		data.put("openudid", getOpenUdid());
		data.put("macaddress", getMac());
		data.put("wifiName", getWifiName());
		data.put("routerMacAddress", getRouterMacAddress());
		data.put("hwmodel", getHwModel());
		data.put("hwmachine", getHwMachine());
		data.put("timestamp", getSystemTimestamp());
		data.put("osversion", getOsVersion());
        data.put("netstatus", getNetStatus());
		data.put("appname", getAppName());
		data.put("imei", getImei());
		data.put("mobileNetworkCode", getSimOperator());
		data.put("brands", getBrand());
		data.put("resolution", getResolution());
		data.put("screenSize", getScreenSize());
		data.put("sdkversion", getSdkVersion());

		data.put("androidid", getAndroidId());

		data.put("mid", AdStore.getInstance().getMid());

		if (!TextUtils.isEmpty(AdStore.getInstance().getUin())) {
			data.put("qq", AdStore.getInstance().getUin());
		}

		if (!TextUtils.isEmpty(AdStore.getInstance().getOpenId())) {
			data.put("openid", AdStore.getInstance().getOpenId());
		}

		if (!TextUtils.isEmpty(AdStore.getInstance().getConsumerId())) {
			data.put("oauth_consumer_key",
					AdStore.getInstance().getConsumerId());
		}

		if (!TextUtils.isEmpty(AdStore.getInstance().getAppId())) {
			data.put("appid", AdStore.getInstance().getAppId());
		}

		data.put("chid", AdSetting.getChid());
		data.put("appversion", getAppVersionCode());
		data.put("pf", getPf());

		data.put("guid", AdStore.getInstance().getGuid());
		return data;
	}

}
