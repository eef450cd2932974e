/*
 * Gives the device a stable identifier: the first call stores the Android ID, or a UUID when that
 * is null, and later calls return the stored value.
 */
package com.tencent.ads.utility;

import com.tencent.tads.utility.TadUtil;

/**
 * 设备的OpenUDID: 首次生成后保存在偏好设置中
 */
public class OpenUDID {
	private static final String PREF_KEY = "openudid";

	public static synchronized String getOpenUDIDInContext() {
		String udid = Utils.getPreference(PREF_KEY, null);
		if (udid == null) {
			String androidId = SystemUtil.getAndroidId();
			udid = androidId != null ? androidId : TadUtil.getUUID();
			Utils.putPreference(PREF_KEY, udid);
		}
		return udid;
	}
}
