package com.tencent.httpproxy.api;

import android.content.Context;

import java.util.List;

/**
 * Settings, config and events of the download component as a whole.
 */
public interface ProxyComponent {

	/**
	 * Each entry carries its key and value as text. Use type 1 when the text is a number.
	 */
	public void setUserData(List<HttpParam> userData);

	public void setVipState(boolean state);

	public void setCookie(String cookie);

	public boolean isP2pLoaded();

	/**
	 * serverConfig is the JSON holding "httpproxy_config"; localConfig, when not null, the local
	 * p2p switches.
	 */
	public void updateConfig(String serverConfig, String localConfig, Context context);

	public String getP2pVersion();

	public int getCKeyVersion();

	public String getProxyVersion();

	public boolean isP2pPlayer();

	public void pushEvent(int protocol, int event);

	public void setOpenApi(String openId, String openKey, String via, String pf);
}
