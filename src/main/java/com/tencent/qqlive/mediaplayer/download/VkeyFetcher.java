/*
 * Fetches per-clip vkeys for a video in batches from the vkey server, writes them into the clips
 * of the given VideoInfo, and builds a clip XML list from them as the file url. The constructor
 * checks the request, then may fill clip 1 from the file vkey. requestNextBatch builds the URL and
 * query parameters, including a cKey from the server time, and sends the HTTP request on
 * TaskScheduler.executor. One shared callback handles every reply: it stores keys, asks for
 * further batches in key fetch mode 2, and retries on the em 85 time error or on transport
 * failure. The final result goes as a message to ResultHandler, which calls the listener on the
 * report looper. fetchedCount, parsedCount and the retry counters carry state across these
 * asynchronous round trips.
 */
package com.tencent.qqlive.mediaplayer.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.httpproxy.CKeyFacade;
import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.config.TencentVideo;
import com.tencent.qqlive.mediaplayer.config.UrlConfig;
import com.tencent.qqlive.mediaplayer.http.FileHttpCallback;
import com.tencent.qqlive.mediaplayer.http.FileParams;
import com.tencent.qqlive.mediaplayer.http.TextHttpCallback;
import com.tencent.qqlive.mediaplayer.logic.PlayerInfoUtil;
import com.tencent.qqlive.mediaplayer.util.DeviceInfoUtil;
import com.tencent.qqlive.mediaplayer.util.MediaLog;
import com.tencent.qqlive.mediaplayer.util.MediaUtils;
import com.tencent.qqlive.mediaplayer.util.NetworkErrorCodes;
import com.tencent.qqlive.mediaplayer.util.TaskScheduler;
import com.tencent.qqlive.mediaplayer.util.UrlUtils;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class VkeyFetcher {
    /**
     * Receives the final result, and is also asked for cancellation before each reply is handled.
     */
    private DownloadCallback listener;
    private DownloadRequest requestParams;
    /**
     * Number of clips, counted from clip 1, already included in a requested batch; the next batch
     * starts at fetchedCount + 1.
     */
    private int fetchedCount;
    /**
     * Number of clip entries taken from replies, including entries without a key; mode 2 compares
     * it with the clip count to decide whether it is done.
     */
    private int parsedCount;
    /**
     * Chooses between the primary and alternate vkey URL; it is flipped on each transport failure
     * before the retry.
     */
    private boolean useAltHost;
    private VideoInfo vodInfo;
    /**
     * Echoed back to the listener in arg1 of every result message.
     */
    private int requestId;
    private int errorSeq;
    /**
     * Transport-failure retries since the last HTTP success; a failure arriving while it is above
     * 2 is reported instead of retried.
     */
    private int hostRetryCount;
    private ResultHandler resultHandler;
    /**
     * Consecutive em 85 time-error retries; it is reset to 0 on any other parsed reply.
     */
    private int code85Retries;
    /**
     * One callback instance serves every request this fetcher sends, so replies to all batches
     * update the same fields.
     */
    private FileHttpCallback callback;
    
    /**
     * Moves result delivery from the HTTP callback thread to the looper it was built on, so the
     * listener is called there.
     */
    private class ResultHandler extends Handler
    {
        public ResultHandler(Looper looper)
        {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg)
        {
            // With no listener (a failed parameter check) there is no one to tell.
            if (listener == null) {
                return;
            }
    		// what 0 is failure and 1 is success; arg1 is the request id and arg2 the error code.
    		switch (msg.what)
    		{	
	    		case 0:
	    			{
	    				VideoInfo videoInfo = (VideoInfo)msg.obj;
	    				listener.onFailure(msg.arg1, msg.arg2, videoInfo);
	    			}
	    			break;
	    		case 1:
	    			{
	    				VideoInfo videoInfo = (VideoInfo)msg.obj;
	    				listener.onSuccess(msg.arg1, videoInfo);
	    			}
	    			break;
	    		// Any other what value is reported as a failure with no VideoInfo.
	    		default:
	    			listener.onFailure(msg.arg1, msg.arg2, null);
	    			break;
    		}
        }
    }
    
	protected VkeyFetcher(int requestId, DownloadRequest requestParams,
			DownloadCallback listener, VideoInfo vodInfo) {
		this.useAltHost = false;
		this.fetchedCount = 0;
		this.parsedCount = 0;
		this.errorSeq = 0;
		this.hostRetryCount = 0;
		this.resultHandler = null;
		this.code85Retries = 0;
		this.callback = new TextHttpCallback("UTF-8") {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				MediaLog.print("VkeyInfoProcess.java", 0, 40, "MediaPlayerMgr", "VKey callback canceled: " + listener.isCancelled());
				MediaLog.print("VkeyInfoProcess.java", 679, 40, "MediaPlayerMgr", "[getvbkey]return = " + responseString);
				// A reply that arrives after cancellation is dropped, and no result message is
				// posted.
				if (!listener.isCancelled()) {
					// Any HTTP success clears the host retry budget, even if the body later turns
					// out to be an error.
					hostRetryCount = 0;
					if (responseString != null) {
						try {
							// An em 85 time error is retried up to 3 times. isTimeErrorCode85 has
							// already stored the server time, so the resent batch carries a fresh
							// cKey; the fourth such reply is parsed as an ordinary server error.
							if (code85Retries < 3 && isTimeErrorCode85(responseString)) {
								code85Retries += 1;
								MediaLog.print("VkeyInfoProcess.java", 679, 20,
										"MediaPlayerMgr", "[getvbkey] " + "isErrCode85 time is wrong, retry :" + code85Retries);
								requestNextBatch();
							} else {
								code85Retries = 0;
								// Advances fetchedCount to the end of the batch just answered,
								// using the same formula as requestNextBatch. With 25 clips, a
								// batch size of 10 and fetchedCount 1, it becomes 11.
								fetchedCount = vodInfo.getClips().size() - MediaPlayerConfig.PlayerConfig.java_cgi_fenpian_size > fetchedCount ? fetchedCount
										+ MediaPlayerConfig.PlayerConfig.java_cgi_fenpian_size
										: vodInfo.getClips().size();
								JSONArray fileInfoArray = null;
								String json = UrlUtils.stripJsonPrefix(responseString);
								JSONObject mainData = new JSONObject(json);
								// A reply with no "s" field gets "" and so takes the error branch.
								String ret = mainData.has("s") ? mainData.getString("s") : "";
								
								Message message = new Message();
								if ("o".equals(ret)) {
									if (mainData.getJSONObject("vl").getJSONArray("vi") != null) {
										// Only the first "vi" entry is read; its cl.ci array holds
										// one object per clip in the batch.
										fileInfoArray = mainData.getJSONObject("vl").getJSONArray("vi").getJSONObject(0).getJSONObject("cl").getJSONArray("ci");
									}
									
									if (fileInfoArray != null) {
										for (int i = 0; i < fileInfoArray.length(); i++) {
											if (fileInfoArray.getJSONObject(i).has("idx")) {
												// idx is 1-based, so idx 3 fills clip list position
												// 2. An entry with "key" but no "idx" makes getInt
												// throw, and the catch below reports it.
												vodInfo.getClips().get(fileInfoArray.getJSONObject(i).getInt("idx") - 1)
														.setIndex(fileInfoArray.getJSONObject(i).getInt("idx"));
											}
											if (fileInfoArray.getJSONObject(i).has("key")) {
												vodInfo.getClips().get(fileInfoArray.getJSONObject(i).getInt("idx") - 1)
														.setVkey(fileInfoArray.getJSONObject(i).getString("key"));
											}
											parsedCount++;
										}
									}
									// For key fetch mode 2, clips still missing keys trigger the next
									// batch, and nothing is reported until every clip is parsed.
									if (parsedCount != vodInfo.getClips().size() && vodInfo.getKeyFetchMode() == 2) {
										requestBatch();
										return;
									}
									// The XML is built only once no further batch is needed, so it
									// includes every key parsed so far.
									buildClipXml();
									message.arg1 = requestId;
									message.obj = vodInfo;
									message.what = 1;
								} else {
									// Any status other than "o" is a server error whose em code is
									// carried in the failure code field; a reply without em throws and
									// becomes error 40000.
									vodInfo.setFailureCode(mainData.getInt("em"));
									if (mainData.has("msg")) {
										vodInfo.setErrorMessage(mainData.optString("msg"));
									}
									if (mainData.has("exinfo")) {
										vodInfo.setExInfo(mainData.optString("exinfo"));
									}
									if (mainData.has("exmsg")) {
										vodInfo.setExMsg(mainData.optString("exmsg"));
									}
									message.arg1 = requestId;
									message.obj = vodInfo;
									message.what = 0;
									message.arg2 = 10006;
								}
								// A key fetch mode 8, index 0 result is built but not posted here.
								if (vodInfo.getKeyFetchMode() != 8 || vodInfo.getIndex() != 0) {
									resultHandler.sendMessage(message);
								}
							}
						} catch (Exception e) {
							// Parse failures report error 40000 with the mapped network code in
							// the failure code field of a fresh VideoInfo, not the one being filled.
							Message message = new Message();
							VideoInfo videoError = new VideoInfo();
							int errCode = NetworkErrorCodes.toErrorCode(e);
							videoError.setFailureCode(errCode);

							message.what = 0;
							message.arg1 = requestId;
							message.arg2 = 40000;
							message.obj = videoError;
							resultHandler.sendMessage(message);
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				MediaLog.print("VkeyInfoProcess.java", 0, 40, "MediaPlayerMgr",
						"VKey callback canceled: " + listener.isCancelled());
				if (listener.isCancelled()) {
					return;
				}
				String t = "";
				
				if (throwable != null) {
					t = throwable.toString();
				}
				
				MediaLog.print(
						"VkeyInfoProcess.java",
						679,
						20,
						"MediaPlayerMgr",
						"[getvkey]return = statusCode" + statusCode + "; responseString " + responseString
								+ "; throwable" + t);
				// hostRetryCount is 0, 1 and 2 on the three retries, so the fourth consecutive
				// transport failure is the one reported, with error 10001.
				if (hostRetryCount > 2) {
					int errCode = NetworkErrorCodes.toErrorCode(throwable);
					
					String msg = "";	
					if (throwable != null) {
						msg = throwable.toString();
					}
					
					VideoInfo videoError = new VideoInfo();
					videoError.setFailureCode(errCode);
					videoError.setErrorMessage(msg);

					Message message = new Message();
					message.what = 0;
					message.arg1 = requestId;
					message.arg2 = 10001;
					message.obj = videoError;
					resultHandler.sendMessage(message);
				} else {
					// Each retry switches host, so retries alternate between the primary and
					// alternate URLs.
					useAltHost = !useAltHost;
					MediaLog.print("VkeyInfoProcess.java", 0, 20, "MediaPlayerMgr",
							" change host, retry");
					hostRetryCount += 1;
					// fetchedCount was not advanced on failure, so this resends the same batch.
					requestNextBatch();
				}
			}
		};
		// The handler must exist before validation, because a failed check posts its failure
		// through it.
		this.resultHandler = new ResultHandler(TaskScheduler.getReportLooper());
		this.vodInfo = vodInfo;
		this.requestId = requestId;
		// A request is valid only with non-null params and listener and a non-empty vid.
		boolean paramsValid = false;
		if ((requestParams == null) || (listener == null)) {
			paramsValid = false;
		} else if (TextUtils.isEmpty(requestParams.getVid())) {
			paramsValid = false;
		} else {
			paramsValid = true;
		}

		this.requestParams = requestParams;
		this.listener = listener;
		// The failure is posted, but construction continues and the clip setup below still runs.
		if (!paramsValid) {
			VideoInfo videoError = new VideoInfo();
			videoError.setFailureCode(-10007);

			Message message = new Message();
			message.what = 0;
			message.arg1 = this.requestId;
			message.arg2 = 30004;
			message.obj = videoError;
			this.resultHandler.sendMessage(message);
		}
		// When the file vkey is known, clip 1 is filled from it with keyid "1", so fetching starts
		// from clip 2.
		if (this.vodInfo.getClips() == null || TextUtils.isEmpty(this.vodInfo.getFileVkey())) {
		} else {
			vodInfo.getClips().get(0).setKeyId("1");
			vodInfo.getClips().get(0).setVkey(this.vodInfo.getFileVkey());
			this.fetchedCount = 1;
			this.parsedCount = 1;
		}
	}

	// A reply with em 85 and type -3 means the request time was rejected; the server's rand and time are stored for the next cKey.
	private boolean isTimeErrorCode85(String responseString) throws Exception {
		// Parses the whole reply on its own; invalid JSON throws to onSuccess, whose catch reports
		// error 40000.
		String json = UrlUtils.stripJsonPrefix(responseString);
		JSONObject mainData = new JSONObject(json);
		String ret = mainData.has("s") ? mainData.getString("s") : "";
		if ("o".equals(ret)) {
			return false;
		}
		if (mainData.has("em") && mainData.has("type") && mainData.getInt("em") == 85
				&& mainData.getInt("type") == -3) {
			if (mainData.has("rand")) {
				MediaPlayerConfig.ServerTimeInfo.rand = mainData.getString("rand");
			}
			if (mainData.has("svrtime")) {
				MediaPlayerConfig.ServerTimeInfo.svrTime = mainData.getLong("svrtime");
				// Records when svrtime was received, so buildQueryParams can advance it by the
				// time elapsed since then.
				MediaPlayerConfig.ServerTimeInfo.syncElapsedRealtime = SystemClock.elapsedRealtime();
			}
			return true;
		}
		return false;
	}
	
	protected void requestNextBatch() {
		// A single-clip video already filled from the file vkey needs no request, so success is
		// posted at once.
		if (vodInfo.getClips().size() == 1 && parsedCount == 1 && this.fetchedCount == 1) {
			Message msg = resultHandler.obtainMessage();
			buildClipXml();
			msg.arg1 = requestId;
			msg.obj = vodInfo;
			msg.what = 1;
			resultHandler.sendMessage(msg);
		} else {
			String url = getRequestUrl();
			FileParams params = buildQueryParams();
			String idxList = "";
			// The batch runs from fetchedCount + 1 up to fetchedCount + java_cgi_fenpian_size,
			// capped at the clip count. With 25 clips and size 10, fetchedCount 1 gives idx
			// "2|3|…|11", 11 gives 12–21, and 21 gives 22–25.
			int start = this.fetchedCount + 1;
			
			int end = vodInfo.getClips().size() - MediaPlayerConfig.PlayerConfig.java_cgi_fenpian_size > this.fetchedCount ? this.fetchedCount
					+ MediaPlayerConfig.PlayerConfig.java_cgi_fenpian_size : vodInfo.getClips().size();

			// Key fetch mode 8 always asks for clip 1 only, whatever the count.
			if (vodInfo.getKeyFetchMode() == 8) {
				end = 1;
				start = 1;
			}
			idxList = String.format("%d", start);
			for (int i = start + 1; i <= end; i++) {
				idxList += String.format("|%d", i);
			}
			
			params.put("idx", idxList);
			MediaLog.print("VkeyInfoProcess.java", 522, 40, "MediaPlayerMgr", "[getvbkey] getRequestUrl = " + url);
			MediaLog.print("VkeyInfoProcess.java", 522, 40, "MediaPlayerMgr", "[getvbkey] getQueryParams = " + params.toString());
			
			TaskScheduler.executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					// Runs off the caller's thread; an exception here is printed, and no result
					// message is posted for it.
					try {
						Header[] headers = null;
						// A Cookie header is added only when the login cookie is non-empty;
						// User-Agent is sent in both cases.
						if ((requestParams != null) && (!TextUtils.isEmpty(requestParams.getLoginCookie()))) {
							MediaLog.print("VkeyInfoProcess.java", 0, 40, "MediaPlayerMgr", "cookie is set");
							headers = new Header[] {
									new BasicHeader("Cookie",
													requestParams.getLoginCookie()), 
													new BasicHeader("User-Agent", "qqlive") };
						} else {
							MediaLog.print("VkeyInfoProcess.java", 0, 40, "MediaPlayerMgr", "cookie is empty");
							headers = new Header[] { 
								new BasicHeader("User-Agent", "qqlive") };
						}
						UrlUtils.sendRequest(TencentVideo.getApplicationContext(), url,
								headers, params, null, callback);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	protected FileParams buildQueryParams() {
		// Starts from the request's extra params, so the fixed keys set below are written over any
		// entries with the same names.
		FileParams params = new FileParams(requestParams.getExtraParams());
		params.put("vid", requestParams.getVid());
		params.put("vt", requestParams.getVt());
		params.put("otype", "json");
		params.put("platform", PlayerInfoUtil.getPlatform());
		params.put("newplatform", PlayerInfoUtil.getPlatform());
		params.put("thirdAppVer", DeviceInfoUtil.getAppVersionName(TencentVideo.getApplicationContext()));
		params.put("sdtfrom", PlayerInfoUtil.getSdtfrom());
		params.put("format", requestParams.getFormatId());
		params.put("charge", requestParams.isNeedPay() ? 1 : 0);
		params.put("guid", TencentVideo.getStaGuid());
		params.put("uin", requestParams.getUin());
		// Math.random gives a new randnum each time the params are built, including on retries.
		params.put("randnum", String.valueOf(Math.random()));
		params.put("guid", TencentVideo.getStaGuid());
		params.put("logo", "1");
		
		// encrypt_ver 65 sends encryptVer "4.1"; any other value sends "5.1".
		String encryptVer = 65 == MediaPlayerConfig.PlayerConfig.encrypt_ver ? "4.1" : "5.1";
		params.put("appVer", PlayerInfoUtil.getAppVersion());
		params.put("encryptVer", encryptVer);
		
		int ckey_ver = MediaPlayerConfig.PlayerConfig.encrypt_ver;
		String vid = requestParams.getVid();
		// Estimates current server time in seconds. With svrTime 1000, synced at elapsed 5000 ms
		// and now 12500 ms, this gives 1000 + 7 = 1007, since the division truncates.
		long keyTime = MediaPlayerConfig.ServerTimeInfo.svrTime
				+ (SystemClock.elapsedRealtime() - MediaPlayerConfig.ServerTimeInfo.syncElapsedRealtime) / 1000L;
		int platform = MediaUtils.parseIntOrDefault(PlayerInfoUtil.getPlatform(), 0);
		String ckey = "";

		int requestUrlTargetType = -1;
		// Versions up to 81 use the short cKey form; later ones also take the server rand and the
		// target type from getTargetType.
		if(MediaPlayerConfig.PlayerConfig.encrypt_ver <= 81)
		{
			ckey = CKeyFacade.getCKey(ckey_ver, keyTime, vid, platform, PlayerInfoUtil.getAppVersion());
		}
		else
		{
			requestUrlTargetType = requestParams.getTargetType();
			int[] type_num = new int[] {requestUrlTargetType};
			ckey = CKeyFacade.getCKey(ckey_ver, keyTime, vid, platform, PlayerInfoUtil.getAppVersion(),
					MediaPlayerConfig.ServerTimeInfo.rand, "fceg", type_num, type_num.length);
		}
		MediaLog.print("VkeyInfoProcess.java", 522, 40, "MediaPlayerMgr",
				"GenCkey version = " + PlayerInfoUtil.getAppVersion() + " time= " + keyTime + " vid = "
						+ vid + " ckeyver = " + ckey_ver + " platform= " + PlayerInfoUtil.getPlatform()
						+ " requestUrlTargetType = " + requestUrlTargetType);
		params.put("cKey", ckey);
		return params;
	}

	protected String getRequestUrl() {
		// Which host is used depends only on useAltHost, which onFailure flips.
		return this.useAltHost ? UrlConfig.URL_GET_VKEY_NEW_ALT : UrlConfig.URL_GET_VKEY_NEW;
	}
	
	/**
	 * Same as requestNextBatch but without the single-clip shortcut; the mode 2 reply handler
	 * calls it to fetch the next range.
	 */
	private void requestBatch() {
		String url = getRequestUrl();
		FileParams params = buildQueryParams();
		String idxList = "";
		int start = this.fetchedCount + 1;
		
		int end = vodInfo.getClips().size() - MediaPlayerConfig.PlayerConfig.java_cgi_fenpian_size > this.fetchedCount ? this.fetchedCount
				+ MediaPlayerConfig.PlayerConfig.java_cgi_fenpian_size : vodInfo.getClips().size();

		// As in requestNextBatch, mode 8 asks for clip 1 only.
		if (vodInfo.getKeyFetchMode() == 8) {
			end = 1;
			start = 1;
		}
		idxList = String.format("%d", start);
		for (int i = start + 1; i <= end; i++) {
			idxList += String.format("|%d", i);
		}
		params.put("idx", idxList);
		MediaLog.print("VkeyInfoProcess.java", 522, 40, "MediaPlayerMgr",
				"[getvbkey] getRequestUrl = " + url);
		MediaLog.print("VkeyInfoProcess.java", 522, 40, "MediaPlayerMgr",
				"[getvbkey] getQueryParams = " + params.toString());
		TaskScheduler.executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try {
					Header[] headers = null;
					if ((requestParams != null) && (!TextUtils.isEmpty(requestParams.getLoginCookie()))) {
						MediaLog.print("VkeyInfoProcess.java", 0, 40, "MediaPlayerMgr", "cookie is set");
						headers = new Header[] {
								new BasicHeader("Cookie",
												requestParams.getLoginCookie()), 
												new BasicHeader("User-Agent", "qqlive") };
					} else {
						MediaLog.print("VkeyInfoProcess.java", 0, 40, "MediaPlayerMgr", "cookie is empty");
						headers = new Header[] { 
							new BasicHeader("User-Agent", "qqlive") };
					}
					UrlUtils.sendRequest(TencentVideo.getApplicationContext(), url,
							headers, params, null, callback);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	   
    /**
     * Stores a CLIPMP4 XML list with one CLIPINFO per clip in the file url. Duration is scaled by
     * 1e6 into DURATION, for example 2.5 becomes 2500000.
     */
    private void buildClipXml() 
    {
        String linkXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        if (vodInfo != null) {
            linkXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
            linkXml += "<CLIPMP4><VERSION>2</VERSION><CLIPSINFO>";
            for (int i = 0; i < vodInfo.getClips().size(); i++) {
                linkXml += "<CLIPINFO>";
                linkXml += "<DURATION>";
                // The cast truncates any fraction left after scaling.
                linkXml += String.valueOf((long)(vodInfo.getClips().get(i).getDuration() * 1000.0 * 1000.0));
                linkXml += "</DURATION>";
                linkXml += "<CLIPSIZE>";
                linkXml += String.valueOf(vodInfo.getClips().get(i).getSize());
                linkXml += "</CLIPSIZE>";
                linkXml += "<URL>";
                // The clip URL is the first-segment prefix joined directly to the clip file name, with
                // "?" before the URLPARAM query parts.
                linkXml += vodInfo.getFirstSegmentUrl();
                linkXml += vodInfo.getClips().get(i).getFileName();
                linkXml += "?";
                linkXml += "</URL>";
                linkXml += "<URLPARAM>";
                // The first URLPARAM is telcom_free_code inserted as is, with no key= prefix.
                linkXml += MediaPlayerConfig.PlayerConfig.telcom_free_code;
                linkXml += "</URLPARAM>";
                linkXml += "<URLPARAM>";
                linkXml += "vkey=" + vodInfo.getClips().get(i).getVkey();
                linkXml += "</URLPARAM>";
                linkXml += "<URLPARAM>";
                linkXml += "platform=" + PlayerInfoUtil.getPlatform();
                linkXml += "</URLPARAM>";
                linkXml += "<URLPARAM>";
                linkXml += "fmt=" + vodInfo.getSelectedFormat();
                linkXml += "</URLPARAM>";
                linkXml += "<URLPARAM>";
                linkXml += "br=" + vodInfo.getBitrate();
                linkXml += "</URLPARAM>";
                linkXml += "<URLPARAM>";
                linkXml += "sdtfrom=" + PlayerInfoUtil.getSdtfrom();
                linkXml += "</URLPARAM>";
                linkXml += "<URLPARAM>";
                linkXml += "guid=" + TencentVideo.getStaGuid();
                linkXml += "</URLPARAM>";
                linkXml += "<URLPARAM>";
                // keyid comes from each clip; only clip 1, when filled from the file vkey, is
                // given "1" in the shown code.
                linkXml += "keyid=" + vodInfo.getClips().get(i).getKeyId();
                linkXml += "</URLPARAM>";
                linkXml += "</CLIPINFO>";
            }
            linkXml += "</CLIPSINFO></CLIPMP4>";
        }
        if(vodInfo != null)
        {
        	vodInfo.setFileUrl(linkXml);
        	
        }
		
    }
}
