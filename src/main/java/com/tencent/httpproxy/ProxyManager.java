/*
 * Holds process-wide proxy state in static fields. At class load it tries to load the non-p2p and
 * p2p native libraries, and it accepts each one only if its engine reports a high enough version;
 * later calls read those flags. getFacadeByType reflects into the loaded library's
 * DownloadFacade.instance() to get an engine. selectFacade and the version and CDN queries follow
 * the current playerType, and getInstance caches one AutoFacade. updateConfig parses server and
 * local JSON into p2p switches and lists and writes a reconciled user setting back through
 * P2pConfigStore. isP2pLoaded, isAnyLoaded and getCKeyVersion read fields without the class lock
 * that the other accessors take.
 */
package com.tencent.httpproxy;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.httpproxy.facade.ProxyInitializer;
import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.config.P2pConfigStore;
import com.tencent.qqlive.mediaplayer.util.MediaLog;
import com.tencent.updatelib.UpdateLibHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProxyManager {
	
	
	
	/**
	 * Created on first use by getInstance and reused by every later call.
	 */
	private static ProxyEngine facade;
	private static boolean p2pLoaded=false;
	private static boolean nonP2pLoaded=false;
	public static boolean proxyEnabled=false;
	/**
	 * Engine type read by getProxyVersion and getCurrentPlayCdnUrl; 1 selects the p2p engine, and
	 * it is set by selectFacade or setPlayerType.
	 */
	private static int playerType=1;
	
	
	private static int preferP2p = 0;

	private static int p2pMode = 1;    //是否开启p2p功能
	private static int forceNoneP2p = 0;      //0为默认
	private static int useNewP2p = 0;         //0为默认
	private static int ckeyVersion = 0;
	private static ArrayList<String> p2pVideoIds = new ArrayList<String>();
	private static ArrayList<String> p2pCids = new ArrayList<String>();
	
	
	/**
	 * Minimum last version component each library's engine must report; these are declared above
	 * the static block so they hold their values when it runs, and p2pMinVersion drops to 15 under
	 * mergeConfig.
	 */
	private static int nonP2pMinVersion=28;
	private static int p2pMinVersion=110;

	
	
	static{
		try {
			UpdateLibHelper.getInstance();
			// Each library is tried independently, so a failure or Throwable for one leaves only
			// that library's flag false.
			nonP2pLoaded= UpdateLibHelper.loadModule("nonp2p", "libnonp2pproxy.so");
			// type 2 is the non-p2p facade
			if(nonP2pLoaded && getFacadeByType(2)!=null){
				// getFacadeByType sees the flag as still true during this check; the flag is then
				// cleared and set again only if the version passes, so an engine reporting
				// "1.0.27" against minimum 28 leaves the library unusable.
				int facadeVersion=parseVersionCode(getFacadeByType(2).getVersion());
				nonP2pLoaded=false;
				if(facadeVersion >=nonP2pMinVersion){
					nonP2pLoaded=true;
				}
			}
				
		} catch (Throwable e) {
			nonP2pLoaded=false;
			
		} 
		try {	
			
			boolean isLoadProxy = true;
			 
			// With mergeConfig set, the p2p library is skipped entirely when the player config
			// disallows it; otherwise the lower minimum applies.
			if(ProxyInitializer.mergeConfig){
				p2pMinVersion=15;
				if(!MediaPlayerConfig.PlayerConfig.is_allow_load_proxy){
					isLoadProxy = false;
				}
			}
			
			if(isLoadProxy){
				UpdateLibHelper.getInstance();
				p2pLoaded= UpdateLibHelper.loadModule("p2p", "libp2pproxy.so");
				// type 1 is the p2p facade
				if(p2pLoaded && getFacadeByType(1)!=null){
					int facadeVersion=parseVersionCode(getFacadeByType(1).getVersion());
					p2pLoaded=false;
					if(facadeVersion>=p2pMinVersion){
						p2pLoaded=true;
					}
				}
				MediaLog.print(null,
						54,
						30,
						"FacadeFactory.java",
						"isLoadProxy :%b, soload :%b",isLoadProxy, p2pLoaded);
			}
		} catch (Throwable e) {
			p2pLoaded=false;
			
		}
	}
	
	public static boolean isP2pLoaded(){
		return p2pLoaded;
	}
	
	public static synchronized void updateConfig(String serverConfig ,String localConfig ,Context context){
		if (localConfig == null) {
			MediaLog.print(null,
					54,
					30,
					"FacadeFactory.java",
					"QQLiveDownloader getInstance------m下发配置");
		} else {
			MediaLog.print(null,
					57,
					30,
					"FacadeFactory.java", 
					"QQLiveDownloader getInstance------本体存储");
		}
		MediaLog.print(null,
					61,
					30,
					"FacadeFactory.java",
					"QQLiveDownloader getInstance------serverConfig"+serverConfig);
		// A null server config returns before anything is reset, leaving the earlier values in
		// place.
		if(serverConfig==null)
			return;
		
		// preferP2p and p2pVideoIds are reset on each call before parsing.
		preferP2p = 0;
		p2pVideoIds.clear();
		try {
			JSONObject configJson = new JSONObject(serverConfig);
			JSONObject httpProxyConfig = configJson.optJSONObject("httpproxy_config");
			JSONObject localConfigJson = null;
			if(localConfig != null){
				localConfigJson = new JSONObject(localConfig);
			}
			if(httpProxyConfig != null) {
				ckeyVersion = httpProxyConfig.optInt("ckey_version");
				preferP2p = httpProxyConfig.optInt("prefer_p2p");
				// A non-null localConfig takes precedence over httpproxy_config for force_none_p2p
				// and use_new_p2p; optInt gives 0 for a missing key.
				if(localConfig!=null){
					forceNoneP2p = localConfigJson.optInt("force_none_p2p");
					useNewP2p = localConfigJson.optInt("use_new_p2p");
					MediaLog.print("FacadeFactory.java", 
							102, 
							30, 
							"FacadeFactory.java", 
							"无法服务器下发配置，获取本地配置："+"forceNoneP2P="+forceNoneP2p+",useNewP2P="+useNewP2p);
					
				}else{
					forceNoneP2p = httpProxyConfig.optInt("force_none_p2p");
					useNewP2p = httpProxyConfig.optInt("use_new_p2p");
					MediaLog.print("FacadeFactory.java", 
							107, 
							30, 
							"FacadeFactory.java", 
							"获取服务器下发配置："+"forceNoneP2P="+forceNoneP2p+",useNewP2P="+useNewP2p);
				}
					String userConfig = null;
					if(context != null){
						userConfig = P2pConfigStore.read(context);
					}
					// A stored force_none_p2p of 1 sets p2pMode 0. Otherwise a config
					// force_none_p2p of 1 sets 0 and stores force 1, and a use_new_p2p of 1 on
					// either side (with config force 0) sets 1. If both use_new_p2p values are 0,
					// p2pMode keeps its value. For example, stored use_new 0 with config force 0
					// and use_new 1 gives p2pMode 1 and stores use_new_p2p 1.
					if(context != null && userConfig!=null) {
				
							JSONObject localJson = new JSONObject(userConfig);
							int forceNoneP2p_local = localJson.optInt("force_none_p2p");
							int useNewP2p_local = localJson.optInt("use_new_p2p");
							MediaLog.print("FacadeFactory.java", 
									116, 
									30, 
									"FacadeFactory.java", 
									"获取本地配置进行比较："+"force="+forceNoneP2p_local+",useNew="+useNewP2p_local);
								if(forceNoneP2p_local==1){
									p2pMode = 0;
								}else{
								
									if(useNewP2p_local==1&&forceNoneP2p==0&&useNewP2p==0){
										p2pMode = 1;
									}else if(useNewP2p_local==1&&forceNoneP2p==0&&useNewP2p==1){
										p2pMode = 1;
									}else if(useNewP2p_local==1&&forceNoneP2p==1){
										p2pMode = 0;
										localJson.remove("force_none_p2p");
										localJson.put("force_none_p2p", 1);
									}else if(useNewP2p_local==0&&forceNoneP2p==1){
										p2pMode = 0;
										localJson.remove("force_none_p2p");
										localJson.put("force_none_p2p", 1);
									}else if(useNewP2p_local==0&&forceNoneP2p==0&&useNewP2p==1){
										p2pMode = 1;
										localJson.remove("use_new_p2p");
										localJson.put("use_new_p2p", 1);
										
									}
								}
								MediaLog.print("FacadeFactory.java",
										151, 
										30, 
										"FacadeFactory.java", 
										"变更后的配置信息："+localJson.toString());
								// The JSON is saved back on every call that found a stored config,
								// even when nothing changed.
								P2pConfigStore.save(context, localJson.toString());
								
						}

				JSONArray videoIdsJson = httpProxyConfig.optJSONArray("p2p_videos");
				if(videoIdsJson != null) {
					for(int i=0; i<videoIdsJson.length(); i++) {
						String vid = videoIdsJson.optString(i);
						p2pVideoIds.add(vid);
					}
				}
				
				JSONArray cidsJson = httpProxyConfig.optJSONArray("p2p_cids");
				if(cidsJson != null) {
					for(int i=0; i<cidsJson.length(); i++) {
						String cid = cidsJson.optString(i);
						p2pCids.add(cid);
					}
				}
			}

		} catch(JSONException e) {
			// Malformed JSON is logged and stops parsing at that point; fields already assigned
			// keep their new values.
			MediaLog.print(null, 0, 10, "FacadeFactory.java", e.getMessage());
		}

	
	}
	
	
	
	/**
	 * Returns null when the type's library flag is false, when the type is not 1 or 2, or when
	 * reflection fails; a new reflective lookup runs on each call.
	 */
	public static synchronized ProxyEngine getFacadeByType(int type){
        ProxyEngine proxyEngine = null;
        switch(type) {
        case 1:{
        	if(p2pLoaded)
			try {
				
					Class clazz = Class.forName("com.tencent.p2pproxy.DownloadFacade");
					proxyEngine = (ProxyEngine) clazz.getMethod("instance").invoke(null); 
				
			} catch (Throwable e) {
				
				e.printStackTrace();
			} 
            break;
        }
        case 2:{
        	if(nonP2pLoaded){
			try {
					Class clazz = Class.forName("com.tencent.nonp2pproxy.DownloadFacade");
					proxyEngine = (ProxyEngine) clazz.getMethod("instance").invoke(null);
					
			} catch (Throwable e) {
				
				e.printStackTrace();
			} 
            break;
        	}
        }
        default:
            break;
        }
        return proxyEngine;
	}
	
	/**
	 * Takes the last dot-separated part as the number, so "2.0.110" gives 110, and a blank string
	 * gives 0. A non-numeric last part throws NumberFormatException, which the static block's
	 * catch turns into that library being marked unloaded.
	 */
	private static int parseVersionCode(String versionName){
		if(versionName==null||versionName.trim().length()==0){
			return 0 ;
		}
		String[] versions=versionName.split("[.]");
		if(versions!=null&&versions.length>0){
			return Integer.parseInt(versions[versions.length-1]);
		}else{
			return 0 ;
		}
	}
	
	/**
	 * Example: "abc" and "mp4" give "abc.mp4"; if either part is null or empty, the result is ""
	 * and a log entry is written.
	 */
	public static String buildFileName(String vid, String fmt) {
		String fileName = "";
		if(TextUtils.isEmpty(vid) || TextUtils.isEmpty(fmt)) {
			String detail = String.format("vid = %s, format = %s", vid, fmt);
			MediaLog.print("FacadeFactory.java", 377, 10, "FacadeFactory.java", detail);		
		}
		else {
			fileName = vid + "." + fmt;
		}
		return fileName;
	}

	public static synchronized boolean isP2pPlayer()
	{
		return (playerType == 1);
	}
	
	public static synchronized void setPlayerType(int type)
	{
		playerType = type;
	}
	
	public static synchronized int getPlayerType()
	{
		return playerType;
	}
	
	public static synchronized String getProxyVersion(){
		String version = "";
		if(getFacadeByType(playerType)!=null){
			version =  getFacadeByType(playerType).getVersion();
		}
		return version;
	}
	
	public static synchronized String getP2pVersion(){
		String version = "";
		if(getFacadeByType(1)!=null){
			version =  getFacadeByType(1).getVersion();
		}
		return version;
	}
	
	/**
	 * The choice depends only on whether the p2p library loaded, and playerType is updated to
	 * match as a side effect.
	 */
	public static synchronized ProxyEngine selectFacade(String url,String host,String header){
		if (p2pLoaded) {
			playerType =  1;
			return getFacadeByType(1);
		} else {
			// type 3 has no facade here, so this yields null
			playerType =  3;
			return getFacadeByType(3);
		} 
	}
	
	public static synchronized ProxyEngine getInstance(){
        if(facade==null){
            facade=new AutoFacade();
        }
        return facade;
        
    }
	
	public static int getCKeyVersion() {
		return ckeyVersion;
	}

	/**
	 * Uses the engine for the current playerType, so after selectFacade has chosen type 3 this
	 * returns "".
	 */
	public static synchronized String getCurrentPlayCdnUrl() {
		if (getFacadeByType(playerType) != null)
			return getFacadeByType(playerType).getCurrentPlayCDNURL();
		return "";
	}
	
	public static boolean isAnyLoaded(){
		return p2pLoaded || nonP2pLoaded ;
	}
	
}
