/*
 * Plays one voice clip at a time through a single shared MediaPlayer. manageAudio toggles: calling
 * it for the clip that is loading or playing stops that clip, while any other clip stops the
 * current one and starts itself. Remote clips play from a cached file when one exists; otherwise
 * they download on a worker thread while reporting LOADING, and the result comes back to the main
 * thread. currentAudio and currentListener name the clip in progress, and every stop path goes
 * through resetPlayer, which releases the player and reports IDLE.
 */
package cn.evmeza.util.audio;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import cn.allrun.android.utils.HttpUtil;
import cn.evmeza.App;
import cn.evmeza.util.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 * 全局唯一的语音播放器，同一时间只播放一段。
 * 点击正在播放（或下载中）的语音会停止它；点击另一段会先停止当前的再播放新的。
 * 网络语音先下载到缓存目录（按文件名缓存），期间状态为 LOADING。
 * 状态变化都在主线程回调。
 */
public class ZYAudioPlayer {

	private static final String TAG = "ZYAudioPlayer";

	public interface OnAudioStatusChangeListener {
		void onAudioStatusChange(ZYAudio audio);
	}

	private static ZYAudioPlayer instance;

	/**
	 * Main-thread handler that brings download results back to the thread that owns the player and
	 * the current-clip fields.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaPlayer player;
	/**
	 * The clip being loaded or played, or null. Download and completion callbacks compare against
	 * it so they ignore clips that have been replaced.
	 */
	private ZYAudio currentAudio;
	private OnAudioStatusChangeListener currentListener;

	private ZYAudioPlayer() {
	}

	public static synchronized ZYAudioPlayer getInstance() {
		if (instance == null) {
			instance = new ZYAudioPlayer();
		}
		return instance;
	}

	/** 播放或停止这段语音 */
	public void manageAudio(final ZYAudio audio, final OnAudioStatusChangeListener listener) {
		if (audio == null) {
			return;
		}
		// Compared by identity, so a different ZYAudio object with the same address starts
		// playback instead of stopping.
		if (audio == currentAudio && audio.getStatus() != ZYAudio.AudioStatus.IDLE) {
			resetPlayer();
			return;
		}
		// Stops any previous clip first; resetPlayer also sends that clip back to IDLE through its
		// own listener.
		resetPlayer();
		currentAudio = audio;
		currentListener = listener;

		String url = audio.getAudioUrl();
		if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
			// Cached in the audio folder under the file name, or under the url hash when there is
			// no name. A cached file counts only if it is non-empty.
			final File cached = new File(FileUtil.getAppRootCacheDir() + File.separator + "audio",
					cacheName(audio));
			if (cached.exists() && cached.length() > 0) {
				play(audio, cached.getAbsolutePath());
			} else {
				changeStatus(audio, listener, ZYAudio.AudioStatus.LOADING);
				download(audio, listener, url, cached);
			}
		} else {
			play(audio, url);
		}
	}

	/** 停止当前播放，当前语音回到 IDLE */
	public void resetPlayer() {
		if (player != null) {
			try {
				// stop throws IllegalStateException when the player never started; release still
				// runs in either case.
				player.stop();
			} catch (IllegalStateException e) {
				// 还没开始播放
			}
			player.release();
			player = null;
		}
		// The fields are cleared before notifying, so a listener that calls manageAudio again sees
		// no current clip.
		ZYAudio audio = currentAudio;
		OnAudioStatusChangeListener listener = currentListener;
		currentAudio = null;
		currentListener = null;
		// A clip that is already IDLE is not reported again.
		if (audio != null && audio.getStatus() != ZYAudio.AudioStatus.IDLE) {
			changeStatus(audio, listener, ZYAudio.AudioStatus.IDLE);
		}
	}

	private void download(final ZYAudio audio, final OnAudioStatusChangeListener listener, final String url,
			final File target) {
		new Thread() {
			@Override
			public void run() {
				boolean ok;
				try {
					HttpUtil.downloadFile(url, target);
					ok = true;
				} catch (IOException e) {
					App.Logger.e(TAG, "download audio failed: " + url, e);
					target.delete();
					ok = false;
				}
				// Copied to a final local so the main-thread runnable can read it.
				final boolean downloaded = ok;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// 下载期间用户可能已经停止或换了别的语音
						if (audio != currentAudio) {
							return;
						}
						if (downloaded) {
							play(audio, target.getAbsolutePath());
						} else {
							// The failed download has already deleted its file; resetPlayer
							// returns the clip to IDLE.
							resetPlayer();
						}
					}
				});
			}
		}.start();
	}

	private void play(final ZYAudio audio, String path) {
		// The listener is captured now because resetPlayer, on the failure path, clears
		// currentListener.
		OnAudioStatusChangeListener listener = currentListener;
		try {
			player = new MediaPlayer();
			player.setDataSource(path);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Ignores completion from a player whose clip has already been replaced.
					if (audio == currentAudio) {
						resetPlayer();
					}
				}
			});
			// prepare is synchronous; only local files reach this point, because remote clips are
			// downloaded first.
			player.prepare();
			player.start();
			changeStatus(audio, listener, ZYAudio.AudioStatus.PLAYING);
		} catch (Exception e) {
			App.Logger.e(TAG, "play audio failed: " + path, e);
			resetPlayer();
			// resetPlayer 只在状态不是 IDLE 时通知，这里保证界面收到 IDLE
			if (audio.getStatus() != ZYAudio.AudioStatus.IDLE) {
				changeStatus(audio, listener, ZYAudio.AudioStatus.IDLE);
			}
		}
	}

	private static String cacheName(ZYAudio audio) {
		if (audio.getFileName() != null && audio.getFileName().length() > 0) {
			return audio.getFileName();
		}
		// Only reached for http(s) addresses, so the url is non-null here. Different addresses
		// almost always give different cache names.
		return String.valueOf(audio.getAudioUrl().hashCode());
	}

	private static void changeStatus(ZYAudio audio, OnAudioStatusChangeListener listener, ZYAudio.AudioStatus status) {
		audio.setStatus(status);
		if (listener != null) {
			listener.onAudioStatusChange(audio);
		}
	}
}
