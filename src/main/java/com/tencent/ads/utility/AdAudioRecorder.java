/*
 * Records microphone audio into an AAC file at a given path and, while recording, reports the peak
 * amplitude to an observer on the main thread every 200 ms. stopRecord stops the polling, then
 * stops and releases the recorder.
 */
package com.tencent.ads.utility;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.tencent.tads.main.SLog;

/**
 * AAC录音, 录音时定时回报振幅
 */
public class AdAudioRecorder {
	private static final int VOLUME_INTERVAL = 200;

	public interface AudioVolumeObserver {
		void audioVolumeUpdate(int ratio);
	}

	private final String path;
	private MediaRecorder recorder;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public AdAudioRecorder(String path) {
		this.path = path;
	}

	public void startRecord(final AudioVolumeObserver observer) throws Exception {
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setOutputFile(path);
		// MediaRecorder needs its source, format, encoder and output file set in this order before
		// prepare and start; any failure is thrown to the caller.
		recorder.prepare();
		recorder.start();
		if (observer != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (recorder != null) {
						// getMaxAmplitude gives the peak since its previous call, so each update
						// covers the last interval; polling ends once recorder is null.
						observer.audioVolumeUpdate(recorder.getMaxAmplitude());
						handler.postDelayed(this, VOLUME_INTERVAL);
					}
				}
			}, VOLUME_INTERVAL);
		}
	}

	public void stopRecord() {
		handler.removeCallbacksAndMessages(null);
		if (recorder != null) {
			try {
				// stop can throw when nothing was captured; the error is logged so that the
				// recorder is still released.
				recorder.stop();
			} catch (Throwable t) {
				SLog.e("AdAudioRecorder", "stop: " + t);
			}
			recorder.release();
			recorder = null;
		}
	}
}
