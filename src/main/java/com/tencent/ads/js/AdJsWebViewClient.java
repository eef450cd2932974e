/*
 * Intercepts WebView resource requests and serves some of them from local sources. When a request
 * URL matches one of the regex keys in h5Resources, the mapped resource URL is served from a file
 * under the external files directory (ad/h5/js_cache/). That file is used only if its MD5 equals
 * the md5 query value in the mapped URL; otherwise it is downloaded through Utils.fetchUrl,
 * written to disk and served from the file. A URL ending with importKey gets the stream from the
 * subclass's getImportJsStream, and every other request goes to the default WebViewClient. The
 * cache directory is resolved lazily into a static field shared by all instances.
 */
package com.tencent.ads.js;

import android.text.TextUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.ads.utility.ImageCache;
import com.tencent.ads.utility.Utils;
import com.tencent.tads.main.SLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class AdJsWebViewClient extends WebViewClient {

	private static final String TAG = "AdJs.AdJsWebViewClient";

	public static final String JS_FILE = "js";
	public static final String CSS_FILE = "css";

	private static final String JS_FILE_NAME = ".js";
	private static final String CSS_FILE_NAME = ".css";
	public static final String JS_MIME_TYPE = "application/x-javascript";
	public static final String CSS_MIME_TYPE = "text/css";

	private static final String CACHE_JS_SUFFIX = ".js";
	private static final String CACHE_CSS_SUFFIX = ".css";

	/**
	 * Maps the "js"/"css" type keys to the MIME types put on cached responses; filled once by the
	 * static block below.
	 */
	private static Map<String, String> cacheFileMime = new HashMap<String, String>();
	
	// %SDCARD%/android/data/<package_name>/files/ad/h5/
	private static String cacheDir = null;
	private static final String CHARACTER_DIVIDER = File.separator;
	private static final String CACHE_JS_DIR = "js_cache" + CHARACTER_DIVIDER;
	private static final String CACHE_CSS_DIR = "css_cache" + CHARACTER_DIVIDER;
	// 专门处理js代码、css资源文件
	private HashMap<String, String> h5Resources = null;
	// 注入jssdk关键字
	private String importKey;
	
	static {
		cacheFileMime.put(JS_FILE, JS_MIME_TYPE);
		cacheFileMime.put(CSS_FILE, CSS_MIME_TYPE);
	}

	public AdJsWebViewClient(AdJsBridge adJsBridge) {
		// With no bridge the key is empty, and the TextUtils.isEmpty check in
		// shouldInterceptRequest then keeps import-key interception off.
		importKey = (adJsBridge != null)? adJsBridge.getImportKey() : "";
	}
	
	/**
	 * Keys are regular expressions tested against each request URL; values are the resource URLs
	 * to cache and serve. A null or empty map turns the cache path off entirely.
	 */
	public void setH5Resources(HashMap<String, String> h5Resources) {
		this.h5Resources = h5Resources;
	}

	@Override
	public final WebResourceResponse shouldInterceptRequest(WebView view,
			String url) {
		WebResourceResponse response = null;
		// 如果存在需要处理的js
		if (h5Resources != null && h5Resources.size() > 0) {

			Iterator<Map.Entry<String, String>> iter = h5Resources.entrySet()
					.iterator();
			String type = null;
			
			// Type comes from a plain substring test with ".js" checked first, so "a.css?v=x.js"
			// counts as js; with neither, type stays null and the response MIME is
			// cacheFileMime.get(null).
			if(url.indexOf(JS_FILE_NAME) > -1){
				type = JS_FILE;
			} else if(url.indexOf(CSS_FILE_NAME) > -1){
				type = CSS_FILE;
			} 
			
			// 匹配资源文件地址
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				
				// find() accepts a match anywhere in the URL. HashMap order decides which matching
				// entry is tried first; an entry that yields no response falls through to the
				// next.
				if (Pattern.compile(entry.getKey()).matcher(url).find()) {
					String theUrl = entry.getValue();
					
					//获取md5url信息
             		String md5FromUrl=getMd5FromUrl(theUrl);	
             		
					SLog.i(TAG, "h5 resource regex matched: " + entry.getKey() + " with url: "+theUrl);
					// 获取缓存信息
					String cachefile = getCacheJsFileName(theUrl);
					// Null when no cache directory is available; that entry is then skipped.
					if (cachefile != null) {
						// 判断md5是否等于本地缓存资源
						File f = new File(cachefile);
						
						if (f.exists()) {
							//获取文件md5
							String fileMd5 =ImageCache.getFileMD5(f);
							
							// A missing md5 parameter gives null, so the test fails and the file
							// is deleted and fetched again.
							if( fileMd5!= null && fileMd5.equalsIgnoreCase(md5FromUrl)){
								// 从缓存文件中获取数据
								try {
									InputStream in = new FileInputStream(f);
									SLog.i(TAG, "h5 resource cache hint successfully: " + cachefile);
									// The WebView takes ownership of the file stream and reads it
									// as UTF-8.
									response = new WebResourceResponse(cacheFileMime.get(type), "utf-8", in);
									return response;
								} catch (Exception e1) {
									SLog.e(TAG, "Read cache exception", e1);
								}
							}
							
							// 删除原文件
							SLog.i(TAG, "h5 resource cache hint failed: " + cachefile);
							// Reached on a digest mismatch or when opening the file threw.
							f.delete();
						} 
						// 请求资源文件
						InputStream in = doJsRequest(theUrl, cachefile);
						if (in != null) {
							SLog.i(TAG, "load h5 resource to: " + cachefile);
							response = new WebResourceResponse(cacheFileMime
									.get(type), "utf-8", in);
						}
						if (response != null) {
							return response;
						}
					}
				}
			}
		}

		// Suffix match, e.g. ".../lib/" + importKey matches; both values must be non-empty.
		if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(importKey) && url.endsWith(importKey)) {
			response = new WebResourceResponse("text/javascript", "UTF-8", getImportJsStream(importKey));
		} else {
			response = super.shouldInterceptRequest(view, url);
		}
		return response;
	}
	
	/**
	 * Builds cacheDir + "js_cache/" + md5(url) + ".js", so any URL maps to a fixed-length file
	 * name; null while getCacheDir() is null.
	 */
	public static String getCacheJsFileName(String url) {
		// 添加资源到磁盘
		String filename = null;
		String cacheDir = getCacheDir();
		if (cacheDir != null) {
			String md5Str = Utils.toMd5(url);
			filename = cacheDir + CACHE_JS_DIR + md5Str + CACHE_JS_SUFFIX;
		}
		return filename;
	}

	/**
	 * Same scheme under "css_cache/" with a ".css" suffix.
	 */
	public static String getCacheCssFileName(String url) {
		// 添加资源到磁盘
		String filename = null;
		String cacheDir = getCacheDir();
		if (cacheDir != null) {
			String md5Str = Utils.toMd5(url);
			filename = cacheDir + CACHE_CSS_DIR + md5Str + CACHE_CSS_SUFFIX;
		}
		return filename;
	}
	
	/**
	 * Stays null and is retried on each call until Utils.CONTEXT is set and external storage
	 * returns a directory; mkdirs runs only on first resolution.
	 */
	public static String getCacheDir() {
		// 存放位置： Android/data/包名/files/ad/h5/
		if (cacheDir == null && Utils.CONTEXT != null) {
			File f = Utils.CONTEXT.getExternalFilesDir(null);
			if (f != null) {
				cacheDir = f.getAbsoluteFile() + CHARACTER_DIVIDER + "ad"
						+ CHARACTER_DIVIDER + "h5" + CHARACTER_DIVIDER;
				File cacheDirFile = new File(cacheDir);
				if (!cacheDirFile.exists()) {
					cacheDirFile.mkdirs();
				}
			}
		}
		return cacheDir;
	}
	
	/**
	 * Body served for requests whose URL ends with importKey; it is wrapped as text/javascript
	 * UTF-8.
	 */
	public abstract InputStream getImportJsStream(String importKey);

 
   /**
    * 从url的md5参数中取出md5值（取参数后的全部内容）
    */
	public final  String  getMd5FromUrl(String theUrl){		
		String md5 = null;
		if (!TextUtils.isEmpty(theUrl)) {
			String str = "?md5=";
			int index = theUrl.indexOf(str);
			if (index < 0) {
				str = "&md5=";
				index = theUrl.indexOf(str);
			}
			if (index > 0) {
				int sIndex=str.length() + index;
				md5 = theUrl.substring(sIndex);
			}
		}		
		return md5;
	}
	
	
	/**
	 * Downloads url, writes it to cachefile and reopens the file for reading. On any exception it
	 * closes the network stream, deletes the partial file and returns null.
	 */
	public static InputStream doJsRequest(String url, String cachefile) {

		if (url != null) {
			InputStream in = Utils.fetchUrl(url);
 
			File cacheFile = new File(cachefile);
			try {
				if (!cacheFile.exists()) {
					// Parent directories are created first because createNewFile fails without
					// them.
					if (!cacheFile.getParentFile().exists()) {
						cacheFile.getParentFile().mkdirs();
					}
					cacheFile.createNewFile();
				}
				// 写入缓存文件
				Utils.inputStream2File(in, cachefile);
				// The network stream has been drained into the file, so the response is read back
				// from disk.
				return new FileInputStream(cachefile);
 
			} catch (Exception e) {
				SLog.i(TAG, e.getMessage());
				if (in != null) {
					try {
						in.close();
					} catch (Exception e1) {
					}
				}
				if (cacheFile.exists()) {
					cacheFile.delete();
				}
			}
		}
		return null;
	}
}
