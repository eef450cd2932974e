/*
 * Process-wide singleton whose fetch starts one new VkeyFetchTask per call, passing the request
 * id, request and callback through.
 */
package com.tencent.qqlive.mediaplayer.download;

/**
 * Manager class for a vkey request
 *
 */
public class VkeyManager {
	private static VkeyManager instance = null;

	private VkeyManager() {}

	public static synchronized VkeyManager getInstance() {
		if (instance == null) {
			instance = new VkeyManager();
		}
		return instance;
	}

	public synchronized void fetch(int requestId, VkeyRequest request, DownloadCallback callback) {
		VkeyFetchTask task = new VkeyFetchTask(requestId, request, callback);
		task.start();
	}
}
