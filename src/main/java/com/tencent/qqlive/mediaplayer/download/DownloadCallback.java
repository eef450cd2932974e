/*
 * Result callback for one fetch: success or failure by task id, plus a cancelled flag that cancel
 * sets and nothing clears.
 */
package com.tencent.qqlive.mediaplayer.download;

public abstract class DownloadCallback {
    private boolean cancelled = false;

    protected boolean isCancelled() {
        return cancelled;
    }

    protected void cancel() {
        cancelled = true;
    }

    public abstract void onSuccess(int taskId, VideoInfo info);

    public abstract void onFailure(int taskId, int errno, VideoInfo info);
}
