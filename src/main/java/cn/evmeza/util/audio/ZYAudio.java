/*
 * Holds one voice clip: a file name used as its cache key, a local path or http(s) address, and
 * its playback status. Gson fills the name and url keys. The status is transient, so it is never
 * serialized and starts at IDLE.
 */
package cn.evmeza.util.audio;

import com.google.gson.annotations.SerializedName;

/**
 * 一段语音：文件名（本地缓存用）、地址（本地路径或 http 地址）和播放状态。
 * 也是 Api/uploadVoice 返回值的 Gson 目标。
 */
public class ZYAudio {

	public enum AudioStatus {
		IDLE, LOADING, PLAYING
	}

	@SerializedName("name")
	private String fileName;
	@SerializedName("url")
	private String audioUrl;
	private transient AudioStatus status = AudioStatus.IDLE;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public AudioStatus getStatus() {
		return status;
	}

	public void setStatus(AudioStatus status) {
		this.status = status;
	}
}
