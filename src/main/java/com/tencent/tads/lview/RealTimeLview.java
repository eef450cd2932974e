/*
 * Builds a real-time ad request, posts it over HTTP and turns the reply into the result held by
 * one AdSingleLoader. Subclasses supply the slot array sent in the body and pick the TadItem out
 * of the reply. sendRequest queues the request with this object as its listener. The overridden
 * callbacks dispatchResponse, onFailed and onEmptyResponse each update the loader and then hand it
 * to the refresh listener on the UI thread. The loader, channel and adType are shared by every
 * step.
 */
package com.tencent.tads.lview;

import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.SystemUtil;
import com.tencent.tads.data.TadEmptyItem;
import com.tencent.tads.data.TadItem;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.extern.AdSingleLoader;
import com.tencent.tads.http.TadHttpRequest;
import com.tencent.tads.http.TadHttpResponse;
import com.tencent.tads.http.TadHttpService;
import com.tencent.tads.manager.TadExecutor;
import com.tencent.tads.manager.TadHelper;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadParam;
import com.tencent.tads.utility.TadUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 实时Lview广告请求 */
public abstract class RealTimeLview extends TadHttpResponse 
{
	/**
	 * Values for playRoundType, which createRequestJson sends under the "adtype" key; the default
	 * here is PLAY_ROUND_LVIEW, and subclasses may reassign the protected field.
	 */
	public static final int PLAY_ROUND_LVIEW = 0;
	public static final int PLAY_ROUND_SDK = 1;
	public static final int PLAY_ROUND_SDK_PRE_LOAD = 2;
	public static final int PLAY_ROUND_LVIEW_PRE_LOAD = 3;
	protected int playRoundType = PLAY_ROUND_LVIEW;
	protected String channel;
	/**
	 * Written to loid on orders and empty items and used as the key for every error code recorded
	 * here; it is not the value sent as "adtype".
	 */
	protected int adType;
	protected TadHelper.AdRefreshListener mRefreshListener;
	/**
	 * The single result object handed to the refresh listener; the constructor sets its loadId to
	 * the request id.
	 */
	protected AdSingleLoader mAdLoader;

	public RealTimeLview(String requestId, String channel, int adType)
	{
		super(requestId, TadExecutor.REQ_AD_TYPE_REALTIME);
		this.channel = channel;
		this.adType = adType;
		mAdLoader = new AdSingleLoader(channel);
		mAdLoader.loadId = requestId;
	}

	public void setRefreshListener(TadHelper.AdRefreshListener listener)
	{
		this.mRefreshListener = listener;
	}
	
	@Override
	public void dispatchResponse() 
	{
		// getTadItem is supplied by the subclass; a null result is recorded as code 900 in
		// getLoadItem.
		TadItem loadItem = getTadItem();
		getLoadItem(loadItem);
		// The listener is notified on every path through dispatchResponse, including the error
		// codes set by getLoadItem.
		notifyUI();
	}
	
	/**
	 * Fills mAdLoader with the matching order, or with a TadEmptyItem carrying the same location,
	 * server data and ids when the first order id has no entry in orderMap. Only the first id is
	 * considered: for orders ["a","b"] with no "a" in the map, the result is an empty item for "a"
	 * even if "b" is present.
	 */
	private void getLoadItem(TadItem loadItem) {
		if (loadItem == null) {
			mAdLoader.addErrorCode(adType, 900);
			return;
		}
		if (TadUtil.isEmpty(loadItem.getOrderArray())) {
			mAdLoader.addErrorCode(adType, 901);
			return;
		}
		String oid = loadItem.getOrderArray()[0];
		TadOrder loadOrder = orderMap.get(oid);
		if (loadOrder != null) {
			setLviewValues(loadOrder, loadItem);
			mAdLoader.order =  loadOrder;
		} else {
			TadEmptyItem emptyItem = new TadEmptyItem();
			emptyItem.serverData = loadItem.getServerData(0);
			emptyItem.loc = loadItem.getLoc();
			emptyItem.oid = oid;
			emptyItem.loid = adType;
			emptyItem.channel = channel;
			emptyItem.loadId = reqId;
			emptyItem.requestId = reqId;
			mAdLoader.emptyItem = emptyItem;
		}
	}	

	/** Sets this lview's values on an order of its item. */
	protected void setLviewValues(TadOrder loadOrder, TadItem loadItem) {
		loadOrder.loid = adType;
		loadOrder.channel = channel;
		loadOrder.loadId = reqId;
		loadOrder.reqId = reqId;
		loadOrder.loc = loadItem.getLoc();
		// Only the first server data entry is used, the same index the empty-item branch reads.
		loadOrder.serverData = loadItem.getServerData(0);
	}

	@Override
	public void onFailed()
	{
		super.onFailed();
		// Recorded after the superclass handling, and the listener is still notified, so callers
		// receive a result on failure too.
		mAdLoader.addErrorCode(adType, 909);
		notifyUI();
	}


	public void sendRequest()
	{
		JSONObject postData = createRequestJson();
		// When no body can be built or the configured URL fails the isHttp check, nothing is
		// queued and no listener callback follows.
		if(postData != null) {
			String url = AdConfig.getInstance().getLviewUrl();
			if (TadUtil.isHttp(url)) {
				TadHttpRequest request = new TadHttpRequest();
				request.setUrl(url);
				request.setPostJson(postData.toString());
				request.setListener(this);
				TadHttpService.getInstance().addRequestTask(request);
				// Code 997 is recorded as soon as the task is queued, before any reply arrives.
				mAdLoader.addErrorCode(adType, 997);
			}
		}
	}
	
	protected abstract TadItem getTadItem();

	@Override
	public void onEmptyResponse() 
	{
		mAdLoader.addErrorCode(adType, 910);
		notifyUI();
	}
	
	private void notifyUI()
	{
		// Posted with zero delay; mRefreshListener is read only when the runnable runs, and a null
		// listener means nothing is delivered.
		TadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mRefreshListener != null) {
					mRefreshListener.onAdResponse(mAdLoader);
				}
			}
		}, 0L);
	}
	
	public JSONObject createRequestJson() {
		JSONObject requestJsonObject = null;
		// A null slot array from the subclass makes the whole body null, which sendRequest treats
		// as nothing to send.
		JSONArray adverArray = createSlotJsonArray();
		if (adverArray != null) {
			requestJsonObject = new JSONObject();
			try {
				requestJsonObject.put("adtype", playRoundType);
				requestJsonObject.put("pf", SystemUtil.getPf());
				JSONObject extJsonObject = new JSONObject();
				JSONObject mobJsonObject = new JSONObject();
				// The request id goes through TadUtil.getEncryptDataStr and is nested as
				// ext.mob.mobstr.
				mobJsonObject.put("mobstr", TadUtil.getEncryptDataStr(reqId));
				extJsonObject.put("mob", mobJsonObject);
				requestJsonObject.put("ext", extJsonObject);
				requestJsonObject.put("appversion", TadParam.VERSION_DATE);
				requestJsonObject.put("chid", AdSetting.getChidValue());
				requestJsonObject.put("slot", adverArray);
				String qq = TadUtil.getQq();
				// uin is left out for a null or empty QQ value.
				if(qq != null && !"".equals(qq)) {
					requestJsonObject.put("uin", qq);
				}
			} catch (JSONException e) {
				// Any put failure discards the partly built body, so no request is sent.
				requestJsonObject = null;
			}
		}
		return requestJsonObject;
	}
	
	public abstract JSONArray createSlotJsonArray();
	
}
