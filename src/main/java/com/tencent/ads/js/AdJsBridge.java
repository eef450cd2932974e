/*
 * Connects page script in an AdWebView to annotated public Java methods of this object, and pushes
 * events and callback calls back into the page. At construction, reflection collects every public
 * method carrying AdBasicInterface into jsMap, keyed by method name plus parameter-type codes;
 * methods also carrying AdSafeInterface are included only when safe is true. getInjectScript emits
 * a global stub object named injectedName. Its functions pass the string {method, types, args} to
 * prompt(), which is the shape invokeJavascriptInterface parses, and they read the reply as the
 * {code, result} JSON that getReturn builds. Java-to-page traffic goes through injectJavaScript,
 * which drops everything until the script calls mraidLoaded.
 */
package com.tencent.ads.js;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;

import com.tencent.ads.service.AdStore;
import com.tencent.ads.utility.AdAudioRecorder;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.SystemUtil;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdWebView;
import com.tencent.tads.main.AdServiceHandler;
import com.tencent.tads.main.AdServiceListener;
import com.tencent.tads.main.SLog;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
	1、注解接口AdSafeInterface，用于标识JS特权方法。
	2、在safe = true时，才会映射被注解过的方法；不使用注解的则不受参数影响
 */
public class AdJsBridge extends AdServiceListener {
	private static final String TAG = "AdJs.AdJsBridge";

	public static final String PATH_DIV = File.separator;
	/**
	 * The slots are the bridge object name, the queue index, a flag, and a comma-led argument
	 * list. A flag of 1 keeps the queued JS function and 0 deletes it after the call; for example,
	 * index 3 with argument true gives MraidBridge.invokeJSCallback(3, 0 ,true);.
	 */
	private static final String CALLBACK_JS_FORMAT = "%s.invokeJSCallback(%d, %d %s);";
	/**
	 * The injected invokeAndroid throws in the page unless code is 200. The result is already a JS
	 * literal (quoted string, number, boolean, object or null), so it goes in unquoted.
	 */
	private static final String RETURN_RESULT_FORMAT = "{\"code\": %d, \"result\": %s}";
	/**
	 * Created under the external storage path by startMicrophone and deleted as a whole by
	 * destory.
	 */
	public static final String FOLDER_RECORD = "h5_record";//录音目录
	
	/**
	 * Never null, because the constructor rejects null; it supplies the Activity for login, share
	 * and openApp, and receives cookie and share-status updates.
	 */
	private final Handler handler;
	//javascript 判断环境是否ready的时
	private boolean mraidReady = false;
	//翻译api映射methodname到java method
	private Map<String, Method> jsMap = new HashMap<String, Method>();
	//代理注入的方法前缀（e.g injectedName + ".invoke",则js中注入的全局为injectedName，mraid方法需要挂在其上）
	private String injectedName;
	protected boolean isSafe = false;//用于判断是否开放AdSafeInterface注解的方法
	/**
	 * Must be set through setWebView before the page calls mraidLoaded, because injectJavaScript
	 * dereferences it once mraidReady is true.
	 */
	protected AdWebView webView;
	/**
	 * Called with true when a share reports launched; it takes precedence over shareCallbackFun
	 * and is never cleared, so it also answers later shares.
	 */
	private String shareCallback = null;
	/**
	 * Set by showLoginPanel and called with 'success' or 'failed' by the login handlers; it stays
	 * set after use.
	 */
	private String loginCallback = null;
	private JSCallbackFun shareCallbackFun = null;
	/**
	 * May be null; the share methods then do nothing and showLoginPanel reports "internal error"
	 * instead.
	 */
	private AdServiceHandler adServiceHandler;
	/*录音*/
	private AdAudioRecorder adAudioRecorder;
	/**
	 * Both this and recordPath are reset to null by endMicrophone, so a finished recording is
	 * reported to the page at most once.
	 */
	private String micRecordCallback;
	private String recordPath;
	
	//回调方法
	public interface Handler{
		public Activity getActivity();
		public String getUserKey();
		public void updateLoginCookie(String cookie);
		/**
		 * Invoked by handleShareResponse for every share response, after any JS callback has been
		 * queued.
		 */
		public void callbackShareStatus(ShareAction status, ShareItem shareType);
	}
	/**
	 * Retained at runtime so reflection can see it; the map built through initDelegate selects
	 * methods by AdBasicInterface, not by this annotation.
	 */
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface AdJavascriptInterface {
	}
	
	//映射到javascript的java method需加此注解
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface AdBasicInterface {
		
	}
	/**
	 * 标识特权方法，仅在isSafe为true时才映射到javascript
	 */
	@Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface AdSafeInterface {
		
	}
	
	
	//当JS调用java回调时，通过注入JS MraidBridge的invokeJSCallback调用
	public class JSCallbackFun{
		/**
		 * Position of the page function in MraidBridge.queue; invokeAndroid stores the function
		 * there and sends this index in place of it.
		 */
		private int callbackIndex;
		
		public JSCallbackFun(int callbackIndex){
			this.callbackIndex = callbackIndex;
		}
		
		public int getCallbackIndex(){
			return this.callbackIndex;
		}
		
		/**
		 * Each argument becomes a JS literal: strings are quoted by JSONObject.quote and
		 * everything else goes through String.valueOf. Nothing runs unless the page is ready, as
		 * decided by injectJavaScript.
		 */
		public void applyJSCallBackFunction(Object... args){
			if(webView != null){
				StringBuilder sb = new StringBuilder();
				boolean isStr = false;
				//java call javascript function， once only
				boolean isMultiple = false;
				for(Object arg : args){
					// The leading comma also separates the first argument from the flag slot in
					// CALLBACK_JS_FORMAT.
					sb.append(",");
					isStr = arg instanceof String;
					if(isStr){
						sb.append(JSONObject.quote((String) arg));
					}else{
						sb.append(String.valueOf(arg));
					}
				}
				// isMultiple stays false, so the script receives 0 and deletes the queued function
				// after this single call.
				String execJs = String.format(CALLBACK_JS_FORMAT, "MraidBridge", callbackIndex, isMultiple?1:0, sb.toString());
	            SLog.d("JsCallBack", execJs);
				injectJavaScript(execJs);
			}else{
				SLog.e(TAG, "no web view to invoke js callback!");
			}
		}
	}
	
	public AdJsBridge(String name, boolean safe, Handler hdl, AdServiceHandler serviceHandler) {
		if(hdl == null){
			throw new IllegalArgumentException("handler null");
		}
		isSafe = safe;
		adServiceHandler = serviceHandler;
		this.injectedName = name;
		handler = hdl;
		// Runs after isSafe is assigned, because the set of mapped methods depends on it.
		initDelegate();
		
	}
	
	/**
	 * Subclasses can override this to map by another annotation through initJsMap.
	 */
	protected void initDelegate() {
		initJsMap(isSafe, AdBasicInterface.class);
	}

	public boolean isMraidReady(){
		return mraidReady;
	}
	
	public void setWebView(AdWebView webview){
		if(webview == null){
			throw new IllegalArgumentException("webView null");
		}
		webView = webview;
	}
	
	/**
	 * 特权说明，该手段只能起到对调用入口的权限拦截，但是不能保证第三方在外部链接时拿不到或者获取JS context并调用
	 */
	protected void initJsMap(boolean isSafe, Class<? extends Annotation> privilegeAnno){
		// getMethods returns the public methods of the runtime class, including inherited ones, so
		// annotated public methods added by a subclass are mapped too.
		Method[] methods = getClass().getMethods();
		String key = "";
		for (Method method : methods) {
			if (method.isAnnotationPresent(privilegeAnno)) {
				// A method that is AdSafeInterface-only is skipped; the privilege annotation must
				// also be present.
				if(!method.isAnnotationPresent(AdSafeInterface.class) || isSafe){
					// Overloads get distinct keys as long as their type codes differ; two methods
					// with equal codes share a key and the later put wins.
					key = genJavaMethodSign(method);
					jsMap.put(key, method);
				}
			}
		}
	}
	
	public void destory(){
		// Stops any recording first, so the recorder is not writing into the folder being deleted.
		endMicrophone();
		File delDir = new File(Utils.getExternalStoragePath()+ FOLDER_RECORD+PATH_DIV);
		Utils.deleteFile(delDir);
		
	}

	/**
	 * 当app登录状态变化时，触发页面的loginStatusChange事件（仅safe = true）
	 * loginStatus的json的key:
	 * status	string		登录状态成功状态(success)或者失败状态(failed)
	 * isLogin	boolean		当前是否登录
	 * accountFrom	string	登录成功时的账户类型
	 * errorMessage	string	如果登录失败，会返回失败信息
	 * info	string		如果登录成功，会返回用户信息
	 */
	public void fireLoginStatusChanged(String loginStatus){
		if(isSafe){
			// The status JSON is passed to the page as a quoted string, not as an object.
			String javascript = "window.mraidview.fireEvent('loginStatusChange',"+JSONObject.quote(loginStatus)+");";
			injectJavaScript(javascript);
		}
	}
	
	protected void injectJavaScript(String javascript){
		// Calls made before mraidLoaded are silently dropped, not queued.
		if(mraidReady)
			webView.injectJavaScript(javascript);
	}
	
	/**
	 * 当广告落地页的环境变化后，且必须的环境变量都设置后调用，
	 * 用于告诉落地页JS环境变量变化，JS应该重新获取可用AppContext
	 */
	public void fireReadyEvent() {
		String javascript = "window.mraidview.fireEvent('ready');";
		injectJavaScript(javascript);
		
	}
	
	/**
	 * 用于告诉落地页JS广告内设置了新属性
	 */
	public void firePropertyEvent(String name, String value) {
		// name is inserted unquoted as an object key, so it must be a valid JS identifier; only
		// value is escaped.
		String javascript = "window.mraidview.fireEvent('property', {"+name+":"+JSONObject.quote(value)+"});";
		injectJavaScript(javascript);
	}

	/**
	 * context must be an Activity, because of the cast below; a ClassCastException is not caught
	 * here.
	 */
	public void fireSetAppContext(Context context) {
		JSONObject fireJson = new JSONObject();
		try {
			
			fireJson.put("ip", SystemUtil.getLocalIpAddress());
			
			PackageManager packManager = context.getPackageManager();
			String appName = context.getApplicationInfo().loadLabel(packManager).toString();
			fireJson.put("appName", appName);
			try {
				PackageInfo pack = packManager.getPackageInfo(((Activity)context).getApplication().getPackageName(), 0);
				fireJson.put("appVersion", pack.versionName);
				fireJson.put("buildVersion", pack.versionCode);
				fireJson.put("installTime", pack.firstInstallTime);
			} catch (PackageManager.NameNotFoundException e) {
				SLog.e(e.getMessage());
			}
			fireJson.put("TadChid", AdSetting.getChid());
			fireJson.put("device", "android");
			fireJson.put("deviceVersion", Build.VERSION.RELEASE);
			fireJson.put("androidVersion", Build.VERSION.SDK_INT);
			fireJson.put("deviceInfo", Utils.getDeviceInfo());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The injected mraidview.fireEvent evaluates this property's string into appContext, which
		// the page reads through getAppContext.
		firePropertyEvent("setAppContext", fireJson.toString());
	}
	
	/**
	 * Returns one entry per mapped signature, so an overloaded name appears once for each mapped
	 * overload.
	 */
	public String[] getSupportedApis(){
		String[] apis = new String[jsMap.size()];
		int i = 0;
		for(Map.Entry<String, Method> e : jsMap.entrySet()){
			apis[i++] = e.getValue().getName();
		}
		return apis;
	}
	
	/****************************
	 * js中可调用的方法
	 ****************************/
	
	/**
	 * JS初始化完成
	 */
	@AdBasicInterface
	@AdJavascriptInterface
	public void mraidLoaded() {
		// Called by the last statement of the injected script, through the bridge itself; from
		// here on injectJavaScript reaches the page.
		mraidReady = true;
	}

	/**
	 * 返回注入脚本的key（injectedName + ".js"）
	 */
	public String getImportKey() {
		return injectedName+".js";
	}
	
	@AdBasicInterface
	@AdJavascriptInterface
	public String getUserKey() {
		return handler.getUserKey();
	}
	
	/**
	 * 调用登录界面，js传入一个callback的js函数名
	 * 登录结果通过{@link #fireLoginSuccess}/{@link #fireLoginFailed}回调，safe = true才支持回调
	 * @param loginType 登录类型
	 * @param callback 回调的js函数名
	 */
	@AdBasicInterface
	@AdJavascriptInterface
	@AdSafeInterface
	public void showLoginPanel(String loginType, String callback) {
		if(adServiceHandler != null){
			loginCallback = callback;
			// The callback name is also forwarded; the result arrives later through
			// handleLoginFinish or handleLoginCancel.
			adServiceHandler.showLoginPanel(handler.getActivity(), loginType, callback);
		}else{
			// This only reaches the page when isSafe is true, which is also the only case in which
			// this method is mapped.
			fireLoginFailed("internal error");
		}
	}

	/**
	 * 返回当前登录情况（去掉cookie），通过callback回传给js
	 * @param callback 回调的js函数名
	 */
	@AdBasicInterface
	@AdJavascriptInterface
	@AdSafeInterface
	public void getLoginStatus(String callback) {
		String fireJson = "";
		if(adServiceHandler != null && adServiceHandler.getLoginStatus() != null){
			fireJson = adServiceHandler.getLoginStatus();
		}
		// Stores the cookie and uin as a side effect, before the cookie is stripped for the page.
		updateAccountInfo(fireJson);
		if(!TextUtils.isEmpty(fireJson)){
			try {
				JSONObject obj = new JSONObject(fireJson);
				if(obj.has("cookie")){
					// The cookie stays on the Java side; the page gets every other field.
					obj.remove("cookie");
				}
				fireJson = obj.toString();
			} catch (JSONException e) {
				SLog.e(TAG, e.getMessage());
				fireJson = "";
			}
		}
		if(!TextUtils.isEmpty(callback)){
			// The callback receives a JSON text string; it is empty when there is no status or it
			// failed to parse.
			injectJavaScript(callback+"("+JSONObject.quote(fireJson)+")");
		}
	}

	@AdBasicInterface
	@AdJavascriptInterface
	public void shareToWXFriend(String title, String desc, String articleUrl, String pic, String callback) {
		if(adServiceHandler != null){
			shareCallback = callback;
			// Passes this object as the listener, so the outcome arrives in handleShareResponse.
			adServiceHandler.shareToWXFriend(handler.getActivity(), title, desc, articleUrl, pic, this);
		}
	}
	
	@AdBasicInterface
	@AdJavascriptInterface
	public void shareToWXTimeLine(String title, String desc, String articleUrl, String pic, String callback) {
		if(adServiceHandler != null){
			shareCallback = callback;
			adServiceHandler.shareToWXTimeLine(handler.getActivity(), title, desc, articleUrl, pic, this);
		}
	}
	
	@AdBasicInterface
	@AdJavascriptInterface
	public void showSharePanel(String title, String desc, String articleUrl, String pic, String callback) {
		// Only this five-argument overload is annotated, so it is the one script can reach; it
		// never requests a refresh.
		showSharePanel(title, desc, articleUrl, pic, false, callback);
	}
	
	public void showSharePanel(String title, String desc, String articleUrl, String pic, boolean needRefresh, String callback) {
		if(adServiceHandler != null){
			shareCallback = callback;
			adServiceHandler.showSharePanel(handler.getActivity(), title, desc, articleUrl, pic, needRefresh, this);
		}
	}
	
	/**
	 * Stores a queued JS function instead of a callback name; it is used only when shareCallback
	 * is null.
	 */
	public void showSharePanel(String title, String desc, String articleUrl, String pic, JSCallbackFun callbackfun) {
		if(adServiceHandler != null){
			shareCallbackFun = callbackfun;
			adServiceHandler.showSharePanel(handler.getActivity(), title, desc, articleUrl, pic, false, this);
		}
	}
	
	@AdBasicInterface
	@AdJavascriptInterface
	public void vibrate(int time) {
		Vibrator vib = (Vibrator) Utils.CONTEXT.getSystemService(Context.VIBRATOR_SERVICE);
        // The int is widened to the long millisecond duration taken by Vibrator.vibrate.
        vib.vibrate(time);
	}
	
	//开始收音并录音
	@AdBasicInterface
	@AdJavascriptInterface
	public void startMicrophone(final String failedCallback, final String volumeCallback, final String recordCallback) {
		if (adAudioRecorder != null) {
			// Only one recording runs at a time; starting again finishes and reports the previous
			// one.
			endMicrophone();
		}
		micRecordCallback = recordCallback;
		boolean isSDCardReady = Utils.isSDCardExistAndCanWrite();
		if(isSDCardReady){
			// A recording is made either way; this flag only decides whether the ten-second stop
			// timer is armed.
			boolean needRecord = !TextUtils.isEmpty(micRecordCallback);
			final File recordFolder = new File(Utils.getExternalStoragePath()+ FOLDER_RECORD+PATH_DIV);
			if(!recordFolder.exists()){
				recordFolder.mkdirs();
			}
			// The timestamp file name keeps successive recordings apart within the folder.
			recordPath = recordFolder.getAbsolutePath()+PATH_DIV+System.currentTimeMillis()+".aac";
			adAudioRecorder = new AdAudioRecorder(recordPath);
			final AdAudioRecorder recorder = adAudioRecorder;
			try {
				// A volume observer is attached only when the page named a volume callback.
				adAudioRecorder.startRecord(!TextUtils.isEmpty(volumeCallback)?new AdAudioRecorder.AudioVolumeObserver() {
					@Override
					public void audioVolumeUpdate(int ratio) {
						// 振幅比换算为分贝
						final double decibel = (ratio > 1) ? (20 * Math.log10(ratio)) : 0;
						// Locale.US keeps the decimal point a dot, so the page receives a valid JS
						// number.
						injectJavaScript(String.format(Locale.US, volumeCallback+"(%.2f)", decibel));
					}
				}:null);
			} catch (Exception e) {
				invokeRecordError(failedCallback,e.getMessage());
				adAudioRecorder.stopRecord();
			}
			if(needRecord){
				//最长录音10秒
				final Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					
					@Override
					public void run() {
						// The identity check stops this timer from ending a newer recording that
						// replaced the one it was armed for.
						if (adAudioRecorder == recorder) {
							endMicrophone();
						}
						timer.cancel();
					}
				};
				// The Timer thread is cancelled inside the task after its single run.
				timer.schedule(task, 1000*10);
			}
		}else{
			invokeRecordError(failedCallback,"Cannot record: sdcard is not ready!");
		}
	}
	/**
	 * 录音失败
	 */
	private void invokeRecordError(String fail, String msg){
		// The message is quoted; the function name fail is inserted as given.
		injectJavaScript(fail+"("+JSONObject.quote(msg)+")");
	}
	
	//停止录音，若有录音回调则回传录音文件路径
	@AdBasicInterface
	@AdJavascriptInterface
	public void endMicrophone() {
		if(adAudioRecorder != null){
			// Nulling the recorder makes a second call, or the timer firing later, skip the stop.
			adAudioRecorder.stopRecord();
			adAudioRecorder = null;
		}
		if(!TextUtils.isEmpty(micRecordCallback) && !TextUtils.isEmpty(recordPath)){
			File recordFile = new File(recordPath);
			// The path is reported only if the file was actually written.
			if(recordFile.exists()){
				injectJavaScript(micRecordCallback+"(\"file:\\"+recordPath+"\")");
			}
		}
		micRecordCallback = null;
		recordPath = null;
	}
	
	//查询是否安装了某个应用
	@AdBasicInterface
	@AdJavascriptInterface
	public void hasApp(String pkgName, String callback) {
		boolean installed = Utils.isAppInstalled(Utils.CONTEXT,pkgName);
		String result = installed?"true":"false";
		// The callback receives a bare JS boolean literal.
		injectJavaScript(callback+"("+result+")");
	}
	
	@AdBasicInterface
	@AdJavascriptInterface
	public void openApp(String pkgName) {
		Utils.startApp(handler.getActivity(), pkgName);
	}
	
	/**
	 * 得到wrapper 到js的javascript
	 */
	public String getInjectScript() {
		StringBuilder jsTemplate = new StringBuilder();
		try {
			// The thrown exception is caught below, so an empty name yields an empty script rather
			// than an error.
			if(TextUtils.isEmpty(injectedName)){
				throw new Exception("injected name can not be null");
			}
			jsTemplate.append("(function(){");
			//基础变量定义在代理方法之前，防止覆盖（如代理方法包括extend）
			String mraidParent = "var mraidstub = window.$NAME$ = {};$NAME$.extend = mraidstub;".replace("$NAME$", injectedName);
			jsTemplate.append(mraidParent);
			// This builds one chained assignment, mraidstub.a = mraidstub.b = function(){};, so
			// every name starts as the same placeholder function that is wrapped later.
			for(Map.Entry<String, Method> e : jsMap.entrySet()){
				jsTemplate.append("mraidstub.");
				jsTemplate.append(e.getValue().getName());//不用取key,因为会带入参数类型
				jsTemplate.append(" = ");
			}
			jsTemplate.append("function(){};");
			// invokeJSCallback shifts off the queue index and keep flag, applies the queued
			// function to the remaining arguments, and deletes the entry when the flag is falsy.
			jsTemplate.append(
					"var MraidBridge=window.MraidBridge={" +
							"queue:[]," +
							"invokeJSCallback:function(){" +
					        	"var d=Array.prototype.slice.call(arguments,0);" +
							    "var c=d.shift();" +
								"var e=d.shift();" +
							    "this.queue[c].apply(this,d);" +
							    "if(!e){" +
							    	"delete this.queue[c]" +
							    "}" +
					        "}" +
					        "};");
			
			// Argument 0 is the method name. Arrays are typed "array", and functions are replaced
			// by their new queue index, so Java receives a number where the page passed a
			// function.
			jsTemplate.append("MraidBridge.invokeAndroid=function(){" +
            			"var f=Array.prototype.slice.call(arguments,0);"+
            			"var e=[];" +
						"for(var h=1;h<f.length;h++){" +
                			"var c=f[h];"+
                			"var j=typeof c;"+
                			"if(j==\"object\"&&c instanceof Array){"+
                			    "e[e.length]=\"array\";"+
                			"}else{" +
                    			"e[e.length]=j;"+
                			"}" +
                			"if(j==\"function\"){"+
                    			"var d=MraidBridge.queue.length;"+
                    			"MraidBridge.queue[d]=c;" +
	                    		"f[h]=d"+
    	            		"}"+
            			"}");
			// The bridge round trip is synchronous: prompt returns the Java reply, and any code
			// other than 200 is thrown in the page with the result as the message.
			jsTemplate.append("var methodname = f.shift();var exp = JSON.stringify(({method: methodname,types: e,args: f}));" +
					"var g=JSON.parse(prompt(exp));" +
					"if(g.code!=200){" +
					    "throw\"MraidBridge call error, code:\"+g.code+\", message:\"+g.result" +
					"}return g.result};");
			//所有代理方法调用都映射到invokeAndroid
			jsTemplate.append("Object.getOwnPropertyNames(mraidstub).forEach(function(d){" +
					"var c=mraidstub[d];if(typeof c===\"function\"){mraidstub[d]=function(){" +
					"return MraidBridge.invokeAndroid.apply(mraidstub,[d].concat(Array.prototype.slice.call(arguments,0)))" +
					"}}});");
			// Only the 'ready' event keeps a listener, and a later registration replaces the
			// earlier one.
			jsTemplate.append("var readyListener; var appContext; mraidstub.getAppContext = function(){return appContext;};" +
					"mraidstub.addEventListener = function(event, listener){if(event == 'ready'){readyListener = listener;}};");
			jsTemplate.append("window.mraidview = {};mraidview.fireEvent = function(event,args) {" +
					"if (event == 'property' && args['setAppContext']!= undefined) {" +
						"appContext = eval('(' + args['setAppContext'] + ')');" +
					"}" +
					"if(event == 'ready' && readyListener != undefined){" +
						"readyListener.apply();" +
					"}" +
					"};");
			
			// Running mraidLoaded last means the page is marked ready only after all helpers
			// exist.
			jsTemplate.append("mraidstub.mraidLoaded();})();");
		} catch (Exception e) {
			SLog.e(TAG, "init js error:"+e.getMessage());
		}
		// If building fails, whatever was appended before the failure is returned.
		return jsTemplate.toString();
	}

	//提供java方法参数和java方法的映射，通过字符串请求时生成序列化字符串
	//	(e.g 调用方法test(String x),映射 "test_S"->org.Class.test)
	private String genJavaMethodSign(Method method) {
		// The codes match the ones invokeJavascriptInterface builds from page types; for example,
		// shareToWXFriend maps to shareToWXFriend_S_S_S_S_S.
		String parseToken = method.getName();
		Class<?>[] argsTypes = method.getParameterTypes();
		int len = argsTypes.length;
		Class<?> p;
		for (int k = 0; k < len; k++) {
			p = argsTypes[k];
			if (p == String.class) {
				parseToken += "_S";
			} else if(p == String[].class){
				parseToken += "_[LS";
			}else if (p == int.class || p == long.class || p == float.class
					|| p == double.class) {
				// All four numeric primitives share _N, so overloads that differ only between
				// these collide in jsMap.
				parseToken += "_N";
			} else if (p == boolean.class) {
				parseToken += "_B";
			} else if (p == JSONObject.class) {
				parseToken += "_O";
			}else if(p == JSCallbackFun.class){
				parseToken += "_F";
			}else {
				// Any other parameter type gets _P, which is also what an unknown page type
				// produces.
				parseToken += "_P";
			}
		}
		return parseToken;
	}

	//js生成的代理方法映射到java的方法调用（action）
	public String invokeJavascriptInterface(String jsonStr) {
		if (TextUtils.isEmpty(jsonStr)) {
			// This reply is built in the same way as a normal failure, so the page sees code 500
			// and throws.
			return getReturn(jsonStr, 500, "call data empty");
		}

		try {
			//exp:javascript:prompt(JSON.stringify({method: debug,types: [s],args: [666]}))
			JSONObject callJson = new JSONObject(jsonStr);
			String methodName = callJson.getString("method");
			JSONArray argsTypes = callJson.getJSONArray("types");
			JSONArray argsVals = callJson.getJSONArray("args");
			// The key is built by appending one type code per argument to the method name, in the
			// form genJavaMethodSign produces.
			String matchMethod = methodName;
			int len = argsTypes.length();
			Object[] invokeArgs = new Object[len];
			int parseNum = 0;   //数值参数的下标按十进制位依次记录，参数个数不能超过9
			String currType;
			for (int k = 0; k < len; k++) {
				currType = argsTypes.optString(k);
				if ("string".equals(currType)) {
					matchMethod += "_S"; //string一定被赋值，Android js中string可能为null
					// A JSON null stays null; otherwise getString yields the text.
					invokeArgs[k] = argsVals.isNull(k) ? null : argsVals.getString(k);
				} else if ("number".equals(currType)) {
					// The value is deferred because the Java type (int, long or double) is only
					// known after lookup. Each number's 1-based position is appended as a decimal
					// digit; for example, types [string, number, number] give 2, then 23.
					matchMethod += "_N";
					//数值参数在找到方法后按其参数类型取值
					parseNum = parseNum*10+k+1; 
				} else if ("boolean".equals(currType)) {
					matchMethod += "_B";
					// getBoolean fails on non-boolean JSON, and the exception ends in the 500
					// reply.
					invokeArgs[k] = argsVals.getBoolean(k);
				} else if ("object".equals(currType)) {
					matchMethod += "_O";
					invokeArgs[k] = argsVals.isNull(k) ? null : argsVals.getJSONObject(k);
				} else if ("array".equals(currType)) {
					matchMethod += "_[LS";
					if(argsVals.isNull(k)){
						invokeArgs[k] = null;
					}else{
						// getString returns the array's JSON text; for ["a","b"], stripping two
						// characters at each end leaves a","b, which splits into a and b.
						String argsArrStr = argsVals.getString(k);
						if(argsArrStr.length() > 4){
							invokeArgs[k] = argsArrStr.substring(2, argsArrStr.length()-2).split("\",\""); //反序列化String[]的相关操作,去左右掉[],""
						}else{
							invokeArgs[k] = null;
						}
					}
				} else if ("function".equals(currType)) {
					matchMethod += "_F";
					// The page sent the queue index instead of the function, and this object lets
					// Java call it later.
					invokeArgs[k] = new JSCallbackFun(argsVals.getInt(k));
				} else {
					matchMethod += "_P";
				}
			}
			Method jsMethod = jsMap.get(matchMethod);
			//物理降级处理，当java定义的object参数映射为JS String类型是string签名能够找到method
			if(jsMethod == null){
				// As a second try, object-typed page arguments are matched against String
				// parameters of the same name.
				jsMethod = jsMap.get(matchMethod.replace("_O","_S"));
			}
			if (jsMethod != null) { //能否找到函数（核心函数签名调用）
				//有动态数值参数
				if(parseNum > 0){
					Class<?>[] methodTypes = jsMethod.getParameterTypes();
					int j; Class<?> currCls;
					// The lowest digit is peeled off each round; for 23, j becomes 3 (index 2),
					// then 2 (index 1), then the loop ends at 0.
					while((j = parseNum)>0){
						j -= parseNum/10*10;
						currCls = methodTypes[j-1];
						if(currCls == int.class){
							invokeArgs[j-1] = argsVals.getInt(j-1);
						}else if(currCls == long.class){
							// A long goes through its string form rather than getInt.
							invokeArgs[j-1] = Long.parseLong(argsVals.getString(j-1));
						}else{
							// Every other numeric parameter type is filled with a double.
							invokeArgs[j-1] = argsVals.getDouble(j-1);
						}
						parseNum /= 10;
					}
				}
				
				// Methods are invoked on this object, so mapped methods must be callable with
				// these arguments or the call fails into the 500 path.
				Object value = jsMethod.invoke(this, invokeArgs);
				return getReturn(jsonStr, 200, value);
			} else {
				String msg = "not found method(" + matchMethod
						+ ") with valid parameters";
				return getReturn(jsonStr, 500, msg);
			}
		} catch (Exception e) {
			String message = "";
			// Reflective invocation wraps failures thrown by the method, so the cause carries the
			// message from the method itself.
			if(e.getCause() != null)
				message = "method execute error:" + e.getCause().getMessage();
			else
				message = "method execute error:" + e.getMessage();
			return getReturn(jsonStr, 500, message);
		}
	}

	private String getReturn(String reqJson, int stateCode, Object result) {
		// Return types not listed below keep the literal undefined and are only logged.
		String insertRes = "undefined";
		if(result == null){
			insertRes = "null";
		}else if(result instanceof String){
			insertRes = JSONObject.quote((String) result);
		}else if (result instanceof Integer 
				|| result instanceof Long 
				|| result instanceof Boolean 
				|| result instanceof Float 
				|| result instanceof Double
				|| result instanceof JSONObject) {
			// These types already print as JS literals, so they need no quoting.
			insertRes = String.valueOf(result); 
		}else{
			SLog.e(TAG,"UnSupported return format");
		}
		//statecode 放在外面 Js解析statecode比类型好处理
		String resStr = String.format(RETURN_RESULT_FORMAT, stateCode, insertRes);
		SLog.d(TAG, injectedName+" call json: " + reqJson + " result:" + resStr);
		return resStr;
	}
	
	@Override
	public boolean handleShareResponse(ShareAction status, ShareItem item) {
		// The base listener is notified first; the page callback and the Handler follow regardless
		// of whether webView is set.
		super.handleShareResponse(status, item);
		if(webView == null){
			SLog.e(TAG, "no web view to invoke js callback!");
		}
		switch(status){
		// Only the launched status reaches the page; other statuses go to the Handler alone.
		case launched:
			if(shareCallback != null){
				injectJavaScript(shareCallback+"(true)");
			}else if(shareCallbackFun != null){
				shareCallbackFun.applyJSCallBackFunction(true);
			}
			break;
		default:
			break;
		}
		// The Handler hears every status, not only launched.
		handler.callbackShareStatus(status,item);
		return true;
	}
	
	private void updateAccountInfo(String loginInfo){
		// An empty argument means the status is fetched fresh from the service handler.
		if(TextUtils.isEmpty(loginInfo) && adServiceHandler != null){
			loginInfo = adServiceHandler.getLoginStatus();
		}
		if(!TextUtils.isEmpty(loginInfo)){
			try {
				JSONObject obj = new JSONObject(loginInfo);
				String cookie = "";
				// A missing isLogin or cookie field throws and skips everything below, so neither
				// the stored cookie nor the uin is updated.
				if(obj.getBoolean("isLogin") && obj.getString("cookie") != null){
					cookie = obj.getString("cookie");
				}
				// A logged-out status stores an empty cookie, clearing the previous one.
				AdStore.getInstance().setLoginCookie(cookie);
				AdRequest.handleLoginCookie(cookie);
				String uin = "";
				if(obj.has("info")){
					String infoStr = obj.getString("info");
					// info is itself a JSON string holding the uin; without it the stored uin
					// becomes empty.
					if(infoStr != null && !TextUtils.isEmpty(infoStr)){
						JSONObject info = new JSONObject(infoStr);
						uin = info.optString("uin", "");
					}
				}
				AdStore.getInstance().setUin(uin);
				// The cookie reaches the Handler only in safe mode; AdStore and AdRequest get it
				// in either mode.
				if(isSafe){
					handler.updateLoginCookie(cookie);
				}
			} catch (JSONException e) {
				SLog.e(TAG, e.getMessage());
			}
		}
	}
	
	
	/**
	 * Nothing happens unless isSafe is true; otherwise login results never reach the page.
	 */
	protected void fireLoginSuccess(int loginType, String loginInfo){
		if(isSafe){
			if(loginCallback != null){
				injectJavaScript(loginCallback+"('success')");
			}
			JSONObject loginStatus = new JSONObject();
			try {
				loginStatus.put("status", "success");
				loginStatus.put("isLogin", true);
				// loginType is used as an ordinal of LoginType, so it must be in range or values()
				// throws here.
				loginStatus.put("accountFrom", LoginType.values()[loginType].name());
				loginStatus.put("info", loginInfo);
			} catch (JSONException e) {
				SLog.e(TAG, e.getMessage());
			}
			fireLoginStatusChanged(loginStatus.toString());
		}
	}
	
	/**
	 * Gated on isSafe in the same way as fireLoginSuccess; the page gets the 'failed' callback and
	 * a status without cookie or info.
	 */
	protected void fireLoginFailed(String errMsg){
		if(isSafe){
			if(loginCallback != null){
				injectJavaScript(loginCallback+"('failed')");
			}
			JSONObject loginStatus = new JSONObject();
			try {
				loginStatus.put("status", "failed");
				loginStatus.put("errorMessage", errMsg);
				loginStatus.put("isLogin", false);
			} catch (JSONException e) {
				SLog.e(TAG, e.getMessage());
			}
			fireLoginStatusChanged(loginStatus.toString());
		}
	}
	
	/**
	 * Only quick-login events are forwarded. The account info is refreshed first so the stored
	 * cookie matches, and an errCode of 0 counts as success.
	 */
	@Override
	protected void handleLoginFinish(boolean isquick, int loginType, int errCode, String errMsg, String loginInfo) {
		if(isquick){
			//刷新账户信息
			updateAccountInfo("");
			if(errCode == 0){
				fireLoginSuccess(loginType, loginInfo);
			}else{
				fireLoginFailed(errMsg);
			}
		}
	}

	/**
	 * A cancelled quick login reaches the page as a failure with the message user cancel.
	 */
	@Override
	protected void handleLoginCancel(boolean isquick, int loginType) {
		if(isquick){
			//刷新账户信息
			updateAccountInfo("");
			fireLoginFailed("user cancel");
		}
	}
	
	/**
	 * Token refresh results are not forwarded to the page.
	 */
	@Override
	protected void handleRefreshTokenFinish(boolean isquick, int loginType, int errCode) {
		
	}

	@Override
	protected void handleGetUserVIPInfoFinish(int errCode) {
		
	}
	
	/**
	 * A logout is reported to the page as a failed login state, after the stored cookie has been
	 * refreshed.
	 */
	@Override
	protected void handleLogoutFinish(boolean isquick, int loginType, int errCode) {
		if(isquick){
			updateAccountInfo("");
			fireLoginFailed("user logout");
		}
	}

	@Override
	protected void handleGetTickTotalFinish(int errCode) {
		
	}
}
