package com.tencent.httpproxy.facade;

import com.tencent.httpproxy.ComponentManager;
import com.tencent.httpproxy.DownloadStatusProxy;
import com.tencent.httpproxy.PlayManager;
import com.tencent.httpproxy.ProxyManager;
import com.tencent.httpproxy.api.ProxyComponent;
import com.tencent.httpproxy.api.ProxyCallback;
import com.tencent.qqlive.mediaplayer.download.DownloadFacade;
import com.tencent.qqlive.mediaplayer.util.MediaLog;

/**
 * Lazily creates one shared instance of each facade; all getters lock on the class.
 */
public class FactoryManager {

	private static ProxyFacade proxy = null;
	private static ProxyFacade downloadProxy = null;
	private static ProxyCallback callback;
	private static ProxyComponent component;

	public static synchronized ProxyFacade getProxy() {
		if (null == proxy) {
			MediaLog.info("FactoryManager", "FacadeFactory.isExistP2pOrNonp2pproxy() = " + ProxyManager.isAnyLoaded());
			// The choice is made on the first call only; libraries loaded later do not change it.
			// Plays go to the P2P engine (AutoFacade); without it they stay on the Java path.
			if (ProxyManager.isP2pLoaded()) {
				proxy = new PlayManager();
			} else {
				proxy = DownloadFacade.getInstance();
			}
		}
		return proxy;
	}

	public static synchronized ProxyCallback getCallback() {
		if (null == callback) {
			callback = new DownloadStatusProxy();
		}
		return callback;
	}

	public static synchronized ProxyComponent getComponent() {
		if (null == component) {
			component = new ComponentManager();
		}
		return component;
	}

	/**
	 * Always the download facade, whatever proxy getProxy chose.
	 */
	public static synchronized ProxyFacade getDownloadProxy() {
		if (null == downloadProxy) {
			downloadProxy = DownloadFacade.getInstance();
		}
		return downloadProxy;
	}
}
