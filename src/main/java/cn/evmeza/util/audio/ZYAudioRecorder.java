/*
 * Records microphone audio into a new AMR file in the cache audio folder and reports progress to
 * one listener on the main thread. startRecord sets up MediaRecorder and schedules the ticker.
 * Every 100 ms the ticker checks elapsed time and reports amplitude; in the last ten seconds it
 * also reports each new remaining-seconds value, and at 60 s it stops the recording itself.
 * stopRecord hands the finished file to the listener and cancelRecord discards it. Both use stop,
 * which clears the recording flag and cancels the ticker before releasing the recorder.
 */
package cn.evmeza.util.audio;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import cn.evmeza.App;
import cn.evmeza.util.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 * 按住录音：录成 amr 文件放在缓存目录的 audio 下。
 * 录音期间每 100 毫秒报告一次音量，最后 10 秒每秒提醒剩余时间，满 60 秒自动结束。
 * 回调都在主线程。
 */
public class ZYAudioRecorder {

	private static final String TAG = "ZYAudioRecorder";
	/** 最长录音秒数 */
	private static final int MAX_SECONDS = 60;
	/** 剩余多少秒开始提醒 */
	private static final int REMIND_SECONDS = 10;
	private static final int MIKE_INTERVAL_MS = 100;

	public interface ZYRecorderListener {
		/** 音量（MediaRecorder.getMaxAmplitude，0 到 32767） */
		void onUpdateMike(int voiceAmplitude);

		/** 剩余秒数 */
		void onRemindLeftTime(int leftTime);

		/** 录音结束，recordTime 为秒数 */
		void onRecordFinished(int recordTime, File audioFile);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaRecorder recorder;
	private File audioFile;
	private long startTime;
	private boolean recording;
	/**
	 * The last remaining-seconds value reported. -1 means none yet; it is reset on each start so
	 * reminders repeat for a new recording.
	 */
	private int lastRemind = -1;
	private ZYRecorderListener listener;

	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			if (!recording) {
				return;
			}
			// Whole seconds since start, rounded down: at 50.9 s elapsed this is 50 and left is
			// 10, which gives the first reminder.
			int elapsed = (int) ((System.currentTimeMillis() - startTime) / 1000);
			int left = MAX_SECONDS - elapsed;
			// Reaching 60 s stops through the normal path, so the file is still delivered to
			// onRecordFinished.
			if (left <= 0) {
				stopRecord();
				return;
			}
			if (listener != null) {
				int amplitude = 0;
				try {
					// getMaxAmplitude returns the peak since the previous call, so each report
					// covers roughly the last 100 ms.
					amplitude = recorder.getMaxAmplitude();
				} catch (RuntimeException e) {
					// 取不到音量时按 0 处理
				}
				listener.onUpdateMike(amplitude);
				// At 100 ms ticks, each remaining-seconds value comes up about ten times.
				// Comparing with lastRemind reports each value once: 10, 9, and so on down to 1.
				if (left <= REMIND_SECONDS && left != lastRemind) {
					lastRemind = left;
					listener.onRemindLeftTime(left);
				}
			}
			// The ticker reschedules itself only while recording, and stop removes any pending
			// tick.
			handler.postDelayed(this, MIKE_INTERVAL_MS);
		}
	};

	public void setRecorderListener(ZYRecorderListener listener) {
		this.listener = listener;
	}

	public boolean isRecording() {
		return recording;
	}

	/** 开始录音，麦克风不可用时抛出异常 */
	public void startRecord() throws IOException {
		// A second start while recording is ignored and keeps the current file.
		if (recording) {
			return;
		}
		File dir = new File(FileUtil.getAppRootCacheDir(), "audio");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Named by the current time in milliseconds, so separate recordings do not share a file.
		audioFile = new File(dir, System.currentTimeMillis() + ".amr");
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(audioFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			// On any setup failure the recorder is released and the file removed. Runtime errors
			// are wrapped so callers handle a single IOException type.
			release();
			audioFile.delete();
			throw e;
		} catch (RuntimeException e) {
			release();
			audioFile.delete();
			throw new IOException(e);
		}
		// Timing starts after start succeeds, so setup time does not count toward the 60 s.
		startTime = System.currentTimeMillis();
		lastRemind = -1;
		recording = true;
		handler.postDelayed(ticker, MIKE_INTERVAL_MS);
	}

	/** 结束录音，并把文件交给 onRecordFinished；录音失败（太短等）时丢弃 */
	public void stopRecord() {
		if (!recording) {
			return;
		}
		boolean ok = stop();
		int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
		if (ok && audioFile.exists()) {
			if (listener != null) {
				// Duration is whole seconds rounded down with a minimum of 1, so a 0.4 s recording
				// reports 1.
				listener.onRecordFinished(Math.max(seconds, 1), audioFile);
			}
		} else {
			// A failed stop leaves no usable audio, so the file is removed and no callback is
			// made.
			audioFile.delete();
		}
	}

	/** 取消录音，删除文件 */
	public void cancelRecord() {
		if (!recording) {
			return;
		}
		stop();
		audioFile.delete();
	}

	private boolean stop() {
		// Cleared first so a tick already queued returns without touching the recorder.
		recording = false;
		handler.removeCallbacks(ticker);
		boolean ok = true;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// 刚开始就结束时 stop 会失败，没有有效数据
			App.Logger.e(TAG, "stop record failed", e);
			ok = false;
		}
		release();
		return ok;
	}

	private void release() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}
}
