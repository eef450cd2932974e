/*
 * Turns callback results from the host app into typed share and login events. A call arrives
 * either through callbackCommonResponse, which wraps a CallbackType and a response object under
 * fixed keys, or already wrapped through callbackHandlerResponse. Both paths end in
 * parseHandlerResponse, which maps the strings back to enum constants and routes them to
 * handleShareResponse or handleLoginResponse. The login path then sends each LoginAction to an
 * empty hook that subclasses override. Parse errors are logged and dropped, so a malformed
 * callback produces no event.
 */
package com.tencent.tads.main;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有外部给到的回调对象统一返回的对象
 */
public abstract class AdServiceListener {

	/**
	 * Keys of the outer wrapper: the callback type name and the nested response object.
	 */
	public final static String CALLBACK_TYPE = "callbackType";
	public final static String CALLBACK_RESPONSE = "callbackResponse";

	/* share action需要用到的key */
	public static final String SHARE_ACTION = "shareAction";
	public static final String SHARE_ITEM = "shareItem";

	/* login 相关的key */
	public static final String LOGIN_ACTION = "loginAction";
	/**
	 * Keys read from the login response; LOGIN_TYPE is read with optInt, so the hooks receive a
	 * number, not a LoginType.
	 */
	public static final String LOGIN_TYPE = "loginType";
	public static final String LOGIN_ERR_CODE = "loginErrCode";
	public static final String LOGIN_ERR_MESSAGE = "loginErrMessage";
	public static final String LOGIN_USER_INFO = "loginUserInfo";
	public static final String LOGIN_IS_MAIN_ACCOUNT = "loginIsMainAccount";

	/**
	 * Constant names must match the strings sent by the host exactly, because they are resolved
	 * with valueOf, which is case-sensitive.
	 */
	public static enum CallbackType {
		Share, Login
	}

	/** 分享行为 */
	public static enum ShareAction {
		fetchImgCancel, launched, shareSuccess, shareFailed, refreshClicked, shareClicked

	}

	/** 分享项目 */
	public static enum ShareItem {
		wxFriend, wxCircle, qq, qzone, weibo, qqWeibo
	}

	/** 登陆相关回调 */
	public static enum LoginAction {
		loginFinish, loginCancel, logoutFinish, getUserVIPInfoFinish, getTickTotalFinish, refreshTokenFinish
	}

	/** 登陆类型 */
	public static enum LoginType {
		wx, qq
	}

	/**
	 * 框架以统一方式执行本地回调
	 * 
	 * @param callbackType
	 * @param callbackResponse
	 */
	public void callbackCommonResponse(CallbackType callbackType,
			JSONObject callbackResponse) {
		JSONObject json = new JSONObject();
		try {
			// The enum object itself is stored; optString later reads it back by its name, so
			// Share becomes "Share".
			json.put(CALLBACK_TYPE, callbackType);
			json.put(CALLBACK_RESPONSE, callbackResponse);
		} catch (JSONException e) {
			SLog.e("TENCENT_AD", e.getMessage());
		}
		// Still called if a put failed; parseHandlerResponse returns early when the type key is
		// absent.
		callbackHandlerResponse(json);
	}

	/**
	 * 用于业务层调用callback
	 * 
	 * @param responseObject
	 */
	public void callbackHandlerResponse(JSONObject responseObject) {
		parseHandlerResponse(responseObject);
	}

	private void parseHandlerResponse(JSONObject responseObject) {
		try {
			String callbackTypeStr = responseObject.optString(CALLBACK_TYPE,
					"");
			// A missing or blank type is ignored without logging.
			if (callbackTypeStr == null || callbackTypeStr.trim().length() == 0) {
				return;
			}

			// An unknown type name throws IllegalArgumentException and a missing response object
			// throws JSONException; both are caught and logged below.
			CallbackType callbackType = CallbackType.valueOf(callbackTypeStr);
			JSONObject response = responseObject
					.getJSONObject(CALLBACK_RESPONSE);

			switch (callbackType) {
			case Share:
				String shareActionStr = response
						.optString(SHARE_ACTION, "");
				// The share action is required: when it is absent, optString gives "" and valueOf
				// throws, so the whole callback is dropped.
				ShareAction shareAction = ShareAction.valueOf(shareActionStr);

				String shareItemStr = response.optString(SHARE_ITEM, "");
				ShareItem shareItem = null;
				// The share item is optional and stays null when absent or blank.
				if (shareItemStr != null && shareItemStr.trim().length() > 0) {
					shareItem = ShareItem.valueOf(shareItemStr);
				}

				handleShareResponse(shareAction, shareItem);
				break;
			case Login:
				handleLoginResponse(response);
				break;
			}

		} catch (Exception e) {
			SLog.e("TENCENT_AD", e.getMessage());
		}
	}

	/**
	 * 处理分享回调
	 * 
	 * @param shareAction
	 * @param shareItem
	 */
	protected boolean handleShareResponse(ShareAction shareAction, ShareItem shareItem) {
		SLog.i("TENCENT_AD",
				"share callback:" + (shareAction == null ? "" : shareAction.name())
						+ "-" + (shareItem == null ? null : shareItem.name()));
		// Returns false here; parseHandlerResponse does not read the return value.
		return false;
	}

	/**
	 * 处理登录回调
	 * 
	 * @param responseObject
	 */
	protected boolean handleLoginResponse(JSONObject responseObject) {
		String loginActionStr = responseObject.optString(LOGIN_ACTION, "");
		// A missing or unknown action throws here; when reached through parseHandlerResponse the
		// exception is caught there and no hook runs.
		LoginAction loginAction = LoginAction.valueOf(loginActionStr);

		// Missing fields fall back to false, 0 or an empty string through the opt getters.
		boolean mainAccount = responseObject.optBoolean(LOGIN_IS_MAIN_ACCOUNT);
		int loginType = responseObject.optInt(LOGIN_TYPE);
		int loginErrCode = responseObject.optInt(LOGIN_ERR_CODE);
		String loginErrMessage = responseObject.optString(LOGIN_ERR_MESSAGE);
		String userInfo = responseObject.optString(LOGIN_USER_INFO);

		SLog.i("TENCENT_AD", "login callback:" + (loginAction == null ?
				"" : loginAction.name()) + "-isMainAccount:" + mainAccount
				+ "-type:" + loginType + "-errCode:" + loginErrCode + "-errMsg:"
				+ loginErrMessage + "-userInfo:" + userInfo);

		// Each action maps to exactly one hook below, and each hook does nothing unless
		// overridden.
		switch (loginAction) {
		case loginFinish:
			handleLoginFinish(mainAccount, loginType, loginErrCode,
					loginErrMessage, userInfo);
			break;
		case loginCancel:
			handleLoginCancel(mainAccount, loginType);
			break;
		case logoutFinish:
			handleLogoutFinish(mainAccount, loginType, loginErrCode);
			break;
		case getUserVIPInfoFinish:
			handleGetUserVIPInfoFinish(loginErrCode);
			break;
		case getTickTotalFinish:
			handleGetTickTotalFinish(loginErrCode);
			break;
		case refreshTokenFinish:
			handleRefreshTokenFinish(mainAccount, loginType, loginErrCode);
			break;
		}

		return false;
	}

	protected void handleLoginFinish(boolean mainAccount, int loginType,
			int loginErrCode, String loginErrMessage, String userInfo) {
	}

	protected void handleLoginCancel(boolean mainAccount, int loginType) {
	}

	protected void handleLogoutFinish(boolean mainAccount, int loginType,
			int loginErrCode) {
	}

	protected void handleGetUserVIPInfoFinish(int loginErrCode) {
	}

	protected void handleGetTickTotalFinish(int loginErrCode) {
	}

	protected void handleRefreshTokenFinish(boolean mainAccount, int loginType,
			int loginErrCode) {
	}

}
