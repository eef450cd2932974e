// Stand-in for the native P2P download engine (libp2pproxy.so with its Java face
// com.tencent.p2pproxy.DownloadFacade): the non-P2P engine stand-in's work (plays fetched over HTTP
// from the same servers, per-play state, offline records) under download type 1 and a P2P build
// number; AutoFacade gives it the TV, live and URL plays. No peers: every byte comes from the CDN.
package com.tencent.p2pproxy;

public class DownloadFacade extends com.tencent.nonp2pproxy.DownloadFacade {
	private static DownloadFacade instance;

	public static synchronized DownloadFacade instance() {
		if (null == instance) {
			instance = new DownloadFacade();
		}
		return instance;
	}

	@Override
	public int getDWType() {
		return 1;
	}

	@Override
	public String getVersion() {
		return "2.0.110";
	}
}
