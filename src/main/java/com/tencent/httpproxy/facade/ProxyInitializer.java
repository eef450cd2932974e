/*
 * Prepares the proxy engine once per process. init picks a Context, derives cache and files
 * download directories, reads or seeds stored config, and starts a handler thread for
 * ProxyManager. It then calls initProxy, which gathers device, app and network values as HttpParam
 * entries, optionally merges server config into the stored httpproxy_config, and passes everything
 * to ProxyManager. saveHttpProxyConfig stores only the httpproxy_config part and pushes the full
 * config to the component.
 */
package com.tencent.httpproxy.facade;

import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.HandlerThread;
import android.provider.Settings;
import android.text.TextUtils;

import com.tencent.httpproxy.ProxyManager;
import com.tencent.httpproxy.api.HttpParam;
import com.tencent.qqlive.mediaplayer.config.ConfigStorage;
import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.config.TencentVideo;
import com.tencent.qqlive.mediaplayer.logic.PlayerInfoUtil;
import com.tencent.qqlive.mediaplayer.util.DeviceInfoUtil;
import com.tencent.qqlive.mediaplayer.util.MediaLog;
import com.tencent.qqlive.mediaplayer.wrapper.ServerConfig;
import com.tencent.updatelib.UpdateLibHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ProxyInitializer {

	/**
	 * Read and written under the class lock in init and isInitialized; set only after initProxy
	 * has run, so an early return leaves init callable again.
	 */
	private static boolean initialized = false;

	public static String appKey = "";
	private static Context appContext = null;
	/**
	 * When true, initProxy merges ServerConfig's httpproxy_config with the stored one; it must be
	 * set before init to take effect.
	 */
	public static boolean mergeConfig = true; 
	private static HandlerThread handlerThread = null;
	/**
	 * Third choice of Context, after the one from setAppInfo and the global application context.
	 */
	private static Context fallbackContext = null;
	/**
	 * Must be called before init to supply the key sent as the "QQ" parameter; the context given
	 * here comes before the global one.
	 */
	public static void setAppInfo(Context context, String key) {
		appKey = key;
		appContext = context;
	}
	public static synchronized void init() {
		// Repeated calls after a successful init do nothing.
		if (initialized) {
			return;
		}

		// Context is chosen in order: the setAppInfo context, then the global application context,
		// then fallbackContext; with none, init returns without marking itself initialized.
		if (null == appContext) {
			appContext = TencentVideo.getApplicationContext();
		}

		if (null == appContext) {
			appContext = fallbackContext;
		}

		if (null == appContext) {
			return;
		}

		////初始化downloadDir , storageDir ,proxyConfig.
		String downloadDir = null;
		String storageDir = null;
		{
			File dlDir = null;
			File stDir = null;
			try {
				Context context = appContext;
				String sdcardState = Environment.getExternalStorageState();   //判断 手机外置 是否 READ写
				// External cache is used only when storage is mounted, otherwise internal cache;
				// either way "download" is appended, e.g. "/cache" gives "/cache/download". No
				// directory is created here.
				if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
					File fileDir = context.getExternalCacheDir();
					if (fileDir != null) {
						String dataDir = fileDir.getAbsolutePath();
						dataDir += File.separator + "download";
						File file = new File(dataDir);
						dlDir = file;
					}
				} else {
					File fileDir = context.getCacheDir();
					if (fileDir != null) {
						String dataDir = fileDir.getAbsolutePath();
						dataDir += File.separator + "download";
						File file = new File(dataDir);
						dlDir = file;
					}
				}

				{
					// The storage directory always sits under the app's files directory, whatever
					// the external storage state.
					File fileDir = appContext.getFilesDir();
					if (fileDir != null) {
						String dataDir = fileDir.getAbsolutePath();
						dataDir += File.separator + "download";
						File file = new File(dataDir);
						stDir = file;
					}
				}
			} catch (Throwable t) {
				// A failure leaves the affected directory null, and null is passed on to
				// ProxyManager.init.
				t.printStackTrace();
			}

			downloadDir = dlDir == null ? null : dlDir.getAbsolutePath();
			storageDir = stDir == null ? null : stDir.getAbsolutePath();
		}

		String proxyConfig = null;
		String currentConfig = null;
		{
			if (null != appContext) {
				{
					// Stored httpproxy_config text; it may be null and is passed on as is.
					proxyConfig = ConfigStorage.getHttpProxyConfig(appContext);
				}

				{
					currentConfig = ConfigStorage.getConfig(appContext);
					// Empty or whitespace-only config is replaced by the default and read back, so
					// currentConfig reflects what storage now holds.
					if ((null == currentConfig) || ("".equals(currentConfig.trim()))) {
						String defaultConfig = "{\"force_none_p2p\":0,\"use_new_p2p\":0}";
						ConfigStorage.setConfig(appContext, defaultConfig);
						currentConfig = ConfigStorage.getConfig(appContext);
					}
				}
			}
		}

		{
			MediaLog.print(null, 434, 30,
			               "", "download-->QQLiveDownloader::initDownloadDir()" + downloadDir + storageDir + proxyConfig);
		}

		{
			ProxyManager.updateConfig(proxyConfig, currentConfig, appContext);	//直接使用了 proxyConfig
		}

		{
			// The thread is kept in a static and started once, even if init later returns early.
			if (null == handlerThread) {
				handlerThread = new HandlerThread("DownloadFacadeHandlerThread");
				handlerThread.setPriority(Thread.NORM_PRIORITY);
				handlerThread.start();
			}
		}

		{
			android.os.Looper l = null;
			if (null != handlerThread) {
				// HandlerThread.getLooper waits until the started thread's looper is ready and
				// returns null only if the thread is not alive; the main looper and then the
				// caller's looper are the fallbacks.
				l = handlerThread.getLooper();
			}

			if (null != l) {
				// download facade thread
				ProxyManager.getInstance().initHandler(l);
			} else {
				l = android.os.Looper.getMainLooper();
				if (null != l) {
					ProxyManager.getInstance().initHandler(l);
				} else {
					l = android.os.Looper.myLooper();
					if (null != l) {
						ProxyManager.getInstance().initHandler(l);
					} else {
						MediaLog.print("DownloadConfig", 0, 10,
						               "", "Download init, handler is not init");
					}
				}
			}
		}

		Context context = appContext;
		if (null == context) {
			context = TencentVideo.getApplicationContext();
		}

		if (null != context) {
			// Channel parameters and directories are sent before the live library path, which is
			// set right after.
			initProxy(downloadDir, storageDir, proxyConfig, appKey, context);

			{
				UpdateLibHelper.getInstance();
				// The path of the library module named p2p comes from the update helper and goes
				// to ProxyManager unchanged.
				String sopath = UpdateLibHelper.getModulePath("p2p", "libp2plive.so");
				MediaLog.print("sopath ", 0, 40, "", "sopath : " + sopath);
				ProxyManager.getInstance().setLiveLibraryPath(sopath);
			}

			// Reached only after initProxy returns without throwing.
			initialized = true;
		}
	}


	public static synchronized boolean isInitialized() {
		return initialized;
	}

	/**
	 * Stores only the httpproxy_config key: new JSONObject(obj, names) copies just the named keys,
	 * so {"httpproxy_config":{...},"x":1} is stored as {"httpproxy_config":{...}}. The full config
	 * still goes to the component. Without that key nothing is stored or pushed; malformed JSON is
	 * only logged.
	 */
	public static void saveHttpProxyConfig(String config, Context context) {
		try {
			JSONObject obj = new JSONObject(config);
			if (obj.has("httpproxy_config")) {
				String node[] = new String[1];
				node[0] = "httpproxy_config";
				JSONObject inner_obj = new JSONObject(obj, node);
				String config_new = inner_obj.toString();// 只保留 httpproxy_config 属性
				ConfigStorage.setHttpProxyConfig(context, config_new);
				FactoryManager.getComponent().updateConfig(config, null, context);
			}
		} catch (JSONException e) {
			MediaLog.print(null, 0, 10, "", e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * proxyConfig is the stored httpproxy_config JSON (what ConfigStorage.getHttpProxyConfig returns), read as
	 * JSON text here.
	 */
	private static void initProxy(String downloadDir, String storageDir,
			String proxyConfig, String appKey, Context context) {
		// init proxy
		MediaLog.print("PlayerApplication.java", 68, 50, "",
				"InitChannelInfo.");
		// Parameters are added in a fixed order, with numbers converted to strings; appKey from
		// setAppInfo comes first.
		ArrayList<HttpParam> chanInfo = new ArrayList<HttpParam>();
		HttpParam param;

		param = new HttpParam(0, "QQ", appKey);
		chanInfo.add(param);

		Configuration cfg = context.getResources().getConfiguration();
		// Configuration.mnc and mcc are 0 when the platform does not know them, and 0 is sent as
		// "0".
		param = new HttpParam(1, "MNC", Integer.toString(cfg.mnc));
		chanInfo.add(param);

		param = new HttpParam(1, "MCC", Integer.toString(cfg.mcc));
		chanInfo.add(param);

		String platform = PlayerInfoUtil.getPlatform();
		param = new HttpParam(1, "platform", platform);
		chanInfo.add(param);

		String sdtfrom_online = PlayerInfoUtil.getSdtfrom();
		param = new HttpParam(0, "sdtfrom_online", sdtfrom_online);
		chanInfo.add(param);

		String app_private_key = PlayerInfoUtil.getAppPrivateKey();
		param = new HttpParam(0, "app_private_key", app_private_key);
		chanInfo.add(param);

		String device_id = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		param = new HttpParam(0, "device_id", device_id);
		chanInfo.add(param);

		String os_version = android.os.Build.VERSION.RELEASE;
		param = new HttpParam(0, "os_version", os_version);
		chanInfo.add(param);

		String app_version_name = DeviceInfoUtil.getAppVersionName(context);
		param = new HttpParam(0, "app_version_name", app_version_name);
		chanInfo.add(param);

		int vc = DeviceInfoUtil.getAppVersionCode(context, context.getPackageName());
		param = new HttpParam(1, "app_version_code", Integer.toString(vc));
		chanInfo.add(param);

		int network_type = DeviceInfoUtil.getNetworkType(context);
		param = new HttpParam(1, "network_type", Integer.toString(network_type));
		chanInfo.add(param);

		String mac = DeviceInfoUtil.getMacAddress(context);
		param = new HttpParam(0, "mac", mac);
		chanInfo.add(param);

		String device_model = android.os.Build.MODEL;
		param = new HttpParam(0, "device_model", device_model);
		chanInfo.add(param);

		param = new HttpParam(1, "ckey_version", String.valueOf(MediaPlayerConfig.PlayerConfig.encrypt_ver));
		chanInfo.add(param);

		{
			String ga = "";
			if (TextUtils.isEmpty(ga)) {
				// The GUID always comes from the global GUID source.
				ga = TencentVideo.getStaGuid();
			}
			param = new HttpParam(0, "GUID", ga);
			chanInfo.add(param);
		}

		WifiInfo info = null;
		try {
			WifiManager wifiMgr = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// Any failure leaves info null, and SSID and BSSID are then left out of the list.
			info = wifiMgr.getConnectionInfo();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if (null != info) {

			String SSID = info.getSSID();
			param = new HttpParam(0, "SSID", SSID);
			chanInfo.add(param);

			String BSSID = info.getBSSID();
			param = new HttpParam(0, "BSSID", BSSID);
			chanInfo.add(param);

		}

		// The configured device level is used when positive; otherwise DeviceInfoUtil supplies it.
		// It is sent as play_capacity_level after init.
		int level = MediaPlayerConfig.PlayerConfig.vod_device_level;
		if (level <= 0) {
			level = DeviceInfoUtil.getDeviceLevel();
		}
		String newConfig = proxyConfig;
		if (mergeConfig) {
			{
				String config4Merge = ServerConfig.getConfig();
				// Merging happens only when server config is non-empty; otherwise the stored
				// config is used unchanged.
				if (!TextUtils.isEmpty(config4Merge)) {
					JSONObject clientphpConfig = null;
					// Unreadable client JSON leaves clientphpConfig null, and the server values
					// are then used alone.
					if (!TextUtils.isEmpty(newConfig)) {
						try {
							JSONObject clientConfig = new JSONObject(newConfig);
							if (clientConfig.has("httpproxy_config")) {
								clientphpConfig = clientConfig
										.getJSONObject("httpproxy_config");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					try {
						JSONObject serverConfig = new JSONObject(config4Merge);
						if (serverConfig.has("httpproxy_config")) {
							JSONObject serverphpConfig = serverConfig
									.getJSONObject("httpproxy_config");
							// Example: server {"a":1,"b":2} and client {"b":3} under
							// httpproxy_config give {"httpproxy_config":{"a":1,"b":3}}.
							if (null != clientphpConfig) {
								Iterator<String> it = clientphpConfig.keys();
								// A key on both sides takes the client value.
								while (it.hasNext()) {
									String key = it.next();
									serverphpConfig.put(key,
											clientphpConfig.get(key));
								}
							}

							JSONObject o = new JSONObject();
							o.put("httpproxy_config", serverphpConfig);
							newConfig = o.toString();
						} else {
							// Server config without httpproxy_config replaces the stored config
							// with an empty string.
							newConfig = "";
						}

					} catch (JSONException e) {
						e.printStackTrace();
						// Any JSON error on the server side falls back to the stored config.
						newConfig = proxyConfig;
					}
				}
			}
		}

		// Directories may be null here when no cache or files directory was available.
		ProxyManager.getInstance().init(downloadDir, storageDir, newConfig,
				chanInfo);

		ArrayList<HttpParam> list = new ArrayList<HttpParam>();
		HttpParam httpParam = new HttpParam(1, "play_capacity_level",
				Integer.toString(level));
		list.add(httpParam);
		// User data is sent after init, so the engine receives the level once it is set up.
		ProxyManager.getInstance().setUserData(list);

	}
}
